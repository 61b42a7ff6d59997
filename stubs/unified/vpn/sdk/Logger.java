// Stand-in for the SDK core's logger: writes to android.util.Log under the given tag.
package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Logger {

    @NonNull
    private final String tag;

    private Logger(@NonNull String tag) {
        this.tag = tag;
    }

    @NonNull
    public static Logger create(@NonNull String tag) {
        return new Logger(tag);
    }

    public void debug(@NonNull String format, @NonNull Object... args) {
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public void debug(@Nullable Throwable throwable, @NonNull String message) {
        Log.d(tag, message, throwable);
    }

    public void info(@NonNull String message) {
        Log.i(tag, message);
    }

    public void warning(@NonNull String message) {
        Log.w(tag, message);
    }

    public void warning(@Nullable Throwable throwable, @NonNull String message) {
        Log.w(tag, message, throwable);
    }

    public void error(@Nullable Throwable throwable, @NonNull String message) {
        Log.e(tag, message, throwable);
    }
}

// Stand-in for the SDK core's connection attempt id.
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ConnectionAttemptId implements Parcelable {

    @NonNull
    public static final ConnectionAttemptId NULL = new ConnectionAttemptId("", 0);

    @NonNull
    public static final Creator<ConnectionAttemptId> CREATOR = new Creator<ConnectionAttemptId>() {
        @Override
        public ConnectionAttemptId createFromParcel(@NonNull Parcel in) {
            return new ConnectionAttemptId(in);
        }

        @Override
        public ConnectionAttemptId[] newArray(int size) {
            return new ConnectionAttemptId[size];
        }
    };

    @NonNull
    private final String id;
    private final long time;

    public ConnectionAttemptId(@NonNull String id, long time) {
        this.id = id;
        this.time = time;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ConnectionAttemptId(@NonNull Parcel in) {
        id = in.readString();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(time);
    }

    @NonNull
    @Override
    public String toString() {
        return "ConnectionAttemptId{id='" + id + "', time=" + time + '}';
    }
}

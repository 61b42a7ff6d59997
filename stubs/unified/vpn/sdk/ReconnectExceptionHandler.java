// Stand-in for the SDK core's reconnect handler base: counts attempts against a limit and hands
// restarts to the reconnect manager that the host attaches.
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public abstract class ReconnectExceptionHandler implements Parcelable {

    private final int reconnectionAttemptLimit;
    @Nullable
    private ReconnectManager reconnectManager;

    protected ReconnectExceptionHandler(int reconnectionAttemptLimit) {
        this.reconnectionAttemptLimit = reconnectionAttemptLimit;
    }

    protected ReconnectExceptionHandler(@NonNull Parcel in) {
        reconnectionAttemptLimit = in.readInt();
    }

    public void attachReconnectManager(@NonNull ReconnectManager reconnectManager) {
        this.reconnectManager = reconnectManager;
    }

    @NonNull
    protected ReconnectManager getReconnectManager() {
        return Objects.requireNonNull(reconnectManager, "reconnect manager is not attached");
    }

    /**
     * Attempts are numbered from 0, so a limit of n allows n attempts.
     */
    protected boolean canHandleException(@NonNull VpnStartArguments vpnStartArguments,
                                         @Nullable VpnServiceCredentials lastStartCredentials,
                                         @NonNull VpnException vpnException,
                                         @NonNull VpnState vpnState,
                                         int attemptNumber) {
        return attemptNumber < reconnectionAttemptLimit;
    }

    protected abstract void handleException(@NonNull VpnStartArguments vpnStartArguments,
                                            @Nullable VpnServiceCredentials vpnServiceCredentials,
                                            @NonNull VpnException e,
                                            int attemptNumber);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(reconnectionAttemptLimit);
    }
}

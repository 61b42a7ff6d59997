/*
 * Reconnect policy for WireGuard errors. It accepts only WireguardTransportException, leaves that
 * decision to the base class, and never accepts the traffic-exceeded code. Each accepted error is
 * handled by scheduling a VPN restart two seconds later. Parcelling goes through CREATOR and the
 * Parcel constructor, both of which delegate to the base class.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

@Keep
public class WireguardExceptionHandler extends ReconnectExceptionHandler {

    /**
     * Rebuilds handlers through the Parcel constructor, so the parcel layout is whatever
     * ReconnectExceptionHandler reads and writes.
     */
    public static final Parcelable.Creator<WireguardExceptionHandler> CREATOR =
            new Parcelable.Creator<WireguardExceptionHandler>() {
                @Override
                public WireguardExceptionHandler createFromParcel(@NonNull Parcel in) {
                    return new WireguardExceptionHandler(in);
                }

                @Override
                public WireguardExceptionHandler[] newArray(int size) {
                    return new WireguardExceptionHandler[size];
                }
            };

    public WireguardExceptionHandler(int reconnectionAttemptLimit) {
        super(reconnectionAttemptLimit);
    }

    public WireguardExceptionHandler(@NonNull Parcel in) {
        super(in);
    }

    @Override
    protected boolean canHandleException(@NonNull VpnStartArguments vpnStartArguments,
                                         @Nullable VpnServiceCredentials lastStartCredentials,
                                         @NonNull VpnException vpnException,
                                         @NonNull VpnState vpnState,
                                         int attemptNumber) {
        if (vpnException instanceof WireguardTransportException) {
            WireguardTransportException wExp = (WireguardTransportException) vpnException;
            // WIREGUARD_TRAFFIC_EXCEED is never retried, whatever the attempt count.
            if (wExp.getCode() == WireguardTransportException.WIREGUARD_TRAFFIC_EXCEED) {
                return false;
            }
            return super.canHandleException(vpnStartArguments, lastStartCredentials, vpnException, vpnState, attemptNumber);
        }
        // Any other exception type is always declined by this handler.
        return false;
    }

    @Override
    protected void handleException(@NonNull VpnStartArguments vpnStartArguments,
                                   @Nullable VpnServiceCredentials vpnServiceCredentials,
                                   @NonNull VpnException e,
                                   int attemptNumber) {
        // Every accepted error gets the same fixed 2000 ms delay and reason string, whatever the
        // attempt number or exception.
        getReconnectManager().scheduleVpnStart(
                vpnStartArguments,
                TimeUnit.SECONDS.toMillis(2),
                "a_error"
        );
    }
}

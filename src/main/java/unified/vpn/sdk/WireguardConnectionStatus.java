/*
 * A WireGuard-specific ConnectionStatus that keeps its own type through copies and parcelling.
 * with and cloneWith rebuild a WireguardConnectionStatus from the inherited getters. CREATOR and
 * the Parcel constructor let it be rebuilt from a Parcel as this subclass rather than as the base
 * type.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * This class represent status of wireguard connection.
 */
class WireguardConnectionStatus extends ConnectionStatus {

    @NonNull
    public static final Parcelable.Creator<WireguardConnectionStatus> CREATOR =
            new Parcelable.Creator<WireguardConnectionStatus>() {
                @NonNull
                @Override
                public WireguardConnectionStatus createFromParcel(@NonNull Parcel in) {
                    // Rebuilding goes through the Parcel constructor, which leaves reading the
                    // fields to ConnectionStatus.
                    return new WireguardConnectionStatus(in);
                }

                @NonNull
                @Override
                public WireguardConnectionStatus[] newArray(int size) {
                    return new WireguardConnectionStatus[size];
                }
            };

    public WireguardConnectionStatus(
            @NonNull List<IpsInfo> successInfo, @NonNull List<IpsInfo> failInfo,
            @NonNull String protocol,
            @NonNull String sessionId,
            @NonNull String protocolVersion) {
        super(successInfo, failInfo, protocol, sessionId, protocolVersion);
    }

    public WireguardConnectionStatus(
            @NonNull List<IpsInfo> successInfo, @NonNull List<IpsInfo> failInfo,
            @NonNull String protocol,
            @NonNull String sessionId,
            @NonNull String protocolVersion,
            @NonNull ConnectionAttemptId connectionAttemptId) {
        super(successInfo, failInfo, protocol, sessionId, protocolVersion, connectionAttemptId);
    }

    public WireguardConnectionStatus(@NonNull Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    public ConnectionStatus with(@NonNull ConnectionAttemptId connectionAttemptId) {
        return new WireguardConnectionStatus(getSuccessInfo(), getFailInfo(), getProtocol(), getSessionId(),
                getProtocolVersion(), connectionAttemptId);
    }

    @NonNull
    @Override
    public ConnectionStatus cloneWith(@NonNull ConnectionStatus el) {
        if (getProtocol().equals(el.getProtocol()) && getSessionId().equals(el.getSessionId())) {
            return new WireguardConnectionStatus(getSuccessInfo(), getFailInfo(), getProtocol(), getSessionId(), getProtocolVersion(), getConnectionAttemptId());
        } else {
            return this;
        }
    }
}

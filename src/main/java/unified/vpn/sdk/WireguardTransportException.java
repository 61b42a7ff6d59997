/*
 * A Wireguard transport error with a numeric code, using three fixed negative codes: connect
 * failure, broken connection and traffic exceeded.
 */
package unified.vpn.sdk;

import androidx.annotation.Nullable;

public class WireguardTransportException extends VpnTransportException {

    public static final int WIREGUARD_CONNECT_ERROR = -100;
    public static final int WIREGUARD_CONNECTION_BROKEN = -101;
    public static final int WIREGUARD_TRAFFIC_EXCEED = -102;

    public WireguardTransportException(int code, @Nullable Throwable cause) {
        super(code, cause);
    }

}

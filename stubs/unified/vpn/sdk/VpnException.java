// Stand-in for the SDK core's VPN error: unchecked, so an app's API may throw it.
package unified.vpn.sdk;

import androidx.annotation.Nullable;

public class VpnException extends RuntimeException {

    public VpnException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the SDK core's transport error with a code.
package unified.vpn.sdk;

import androidx.annotation.Nullable;

public class VpnTransportException extends VpnException {

    private final int code;

    public VpnTransportException(int code, @Nullable Throwable cause) {
        super("transport error " + code, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

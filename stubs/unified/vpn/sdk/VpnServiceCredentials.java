// Stand-in for the SDK core's start credentials: the app's config token and custom params.
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class VpnServiceCredentials {

    @NonNull
    public final String config;
    @NonNull
    public final Bundle customParams;

    public VpnServiceCredentials(@NonNull String config, @NonNull Bundle customParams) {
        this.config = config;
        this.customParams = customParams;
    }
}

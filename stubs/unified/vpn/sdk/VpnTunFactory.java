// Stand-in for the SDK core's tun factory: the host's VpnService makes the params and the tun.
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface VpnTunFactory {

    @NonNull
    VpnTunParams createVpnTunParams(@NonNull VpnServiceCredentials credentials);

    @Nullable
    ParcelFileDescriptor establish(@NonNull VpnTunParams params);
}

// Stand-in for the SDK core's transport factory type: the host creates a transport through it.
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

public interface TransportFactory {

    @NonNull
    VpnTransport create(@NonNull Context appContext,
                        @NonNull SocketProtector socketProtector,
                        @NonNull VpnRouter vpnRouter,
                        @NonNull VpnRouter probeRouter,
                        @NonNull NetworkTypeSource networkTypeSource,
                        @NonNull VpnTunFactory vpnTunFactory,
                        @NonNull TransportErrorCollector transportErrorCollector);
}

// Stand-in for the SDK core's transport base class: the host drives the abstract methods and hears
// the transport through the listeners it sets.
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class VpnTransport {

    @NonNull
    protected final VpnTunFactory vpnTunFactory;
    @Nullable
    private VpnStateListener stateListener;
    @Nullable
    private TrafficListener trafficListener;

    protected VpnTransport(@NonNull VpnTunFactory vpnTunFactory,
                           @NonNull TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
    }

    public void setListeners(@Nullable VpnStateListener stateListener,
                             @Nullable TrafficListener trafficListener) {
        this.stateListener = stateListener;
        this.trafficListener = trafficListener;
    }

    protected abstract void onStartVpn(@NonNull VpnServiceCredentials credentials);

    protected abstract void onUpdateConfig(@NonNull VpnServiceCredentials credentials);

    protected abstract void onStopVpn();

    @NonNull
    protected abstract ConnectionStatus getConnectionStatus();

    @NonNull
    protected abstract String getTransportName();

    @NonNull
    protected abstract String version();

    protected abstract boolean isSupportsPersistTun();

    @NonNull
    protected Bundle performBundleOperation(int type, @NonNull Bundle params) {
        return Bundle.EMPTY;
    }

    protected void notifyConnected() {
        if (stateListener != null) {
            stateListener.vpnStateChanged(VpnState.CONNECTED);
        }
    }

    protected void notifyDisconnected(@NonNull VpnException e) {
        if (stateListener != null) {
            stateListener.vpnError(e);
        }
    }

    protected void notifyTrafficUpdated(long bytesTx, long bytesRx) {
        if (trafficListener != null) {
            trafficListener.onTrafficUpdate(bytesTx, bytesRx);
        }
    }
}

/*
 * Base class for ping-job factories: subclasses implement startPingJob to create and schedule a
 * job, and can build the WireguardPingJob itself with the final createPingJob helper.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class WireguardPingJobFactory {


    /**
     * Final, so every subclass builds jobs the same way; it only reorders the arguments into the
     * constructor's order.
     */
    @NonNull
    protected final WireguardPingJob createPingJob(@NonNull WireguardDataSource wireguardDataSource,
                                                   @NonNull VpnServiceCredentials credentials,
                                                   @NonNull WireguardConnectConfig connectResponse,
                                                   @NonNull VpnStateListener stateListener) {
        return new WireguardPingJob(
                credentials,
                connectResponse,
                wireguardDataSource,
                stateListener
        );
    }
    /**
     * Package-private and abstract; WireguardPingJobFactoryProvider picks an implementation,
     * loaded by reflection, at run time.
     */
    @NonNull
    abstract Job startPingJob(@NonNull Context context,
                              @NonNull WireguardDataSource wireguardDataSource,
                              @NonNull VpnServiceCredentials credentials,
                              @NonNull WireguardConnectConfig connectResponse,
                              @NonNull VpnStateListener stateListener);
}

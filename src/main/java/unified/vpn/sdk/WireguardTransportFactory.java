/*
 * Builds a WireguardTransport and its collaborators. These are a data source from the API factory,
 * a binary API using the socket protector, and a session factory holding a single-thread scheduled
 * executor.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WireguardTransportFactory implements TransportFactory {

    private static final Logger LOGGER = Logger.create("WireguardTransportFactory");

    @Override
    @NonNull
    public VpnTransport create(@NonNull Context appContext,
                               @NonNull SocketProtector socketProtector,
                               @NonNull VpnRouter vpnRouter,
                               @NonNull VpnRouter probeRouter,
                               @NonNull NetworkTypeSource networkTypeSource,
                               @NonNull VpnTunFactory vpnTunFactory,
                               @NonNull TransportErrorCollector transportErrorCollector) {

        WireguardApiFactory apiFactory = new WireguardApiFactory(appContext);
        BinaryApi binaryApi = new BinaryApi(appContext, socketProtector);
        // The same data source goes to both the session factory and the transport, so connect
        // calls and sessions share one instance.
        WireguardDataSource wireguardDataSource = apiFactory.create();
        // Each created transport gets its own executor. All sessions made by its session factory
        // share that executor, so their scheduled tasks run one at a time.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        WireguardSessionFactory sessionFactory = new WireguardSessionFactory(binaryApi, executorService, wireguardDataSource);
        LOGGER.debug("create WireguardTransport");
        return new WireguardTransport(appContext, wireguardDataSource, sessionFactory, new WireguardConfigFactory(), new WireguardPingJobFactoryProvider(), vpnTunFactory, transportErrorCollector);
    }
}

package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.wireguard.config.Config;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Creates new Wireguard session
 */
public class WireguardSessionFactory {

    @NonNull
    private final BinaryApi binaryApi;
    @NonNull
    private final ScheduledExecutorService executorService;
    @NonNull
    private final WireguardDataSource dataSource;

    /**
     * All three collaborators are held for the factory's lifetime and reused by each created
     * session.
     */
    public WireguardSessionFactory(@NonNull BinaryApi binaryApi,
                                   @NonNull ScheduledExecutorService executorService,
                                   @NonNull WireguardDataSource dataSource) {
        this.binaryApi = binaryApi;
        this.executorService = executorService;
        this.dataSource = dataSource;
    }

    /**
     * Creates new Wireguard session
     * @param connectConfig - WireguardConnectConfig connect config
     * @param wireguardConfig - Config Wireguard config
     * @param credentials - VpnServiceCredentials credentials
     * @param wireguardSettings - WireguardSettings wireguard settings
     * @param pingJob - Job ping Wireguard session
     * @param tunnelFileDescriptor - ParcelFileDescriptor wireguard tunnel file descriptor
     * @param vpnStateListener - VpnStateListener vpn state listener
     * @param trafficListener - TrafficListener wireguard traffic listener
     * @return new Wireguard session
     */
    @NonNull
    public WireguardSession create(@NonNull WireguardConnectConfig connectConfig,
                                   @NonNull Config wireguardConfig,
                                   @NonNull VpnServiceCredentials credentials,
                                   @NonNull WireguardSettings wireguardSettings,
                                   @NonNull Job pingJob,
                                   @NonNull ParcelFileDescriptor tunnelFileDescriptor,
                                   @NonNull VpnStateListener vpnStateListener,
                                   @NonNull TrafficListener trafficListener) {

        // The factory's own binary API, executor and data source are passed through unchanged, so
        // every session it creates shares them. Note the argument order differs from this method's
        // parameters: settings come before credentials.
        return new WireguardSession(
                connectConfig,
                wireguardConfig,
                wireguardSettings,
                credentials,
                dataSource,
                pingJob,
                binaryApi,
                executorService,
                tunnelFileDescriptor,
                trafficListener,
                vpnStateListener
        );
    }
}

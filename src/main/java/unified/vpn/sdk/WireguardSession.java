/*
 * Runs one WireGuard tunnel session. start schedules a periodic task that reports traffic counters
 * and logs handshake and keepalive ages, starts the tunnel through BinaryApi on the given file
 * descriptor, then reports zero traffic and CONNECTED. stop(user) stops the binary, and only if
 * that succeeds cancels the ping job, sends a blocking disconnect request and cancels the periodic
 * task. It then reports IDLE for stops not started by the user and detaches the state listener, so
 * later calls report nothing. As a tunnel state listener it only logs changes.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.CancellationTokenSource;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class WireguardSession implements BinaryApi.TunnelStateListener {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardSession");

    @NonNull
    final WireguardConnectConfig connectResponse;

    @NonNull
    private final Job pingJob;

    @NonNull
    private final ScheduledExecutorService executorService;

    @NonNull
    private final TrafficListener trafficListener;

    @NonNull
    private final WireguardDataSource api;

    @NonNull
    private final VpnServiceCredentials credentials;

    @NonNull
    private final BinaryApi binaryApi;

    @NonNull
    private final Config wireguardConfig;

    @NonNull
    private final ParcelFileDescriptor tunnelFileDescriptor;

    @NonNull
    private final WireguardSettings settings;

    @Nullable
    private VpnStateListener vpnStateListener;

    @NonNull
    private CancellationTokenSource cancellationTokenSource;

    @Nullable
    private ScheduledFuture<?> daemon;


    WireguardSession(
            @NonNull WireguardConnectConfig connectResponse,
            @NonNull Config wireguardConfig,
            @NonNull WireguardSettings settings,
            @NonNull VpnServiceCredentials credentials,
            @NonNull WireguardDataSource api,
            @NonNull Job pingJob,
            @NonNull BinaryApi binaryApi,
            @NonNull ScheduledExecutorService executorService,
            @Nullable ParcelFileDescriptor tunnelFileDescriptor,
            @NonNull TrafficListener trafficListener,
            @NonNull VpnStateListener vpnStateListener
    ) {
        this.credentials = credentials;
        this.binaryApi = binaryApi;
        this.connectResponse = connectResponse;
        this.api = api;
        this.pingJob = pingJob;
        this.wireguardConfig = wireguardConfig;
        this.settings = settings;
        this.executorService = executorService;
        this.trafficListener = trafficListener;
        this.vpnStateListener = vpnStateListener;
        // Checked after the other fields are set, so a null descriptor makes construction fail
        // even though the parameter is marked nullable.
        if (tunnelFileDescriptor == null) {
            throw new IllegalArgumentException("tunnelFileDescriptor must not be null");
        }
        this.tunnelFileDescriptor = tunnelFileDescriptor;
        this.cancellationTokenSource = new CancellationTokenSource();
    }

    public void stop(boolean user) {
        boolean stopResult = binaryApi.stop();
        LOGGER.debug("stop session: %s, called from user: %s result: %s", this, user, stopResult);
        if (stopResult) {
            pingJob.cancel();
            // Runs on the calling thread, waiting up to 15 seconds through
            // WireguardDataSource.disconnect, and never throws.
            api.disconnect(credentials.config, credentials.customParams, connectResponse);
            if (daemon != null) {
                // cancel(true) interrupts a traffic poll in progress; daemon is not cleared, so a
                // later start on this session returns at once.
                daemon.cancel(true);
            }
        }
        // User-initiated stops emit no IDLE, and since the listener is nulled below, a second stop
        // emits nothing at all.
        if (!user && vpnStateListener != null) {
            vpnStateListener.vpnStateChanged(VpnState.IDLE);
        }
        cancellationTokenSource.cancel();
        cancellationTokenSource = new CancellationTokenSource();

        vpnStateListener = null;

    }

    public void stop() {
        stop(true);
    }

    public void start() {
        LOGGER.debug("Start wireguard session: %s, daemon: %s", this, daemon);
        // A second start returns here and neither reschedules polling nor restarts the tunnel.
        if (daemon != null) {
            return;
        }
        // First run comes after trafficCalcIntervalSeconds, then one run per interval (5 gives 5,
        // 10, 15 seconds); if one run throws, scheduleAtFixedRate suppresses all later runs.
        daemon = executorService.scheduleAtFixedRate(() -> {
            TrafficStats trafficStats = binaryApi.getTraffic();
            trafficListener.onTrafficUpdate(trafficStats.getBytesTx(), trafficStats.getBytesRx());
            long lastHandshake = binaryApi.getLastHandshake();
            long lastKeepalive = binaryApi.getLastKeepAlive();
            long handshakeErrors = binaryApi.getHandshakeErrors();
            // Treats the timestamps as epoch milliseconds: a handshake 30000 ms before now logs as
            // 30 sec ago.
            long handshakeDiff = System.currentTimeMillis() - lastHandshake;
            long aliveDiff = System.currentTimeMillis() - lastKeepalive;
            LOGGER.debug("Last handshake %d sec ago", TimeUnit.MILLISECONDS.toSeconds(handshakeDiff));
            LOGGER.debug("Last keep alive %d sec ago", TimeUnit.MILLISECONDS.toSeconds(aliveDiff));
            LOGGER.debug("Handshake errors %d", handshakeErrors);

        }, settings.trafficCalcIntervalSeconds, settings.trafficCalcIntervalSeconds, TimeUnit.SECONDS);
        binaryApi.start(tunnelFileDescriptor, wireguardConfig, connectResponse.getSessionId(), this);
        // Resets the counters to zero before CONNECTED is reported.
        trafficListener.onTrafficUpdate(0L, 0L);
        if (vpnStateListener != null) {
            vpnStateListener.vpnStateChanged(VpnState.CONNECTED);
        }
    }

    @Override
    public void onStateChange(@NonNull Tunnel.State state) {
        LOGGER.debug("onStateChange %s", state);
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("WireguardSession(sessionId = %s)", connectResponse.getSessionId());
    }

    @NonNull
    final String getVersion() {
        return binaryApi.getVersion();
    }
}

/*
 * A Job that pings one session per execute by calling WireguardDataSource.update with the stored
 * credentials and connect response. The continuation logs the outcome, reports
 * WireguardTransportException failures to the state listener, runs onFinished, and rethrows any
 * fault so the returned task stays faulted. Other errors are only logged as skipped, but they
 * still fault the returned task.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.CancellationTokenSource;
import bolts.Task;

public class WireguardPingJob implements Job {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardPingJob");

    @NonNull
    private final VpnServiceCredentials credentials;

    @NonNull
    private final WireguardConnectConfig response;

    @NonNull
    private final WireguardDataSource wireguardDataSource;

    @NonNull
    private final VpnStateListener stateListener;

    /**
     * cancel() cancels this token source. The update result is then skipped, so a ping already in
     * flight neither reports an error nor runs onFinished.
     */
    @NonNull
    private final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

    /**
     * A no-op default, so onFinished.run is safe to call before setOnFinished replaces it.
     */
    private Runnable onFinished = () -> {
    };

    WireguardPingJob(@NonNull VpnServiceCredentials credentials,
                     @NonNull WireguardConnectConfig response,
                     @NonNull WireguardDataSource wireguardDataSource,
                     @NonNull VpnStateListener stateListener) {
        this.credentials = credentials;
        this.stateListener = stateListener;
        this.response = response;
        this.wireguardDataSource = wireguardDataSource;
    }

    public void setOnFinished(@NonNull Runnable onFinished) {
        this.onFinished = onFinished;
    }

    @NonNull
    private Task<Void> ping() {
        LOGGER.debug("Start session ping %s", response.toString());
        return wireguardDataSource.update(
                        credentials.config,
                        credentials.customParams,
                        response
                ).continueWith(t -> {
                    // getResult is always null here, because update yields a Task<Void>.
                    LOGGER.debug("Got ping result %s cancelled: %s", t.getResult(), t.isCancelled());
                    Throwable error = t.getError();
                    if (t.isFaulted()) {
                        LOGGER.error(error, "Update error");
                        if (error instanceof WireguardTransportException) {
                            LOGGER.warning("wireguard transport exception is thrown on ping, stop connection");
                            if (!t.isCancelled()) {
                                stateListener.vpnError((WireguardTransportException) error);
                            }
                        } else {
                            LOGGER.warning("unknown ping error, skip");
                        }
                    } else {
                        LOGGER.info("successful ping");
                    }
                    // Runs after both success and failure, before the rethrow below.
                    onFinished.run();
                    if (t.isFaulted()) {
                        LOGGER.warning("error detected");
                        // Wrapping faults the continuation's task with the original error as its
                        // cause.
                        throw new RuntimeException(error);
                    }
                    return null;
                }, cancellationTokenSource.getToken()
        );
    }


    @NonNull
    @Override
    public Task<Void> execute() {
        // Each call starts a new ping, and cancel affects all of them through the shared token
        // source.
        return ping();
    }

    @Override
    public void cancel() {
        LOGGER.debug("Stop pinger");
        cancellationTokenSource.cancel();
    }
}

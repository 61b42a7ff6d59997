/*
 * Runs a Wireguard VPN connection. On start it reads optional settings from the credentials'
 * custom params and asks the data source to connect with a fresh key pair. In the connect task's
 * continuation it then starts a ping job, builds the Wireguard config and tunnel parameters,
 * establishes the tunnel and starts a session. A listener built for each connection turns session
 * states and errors into connected or disconnected notifications and records the last good or
 * failed address. The session, session id, last config text and address lists are shared by start,
 * stop, status and bundle queries.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class WireguardTransport extends VpnTransport {

    @NonNull
    public static final String TRANSPORT_ID = "wireguard";

    /**
     * The same key is used by buildWireguardParams to store settings and by initCustomParams to
     * look them up.
     */
    public static final String KEY_WIREGUARD_SETTINGS = "wireguard:settings";

    @NonNull
    static final Logger LOGGER = Logger.create("WireguardTransport");
    static final int DEFAULT_TRAFFIC_CALC_INTERVAL_SECONDS = 10;   // traffic update interval
    static final int DEFAULT_LONG_PING_MINUTES = 15;   // long ping interval

    @NonNull
    private final WireguardDataSource api;
    @NonNull
    private final WireguardSessionFactory sessionFactory;
    @NonNull
    private final WireguardConfigFactory configFactory;

    private final WireguardPingJobFactoryProvider pingJobFactoryProvider;

    @NonNull
    private final Context context;
    /**
     * Starts at the default interval and is replaced only when the credentials carry settings
     * under KEY_WIREGUARD_SETTINGS. Otherwise the value left by an earlier start is kept.
     */
    private WireguardSettings wireguardSettings = new WireguardSettings(DEFAULT_TRAFFIC_CALC_INTERVAL_SECONDS);
    @Nullable
    private WireguardSession session;
    /**
     * Random until a connect succeeds, then replaced by the id from the connect config. It is
     * reported in the connection status.
     */
    @NonNull
    private String sessionId = UUID.randomUUID().toString();

    /**
     * Holds the wg-quick text of the most recently built config. It is empty until one is built
     * and is not cleared on stop.
     */
    @NonNull
    String lastConfig = "";

    /**
     * Each list holds at most one entry, because every add clears the list first.
     */
    @NonNull
    private final List<IpsInfo> successInfo = new ArrayList<>();
    @NonNull
    private final List<IpsInfo> failInfo = new ArrayList<>();

    public WireguardTransport(@NonNull Context context,
                              @NonNull WireguardDataSource api,
                              @NonNull WireguardSessionFactory sessionFactory,
                              @NonNull WireguardConfigFactory configFactory,
                              @NonNull WireguardPingJobFactoryProvider pingJobFactoryProvider,
                              @NonNull VpnTunFactory vpnTunFactory,
                              @NonNull TransportErrorCollector transportErrorCollector) {
        super(vpnTunFactory, transportErrorCollector);
        this.context = context;
        this.api = api;
        this.sessionFactory = sessionFactory;
        this.configFactory = configFactory;
        this.pingJobFactoryProvider = pingJobFactoryProvider;
    }

    /**
     * Stores the network API in a static field of the content provider. A later call replaces it
     * for every transport.
     */
    public static void initialize(@NonNull WireguardApi networkApi) {
        WireguardDataMainProcessContentProvider.wireguardApi = networkApi;
    }

    /**
     * A Bundle built here, when supplied as the credentials' custom params, is what
     * initCustomParams reads on start.
     */
    @NonNull
    public static Bundle buildWireguardParams(@NonNull WireguardSettings settings) {
        Bundle result = new Bundle();
        result.putParcelable(KEY_WIREGUARD_SETTINGS, settings);
        return result;
    }

    @Override
    protected void onStartVpn(@NonNull VpnServiceCredentials credentials) {
        initCustomParams(credentials);
        LOGGER.info("start vpn, settings = " + wireguardSettings);
        // A new key pair is made for each start. The same pair is passed to connect and later to
        // buildWireguardConfig.
        KeyPair keyPair = new KeyPair();
        // Connection setup runs in the continuation of the connect task, so onStartVpn returns
        // before the tunnel exists.
        api.connect(credentials.config, credentials.customParams, keyPair)
                .continueWith(res -> {
                    Job pingJob = null;
                    try {
                        // A faulted connect is rethrown so it takes the same cleanup and
                        // notification path as any later failure.
                        if (res.isFaulted()) {
                            throw res.getError();
                        }
                        WireguardConnectConfig connectConfig = Objects.requireNonNull(res.getResult());
                        // The random id is overwritten before any step that can fail, so the
                        // status reports the connect config's id even if setup fails later.
                        sessionId = connectConfig.getSessionId();
                        VpnStateListener vpnStateListener = buildVpnStateListener(connectConfig);
                        // The ping job starts before the tunnel is established; if a later step
                        // throws, the catch below cancels it.
                        pingJob = pingJobFactoryProvider.getFactory(connectConfig).startPingJob(context, api, credentials, connectConfig, vpnStateListener);
                        Config wireguardConfig = configFactory.buildWireguardConfig(connectConfig, keyPair);
                        LOGGER.debug("wireguard library config is built");
                        // Saved before the tunnel is established, so operation 1 can return this
                        // config even if establish fails.
                        lastConfig = wireguardConfig.toWgQuickString();
                        VpnTunParams vpnParams = configFactory.buildVpnParams(credentials, wireguardConfig, vpnTunFactory);
                        ParcelFileDescriptor tunnelFileDescriptor = vpnTunFactory.establish(vpnParams);
                        // notifyTrafficUpdated is passed as the traffic listener, so the session
                        // reports traffic through this transport.
                        session = sessionFactory.create(connectConfig, wireguardConfig, credentials, wireguardSettings, pingJob, tunnelFileDescriptor, vpnStateListener, this::notifyTrafficUpdated);
                        session.start();
                        return null;
                    } catch (Throwable ex) {
                        LOGGER.error(ex, "wireguard connect error is thrown");
                        if (pingJob != null) {
                            pingJob.cancel();
                        }
                        WireguardTransportException transportException;
                        // Wireguard-specific errors keep their code. Any other error becomes
                        // WIREGUARD_CONNECT_ERROR with the original error as its cause.
                        if (ex instanceof WireguardTransportException) {
                            transportException = (WireguardTransportException) ex;
                        } else {
                            transportException = new WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECT_ERROR, ex);
                        }
                        notifyDisconnected(transportException);
                        // Rethrowing makes the continuation's task fail with the same exception
                        // that was reported through notifyDisconnected.
                        throw transportException;
                    }
                });
    }

    private void initCustomParams(@NonNull VpnServiceCredentials credentials) {
        Bundle customParams = credentials.customParams;
        // The class loader is set so the Bundle can unparcel WireguardSettings. Without it,
        // reading the parcelable can fail to find the class.
        customParams.setClassLoader(WireguardSettings.class.getClassLoader());
        if (customParams.containsKey(KEY_WIREGUARD_SETTINGS)) {
            wireguardSettings = customParams.getParcelable(KEY_WIREGUARD_SETTINGS);
        }
    }

    private VpnStateListener buildVpnStateListener(WireguardConnectConfig connectConfig) {
        return new VpnStateListener() {
            @Override
            public void vpnStateChanged(@NonNull VpnState vpnState) {
                // Only CONNECTED and IDLE are acted on; IDLE is reported as a broken connection,
                // and other states are ignored.
                if (vpnState == VpnState.CONNECTED) {
                    addConnectedInfo(connectConfig.getExtraDomain(), connectConfig.getConnectAddress());
                    notifyConnected();
                } else if (vpnState == VpnState.IDLE) {
                    addFailInfo(connectConfig.getExtraDomain(), connectConfig.getConnectAddress());
                    notifyDisconnected(new WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, null));
                }
            }

            @Override
            public void vpnError(@NonNull VpnException e) {
                // Every error records the address as failed before it is reported. Errors that are
                // not Wireguard-specific are wrapped as WIREGUARD_CONNECTION_BROKEN.
                addFailInfo(connectConfig.getExtraDomain(), connectConfig.getConnectAddress());
                if (e instanceof WireguardTransportException) {
                    notifyDisconnected((WireguardTransportException) e);
                } else {
                    notifyDisconnected(new WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, e));
                }
            }
        };
    }

    private void addFailInfo(@NonNull String domain, @NonNull String connectIp) {
        failInfo.clear();
        failInfo.add(new IpsInfo(domain, Collections.singletonList(connectIp)));
    }

    private void addConnectedInfo(@NonNull String domain, @NonNull String connectIp) {
        successInfo.clear();
        successInfo.add(new IpsInfo(domain, Collections.singletonList(connectIp)));
    }

    @Override
    protected void onUpdateConfig(@NonNull VpnServiceCredentials params) {
        // Nothing is applied here, so new credentials take effect only through a fresh onStartVpn.
        LOGGER.warning("it is not possible to update a wireguard config, vpn should be reconnected");
    }

    @Override
    protected void onStopVpn() {
        LOGGER.info("stop vpn, session = " + session);
        // The null check makes a repeated stop, or a stop before any session exists, do nothing.
        // Clearing the field makes version() fall back to its default.
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    @NonNull
    @Override
    protected ConnectionStatus getConnectionStatus() {
        // Built fresh on each call from the current address lists, session id and version.
        return new WireguardConnectionStatus(successInfo, failInfo, getTransportName(), sessionId, version());
    }

    @Override
    @NonNull
    protected String getTransportName() {
        return TRANSPORT_ID;
    }

    @NonNull
    @Override
    protected String version() {
        if (session != null) {
            return session.getVersion();
        } else {
            return "1.0.0";
        }
    }

    @Override
    protected boolean isSupportsPersistTun() {
        return false;
    }

    @Override
    @NonNull
    protected Bundle performBundleOperation(int type, @NonNull Bundle params) {
        // operation 1 returns the last built wireguard config
        if (type == 1) {
            Bundle result = new Bundle();
            // The caller reads the wg-quick text under this key. It is an empty string if no
            // config has been built yet.
            result.putString("extra:last:config", lastConfig);
            return result;
        } else {
            return super.performBundleOperation(type, params);
        }
    }
}

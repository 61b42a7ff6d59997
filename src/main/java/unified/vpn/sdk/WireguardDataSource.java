/*
 * Client side of the WireGuard API calls: requests are packed into bundles under the provider's
 * keys and sent through a WireguardApiProviderDelegate. connect stores the base64 public key of
 * the given key pair and, on success, caches the returned WireguardConnectConfig. buildApiParams
 * then adds that stored key and the cached config's extras, as return params, to every later
 * request, so connect must come before update or disconnect. update returns its task to the
 * caller, while disconnect blocks for up to 15 seconds and only logs failures.
 */
package unified.vpn.sdk;

import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.EXTRA_CONFIG;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.EXTRA_CUSTOM_PARAMS;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.EXTRA_PUBLIC_KEY;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.EXTRA_RETURN_PARAMS;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.EXTRA_SESSION_ID;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.METHOD_WIREGUARD_CONNECT;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.METHOD_WIREGUARD_DISCONNECT;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.METHOD_WIREGUARD_UPDATE;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;
import com.wireguard.crypto.KeyPair;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

class WireguardDataSource {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardDataSource");

    @NonNull
    private final WireguardApiProviderDelegate apiProviderDelegate;

    @Nullable
    private WireguardConnectConfig lastConnectConfig;

    @NonNull
    private String latestPublicKey = "";

    public WireguardDataSource(@NonNull WireguardApiProviderDelegate apiProviderDelegate) {
        this.apiProviderDelegate = apiProviderDelegate;
    }

    @NonNull
    public Task<WireguardConnectConfig> connect(@NonNull String config,
                                @NonNull Bundle customParams,
                                @NonNull KeyPair keyPair) {
        latestPublicKey = keyPair.getPublicKey().toBase64();
        return getWireguardConnectDataTask(config, customParams);
    }

    @NonNull
    private Task<WireguardConnectConfig> getWireguardConnectDataTask(@NonNull String config,
                                                                     @NonNull Bundle customParams) {
        // No session exists yet, so the connect request carries no EXTRA_SESSION_ID.
        return apiProviderDelegate.performWireguardApiCall(
                METHOD_WIREGUARD_CONNECT,
                buildApiParams(
                        config,
                        null,
                        customParams)
        ).onSuccess(t -> {
            // Overwrites any earlier cached config; when the call fails onSuccess is skipped, the
            // earlier value stays, and the returned task stays faulted.
            lastConnectConfig = (WireguardConnectConfig) Objects.requireNonNull(t.getResult());
            LOGGER.info(String.format("successful connect = %s", lastConnectConfig));
            return lastConnectConfig;
        });
    }

    public void disconnect(@NonNull String config,
                           @NonNull Bundle extraParams,
                           @NonNull WireguardConnectConfig connectConfig) {
        try {
            Task<Parcelable> task = apiProviderDelegate.performWireguardApiCall(
                    METHOD_WIREGUARD_DISCONNECT,
                    buildApiParams(
                            config,
                            connectConfig.getSessionId(),
                            extraParams
                    )
            );
            // Waits at most 15 seconds; after a timeout the task is not faulted, so the success
            // branch runs while the call may still be pending.
            task.waitForCompletion(15, TimeUnit.SECONDS);
            if (task.isFaulted()) {
                // Rethrown only to reach the catch below, which logs every Throwable, so
                // disconnect never throws to its caller.
                throw task.getError();
            } else {
                LOGGER.info("successful disconnect");
            }
        } catch (Throwable e) {
            LOGGER.error(e, "error on disconnect api call");
        }
    }

    @NonNull
    public Task<Void> update(@NonNull String config,
                                    @NonNull Bundle extraParams,
                                    @NonNull WireguardConnectConfig connectResponse
    ) {
        // makeVoid drops the reply bundle but keeps a failure, so a failed call still yields a
        // faulted task.
        return apiProviderDelegate.performWireguardApiCall(
                METHOD_WIREGUARD_UPDATE,
                buildApiParams(
                        config,
                        connectResponse.getSessionId(),
                        extraParams
                )
        ).makeVoid();
    }

    /**
     * Before any successful connect, lastConnectConfig is null and EXTRA_RETURN_PARAMS is left
     * out, so the provider's update and disconnect reject the request with
     * IllegalArgumentException.
     */
    private Bundle buildApiParams(@NonNull String config, @Nullable String sessionId, @NonNull Bundle customParams) {
        Bundle params = new Bundle();
        if (sessionId != null) {
            params.putString(EXTRA_SESSION_ID, sessionId);
        }
        params.putBundle(EXTRA_CUSTOM_PARAMS, customParams);
        if (lastConnectConfig != null) {
            params.putBundle(EXTRA_RETURN_PARAMS, lastConnectConfig.getExtras());
        }
        params.putString(EXTRA_PUBLIC_KEY, latestPublicKey);
        params.putString(EXTRA_CONFIG, config);
        return params;
    }
}

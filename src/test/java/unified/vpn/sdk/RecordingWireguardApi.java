/*
 * Test double for the app's WireguardApi. Tests set connectConfig and pingError from the test
 * thread while the transport calls in from its own threads, so the call log is a thread-safe list
 * and the fields are volatile.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.wireguard.crypto.KeyPair;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's API as tests see it: records each call as "method argument" and answers connect with
 * the config it is given.
 */
class RecordingWireguardApi implements WireguardApi {

    /**
     * Copy-on-write, so a test can index or sublist the log while other threads are still
     * appending to it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    volatile WireguardConnectConfig connectConfig;
    /**
     * When set, each later ping throws it after the call is recorded, so the failing ping still
     * appears in calls.
     */
    volatile RuntimeException pingError;

    /**
     * The session id is fixed as "session-1" and the initial delay as 5 s; tests assert both in
     * call strings and alarm times.
     */
    static WireguardConnectConfig connectConfig(@NonNull String serverPublicKey, int pingIntervalSeconds) {
        return WireguardConnectConfig.newBuilder()
                .sessionId("session-1")
                .serverPublicKey(serverPublicKey)
                .internalIp("10.7.0.2/32")
                .connectAddress("127.0.0.1")
                .connectPort(51820)
                .keepAliveIntervalSeconds(25)
                .pingIntervalSeconds(pingIntervalSeconds)
                .pingInitialDelaySeconds(5)
                .dnsServers(Collections.singletonList("1.1.1.1"))
                .build();
    }

    static WireguardConnectConfig connectConfig() {
        // A freshly generated key, so the server key is Base64 of a real public key, with a 60 s
        // ping interval.
        return connectConfig(new KeyPair().getPublicKey().toBase64(), 60);
    }

    @NonNull
    @Override
    public WireguardConnectConfig connect(@NonNull String token, @NonNull Bundle extras, @NonNull String publicKey) {
        calls.add("connect " + publicKey);
        // Null until a test sets connectConfig.
        return connectConfig;
    }

    @Override
    public void disconnect(@NonNull String token, @NonNull Bundle extras, @NonNull Bundle callOptions,
                           @NonNull String reason, @NonNull String sessionId) {
        calls.add("disconnect " + sessionId);
    }

    @Override
    public void pingConnectionStatus(@NonNull String token, @NonNull Bundle extras, @NonNull Bundle callOptions,
                                     @NonNull String reason, @NonNull String sessionId) {
        calls.add("ping " + sessionId);
        if (pingError != null) {
            throw pingError;
        }
    }
}

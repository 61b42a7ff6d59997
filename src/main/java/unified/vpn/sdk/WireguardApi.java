package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;

/**
 * Implement this interface to use wireguard transport with VPNSDK
 */
public interface WireguardApi {

    /**
     * Opens a connection.
     * The returned WireguardConnectConfig is used to build the Wireguard Config
     * for the tunnel.
     *
     * @param token     authentication token for VPN service
     * @param extras    connection configuration as bundle
     * @param sessionId connection id
     * @return wireguard server endpoint (ip, publicKey, port e.t.c.)
     * @throws IOException when failed to open connection
     */
    @WorkerThread
    @NonNull
    WireguardConnectConfig connect(@NonNull String token, @NonNull Bundle extras,
                                   @NonNull String sessionId) throws IOException;


    /**
     * Closes a connection.
     *
     * @param token       authentication token for VPN service
     * @param extras      VPN service extras
     * @param callOptions call options
     * @param reason      close reason as string
     * @param sessionId   connection id
     */
    @SuppressWarnings("EmptyMethod")
    @WorkerThread
    void disconnect(@NonNull String token, @NonNull Bundle extras,
                    @NonNull Bundle callOptions, @NonNull String reason,
                    @NonNull String sessionId) throws IOException;


    /**
     * Reports connection status.
     * The interval between calls is taken from
     * {@link WireguardConnectConfig#getPingIntervalSeconds()}
     *
     * @param token       authentication token for VPN service
     * @param extras      VPN service extras
     * @param callOptions call options
     * @param reason      reason as string
     * @param sessionId   connection id
     */
    @SuppressWarnings("EmptyMethod")
    @WorkerThread
    void pingConnectionStatus(@NonNull String token, @NonNull Bundle extras,
                              @NonNull Bundle callOptions, @NonNull String reason,
                              @NonNull String sessionId) throws IOException;

}

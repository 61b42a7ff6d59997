/*
 * Drives the WireGuard Go backend through its static native calls. start turns a tunnel on with
 * the VPN interface descriptor and the config as a userspace string, keeps the returned handle in
 * currentTunnel, and hands that tunnel's IPv4 and IPv6 sockets to the SocketProtector. The
 * handshake-time and traffic reads query the backend's config text for that handle and parse its
 * key=value lines. stop turns the handle off and clears the field. A log listener registered in
 * the constructor updates the keepalive timestamp and the handshake failure count from backend log
 * messages. Those two fields are written by that listener and read through the getters, hence
 * volatile.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

/**
 * Wraps the native WireGuard backend for one tunnel at a time; currentTunnel is null when no
 * tunnel is running.
 */
class BinaryApi {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardBinaryApi");

    @NonNull
    private final GoBackend backend;
    @NonNull
    private final SocketProtector socketProtector;
    private volatile long lastKeepAlive;
    private volatile int handshakeErrors;

    @Nullable
    private TunnelInfo currentTunnel;

    BinaryApi(@NonNull Context context, @NonNull SocketProtector socketProtector) {
        backend = new GoBackend(context);
        this.socketProtector = socketProtector;
        // Each log line is matched by plain substrings. A received keepalive stamps lastKeepAlive
        // with wall-clock millis, and a timed-out handshake adds one to handshakeErrors. Any
        // received handshake response or initiation resets the count to 0.
        backend.addLogListener((tag, message) -> {
            LOGGER.debug(message);
            if (message.contains("Receiving keepalive packet")) {
                lastKeepAlive = System.currentTimeMillis();
            } else if (message.contains("Handshake did not complete after")) {
                handshakeErrors++;
            } else if (message.contains("Received handshake response") || message.contains("Received handshake initiation")) {
                handshakeErrors = 0;
            }
        });
    }

    public int getHandshakeErrors() {
        return handshakeErrors;
    }

    /**
     * Returns true only when a tunnel was running. Calling it before start, or a second time,
     * returns false and makes no native call.
     */
    boolean stop() {
        if (currentTunnel != null) {
            GoBackend.wgTurnOff(currentTunnel.currentTunnelHandle);
            LOGGER.debug("native wgTurnOff is called");
            currentTunnel = null;
            return true;
        }
        return false;
    }

    long getLastKeepAlive() {
        return lastKeepAlive;
    }

    /**
     * Scans the backend's config dump for the last_handshake_time_sec line and converts seconds to
     * milliseconds. For example, last_handshake_time_sec=1700 gives 1700000. It returns 0 when
     * there is no tunnel, no config text or an unparsable value.
     */
    long getLastHandshake() {
        long lastHandshakeS = 0;
        if (currentTunnel != null) {
            String config = GoBackend.wgGetConfig(currentTunnel.currentTunnelHandle);
            if (config != null) {
                for (String param : config.split("\\n")) {
                    if (param.startsWith("last_handshake_time_sec=")) {
                        try {
                            // 24 is the length of the "last_handshake_time_sec=" prefix, so the
                            // substring is just the number.
                            lastHandshakeS = Long.parseLong(param.substring(24));
                        } catch (NumberFormatException e) {
                            lastHandshakeS = 0;
                        }
                    }
                }
            }
        }
        return lastHandshakeS * 1000;
    }

    @NonNull
    TrafficStats getTraffic() {
        long txBytes = 0;
        long rxBytes = 0;
        if (currentTunnel != null) {
            String config = GoBackend.wgGetConfig(currentTunnel.currentTunnelHandle);
            if (config != null) {
                for (String param : config.split("\\n")) {
                    if (param.startsWith("rx_bytes=")) {
                        try {
                            // 9 is the length of both "rx_bytes=" and "tx_bytes=", leaving only
                            // the digits.
                            rxBytes += Long.parseLong(param.substring(9));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (param.startsWith("tx_bytes=")) {
                        try {
                            txBytes += Long.parseLong(param.substring(9));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return new TrafficStats(txBytes, rxBytes);
    }

    @NonNull
    String getVersion() {
        return backend.getVersion();
    }

    void start(
            @NonNull ParcelFileDescriptor vpnInterfaceFileDescriptor,
            @NonNull Config wireguardConfig,
            @NonNull String session,
            @NonNull TunnelStateListener stateListener
    ) {
        // The session string serves as the backend's tunnel name and as the TunnelInfo name. The
        // integer handle returned by wgTurnOn is what every later native call for this tunnel
        // uses.
        currentTunnel = new TunnelInfo(GoBackend.wgTurnOn(
                session,
                vpnInterfaceFileDescriptor.getFd(),
                wireguardConfig.toWgUserspaceString()), stateListener, session);

        // The file descriptors of the backend's IPv4 and IPv6 sockets for this handle are passed
        // to the protector right after turn-on.
        socketProtector.protect(GoBackend.wgGetSocketV4(currentTunnel.currentTunnelHandle));
        socketProtector.protect(GoBackend.wgGetSocketV6(currentTunnel.currentTunnelHandle));
        // Resets the keepalive clock at start, so getLastKeepAlive returns the start time rather
        // than 0 or an older tunnel's time until the first keepalive log arrives.
        lastKeepAlive = System.currentTimeMillis();
    }


    interface TunnelStateListener {

        void onStateChange(@NonNull Tunnel.State newState);
    }

    /**
     * Pairs the native handle with the caller's listener and the tunnel name. State changes
     * delivered here are logged and then forwarded unchanged to that listener.
     */
    private static class TunnelInfo implements Tunnel {

        final int currentTunnelHandle;

        @NonNull
        final TunnelStateListener stateListener;

        @NonNull
        private final String tunnelName;

        private TunnelInfo(int currentTunnelHandle, @NonNull TunnelStateListener stateListener,
                           @NonNull String tunnelName) {
            this.currentTunnelHandle = currentTunnelHandle;
            this.stateListener = stateListener;
            this.tunnelName = tunnelName;
        }

        @NonNull
        @Override
        public String getName() {
            return tunnelName;
        }

        @Override
        public void onStateChange(@NonNull State newState) {
            LOGGER.debug("onStateChange %s", newState);
            stateListener.onStateChange(newState);
        }
    }


}

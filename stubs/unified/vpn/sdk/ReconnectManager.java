// Stand-in for the SDK core's reconnect manager: the host schedules a VPN start.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface ReconnectManager {

    void scheduleVpnStart(@NonNull VpnStartArguments arguments, long delayMs, @NonNull String reason);
}

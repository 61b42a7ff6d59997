// Stand-in for the SDK core's VPN states.
package unified.vpn.sdk;

public enum VpnState {
    IDLE,
    CONNECTED
}

// Stand-in for the SDK core's start arguments, which a reconnect hands back to the host.
package unified.vpn.sdk;

public class VpnStartArguments {
}

// Stand-in for the SDK core's router type, handed in by the host and unused by this transport.
package unified.vpn.sdk;

public interface VpnRouter {
}

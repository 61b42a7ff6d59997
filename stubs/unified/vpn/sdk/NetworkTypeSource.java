// Stand-in for the SDK core's network type source, handed in by the host and unused by this transport.
package unified.vpn.sdk;

public interface NetworkTypeSource {
}

// Stand-in for the SDK core's error collector, handed in by the host and unused by this transport.
package unified.vpn.sdk;

public interface TransportErrorCollector {
}

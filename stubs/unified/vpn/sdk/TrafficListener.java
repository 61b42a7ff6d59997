// Stand-in for the SDK core's traffic listener.
package unified.vpn.sdk;

public interface TrafficListener {

    void onTrafficUpdate(long bytesTx, long bytesRx);
}

// Stand-in for the SDK core's socket protector: the host keeps a socket out of the VPN.
package unified.vpn.sdk;

public interface SocketProtector {

    boolean protect(int socket);
}

// Stand-in for the SDK core's tun parameters: holds what the host's VpnService builder is given.
package unified.vpn.sdk;

import android.app.PendingIntent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class VpnTunParams {

    public int mtu;
    @NonNull
    public final List<String> dnsServers = new ArrayList<>();
    @NonNull
    public final List<String> routes = new ArrayList<>();
    @NonNull
    public final List<String> addresses = new ArrayList<>();
    @Nullable
    public PendingIntent configureIntent;

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void addDnsServer(@NonNull String dns) {
        dnsServers.add(dns);
    }

    public void addRoute(@NonNull InetAddress address, int prefixLength) {
        routes.add(address.getHostAddress() + "/" + prefixLength);
    }

    public void addAddress(@NonNull InetAddress address, int prefixLength) {
        addresses.add(address.getHostAddress() + "/" + prefixLength);
    }

    public void setConfigureIntent(@Nullable PendingIntent configureIntent) {
        this.configureIntent = configureIntent;
    }

    @NonNull
    @Override
    public String toString() {
        return "VpnTunParams{mtu=" + mtu + ", dns=" + dnsServers + ", routes=" + routes
                + ", addresses=" + addresses + '}';
    }
}

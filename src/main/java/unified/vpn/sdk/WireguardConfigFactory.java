package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.ParseException;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class WireguardConfigFactory {

    public Config buildWireguardConfig(WireguardConnectConfig response, KeyPair keyPair)
            throws ParseException, UnknownHostException, BadConfigException, KeyFormatException {

        String address = response.getConnectAddress();
        int port = response.getConnectPort();
        InetEndpoint endpoint =
                InetEndpoint.parse(String.format(Locale.ENGLISH, "%s:%d", address, port));
        List<InetAddress> dnsServers = new LinkedList<>();
        for (String ip : response.getDnsServers()) {
            // getByName does no lookup for a literal IP address. A host name here would be
            // resolved through DNS and can throw UnknownHostException.
            dnsServers.add(InetAddress.getByName(ip));
        }
        return new Config.Builder().setInterface(
                new Interface.Builder()
                        .addAddress(
                                InetNetwork.parse(response.getInternalIp())
                        )
                        .setKeyPair(keyPair)
                        .addDnsServers(dnsServers)
                        .build()
        )
                .addPeer(
                        new Peer.Builder()
                                .addAllowedIp(
                                        InetNetwork.parse("0.0.0.0/0")
                                )
                                .setPersistentKeepalive(response
                                        .getKeepAliveSeconds())
                                .setPublicKey(
                                        Key.fromBase64(response.getServerPublicKey())
                                )
                                .setEndpoint(endpoint)
                                .build())
                .build();
    }

    public VpnTunParams buildVpnParams(@NonNull VpnServiceCredentials credentials, @NonNull Config wireguardConfig,
                                       @NonNull VpnTunFactory rawParamsFactory) {
        VpnTunParams params = rawParamsFactory.createVpnTunParams(credentials);

        // The MTU is fixed at 1500 and is not read from the Config.
        final int mtu = 1500;
        params.setMtu(mtu);
        WireguardTransport.LOGGER.debug("mtu set: %s", mtu);

        for (InetAddress dns : wireguardConfig.getInterface().getDnsServers()) {
            params.addDnsServer(dns.getHostAddress());
            WireguardTransport.LOGGER.debug("dns server added: %s", dns.getHostAddress());
        }

        for (Peer peer : wireguardConfig.getPeers()) {
            for (InetNetwork allowedIp : peer.getAllowedIps()) {
                params.addRoute(allowedIp.getAddress(), allowedIp.getMask());
                WireguardTransport.LOGGER
                        .debug("route added: %s:%s", allowedIp.getAddress(), allowedIp.getMask());
            }
        }

        // The interface addresses, here the internal IP from the connect config, become the
        // tunnel's own addresses together with their prefix lengths.
        for (InetNetwork ip : wireguardConfig.getInterface().getAddresses()) {
            params.addAddress(ip.getAddress(), ip.getMask());
            WireguardTransport.LOGGER.debug("address added: %s:%s", ip.getAddress(), ip.getMask());
        }

        params.setConfigureIntent(null);
        return params;
    }
}

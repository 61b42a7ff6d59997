// Stand-in for the WireGuard library (not served by the registries here): the local side of a
// tunnel, its addresses, DNS servers and key pair.
package com.wireguard.config;

import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class Interface {

    private final List<InetNetwork> addresses;
    private final List<InetAddress> dnsServers;
    private final KeyPair keyPair;

    private Interface(Builder builder) {
        addresses = new ArrayList<>(builder.addresses);
        dnsServers = new ArrayList<>(builder.dnsServers);
        keyPair = builder.keyPair;
    }

    /**
     * Returns the stored list itself, so duplicates stay and callers can change it; the WireGuard
     * library returns an unmodifiable set.
     */
    public List<InetNetwork> getAddresses() {
        return addresses;
    }

    public List<InetAddress> getDnsServers() {
        return dnsServers;
    }

    /**
     * No listen port or MTU line is written, as this stub holds neither, unlike the WireGuard
     * library.
     */
    String toWgQuickString() {
        StringBuilder sb = new StringBuilder();
        if (!addresses.isEmpty()) {
            sb.append("Address = ").append(join(addresses)).append('\n');
        }
        if (!dnsServers.isEmpty()) {
            sb.append("DNS = ").append(dnsServers.stream().map(InetAddress::getHostAddress)
                    .collect(Collectors.joining(", "))).append('\n');
        }
        sb.append("PrivateKey = ").append(keyPair.getPrivateKey().toBase64()).append('\n');
        return sb.toString();
    }

    String toWgUserspaceString() {
        return "private_key=" + keyPair.getPrivateKey().toHex() + '\n';
    }

    static String join(Collection<?> values) {
        return values.stream().map(Object::toString).collect(Collectors.joining(", "));
    }

    public static final class Builder {

        private final List<InetNetwork> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private KeyPair keyPair;

        public Builder addAddress(InetNetwork address) {
            addresses.add(address);
            return this;
        }

        public Builder addDnsServers(Collection<? extends InetAddress> servers) {
            dnsServers.addAll(servers);
            return this;
        }

        public Builder setKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        public Interface build() throws BadConfigException {
            if (keyPair == null) {
                throw new BadConfigException("an interface needs a private key");
            }
            return new Interface(this);
        }
    }
}

// Stand-in for the WireGuard library (not served by the registries here): the remote side of a
// tunnel, its key, endpoint, allowed IPs and keepalive.
package com.wireguard.config;

import com.wireguard.crypto.Key;

import java.util.ArrayList;
import java.util.List;

public final class Peer {

    private static final int MAX_PERSISTENT_KEEPALIVE = 65535;

    private final List<InetNetwork> allowedIps;
    private final InetEndpoint endpoint;
    private final int persistentKeepalive;
    /**
     * This stub has no preshared key, so neither string form writes one, unlike the WireGuard
     * library.
     */
    private final Key publicKey;

    private Peer(Builder builder) {
        allowedIps = new ArrayList<>(builder.allowedIps);
        endpoint = builder.endpoint;
        persistentKeepalive = builder.persistentKeepalive;
        publicKey = builder.publicKey;
    }

    /**
     * Returns the stored list itself, keeping duplicates, where the WireGuard library returns an
     * unmodifiable set.
     */
    public List<InetNetwork> getAllowedIps() {
        return allowedIps;
    }

    String toWgQuickString() {
        StringBuilder sb = new StringBuilder();
        if (!allowedIps.isEmpty()) {
            sb.append("AllowedIPs = ").append(Interface.join(allowedIps)).append('\n');
        }
        if (endpoint != null) {
            sb.append("Endpoint = ").append(endpoint).append('\n');
        }
        if (persistentKeepalive > 0) {
            sb.append("PersistentKeepalive = ").append(persistentKeepalive).append('\n');
        }
        sb.append("PublicKey = ").append(publicKey.toBase64()).append('\n');
        return sb.toString();
    }

    /**
     * An endpoint whose host does not resolve is left out, as the userspace protocol takes only
     * addresses.
     */
    String toWgUserspaceString() {
        StringBuilder sb = new StringBuilder();
        sb.append("public_key=").append(publicKey.toHex()).append('\n');
        String resolved = endpoint == null ? null : endpoint.toResolvedString();
        if (resolved != null) {
            sb.append("endpoint=").append(resolved).append('\n');
        }
        sb.append("persistent_keepalive_interval=").append(persistentKeepalive).append('\n');
        sb.append("replace_allowed_ips=true\n");
        for (InetNetwork allowedIp : allowedIps) {
            sb.append("allowed_ip=").append(allowedIp).append('\n');
        }
        return sb.toString();
    }

    public static final class Builder {

        private final List<InetNetwork> allowedIps = new ArrayList<>();
        private InetEndpoint endpoint;
        private int persistentKeepalive;
        private Key publicKey;

        public Builder addAllowedIp(InetNetwork allowedIp) {
            allowedIps.add(allowedIp);
            return this;
        }

        public Builder setEndpoint(InetEndpoint endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setPersistentKeepalive(int persistentKeepalive) throws BadConfigException {
            if (persistentKeepalive < 0 || persistentKeepalive > MAX_PERSISTENT_KEEPALIVE) {
                throw new BadConfigException("persistent keepalive out of range: " + persistentKeepalive);
            }
            this.persistentKeepalive = persistentKeepalive;
            return this;
        }

        public Builder setPublicKey(Key publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public Peer build() throws BadConfigException {
            if (publicKey == null) {
                throw new BadConfigException("a peer needs a public key");
            }
            return new Peer(this);
        }
    }
}

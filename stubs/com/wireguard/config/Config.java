// Stand-in for the WireGuard library (not served by the registries here): a whole tunnel config,
// written as wg-quick text and as the userspace protocol's settings.
package com.wireguard.config;

import java.util.ArrayList;
import java.util.List;

public final class Config {

    private final Interface interfaze;
    private final List<Peer> peers;

    private Config(Builder builder) {
        interfaze = builder.interfaze;
        peers = new ArrayList<>(builder.peers);
    }

    public Interface getInterface() {
        return interfaze;
    }

    /**
     * This stub hands out its own mutable list, unlike the WireGuard library's Config, whose peer
     * list cannot be modified.
     */
    public List<Peer> getPeers() {
        return peers;
    }

    public String toWgQuickString() {
        StringBuilder sb = new StringBuilder("[Interface]\n").append(interfaze.toWgQuickString());
        for (Peer peer : peers) {
            sb.append("\n[Peer]\n").append(peer.toWgQuickString());
        }
        return sb.toString();
    }

    public String toWgUserspaceString() {
        StringBuilder sb = new StringBuilder(interfaze.toWgUserspaceString()).append("replace_peers=true\n");
        for (Peer peer : peers) {
            sb.append(peer.toWgUserspaceString());
        }
        return sb.toString();
    }

    public static final class Builder {

        private final List<Peer> peers = new ArrayList<>();
        private Interface interfaze;

        public Builder setInterface(Interface interfaze) {
            this.interfaze = interfaze;
            return this;
        }

        public Builder addPeer(Peer peer) {
            peers.add(peer);
            return this;
        }

        public Config build() {
            if (interfaze == null) {
                throw new IllegalArgumentException("a config needs an [Interface] section");
            }
            return new Config(this);
        }
    }
}

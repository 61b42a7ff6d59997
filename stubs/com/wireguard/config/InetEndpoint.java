// Stand-in for the WireGuard library (not served by the registries here): a peer's host and port.
package com.wireguard.config;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public final class InetEndpoint {

    private final String host;
    private final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Takes host:port, with an IPv6 host in brackets.
     */
    public static InetEndpoint parse(String endpoint) throws ParseException {
        URI uri;
        try {
            uri = new URI("wg://" + endpoint);
        } catch (URISyntaxException e) {
            throw new ParseException("not an endpoint: " + endpoint, e);
        }
        if (uri.getHost() == null || uri.getPort() < 0 || uri.getPort() > 65535) {
            throw new ParseException("missing host or invalid port: " + endpoint, null);
        }
        return new InetEndpoint(uri.getHost(), uri.getPort());
    }

    /**
     * The endpoint with its host resolved to an address, or null when it does not resolve.
     */
    String toResolvedString() {
        try {
            // This resolves on every call, while the library keeps a resolved address for a while.
            return new InetEndpoint(InetAddress.getByName(host).getHostAddress(), port).toString();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        boolean v6 = host.indexOf(':') >= 0 && !host.startsWith("[");
        return (v6 ? '[' + host + ']' : host) + ':' + port;
    }
}

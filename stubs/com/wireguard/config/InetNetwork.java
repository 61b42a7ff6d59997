// Stand-in for the WireGuard library (not served by the registries here): a numeric address with
// a prefix length, such as 10.0.0.2/32.
package com.wireguard.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetNetwork {

    private final InetAddress address;
    private final int mask;

    private InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /**
     * Takes only numeric addresses, so nothing is looked up; without a prefix the whole address
     * length is meant.
     */
    public static InetNetwork parse(String network) throws ParseException {
        int slash = network.indexOf('/');
        String host = slash < 0 ? network : network.substring(0, slash);
        if (!host.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new ParseException("not a numeric address: " + network, null);
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            int maxMask = address instanceof Inet4Address ? 32 : 128;
            int mask = slash < 0 ? maxMask : Integer.parseInt(network.substring(slash + 1));
            if (mask < 0 || mask > maxMask) {
                throw new ParseException("prefix length out of range: " + network, null);
            }
            return new InetNetwork(address, mask);
        } catch (UnknownHostException | NumberFormatException e) {
            throw new ParseException("not a network: " + network, e);
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + '/' + mask;
    }
}

// Stand-in for the host framework's address helpers.
package com.e1c.chassis.gears.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InternetAddresses {

    public static InetAddress resolveHost(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new NetworkException("Unknown host " + host, e);
        }
    }

    /**
     * The address as it stands in a URL: an IPv6 address in brackets.
     */
    public static String addressToString(InetAddress address) {
        return address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
    }

    private InternetAddresses() {
    }
}

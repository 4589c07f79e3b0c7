/*
 * Builds the JMX RMI connector URL from a host, the RMI registry port and an optional connector
 * server port. The host is resolved once, and the resolved address text appears in both halves of
 * the URL.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.base.GearsStrings;
import com.e1c.chassis.gears.net.InternetAddresses;

import java.net.InetAddress;
import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

/**
 * Helper for JmxServiceUrl creation.
 */
final class AddressUtils {

    @Nonnull
    static JMXServiceURL createJmxServiceUrl(String host, int registryPort, @Nullable Integer serverPort)
            throws MalformedURLException {
        GearsPreconditions.checkArgument(!GearsStrings.isNullOrEmpty(host), "host must not be null or empty");
        InetAddress ip = InternetAddresses.resolveHost(host);

        StringBuilder builder = new StringBuilder();

        builder.append("service:jmx:rmi://");
        if (serverPort != null) {
            builder.append(InternetAddresses.addressToString(ip)).append(':').append(serverPort);
        }
        // else connect on random port

        // add registry port
        builder.append("/jndi/rmi://");
        builder.append(InternetAddresses.addressToString(ip)).append(':').append(registryPort);

        builder.append("/jmxrmi");
        return new JMXServiceURL(builder.toString());
    }

    private AddressUtils() {
    }
}

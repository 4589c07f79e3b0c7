// Stand-in for the host framework's management config bean: the jmx section of management.yml.
package com.e1c.chassis.app.management.config;

import java.util.Objects;

public class JmxConfig {
    private boolean enabled = true;
    private String host = "localhost";
    private int registryPort = 1099;
    /**
     * Null lets RMI choose the connector's port.
     */
    private Integer serverPort = 1100;
    private String tlsContext;

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getRegistryPort() {
        return registryPort;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public String getTlsContext() {
        return tlsContext;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof JmxConfig)) {
            return false;
        }
        JmxConfig that = (JmxConfig) other;
        return enabled == that.enabled && registryPort == that.registryPort && Objects.equals(host, that.host)
                && Objects.equals(serverPort, that.serverPort) && Objects.equals(tlsContext, that.tlsContext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, host, registryPort, serverPort, tlsContext);
    }
}

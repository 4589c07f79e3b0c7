// Stand-in for the host framework's management config bean, stored as management.yml.
package com.e1c.chassis.app.management.config;

import java.util.Objects;

public class ManagementConfig {
    private JmxConfig jmx = new JmxConfig();

    public JmxConfig getJmxConfig() {
        return jmx;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ManagementConfig && jmx.equals(((ManagementConfig) other).jmx);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jmx);
    }
}

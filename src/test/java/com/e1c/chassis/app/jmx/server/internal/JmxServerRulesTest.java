/*
 * Checks, without starting the launcher, three helpers the features rely on: message formatting,
 * JMX service URL building and the validator that rejects Spring's own JMX switch.
 */
package com.e1c.chassis.app.jmx.server.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import host.EnvironmentConfigurationReader;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * The rules that the features rest on.
 */
class JmxServerRulesTest {

    @Test
    void messagesPrintPortsWithoutGrouping() {
        // The port appears as 12345, not 12,345, so the message formatting applies no digit
        // grouping.
        assertEquals("Failed to stop RMI registry at port 12345.", IMessagesList.Messages.failedToStopRmiRegistry(12345));
    }

    @Test
    void serviceUrlLeavesServerAddressOutForRandomPortAndBracketsIpv6() throws Exception {
        assertEquals("service:jmx:rmi:///jndi/rmi://127.0.0.1:1099/jmxrmi",
                AddressUtils.createJmxServiceUrl("localhost", 1099, null).toString());
        assertEquals("service:jmx:rmi://[0:0:0:0:0:0:0:1]:1100/jndi/rmi://[0:0:0:0:0:0:0:1]:1099/jmxrmi",
                AddressUtils.createJmxServiceUrl("::1", 1099, 1100).toString());
        // An empty host is rejected instead of producing a URL.
        assertThrows(IllegalArgumentException.class, () -> AddressUtils.createJmxServiceUrl("", 1099, 1100));
    }

    @Test
    void springJmxEnabledIsReportedOnlyWhenTrue() {
        assertEquals(Map.of(), validate(Map.of("spring.jmx.enabled", "false")));
        // "TRUE" is reported as well, so the comparison ignores case.
        assertEquals(Map.of("spring.jmx.enabled", IMessagesList.Messages.springJmxMustNotBeEnabled()),
                validate(Map.of("spring.jmx.enabled", "TRUE")));
    }

    private static Map<String, String> validate(Map<String, Object> properties) {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst gives the test map the highest precedence, ahead of system properties and
        // environment variables.
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        return new JmxSpringConfigurationValidator().validateConfiguration(new EnvironmentConfigurationReader(environment));
    }
}

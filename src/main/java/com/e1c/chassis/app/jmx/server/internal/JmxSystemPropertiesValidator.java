/*
 * At lifecycle activation, scans every map-backed Spring property source for keys beginning with
 * com.sun.management.jmxremote. In Spring these sources include the JVM system properties.
 * Activation fails when any such key is found.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

@Component("chassis.JmxSystemPropertiesValidator")
class JmxSystemPropertiesValidator {

    private final AbstractEnvironment env;

    @Autowired
    JmxSystemPropertiesValidator(AbstractEnvironment env) {
        this.env = env;
    }

    @Activate
    @LifecycleGroup("chassis-lifecycle")
    void activate() throws ServerException {
        validateExternalJmxProperties();
    }

    private void validateExternalJmxProperties() {
        // Matching keys from all sources are joined with commas, so
        // com.sun.management.jmxremote.port and com.sun.management.jmxremote.ssl give one message
        // naming both. A key present in two sources is listed twice.
        String restricted = StreamSupport.stream(env.getPropertySources().spliterator(), false)
                .filter(ps -> ps instanceof MapPropertySource)
                .map(MapPropertySource.class::cast)
                .flatMap(mps -> mps.getSource().keySet().stream())
                .filter(key -> key.startsWith("com.sun.management.jmxremote"))
                .collect(Collectors.joining(", "));
        if (!restricted.isEmpty()) {
            throw new ServerException(IMessagesList.Messages.restrictedProperties(restricted));
        }
    }
}

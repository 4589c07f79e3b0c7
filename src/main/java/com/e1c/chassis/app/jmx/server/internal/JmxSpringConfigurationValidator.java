/*
 * Flags Spring Boot's own spring.jmx settings. It returns a map from a property name, or from
 * comma-joined names, to an error message; an empty map means the configuration passes.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.chassis.app.config.spring.api.IConfigurationValidator;
import com.e1c.chassis.app.config.spring.api.IEffectiveConfigurationReader;

import java.util.HashMap;
import java.util.Map;

public class JmxSpringConfigurationValidator implements IConfigurationValidator {

    private static final String JMX_PROPERTIES_PREFIX = "spring.jmx.";
    private static final String JMX_ENABLED_PROPERTY = JMX_PROPERTIES_PREFIX + "enabled";

    @Override
    public Map<String, String> validateConfiguration(IEffectiveConfigurationReader configurationReader) {
        // When no spring.jmx. property exists nothing can fail, so the reader is not queried
        // further.
        if (!configurationReader.containsPropertiesWithPrefix(JMX_PROPERTIES_PREFIX)) {
            return Map.of();
        }

        var errors = new HashMap<String, String>();
        if (configurationReader.containsProperty(JMX_ENABLED_PROPERTY)) {
            // Boolean.parseBoolean is true only for "true", ignoring case. Any other value,
            // including null, counts as disabled.
            if (Boolean.parseBoolean(configurationReader.getProperty(JMX_ENABLED_PROPERTY))) {
                errors.put(JMX_ENABLED_PROPERTY, IMessagesList.Messages.springJmxMustNotBeEnabled());
            }
        }

        var springJmxConfigurationProperties = configurationReader.getPropertiesWithPrefix(JMX_PROPERTIES_PREFIX).keySet();
        // The enabled flag is judged separately above, so it is dropped before the rest are
        // reported. For example, spring.jmx.enabled=false plus spring.jmx.server=x yields one
        // entry, keyed spring.jmx.server.
        springJmxConfigurationProperties.remove(JMX_ENABLED_PROPERTY);
        if (!springJmxConfigurationProperties.isEmpty()) {
            var joinedProperties = String.join(", ", springJmxConfigurationProperties);
            errors.put(joinedProperties, IMessagesList.Messages.springJmxConfigurationMustNotBeUsed(joinedProperties));
        }

        return errors;
    }
}

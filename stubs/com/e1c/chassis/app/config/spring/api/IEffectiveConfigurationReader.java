// Stand-in for the host framework's configuration API: the properties the application will run with.
package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

public interface IEffectiveConfigurationReader {

    boolean containsProperty(String name);

    boolean containsPropertiesWithPrefix(String prefix);

    String getProperty(String name);

    /**
     * A modifiable map of every property whose name starts with {@code prefix}.
     */
    Map<String, String> getPropertiesWithPrefix(String prefix);
}

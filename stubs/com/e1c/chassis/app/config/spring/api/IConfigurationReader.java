// Stand-in for the host framework's configuration API.
package com.e1c.chassis.app.config.spring.api;

public interface IConfigurationReader {

    /**
     * Reads the config file {@code name}; when it is missing, a default bean if
     * {@code createDefault}, else ConfigNotFoundException.
     */
    <T> T read(String name, Class<T> type, boolean createDefault);
}

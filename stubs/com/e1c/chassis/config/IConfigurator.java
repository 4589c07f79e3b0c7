// Stand-in for the host framework's config service API.
package com.e1c.chassis.config;

import java.util.Optional;

public interface IConfigurator<T> {

    /**
     * @throws ConfigNotFoundException when the config was never stored
     */
    T getConfig();

    VersionedConfig<T> getVersionedConfig();

    /**
     * Empty while the stored version is still {@code oldVersion}.
     */
    Optional<VersionedConfig<T>> getConfigIfVersionChanged(long oldVersion);

    void setConfig(T config);

    <J> J createJavaBean(Class<J> type);

    void validateConfig(T config);

    <K> K copyConfig(K config);
}

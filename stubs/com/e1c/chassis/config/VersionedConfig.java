// Stand-in for the host framework's config service API.
package com.e1c.chassis.config;

public final class VersionedConfig<T> {
    private final T config;
    private final long version;

    private VersionedConfig(T config, long version) {
        this.config = config;
        this.version = version;
    }

    public static <T> VersionedConfig<T> of(T config, long version) {
        return new VersionedConfig<>(config, version);
    }

    public T getConfig() {
        return config;
    }

    public long getVersion() {
        return version;
    }
}

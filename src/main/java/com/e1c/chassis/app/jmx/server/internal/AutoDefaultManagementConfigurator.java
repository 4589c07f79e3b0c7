/*
 * Wraps another management configurator so that a missing configuration yields a freshly created
 * default ManagementConfig bean instead of ConfigNotFoundException. Under one lock it records
 * whether the last read fell back to that default. Each read method refreshes the flag, and
 * setConfig clears it only when a different config is stored. isDefaultConfig reports the flag to
 * callers such as the connector server, which uses it to choose a fallback port. The remaining
 * IConfigurator methods pass straight through.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;

import java.util.Optional;

import net.jcip.annotations.GuardedBy;

/**
 * Management configurator wrapper that creates default {@link ManagementConfig} config if
 * configuration is not found. The default flag is reset if
 * configuration is changed via {@link #setConfig(ManagementConfig)}.
 */
@SuppressWarnings("java:S3066")
final class AutoDefaultManagementConfigurator implements IConfigurator<ManagementConfig> {

    private final Object lock = new Object();
    private final IConfigurator<ManagementConfig> configurator;
    /**
     * True when the latest read found no stored configuration; it is read and written only while
     * holding lock.
     */
    @GuardedBy("lock") private boolean defaultConfig;

    AutoDefaultManagementConfigurator(IConfigurator<ManagementConfig> configurator) {
        this.configurator = configurator;
    }

    @Override
    public ManagementConfig getConfig() {
        synchronized (lock) {
            ManagementConfig managementConfig;
            try {
                managementConfig = configurator.getConfig();
                defaultConfig = false;
            } catch (ConfigNotFoundException ignored) {
                managementConfig = configurator.createJavaBean(ManagementConfig.class);
                defaultConfig = true;
            }
            return managementConfig;
        }
    }

    @Nonnull
    @Override
    public VersionedConfig<ManagementConfig> getVersionedConfig() {
        synchronized (lock) {
            VersionedConfig<ManagementConfig> managementConfig;
            try {
                managementConfig = configurator.getVersionedConfig();
                defaultConfig = false;
            } catch (ConfigNotFoundException ignored) {
                // Version -1 marks the default bean, which comes from createJavaBean rather than
                // from the wrapped configurator's stored versions.
                managementConfig = VersionedConfig.of(configurator.createJavaBean(ManagementConfig.class),
                        -1L);
                defaultConfig = true;
            }
            return managementConfig;
        }
    }

    @Nonnull
    @Override
    public Optional<VersionedConfig<ManagementConfig>> getConfigIfVersionChanged(long oldVersion) {
        synchronized (lock) {
            Optional<VersionedConfig<ManagementConfig>> managementConfig;
            try {
                // A ConfigNotFoundException here always yields a present Optional, so a caller
                // polling for changes receives the default as if it were a new version.
                managementConfig = configurator.getConfigIfVersionChanged(oldVersion);
                defaultConfig = false;
            } catch (ConfigNotFoundException ignored) {
                managementConfig = Optional.of(VersionedConfig.of(configurator.createJavaBean(ManagementConfig.class),
                        -1L));
                defaultConfig = true;
            }
            return managementConfig;
        }
    }

    @Override
    public void setConfig(ManagementConfig managementConfig) {
        synchronized (lock) {
            // getConfig re-reads the flag before the store. The nested synchronized on the same
            // lock is allowed because Java monitors are reentrant.
            ManagementConfig currentManagementConfig = getConfig();
            configurator.setConfig(managementConfig);
            // Storing a config equal to the current default keeps the flag true, so saving an
            // unchanged default bean still counts as default. Any different config clears the
            // flag.
            if (defaultConfig && !currentManagementConfig.equals(managementConfig)) {
                defaultConfig = false;
            }
        }
    }

    @Override
    public <J> J createJavaBean(Class<J> aClass) {
        return configurator.createJavaBean(aClass);
    }

    @Override
    public void validateConfig(ManagementConfig managementConfig) {
        configurator.validateConfig(managementConfig);
    }

    @Override
    public <K> K copyConfig(K managementConfig) {
        return configurator.copyConfig(managementConfig);
    }

    boolean isDefaultConfig() {
        synchronized (lock) {
            return defaultConfig;
        }
    }
}

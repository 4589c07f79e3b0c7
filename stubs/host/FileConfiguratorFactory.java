// Stand-in for the host framework's config service: each config is the YAML file
// <config folder>/<name>.yml, versioned by the file's modification time.
package host;

import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.config.VersionedConfig;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.BeanUtils;

public class FileConfiguratorFactory implements IConfiguratorFactory, IConfigurationReader {

    // Config beans are bound by their fields, so they need no setters.
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final Path folder;

    public FileConfiguratorFactory(Path folder) {
        this.folder = folder;
    }

    @Override
    public <T> IConfigurator<T> getConfigurator(String name, Class<T> type) {
        return new FileConfigurator<>(folder.resolve(name + ".yml"), type);
    }

    @Override
    public <T> T read(String name, Class<T> type, boolean createDefault) {
        IConfigurator<T> configurator = getConfigurator(name, type);
        try {
            return configurator.getConfig();
        } catch (ConfigNotFoundException e) {
            if (createDefault) {
                return configurator.createJavaBean(type);
            }
            throw e;
        }
    }

    private static final class FileConfigurator<T> implements IConfigurator<T> {
        private final Path file;
        private final Class<T> type;

        FileConfigurator(Path file, Class<T> type) {
            this.file = file;
            this.type = type;
        }

        @Override
        public T getConfig() {
            return getVersionedConfig().getConfig();
        }

        @Override
        public synchronized VersionedConfig<T> getVersionedConfig() {
            try {
                long version = version();
                return VersionedConfig.of(YAML.readValue(file.toFile(), type), version);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Optional<VersionedConfig<T>> getConfigIfVersionChanged(long oldVersion) {
            VersionedConfig<T> config = getVersionedConfig();
            return config.getVersion() == oldVersion ? Optional.empty() : Optional.of(config);
        }

        @Override
        public synchronized void setConfig(T config) {
            validateConfig(config);
            try {
                long oldVersion = Files.exists(file) ? version() : -1L;
                Files.createDirectories(file.toAbsolutePath().getParent());
                YAML.writeValue(file.toFile(), config);
                // A write within the clock's resolution would keep the version.
                if (version() <= oldVersion) {
                    Files.setLastModifiedTime(file, FileTime.fromMillis(oldVersion + 1));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private long version() throws IOException {
            if (!Files.exists(file)) {
                throw new ConfigNotFoundException("Config file " + file + " not found.");
            }
            return Files.getLastModifiedTime(file).toMillis();
        }

        @Override
        public <J> J createJavaBean(Class<J> beanType) {
            return BeanUtils.instantiateClass(beanType);
        }

        @Override
        public void validateConfig(T config) {
            Objects.requireNonNull(config, "config");
        }

        @SuppressWarnings("unchecked")
        @Override
        public <K> K copyConfig(K config) {
            return (K) YAML.convertValue(config, config.getClass());
        }
    }
}

// Stand-in for the host framework's effective configuration: the properties of the Environment's
// enumerable property sources.
package host;

import com.e1c.chassis.app.config.spring.api.IEffectiveConfigurationReader;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

public class EnvironmentConfigurationReader implements IEffectiveConfigurationReader {
    private final ConfigurableEnvironment environment;

    public EnvironmentConfigurationReader(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public boolean containsProperty(String name) {
        return environment.containsProperty(name);
    }

    @Override
    public boolean containsPropertiesWithPrefix(String prefix) {
        return !getPropertiesWithPrefix(prefix).isEmpty();
    }

    @Override
    public String getProperty(String name) {
        return environment.getProperty(name);
    }

    @Override
    public Map<String, String> getPropertiesWithPrefix(String prefix) {
        Map<String, String> properties = new HashMap<>();
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource) {
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    if (name.startsWith(prefix)) {
                        properties.putIfAbsent(name, environment.getProperty(name));
                    }
                }
            }
        }
        return properties;
    }
}

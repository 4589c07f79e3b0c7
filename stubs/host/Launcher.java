// Stand-in for the host application that loads this module: reads the config folder, runs the
// configuration mappers and validators, creates the Spring context with the host's beans and every
// @ChassisSpringConfiguration, calls @Activate in dependency order and @Deactivate in reverse.
package host;

import com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration;
import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationValidator;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.config.IConfiguratorFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ReflectionUtils;

public final class Launcher implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Set<String> visited = new HashSet<>();
    private final Deque<Object> activated = new ArrayDeque<>();

    public static void main(String[] args) throws InterruptedException {
        Launcher launcher;
        try {
            launcher = start(Path.of(args.length > 0 ? args[0] : "config"));
        } catch (RuntimeException e) {
            LOGGER.error("Start refused: {}", e.getMessage());
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
        Thread.currentThread().join();
    }

    /**
     * Starts the application on the config folder; a refused configuration or a failed activation
     * stops what was started and is thrown.
     */
    public static Launcher start(Path configFolder) {
        Launcher launcher = new Launcher();
        try {
            launcher.run(configFolder);
            return launcher;
        } catch (RuntimeException e) {
            launcher.close();
            throw e;
        }
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    private void run(Path folder) {
        FileConfiguratorFactory configurators = new FileConfiguratorFactory(folder);
        ConfigurableEnvironment environment = context.getEnvironment();
        for (IConfigurationMapper mapper : ServiceLoader.load(IConfigurationMapper.class)) {
            for (MappedConfiguration mapped : mapper.map(configurators)) {
                environment.getPropertySources().addLast(new MapPropertySource(mapped.name(), mapped.properties()));
            }
        }
        EnvironmentConfigurationReader effective = new EnvironmentConfigurationReader(environment);
        List<String> errors = ServiceLoader.load(IConfigurationValidator.class).stream()
                .flatMap(validator -> validator.get().validateConfiguration(effective).values().stream())
                .toList();
        if (!errors.isEmpty()) {
            throw new IllegalStateException(String.join(System.lineSeparator(), errors));
        }

        context.registerBean(IConfiguratorFactory.class, () -> configurators);
        context.registerBean(ISslContextFactory.class, () -> new KeyStoreSslContextFactory(folder));
        context.registerBean("chassis.JmxAuthenticator", JMXAuthenticator.class,
                () -> new UsersFileAuthenticator(folder.resolve("users.properties")));
        context.registerBean(IConfigurationsTransformer.class, () -> new IConfigurationsTransformer() { });
        context.registerBean(SampleResource.class);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(ChassisSpringConfiguration.class));
        scanner.scan("com.e1c");
        context.refresh();

        for (String name : context.getBeanDefinitionNames()) {
            activate(name);
        }
    }

    /**
     * Activates the beans that {@code name} depends on, then the bean itself.
     */
    private void activate(String name) {
        if (!visited.add(name)) {
            return;
        }
        for (String dependency : context.getBeanFactory().getDependenciesForBean(name)) {
            activate(dependency);
        }
        Object bean = context.getBean(name);
        invoke(bean, Activate.class);
        activated.push(bean);
    }

    /**
     * Deactivates the activated beans in reverse order and closes the context.
     */
    @Override
    public void close() {
        while (!activated.isEmpty()) {
            try {
                invoke(activated.pop(), Deactivate.class);
            } catch (RuntimeException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        context.close();
    }

    private static void invoke(Object bean, Class<? extends Annotation> annotation) {
        for (Method method : ReflectionUtils.getUniqueDeclaredMethods(bean.getClass(),
                m -> m.isAnnotationPresent(annotation))) {
            ReflectionUtils.makeAccessible(method);
            try {
                method.invoke(bean);
            } catch (InvocationTargetException e) {
                ReflectionUtils.rethrowRuntimeException(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

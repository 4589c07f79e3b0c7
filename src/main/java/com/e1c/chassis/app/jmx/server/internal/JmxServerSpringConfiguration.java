/*
 * Registers the Spring beans for JMX export. These are an MBean server, an annotation-based
 * attribute source that feeds both an MBean info assembler and an object naming strategy, and an
 * exporter that combines the server, assembler and naming strategy to register detected beans.
 * These beans exist only when com.e1c.chassis.app.management.jmx.enabled is set and not false. The
 * management configurator bean is created unconditionally and wraps the factory's configurator for
 * the management config name.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;

import javax.management.MBeanServer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Primary;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.assembler.MBeanInfoAssembler;
import org.springframework.jmx.export.metadata.JmxAttributeSource;
import org.springframework.jmx.export.naming.MetadataNamingStrategy;
import org.springframework.jmx.export.naming.ObjectNamingStrategy;
import org.springframework.jmx.support.MBeanServerFactoryBean;

@ChassisSpringConfiguration("chassis.app.jmx.server.Configuration")
@ComponentScan(basePackages = { "com.e1c.chassis.app.jmx.server.internal" })
class JmxServerSpringConfiguration {

    static final String DEFAULT_DOMAIN = "com.e1c";

    /**
     * Creates MBean server
     *
     * @return MBean server factory bean
     */
    @Bean("chassis.MBeanServerFactory")
    @ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
    @Primary
    MBeanServerFactoryBean mBeanServer() {
        // Marked Primary so that injecting an MBeanServer, as the exporter and the connector
        // server do, resolves to this bean even when other MBeanServer beans exist. An existing
        // server is reused when one can be located; otherwise a new one is created.
        MBeanServerFactoryBean mBeanServerFactoryBean = new MBeanServerFactoryBean();
        mBeanServerFactoryBean.setLocateExistingServerIfPossible(true);
        mBeanServerFactoryBean.setDefaultDomain(DEFAULT_DOMAIN);
        return mBeanServerFactoryBean;
    }

    /**
     * Creates default {@link JmxAttributeSource} using {@link AnnotationJmxAttributeSource}
     *
     * @return Default {@link JmxAttributeSource}
     */
    @Bean("chassis.JmxAttributeSource")
    @ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
    JmxAttributeSource jmxAttributeSource() {
        return new AnnotationJmxAttributeSource();
    }

    /**
     * Creates default {@link MBeanInfoAssembler} using {@link ManagedMetadataInfoAssembler}
     *
     * @return Default {@link MBeanInfoAssembler}
     */
    @Bean("chassis.MBeanInfoAssembler")
    @ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
    MBeanInfoAssembler mBeanInfoAssembler(JmxAttributeSource attributeSource) {
        ManagedMetadataInfoAssembler assembler = new ManagedMetadataInfoAssembler();
        // The same JmxAttributeSource instance reaches both the assembler and the naming strategy,
        // so attribute metadata and object names come from one source.
        assembler.setAttributeSource(attributeSource);
        return assembler;
    }

    /**
     * Creates default {@link ObjectNamingStrategy} using {@link MetadataNamingStrategy}.
     *
     * @return Default {@link ObjectNamingStrategy}
     */
    @Bean("chassis.MBeanNamingStrategy")
    @ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
    ObjectNamingStrategy mBeanNamingStrategy(JmxAttributeSource attributeSource) {
        return new MetadataNamingStrategy(attributeSource);
    }

    /**
     * Creates default {@link ManagedMBeanExporter}
     *
     * @return Default {@link ManagedMBeanExporter}
     */
    @Bean("chassis.MBeanExporter")
    @ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
    ManagedMBeanExporter createMBeanExporter(
            MBeanServer mBeanServer,
            MBeanInfoAssembler assembler,
            ObjectNamingStrategy namingStrategy
    ) {
        ManagedMBeanExporter exporter = new ManagedMBeanExporter();
        // Autodetect makes the exporter look through the application context for beans to
        // register, instead of needing an explicit bean map.
        exporter.setAutodetect(true);
        exporter.setServer(mBeanServer);
        exporter.setAssembler(assembler);
        exporter.setNamingStrategy(namingStrategy);
        return exporter;
    }

    @Bean("chassis.ManagementConfigurator")
    IConfigurator<ManagementConfig> jmxConfigurator(IConfiguratorFactory configuratorFactory) {
        // The connector server casts its injected configurator to this wrapper type to read the
        // default flag, so this bean must stay an AutoDefaultManagementConfigurator.
        return new AutoDefaultManagementConfigurator(
                configuratorFactory.getConfigurator(ConfigNames.DEFAULT, ManagementConfig.class)
        );
    }
}

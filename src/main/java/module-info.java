/**
 * Declares the JMX server module. It lists the modules it reads, including transitive ones that
 * its users read too. It opens the internal package for reflection to the Spring, i18n, lifecycle
 * and management modules, and supplies the configuration mapper and validator services.
 */
module com.e1c.chassis.app.jmx.server {

    requires transitive com.e1c.annotations;
    requires com.e1c.chassis.config;
    requires com.e1c.chassis.app.autoconfigure;
    requires com.e1c.chassis.app.config.app;
    requires transitive com.e1c.chassis.app.config.spring.api;
    requires com.e1c.chassis.app.jmx.mbean.api;
    requires com.e1c.chassis.app.management.config;
    requires com.e1c.chassis.app.security.ssl.api;
    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.chassis.app.instance.api;
    requires java.rmi;
    requires transitive java.management;
    requires java.management.rmi;

    requires org.slf4j;

    requires java.desktop;

    requires transitive spring.beans;
    requires transitive spring.context;
    requires transitive spring.core;

    // Opening rather than exporting lets these modules reflect on package-private classes, such as
    // the Spring configuration and lifecycle components, without making the package part of the
    // module's API.
    opens com.e1c.chassis.app.jmx.server.internal
        to spring.context, spring.beans, spring.core, com.e1c.g5i18n, com.e1c.chassis.app.lifecycle, com.e1c.chassis.app.management;

    provides com.e1c.chassis.app.config.spring.api.IConfigurationMapper
        with com.e1c.chassis.app.jmx.server.internal.SpringManagementConfigurationMapper,
            com.e1c.chassis.app.jmx.server.internal.SpringManagementEnpointsConfigurationMapper;
    provides com.e1c.chassis.app.config.spring.api.IConfigurationValidator
        with com.e1c.chassis.app.jmx.server.internal.JmxSpringConfigurationValidator;

}

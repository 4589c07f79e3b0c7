/*
 * Declares the JMX server's user-facing messages as a localizable interface. Each method's
 * DefaultString holds its default message pattern, with {0} marking the argument, and callers
 * obtain the texts through the shared Messages instance.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

    /**
     * Single instance produced by LocalizableFactory for this interface; every caller in this
     * package goes through it rather than creating its own.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Failed to construct JMX server URL")
    String failed_to_get_jmx_url();

    @DefaultString("Restricted system properties are set: {0}.")
    String restrictedProperties(String properties);

    @DefaultString("Failed to get SSL context \"{0}\".")
    String failed_to_get_ssl_context__0(String contextName);

    /**
     * The {0,number,0} format prints the port as a plain integer with no grouping separator, so
     * port 10990 appears as 10990 rather than 10,990.
     */
    @DefaultString("Failed to start RMI registry at port \"{0,number,0}\". "
            + "Please check the network port availability. You can change the registry port in config/management.yml file.")
    String failedToStartRmiRegistry (int port);

    @DefaultString("Failed to start RMI registry at default port \"{0,number,0}\". Please check the network port availability. " +
            "You can change the registry port in config/management.yml file.")
    String failedToStartRmiRegistryOnDefaultPort(int port);

    /**
     * Takes no argument because the port is not known when this message is produced.
     */
    @DefaultString("RMI registry will be started at random port.")
    String rmiRegistryWillUseRandomPort();

    @DefaultString("Failed to stop RMI registry at port {0,number,0}.")
    String failedToStopRmiRegistry(int port);

    @DefaultString("Failed to start JMX server at \"{0}\".")
    String failedToStartJmxServer(String url);

    @DefaultString("Failed to start JMX server at port \"{0,number,0}\". Please check the network port availability. " +
            "You can change the server port in config/management.yml file.")
    String failedToStartJmxServerAtPort(int port);

    @DefaultString("Failed to start JMX server at random port. You can change the server port in config/management.yml file.")
    String failedToStartJmxServerAtRandomPort();

    @DefaultString("Failed to stop JMX server at \"{0}\".")
    String failedToStopJmxServer(String url);

    @DefaultString("JMX server started at \"{0}\".")
    String jmxServerStarted(String url);

    /**
     * The placeholder receives the offending property names already joined with commas by the
     * Spring configuration validator.
     */
    @DefaultString("Spring JMX configuration properties are ignored by Chassis components and must not be used. The following "
            + "properties \"{0}\" must be removed from the configuration files.")
    String springJmxConfigurationMustNotBeUsed(String properties);

    @DefaultString("Spring JMX configuration is disabled by Chassis components so \"spring.jmx.enabled\" property "
            + "must absent or be equal to \"false\".")
    String springJmxMustNotBeEnabled();
}

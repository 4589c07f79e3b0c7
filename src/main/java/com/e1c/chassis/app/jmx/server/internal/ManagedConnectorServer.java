/*
 * Starts and stops the RMI JMX connector server during the chassis lifecycle. Activation reads the
 * JMX settings, enables random RMI object IDs and fills the connector environment with the
 * authenticator, plus TLS socket factories when a TLS context name is set. It then builds the URL
 * from the configured host and server port and the ManagedRmiRegistry port. A start failure is
 * fatal for a stored configuration but triggers one retry on a runtime-chosen port under the
 * built-in default. Deactivation stops the server and clears the shared client TLS context.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.management.ChassisJmxTlsClientSocketFactory;
import com.e1c.chassis.app.management.config.JmxConfig;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.app.security.ssl.api.SslException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.net.NetworkException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component("chassis.ManagedConnectorServer")
@ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
class ManagedConnectorServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedConnectorServer.class);
    /**
     * Environment map passed to the connector factory. It is kept across activations and handed
     * out as is by getEnvironment, so entries are overwritten rather than cleared.
     */
    private Map<String, Object> environment = new HashMap<>();
    /**
     * Set only after a successful start; deactivate uses it in its failure message.
     */
    private JMXServiceURL jmxServiceUrl;
    private JMXConnectorServer connectorServer;

    @Autowired
    @Qualifier("chassis.JmxAuthenticator")
    private JMXAuthenticator authenticator;
    @Autowired
    @Qualifier("chassis.ServerForwarder")
    private ManagedServerForwarder forwarder;
    @Autowired
    private IConfigurator<ManagementConfig> configurator;
    @Autowired
    private ISslContextFactory sslContextFactory;
    @Autowired
    private ManagedRmiRegistry registry;
    @Autowired
    private MBeanServer mBeanServer;

    /**
     * Static, so it is shared by every instance. newClientSocketFactory requires it to be null,
     * and deactivate resets it.
     */
    private static SSLContext cachedClientContext;

    @Activate
    @LifecycleGroup("chassis-lifecycle")
    public void activate() throws ServerException {
        JmxConfig config = configurator.getConfig().getJmxConfig();
        // When JMX is disabled in the management config nothing is started and connectorServer
        // stays null, so deactivate does nothing.
        if (!config.isEnabled()) {
            return;
        }

        // Set before any connector object is created, so RMI object identifiers made afterwards
        // are random.
        useSecuredIds();

        initializeEnv(config);
        JMXServiceURL localJmxServiceUrl = createJmxServiceUrl(config.getHost(), registry.getPort(), config.getServerPort());
        try {
            createAndStart(localJmxServiceUrl);
            jmxServiceUrl = localJmxServiceUrl;
        } catch (IOException connectorException) {
            LifecycleLog.LC_LOG.debug("Failed to create JMX connector service.", connectorException);
            // with the default config fall back to a random server port, otherwise raise an error
            boolean isDefaultConfig = ((AutoDefaultManagementConfigurator) configurator).isDefaultConfig();

            if (!isDefaultConfig) {
                // For a stored configuration the failure is logged with the configured port and
                // rethrown as a ServerException that wraps the IOException.
                LOGGER.error(IMessagesList.Messages.failedToStartJmxServerAtPort(config.getServerPort()));
                throw new ServerException(IMessagesList.Messages.failedToStartJmxServer(localJmxServiceUrl.toString()),
                        connectorException);
            } else {
                LOGGER.trace("Failed to start JMX server at {}", localJmxServiceUrl, connectorException);
                LOGGER.info(IMessagesList.Messages.failedToStartJmxServerAtPort(config.getServerPort()));

                // A null server port leaves the part before /jndi empty, so the RMI runtime picks
                // the connector port; the registry port stays the same.
                localJmxServiceUrl = createJmxServiceUrl(config.getHost(), registry.getPort(), null);
                try {
                    createAndStart(localJmxServiceUrl);
                    jmxServiceUrl = localJmxServiceUrl;
                } catch (IOException randomPortException) {
                    LOGGER.trace("Failed to start JMX server at {}", localJmxServiceUrl);
                    LOGGER.error(IMessagesList.Messages.failedToStartJmxServerAtRandomPort());
                    throw new ServerException(IMessagesList.Messages.failedToStartJmxServer(localJmxServiceUrl.toString()),
                            randomPortException);
                }
            }
        }
    }

    @Deactivate
    public void deactivate() throws ServerException {
        if (connectorServer != null) {
            try {
                LifecycleLog.LC_LOG.debug("Going to stop jmx server.");
                connectorServer.stop();
                LifecycleLog.LC_LOG.debug("JMX server stopped.");
            } catch (IOException e) {
                throw new ServerException(IMessagesList.Messages.failedToStopJmxServer(jmxServiceUrl.toString()), e);
            } finally {
                cachedClientContext = null;
                connectorServer = null;
            }
        }
    }

    protected RMIClientSocketFactory newClientSocketFactory(String contextName) {
        // Only one client context may exist at a time; a second TLS activation without a
        // deactivate in between fails this check.
        GearsPreconditions.checkState(cachedClientContext == null, "cachedClientContext already created");

        try {
            cachedClientContext = sslContextFactory.getSslContext(contextName);
            return new ChassisJmxTlsClientSocketFactory();
        } catch (SslException e) {
            throw new ServerException(IMessagesList.Messages.failed_to_get_ssl_context__0(contextName), e);
        }
    }

    protected RMIServerSocketFactory newServerSocketFactory(String contextName) throws ServerException {
        try {
            SSLContext sslContext = sslContextFactory.getSslContext(contextName);
            return new SslRmiServerSocketFactory(sslContext);
        } catch (SslException e) {
            throw new ServerException(IMessagesList.Messages.failed_to_get_ssl_context__0(contextName), e);
        }
    }

    Map<String, Object> getEnvironment() {
        return environment;
    }

    private void createAndStart(JMXServiceURL localJmxServiceUrl) throws IOException {
        LifecycleLog.LC_LOG.debug("Creating JMX connector service.");
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(localJmxServiceUrl, environment, mBeanServer);
        // The forwarder is installed before start, so requests pass through it from the first
        // connection.
        if (forwarder != null) {
            connectorServer.setMBeanServerForwarder(forwarder);
        }
        connectorServer.start();
        LifecycleLog.LC_LOG.debug("JMX connector service started.");
        LOGGER.info(IMessagesList.Messages.jmxServerStarted(localJmxServiceUrl.toString()));
    }

    void initializeEnv(JmxConfig config) {
        // Add jmx server authenticator to the environment
        environment.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
        LifecycleLog.LC_LOG.debug("{} added to environment.", JMXConnectorServer.AUTHENTICATOR);

        // Add TLS server and client socket factories to the environment
        if (config.getTlsContext() != null) {
            // Both factories use the same context name. The server factory wraps the resolved
            // SSLContext directly, while the client side stores it in the static
            // cachedClientContext.
            environment.put(
                    RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                    newServerSocketFactory(config.getTlsContext())
            );
            LifecycleLog.LC_LOG.debug("{} added to environment.", RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE);

            environment.put(
                    RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE,
                    newClientSocketFactory(config.getTlsContext())
            );
            LifecycleLog.LC_LOG.debug("{} added to environment.", RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE);
        }
    }

    private JMXServiceURL createJmxServiceUrl(String host, int registryPort, @Nullable Integer serverPort) {
        try {
            return AddressUtils.createJmxServiceUrl(host, registryPort, serverPort);
        } catch (MalformedURLException | NetworkException e) {
            // Malformed URLs and host resolution failures both surface as ServerException, which
            // stops activation.
            throw new ServerException(IMessagesList.Messages.failed_to_get_jmx_url(), e);
        }
    }

    private void useSecuredIds() {
        // Enable random RMI object identifiers.
        AccessController.doPrivileged((PrivilegedAction<String>) () -> System.setProperty("java.rmi.server.randomIDs", "true"));
        LifecycleLog.LC_LOG.debug("Secure identifiers enabled");
    }
}

/*
 * Drives each feature end to end. Every test writes management.yml into a temporary directory,
 * starts the launcher on it and then talks to the endpoint through the standard JMX RMI client.
 * Ports come from freePort or from sockets the test holds itself. Tests that change JVM-wide
 * state, such as system properties or the default SSLContext, restore it in a finally block so
 * later tests start clean.
 */
package com.e1c.chassis.app.jmx.server.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.management.config.ManagementConfig;

import host.FileConfiguratorFactory;
import host.KeyStoreSslContextFactory;
import host.Launcher;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The module's features, each started through the launcher as the host application loads them.
 */
class JmxServerTest {
    /**
     * An MBean registered by the launched application; the tests use its Message and Length
     * attributes and its reset operation.
     */
    private static final ObjectName SAMPLE = name("com.e1c:type=Sample");

    @TempDir
    Path config;

    @BeforeEach
    void writeUsers() throws IOException {
        // Creates the accounts the connects below use: admin with password secret, and guest with
        // password guest.
        Files.writeString(config.resolve("users.properties"), "admin = secret, admin, operator\nguest = guest\n");
    }

    @Test
    void startsEndpointForAuthenticatedClientsAndStopsIt() throws Exception {
        int registryPort = freePort();
        // Both ports are set explicitly so the test knows where to connect and can check
        // afterwards that they were released.
        writeManagement("registryPort: " + registryPort + "\n  serverPort: " + freePort());
        try (Launcher launcher = Launcher.start(config)) {
            try (JMXConnector connector = connect(registryPort, "admin", "secret")) {
                assertTrue((Long) connector.getMBeanServerConnection()
                        .getAttribute(name("java.lang:type=Runtime"), "Uptime") > 0);
            }
            // A wrong password is refused during the connect itself with SecurityException.
            assertThrows(SecurityException.class, () -> connect(registryPort, "admin", "wrong"));
            // A newer configuration version that disables JMX still stops what was started.
            writeManagement("enabled: false");
            // Moves the modification time 5 s ahead so the rewritten file counts as newer than the
            // one the launcher started with.
            Files.setLastModifiedTime(config.resolve("management.yml"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
        }
        // After the launcher closes, the connector no longer answers and the registry port no
        // longer serves a registry, so both were shut down.
        assertThrows(IOException.class, () -> connect(registryPort, "admin", "secret"));
        assertThrows(RemoteException.class, () -> LocateRegistry.getRegistry("localhost", registryPort).list());
    }

    @Test
    void remoteCallsNeedTheRolesOfTheMember() throws Exception {
        int registryPort = freePort();
        writeManagement("registryPort: " + registryPort + "\n  serverPort: " + freePort());
        try (Launcher launcher = Launcher.start(config);
                JMXConnector admin = connect(registryPort, "admin", "secret");
                JMXConnector guest = connect(registryPort, "guest", "guest")) {
            MBeanServerConnection allowed = admin.getMBeanServerConnection();
            // admin passes the role checks for writing and reading Message and for invoking reset;
            // reset brings Message back to "hello".
            allowed.setAttribute(SAMPLE, new Attribute("Message", "changed"));
            assertEquals("changed", allowed.getAttribute(SAMPLE, "Message"));
            allowed.invoke(SAMPLE, "reset", null, null);
            assertEquals("hello", allowed.getAttribute(SAMPLE, "Message"));

            MBeanServerConnection denied = guest.getMBeanServerConnection();
            // Length is readable by guest, while Message and reset need roles guest lacks.
            assertEquals(5, denied.getAttribute(SAMPLE, "Length"));
            assertThrows(SecurityException.class, () -> denied.getAttribute(SAMPLE, "Message"));
            // Fails even though Length alone is allowed, because the forwarder checks every
            // requested name before reading any.
            assertThrows(SecurityException.class, () -> denied.getAttributes(SAMPLE, new String[] { "Length", "Message" }));
            assertThrows(SecurityException.class, () -> denied.setAttribute(SAMPLE, new Attribute("Message", "x")));
            assertThrows(SecurityException.class, () -> denied.invoke(SAMPLE, "reset", null, null));
        }
    }

    @Test
    void defaultConfigFallsBackToRandomPortsWhenDefaultPortsAreTaken() throws Exception {
        ManagementConfig defaults = new ManagementConfig();
        // Each default port is held if it is free, so the launcher cannot use it. takeIfFree
        // returns null when the port is already in use, and try-with-resources skips null
        // resources when closing.
        try (ServerSocket registryTaken = takeIfFree(defaults.getJmxConfig().getRegistryPort());
                ServerSocket serverTaken = takeIfFree(defaults.getJmxConfig().getServerPort());
                Launcher launcher = Launcher.start(config)) {
            // The port actually bound is read from the registry bean, since it cannot be known in
            // advance.
            int registryPort = launcher.getContext().getBean(ManagedRmiRegistry.class).getPort();
            assertNotEquals(defaults.getJmxConfig().getRegistryPort(), registryPort);
            connect(registryPort, "admin", "secret").close();
        }
    }

    @Test
    void explicitConfigWithTakenPortFailsTheStart() throws Exception {
        // The open socket keeps the port busy for both starts below.
        try (ServerSocket taken = new ServerSocket(0)) {
            int port = taken.getLocalPort();
            writeManagement("registryPort: " + port);
            // A taken registry port fails the start instead of falling back to a random one.
            assertEquals(IMessagesList.Messages.failedToStartRmiRegistry(port),
                    assertThrows(ServerException.class, () -> Launcher.start(config)).getMessage());

            writeManagement("registryPort: " + freePort() + "\n  serverPort: " + port);
            assertTrue(assertThrows(ServerException.class, () -> Launcher.start(config)).getMessage()
                    .startsWith("Failed to start JMX server at \"service:jmx:rmi://127.0.0.1:" + port + "/"));
        }
    }

    @Test
    void disabledJmxLeavesEveryJmxBeanOut() throws Exception {
        writeManagement("enabled: false");
        try (Launcher launcher = Launcher.start(config)) {
            // The property is present and set to "false" even though JMX is off.
            assertEquals("false", launcher.getContext().getEnvironment()
                    .getProperty(SpringManagementConfigurationMapper.JMX_ENABLED_PROPERTY));
            // None of the five JMX types gets a bean when JMX is off.
            for (Class<?> type : new Class<?>[] { MBeanServer.class, ManagedMBeanExporter.class, ManagedRmiRegistry.class,
                    ManagedConnectorServer.class, ManagedServerForwarder.class }) {
                assertEquals(0, launcher.getContext().getBeanNamesForType(type).length, type.getName());
            }
        }
    }

    @Test
    void endpointExposurePropertiesReachTheEnvironment() throws Exception {
        writeManagement("enabled: false");
        try (Launcher launcher = Launcher.start(config)) {
            assertEquals("*", launcher.getContext().getEnvironment().getProperty("management.endpoints.jmx.exposure.include"));
            assertEquals("false", launcher.getContext().getEnvironment().getProperty("management.endpoint.shutdown.enabled"));
        }
    }

    @Test
    void tlsContextSecuresTheConnector() throws Exception {
        // Generates a PKCS12 key pair in the config directory under the name that tlsContext
        // refers to below.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "jmx", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", config.resolve("jmx-tls.p12").toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        // The JVM default is saved because setDefault affects every later test; the finally block
        // puts it back and clears the password property.
        SSLContext platformDefault = SSLContext.getDefault();
        int registryPort = freePort();
        try {
            SSLContext.setDefault(new KeyStoreSslContextFactory(config).getSslContext("jmx-tls"));
            writeManagement("registryPort: " + registryPort + "\n  serverPort: " + freePort() + "\n  tlsContext: jmx-tls");
            try (Launcher launcher = Launcher.start(config);
                    JMXConnector connector = connect(registryPort, "admin", "secret")) {
                assertEquals("hello", connector.getMBeanServerConnection().getAttribute(SAMPLE, "Message"));
            }
            // An unknown context name fails the start with ServerException.
            writeManagement("registryPort: " + freePort() + "\n  tlsContext: unknown");
            assertEquals("Failed to get SSL context \"unknown\".",
                    assertThrows(ServerException.class, () -> Launcher.start(config)).getMessage());
        } finally {
            SSLContext.setDefault(platformDefault);
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
    }

    @Test
    void springJmxPropertiesRefuseTheStart() throws Exception {
        writeManagement("enabled: false");
        System.setProperty("spring.jmx.enabled", "true");
        System.setProperty("spring.jmx.default-domain", "x");
        try {
            // Both properties are reported together in one IllegalStateException rather than
            // stopping at the first.
            String refusal = assertThrows(IllegalStateException.class, () -> Launcher.start(config)).getMessage();
            assertTrue(refusal.contains(IMessagesList.Messages.springJmxMustNotBeEnabled()), refusal);
            assertTrue(refusal.contains(IMessagesList.Messages.springJmxConfigurationMustNotBeUsed("spring.jmx.default-domain")),
                    refusal);
        } finally {
            System.clearProperty("spring.jmx.enabled");
            System.clearProperty("spring.jmx.default-domain");
        }
    }

    @Test
    void jvmJmxAgentPropertiesFailActivation() throws Exception {
        writeManagement("enabled: false");
        System.setProperty("com.sun.management.jmxremote.port", "9010");
        try {
            // The JVM's own JMX agent properties are refused, and the message lists them.
            assertEquals("Restricted system properties are set: com.sun.management.jmxremote.port.",
                    assertThrows(ServerException.class, () -> Launcher.start(config)).getMessage());
        } finally {
            System.clearProperty("com.sun.management.jmxremote.port");
        }
    }

    @Test
    void managementConfiguratorClearsDefaultFlagOnlyForDifferentConfig(@TempDir Path other) throws Exception {
        FileConfiguratorFactory factory = new FileConfiguratorFactory(config);
        AutoDefaultManagementConfigurator configurator =
                (AutoDefaultManagementConfigurator) new JmxServerSpringConfiguration().jmxConfigurator(factory);
        ManagementConfig defaults = configurator.getConfig();
        // No management.yml exists yet, so the configurator starts from defaults and reports them
        // as such.
        assertTrue(configurator.isDefaultConfig());

        // Setting an equal config keeps the default flag. The factory then reads back the same
        // values.
        configurator.setConfig(defaults);
        assertTrue(configurator.isDefaultConfig());
        assertEquals(defaults, factory.getConfigurator(ConfigNames.DEFAULT, ManagementConfig.class).getConfig());

        // Files.delete throws when the file is absent, so management.yml must exist at this point.
        Files.delete(config.resolve("management.yml"));
        Files.writeString(other.resolve("management.yml"), "jmx:\n  registryPort: 2099\n");
        // Passing false for createDefault means this read fails if the file is missing.
        ManagementConfig changed = new FileConfiguratorFactory(other).read(ConfigNames.DEFAULT, ManagementConfig.class, false);
        // A config that differs from the defaults clears the flag, and the new registry port is
        // used.
        configurator.setConfig(changed);
        assertFalse(configurator.isDefaultConfig());
        assertEquals(2099, configurator.getConfig().getJmxConfig().getRegistryPort());
    }

    private void writeManagement(String jmxSection) throws IOException {
        // The argument follows a two-space indent under jmx, so callers join several keys with a
        // newline and two spaces to keep them in that section.
        Files.writeString(config.resolve("management.yml"), "jmx:\n  " + jmxSection + "\n");
    }

    private static JMXConnector connect(int registryPort, String user, String password) throws IOException {
        // No server address is given before /jndi; the client gets the connector's address from
        // the registry entry named jmxrmi.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + registryPort + "/jmxrmi");
        // The RMI connector expects credentials as a two-element String array, user first and
        // password second.
        return JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] { user, password }));
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port. The socket closes before the port is
        // returned, so something else could take the port before the test uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Null when something else holds the port already.
     */
    private static ServerSocket takeIfFree(int port) {
        try {
            return new ServerSocket(port);
        } catch (IOException alreadyTaken) {
            return null;
        }
    }

    /**
     * Turns the checked MalformedObjectNameException into an unchecked one, so the helper can be
     * used in the static field initializer.
     */
    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}

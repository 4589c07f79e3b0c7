/*
 * Starts an RMI registry when the lifecycle activates this component and unexports it on
 * deactivation, recording the port actually used. The configured port is tried first. If that
 * fails and the configuration is the automatic default one, a second attempt binds an OS-chosen
 * port through RegistryRandomSocketFactory, which reports that port back. Each failure path stores
 * one ServerException, and activate throws it at the end, so a failed activation leaves registry
 * null and deactivate then does nothing.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.chassis.app.config.app.spi.IConfigurationsTransformer;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.management.config.JmxConfig;
import com.e1c.chassis.app.management.config.ManagementConfig;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.VersionedConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Manages the RMI registry instance for the application.
 */
@Component("chassis.ManagedRmiRegistry")
@ConditionalOnProperty(name = "com.e1c.chassis.app.management.jmx.enabled")
final class ManagedRmiRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(ManagedRmiRegistry.class);

	/**
	 * Port 0 lets the operating system pick a free ephemeral port.
	 */
	private static final int RANDOM_PORT = 0;

	@Autowired
	private IConfigurator<ManagementConfig> configurator;

	// Dependency on transformers for proper activation order
	@SuppressWarnings("unused")
	@Autowired
	private IConfigurationsTransformer confTransActivationOrderDependency;

	private Registry registry;
	/**
	 * Stays 0 until a registry starts, so getPort returns 0 when JMX is disabled or activation
	 * failed.
	 */
	private int port;

	@Activate
	@LifecycleGroup("chassis-lifecycle")
	public void activate() throws ServerException {
		VersionedConfig<ManagementConfig> versionedConfig = configurator.getVersionedConfig();

		JmxConfig jmxConfig = versionedConfig.getConfig().getJmxConfig();
		// When JMX is disabled there is no registry and no failure, and registry stays null.
		if (!jmxConfig.isEnabled()) {
			return;
		}

		ServerException failure = null;
		try {
			this.registry = start(jmxConfig.getRegistryPort());
			// The port is set only after start succeeds, so it is recorded only for a running
			// registry.
			this.port = jmxConfig.getRegistryPort();
			LifecycleLog.LC_LOG.debug("RMI registry started on port {}.", this.port);
		} catch (RemoteException re) {
			LifecycleLog.LC_LOG.debug("Failed to start RMI registry.", re);
			// The fallback applies only to the default configuration, so an explicitly configured
			// port that cannot be bound is reported as an error and never replaced by a random
			// one.
			boolean isDefaultConfig = (this.configurator instanceof AutoDefaultManagementConfigurator
				&& ((AutoDefaultManagementConfigurator) this.configurator).isDefaultConfig());

			if (isDefaultConfig) {
				LOGGER.trace("Failed to start RMI registry at default port {}", jmxConfig.getRegistryPort(), re);
				LOGGER.info(IMessagesList.Messages.failedToStartRmiRegistryOnDefaultPort(jmxConfig.getRegistryPort()));
				LOGGER.info(IMessagesList.Messages.rmiRegistryWillUseRandomPort());
				RegistryRandomSocketFactory socketFactory = new RegistryRandomSocketFactory();
				try {
					// Clients use the default socket factory, while the server side uses the
					// recording factory, whose getPort returns, for example, 51234 once the OS has
					// assigned that port.
					this.registry = startOnRandomPort(RMISocketFactory.getDefaultSocketFactory(), socketFactory);
					this.port = socketFactory.getPort();
				} catch (RemoteException re2) {
					int factoryPort = socketFactory.getPort();
					// -1 means no socket was created, so the requested random port is reported.
					int actualPort = factoryPort == -1 ? RANDOM_PORT : factoryPort;
					LOGGER.error(IMessagesList.Messages.failedToStartRmiRegistry(actualPort));
					failure = new ServerException(IMessagesList.Messages.failedToStartRmiRegistry(actualPort), re2);
				} catch (ServerException se) {
					failure = se;
				}
			} else {
				LOGGER.error(IMessagesList.Messages.failedToStartRmiRegistry(jmxConfig.getRegistryPort()));
				failure = new ServerException(
					IMessagesList.Messages.failedToStartRmiRegistry(jmxConfig.getRegistryPort()), re);
			}
		} catch (ServerException se) {
			failure = se;
		}

		// Null here means one of the two start attempts succeeded.
		if (failure != null) {
			throw failure;
		}
	}

	@Deactivate
	public void deactivate() {
		// Null when activate returned early because JMX was disabled, whatever a newer
		// configuration says now.
		if (this.registry != null) {
			LifecycleLog.LC_LOG.debug("Going to stop the RMI registry.");
			stop();
			LifecycleLog.LC_LOG.debug("RMI registry stopped.");
		}
	}

	int getPort() {
		return this.port;
	}

	/**
	 * Runs in a privileged block. A RemoteException cause is unwrapped so that activate can try
	 * the fallback, and any other cause becomes a ServerException.
	 */
	private Registry start(int registryPort) throws RemoteException, ServerException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<Registry>)
				() -> LocateRegistry.createRegistry(registryPort));
		} catch (PrivilegedActionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RemoteException) {
				throw (RemoteException) e.getCause();
			} else {
				throw new ServerException(e.getMessage(), e);
			}
		}
	}

	private Registry startOnRandomPort(RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
			throws RemoteException, ServerException {
		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<Registry>)
				() -> LocateRegistry.createRegistry(RANDOM_PORT, csf, ssf));
		} catch (PrivilegedActionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RemoteException) {
				throw (RemoteException) e.getCause();
			} else {
				throw new ServerException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Passing true unexports the registry even while calls are in progress. ServerException is
	 * unchecked, so this failure escapes deactivate.
	 */
	private void stop() throws ServerException {
		try {
			UnicastRemoteObject.unexportObject(this.registry, true);
		} catch (NoSuchObjectException e) {
			throw new ServerException(IMessagesList.Messages.failedToStopRmiRegistry(this.port), e);
		}
	}

	/**
	 * Server socket factory that ignores the requested port, always binds an ephemeral one, and
	 * keeps the last port it bound; -1 means no socket has been created yet.
	 */
	static class RegistryRandomSocketFactory implements RMIServerSocketFactory {

		private int registryPort = -1;

		public int getPort() {
			return this.registryPort;
		}

		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			ServerSocket serverSocket = new ServerSocket(RANDOM_PORT);
			this.registryPort = serverSocket.getLocalPort();
			return serverSocket;
		}

	}

}

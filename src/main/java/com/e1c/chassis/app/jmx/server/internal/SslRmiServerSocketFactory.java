/*
 * RMI server socket factory that binds each requested port with a socket from the given
 * SSLContext, which must already be initialized or getServerSocketFactory throws.
 */
package com.e1c.chassis.app.jmx.server.internal;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLContext;

class SslRmiServerSocketFactory implements RMIServerSocketFactory {
	
	private final SSLContext context;

	SslRmiServerSocketFactory(SSLContext context) {
		this.context = context;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return this.context.getServerSocketFactory().createServerSocket(port);
	}

}

// Stand-in for the host framework's SSL API.
package com.e1c.chassis.app.security.ssl.api;

import javax.net.ssl.SSLContext;

public interface ISslContextFactory {

    SSLContext getSslContext(String name) throws SslException;
}

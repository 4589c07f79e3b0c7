// Stand-in for the host framework's SSL API.
package com.e1c.chassis.app.security.ssl.api;

public class SslException extends Exception {
    private static final long serialVersionUID = 1L;

    public SslException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.e1c.chassis.app.jmx.server.internal;

/**
 * Unchecked failure of the JMX server's start, stop or MBean assembly, carrying a localized
 * message.
 */
class ServerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    ServerException(String message) {
        super(message);
    }

    ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}

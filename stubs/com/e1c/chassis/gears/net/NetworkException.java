// Stand-in for the host framework's unchecked network failure.
package com.e1c.chassis.gears.net;

public class NetworkException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the host framework's config service API.
package com.e1c.chassis.config;

public class ConfigNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigNotFoundException(String message) {
        super(message);
    }
}

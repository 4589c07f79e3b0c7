/*
 * Holds the configuration name under which management settings are looked up.
 */
package com.e1c.chassis.app.jmx.server.internal;

final class ConfigNames {
    static final String DEFAULT = "management";

    private ConfigNames() {
    }
}

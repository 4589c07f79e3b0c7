// Stand-in for the host framework's lifecycle API.
package com.e1c.chassis.app.lifecycle.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LifecycleLog {
    public static final Logger LC_LOG = LoggerFactory.getLogger("chassis.lifecycle");

    private LifecycleLog() {
    }
}

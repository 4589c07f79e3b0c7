// Stand-in for the host framework's lifecycle API; the launcher runs one group.
package com.e1c.chassis.app.lifecycle.api;

public @interface LifecycleGroup {
    String value();
}

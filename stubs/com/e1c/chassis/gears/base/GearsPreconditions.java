// Stand-in for the host framework's precondition helpers.
package com.e1c.chassis.gears.base;

public final class GearsPreconditions {

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    private GearsPreconditions() {
    }
}

// Stand-in for the host framework's string helpers.
package com.e1c.chassis.gears.base;

public final class GearsStrings {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private GearsStrings() {
    }
}

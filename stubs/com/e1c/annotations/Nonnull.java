// Stand-in for the host framework's null-analysis annotation.
package com.e1c.annotations;

public @interface Nonnull {
}

// Stand-in for the host framework's null-analysis annotation.
package com.e1c.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
public @interface ParametersAreNonnullByDefault {
}

/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

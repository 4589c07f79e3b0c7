// Stand-in for the host framework's configuration SPI; the module only depends on its bean for the
// activation order.
package com.e1c.chassis.app.config.app.spi;

public interface IConfigurationsTransformer {
}

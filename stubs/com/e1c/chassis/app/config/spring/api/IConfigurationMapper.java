// Stand-in for the host framework's configuration API: a service provider that turns the config
// files into Spring properties.
package com.e1c.chassis.app.config.spring.api;

import java.util.List;

public interface IConfigurationMapper {

    List<MappedConfiguration> map(IConfigurationReader configurationReader);
}

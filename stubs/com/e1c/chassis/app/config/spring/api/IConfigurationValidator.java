// Stand-in for the host framework's configuration API: a service provider whose errors (property
// to message) stop the start.
package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

public interface IConfigurationValidator {

    Map<String, String> validateConfiguration(IEffectiveConfigurationReader configurationReader);
}

/*
 * Publishes a fixed set of Spring Boot actuator properties without reading any configuration.
 * Endpoints are disabled by default and shutdown is disabled explicitly. JMX exposure includes
 * everything with no exclusions, while web exposure excludes everything, so only endpoints enabled
 * elsewhere appear, and only over JMX.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.util.List;
import java.util.Map;

/**
 * Management endpoint configuration mapper.
 */
public class SpringManagementEnpointsConfigurationMapper implements IConfigurationMapper {

	@Override
	@Nonnull
	public List<MappedConfiguration> map(final IConfigurationReader configurationLocator) {

		final Map<String, Object> configurationProperties = Map.of(
			"management.endpoint.shutdown.enabled", "false",
			"management.endpoints.enabled-by-default", "false",
			"management.endpoints.jmx.exposure.exclude", "",
			"management.endpoints.jmx.exposure.include", "*",
			"management.endpoints.web.exposure.exclude", "*",
			"management.endpoints.web.exposure.include", "");

		return List.of(MappedConfiguration.create("springBootManagementChassis2Configuration",
			configurationProperties));
	}

}

/*
 * Reads the "management" configuration section and republishes its JMX enabled flag as a Spring
 * property inside a named mapped configuration. ManagedRmiRegistry's ConditionalOnProperty tests
 * this property, so when enabled is false the property is false and the registry component is not
 * created at all.
 */
package com.e1c.chassis.app.jmx.server.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;
import com.e1c.chassis.app.management.config.ManagementConfig;

import java.util.List;
import java.util.Map;

/**
 * Management configuration mapper.
 */
public class SpringManagementConfigurationMapper implements IConfigurationMapper {
	static final String JMX_ENABLED_PROPERTY = "com.e1c.chassis.app.management.jmx.enabled";

	@SuppressWarnings("null")
	@Override
	@Nonnull
	public List<MappedConfiguration> map(final IConfigurationReader configurationLocator) {
		ManagementConfig config =
			configurationLocator.read("management", ManagementConfig.class, true);
		boolean jmxEnabled = config.getJmxConfig().isEnabled();

		return List.of(MappedConfiguration.create("springBootJmxChassis2Configuration",
			Map.of(JMX_ENABLED_PROPERTY, jmxEnabled)));
	}

}

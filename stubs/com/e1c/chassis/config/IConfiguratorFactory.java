// Stand-in for the host framework's config service API.
package com.e1c.chassis.config;

public interface IConfiguratorFactory {

    <T> IConfigurator<T> getConfigurator(String name, Class<T> type);
}

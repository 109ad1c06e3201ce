/*
 * Stand-in for the middleware runtime's environment (com.konylabs.middleware), which no registry
 * serves: keeps the settings it is set up with.
 */
package com.konylabs.middleware.environment;

public class EnvironmentFactory {

    private static EnvironmentConfigBean environment;

    public static synchronized EnvironmentConfigBean getEnvironmentInstance(EnvironmentConfigBean config) {
        if (environment == null) {
            environment = config;
        }
        return environment;
    }
}

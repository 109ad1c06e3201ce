/*
 * Stand-in for the middleware runtime's service metadata (com.konylabs.middleware), which no registry
 * serves: the application a service runs in.
 */
package com.konylabs.middleware.registry.impl;

public class ServiceMetadata {

    private final ApplicationMetadata applicationMetadata;

    public ServiceMetadata(ApplicationMetadata applicationMetadata) {
        this.applicationMetadata = applicationMetadata;
    }
}

/*
 * Stand-in for the middleware runtime's application metadata (com.konylabs.middleware), which no
 * registry serves.
 */
package com.konylabs.middleware.registry.impl;

public class ApplicationMetadata {

    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

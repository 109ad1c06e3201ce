/*
 * Stand-in for the middleware runtime's environment settings (com.konylabs.middleware), which no
 * registry serves: the in-process test runtime needs none.
 */
package com.konylabs.middleware.environment;

public class EnvironmentConfigBean {
}

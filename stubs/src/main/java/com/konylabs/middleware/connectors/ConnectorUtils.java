/*
 * Stand-in for the middleware runtime's connector set-up (com.konylabs.middleware), which no
 * registry serves: the stand-in connectors need no set-up.
 */
package com.konylabs.middleware.connectors;

public class ConnectorUtils {

    public static void initialize() {
    }
}

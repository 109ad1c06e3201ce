package com.wellato.adapter.connection;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings an adapter is initialized with, by name.
 */
public class ConnectionProperties extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Copies the given map. A null map throws NullPointerException.
     */
    public ConnectionProperties(Map<String, String> properties) {
        super(properties);
    }
}

package com.wellato.adapter.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The values one adapter call works with, such as the connection settings, by name.
 */
public class Context {

    /**
     * Kept apart from the session tokens, so the same name can hold a different value in each map.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Object> sessionTokens = new HashMap<String, Object>();

    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Gives null both for an absent name and for a name stored with null.
     */
    public Object get(String name) {
        return values.get(name);
    }

    /** Keeps what a back end's session needs, such as a token or the source to read, for later calls. */
    public void putSessionToken(String name, Object token) {
        sessionTokens.put(name, token);
    }

    public Object getSessionToken(String name) {
        return sessionTokens.get(name);
    }
}

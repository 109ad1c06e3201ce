/*
 * Stand-in for the middleware runtime's session (com.konylabs.middleware), which no registry serves:
 * named attributes of one request.
 */
package com.konylabs.middleware.session;

import java.util.HashMap;
import java.util.Map;

public class Session {

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public boolean containsKey(String name) {
        return attributes.containsKey(name);
    }
}

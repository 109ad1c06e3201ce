/*
 * Stand-in for the middleware runtime's request (com.konylabs.middleware), which no registry serves.
 */
package com.konylabs.middleware.controller.impl;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.session.Session;

import java.util.HashMap;
import java.util.Map;

public class DataControllerRequestImpl implements DataControllerRequest {

    private final Session session = new Session();
    private final Map<String, Object> inputs;
    private final Map<String, Object> headers;

    public DataControllerRequestImpl(HashMap<String, Object> inputs) {
        this(inputs, new HashMap<String, Object>());
    }

    public DataControllerRequestImpl(HashMap<String, Object> inputs, HashMap<String, Object> headers) {
        this.inputs = inputs;
        this.headers = headers;
    }

    public Session getSession() {
        return session;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }
}

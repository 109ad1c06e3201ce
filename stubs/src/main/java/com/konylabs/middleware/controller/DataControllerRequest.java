/*
 * Stand-in for the middleware runtime's request (com.konylabs.middleware), which no registry serves:
 * the inputs, headers and session a connector runs with.
 */
package com.konylabs.middleware.controller;

import com.konylabs.middleware.session.Session;

import java.util.Map;

public interface DataControllerRequest {

    Session getSession();

    Map<String, Object> getInputs();

    Map<String, Object> getHeaders();
}

/*
 * Stand-in for the middleware runtime's response (com.konylabs.middleware), which no registry
 * serves: the raw back-end response of a connector call.
 */
package com.konylabs.middleware.controller;

public interface DataControllerResponse {

    String getResponse();

    void setResponse(String response);
}

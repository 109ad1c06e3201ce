/*
 * Stand-in for the middleware runtime's response (com.konylabs.middleware), which no registry serves.
 */
package com.konylabs.middleware.controller.impl;

import com.konylabs.middleware.controller.DataControllerResponse;

public class DataControllerResponseImpl implements DataControllerResponse {

    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}

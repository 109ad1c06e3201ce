/*
 * Stand-in for the middleware runtime's service (com.konylabs.middleware), which no registry serves:
 * what a connector runs, as the designer's service definition maps it.
 */
package com.konylabs.middleware.registry.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Service {

    private String id;
    private String connectorType;
    private boolean passwordEncrypted;
    private String requestTemplate;
    private final Map<String, String> config = new LinkedHashMap<String, String>();
    private final List<ServiceParam> inputs = new ArrayList<ServiceParam>();
    private final List<ServiceParam> outputs = new ArrayList<ServiceParam>();
    private final Map<String, Object> customObjMap = new HashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(String connectorType) {
        this.connectorType = connectorType;
    }

    public boolean isPasswordEncrypted() {
        return passwordEncrypted;
    }

    public void setPasswordEncrypted(boolean passwordEncrypted) {
        this.passwordEncrypted = passwordEncrypted;
    }

    /** The request body with $name placeholders, or null. */
    public String getRequestTemplate() {
        return requestTemplate;
    }

    public void setRequestTemplate(String requestTemplate) {
        this.requestTemplate = requestTemplate;
    }

    /** Config values by name. */
    public Map<String, String> getConfig() {
        return config;
    }

    public List<ServiceParam> getInputs() {
        return inputs;
    }

    public List<ServiceParam> getOutputs() {
        return outputs;
    }

    public Map<String, Object> getCustomObjMap() {
        return customObjMap;
    }
}

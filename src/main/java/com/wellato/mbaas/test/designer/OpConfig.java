/*
 * Bean holding one operation's backend metadata, its iMapping and oMapping strings, an
 * applyCommonMapping flag and a security string. Because applyCommonMapping is a Boolean object
 * rather than a primitive, it stays null until it is set, and Gson's default settings then leave
 * it out of the JSON.
 */
package com.wellato.mbaas.test.designer;

public class OpConfig {
    private BackendMeta backendMeta;
    private String iMapping;
    private String oMapping;
    private Boolean applyCommonMapping;
    private String security;

    public BackendMeta getBackendMeta() {
        return backendMeta;
    }

    public void setBackendMeta(BackendMeta backendMeta) {
        this.backendMeta = backendMeta;
    }

    /**
     * The accessor names keep the lower-case letter after get and set that matches the iMapping
     * and oMapping fields.
     */
    public String getiMapping() {
        return iMapping;
    }

    public void setiMapping(String iMapping) {
        this.iMapping = iMapping;
    }

    public String getoMapping() {
        return oMapping;
    }

    public void setoMapping(String oMapping) {
        this.oMapping = oMapping;
    }

    public Boolean getApplyCommonMapping() {
        return applyCommonMapping;
    }

    public void setApplyCommonMapping(Boolean applyCommonMapping) {
        this.applyCommonMapping = applyCommonMapping;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}

/*
 * Holds per-login state as a plain bean: account, environment, tenant and workspace identifiers,
 * service URLs, the user's access and claims tokens, and the account service configuration.
 * SOAPEndpointForm.isValid receives it and passes it to validateHost when checking a WSDL address.
 * Every field except context starts null and changes only through its setter.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.portal.entity.TenantContext;

import java.util.HashMap;

import org.scribe.model.Token;

// Per session Data.
public class SessionState {
    private String accountGuid;
    private String environmentGuid;
    /**
     * OAuth access token as modelled by the Scribe library, kept apart from the plain-string
     * claims token.
     */
    private Token accessToken;
    private String claimsToken;
    private String tenantId;
    private String hostname;
    private String username;
    private String workspaceId;
    private String authUrl;
    private String workspaceURL;
    private String emmUrl;
    private TenantContext tenantContext;
    /**
     * Created with the object and given no setter, so it is never null. Callers add and read
     * entries directly on the map the getter returns, since no copy is made.
     */
    private HashMap<String, String> context = new HashMap<String, String>();
    private ServiceConfiguration serviceConfiguration;

    public String getEmmUrl() {
        return emmUrl;
    }

    public void setEmmUrl(String emmUrl) {
        this.emmUrl = emmUrl;
    }


    public String getAccountGuid(){
        return accountGuid;
     }
     public void setAccountGuid(String value){
        accountGuid=value;      
     }

    public ServiceConfiguration getServiceConfiguration(){
        return serviceConfiguration;
    }
    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration){
        this.serviceConfiguration = serviceConfiguration;
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(Token accessToken) {
        this.accessToken = accessToken;
    }
    
    public String getClaimsToken() {
    	return claimsToken;
    }
    
    public void setClaimsToken(String claimsToken) {
    	this.claimsToken = claimsToken;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public TenantContext getTenantContext() {
        return tenantContext;
    }

    public void setTenantContext(TenantContext tenantContext) {
        this.tenantContext = tenantContext;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getWorkspaceURL() {
        return workspaceURL;
    }

    public void setWorkspaceURL(String workspaceURL) {
        this.workspaceURL = workspaceURL;
    }

    public HashMap<String, String> getContext() {
        return context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEnvironmentGuid(){
        return environmentGuid;
    }
    public void setEnvironmentGuid(String value){
        environmentGuid=value;      
    }	
}

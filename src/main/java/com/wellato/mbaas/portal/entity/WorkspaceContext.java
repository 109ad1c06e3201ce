/*
 * Serializable holder for workspace and accounts endpoints, an auth token, identifiers, a tracking
 * key and proxy flags, all filled through setters. Every stored field is a String or boolean, so
 * the whole object serializes with the default mechanism.
 */
package com.wellato.mbaas.portal.entity;

import java.io.Serializable;

public class WorkspaceContext implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String authUrl;

	private String workspaceUrl;

	private String authToken;
	
	private String workspaceId;
	
	private String accountGuid;
	
	private String trackingKey;
	
	private boolean proxyFeatureEnabled;
	
	private boolean proxyConfigured;
	
	private String accountsAuthUrl;

	private boolean skyEnabled;

	public String getAccountsAuthUrl() {
		return accountsAuthUrl;
	}

	public void setAccountsAuthUrl(String accountsAuthUrl) {
		this.accountsAuthUrl = accountsAuthUrl;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getWorkspaceUrl() {
		return workspaceUrl;
	}

	public void setWorkspaceUrl(String workspaceUrl) {
		this.workspaceUrl = workspaceUrl;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public String getAccountGuid() {
		return accountGuid;
	}

	public void setAccountGuid(String accountGuid) {
		this.accountGuid = accountGuid;
	}

	public String getTrackingKey() {
		return trackingKey;
	}

	public void setTrackingKey(String trackingKey) {
		this.trackingKey = trackingKey;
	}

	public boolean isProxyFeatureEnabled() {
		return proxyFeatureEnabled;
	}

	public void setProxyFeatureEnabled(boolean proxyFeatureEnabled) {
		this.proxyFeatureEnabled = proxyFeatureEnabled;
	}

	public boolean isProxyConfigured() {
		return proxyConfigured;
	}

	public void setProxyConfigured(boolean proxyConfigured) {
		this.proxyConfigured = proxyConfigured;
	}

	/**
	 * Unlike the other getters this reads no field: it looks up the KONY_ACCOUNT_API_BASE_URL
	 * system property on each call. It therefore returns whatever value is current in the JVM,
	 * including one stored after this object was built, such as by
	 * AccountsConfigFilter.fetchAndSetAccountConfig, and null if the property is unset.
	 */
	public String getAccountsApiUrl() {
		return System.getProperty("KONY_ACCOUNT_API_BASE_URL");
	}

}

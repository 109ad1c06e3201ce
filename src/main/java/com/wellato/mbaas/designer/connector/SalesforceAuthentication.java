/*
 * Adds to the access token kept by Authentication the values a Salesforce sign-in takes and
 * returns. Every field is a plain string that stays null until set. Each field except
 * identityProviderName has both a getter and a setter; identityProviderName can only be set here.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.foundation.common.dataaccess.Authentication;

/**
 * <p>Subclass of Authentication, to set Salesforce specific parameters: the connected app's client
 * id and secret, the login URL and user, and what a login hands back (instance URL, token type and
 * API version)</p>
 *
 */
public class SalesforceAuthentication extends Authentication {
	/**
	 * The client id and secret belong to the connected app, while the username and password belong
	 * to the user signing in through it.
	 */
	private String clientID;
	private String clientSecret;
	private String loginUrl;
	private String username;
	private String password;
	/**
	 * Version, instance URL and token type stay null until a login's response has been copied in,
	 * so nothing should read them before sign-in.
	 */
	private String version;
	private String instanceURL;
	private String tokenType;
	private String identityProviderName;

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getInstanceURL() {
		return instanceURL;
	}

	public void setInstanceURL(String instanceURL) {
		this.instanceURL = instanceURL;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public void setIdentityProviderName(String identityProviderName) {
		this.identityProviderName = identityProviderName;
	}
}

/*
 * Bean that pairs a refresh token string with a nested claims token configuration and inherits
 * whatever JsonObject supplies; both fields start null until set.
 */
package com.wellato.mbaas.portal.entity;

public class AuthTokenConfiguration extends JsonObject {

	private String refresh_token;
	private ClaimsTokenConfiguration claims_token;

	public ClaimsTokenConfiguration getClaims_token() {
		return claims_token;
	}

	public void setClaims_token(ClaimsTokenConfiguration claims_token) {
		this.claims_token = claims_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}
	
	

	
}

/*
 * Binds an environment's GUID and name from JSON through Jackson, skipping unknown keys; the
 * snake_case accessor names make the expected keys environment_guid and name.
 */
package com.wellato.mbaas.oauth.entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Environment details class    
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvDetails {

	private String environment_guid;
	private String name;
	public String getEnvironment_guid() {
		return environment_guid;
	}
	public void setEnvironment_guid(String environment_guid) {
		this.environment_guid = environment_guid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}

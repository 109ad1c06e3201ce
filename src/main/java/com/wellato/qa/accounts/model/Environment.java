package com.wellato.qa.accounts.model;

/**
 * An environment of an account in the accounts API ("host_name", "environment_guid").
 */
public class Environment {

	/**
	 * There are no setters; the values come in from the accounts API's JSON.
	 */
	private String hostName;

	private String environmentGuid;

	public String getHostName() {
		return hostName;
	}

	public String getEnvironmentGuid() {
		return environmentGuid;
	}
}

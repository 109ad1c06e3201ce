package com.wellato.qa.accounts.model;

/**
 * The console's registration with the accounts service: its OAuth consumer key and secret.
 */
public class GetAccountsConfigResponse {
	/**
	 * Gson maps these fields by name, so they must match the JSON keys exactly.
	 */
	public String portal_consumer_key;
	public String portal_consumer_secret;
}

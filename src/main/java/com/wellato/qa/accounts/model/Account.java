package com.wellato.qa.accounts.model;

/**
 * An account of the accounts API ("account_id", "account_guid", "name").
 */
public class Account {

	/**
	 * Filled only by Gson from the API's JSON, since the class has no setters.
	 */
	private String accountId;

	private String accountGuid;

	private String name;

	public String getAccountId() {
		return accountId;
	}

	public String getAccountGuid() {
		return accountGuid;
	}

	public String getName() {
		return name;
	}
}

/*
 * Wraps the account list the accounts API answers, as Account records.
 */
package com.wellato.qa.accounts.model;

public class GetAccountsResponse {
	public Account[] acctList;
}

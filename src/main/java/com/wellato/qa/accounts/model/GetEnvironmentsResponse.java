/*
 * Wraps the environment list the accounts API answers, as Environment records.
 */
package com.wellato.qa.accounts.model;

public class GetEnvironmentsResponse {
	public Environment[] envList;
}

/*
 * Holds the access token from AccountsOAuthService.login, and makes each API call through that
 * service's send, which signs the request and throws for any non-2xx status. The response bodies
 * are parsed with one shared Gson.
 */
package com.wellato.qa.accounts;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellato.qa.accounts.model.Account;
import com.wellato.qa.accounts.model.Environment;
import com.wellato.qa.accounts.model.GetAccountsResponse;
import com.wellato.qa.accounts.model.GetEnvironmentsResponse;
import com.wellato.qa.common.TestException;

import java.util.UUID;

import org.scribe.model.Token;
import org.scribe.model.Verb;

/**
 * A user signed in to the accounts service, and the accounts API calls made as that user.
 */
public class User {

	/**
	 * Java field names map to underscored JSON names, so a field accountGuid reads the JSON key
	 * "account_guid".
	 */
	static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	private final AccountsOAuthService service;

	private final Token accessToken;

	/**
	 * Package-private, so users are created by login or by other code in this package.
	 */
	User(AccountsOAuthService service, Token accessToken) {
		this.service = service;
		this.accessToken = accessToken;
	}

	public GetAccountsResponse getAccountsDetails() throws TestException {
		GetAccountsResponse accounts = new GetAccountsResponse();
		// The body must be a JSON array of accounts; it is wrapped into the response's acctList.
		accounts.acctList = GSON.fromJson(service.send(accessToken, Verb.GET, "accounts/", null), Account[].class);
		return accounts;
	}

	public GetEnvironmentsResponse getEnvironments(UUID accountGuid) throws TestException {
		GetEnvironmentsResponse environments = new GetEnvironmentsResponse();
		// The UUID's string form goes into the path, e.g. accounts/<uuid>/environments.
		environments.envList = GSON.fromJson(
				service.send(accessToken, Verb.GET, "accounts/" + accountGuid + "/environments", null),
				Environment[].class);
		return environments;
	}

	/**
	 * Registers an environment, given as the accounts API's environment JSON, with the account.
	 */
	public void registerEnvironment(UUID accountGuid, String environment) throws TestException {
		// The response body is discarded; a failed registration surfaces only as the TestException
		// from send.
		service.send(accessToken, Verb.POST, "accounts/" + accountGuid + "/environments", environment);
	}
}

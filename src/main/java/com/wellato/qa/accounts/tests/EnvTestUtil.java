/*
 * Prepares an on-prem environment for tests. It loads the settings file into EnvConfigMgr, fetches
 * the console's OAuth consumer key and secret from the accounts service, signs in the configured
 * administrator with them, and registers a named environment built from the node settings under
 * the administrator's first account. Every method reads EnvConfigMgr's shared static properties,
 * so initConfigMgr, or setupPortal which calls it, must run first. Each load replaces the whole
 * property set.
 */
package com.wellato.qa.accounts.tests;

import com.google.gson.Gson;
import com.wellato.qa.accounts.AccountsOAuthService;
import com.wellato.qa.accounts.User;
import com.wellato.qa.accounts.model.Account;
import com.wellato.qa.accounts.model.GetAccountsConfigResponse;
import com.wellato.qa.common.TestException;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

/**
 * Sets up an on-prem environment for the tests through the accounts service, with the settings of
 * EnvConfigMgr.
 */
public class EnvTestUtil {

	/**
	 * A runtime node of the environment.
	 */
	public static class Node {
		/**
		 * Taken as is from the settings, with no trailing slash added.
		 */
		public String url;
	}

	public static void initConfigMgr(String file) throws IOException {
		EnvConfigMgr.load(file);
	}

	/**
	 * The console's registration with the accounts service; the setup must be done already.
	 */
	public static GetAccountsConfigResponse setupPortal(String file) throws IOException, TestException {
		initConfigMgr(file);
		String url = EnvConfigMgr.getAccountsBaseUrl() + "api/v1_0/accounts/config";
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// The body is read before the status check so that a failed call's message can show
			// what the service answered.
			String body = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new TestException("GET " + url + " failed with " + response.getStatusLine().getStatusCode()
						+ ": " + body);
			}
			// Gson fills the public fields by their names, portal_consumer_key and
			// portal_consumer_secret; keys the JSON lacks stay null.
			return new Gson().fromJson(body, GetAccountsConfigResponse.class);
		} finally {
			// Runs on success and on every exception, so the client is always released.
			client.close();
		}
	}

	public static User getDefaultUser(AccountsOAuthService accountsOAuthService) throws IOException, TestException {
		return accountsOAuthService.login(EnvConfigMgr.getAdminEmail(), EnvConfigMgr.getAdminPassword());
	}

	/**
	 * Registers the environment cloudName, with the URLs of its nodes, in the administrator's first
	 * account, and returns the administrator.
	 */
	public static User setupAndRegisterDefaultEnv(String cloudName, String file) throws IOException, TestException {
		GetAccountsConfigResponse config = setupPortal(file);
		User user = getDefaultUser(new AccountsOAuthService(EnvConfigMgr.getAccountsBaseUrl(),
				EnvConfigMgr.getAccountsOAuthBaseUrl(), config.portal_consumer_key, config.portal_consumer_secret));
		// Uses the first account listed; the administrator must have at least one.
		Account account = user.getAccountsDetails().acctList[0];
		// serverNodeUrl must be set. The emm and sync URLs are added only when their settings
		// exist, so base_urls holds one to three entries.
		JSONObject baseUrls = new JSONObject().put("server", getDefaultServerNode().url);
		if (getDefaultEmmNode() != null) {
			baseUrls.put("emm", getDefaultEmmNode().url);
		}
		if (getDefaultSyncNode() != null) {
			baseUrls.put("sync", getDefaultSyncNode().url);
		}
		// The account GUID must parse as a UUID. The body has the keys name and host_name, both
		// cloudName, plus base_urls.
		user.registerEnvironment(UUID.fromString(account.getAccountGuid()),
				new JSONObject().put("name", cloudName).put("host_name", cloudName).put("base_urls", baseUrls).toString());
		return user;
	}

	public static Node getDefaultServerNode() {
		return node("serverNodeUrl");
	}

	public static Node getDefaultEmmNode() {
		return node("emmNodeUrl");
	}

	public static Node getDefaultSyncNode() {
		return node("syncNodeUrl");
	}

	/**
	 * Null when the settings name no such node.
	 */
	private static Node node(String key) {
		// Reads EnvConfigMgr's shared properties directly, so before any load every node is null.
		String url = EnvConfigMgr.props.getProperty(key);
		if (url == null) {
			return null;
		}
		Node node = new Node();
		node.url = url;
		return node;
	}
}

package com.wellato.qa.accounts.tests;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The on-prem settings of the accounts setup, read from the file EnvTestUtil.initConfigMgr is
 * given: "accountsApiBaseUrl" (the accounts service), "accountsOAuthBaseUrl" (its OAuth
 * endpoints), "authUrl" (the base of the auth services: "accounts" or an account id is appended),
 * "adminEmail" and "adminPassword" (the administrator who signs in), and the URLs of the
 * environment's nodes, "serverNodeUrl", "emmNodeUrl" and "syncNodeUrl".
 */
public class EnvConfigMgr {

	/**
	 * Starts empty, so before a load every getter returns null and withSlash throws.
	 */
	static Properties props = new Properties();

	static void load(String file) throws IOException {
		Properties loaded = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			loaded.load(in);
		} finally {
			in.close();
		}
		// Assigned only after the whole file is read, so a failed load keeps the earlier settings.
		props = loaded;
	}

	/**
	 * Ends with "/".
	 */
	public static String getAccountsBaseUrl() {
		return withSlash("accountsApiBaseUrl");
	}

	public static String getAccountsOAuthBaseUrl() {
		return props.getProperty("accountsOAuthBaseUrl");
	}

	/**
	 * Ends with "/".
	 */
	public static String getAuthUrl() {
		return withSlash("authUrl");
	}

	public static String getAdminEmail() {
		return props.getProperty("adminEmail");
	}

	public static String getAdminPassword() {
		return props.getProperty("adminPassword");
	}

	private static String withSlash(String key) {
		String url = props.getProperty(key);
		return url.endsWith("/") ? url : url + "/";
	}
}

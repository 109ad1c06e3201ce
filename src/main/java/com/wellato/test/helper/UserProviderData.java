package com.wellato.test.helper;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Identity provider data for the tests: the login credentials of each provider type, and the
 * config JSON of the providers IdentityUtil creates, with every quote written as \" as that
 * caller expects. Values come from the test properties (EnvConfigMgr.props); the userstore user is
 * the sample user of the environment details.
 */
public class UserProviderData {

	public enum ProviderType {
		userstore, salesforce, sky
	}

	/**
	 * The login body of the provider type: "userid" and "password".
	 */
	public static Map<String, String> getCreds(ProviderType type) {
		Map<String, String> creds = new HashMap<String, String>();
		// Userstore uses the environment's sample user; the other types read the test properties.
		if (type == ProviderType.userstore) {
			EnvDetails envDetails = EnvConfigMgr.getEnvDetails();
			creds.put("userid", envDetails.getSampleUserId());
			creds.put("password", envDetails.getSampleUserPassword());
		} else if (type == ProviderType.salesforce) {
			creds.put("userid", property("sfuserid"));
			creds.put("password", property("sfpassword"));
		} else {
			creds.put("userid", getSkyUserId());
			creds.put("password", getSkyPwd());
		}
		return creds;
	}

	public static String getConfigForLDAPProvider(String svcName, String url) {
		return "{\\\"name\\\":\\\"" + svcName + "\\\",\\\"url\\\":\\\"" + url + "\\\"}";
	}

	public static String getConfigForFBProvider() {
		// Both values are inserted as read, with no escaping of their own.
		return "{\\\"client_id\\\":\\\"" + property("fbclientid") + "\\\",\\\"client_secret\\\":\\\""
				+ property("fbclientsecret") + "\\\"}";
	}

	public static String getConfigForCustomProvider() {
		return "{\\\"custom_idp_url\\\":\\\"" + property("customidpurl") + "\\\"}";
	}

	public static String getSkyGatewayAddress() {
		return property("skygatewayaddress");
	}

	public static String getSkyPortNumber() {
		return property("skyport");
	}

	public static String getSkyUserId() {
		return property("skyuserid");
	}

	public static String getSkyPwd() {
		return property("skypassword");
	}

	public static String getSkyCallerId() {
		return property("skycallerid");
	}

	private static String property(String key) {
		// Null when the key is missing, and every getter here passes that null through.
		return EnvConfigMgr.props.getProperty(key);
	}
}

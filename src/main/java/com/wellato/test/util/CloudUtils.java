/*
 * Checks which account environments have their required features provisioned, using the accounts
 * API. getCloudStatus reads four true/false flags from EnvConfigMgr.props and passes them to
 * getAllCloudStatus. That method loads every environment of the account through
 * getEnvironmentsMap, then fetches each one's details and keeps the host name of each environment
 * whose flagged features all report "provisioned". getCloudStatus then tests whether the requested
 * name is among those host names, and it returns false on any exception.
 */
package com.wellato.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.RequestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for getting cloud information
 * 
 */
public class CloudUtils {

	final static ILogger logger = LoggerManager.getLoggerFactory().getLogger(CloudUtils.class.getName());
	/**
	 * A required feature passes only when its status equals this text after lowercasing, so
	 * "Provisioned" also matches.
	 */
	final static String CLOUD_STATUS = "provisioned";
	/**
	 * Position j here pairs with featureStatus[j]. getCloudStatus builds its flags in the same
	 * order, so its fourth flag, KmsStatus, governs the "kpns" feature.
	 */
	final static String FEATURE_NAMES[] = { "server", "emm", "sync", "kpns" };

	/**
	 * method to check cloud names in provisioned state
	 * 
	 * @param cloudName
	 * @return true if cloud name is present in provisioned state
	 */
	public static boolean getCloudStatus(String cloudName) {
		boolean cloudStatus = Boolean.FALSE;
		try {
			// Adding 1 sec pause before reading the status.
			Thread.sleep(1000);
			// Only the exact text "true" makes a feature required. A missing property leaves null
			// here, which throws in getAllCloudStatus and makes this method return false.
			String[] featureStatus = { EnvConfigMgr.props.getProperty("ServerStatus"),
					EnvConfigMgr.props.getProperty("EmmStatus"),
					EnvConfigMgr.props.getProperty("SyncStatus"),
					EnvConfigMgr.props.getProperty("KmsStatus") };
			ArrayList<String> provisionedClouds = getAllCloudStatus(new String[] { cloudName }, featureStatus);
			if (!provisionedClouds.isEmpty() && provisionedClouds.contains(cloudName)) {
				cloudStatus = true;
				logger.logMessage(LogLevel.INFO, "cloud was found in provisioned state ");
			} else {
				logger.logMessage(LogLevel.INFO, "Cloud was not found in provisioned state or cloud doesn't exist");
			}
		} catch (Exception e) {
			logger.logException(LogLevel.FATAL, "failed to get server status", e);
		}
		return cloudStatus;

	}

	/**
	 * Method to return cloud status required by test based on features required & its
	 * status
	 * 
	 * @param cNames
	 *            list of clouds to be verified for provisioned state
	 * @param featureStatus
	 *            feature status of cloud which is required to be in provisioned
	 *            state
	 * @return cloud names present in required feature state
	 * @throws Exception
	 */
	public static ArrayList<String> getAllCloudStatus(String cNames[], String[] featureStatus) throws Exception {

		ArrayList<String> runningClouds = new ArrayList<String>();

		boolean cloudStatus = Boolean.TRUE;
		// A null or empty cNames returns an empty list without any request. Otherwise the names
		// are not used for filtering: every environment in the map is evaluated, and callers pick
		// out the names they need.
		if (cNames != null && cNames.length > 0) {
			Map<String, JSONObject> map = getEnvironmentsMap();
			logger.logMessage(LogLevel.INFO, "Map:" + map);
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				// Reset for each environment so that a failure in the previous one does not carry
				// over.
				cloudStatus = true;
				Map.Entry mapEntry = (Map.Entry) iterator.next();
				String envGuid = (String) mapEntry.getKey();
				AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
				JSONObject envResponse = accountsAPIHelper.getEnvironment(EnvConfigMgr.getSessionState(), envGuid);
				JSONArray featuresArray = envResponse.getJSONArray("features");
				// The host name comes from the list entry, while the features come from the
				// per-environment detail call above.
				String envName = map.get(envGuid).getString("host_name");
				logger.logMessage(LogLevel.INFO, "features of server: " + featuresArray.toString());
				for (int i = 0; i < featuresArray.length(); i++) {
					JSONObject featuresJson = featuresArray.getJSONObject(i);
					if (featuresJson.isNull("name") || featuresJson.isNull("status")) {
						// skip features without name or status
						continue;
					}
					String featureName = featuresJson.getString("name").toLowerCase();
					String status = featuresJson.getString("status").toLowerCase();
					for (int j = 0; j < FEATURE_NAMES.length; j++) {
						if (featureName.equals(FEATURE_NAMES[j])) {
							// With flags {"true","false","true","false"}, an environment whose emm
							// is "pending" still passes, but one whose sync is "provisioning"
							// fails. Features other than the four names are ignored.
							if (featureStatus[j].equals("true") && !status.equals(CLOUD_STATUS)) {
								logger.logMessage(LogLevel.FATAL, featureName + " is in " + status + " state");
								cloudStatus = false;
								break;
							}
						}
					}
					// The inner break only leaves the name loop, so this second break stops
					// checking the remaining features once one has failed.
					if (!cloudStatus)
						break;

				}
				if (cloudStatus) {
					runningClouds.add(envName);
				}
			}

		}
		logger.logMessage(LogLevel.INFO, "Array List:" + runningClouds);
		return runningClouds;
	}

	/**
	 * Get Map of environments
	 * 
	 * @return environments keyed by environment guid
	 * 
	 * @throws IOException
	 * @throws CustomException
	 * @throws TestException
	 */

	public static Map<String, JSONObject> getEnvironmentsMap() throws IOException, CustomException, TestException {
		Map<String, JSONObject> environments = new HashMap<String, JSONObject>();
		StringBuffer accountsUrl = new StringBuffer();
		// Produces "<account API base>accounts/<account guid>/environments/?view=detail".
		accountsUrl.append(EnvConfigMgr.getSessionState().getServiceConfiguration().getAccountApiBaseUrl())
				.append("accounts/").append(EnvConfigMgr.getEnvDetails().getAccountGuid())
				.append("/environments/").append("?view=detail");
		HttpGet httpRequest = new HttpGet(accountsUrl.toString());
		httpRequest.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse httpResponse = RequestUtils.getHttpResponse(httpRequest);
		int status = httpResponse.getStatusLine().getStatusCode();
		// Any non-200 status throws CustomException carrying that status, so no partial map is
		// returned.
		if (status != 200) {
			throw new CustomException("GET on " + accountsUrl.toString() + " failed with " + status, status);
		}

		String environmentsResponse = IOUtils.toString(httpResponse.getEntity().getContent());
		JSONArray environmentsArray = new JSONArray(environmentsResponse);
		for (int i = 0; i < environmentsArray.length(); i++) {
			JSONObject environment = environmentsArray.getJSONObject(i);
			// Entries whose "name" is missing or null are left out. If a guid repeats, the later
			// entry replaces the earlier one.
			if (environment.isNull("name")) {
				continue;
			}
			environments.put((String) environment.get("environment_guid"), environment);
		}
		return environments;
	}

}

/*
 * Reads, merges and writes back the app profile and the per-environment shared-service profile
 * that WaasAPIHelper stores in the workspace. The fetch methods return a found profile as an
 * object with profileId, value and etag, or an empty object when none exists, and throw if several
 * exist. The formConsolidated methods build the JSON a caller edits, and createOrUpdate methods
 * write it back. They update when a profileId or etag came from the fetch and create otherwise.
 * Web client version and sync settings depend on service associations looked up through
 * AuthAPIHelper, and shared-service saves are refused when the stored etag has changed since the
 * fetch.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.util.ClientPlatform;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.sd.entity.Application;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

public class ReconfigurationHelper {
	private static Logger logger = Logger.getLogger(ReconfigurationHelper.class);
	/**
	 * Each helper instance builds its own API helpers; none is shared between instances.
	 */
	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();

	private static final String APP_PROFILE_TYPE = "app";
	public static final String SERVICE_PROFILE_TYPE = "service";

	

	/**
	 * Keys inside the app profile value; Skip and Remove are web client version values that
	 * formConsolidatedAppProfile carries over unchanged.
	 */
	public static final String PUBLISH_WEB_CLIENT = "publishWebClient";
	public static final String SYNC_BACKUP = "syncBackUp";
	public static final String APP_CONFIGURATION = "appConfiguration";
	public static final String WEB_CLIENT_VERSION = "webClientVersion";
	public static final String WEB_CLIENT_VERSION_VALUE_SKIP = "Skip";
	public static final String WEB_CLIENT_VERSION_VALUE_REMOVE = "Remove";

	public ByteArrayOutputStream overrideServiceDef(InputStream serviceDef, JSONObject serviceConfig,
			HttpSession httpSession, String projectId) throws Exception {
		// Precondition: the definition must hold at least one endpoint, otherwise get(0) below
		// throws IndexOutOfBoundsException.
		Application application = ServicesHelper.deserialize(serviceDef, httpSession, projectId);
		// Profile parameters are applied to the first endpoint only
		EndpointForm.populateProfileParms(application.getEndpoints().getEndpoint().get(0),
				application.getServices().getService(), serviceConfig, httpSession, projectId);
		return ServicesHelper.serialize(application, httpSession, projectId);
	}

	/**
	 * Reads the profile named default of type app for this app and environment; an empty result
	 * means the app has no stored profile yet.
	 */
	public JSONObject fetchAppProfileFromWS(String appId, String environmentId, HttpSession httpSession) throws Exception {
		JSONArray profiles = waasAPIHelper.getProfile(httpSession, appId, environmentId, "default", APP_PROFILE_TYPE);
		if (profiles.length() > 1) {
			PortalLoggerUtil.log(appId, "Multiple App profiles found", logger, Level.ERROR, httpSession);
			throw new CustomException("Multiple App profiles found", HttpStatus.INTERNAL_SERVER_ERROR.value());
		}

		JSONObject appProfileInWS = new JSONObject();
		if (profiles.length() == 1) {
			JSONObject profile = profiles.getJSONObject(0);
			JSONObject links = profile.getJSONObject("_links");
			String selfLink = links.getJSONObject("self").getString("href");
			// The id is the last identifier ServicesHelper extracts from the self link;
			// createOrUpdateAppProfile later passes it back for the update call.
			String profileId = ServicesHelper.getLastIdentifier(selfLink);
			appProfileInWS.put("profileId", profileId);
			// The stored value is a JSON string and is parsed here so callers can read keys; a
			// value that is not JSON makes this throw JSONException.
			appProfileInWS.put("value", new JSONObject(profile.getString("value")));
			appProfileInWS.put("etag", profile.getString("etag"));
		}
		return appProfileInWS;
	}

	/**
	 * Same shape as the app fetch, but the profile is named services_default, has no app id and so
	 * is shared by every app publishing to the environment.
	 */
	public JSONObject fetchSvcProfilesFromWS(String environmentId, HttpSession httpSession) throws Exception {
		JSONArray profiles = waasAPIHelper.getProfile(httpSession, null, environmentId, "services_default", SERVICE_PROFILE_TYPE);
		if (profiles.length() > 1) {
			PortalLoggerUtil.log(environmentId, "Multiple service profiles found", logger, Level.ERROR, httpSession);
			throw new CustomException("Multiple service profiles found", HttpStatus.INTERNAL_SERVER_ERROR.value());
		}

		JSONObject svcProfileInWS = new JSONObject();
		if (profiles.length() == 1) {
			JSONObject profile = profiles.getJSONObject(0);
			JSONObject links = profile.getJSONObject("_links");
			String selfLink = links.getJSONObject("self").getString("href");
			String profileId = ServicesHelper.getLastIdentifier(selfLink);
			svcProfileInWS.put("profileId", profileId);
			svcProfileInWS.put("value", new JSONObject(profile.getString("value")));
			svcProfileInWS.put("etag", profile.getString("etag"));
		}
		return svcProfileInWS;
	}

	/**
	 * Result is an object with a single appConfiguration key. Example: the stored webClientVersion
	 * is 2.0 and the available versions are 3.0 and 1.0; 2.0 is not listed, so 3.0 (first entry)
	 * is written. If the stored value is Skip, Skip is kept; if the version list is empty, no
	 * version is written.
	 */
	public JSONObject formConsolidatedAppProfile(String appId, String environmentId,
			JSONObject appProfileContentInWS, HttpSession httpSession) {
		JSONObject appProfile = new JSONObject();
		boolean syncBackUp = false;
		// An empty object, as returned when no profile was found, counts as no stored profile.
		boolean appProfileInWsValid = ((appProfileContentInWS != null)
				&& (appProfileContentInWS.length() >= 1));
		JSONObject appProfileInWorkspace = null;

		// About the first fetch of the profile
		if (appProfileInWsValid) {
			// profileId and etag are kept so createOrUpdateAppProfile can choose update over
			// create and send the etag.
			appProfile.put("profileId", appProfileContentInWS.getString("profileId"));
			appProfile.put("etag", appProfileContentInWS.getString("etag"));

			appProfileInWorkspace = appProfileContentInWS.getJSONObject("value");

			// Backup Sync Configs if present, otherwise default
			if (appProfileInWorkspace.has(SYNC_BACKUP)) {
				syncBackUp = appProfileInWorkspace.getBoolean(SYNC_BACKUP);
			}
		}
		// About the Sync setting
		if (isSyncRepublish(httpSession, appId, environmentId)) {
			appProfile.put(SYNC_BACKUP, syncBackUp);
		}

		// About the Web Client Mobile Version
		if (isWebAppPublished(httpSession, appId, environmentId) && appProfileInWsValid) {
			if (appProfileInWsValid && appProfileInWorkspace.has(PUBLISH_WEB_CLIENT)) {
				Boolean publishWebClient = appProfileInWorkspace.getBoolean(PUBLISH_WEB_CLIENT);
				if (publishWebClient) {
					// When publishWebClient is true the newest published client version replaces
					// any stored one; if none is found the key is left out.
					String latestWebClientVersion = getLatestMobileWebClientVersion(httpSession, appId);
					if (latestWebClientVersion != null) {
						appProfile.put(WEB_CLIENT_VERSION, latestWebClientVersion);
					}
				} else {
					appProfile.put(WEB_CLIENT_VERSION, WEB_CLIENT_VERSION_VALUE_SKIP);
				}
			} else if (appProfileInWsValid && appProfileInWorkspace.has("webClientVersion")) {
				String webClientVersion = appProfileInWorkspace.getString("webClientVersion");
				List<String> webClientVersionsInWs = getWebClientVersions(httpSession, appId);

				if (!webClientVersionsInWs.isEmpty()) {
					if (WEB_CLIENT_VERSION_VALUE_SKIP.equals(webClientVersion)
							|| WEB_CLIENT_VERSION_VALUE_REMOVE.equals(webClientVersion)) {
						appProfile.put(WEB_CLIENT_VERSION, webClientVersion);
					} else if (!webClientVersionsInWs.contains(webClientVersion)) {
						// The first entry, in the order getAllClients returns, is used when the
						// stored version no longer exists.
						String latestWebClientVersion = webClientVersionsInWs.get(0);
						appProfile.put(WEB_CLIENT_VERSION, latestWebClientVersion);
					} else {
						appProfile.put(WEB_CLIENT_VERSION, webClientVersion);
					}
				}
			} else if (appProfileInWsValid) {
				PortalLoggerUtil.log(appId,
						"Web Client Version is not present in App profile even after publishing once", logger,
						Level.ERROR, httpSession);
			}
		} else {
			// Reached when no Webapp association exists or no profile is stored; the newest client
			// version is written if there is one.
			String latestWebClientVersion = getLatestMobileWebClientVersion(
					httpSession, appId);
			if (latestWebClientVersion != null) {
				appProfile.put(WEB_CLIENT_VERSION, latestWebClientVersion);
			}
		}

		// Append the types
		JSONObject consolidatedProfile = new JSONObject();
		consolidatedProfile.put(APP_CONFIGURATION, appProfile);

		return consolidatedProfile;
	}

	/**
	 * Returns the version from the web phone platform client metadata, or null when no metadata
	 * exists; unlike getWebClientVersions, exceptions from the lookup propagate to the caller.
	 * Requires a SessionState under the sessionStateObj session attribute.
	 */
	private String getLatestMobileWebClientVersion(HttpSession httpSession, String appId) {
		String platformName = StringUtils.lowerCase(ClientPlatform.WEB_PHONE.name());
		SessionState sessionState = (SessionState) httpSession.getAttribute("sessionStateObj");
		JSONObject webClientMetadata = waasAPIHelper.getEMMClientBinaryMetadata(sessionState, appId, null, null, platformName);
		if (webClientMetadata == null) {
			return null;
		}
		String version = webClientMetadata.getString("version");
		return version;
	}

	/**
	 * Collects the version of every web phone client. Any failure is logged and yields an empty
	 * list, which callers treat the same as no published clients.
	 */
	private static List<String> getWebClientVersions(HttpSession httpSession, String appId) {
		try {
			String platformName = StringUtils.lowerCase(ClientPlatform.WEB_PHONE.name());
			SessionState sessionState = (SessionState) httpSession.getAttribute("sessionStateObj");
			JSONArray webClientsMetadata = WaasAPIHelper.getAllClients(sessionState, appId, null, platformName);
			if (webClientsMetadata == null) {
				return new ArrayList<String>();
			}
			List<String> webClientVersions = new ArrayList<String>();
			for (int iter=0; iter < webClientsMetadata.length(); iter++) {
				JSONObject webClientMetadata = webClientsMetadata.getJSONObject(iter);
				String version = webClientMetadata.getString("version");
				webClientVersions.add(version);
			}
			return webClientVersions;
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to get Webapp Client Versions in the app. Exception -", logger, Level.ERROR, httpSession, e);
			return new ArrayList<String>();
		}
	}

	/**
	 * Builds an object with the service name and type, the default endpoint profile, the workspace
	 * profile, their merge, and a backup copy of the merge. Precondition: svcProfile is non-null,
	 * as the merge reads keys from it.
	 */
	public JSONObject formConsolidatedSvcProfile(JSONObject service, String environmentId,
			JSONObject svcProfile, HttpSession httpSession) throws Exception {
		String serviceId = service.getString("id");
		String svcName = service.getString("name");
		String svcType = service.getString("type");
		// Default profile
		byte[] endpointContent = WaasAPIHelper.getEndpointContent(httpSession, serviceId, null);
		Endpoint endpoint = EndpointDeserializer.deserializeEndpoint(endpointContent);

		// Consolidated Profile
		JSONObject consolidatedSvcProfile = new JSONObject();
		consolidatedSvcProfile.put("name", svcName);
		consolidatedSvcProfile.put("type", svcType);
		// JSONObject built from a bean takes its keys from the Endpoint getters; the merge below
		// expects a config key and an optional url.
		consolidatedSvcProfile.put("defaultProfile", new JSONObject(endpoint));
		consolidatedSvcProfile.put("workspaceProfile", svcProfile);
		consolidatedSvcProfile.put("consolidatedProfile",
				getConsolidatedProfile(consolidatedSvcProfile.getJSONObject("defaultProfile"),
						consolidatedSvcProfile.getJSONObject("workspaceProfile")));
		consolidatedSvcProfile.put("backUpProfile", consolidatedSvcProfile.getJSONObject("consolidatedProfile"));

		return consolidatedSvcProfile;
	}

	/**
	 * Returns null for a null profile or a missing key; the createOrUpdate methods call methods on
	 * the result directly, so the consolidated profile must contain their key.
	 */
	public JSONObject getProfile(JSONObject consolidatedProfile, String key) {
		if ((consolidatedProfile != null) && consolidatedProfile.has(key)) {
			return consolidatedProfile.getJSONObject(key);
		} else {
			return null;
		}
	}

	/**
	 * Workspace values win over defaults, but only keys present in the default are kept. Example:
	 * default config a=1, b=2 and workspace config b=9, c=5 give a=1, b=9; c is dropped. The url
	 * is written only when the default has one.
	 */
	private JSONObject getConsolidatedProfile(JSONObject defaultProfile, JSONObject workspaceProfile) {
		JSONObject profile = new JSONObject();

		if (defaultProfile.has("url")) {
			profile.put("url", workspaceProfile.has("url") ? workspaceProfile.getString("url") : defaultProfile.getString("url"));
		}

		JSONObject configParams = new JSONObject();
		JSONObject workspaceConfigParams = workspaceProfile.has("config") ? workspaceProfile.getJSONObject("config") : new JSONObject();
		// The default profile must have a config object, otherwise this throws JSONException.
		JSONObject defaultConfigPrams = defaultProfile.getJSONObject("config");

		Iterator<String> keys = defaultConfigPrams.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			configParams.put(key, workspaceConfigParams.has(key) ? workspaceConfigParams.getString(key) : defaultConfigPrams.getString(key));
		}

		profile.put("config", configParams);
		return profile;
	}

	/**
	 * Checks if a Webapp service is associated with the app in the given
	 * environment.
	 * 
	 * @param httpSession
	 * @param projectId
	 * @param environmentGuid
	 * @return false if not published or the check fails
	 */
	private boolean isWebAppPublished(HttpSession httpSession, String projectId, String environmentGuid) {
		try {
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
			Appconfiguration appConfig = authAPIHelper.getAppConfig(sessionState, environmentGuid, projectId);
			if (appConfig == null) {
				return false; // This means that the app is not even created yet
			}
			// Any Webapp association for the app counts as published.
			JSONArray webAppAssociations = authAPIHelper.getServices(sessionState, appConfig.getAppid(), "Webapp");
			if (webAppAssociations.length() != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Failed to check if Webapp is published for the app. Exception -", logger, Level.ERROR, httpSession, e);
			return false;
		}
	}

	/**
	 * Checks if Sync is configured in the workspace and already published
	 * for the app in the given environment.
	 * 
	 * @param httpSession
	 * @param projectId
	 * @param environmentGuid
	 * @return true also if the check fails
	 */
	private boolean isSyncRepublish(HttpSession httpSession, String projectId, String environmentGuid) {
		try {
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

			// Update the environment details in accounts before checking their statuses
			try {
				// Failures while refreshing environment details are logged and swallowed so the
				// sync check still runs.
				Map<String, JSONObject> environments = accountsAPIHelper.getEnvironments(httpSession, sessionState);
				JSONObject environment = accountsAPIHelper.getEnvironment(sessionState, environmentGuid);
				environments.put(environmentGuid, environment);
			} catch(Exception e) {
				PortalLoggerUtil.log(projectId, "isSyncRepublish: Failed to update the details of environment '" + environmentGuid + "'. Exception -", logger, Level.ERROR, httpSession, e);
			}

			// Sync not configured in the workspace means nothing to republish, so no account or
			// app lookups follow.
			if (!waasAPIHelper.isSyncConfiguredInWorkspace(httpSession, projectId)) {
				return false;
			}

			Appconfiguration appConfig = authAPIHelper.getAppConfig(sessionState, environmentGuid, projectId);
			if (appConfig == null) {
				return false; // This means that the app is not even created yet
			}
			JSONArray syncServices = authAPIHelper.getServices(sessionState, appConfig.getAppid(), "Sync");
			if (syncServices.length() != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Failed to check if Sync is published for the app. Exception -", logger, Level.ERROR, httpSession, e);
			// Failing open here makes formConsolidatedAppProfile still write syncBackUp when the
			// checks cannot run.
			return true;
		}
	}

	/**
	 * Writes the appConfiguration object back. An empty object writes nothing. profileId and etag
	 * are removed so they are not stored inside the value; this changes the caller's object, so a
	 * second call with it takes the create branch.
	 */
	public void createOrUpdateAppProfile(JSONObject consolidatedProfile, String appId, String environmentId, HttpSession httpSession) throws Exception {
		// 1. Update\Insert App profile in WS
		JSONObject appProfile = getProfile(consolidatedProfile, "appConfiguration");
		if (appProfile.length() >= 1) {
			String appProfileId = (String) appProfile.remove("profileId");

			if (appProfileId != null) {
				String appProfileEtag = (String) appProfile.remove("etag");
				waasAPIHelper.updateProfile(httpSession, appProfileId, appId, environmentId, "default", APP_PROFILE_TYPE, appProfile.toString(), appProfileEtag);
			} else {
				waasAPIHelper.createProfile(httpSession, appId, environmentId, "default", APP_PROFILE_TYPE, appProfile.toString());
			}
		}
	}

	/**
	 * Reads integration.services from the consolidated profile and writes those entries into the
	 * shared profile. It merges into the stored copy rather than replacing it, so other apps'
	 * entries stay.
	 */
	public void createOrUpdateSharedServiceProfile(JSONObject consolidatedProfile, String appId,
				String environmentId, HttpSession httpSession) throws Exception {
		// 2. Update\Insert Shared service profile in WS
		JSONObject svcProfilesValue = getProfile(consolidatedProfile, "integration");

		JSONObject svcProfilesInConsolidatedProfile = null;
		if (svcProfilesValue.has("services")) {
			svcProfilesInConsolidatedProfile = svcProfilesValue.getJSONObject("services");
		}

		if ((svcProfilesInConsolidatedProfile != null) && (svcProfilesInConsolidatedProfile.length() >= 1)) {
			
			JSONObject sharedServiceProfileInWs = fetchSvcProfilesFromWS(environmentId, httpSession);
			// A found profile has three keys (profileId, value, etag); the empty result for no
			// profile has none.
			if (sharedServiceProfileInWs.length() > 1) {
				String svcEtagInWs = sharedServiceProfileInWs.getString("etag");
				String svcEtagInProfile = (String) svcProfilesValue.remove("etag");
				// Optimistic check: the etag carried from the earlier fetch must equal the current
				// one, otherwise another writer saved in between and the save is refused.
				if ((svcEtagInProfile != null) && svcEtagInProfile.equals(svcEtagInWs)) {
					
					JSONObject svcProfilesValueInWS = sharedServiceProfileInWs.getJSONObject("value");
					JSONObject svcProfilesInWS = svcProfilesValueInWS.getJSONObject("services");

					Iterator<String> keys = svcProfilesInConsolidatedProfile.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Entries with the same service key overwrite the stored ones; stored keys
						// not in the consolidated profile are kept.
						svcProfilesInWS.put(key, svcProfilesInConsolidatedProfile.getJSONObject(key));
					}

					String svcProfileId = sharedServiceProfileInWs.getString("profileId");
					waasAPIHelper.updateProfile(httpSession, svcProfileId, null, environmentId, "services_default", SERVICE_PROFILE_TYPE, svcProfilesValueInWS.toString(), svcEtagInProfile);
				} else {
					PortalLoggerUtil.log(appId, "Failed to save profile as etags mismatch for sharedservices profile in consolidated profile and in workspace for envitonment : " + environmentId, logger, Level.ERROR, httpSession);

					String message = "Failed to save publish configuration for services. This can happen if some other app is also trying to publish services to this environment. Please retry after some time.";
					throw new CustomException(message, HttpStatus.INTERNAL_SERVER_ERROR.value());
				}

			} else {
				// No shared profile exists yet, so the whole integration object is created as its
				// value.
				waasAPIHelper.createProfile(httpSession, null, environmentId, "services_default", SERVICE_PROFILE_TYPE, svcProfilesValue.toString());
			}
		}
	}
}

/*
 * Publishes one mobile client platform to the EMM service. It sends a zip of the client binary
 * (and, when preview publishing is enabled, its icon and screenshots) together with a JSON app
 * descriptor. execute looks up the EMM app and then does one of three things: returns success with
 * no call, creates the app through createClients, or updates it through updateClients. An update
 * can upgrade the platform, add it, or unpublish and delete its versions. Both create and upgrade
 * build their payloads with getZipPayload and getJsonPayload, then send them and check the
 * response. processAPIResponse then writes the EMM app id and platform id back into the shared
 * client publish context. platformName and version are read once in the constructor and used by
 * every step.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.ClientAppPlatformPolicyGroupInfo;
import com.wellato.mbaas.portal.entity.ClientAppPlatformPolicyUserInfo;
import com.wellato.mbaas.portal.entity.ClientTargetInfo;
import com.wellato.mbaas.portal.entity.ClientTargetUserInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.ClientPlatform;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadClientAssetsOperation extends AbstractOperation<PublishMetadata>{

	private static final Logger logger = Logger.getLogger(UploadClientAssetsOperation.class);
	/**
	 * Helper used to fetch binary metadata, binary bytes and the application name; one instance
	 * per operation.
	 */
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
	/**
	 * Both fields are set only by the constructor; a null version makes updateClients skip the
	 * metadata fetch entirely.
	 */
	private String platformName = null;
	private String version  = null;

	/**
	 * Reads the current platform and asset version from the client publish context, so that
	 * context must already have a current platform and client asset info; a null asset info throws
	 * NullPointerException here.
	 */
	public UploadClientAssetsOperation(PublishOperationContext context) {
		super(context);
		platformName = context.getClientPublishContext().getCurrentPlatformName();
		version = context.getClientPublishContext().getCurrentClientAssetInfo().getVersion();
	}

	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {

		OperationResultState operationResultState = null;
		try {
			String emmUrl = context.getEmmUrl();
			String externalId = context.getProjectId();
			String emmAppId = context.getClientPublishContext().getEmmAppId();
			SessionState sessionState = context.getSessionState();
			boolean isCurrentPlatformToBeDeleted = context.getClientPublishContext().isCurrentPlatformToBeDeleted();
			JSONObject emmApp = null;
			// BooleanUtils.isTrue treats a null preview flag as false, so null takes the regular
			// app lookup.
			if (BooleanUtils.isTrue(context.getClientPublishContext().isPreviewMode())) {
				emmApp = EMMAPIHelper.getEMMPreviewApp(emmUrl, externalId, emmAppId, sessionState);
			} else {
				emmApp = EMMAPIHelper.getEMMApp(emmUrl, externalId, emmAppId, sessionState);
			}

			if (emmApp == null && isCurrentPlatformToBeDeleted) {
				//Skip the operation since already deleted or nothing present in EMM eg. This will be the case for preview mode
				operationResultState = EMMAPIHelper.getSuccessResponse();

			} else if (emmApp == null && !isCurrentPlatformToBeDeleted) {

				// No EMM app exists and the platform is being published rather than removed, so
				// the whole app is created with this platform.
				operationResultState = createClients();

			} else if (emmApp != null) {

				// Stores the EMM id in the context before updating, so later steps and operations
				// see the id of the app that was actually found.
				if (emmApp.has("id") && !emmApp.isNull("id")) {
					context.getClientPublishContext().setEmmAppId(emmApp.getString("id"));
				}
				operationResultState = updateClients(emmApp);

			}
		} catch (Exception e) {

			// Any exception from the lookup or from the create or update paths lands here and
			// becomes a failed state instead of propagating. The logged message is then extended
			// with the request tracking id for the user-facing text.
			String failureMessage = "Failed to Upload assets of Client Binary of " + platformName + " platform";
			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), failureMessage, logger, Level.ERROR, context.getSessionState(), e);
			failureMessage = String.format("Failed to publish Mobile Clients of this app. %s [ Tracking id - %s ]", failureMessage, HttpUtil.getRequestId());
			operationResultState = new OperationResultState(false, "Failure",failureMessage, null);
		}

		// The three branches above cover every combination of emmApp and the delete flag, so one
		// of them always assigns the state unless an exception was caught.
		return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
	}

	/**
	 * Decides how an existing EMM app changes for the current platform. Binary metadata is fetched
	 * only when a version is set, from the WaaS API or the EMM artifacts API depending on the
	 * preview setting. When publishing, the first platform entry whose identifier matches decides
	 * the outcome by version. When deleting, every matching entry is collected and acted on after
	 * the loop. If no entry matches, control falls through to adding the platform.
	 */
	private OperationResultState updateClients(JSONObject emmApp) throws IllegalStateException, JSONException, IOException {

		JSONObject clientInfo = null;
		if(this.version != null) {
			if(!ServicesHelper.isEMMPublishAsPreviewEnabled() ) {
				clientInfo = waasAPIHelper.getEMMClientBinaryMetadata(context.getSessionState(), context.getProjectId(), context.getPublishOperationId(), this.version, platformName);
			} else {
				clientInfo = EMMAPIHelper.getEMMClientArtifactsMetadata(context.getSessionState(), context.getProjectId(), context.getPublishOperationId(), this.version, platformName);
			}

		}

		List<String> platformVersionsToBeDeleted = new ArrayList<String>();
		List<String> platformVersionsToBeUnpublished = new ArrayList<String>();

		// getJSONArray throws when the app has no "platforms" key; that exception reaches the
		// catch in execute.
		JSONArray platformInfo = emmApp.getJSONArray("platforms");
		for(int iter=0; iter<platformInfo.length(); iter++) {

			JSONObject platform = platformInfo.getJSONObject(iter);
			String emmPlatformName = platform.getJSONObject("platformType").getString("platformIdentifier");
			// Matching is case-insensitive against the EMM response form of the platform name,
			// which can differ from the form used in the zip and JSON payloads.
			if (emmPlatformName != null && emmPlatformName.equalsIgnoreCase(PublishHelper.getEMMClientPlatformResponseString(platformName))) {

				if (!context.getClientPublishContext().isCurrentPlatformToBeDeleted()) {

					String version = platform.getString("version");

					// Without metadata there is no local version to compare, so a matching EMM
					// entry cannot be upgraded.
					if(clientInfo == null) {
						return EMMAPIHelper.getErrorResponse(context.getPublishOperationId(), "Error fetching Client Binary for " + platformName + " Platform");
					}

					// Versions are compared with Maven semantics rather than as strings. For
					// example, EMM "1.2.0" against binary "1.10.0" compares as older, so the
					// platform is upgraded even though "1.2.0" sorts after "1.10.0" as text.
					DefaultArtifactVersion version1 = new DefaultArtifactVersion(version);
					DefaultArtifactVersion version2 = new DefaultArtifactVersion((String) clientInfo.get("version"));

					if (version1.compareTo(version2) == 0) {
						//There is no change in the EMM release versions. skip this operation
						return EMMAPIHelper.getSuccessResponse();
					} else if (version1.compareTo(version2) == 1) {

						//EMM already has a newer version than the current binary
						return EMMAPIHelper.getErrorResponse(context.getPublishOperationId(), "Binary Version cannot be downgraded for " + platformName + " Platform");

					} else {

						// Upgrades the platform on the existing app; the return leaves the loop on
						// the first matching entry.
						return createOrUpgradePlatform(emmApp.getString("id"), clientInfo, "upgradeplatforms");
					}

				} else {

					// Published entries are queued for unpublishing as well as deletion, because
					// the unpublish step below runs before the single delete call.
					Boolean published = platform.getBoolean("published");
					String platformId = platform.getString("id");


					if (published) {
						platformVersionsToBeUnpublished.add(platformId);
					}
					platformVersionsToBeDeleted.add(platformId);
				}
			}
		}

		// The delete path runs only when no metadata was fetched and at least one matching entry
		// was found; a non-null clientInfo sends control to the add branch instead.
		if (clientInfo == null && platformVersionsToBeDeleted.size() > 0) {

			//UnPublish mobile clients if its present.
			
			for(String platformId : platformVersionsToBeUnpublished) {
				// Unpublishes one entry at a time and stops at the first failure, so nothing is
				// deleted when any unpublish fails.
				boolean unpublishSuccess = EMMAPIHelper.unPublishMobileClientPlatform(context.getEmmUrl(), context.getPublishOperationId(), context.getProjectId(), emmApp.getString("id"), platformId, context.getSessionState());
				if(!unpublishSuccess) {
					return EMMAPIHelper.getErrorResponse(context.getPublishOperationId(), "Failed to unpublish Client Binaries of some versions of " + platformName + " Platform");
				}
			}
			
			// Enum valueOf throws IllegalArgumentException when the upper-cased name has no
			// matching constant; execute catches it and reports a failure.
			ClientPlatform clientPlatform = ClientPlatform.valueOf(StringUtils.upperCase(platformName));
			// Passes every collected platform id to a single delete request.
			return deleteVersionsOfCurrentPlatform(context.getProjectId(), context.getPublishOperationId(), context.getEmmUrl(), context.getSessionState(), platformVersionsToBeDeleted, clientPlatform.getDisplayName());

		} else if (clientInfo == null && platformVersionsToBeDeleted.size() == 0) {
			//Skipping operation since nothing to delete.
			return EMMAPIHelper.getSuccessResponse();
		} else {
			// Reached when no EMM platform matched the current one, or when metadata exists
			// without a version match having returned earlier.
			return createOrUpgradePlatform(emmApp.getString("id"), clientInfo, "addplatforms");
		}
	}

	/**
	 * Sends one delete request for all given platform ids. validateApiResponse returns a state
	 * only for a failed response and null otherwise. Exceptions are logged with the delete URL and
	 * turned into an error state. The platformName parameter shadows the field; the error message
	 * uses this.platformName.
	 */
	private OperationResultState deleteVersionsOfCurrentPlatform(String projectId, String publishId, String emmBaseUrl, SessionState sessionState, List<String> platformIds, String platformName) {

		try {
			HttpResponse apiResponse = EMMAPIHelper.deleteEMMPlatform(projectId, publishId, emmBaseUrl, sessionState, platformIds);
			OperationResultState errorResponse = EMMAPIHelper.validateApiResponse(projectId, publishId, sessionState, apiResponse);
			if(errorResponse != null) {
				return errorResponse;
			}
			return EMMAPIHelper.getSuccessResponse();
		}
		catch(Exception e) {
			PortalLoggerUtil.log(publishId, projectId, "Exception occured while calling URL [" + ServicesHelper.getDeleteEMMPlatformUrl(emmBaseUrl) + "] POST", logger, Level.ERROR, sessionState, e);
			return EMMAPIHelper.getErrorResponse(publishId, "Failed to delete binaries of " + this.platformName +" platform");
		}
	}

	/**
	 * Shared path for the "upgradeplatforms" and "addplatforms" verbs on an existing app. It
	 * builds the zip and the JSON payload, including the app id, and sends them with the asset's
	 * auto-deploy flag. After a successful response it reloads the full EMM app and looks up the
	 * new platform id.
	 */
	private OperationResultState createOrUpgradePlatform(String emmAppId, JSONObject clientInfo, String verb) throws IllegalStateException, IOException {

		String platformStringInZipPayload = PublishHelper.getEMMClientPlatformZipRequestString(platformName);
		ByteArrayOutputStream zipPayload = getZipPayload(platformStringInZipPayload, clientInfo);
		// getZipPayload returns null after logging any failure, so a missing payload is reported
		// here instead of being sent.
		if(zipPayload == null) {
			return EMMAPIHelper.getErrorResponse(context.getPublishOperationId(), "Error creating Client Binary Request Payload for " + platformName + " Platform");
		}

		String platformStringInJsonPayload = PublishHelper.getEMMClientPlatformJsonRequestString(platformName);
		String jsonPayload = getJsonPayload(platformStringInJsonPayload, clientInfo, emmAppId);
		boolean isAutoDeploy = context.getClientPublishContext().getCurrentClientAssetInfo().isAutoDeploy();
		// Passes false where createClients passes true, along with the verb and the auto-deploy
		// flag from the current client asset info.
		HttpResponse apiResponse = EMMAPIHelper.sendCreateOrUpgradeAppRequest(context.getProjectId(), context.getPublishOperationId(), context.getSessionState(), context.getEmmUrl(), jsonPayload, zipPayload, false, isAutoDeploy, verb);
		OperationResultState errorResponse = EMMAPIHelper.validateApiResponse(context.getProjectId(), context.getPublishOperationId(), context.getSessionState(), apiResponse);
		if(errorResponse != null) {
			return errorResponse;
		}

		// Parses the reloaded app, where platforms sit under "platforms" with a "platformType"
		// key, unlike the create response that createClients parses. The returned id is not used
		// here.
		HttpResponse response = EMMAPIHelper.getEMMAppHTTPResponse(context.getEmmUrl(), context.getProjectId(), emmAppId, context.getSessionState());
		processAPIResponse(response, clientInfo.getString("version"), "platforms", "platformType");
		return EMMAPIHelper.getSuccessResponse();
	}

	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {
		//No Rollback on EMM side
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to publish Client Assets of " + platformName + " Platform";
	}

	@Override
	public String getSuccessMessage() {
		return "Published Client Assets of " + platformName + " Platform successfully";
	}

	/**
	 * Creates a new EMM app holding only the current platform. Unlike updateClients, it always
	 * fetches metadata, even when version is null. The JSON omits "id" because no app exists yet.
	 * The request is sent with true, auto-deploy off and no verb, and the send response itself is
	 * parsed for the new ids.
	 */
	private OperationResultState createClients() throws IOException {

		JSONObject clientInfo = null;
		if(!ServicesHelper.isEMMPublishAsPreviewEnabled() ) {
			clientInfo = waasAPIHelper.getEMMClientBinaryMetadata(context.getSessionState(), context.getProjectId(), context.getPublishOperationId(), version, platformName);
		} else {
			clientInfo = EMMAPIHelper.getEMMClientArtifactsMetadata(context.getSessionState(), context.getProjectId(), context.getPublishOperationId(), version, platformName);
		}

		if(clientInfo == null) {
			return EMMAPIHelper.getErrorResponse(context.getPublishOperationId(), "Error fetching Client Binary for " + platformName + " Platform");
		}

		String platformStringInZipPayload = PublishHelper.getEMMClientPlatformZipRequestString(platformName);
		ByteArrayOutputStream zipPayload = getZipPayload(platformStringInZipPayload, clientInfo);
		if(zipPayload == null) {
			return EMMAPIHelper.getErrorResponse(context.getPublishOperationId(), "Error creating Client Binary Request Payload for " + platformName + " Platform");
		}

		String platformStringInJsonPayload = PublishHelper.getEMMClientPlatformJsonRequestString(platformName);
		String jsonPayload = getJsonPayload(platformStringInJsonPayload, clientInfo, null);
		HttpResponse apiResponse = EMMAPIHelper.sendCreateOrUpgradeAppRequest(context.getProjectId(), context.getPublishOperationId(), context.getSessionState(), context.getEmmUrl(), jsonPayload, zipPayload, true, false, null);
		OperationResultState errorResponse = EMMAPIHelper.validateApiResponse(context.getProjectId(), context.getPublishOperationId(), context.getSessionState(), apiResponse);
		if(errorResponse != null) {
			return errorResponse;
		}

		// The create response names its platform list and platform type both "platform", hence
		// these keys.
		processAPIResponse(apiResponse, clientInfo.getString("version"), "platform", "platform");
		return EMMAPIHelper.getSuccessResponse();
	}

	/**
	 * Reads the response body as JSON, records its "id" as the EMM app id, and scans the platform
	 * list for an entry whose identifier matches the current platform. The version must also match
	 * exactly, so "1.0" does not match "1.0.0" and the platform id stays unset. Returns the app id
	 * when the body parses; IllegalStateException and IOException are logged and yield null. JSON
	 * errors are unchecked and propagate to the caller.
	 */
	private String processAPIResponse(HttpResponse apiResponse, String clientBinaryVersion, String platformsListKey, String platformKey) {
		JSONObject responseObj;
		String publishedEMMApp=null;

		try {
			
			String responseStr = IOUtils.toString(apiResponse.getEntity().getContent());
			responseObj = new JSONObject(responseStr);
			String emmAppId = responseObj.getString("id");
			// Written before the platform scan, so the app id is recorded even when no platform
			// entry matches.
			context.getClientPublishContext().setEmmAppId(emmAppId); //Set the emmAppId
			
			JSONArray platforms = responseObj.getJSONArray(platformsListKey);
			for(int iterator = 0; iterator < platforms.length(); iterator++) {
								
				JSONObject platform = platforms.getJSONObject(iterator);
				String platformId = platform.getString("id");
				String emmPlatformVersion = platform.getString("version");
				String emmPlatformName = platform.getJSONObject(platformKey).getString("platformIdentifier");
				
				if (StringUtils.isNotBlank(emmPlatformName)
						&& emmPlatformName.equalsIgnoreCase(PublishHelper.getEMMClientPlatformResponseString(platformName))
						&& clientBinaryVersion.equals(emmPlatformVersion)) {

					context.getClientPublishContext().setCurrentPlatformId(platformId); // Set the platformId
					publishedEMMApp = emmAppId;
					break;
				}
			}
			return emmAppId;
			
		} catch (IllegalStateException e) {		
			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "Exception occured while Parsing Response of Clients Publish API", logger, Level.ERROR, context.getSessionState(), e);
		} catch (IOException e) {		
			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "Exception occured while Parsing Response of Clients Publish API", logger, Level.ERROR, context.getSessionState(), e);
		}
		return publishedEMMApp;
	}

	/**
	 * Builds the app descriptor: optional "id", "mgmtCategory" set to the general category,
	 * "name", "externalId", and a one-element "mgmtAppPlatformMaps" array. That element holds the
	 * upper-cased platform type, the asset version, "wrapRequired" as the string "true" and the
	 * binary's description. Preview mode adds target groups and users to the element.
	 */
	private String getJsonPayload(String platform, JSONObject clientInfo, String emmAppId) {
		String description = clientInfo.getString("description");
		String platformType = StringUtils.upperCase(platform);
		String wrapRequired = String.valueOf(true);
		HttpSession httpSession = context.getHttpSession();
		String publishId = context.getPublishOperationId();
		String projectId = context.getProjectId();
		Boolean previewMode = context.getClientPublishContext().isPreviewMode();

		JSONObject jsonPayloadObj = new JSONObject();

		if(emmAppId != null) {
			jsonPayloadObj.put("id", emmAppId);
		}
		JSONObject mgmtCatefory = new JSONObject();
		mgmtCatefory.put("id", EMMAPIHelper.getGeneralCategoryId());
		jsonPayloadObj.put("mgmtCategory", mgmtCatefory);

		JSONArray platformInfo = new JSONArray();
		Map<String, Object> info= new HashMap<String, Object>();
		info.put("platformType", platformType);
		info.put("platformVersion", version);
		info.put("wrapRequired", wrapRequired);
		info.put("description", description);

		// The app name is fetched before the preview check because both branches need it, with or
		// without the suffix.
		String appName = waasAPIHelper.getApplicationName(httpSession, publishId, projectId);
		String externalId = context.getProjectId();

		if(ServicesHelper.isEMMPublishAsPreviewEnabled()) {
			// "isPreview" is only written when preview publishing is enabled; otherwise the
			// descriptor carries no preview flag.
			jsonPayloadObj.put("isPreview", previewMode);
			
			if(BooleanUtils.isTrue(previewMode)) { // map groups and users only in case of preview
				
				// The suffix keeps preview apps separate from the regular app. For example,
				// external id "abc" becomes "abc_preview" and the name gets the same suffix.
				appName = appName + "_preview";
				externalId = externalId +"_preview";
				
				// A null target list adds no policy map; an empty list adds an empty set.
				if(context.getClientPublishContext().getTargetGroups() != null) {
					
					Set<ClientAppPlatformPolicyGroupInfo> appPlatformGroups = new HashSet<ClientAppPlatformPolicyGroupInfo>();
					for(ClientTargetInfo clientTargetInfo : context.getClientPublishContext().getTargetGroups()) {
						// Each target group is mapped by id with the flag true.
						appPlatformGroups.add(new ClientAppPlatformPolicyGroupInfo(clientTargetInfo.getId(), Boolean.valueOf(true), null));
					}
					info.put("mgmtAppPlatformPolicyGroupMaps", appPlatformGroups);
				}
				
				if(context.getClientPublishContext().getTargetUsers() != null) {
					
					Set<ClientAppPlatformPolicyUserInfo> appPlatformUsers = new HashSet<ClientAppPlatformPolicyUserInfo>();
					for(ClientTargetInfo clientTargetInfo : context.getClientPublishContext().getTargetUsers()) {
						// User targets carry id, name and email, while group targets above carry
						// only the id.
						ClientTargetUserInfo clientTargetUserInfo = new ClientTargetUserInfo(clientTargetInfo.getId(), clientTargetInfo.getName(), clientTargetInfo.getEmail());
						appPlatformUsers.add(new ClientAppPlatformPolicyUserInfo(clientTargetUserInfo, Boolean.valueOf(true), null));
					}
					info.put("mgmtAppPlatformPolicyUserMaps", appPlatformUsers);		
				}
			}
		}

		// Writes the map at index 0, so the array always holds exactly this one platform entry.
		platformInfo.put(0, info);
		jsonPayloadObj.put("name", appName);
		jsonPayloadObj.put("externalId", externalId);
		jsonPayloadObj.put("mgmtAppPlatformMaps", platformInfo);

		return JSONObject.valueToString(jsonPayloadObj);
	}


	/**
	 * Builds the zip in memory. Its layout is "<platform>/" and "<platform>/<version>/", with the
	 * binary under the version folder. When preview publishing is enabled, it also adds
	 * "metadata/thumbnail/<icon>" and "metadata/screenshot/<each shot>". Any exception, including
	 * one rethrown by createArtifactZipEntry, is logged and turns into null.
	 */
	private ByteArrayOutputStream getZipPayload(String emmPlatformName, JSONObject clientInfo) {

		try{

			String contentUrl = "";	
			ByteArrayOutputStream serviceConfigStream = new ByteArrayOutputStream();	
			ZipOutputStream zipStream = new ZipOutputStream(serviceConfigStream);
			// Directory entries end in "/" and have no content; starting the next entry closes the
			// previous one.
			zipStream.putNextEntry(new ZipEntry(emmPlatformName + "/"));
			zipStream.putNextEntry(new ZipEntry(emmPlatformName + "/" + version + "/"));

			// When preview publishing is disabled, a binary download failure throws and aborts the
			// whole zip. In the preview branch, each artifact goes through createArtifactZipEntry,
			// which logs failures and rethrows them, so the whole zip is aborted as well.
			if (!ServicesHelper.isEMMPublishAsPreviewEnabled()) {

				// Non-preview metadata holds the binary's download link directly under "_links";
				// the preview metadata below nests it under "content".
				contentUrl = clientInfo.getJSONObject("_links").getJSONObject("content").getString("href");
				String versionZipEntryPath = emmPlatformName + "/" + version + "/" + clientInfo.getString("name");
				zipStream.putNextEntry(new ZipEntry(versionZipEntryPath));
				byte[] clientBinaryContent = waasAPIHelper.getClientBinaryBytes(context.getSessionState(), context.getProjectId(), contentUrl);
				// The whole binary is buffered in memory before it is written.
				zipStream.write(clientBinaryContent);
				zipStream.closeEntry();

			} else {

				// Each artifact is optional; a missing key simply leaves that artifact out of the
				// zip.
				JSONObject binaryObj = clientInfo.has("content") ? clientInfo.getJSONObject("content") : null;
				if (binaryObj != null) {
					contentUrl = binaryObj.getJSONObject("_links").getJSONObject("content").getString("href");
					createArtifactZipEntry(zipStream, contentUrl, emmPlatformName + "/" + version + "/" + binaryObj.getString("name"));
				}

				JSONObject appIconObj = clientInfo.has("appIcon") ? clientInfo.getJSONObject("appIcon") : null;
				if (appIconObj != null) {
					
					contentUrl = appIconObj.getJSONObject("_links").getJSONObject("content").getString("href");
					
					zipStream.putNextEntry(new ZipEntry(emmPlatformName + "/" + version + "/" + "metadata" + "/"));
					zipStream.putNextEntry(new ZipEntry(emmPlatformName + "/" + version + "/" + "metadata" + "/" + "thumbnail" + "/"));
					
					createArtifactZipEntry(zipStream, contentUrl, emmPlatformName + "/" + version + "/" + "metadata" + "/" + "thumbnail" + "/" + appIconObj.getString("name"));
				} else {
					
					// The metadata folder is created even when there is no icon, so the screenshot
					// folder below always has a parent entry.
					zipStream.putNextEntry(new ZipEntry(emmPlatformName + "/" + version + "/" + "metadata" + "/"));
					
				}

				JSONArray scrnShotsArray = clientInfo.has("screenShots") ? clientInfo.getJSONArray("screenShots") : null;
				if (scrnShotsArray != null) {
					
					zipStream.putNextEntry(new ZipEntry(emmPlatformName + "/" + version + "/" + "metadata" + "/" + "screenshot" + "/"));

					for (int conter = 0; conter < scrnShotsArray.length(); conter++) {
						// The cast throws ClassCastException for a non-object element, which
						// aborts the zip.
						JSONObject scrnObj = (JSONObject) scrnShotsArray.get(conter);
						if (scrnObj != null) {
							contentUrl = scrnObj.getJSONObject("_links").getJSONObject("content").getString("href");
							createArtifactZipEntry(zipStream, contentUrl, emmPlatformName + "/" + version + "/" + "metadata" + "/" + "screenshot" + "/" + scrnObj.getString("name"));
						}
					}
				}
			}

			// Closing writes the zip's central directory, so the returned buffer holds a complete
			// archive only after this call.
			zipStream.close();
			return serviceConfigStream;
		}
		catch(Exception e) {

			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "Failed to create Zip Payload for Client Binary of Platform [" + clientInfo.getString("platform") + "] , Version [" + clientInfo.getString("version") + "]", logger, Level.ERROR, context.getSessionState(), e);
		}

		return null;
	}

	/**
	 * Writes one artifact entry. Download or write errors are logged and rethrown as an
	 * IllegalStateException, so the caller aborts the zip.
	 */
	private void createArtifactZipEntry(ZipOutputStream zipStream, String contentUrl, String filePath) {

		try {
			zipStream.putNextEntry(new ZipEntry(filePath));
			// Each artifact is downloaded in full before it is written into the open entry.
			byte[] clientArtifactContent = waasAPIHelper.getClientBinaryBytes(context.getSessionState(), context.getProjectId(), contentUrl);
			zipStream.write(clientArtifactContent);
			zipStream.closeEntry();
		} catch (IOException e) {

			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "IOException occured while create Zip Entry for Client Artifact name [" + filePath + "] for url [" + contentUrl + "]", logger, Level.ERROR, context.getSessionState(), e);
			throw new IllegalStateException(e);
		} catch (Exception e) {

			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "Exception occured while create Zip Entry for Client Artifact name [" + filePath + "] for url [" + contentUrl + "]", logger, Level.ERROR, context.getSessionState(), e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean checkAndUpdateLock(Boolean publishConfirmed, Boolean releaseLock, Boolean isSuccess) throws ClientProtocolException, IllegalStateException, IOException {
		return true;
	}
}

/*
 * Holds the state of one publish or unpublish operation across requests: identifiers, session
 * state, environment URLs, the step index and per-step flags, and the service lists gathered along
 * the way. The constructors assign a fresh random operation id and resolve the environment's host
 * name or GUID and base URLs from the account's environments. The first two constructors also size
 * the skip list to one entry per step index. next() moves the step index; for native client
 * publishes it also moves the platform cursor in ClientPublishContext, and getTotalSteps and
 * isLastStep read the same step count. Callers record step results, logs and timing through
 * setters, and responses are built from them.
 */
package com.wellato.mbaas.portal.entity;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.ClientPlatform;
import com.wellato.mbaas.portal.util.ClientPublishManager;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * This class contains context (user session data, publish operation steps, logs, and the like) with
 * regard to a publish operation.
 *
 */
public class PublishOperationContext {

	/**
	 * Base URLs of the environment, filled by populateTenantUrls with trailing slashes removed;
	 * each stays null if the environment or its base_urls entry cannot be found.
	 */
	private String messagingUrl;
	private String syncUrl;
	private String integrationUrl;
	private String emmUrl;

	/**
	 * A random UUID set by each constructor; PublishOperationResponse reports it as publish_id.
	 */
	private String publishOperationId;

	private SessionState sessionState;
	private String workspaceId;
	private String projectId;
	private String appInstanceId;

	private String environmentHostname;
	private String environmentGuid;

	/**
	 * Zero-based index into the step sequence, advanced by next() and moved back by
	 * decrementStepCount.
	 */
	private int currentStep;
	private boolean currentStepDone;
	/**
	 * Nullable, so an unset time stays null in the current_step_done_time response field.
	 */
	private Long currentStepDoneTime;
	private String nextStepType;
	private boolean currentStepSuccess;
	private boolean ignoreCurrentStepFailure;
	private String ignoreCurrentStepFailureMessage;
	private boolean cancelStepInProgress;

	/**
	 * Last step index of a native client publish, not a count: the client publish steps times the
	 * platforms, minus one. With 3 steps and 2 platforms it is 5.
	 */
	private int clientStepCount;
	private boolean isUnpublish;
	private String serviceGuid;
	/**
	 * Kept in a TreeSet, so duplicate names collapse and iteration follows natural string order.
	 */
	private TreeSet<String> serviceNames = new TreeSet<String>();

	/**
	 * Collects the summary messages added through addSuccessLog and addFailureLog.
	 */
	private PublishMetadata publishMetadata = new PublishMetadata();
	private HttpSession httpSession;
	private boolean syncBackup;
	private JSONObject profile;
	private boolean serverSidePublish;
	private boolean manualPublishEnvironment;

	// whether the server war is to be downloaded
	private boolean downloadServerWar;

	// to keep track of the steps to skip
	private List<Boolean> skipSteps = new LinkedList<Boolean>();

	private static Logger logger = Logger.getLogger(PublishOperationContext.class);

	/**
	 * ArrayLists for runtime service types
	 */
	private ArrayList<String> identityServices = new ArrayList<String>();
	private ArrayList<String> integrationServices = new ArrayList<String>();
	private ArrayList<String> messagingServices = new ArrayList<String>();
	private ArrayList<String> objectServices = new ArrayList<String>();

	/**
	 * Sync and web app services. Null if not set.
	 */
	private JSONObject syncService = null;
	private JSONObject webAppService = null;

	/**
	 * ClientPublishContext for capturing various things that happen during
	 * client publish.
	 */
	private ClientPublishContext clientPublishContext;

	/**
	 * The set of steps for this operation
	 */
	private List<PublishHelper.Step> steps;
	private String busyFeature;

	/**
	 * Helper to store all the helper methods for accounts APIs
	 */
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();

	/**
	 * Native client publish: serverSidePublish stays false, so isNativeClientPublish holds
	 * whenever a client publish context is passed. steps is not set here, and getTotalSteps uses
	 * clientStepCount instead.
	 */
	public PublishOperationContext(HttpSession httpSession, String workspaceId, String projectId, String environmentGuid, String claimsToken,
			String workspaceBaseUrl, ClientPublishContext clientPublishContext) {
		this.httpSession = httpSession;
		this.clientPublishContext = clientPublishContext;
		this.serverSidePublish = false;
		this.workspaceId = workspaceId;
		this.projectId = projectId;
		this.environmentGuid = environmentGuid;
		this.environmentHostname = getEnvironmentHostName();
		this.publishOperationId = UUID.randomUUID().toString();
		this.currentStep = 0;
		this.isUnpublish = false;
		this.sessionState = new SessionState();
		this.sessionState.setTenantContext(new TenantContext());
		this.sessionState.setClaimsToken(claimsToken);
		this.sessionState.setWorkspaceURL(workspaceBaseUrl);

		// Must be computed before the loop below, which adds clientStepCount + 1 false entries,
		// one per step index.
		this.clientStepCount = ClientPublishManager.clientPublishSteps.length * this.clientPublishContext.getNumberOfPlatforms() - 1;
		populateTenantUrls();

		// No step is skipped by default
		for (int i = 0; i <= this.clientStepCount; i++) {
			this.skipSteps.add(false);
		}
	}

	/**
	 * Server-side publish or unpublish built from a web request, with the session and its
	 * SessionState taken from the request. For webClientVersionToPublish, a blank value or
	 * "Remove" registers the web phone platform with no version and the third ClientAssetInfo flag
	 * true. "Skip" leaves clientPublishContext null, so isWebClientPublish is false. Any other
	 * value is published as that version.
	 */
	public PublishOperationContext(HttpServletRequest request, String workspaceId, String projectId, String appInstanceId,
			String environmentGuid, boolean isUnpublish, boolean syncBackupOnUnpublish, JSONObject storedProfile, String webClientVersionToPublish) {

		this.workspaceId = workspaceId;
		this.projectId = projectId;
		this.httpSession = request.getSession();
		this.appInstanceId = appInstanceId;
		this.syncBackup = syncBackupOnUnpublish;
		this.profile = storedProfile;
		this.serverSidePublish = true;

		if(StringUtils.isBlank(webClientVersionToPublish) || webClientVersionToPublish.equals("Remove")) {
			Map<String, ClientAssetInfo> clientUploadInfo = new HashMap<String, ClientAssetInfo>();
			clientUploadInfo.put(StringUtils.lowerCase(ClientPlatform.WEB_PHONE.name()), new ClientAssetInfo(null, false, true));
			this.clientPublishContext = new ClientPublishContext(clientUploadInfo);
		} else if(!webClientVersionToPublish.equals("Skip")) {
			Map<String, ClientAssetInfo> clientUploadInfo = new HashMap<String, ClientAssetInfo>();
			clientUploadInfo.put(StringUtils.lowerCase(ClientPlatform.WEB_PHONE.name()), new ClientAssetInfo(webClientVersionToPublish, false, false));
			this.clientPublishContext = new ClientPublishContext(clientUploadInfo);
		}

		// Must be set before any setDownloadServerWar call, which rejects true when this is false.
		this.manualPublishEnvironment = accountsAPIHelper.isManualPublishEnvironment(environmentGuid, httpSession);
		this.publishOperationId = UUID.randomUUID().toString();
		// Session state and environmentGuid must be in place before the host name and URL lookups,
		// which query environments with sessionState and pick the result by environmentGuid.
		this.sessionState = ServicesHelper.fillSessionState(this.httpSession);
		this.environmentGuid = environmentGuid;
		this.sessionState.setEnvironmentGuid(environmentGuid);
		this.environmentHostname = getEnvironmentHostName();
		populateTenantUrls();
		this.currentStep = 0;
		this.isUnpublish = isUnpublish;
		this.serviceGuid = null;
		// PublishHelper builds the step list for the operation type; steps must be set by the time
		// it returns, because its size is read right after.
		if (isUnpublish) {
			PublishHelper.initializeUnpublishSteps(this);
		} else {
			PublishHelper.initializePublishSteps(this);
		}

		// No step is skipped by default
		int totalSteps = this.steps.size() - 1;
		// One false entry per step index, from 0 through steps.size() - 1.
		for (int i = 0; i <= totalSteps; i++) {
			this.skipSteps.add(false);
		}
	}

	/**
	 * This constructor is for services which require a server side publish and is called from
	 * non-webservice contexts
	 */
	public PublishOperationContext(SessionState sessionState, String projectId, HttpSession session, String appInstanceId, String environmentHostName) {

		this.workspaceId = sessionState.getWorkspaceId();
		this.projectId = projectId;
		this.httpSession = session;
		this.environmentHostname = environmentHostName;
		this.serverSidePublish = true;
		this.appInstanceId = appInstanceId;
		this.publishOperationId = UUID.randomUUID().toString();

		if (isUnpublish) {
			PublishHelper.initializeUnpublishSteps(this);
		} else {
			PublishHelper.initializePublishSteps(this);
		}

		// The environment lookup below queries with this sessionState.
		this.sessionState = sessionState;

		try {
			// Takes the environment_guid of the environment whose host_name equals the given host
			// name. If none matches, environmentGuid stays null and populateTenantUrls logs it as
			// not found. Any exception is logged and leaves the GUID and URLs unset.
			Map<String, JSONObject> environments = accountsAPIHelper.getEnvironments(sessionState, projectId);
			for (Map.Entry<String, JSONObject> e : environments.entrySet()) {
				JSONObject value = e.getValue();
				String host_name = value.getString("host_name");
				if (environmentHostName.equals(host_name)) {
					environmentGuid = value.getString("environment_guid");
					break;
				}
			}

			this.sessionState.setEnvironmentGuid(environmentGuid);
			populateTenantUrls();
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Unable to locate environment - " + environmentHostName, logger, Level.ERROR, sessionState, e);
		}
	}

	public List<PublishHelper.Step> getSteps() {
		return this.steps;
	}

	public void setSteps(List<PublishHelper.Step> steps) {
		this.steps = steps;
	}

	/**
	 * The two client publish kinds differ only by serverSidePublish: the first constructor gives
	 * native, and the second gives web unless the web client was skipped.
	 */
	public boolean isNativeClientPublish() {
		return (this.clientPublishContext != null && !isServerSidePublish());
	}

	public boolean isWebClientPublish() {
		return (this.clientPublishContext != null && isServerSidePublish());
	}

	public boolean isServerSidePublish() {
		return this.serverSidePublish;
	}

	public ClientPublishContext getClientPublishContext() {
		return this.clientPublishContext;
	}

	public void setClientPublishContext(ClientPublishContext clientPublishContext) {
		this.clientPublishContext = clientPublishContext;
	}

	public String getServiceGuid() {
		return serviceGuid;
	}

	public void setServiceGuid(String serviceGuid) {
		this.serviceGuid = serviceGuid;
	}

	public PublishMetadata getPublishMetadata() {
		return publishMetadata;
	}

	public void setPublishMetadata(PublishMetadata publishMetadata) {
		this.publishMetadata = publishMetadata;
	}

	public boolean isUnpublish() {
		return isUnpublish;
	}

	public void setUnpublish(boolean isUnpublish) {
		this.isUnpublish = isUnpublish;
	}

	public HttpSession getHttpSession() {
		return this.httpSession;
	}

	/**
	 * Moves the step index back by one; nothing here stops it going below zero.
	 */
	public void decrementStepCount() {
		this.currentStep--;
	}

	/**
	 * Returns the live list, so changes made through it change this context's list.
	 */
	public List<Boolean> getStepsToSkip() {
		return this.skipSteps;
	}

	public void addSuccessLog(String message, String detailedMessage) {
		addLog(message, detailedMessage, true);
	}

	public void addFailureLog(String message, String detailedMessage) {
		addLog(message, detailedMessage, false);
	}

	/**
	 * Null or empty messages are dropped together with their detailed message; blank but non-empty
	 * ones, such as a single space, are kept.
	 */
	private void addLog(String message, String detailedMessage, Boolean success) {
		if (message != null && !("".equals(message))) {
			publishMetadata.addSummaryMessage(message, detailedMessage, success);
		}
	}

	public int getCurrentStep() {
		return currentStep;
	}

	/**
	 * Move to next logical step.
	 */
	public void next() {
		// Non-native operations step linearly. In a native client publish the first
		// numberOfPlatforms indices are upload steps, one per platform, and the platform cursor in
		// ClientPublishContext moves with the index.
		if (!isNativeClientPublish()) {
			currentStep++;
		} else if (isLastStepNativeClientUploadStep()) {
			this.clientPublishContext.reset();
			moveCurrentStepUntilUploadedNativeClientFound();
		} else if (isCurrentStepNativeClientUploadStep()) {
			this.clientPublishContext.next();
			currentStep++;
		} else {
			// Past the upload steps, the cursor moves to the next platform, and platforms to be
			// deleted are passed over before the index moves.
			this.clientPublishContext.next();
			moveCurrentStepUntilUploadedNativeClientFound();
		}
	}

	/**
	 * For each platform that is to be deleted, both the platform cursor and the step index move
	 * forward. The step index then moves once more unless the current platform is the last one to
	 * be processed, or while it is still on the last upload step (a single platform), whose next
	 * step is the first wrap step.
	 */
	private void moveCurrentStepUntilUploadedNativeClientFound() {
		while (clientPublishContext.isCurrentPlatformToBeDeleted()) {
			this.clientPublishContext.next();
			currentStep++;
		}
		if (!this.clientPublishContext.isLastPlatformToBeProcessed() || isLastStepNativeClientUploadStep()) {
			currentStep++;
		}
	}

	private boolean isCurrentStepNativeClientUploadStep() {
		// Upload steps occupy indices 0 through numberOfPlatforms - 1.
		return currentStep <= this.clientPublishContext.getNumberOfPlatforms() - 1;
	}

	private boolean isLastStepNativeClientUploadStep() {
		return currentStep == this.clientPublishContext.getNumberOfPlatforms() - 1;
	}

	public boolean isLastStep() {
		// getTotalSteps returns the last index, so with 5 steps this becomes true at index 4 and
		// stays true past it.
		return currentStep >= getTotalSteps();
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentHostname = environmentName;
	}

	public String getWorkspaceId() {
		return this.workspaceId;
	}

	public String getProjectId() {
		return this.projectId;
	}

	public String getEnvironmentName() {
		return this.environmentHostname;
	}

	public String getPublishOperationId() {
		return publishOperationId;
	}

	public void setPublishOperationId(String publishOperationId) {
		this.publishOperationId = publishOperationId;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public void setSessionState(SessionState sessionState) {
		this.sessionState = sessionState;
	}

	public String getAppInstanceId() {
		return appInstanceId;
	}

	public void setAppInstanceId(String appInstanceId) {
		this.appInstanceId = appInstanceId;
	}

	public String getMessagingUrl() {
		return this.messagingUrl;
	}

	public String getSyncUrl() {
		return this.syncUrl;
	}

	public String getEmmUrl() {
		return this.emmUrl;
	}

	public String getIntegrationUrl() {
		return this.integrationUrl;
	}

	/**
	 * Returns the last zero-based step index rather than a count: a list of 5 server-side steps
	 * gives 4. For non-native operations, steps must already be set.
	 */
	public int getTotalSteps() {
		if (isNativeClientPublish()) {
			return this.clientStepCount;
		} else {
			return this.steps.size() - 1;
		}
	}

	public String getEnvironmentGuid() {
		return environmentGuid;
	}

	public void setEnvironmentGuid(String environmentGuid) {
		this.environmentGuid = environmentGuid;
	}

	public TreeSet<String> getServiceNames() {
		return serviceNames;
	}

	/**
	 * These lists start empty and are filled through the returned references.
	 */
	public ArrayList<String> getIdentityServices() {
		return this.identityServices;
	}

	public ArrayList<String> getIntegrationServices() {
		return this.integrationServices;
	}

	public ArrayList<String> getMessagingServices() {
		return this.messagingServices;
	}

	public ArrayList<String> getObjectServices() {
		return this.objectServices;
	}

	public JSONObject getSyncService() {
		return this.syncService;
	}

	public void setSyncService(JSONObject syncService) {
		this.syncService = syncService;
	}

	public JSONObject getWebAppService() {
		return this.webAppService;
	}

	public void setWebAppService(JSONObject webAppService) {
		this.webAppService = webAppService;
	}

	/**
	 * Load the environment's base URLs
	 */
	private void populateTenantUrls() {
		JSONObject environment = null;
		try {
			// Lookup failures and a missing environment are only logged; the URL fields keep their
			// earlier values, which are null on a new context.
			Map<String, JSONObject> environmentsMap = accountsAPIHelper.getEnvironments(this.httpSession, sessionState);
			environment = environmentsMap.get(environmentGuid);
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Unable to locate environment - " + environmentGuid, logger, Level.ERROR, sessionState, e);
		}
		if (environment == null) {
			PortalLoggerUtil.log(projectId, "Unable to locate environment - " + environmentGuid, logger, Level.ERROR, sessionState);
			return;
		}

		// Without a base_urls object no URL is set; each key is read through getUrl, so absent
		// keys give null.
		if (environment.has("base_urls")) {
			JSONObject urlArray = environment.getJSONObject("base_urls");
			this.syncUrl = getUrl(urlArray, "sync");
			this.messagingUrl = getUrl(urlArray, "kpns");
			this.integrationUrl = getUrl(urlArray, "server");
			this.emmUrl = getUrl(urlArray, "emm");
		}

	}

	private String getEnvironmentHostName() {
		JSONObject environment = null;
		try {
			Map<String, JSONObject> environmentsMap = accountsAPIHelper.getEnvironments(this.httpSession, sessionState);
			environment = environmentsMap.get(environmentGuid);

		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Unable to locate environment - " + environmentGuid, logger, Level.ERROR, sessionState, e);
		}
		if (environment == null) {
			PortalLoggerUtil.log(projectId, "Unable to locate environment - " + environmentGuid, logger, Level.ERROR, sessionState);
			return null;
		}
		// org.json get throws JSONException if host_name is absent, and the cast fails if the
		// value is not a string.
		return (String) environment.get("host_name");
	}

	/**
	 * Read a URL and return
	 */
	public static String getUrl(JSONObject urlArray, String key) {
		String value = null;
		// Returns null when the key is absent, and a blank value comes back unchanged. stripEnd
		// removes every trailing slash, so "abc//" becomes "abc".
		if (urlArray.has(key)) {
			value = urlArray.getString(key);
			if (StringUtils.isNotBlank(value)) {
				value = StringUtils.stripEnd(value, "/");
			}
		}

		return value;
	}

	public boolean isSyncBackup() {
		return syncBackup;
	}

	public JSONObject getProfile() {
		return profile;
	}

	public void setProfile(JSONObject profile) {
		this.profile = profile;
	}

	public boolean isManualPublishEnvironment() {
		return manualPublishEnvironment;
	}

	public void setManualPublishEnvironment(boolean manualPublishEnvironment) {
		this.manualPublishEnvironment = manualPublishEnvironment;
	}

	public boolean isDownloadServerWar() {
		return downloadServerWar;
	}

	public String getBusyFeature() {
		return busyFeature;
	}

	public void setBusyFeature(String busyFeature) {
		this.busyFeature = busyFeature;
	}

	/**
	 * @param downloadServerWar
	 *            : whether to download server war or not.
	 * @throws Exception
	 *             if the environment is not manual publish and server war
	 *             download set to true.
	 */
	public void setDownloadServerWar(boolean downloadServerWar) throws Exception {

		// Turning the download off is always accepted; turning it on requires a manual publish
		// environment. Only the request constructor looks that flag up, so with the other
		// constructors it stays false until setManualPublishEnvironment is called.
		if (!isManualPublishEnvironment() && downloadServerWar) {
			throw new CustomException("Invalid data - Cannot download server war when the environment is enabled for auto publish ", 0);
		}
		this.downloadServerWar = downloadServerWar;
	}

	public boolean isCurrentStepDone() {
		return currentStepDone;
	}

	public void setCurrentStepDone(boolean currentStepDone) {
		this.currentStepDone = currentStepDone;
	}

	public Long getCurrentStepDoneTime() {
		return currentStepDoneTime;
	}

	public void setCurrentStepDoneTime(Long currentStepDoneTime) {
		this.currentStepDoneTime = currentStepDoneTime;
	}

	public String getNextStepType() {
		return nextStepType;
	}

	public void setNextStepType(String nextStepType) {
		this.nextStepType = nextStepType;
	}

	public boolean isIgnoreCurrentStepFailure() {
		return ignoreCurrentStepFailure;
	}

	public void setIgnoreCurrentStepFailure(boolean ignoreCurrentStepFailure) {
		this.ignoreCurrentStepFailure = ignoreCurrentStepFailure;
	}

	public String getIgnoreCurrentStepFailureMessage() {
		return ignoreCurrentStepFailureMessage;
	}

	public void setIgnoreCurrentStepFailureMessage(String ignoreCurrentStepFailureMessage) {
		this.ignoreCurrentStepFailureMessage = ignoreCurrentStepFailureMessage;
	}

	public boolean isCurrentStepSuccess() {
		return currentStepSuccess;
	}

	public void setCurrentStepSuccess(boolean currentStepSuccess) {
		this.currentStepSuccess = currentStepSuccess;
	}

	public boolean isCancelStepInProgress() {
		return cancelStepInProgress;
	}

	public void setCancelStepInProgress(boolean cancelStepInProgress) {
		this.cancelStepInProgress = cancelStepInProgress;
	}

}

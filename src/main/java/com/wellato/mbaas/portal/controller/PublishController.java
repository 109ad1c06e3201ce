package com.wellato.mbaas.portal.controller;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.entity.ClientAssetInfo;
import com.wellato.mbaas.portal.entity.ClientPublishContext;
import com.wellato.mbaas.portal.entity.ClientTargetInfo;
import com.wellato.mbaas.portal.entity.ClientTargetResponse;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.entity.PublishOperationResponse;
import com.wellato.mbaas.portal.entity.PublishOverallStatus;
import com.wellato.mbaas.portal.helper.AppGenerationHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.helper.ReconfigurationHelper;
import com.wellato.mbaas.portal.publish.operations.AbstractOperation;
import com.wellato.mbaas.portal.publish.operations.ServicePublishOperation;
import com.wellato.mbaas.portal.publish.operations.ValidationOperation;
import com.wellato.mbaas.portal.util.ClientPlatform;
import com.wellato.mbaas.portal.util.ClientPublishManager;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every mapping below is relative to this base path, and each handler binds the projectId segment
 * to its own parameter name, mostly appBaseId.
 */
@Controller
@RequestMapping(value = "/projects/{projectId}/environments")
public class PublishController {
	private static  Logger			logger	= Logger.getLogger(PublishController.class);
	/**
	 * The helpers are created once for each controller instance and shared by all requests that
	 * instance handles, so they must not keep per-request state.
	 */
	private AuthAPIHelper						authAPIHelper					= new AuthAPIHelper();
	private PublishHelper						publishHelper					= new PublishHelper();
	private AccountsAPIHelper					accountsAPIHelper				= new AccountsAPIHelper();
	private ServicesHelper 						servicesHelper					= new ServicesHelper();
	private ReconfigurationHelper				reconfigurationHelper			= new ReconfigurationHelper();
	/**
	 * The value is in milliseconds and is compared with a step's wall-clock time in
	 * executeOperation. 45000 ms is 45 seconds, and a step that takes longer only produces a WARN
	 * log; its answer is unchanged.
	 */
	private static long PUBLISH_CALL_THRESHOLD = 45000;

	/**
	 * Performs no page rendering: it only checks that the session carries an account id, logs if
	 * it does not, and always redirects.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView loadPublishPage(@PathVariable("projectId") String appBaseId, HttpServletRequest httpServletRequest) {
		HttpSession session = httpServletRequest.getSession();
		SessionState sessionState = (SessionState) session.getAttribute("sessionStateObj");
		if (sessionState == null) {
			// The session state is rebuilt only when the session has none, so that the log call
			// below has one to report with.
			sessionState = ServicesHelper.fillSessionState(httpServletRequest);
		}
		String accountId = (String) session.getAttribute("account_guid");
		// A missing account id is only logged; the request still goes on to the redirect.
		if (accountId == null) {
			PortalLoggerUtil.log(appBaseId, "Account Id is NULL after Successful Login", logger, Level.ERROR, sessionState);
		}

		// The Spring "redirect:" prefix makes the response redirect the browser to the application
		// root.
		ModelAndView modelAndView = new ModelAndView("redirect:/");
		return modelAndView;
	}

	/**
	 * Fetches the account's environments, narrows them to those offering the requested feature,
	 * asks PublishHelper for this app's status in each one and returns the statuses sorted.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/list")
	public ResponseEntity<List<PublishOverallStatus>> getEnvironments(
			@PathVariable("projectId") String appBaseId, 
			@RequestParam(value = "feature", required = false) String feature,
			HttpServletRequest httpServletRequest) 
	{
		// Unlike loadPublishPage, this always rebuilds the session state from the request rather
		// than reading the cached session attribute.
		SessionState sessionState = ServicesHelper.fillSessionState(httpServletRequest);
		HttpSession session = httpServletRequest.getSession();

		String accountId = (String) session.getAttribute("account_guid");
		// As in the other handlers, a missing account id is logged and the request continues.
		if (accountId == null) {
			PortalLoggerUtil.log(appBaseId, "Account Id is NULL after Successful Login", logger, Level.ERROR, sessionState);
		}
		try {
			Map<String, JSONObject> environments = accountsAPIHelper.getEnvironments(session, sessionState);
			// The call reassigns the map: a blank feature returns the same map, and any other
			// value returns a new map keyed by environment_guid.
			environments = this.filterEnvironmentsByFeature(environments, feature);
			ArrayList<PublishOverallStatus> environmentStatusList = publishHelper.getAppStatus(sessionState, appBaseId, environments, feature);
			// The list is sorted in place by the natural ordering that PublishOverallStatus
			// defines.
			Collections.sort(environmentStatusList);
			return new ResponseEntity<List<PublishOverallStatus>>(environmentStatusList, HttpStatus.OK);
		} catch (Exception e) {
			PortalLoggerUtil.log(appBaseId, "Exception while fetching Environment Information", logger, Level.ERROR, sessionState, e);
		}
		// This is reached only after an exception, so the client gets an empty list with status
		// 200 rather than an error code.
		return new ResponseEntity<List<PublishOverallStatus>>(new ArrayList<PublishOverallStatus>(), HttpStatus.OK);
		
	}
	
	/**
	 * Keeps an environment when any entry in its "features" array matches the requested feature
	 * and is not in the provision_failed state. A blank feature string returns the input
	 * unchanged.
	 */
	private Map<String, JSONObject> filterEnvironmentsByFeature(Map<String, JSONObject> environments, String featureString) {
		if(StringUtils.isBlank(featureString)){
			return environments;
		}
		Map<String, JSONObject> environmentsWithFeature = new HashMap<String, JSONObject>();
		// Only the map's values are walked; the result is re-keyed from each environment's own
		// environment_guid field.
		Iterator<JSONObject> envIter = environments.values().iterator();
		JSONObject featureObject;
		JSONObject environment;
		while(envIter.hasNext()) {
			environment = envIter.next();
			// In org.json, getJSONArray throws when "features" is absent or not an array. The
			// exception leaves this method, and in getEnvironments it ends up in the catch that
			// returns an empty list.
			JSONArray features = environment.getJSONArray("features");
			for(int index = 0; index < features.length(); index++) {
				featureObject = features.getJSONObject(index);
				// An entry with a missing or JSON-null name or status cannot match and is skipped.
				if(featureObject.isNull("name") || featureObject.isNull("status")) {
					continue;
				}
				// Only the entry's name and status are lowercased; featureString is compared
				// exactly as it was passed.
				String name = featureObject.getString("name").toLowerCase();
				String status = featureObject.getString("status").toLowerCase();
				// Example: featureString "emm" and the entry {name:"EMM", status:"provisioned"}
				// give name "emm", which matches and is not provision_failed, so the environment
				// is kept.
				if(name.equals(featureString) && !status.equals("provision_failed")) {
					String envKey = (String) environment.get("environment_guid");
					// When several entries of one environment match, the same key is written again
					// with the same object, so each environment appears once.
					environmentsWithFeature.put(envKey, environment);
				} else if((featureString.equals("sync") || featureString.equals("server")) && name.equals("mftrial") && !status.equals("provision_failed")) {
					String envKey = (String) environment.get("environment_guid");
					environmentsWithFeature.put(envKey, environment);
				}
			}
		}
		return environmentsWithFeature;
	}

	/**
	 * Looks up one environment by its guid and returns the app's status there, using the EMM
	 * status computation when the feature is "emm".
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/{environmentGuid}/status")
	public ResponseEntity<PublishOverallStatus> getEnvironmentStatus(
			@PathVariable("projectId") String appBaseId, 
			@PathVariable("environmentGuid") String environmentGuid,
			@RequestParam(value = "feature", required = false) String feature,
			HttpServletRequest httpServletRequest) 
	{
		SessionState sessionState = ServicesHelper.fillSessionState(httpServletRequest);
		HttpSession session = httpServletRequest.getSession();
		String accountId = (String) session.getAttribute("account_guid");
		if (accountId == null) {
			PortalLoggerUtil.log(appBaseId, "Account Id is NULL after Successful Login", logger, Level.ERROR, sessionState);
		}
		PublishOverallStatus environmentStatus;
		try {
			environmentStatus = null;
			Map<String, JSONObject> environments = accountsAPIHelper.getEnvironments(session, sessionState);
			// A guid the account does not list yields null here, and that null is passed to the
			// status helper as is.
			JSONObject environment = environments.get(environmentGuid);
			// The match is exact and case-sensitive, so "EMM" takes the general status path.
			if(StringUtils.isNotBlank(feature) && feature.equals("emm")) {
				environmentStatus = publishHelper.getEMMAppStatusPerEnvironment(environmentGuid, environment, sessionState, appBaseId);	
			} else {
				environmentStatus = publishHelper.getAppStatusPerEnvironment(environmentGuid, environment, sessionState, appBaseId);
			}
			return new ResponseEntity<PublishOverallStatus>(environmentStatus, HttpStatus.OK);
		} catch (Exception e) {
			PortalLoggerUtil.log(appBaseId, "Exception while fetching Environment Information", logger, Level.ERROR, sessionState, e);
		}
		// Reached only after an exception: the client gets an empty status object with HTTP 200.
		return new ResponseEntity<PublishOverallStatus>(new PublishOverallStatus(), HttpStatus.OK);
	}
	
	/**
	 * Starts a publish and runs its first step. It saves the profile from the body when asked,
	 * decides between a new app instance, an idle existing app and a busy one (aborted or forced),
	 * stores the context in the session, validates, and then runs one operation.
	 */
	@RequestMapping(value = "/{environmentName}/publish", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> publishToEnvironment(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentHostname,
			@RequestBody String payload,
			@RequestParam("environmentId") String environmentGuid,
			@RequestParam(value= "force_start", defaultValue="false") String force_start,
			@RequestParam(value = "save_profile", defaultValue = "true") String save_profile,
			HttpSession httpSession, HttpServletRequest httpServletRequest) 
	{
		// This request id is the tracking id in internal-error messages, while the busy-app
		// message below uses the new publish id instead.
		String requestId = HttpUtil.getRequestId();
		String workspaceId = (String) httpSession.getAttribute("workspaceId");

		JSONObject profileObject = null;
		String webClientVersion=null;
		Boolean syncBackUp = false;
		// The body is parsed into the profile object only when it is present, and that object is
		// later passed into the publish context.
		if (payload != null) {
			profileObject = new JSONObject(payload);
			try {
				// Boolean.valueOf is true only for "true", ignoring case. With the default "true",
				// profiles are saved unless the client sends some other value.
				if(Boolean.valueOf(save_profile)){
					reconfigurationHelper.createOrUpdateAppProfile(profileObject, appBaseId, environmentGuid, httpSession);
					reconfigurationHelper.createOrUpdateSharedServiceProfile(profileObject, appBaseId, environmentGuid, httpSession);
				}
				// In org.json, getJSONObject throws when "appConfiguration" is missing. That lands
				// in the generic catch below and produces the "Failed to save profile" answer.
				JSONObject appConfigurationObj=profileObject.getJSONObject("appConfiguration");
				if (appConfigurationObj.has("webClientVersion"))
					webClientVersion=(String)appConfigurationObj.get("webClientVersion");
				if (appConfigurationObj.has("syncBackUp"))
					syncBackUp=(Boolean)appConfigurationObj.get("syncBackUp");
			} catch (CustomException e) {
				PortalLoggerUtil.log(appBaseId, "Exception while saving profile to workspace. Exception -", logger, Level.ERROR,httpSession, e);
				return getErrorResponse(null, e.getMessage(),false);
			} catch (Exception e) {
				PortalLoggerUtil.log(appBaseId, "Exception while saving profile to workspace. Exception -", logger, Level.ERROR,httpSession, e);
				return getErrorResponse(null, "Failed to save profile to workspace." ,false);
			}
		}
		// The unpublish flag is false here; webClientVersion and syncBackUp stay null and false
		// unless the profile supplied them.
		PublishOperationContext context = servicesHelper.createPublishContext(httpServletRequest, workspaceId, appBaseId, null,
				environmentGuid, false,syncBackUp,profileObject,webClientVersion);
		Appconfiguration appConfig = authAPIHelper.getAppConfig(context.getSessionState(), context.getEnvironmentGuid(), appBaseId);
		// No stored configuration means the app has never been published to this environment.
		// PublishHelper then adjusts the context's steps-to-skip for that case.
		if(appConfig == null) {
			PublishHelper.setStepsToSkip(context, true);
		}
		// A new id is generated for every publish request. It becomes the context's operation id
		// and the key under which the progress is stored in the session.
		String publishId = UUID.randomUUID().toString();
		context.setPublishOperationId(publishId);
		boolean isAppBusy = authAPIHelper.isAppBusy(appConfig);
		try {
			// A first publish gets a fresh random app instance id, because there is no stored one
			// to reuse.
			if(appConfig == null) {
				//create a new app id
				context.setAppInstanceId(UUID.randomUUID().toString());
			} else {
				if(!isAppBusy) {
					context.setAppInstanceId(appConfig.getAppid());
					// The stored config is stamped with the new publish id, and the metadata from
					// the previous publish is loaded with its summary cleared so this run reports
					// only its own results.
					appConfig.setPublishId(publishId);
					//parse the stored publish metadata and reset its summary
					PublishMetadata existingMetadata = PublishMetadata.fromString(appConfig.getPublishMeta());
					existingMetadata.resetSummary();
					context.setPublishMetadata(existingMetadata);
				} else {
					boolean force = Boolean.valueOf(force_start);
					// Without force_start the request stops here. No lock is touched and no
					// context is stored, and the message carries the publish id as its tracking
					// id.
					if(!force) {
						PortalLoggerUtil.log(publishId, appBaseId, "App is busy", logger, Level.ERROR, httpSession);
						return getErrorResponse(context, String.format("Another publish/unpublish is in progress for this app. [ Tracking id - %s ]", publishId), false);
					} else {
						// The context takes the busy operation's publish id only while
						// checkAndUpdateLockEx runs. The new id is restored straight afterwards,
						// so the lock call sees the id recorded in the app config, and all later
						// steps use the new one.
						context.setAppInstanceId(appConfig.getAppid());
						context.setPublishOperationId(appConfig.getPublishId());
						//the app is busy, so try to force-get the lock
						authAPIHelper.checkAndUpdateLockEx(context, false, true, false);
						//reset the transaction id to the new publishId
						context.setPublishOperationId(publishId);
						appConfig.setPublishId(publishId);
						//parse the stored publish metadata and reset its summary
						PublishMetadata existingMetadata = PublishMetadata.fromString(appConfig.getPublishMeta());
						existingMetadata.resetSummary();
						context.setPublishMetadata(existingMetadata);					}
				}
			}
			//before doing anything else update the session progress map and add the operation to the context
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			
			//fetch services associated to the app
			if(appConfig != null) {
				// Service details are fetched only for an app that already exists; a first publish
				// has no associated services to load.
				authAPIHelper.fetchAssociatedServiceDetails(context);
			}
			//validate anything before we start publishing
			PublishOperationResponse responseObj = doValidation(context);
			// A failed validation ends the request with the validator's message. getErrorResponse
			// also adds that message to the context's failure log.
			if(responseObj != null) {
				String errorMessage = responseObj.getMessage();
				return getErrorResponse(context, errorMessage, false);
			}
			// PublishHelper chooses the operation from the context's current step, so the same
			// call runs a different step each time the context advances.
			AbstractOperation<PublishMetadata> operation = PublishHelper.getPublishOperation(context);
			responseObj = executeOperation(httpSession, operation, context);
			//remove the context from the session if this is the last step
			if(context.isLastStep()) {
				// The context is dropped from the session after its last step, so a later continue
				// with this publish id finds nothing.
				httpSession.removeAttribute(context.getPublishOperationId());
			}
			String nextStepType = responseObj.getNextStepType();
			// Only "get" moves to the next step, and any other value such as "poll" keeps the
			// step. Example: if step 2 answers "poll", the current step stays 2 and the next
			// continue runs step 2's operation again.
			if(nextStepType != null && nextStepType.equals("get")) {
				context.next();
			}
			// Progress is written again after advancing, so the session sees the new step number
			// before the client sends its continue request.
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			return getResponse(responseObj, false);
		} catch(Exception e) {
			PortalLoggerUtil.log(publishId, appBaseId, "Failed to publish app to environment [" + environmentGuid + "]", logger, Level.ERROR, httpSession,
					e);
			//remove the context from the session and log a fatal message into database
			try {
				// Cleanup runs in order: drop the session context, record a failure log, then
				// update the lock. A failure inside the cleanup is only logged, and the error
				// answer is still returned.
				httpSession.removeAttribute(context.getPublishOperationId());
				context.addFailureLog("Failed to publish the app", "Unknown error occured while publishing app");
				authAPIHelper.checkAndUpdateLockEx(context, false, context.isLastStep(),false);
			} catch(Exception e1) {
				PortalLoggerUtil.log(publishId, appBaseId, "Failed to release lock for app for environment [" + environmentGuid + "]", logger, Level.ERROR, httpSession,
						e1);
			}
			String errorMessage = ("Failed to publish to environment [" + environmentGuid + "] - " + e.getMessage());
			return getErrorResponse(context, String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, requestId), false);
		}

	}

	/**
	 * Runs the next step of a publish that is already stored in the session. The body is the
	 * answer the client received last, and it is used to detect repeated requests.
	 */
	@RequestMapping(value = "/{environmentGuid}/publish/continue", method = RequestMethod.POST, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> publishToEnvironmentResume(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentGuid") String environmentGuid, HttpSession httpSession, @RequestParam("publishid") String publishId,
			@RequestParam(value = "cancel", defaultValue="false") boolean cancelOperation,
			@RequestBody(required=false) PublishOperationResponse previousStepInformation,
			HttpServletRequest httpServletRequest) 
	{
		String requestId = HttpUtil.getRequestId();
		// The publish id request parameter must match the one the first publish request returned,
		// or no context is found.
		PublishOperationContext context = authAPIHelper.getContextFromSession(httpSession, publishId);
		if(context == null) {
			// A cancel that arrives after the context is gone is answered from the client's own
			// body when one is present; without a body it gets the context-not-found answer.
			if (cancelOperation && previousStepInformation != null) {
				PortalLoggerUtil.log(publishId, appBaseId, "Publish of App Base Id [" + appBaseId + "] to Environment [" + environmentGuid + "] already completed", logger, Level.WARN, httpSession);
				previousStepInformation.setNextStep(false);
				previousStepInformation.setNextStepType("get");
				// The client's own body is returned with nextStep false, which tells the client
				// that the operation is finished.
				return getResponse(previousStepInformation, false);
			}
			//if the publish context (of this publish id) is not present in the session, then           
			//it is an illegal state, log it and return an internal server error
			PortalLoggerUtil.log(publishId, appBaseId, "Failed to Publish App Base Id [" + appBaseId + "] to Environment [" + environmentGuid + "] Context not found for PublishId [" + publishId + "]",
					logger, Level.ERROR, httpSession);
			// The request id, not the publish id, is the tracking id here, and a null context
			// means no failure log is written.
			String errorMessage = String.format("Internal Error. %s [ Tracking id - %s ]", "Failed to publish to environment - context not found", requestId);
			return getErrorResponse(null, errorMessage, false);
		}
		// Skipped steps are answered before the retry and cancel checks, so a cancel that arrives
		// while the current step is flagged to skip still gets the skip answer.
		PublishOperationResponse skipStepResponse = skipOperation(context);
		if(skipStepResponse != null) {
			return getResponse(skipStepResponse, false);
		}
		try {
			// A non-null answer means the request was a repeat or an out-of-order request and has
			// been fully answered without running anything.
			ResponseEntity<PublishOperationResponse> retryResponse = handleRetryPreviousServerSidePublishStepRequest(previousStepInformation, context, requestId,false,cancelOperation);
			if(retryResponse != null) {
				return retryResponse;
			}
			if (cancelOperation) {
				// Cancelling removes the context from the session inside cancelOperation, so no
				// further step can run for this publish id.
				PublishOperationResponse responseObj = cancelOperation(httpSession, context);
				return getResponse(responseObj, context.isUnpublish());
			}
			AbstractOperation<PublishMetadata> operation = PublishHelper.getPublishOperation(context);
			PublishOperationResponse responseObj = executeOperation(httpSession, operation, context);

			// The last-step check runs before the step advance, matching the first publish
			// request.
			if(context.isLastStep()) {
				httpSession.removeAttribute(context.getPublishOperationId());
			}
			String nextStepType = responseObj.getNextStepType();
			if(nextStepType != null && nextStepType.equals("get")) {
				context.next();
			}
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			return getResponse(responseObj, false);
		} catch(Exception e) {
			// The log names the context's environment guid, while the client message below uses
			// the guid from the path.
			PortalLoggerUtil.log(publishId, appBaseId, "Failed to continue publish to environment [" + context.getEnvironmentGuid() + "]", logger, Level.ERROR,
					httpSession, e);
				
			try {
				httpSession.removeAttribute(context.getPublishOperationId());
				context.addFailureLog("Failed to continue publishing app", "Unknown error occured while publishing app");
				authAPIHelper.checkAndUpdateLockEx(context, false, context.isLastStep(),false);
			} catch(Exception e1) {
				PortalLoggerUtil.log(publishId, appBaseId, "Failed to release lock for app for environment [" + environmentGuid + "]", logger, Level.ERROR, httpSession,
						e1);
			}
			String errorMessage = ("Failed to publish to environment [" + environmentGuid + "] - " + e.getMessage());
			return getErrorResponse(context, String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, requestId), false);
		}
	}
	
	/**
	 * This code handles the resume publish/unpublish step request that was originally sent to the 
	 * server and has been received again.
	 * @param previousStepInformation
	 * @param context
	 * @param requestId
	 * @return Returns a valid response if this request has been handled.
	 * returns null if the request has to be processed as a new request.
	 */
	private ResponseEntity<PublishOperationResponse> handleRetryPreviousServerSidePublishStepRequest(
			final PublishOperationResponse previousStepInformation, final PublishOperationContext context, String requestId,
			boolean unPublishFlag,final boolean cancelOperation)
	{
		// Without a body there is nothing to compare against, so the request is handled as a
		// normal step.
		if(previousStepInformation == null) {
			return null;
		}
		/*
		 * The client reports a step completion newer than the one in the context,
		 * so the requested step was never attempted here.
		 */
		if(context.getCurrentStepDoneTime() < previousStepInformation.getCurrentStepDoneTime()) {
			// The client reports a later done time than the context has, so it cannot refer to a
			// step this context ran, and it gets an error answer.
			String errorMessage = "An unattempted publish step cannot be executed again";
			return getErrorResponse(context, String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, requestId), unPublishFlag);
		}

		//step forward scenario i.e. request for next step repeated after it has completed successfully earlier.
		if(context.getCurrentStepDoneTime() > previousStepInformation.getCurrentStepDoneTime()) {
			// A cancel that arrives after a completed step returns null, and the caller then goes
			// on to cancel instead of replaying the old answer.
			if(cancelOperation) {
				//a completed step is not replayed when cancelling
				return null;
			}
			boolean success = context.isCurrentStepSuccess();
			String nextStepType = context.getNextStepType();		
			boolean ignoreFailure = context.isIgnoreCurrentStepFailure();
			// After "poll" the context was not advanced, so the completed step is the current one.
			// After "get" it was advanced, so the completed step is one lower. Example: step 3
			// finishes with "get", the current step becomes 4, and the replay reports step 3.
			boolean isCompletedStepAPoll = (nextStepType.equals("poll")) ? true : false;
			int completedStepNumber = -1;
			if(isCompletedStepAPoll) {
				completedStepNumber = context.getCurrentStep();
			} else {
				completedStepNumber = context.getCurrentStep() - 1;
			}
			String nextStepDescription = PublishHelper.getServerSidePublishNextStepDescription(context, completedStepNumber, nextStepType);
			// The answer is rebuilt from the outcome fields that executeOperation's finally block
			// stored in the context. The message is the ignore-failure text when the failure was
			// ignored and "Success" otherwise. nextStep is true when more steps remain or the step
			// was polling.
			PublishOperationResponse completedStepResponse = new PublishOperationResponse(context, success, ignoreFailure, (ignoreFailure) ? context.getIgnoreCurrentStepFailureMessage() : "Success", !context.isLastStep() || isCompletedStepAPoll, completedStepNumber, unPublishFlag, nextStepType,
					nextStepDescription);
			/*
			 * The calling client will use this value to detect that this
			 * response is a repeat of an earlier response.
			 */
			completedStepResponse.setCurrentStepDoneTime(context.getCurrentStepDoneTime());
			return getResponse(completedStepResponse, unPublishFlag);
		}

		/*
		 * Context and incoming request point to the same step. If the step is
		 * still executing or a cancel is in progress, tell the client to poll.
		 */
		if(!context.isCurrentStepDone() ||context.isCancelStepInProgress()) {	
			previousStepInformation.setNextStepType("poll");
			
			return getResponse(previousStepInformation, unPublishFlag);
		}
		// Null tells the caller to go on: either cancel or run the next step.
		return null;
	}
	
	/**
	 * Cancels a publish or unpublish: it writes a cancel failure log, updates the lock unless this
	 * is a native client publish, and always removes the context from the session.
	 */
	private PublishOperationResponse cancelOperation(HttpSession httpSession,PublishOperationContext context){
		// While this flag is set, a concurrent repeat of the current step gets a "poll" answer
		// from the retry check. The finally block clears it again.
		context.setCancelStepInProgress(true);
		String publishId = context.getPublishOperationId();
		String appBaseId = context.getProjectId();
		String OperationCancelledSuccessMessage = "Operation cancelled by User";
		String OperationCancelledFailureMessage = "Cancel Operation failure";
		
		try{
			// Example: an unpublish context logs "App unpublish was cancelled." as both the
			// summary and the detail of the failure entry.
			String errorMessage = "App " + (context.isUnpublish() ? "unpublish" : "publish") + " was cancelled.";
			context.addFailureLog(errorMessage, errorMessage);
			if(!context.isNativeClientPublish()) //not native client
			{
				// The lock update is skipped for native client publishes; every other context
				// calls checkAndUpdateLockEx before answering.
				authAPIHelper.checkAndUpdateLockEx(context, false, true,false);
			}
			//there only is a success response for the cancellation operation
				PublishOperationResponse responseObj = new PublishOperationResponse(context, true,
						OperationCancelledSuccessMessage, false, context.getTotalSteps(), context.isUnpublish(),"get",null);
			return responseObj;
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, appBaseId, "Client Protocol Exception occured", logger, Level.ERROR, httpSession, e);
			// The exception's message and a new request id go into the failure log, while the
			// client's answer carries only the exception message.
			String errorMessage = String.format("Internal Error. %s [ Tracking id - %s ]", "Failed to Cancel - " + e.getMessage(),HttpUtil.getRequestId());
			context.addFailureLog(OperationCancelledFailureMessage, errorMessage);
			PublishOperationResponse responseObj = new PublishOperationResponse(context, false, e.getMessage(),context.isUnpublish());
			return responseObj;
		} finally {
			context.setCancelStepInProgress(false);
			// Removing the context even after a failed cancel means any later continue with this
			// publish id reaches the context-not-found branch.
			httpSession.removeAttribute(publishId);
		}
	}
	
	/**
	 * Returns null when the current step is not flagged to skip. Otherwise it advances the context
	 * and answers success "Skipping" without running an operation.
	 */
	private PublishOperationResponse skipOperation(PublishOperationContext context) {
		int currentStep = context.getCurrentStep();
		if(!context.getStepsToSkip().get(currentStep)) {
			return null;
		}
		// The context advances before the description is built, while the answer still reports the
		// skipped step's number captured above.
		context.next();
		boolean isUnpublish = context.isUnpublish();
		String nextStepType = "get";
		return new PublishOperationResponse(context, true, "Skipping", true, currentStep, isUnpublish, 
				nextStepType, isUnpublish ? PublishHelper.getNextUnpublishStepDescription(context, currentStep, nextStepType) : PublishHelper.getNextPublishStepDescription(context, currentStep, nextStepType));
	}

	/**
	 * Runs one operation and turns its result into a client answer. Along the way it writes the
	 * success or failure log, updates the lock, and records the step's outcome in the context for
	 * replays by the retry check.
	 */
	private PublishOperationResponse executeOperation(HttpSession session, AbstractOperation<PublishMetadata> operation, PublishOperationContext context) throws Exception {
		// The start timestamp is reused to hold the elapsed time after the step finishes.
		long elapsedTime = System.currentTimeMillis();
		int currentStep = context.getCurrentStep();
		boolean isUnpublish = context.isUnpublish();
		String publishId = context.getPublishOperationId();
		OperationResult<PublishMetadata> operationResult = null;
		boolean success;
		PublishOperationResponse responseObj = null;
		boolean lockContinued = false;
		// Marking the step as not done makes a repeated request for the same step get a "poll"
		// answer while this one is still running.
		context.setCurrentStepDone(false);
		// execute runs outside the try below, so an exception here skips the finally block: the
		// step stays marked not done, and the exception reaches the caller's catch.
		operationResult = operation.execute();
		success = operationResult.getOperationResultState().isSuccess();

		try {
			String operationResultMessage = null;
			if(success) {
				operationResultMessage = operation.getSuccessMessage();
				// The last unpublish step writes no success log and does not touch the lock, and
				// the answer treats the lock as still held.
				if(context.isLastStep() && context.isUnpublish()) {
					//the last unpublish step does not update the lock
					lockContinued = true;
				} else {
					context.addSuccessLog(operationResultMessage, operationResult.getOperationResultState().getDetailedMessage());
					// The lock call's arguments depend on the step's payload confirm flag and on
					// whether this is the last step with a "get" continuation.
					lockContinued = operation.checkAndUpdateLock(operationResult.getPayload().isConfirm(), context.isLastStep() && operationResult.getNextStepType().equalsIgnoreCase("get"), true);					
				}
				responseObj = PublishHelper.toPublishResponse(context, operationResult, lockContinued, null);
			} else {
				operationResultMessage = operationResult.getOperationResultState().getDetailedMessage();
				context.addFailureLog(operation.getErrorMessage(), operationResultMessage);
				PortalLoggerUtil.log(
						publishId,
						context.getProjectId(),
						"Operation [" + operation.getClass().getCanonicalName()
								+ "] failure, returning Error Response for Operation on Environment [" + context.getEnvironmentGuid() + "] ",
						logger, Level.ERROR, context.getSessionState());
				// An ignorable failure keeps the context in the session so the client can
				// continue; any other failure removes it.
				if(!operationResult.getOperationResultState().isIgnoreFailure()) {
					//cleanup
					session.removeAttribute(context.getPublishOperationId());
				}
				// Failures still update the lock, and the answer says whether it was kept,
				// together with the failure's detailed message.
				lockContinued = operation.checkAndUpdateLock(false, true, false);
				responseObj = PublishHelper.toPublishResponse(context, operationResult, lockContinued, operationResultMessage);
			}
		} catch (IllegalStateException lockLostException) {
			PortalLoggerUtil.log(publishId, context.getProjectId(), "Lock lost for App [" + context.getAppInstanceId() + "]", logger, Level.ERROR, context.getSessionState(),
					lockLostException);
			String errorMessage = String.format("Internal Error. %s [ Tracking id - %s ]", operation.getErrorMessage(), HttpUtil.getRequestId());
			responseObj = new PublishOperationResponse(context, false, errorMessage, false, currentStep, isUnpublish, "get","");
		} finally {
			// The done flag, done time, next step type and success or ignore state are stored here
			// for the retry check. The same done time goes into the answer so the client can echo
			// it back on its next request.
			context.setCurrentStepDone(true);
			context.setCurrentStepDoneTime(System.currentTimeMillis());
			context.setNextStepType(operationResult.getNextStepType());
			context.setCurrentStepSuccess(operationResult.getOperationResultState().isSuccess());
			context.setIgnoreCurrentStepFailure(operationResult.getOperationResultState().isIgnoreFailure());
			context.setIgnoreCurrentStepFailureMessage(operationResult.getOperationResultState().getDetailedMessage());
			responseObj.setCurrentStepDoneTime(context.getCurrentStepDoneTime());
		}
		elapsedTime = System.currentTimeMillis() - elapsedTime;
		// Example: a step that takes 50000 ms exceeds the 45000 ms limit and logs a WARN with the
		// operation class and the environment; the answer is unchanged.
		if (elapsedTime > PUBLISH_CALL_THRESHOLD) {
			String message = (isUnpublish?"Unpublish":"Publish") + " step " + operation.getClass().getSimpleName() + " to environment '"
					+ context.getEnvironmentName() + "' [" + context.getEnvironmentGuid() + "] took too long " + elapsedTime + " msecs.";
			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), message, logger, Level.WARN, context.getSessionState());
		}
		return responseObj;
	}

	/**
	 * Starts an unpublish and runs its first step. Unlike publish, it takes the lock itself before
	 * that step and treats an app without configuration as already unpublished.
	 */
	@RequestMapping(value = "/{environmentName}/unpublish", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> unpublishFromEnvironment(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentHostname,
			@RequestParam("environmentId") String environmentGuid,
			@RequestParam(value= "force_start", defaultValue="false") String force_start,
			HttpSession httpSession, HttpServletRequest httpServletRequest) 
	{
		String requestId = HttpUtil.getRequestId();
		String workspaceId = (String) httpSession.getAttribute("workspaceId");

		// The context is created with the unpublish flag set and no profile or web client version.
		PublishOperationContext context = servicesHelper.createPublishContext(httpServletRequest, workspaceId, 
				appBaseId, null, environmentGuid, true,false,null,null);
		String publishId = UUID.randomUUID().toString();
		context.setPublishOperationId(publishId);
		try {
			Appconfiguration appConfig = authAPIHelper.getAppConfig(context.getSessionState(), context.getEnvironmentGuid(), appBaseId);
			if(appConfig == null) {
				PortalLoggerUtil.log(context.getProjectId(), "App already unpublished", logger, Level.WARN, context.getSessionState());
				// An app with no stored configuration gets a success answer with nextStep false,
				// and no context is stored in the session.
				PublishOperationResponse responseObj = new PublishOperationResponse(context, true, "Already Unpublished", false, context.getCurrentStep(), true,"get","");
				return getResponse(responseObj, true);
			}
			boolean isAppBusy = authAPIHelper.isAppBusy(appConfig);
			if(isAppBusy) {
				Boolean force = Boolean.valueOf(force_start);
				if(!force) {
					PortalLoggerUtil.log(publishId, appBaseId, "App is busy", logger, Level.ERROR, httpSession);
					// Unlike the busy message in publishToEnvironment, this one carries the
					// request id as its tracking id.
					return getErrorResponse(context, String.format("Another publish/unpublish is in progress for this app. [ Tracking id - %s ]", requestId), false);
				} else {
					context.setAppInstanceId(appConfig.getAppid());
					context.setPublishOperationId(appConfig.getPublishId());
					//the app is busy, so try to force get the lock
					authAPIHelper.checkAndUpdateLockEx(context, false, true,false);
					//reset the transaction id to the new publishId
					context.setPublishOperationId(publishId);
				}
			}

			// appConfig cannot be null here, because a null one has already returned above.
			String appInstanceId = appConfig.getAppid();
			appConfig.setPublishId(publishId);
			context.setAppInstanceId(appInstanceId);
			//parse the stored publish metadata and reset its summary
			PublishMetadata existingMetadata = PublishMetadata.fromString(appConfig.getPublishMeta());
			existingMetadata.resetSummary();
			context.setPublishMetadata(existingMetadata);
			//fetch services associated to the app
			authAPIHelper.fetchAssociatedServiceDetails(context);

			//acquire the lock with unpublish flag
			boolean lockContinued = AuthAPIHelper.checkAndUpdateLock(context, false, context.isLastStep(), true);
			if(!lockContinued) {
				PortalLoggerUtil.log(publishId, appBaseId, "Failed to update/get lock", logger, Level.ERROR, httpSession);
				return getErrorResponse(context, String.format("Another publish/unpublish is in progress for this app. [ Tracking id - %s ]", requestId), true);
			}
			
			//before doing anything else update the session progress map and add the operation to the context
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			// PublishHelper picks the unpublish operation for the context's current step, as with
			// publish.
			AbstractOperation<PublishMetadata> operation = PublishHelper.getUnpublishOperation(context);
			
			PublishOperationResponse responseObj = executeOperation(httpSession, operation, context);

			// The last-step check and the "get" advance follow the same order as in the publish
			// endpoints.
			if(context.isLastStep()) {
				httpSession.removeAttribute(context.getPublishOperationId());
			}
			String nextStepType = responseObj.getNextStepType();
			if(nextStepType != null && nextStepType.equals("get")) {
				context.next();
			}
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			return getResponse(responseObj, true);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, appBaseId, "Failed to unpublish app from environment [" + environmentGuid + "]", logger, Level.ERROR,
					httpSession, e);
			try {
				//remove the context from the session and log a fatal message into database
				httpSession.removeAttribute(context.getPublishOperationId());
				context.addFailureLog("Failed to unpublish the app", "Unknown error occured while unpublishing app");
				authAPIHelper.checkAndUpdateLockEx(context, false, context.isLastStep(),true);
			} catch (Exception e1) {
				PortalLoggerUtil.log(publishId, appBaseId, "Failed to release lock for app for environment [" + environmentGuid + "]", logger, Level.ERROR,
						context.getSessionState(), e1);
			}
			String errorMessage = ("Failed to unpublish from environment [" + environmentGuid + "] - " + e.getMessage());
			return getErrorResponse(context, String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, requestId), true);
		}
	}

	/**
	 * Continues an unpublish stored in the session. Unlike the publish continue endpoint, it does
	 * not check for skipped steps.
	 */
	@RequestMapping(value = "/{environmentGuid}/unpublish/continue", method = RequestMethod.POST, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> unpublishFromEnvironmentResume(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentGuid") String environmentGuid, HttpSession httpSession, @RequestParam("publishid") String publishId,
			@RequestParam(value = "cancel", defaultValue="false") boolean cancelOperation,
			@RequestBody(required=false) PublishOperationResponse previousStepInformation, HttpServletRequest httpServletRequest) 
	{
		String requestId = HttpUtil.getRequestId();
		PublishOperationContext context = authAPIHelper.getContextFromSession(httpSession, publishId);
		if(context == null) {
			if (cancelOperation && previousStepInformation != null) {
				PortalLoggerUtil.log(publishId, appBaseId, "Unpublish of App Base Id [" + appBaseId + "] to Environment [" + environmentGuid + "] already completed", logger, Level.WARN, httpSession);
				previousStepInformation.setNextStep(false);
				previousStepInformation.setNextStepType("get");
				// A late cancel with a body is answered with that body marked finished, flagged as
				// an unpublish answer.
				return getResponse(previousStepInformation, true);
			}
			//if the publish context (of this publish id) is not present in the session, 
			//then it is an illegal state, log it and return an internal server error
			PortalLoggerUtil.log(publishId, appBaseId, "Failed to Unpublish App Base Id [" + appBaseId + "] to Environment [" + environmentGuid + "] Context not found for PublishId [" + publishId + "]",
					logger, Level.ERROR, httpSession);
			String errorMessage = String.format("Internal Error. %s [ Tracking id - %s ]", "Failed to unpublish from environment - context not found", requestId);
			return getErrorResponse(null, errorMessage, true);	
		}
		try {
			// The retry check receives the unpublish flag, so any replayed or error answer is
			// built as an unpublish answer.
			ResponseEntity<PublishOperationResponse> retryResponse = handleRetryPreviousServerSidePublishStepRequest(previousStepInformation, context, 
					requestId,true,cancelOperation);
			if(retryResponse != null) {
				return retryResponse;
			}
			if (cancelOperation) {
				PublishOperationResponse responseObj = cancelOperation(httpSession, context);
				return getResponse(responseObj, context.isUnpublish());
			}
			AbstractOperation<PublishMetadata> operation = PublishHelper.getUnpublishOperation(context);
			PublishOperationResponse responseObj = executeOperation(httpSession, operation, context);

			if(context.isLastStep()) {
				httpSession.removeAttribute(context.getPublishOperationId());
			}
			String nextStepType = responseObj.getNextStepType();
			if(nextStepType != null && nextStepType.equals("get")) {
				context.next();
			} 
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			return getResponse(responseObj, true);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, appBaseId, "Failed to continue unpublish from environment [" + context.getEnvironmentGuid() + "]", logger, Level.ERROR,
					httpSession, e);
			try {
				// Here the failure log is written before the context leaves the session, the
				// reverse of the publish continue endpoint; the lock update still comes last.
				context.addFailureLog("Failed to continue unpublishing the app", "Unknown error occured while unpublishing app");
				//remove the context and log a fatal message into database
				httpSession.removeAttribute(context.getPublishOperationId());
				authAPIHelper.checkAndUpdateLockEx(context, false, context.isLastStep(),true);
			} catch (Exception e1) {
				PortalLoggerUtil.log(publishId, appBaseId, "Failed to release lock for app for Environment [" + context.getEnvironmentGuid() + "]", logger, Level.ERROR, httpSession,
						e1);
			}
			String errorMessage = ("Failed to unpublish from environment [" + environmentGuid + "] - " + e.getMessage());
			return getErrorResponse(context, String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, requestId), true);
		}
	}
	 
	/**
	 * The async publish: the publish and all its steps at once, each continued with the answer of
	 * the one before it; the app's publish status in the auth service then tells how it ended.
	 * Answers the last step's answer.
	 */
	@RequestMapping(value = "/{environmentName}/asyncpublish", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> asyncPublishToEnvironment(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentHostname, @RequestBody String payload,
			@RequestParam("environmentId") String environmentGuid, HttpSession httpSession, HttpServletRequest httpServletRequest) {
		// Fixed arguments are passed: no forced start and profile saving on. A busy app or a
		// failed first step gives an answer that can stop allSteps at once.
		return allSteps(appBaseId, environmentGuid, publishToEnvironment(appBaseId, environmentHostname, payload, environmentGuid,
				"false", "true", httpSession, httpServletRequest), false, httpSession, httpServletRequest);
	}

	/** The async unpublish: the unpublish and all its steps at once, as asyncPublishToEnvironment. */
	@RequestMapping(value = "/{environmentName}/asyncunpublish", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> asyncUnpublishFromEnvironment(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentHostname, @RequestParam("environmentId") String environmentGuid,
			HttpSession httpSession, HttpServletRequest httpServletRequest) {
		// force_start is fixed to "false", so a busy app ends the async unpublish with the busy
		// answer.
		return allSteps(appBaseId, environmentGuid, unpublishFromEnvironment(appBaseId, environmentHostname, environmentGuid,
				"false", httpSession, httpServletRequest), true, httpSession, httpServletRequest);
	}

	/**
	 * Keeps calling the matching continue handler while the latest answer asks for a next step.
	 * Each previous answer is passed back as the body, so the retry check sees equal done times
	 * and runs the next step.
	 */
	private ResponseEntity<PublishOperationResponse> allSteps(String appBaseId, String environmentGuid,
			ResponseEntity<PublishOperationResponse> answer, boolean unpublish, HttpSession httpSession,
			HttpServletRequest httpServletRequest) {
		// Error answers built without a context set nextStep false and end the loop. A "poll"
		// answer keeps nextStep set, so the same step runs again at once, with no wait between
		// calls.
		while (answer.getBody().getNextStep()) {
			PublishOperationResponse step = answer.getBody();
			// The publish id is read from each answer's body rather than kept from the first call,
			// and cancel is always false.
			answer = unpublish
					? unpublishFromEnvironmentResume(appBaseId, environmentGuid, httpSession, step.getPublishId(), false, step, httpServletRequest)
					: publishToEnvironmentResume(appBaseId, environmentGuid, httpSession, step.getPublishId(), false, step, httpServletRequest);
		}
		return answer;
	}

	/**
	 * Builds the error answer. Without a context it is a bare body with status and nextStep false;
	 * with one, it first adds a "Failed to publish App" or "Failed to unpublish App" entry to the
	 * context's failure log.
	 */
	public ResponseEntity<PublishOperationResponse> getErrorResponse(PublishOperationContext context, String message, boolean unpublish) {
		String action = unpublish ? "unpublish" : "publish";
		PublishOperationResponse responseObj = null;
		if(context == null) {
			responseObj = new PublishOperationResponse();
			responseObj.setStatus(false);
			responseObj.setMessage(message);
			responseObj.setNextStep(false);
		} else {
			context.addFailureLog("Failed to " + action + " App", message);
			responseObj = new PublishOperationResponse(context, false, message, unpublish);
		}
		return getResponse(responseObj, unpublish);
	}

	/**
	 * Every answer, errors included, goes out as JSON with HTTP 200, so clients must read the
	 * body's status field to detect failure.
	 */
	private ResponseEntity<PublishOperationResponse> getResponse(final PublishOperationResponse responseObj, boolean unpublish) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		return new ResponseEntity<PublishOperationResponse>(responseObj, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Runs ValidationOperation on the context. It returns null when validation passes, and
	 * otherwise an error answer built from the validator's detailed message.
	 */
	private PublishOperationResponse doValidation(PublishOperationContext context) throws Exception {
		ValidationOperation validationOperation = new ValidationOperation(context);
		OperationResult<PublishMetadata> operationResult = validationOperation.execute();
		PublishOperationResponse responseObj = null;
		if(!operationResult.getOperationResultState().isSuccess()) {
			String failureMessage = operationResult.getOperationResultState().getDetailedMessage();
			responseObj = PublishHelper.toPublishResponse(context, operationResult, false, failureMessage);
			return responseObj;
		}
		return null;
	}
	
	/**
	 * Builds a server WAR for download instead of running publish steps. publishFlag false
	 * prepares an unpublish-style export, and any message for the user is written straight into
	 * the response body.
	 */
	@RequestMapping(value = "/{environmentName}/exportServerWar", method = RequestMethod.GET)
	public void exportServerWar(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentHostname,
			@RequestParam("environmentId") String environmentGuid,
			@RequestParam("publishFlag") boolean publishFlag,
			HttpSession httpSession, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {
		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		// The session state is read from the session attribute here, not rebuilt from the request
		// as the listing endpoints do.
		SessionState sessionState = (SessionState) httpSession.getAttribute("sessionStateObj");
		try {

			// The context is constructed directly rather than through ServicesHelper, with the
			// unpublish flag set to the opposite of publishFlag.
			PublishOperationContext context = new PublishOperationContext(httpServletRequest, workspaceId, 
					appBaseId, null, environmentGuid, !publishFlag, false, null , null);
			context.setDownloadServerWar(true);
			
			Appconfiguration appConfig = authAPIHelper.getAppConfig(context.getSessionState(), context.getEnvironmentGuid(), appBaseId);
			// An unpublish export for an app without configuration writes this plain text into the
			// download instead of a WAR.
			if(context.isUnpublish() && appConfig == null) {
				PortalLoggerUtil.log(context.getProjectId(), "App already unpublished", logger, Level.WARN, context.getSessionState());
				ServletOutputStream servletOutputStream = httpServletResponse.getOutputStream();
				servletOutputStream.write("App Already Unpublished".getBytes());
				return;
			}
			if(appConfig == null) {
				// As in publish, an app that has never been published gets a random instance id
				// for the generated artifacts.
				context.setAppInstanceId(UUID.randomUUID().toString());
			} else {
				context.setAppInstanceId(appConfig.getAppid());
			}
			if(appConfig != null) {
				authAPIHelper.fetchAssociatedServiceDetails(context);
			}
			if(!context.isUnpublish()) {
				// Only publish exports are validated, and a failure message is written as the
				// response body.
				PublishOperationResponse responseObj = doValidation(context);
				if(responseObj != null) {
					String errorMessage = responseObj.getMessage();
					ServletOutputStream servletOutputStream = httpServletResponse.getOutputStream();
					servletOutputStream.write(errorMessage.getBytes());
					return;
				}
			}
			
			ArrayList<String> servicesToDelete = null;
			if (appConfig != null) {
				// Services to delete are gathered only for an existing app: the Integration list
				// with the ObjectService entries appended to it.
				servicesToDelete = authAPIHelper.getServicesToDelete(context,"Integration");
				ArrayList<String> objectServicesToDelete = authAPIHelper.getServicesToDelete(context, "ObjectService");
				servicesToDelete.addAll(objectServicesToDelete);
			}
			
			HashMap<String, List<String>> serviceNameJARNamesMap = null;
			HashMap<String, String> serviceNameToVersionMap = null;
			ByteArrayOutputStream customLibStream = null;
			// Artifacts are generated only for publish. For unpublish, the JAR map, version map
			// and custom library stream all stay null.
			if(!context.isUnpublish()) {
				ServicePublishOperation servicePublishOperation = new ServicePublishOperation(context);
				servicePublishOperation.generateArtifactsForExportServerWar();
				serviceNameJARNamesMap = servicePublishOperation.getServiceJARMapping();
				serviceNameToVersionMap = servicePublishOperation.getServiceNameToVersionMap();
				customLibStream = servicePublishOperation.getCustomLib();
				
			}
			// AccountsAPIHelper writes the WAR into the servlet response, so this method returns
			// nothing itself.
			accountsAPIHelper.exportServerWAR(appBaseId, sessionState,
					context.getEnvironmentGuid(), context.getEnvironmentName(),
					customLibStream, serviceNameJARNamesMap,
					serviceNameToVersionMap, httpServletResponse,
					servicesToDelete);
			
		} catch (Exception e) {
			// An exception is only logged, and no error body is written to the client.
			DesignerLoggerUtil.logError(httpSession, logger, appBaseId, "exportServerWar", "Unhandled Exception -", e);
		}
	}
	
	/**
	 * Runs client publish one step per request. The first request, without a publish id, builds
	 * the context from the body; later requests, with the id, load it from the session. A cancel
	 * flag cancels instead of running a step.
	 */
	@RequestMapping(value = "/{environmentName}/publish/clients", method = RequestMethod.POST,headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<PublishOperationResponse> publishClientsToEnvironment(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentName,
			@RequestBody String requestBody,@RequestParam("environmentId") String environmentGuid,
			@RequestParam(value= "publishid", required=false) String publishId,
			@RequestParam(value= "cancel", defaultValue="false") boolean cancelOperation,
			@RequestParam(value= "previewMode", required=false, defaultValue="false") boolean previewMode,
			HttpSession httpSession) {
		PublishOperationContext context = null;
		String requestId = HttpUtil.getRequestId();
		
		// A missing publish id marks the first client publish request. That request builds a new
		// context from the body. Later requests load the context from the session, and a missing
		// context gets an error answer.
		if (publishId == null) { // first request
			String workspaceId = (String) httpSession.getAttribute("workspaceId");
			JSONObject requestBodyObj = new JSONObject(requestBody);
			Map<String, ClientAssetInfo> clientAssetInfoMap = null;
			// The platform entries may sit at the top level of the body or be nested under
			// "clientPublishPayload".
			if (!requestBodyObj.has("clientPublishPayload"))
				clientAssetInfoMap = getClientPublishRequestPayload(requestBodyObj);
			else
				clientAssetInfoMap = getClientPublishRequestPayload(requestBodyObj.getJSONObject("clientPublishPayload"));
			ClientPublishContext clientPublishContext = null;
			List<ClientTargetInfo> targetUsers = null;
			List<ClientTargetInfo> targetGroups = null;
			if(previewMode){ //for preview
				Gson gson = new Gson();
				// A TypeToken subclass keeps the generic element type, so Gson builds
				// ClientTargetInfo objects rather than plain maps.
				Type listType = new TypeToken<List<ClientTargetInfo>>(){}.getType();
				// org.json's isNull is true for both a missing key and a JSON null, so either case
				// leaves that target list null.
				if(!requestBodyObj.isNull("targetUsers"))
					targetUsers = gson.fromJson(requestBodyObj.get("targetUsers").toString(), listType);
				if(!requestBodyObj.isNull("targetGroups"))
					targetGroups = gson.fromJson(requestBodyObj.get("targetGroups").toString(), listType);
				clientPublishContext = new ClientPublishContext(clientAssetInfoMap, previewMode, targetUsers, targetGroups);
			}
			else{
				clientPublishContext = new ClientPublishContext(clientAssetInfoMap);
			}
			String claimsToken = (String) httpSession.getAttribute("accounts_token");
			String workspaceUrl = (String) httpSession.getAttribute("workspace_url");		
			// The context is built from the session's accounts token and workspace URL, and the
			// publish id comes from the new context.
			context = new PublishOperationContext(httpSession,workspaceId,appBaseId,environmentGuid,claimsToken,workspaceUrl, clientPublishContext);
			publishId = context.getPublishOperationId();
		}
		else
			context = authAPIHelper.getContextFromSession(httpSession, publishId);
		// Only the session lookup can yield null, because a context built on the first request is
		// never null.
		if (context == null) {
			return getErrorResponse(null, String.format("Internal Error. %s [ Tracking id - %s ]", "Failed to publish clients - context not found", requestId), false);
		}
		if (cancelOperation) {
			// A cancel sent with the first request cancels the context that was just built, before
			// any step runs.
			PublishOperationResponse responseObj = cancelOperation(httpSession, context);
			return getResponse(responseObj, context.isUnpublish());
		}
		try {
			// The context is stored before the step runs, so a follow-up request can find it even
			// if the step fails.
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			// ClientPublishManager chooses which operation runs for the context's current step.
			AbstractOperation<PublishMetadata> operation = ClientPublishManager.getNextStep(context);
			PublishOperationResponse responseObj = executeOperation(httpSession, operation, context);
			String nextStepType = responseObj.getNextStepType();
			if(nextStepType != null && nextStepType.equals("get")) {
				context.next();
			} 
			authAPIHelper.updateProgressInSession(httpSession, publishId, context);
			// Unlike the publish endpoints, the last-step check comes after the advance. Once the
			// context reaches its last step, the answer is forced final and its step numbers are
			// overwritten.
			if(context.isLastStep()){
				httpSession.removeAttribute(context.getPublishOperationId());
				responseObj.setNextStep(false);
				responseObj.setCurrentStepNumber(context.getCurrentStep());
				responseObj.setTotalSteps(context.getTotalSteps());
			}
			return getResponse(responseObj, false);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, appBaseId, "publishClientsToEnvironment", "Unhandled Exception -", e);
			// The error answer also adds a failure entry to the context's log, and the tracking id
			// is this request's id.
			return getErrorResponse(context, String.format("Internal Error. %s [ Tracking id - %s ]", "Failed to publish clients of the app", requestId), true);
		}
	}
	
	/**
	 * Looks up EMM groups in one environment, optionally filtered by name, and maps them to group
	 * targets for client publish.
	 */
	@RequestMapping(value = "/{environmentName}/publish/clientGroupTargets", method = RequestMethod.GET,headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<ClientTargetResponse> getClientUserGroups(@PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentName,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam("environmentId") String environmentGuid,
			HttpServletRequest httpServletRequest) {
		SessionState sessionState = ServicesHelper.fillSessionState(httpServletRequest);
		HttpSession session = httpServletRequest.getSession();
		try {
			ClientTargetResponse clientTargetResponse = new ClientTargetResponse();
			Map<String, JSONObject> environments = accountsAPIHelper.getEnvironments(session, sessionState);
			JSONObject environment = environments.get(environmentGuid);
			JSONObject emmGroupsObj = EMMAPIHelper.getEMMUserGroups(environmentGuid,environment,name, sessionState,appBaseId);
			JSONArray emmGroupsJson = null;
			// A null reply, or one without a "group" array, gives a response with an empty groups
			// list.
			if (emmGroupsObj != null  && !emmGroupsObj.isNull("group")) {
				emmGroupsJson = emmGroupsObj.getJSONArray("group");
				ClientTargetInfo clientTargetInfo = null;
				JSONObject groupObj = null;
				for(int counter = 0; counter < emmGroupsJson.length(); counter++) {
					groupObj = emmGroupsJson.getJSONObject(counter);
					// The id is required: in org.json, getString throws when it is missing, and
					// that ends in the 500 answer. Missing name, source, domain or email become ""
					// and a missing activeFlag becomes false.
					clientTargetInfo = new ClientTargetInfo(groupObj.getString("id"), 
							(groupObj.isNull("name") ? "" : groupObj.getString("name")), (groupObj.isNull("source") ? "" : groupObj.getString("source")),
							(groupObj.isNull("domain") ? "" : groupObj.getString("domain")), (groupObj.isNull("email") ? "" : groupObj.getString("email")),
							(groupObj.isNull("activeFlag") ? false : groupObj.getBoolean("activeFlag")), "group");
					clientTargetResponse.getGroups().add(clientTargetInfo);
				}
			}
			final HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.setContentType(MediaType.APPLICATION_JSON);
			return new ResponseEntity<ClientTargetResponse>(clientTargetResponse, responseHeaders, HttpStatus.OK);
		} catch (Exception e) {
			PortalLoggerUtil.log(appBaseId, "Exception while fetching client user groups in an environment", logger, Level.ERROR, sessionState, e);
		}
		// Reached only after an exception: unlike most endpoints here, it answers 500 with no
		// body.
		return new ResponseEntity<ClientTargetResponse>(HttpStatus.INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * Looks up EMM users in one environment, optionally filtered by name, and maps them to user
	 * targets for client publish.
	 */
	@RequestMapping(value = "/{environmentName}/publish/clientUserTargets", method = RequestMethod.GET,headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<ClientTargetResponse> getClientUsers( @PathVariable("projectId") String appBaseId,
			@PathVariable("environmentName") String environmentName,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam("environmentId") String environmentGuid,
			HttpServletRequest httpServletRequest) {
		SessionState sessionState = ServicesHelper.fillSessionState(httpServletRequest);
		HttpSession session = httpServletRequest.getSession();
		try {
			ClientTargetResponse clientTargetResponse = new ClientTargetResponse();
			Map<String, JSONObject> environments = accountsAPIHelper.getEnvironments(session, sessionState);
			JSONObject environment = environments.get(environmentGuid);
			JSONObject emmUsersObj = EMMAPIHelper.getEMMUsers(environmentGuid,environment,name, sessionState,appBaseId);
			JSONArray emmUsersJson = null;
			
			// A null reply, or one without a "user" array, gives a response with an empty users
			// list.
			if (emmUsersObj != null && !emmUsersObj.isNull("user")) {
				emmUsersJson = emmUsersObj.getJSONArray("user");
				ClientTargetInfo clientTargetInfo = null;
				JSONObject userObj = null;
				for(int counter = 0; counter < emmUsersJson.length(); counter++) {
					userObj = emmUsersJson.getJSONObject(counter);
					// Users take their display name from "displayName" rather than "name"; the
					// other defaults match the group mapping.
					clientTargetInfo = new ClientTargetInfo(userObj.getString("id"),
							(userObj.isNull("displayName") ? "" : userObj.getString("displayName")), (userObj.isNull("source") ? "" : userObj.getString("source")),
							(userObj.isNull("domain") ? "" : userObj.getString("domain")), (userObj.isNull("email") ? "" : userObj.getString("email")),
							(userObj.isNull("activeFlag") ? false : userObj.getBoolean("activeFlag")), "user");
					clientTargetResponse.getUsers().add(clientTargetInfo);
				}
			}
			
			final HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.setContentType(MediaType.APPLICATION_JSON);
			return new ResponseEntity<ClientTargetResponse>(clientTargetResponse, responseHeaders, HttpStatus.OK);
		} catch (Exception e) {
			PortalLoggerUtil.log(appBaseId, "Exception while fetching Environment Users", logger, Level.ERROR, sessionState, e);
		}
		// As with groups, only an exception leads here, and it gives a bodiless 500.
		return new ResponseEntity<ClientTargetResponse>(HttpStatus.INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * Generates the app's object service metadata for one environment and sends it as a JavaScript
	 * file attachment. The projectId path segment is bound here as serviceId.
	 */
	@RequestMapping(value = "/{envguid}/objectSvcMeta", method = RequestMethod.GET)
	public void exportObjectSvcMeta(@PathVariable("projectId") String serviceId,
			@PathVariable("envguid") String envguid, HttpSession httpSession,
			HttpServletResponse httpServletResponse) {
		
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		Appconfiguration appConfig = authAPIHelper.getAppConfig(sessionState, envguid, serviceId);
		// Without app configuration, a plain-text error.txt attachment is sent instead of the
		// metadata.
		if (appConfig == null) {
			handleExportObjectSvcMetaError(httpSession, serviceId, "Failed to fetch the app config.", null, httpServletResponse);
			return;
		}
		
		try {
			AppGenerationHelper appGenerationHelper = new AppGenerationHelper();
			String sdkAppMeta = appGenerationHelper.getMetadataString(serviceId, appConfig, null, sessionState);
			httpServletResponse.setContentType("application/javascript");
			httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"objectSvcMeta.js\"");
			// Commons IO's toByteArray(String) encodes with the platform default charset.
			httpServletResponse.getOutputStream().write(IOUtils.toByteArray(sdkAppMeta));
			httpServletResponse.flushBuffer();
        } catch (Exception e) {
        	// Failures are only logged; headers set above may already have been sent with no body.
        	PortalLoggerUtil.log(serviceId, "Failed to export the Object Service metadata.", logger, Level.ERROR, httpSession, e);
        }
	}
	
	/**
	 * Checks every ClientPlatform constant against the body, using its lowercased name as the key,
	 * and maps only the platforms the body contains. An empty map means no platform key was found.
	 */
	private Map<String, ClientAssetInfo> getClientPublishRequestPayload(JSONObject requestBodyObj){
		Map<String,ClientAssetInfo> clientAssetInfoMap = new HashMap<String,ClientAssetInfo>();
		String clientPlatformStr = null;
		for( ClientPlatform clientPlatform : ClientPlatform.values() )
		{
			clientPlatformStr = StringUtils.lowerCase(clientPlatform.name());
			ClientAssetInfo assetInfo = getClientAssetInfo(requestBodyObj,clientPlatformStr);
			if(assetInfo != null)
				clientAssetInfoMap.put(clientPlatformStr, assetInfo);
		}
		return clientAssetInfoMap;
	}
	
	/**
	 * A platform key with a non-null version becomes an entry with that version, auto-deploy off
	 * and the third flag false. A key without a version, or with a null one, becomes an entry with
	 * a null version and the third flag true. A missing key yields null.
	 */
	private ClientAssetInfo getClientAssetInfo(JSONObject requestBodyObj,String clientPlatform){
		if(requestBodyObj != null && requestBodyObj.has(clientPlatform))
		{
			JSONObject infoJson = requestBodyObj.getJSONObject(clientPlatform);
			if(infoJson == null)
				return null;
			if(infoJson.has("version") && !infoJson.isNull("version"))
			{
				// The cast requires a JSON string; a numeric version such as 2 would throw
				// ClassCastException.
				String version = (String)infoJson.get("version");
				boolean autoDeploy = false;
				return new ClientAssetInfo(version,autoDeploy,false);
			}
			else
			{
				return new ClientAssetInfo(null,false,true);
			}
		}
		return null;
	}
	
    /**
     * Writes an error message as a plain-text attachment named error.txt. When a JSON response
     * string is given, its "errmsg" is appended to the message, and a parse failure leaves the
     * message unchanged.
     */
    private static void handleExportObjectSvcMetaError(HttpSession httpSession, String serviceId, String errorMessage, String response, HttpServletResponse httpResponse) {
		try {
			if (response != null) {
				errorMessage += new JSONObject(response).getString("errmsg");
			}
		} catch (Exception ignoreException) {
			// This scenario happens when response has a invalid json response.
		}
		try {
			// A failure writing the error body is logged rather than thrown, so the caller's
			// request always completes.
			httpResponse.setContentType("text/plain");
			httpResponse.setHeader("Content-Disposition", "attachment; filename=error.txt");
			httpResponse.getOutputStream().write(errorMessage.getBytes());
			httpResponse.flushBuffer();
		} catch (IOException e) {
			PortalLoggerUtil.log(serviceId, "Failed to propagate error response.", logger, Level.ERROR, httpSession, e);
		}
	}
}

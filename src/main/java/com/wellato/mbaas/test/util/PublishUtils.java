/*
 * Drives publish and unpublish of an app under test through routes chosen by environment settings:
 * a mocked MVC controller, the console over HTTP, a workspace endpoint, or a REST API that steps
 * through publish using a session cookie. publishApp and unPublishApp choose the route. Unless
 * sync publish is configured they take the async path, which sends one request and then polls the
 * publish status while it reads "inprogress". The sync path sends a start request and then keeps
 * calling the next-step link the server returns until nextStep is false. Failures are found by
 * searching the response text for words such as "Error" or "Fail" and are raised as TestException,
 * and every polling loop is capped by a retry count. Profile lookups query the workspace profiles
 * endpoint and reduce a single match to its id, value and etag.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.reconfig.ReconfigProfile;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.designer.GsonHelper;
import com.wellato.mbaas.test.designer.PublishWorkspacePayload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * This Util class consists of methods related to publish/un-publish of app
 * in both sync and async mode.
 * It also provides the methods to get app,service profiles.
 * 
 *
 */
public class PublishUtils {

	final static String SET_COOKIE = "Set-Cookie";
	final static String COOKIE = "Cookie";
	/**
	 * Sent as the request id header by the REST publish flow in appPublishUnpublish; it is not
	 * final, so any code that reassigns it changes every later REST publish.
	 */
	static String requestId = "fromPublishAPIs";
	/**
	 * JSON key for the app id in the body of startPublish and startUnPublish.
	 */
	final static String APP_ID = "app_id";
	/**
	 * JSON key for the optional action value in the start request bodies.
	 */
	final static String ACTION = "action";
	private static final ILogger logger = LoggerManager.getLoggerFactory().getLogger(PublishUtils.class.getName());
	private static final String APP_PROFILE_TYPE = "app";
	private static final String SERVICE_PROFILE_TYPE = "service";
	private static final String PROFILE_ID = "profileId";
	private static final String DEFAULT_SVCPROFILE_NAME = "services_default";
	private static final String DEFAULT_APPPROFILE_NAME = "default";
	/**
	 * Passed by appPublishUnpublish as the action value of both start requests.
	 */
	private final static String RELEASE_LOCK = "release_lock";
	/**
	 * Public so callers can match the exception text thrown by asyncContinuePublishSteps.
	 */
	public static final String EXCEEDED_MAX_RETRY_ERROR_MESSAGE = "Publish has exceeded max no of retries.";
	
	/**
	 * Builds the base of every REST publish URL from the accounts API base and the environment
	 * guid; for base "<base>" and guid "g1" it yields "<base>/environments/g1/", to which the
	 * start methods append "publish" or "unpublish".
	 */
	private static String getUrl() {
		return EnvConfigMgr.getEnvDetails().getAccountsApiBaseURL() + "/environments/" + EnvConfigMgr.getEnvDetails().getEnvironmentGuid() + "/";

	}

	/**
	 * Publishes the app using the default profile of the app.
	 * 
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param maxRetry
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @param payload
	 * @return
	 * @throws Exception
	 */
	public static String publishApp(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc, int maxRetry,
			String cloudName, String environmentGuid, MockServletContext servletContext, String payload) throws Exception {
		// Resolves the consolidated profile before delegating, so this lookup runs even when the
		// REST API route later ignores the profile.
		return publishApp(appIdInWaaS, mockHttpSession, mockMvc, maxRetry, cloudName, environmentGuid, servletContext,
				getDefaultProfile(appIdInWaaS), payload);
	}

	/**
	 * Publishes the app using the default profile of the app and no payload.
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param maxRetry
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @return
	 * @throws Exception
	 */
	public static String publishApp(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc, int maxRetry,
			String cloudName, String environmentGuid, MockServletContext servletContext) throws Exception {
		// The null payload lets the nine-argument publishApp choose the REST API route when
		// usePublishAPI is enabled.
		return publishApp(appIdInWaaS, mockHttpSession, mockMvc, maxRetry, cloudName, environmentGuid, servletContext,
				getDefaultProfile(appIdInWaaS), null);
	}
	 
	/**
	 * The returned string is sent as-is as the request body of the sync and async publish calls,
	 * or merged into the workspace payload.
	 */
	public static String getDefaultProfile(String appIdInWaaS) throws Exception {
		return new ReconfigProfile().getConsolidatedProfileForPublish(appIdInWaaS);
	}

	/**
	 * This method publishes the app.
	 * Includes both sync and async publish.
	 * 
	 * When invoked for workspace, pass the PublishWorkspacePayload as a string.
	 * 
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param maxRetry
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @param profileObj
	 * @param payload
	 * @return
	 * @throws Exception
	 */
	public static String publishApp(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc, int maxRetry,
			String cloudName, String environmentGuid, MockServletContext servletContext, String profileObj, String payload) throws Exception {

		// Unless sync publish is configured, every call goes to the async flow, and the payload
		// argument is passed on to it.
		if (!EnvConfigMgr.getEnvDetails().isUseSyncPublish()) {
			return asyncPublishApp(appIdInWaaS, mockHttpSession, mockMvc, maxRetry, cloudName, environmentGuid, servletContext, profileObj, payload, null);
		}
		// The REST route is taken only without a payload, and it returns an empty string rather
		// than any server response.
		if (EnvConfigMgr.getEnvDetails().getUsePublishAPI() && payload == null) {
			appPublishUnpublish(appIdInWaaS, false, AuthUtil.getManageToken(), maxRetry);
			return "";
		}

		// For app "a1", cloud "c1" and environment "g1" this gives
		// "/projects/a1/environments/c1/publish?environmentId=g1&syncBackup=false"; the path is
		// relative until the browser route prefixes it.
		String url = new StringBuilder().append("/projects/")
				.append(appIdInWaaS).append("/environments/")
				.append(cloudName).append("/publish?environmentId=")
				.append(environmentGuid)
				.append("&syncBackup=false").toString();
		String requestContent = profileObj;
		// A payload switches to the clients publish endpoint, drops the syncBackup flag and
		// replaces the profile as the request body.
		if (payload != null) {
			url = new StringBuilder().append("/projects/").append(appIdInWaaS)
					.append("/environments/").append(cloudName)
					.append("/" + "publish/clients?environmentId=")
					.append(environmentGuid).toString();
			requestContent = payload;
		}

		String response = null;
		// The browser route calls the console over real HTTP with the manage token; otherwise the
		// request goes through mockMvc with the caller's session.
		if (EnvConfigMgr.isViaBrowser()) {
			url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
			logger.logMessage(LogLevel.INFO, "Going via portal flow for url:"+url);
			HttpPost postReq = new HttpPost(url);
			postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
			postReq.addHeader("Accept", "application/json");
			postReq.setEntity(new StringEntity(requestContent));


			HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);

			// The body is read whatever the status code; the status is only logged, and the text
			// checks below decide success.
			response = IOUtils.toString(httpResonse.getEntity().getContent());
			logger.logMessage(LogLevel.INFO,"status code:" +httpResonse.getStatusLine().getStatusCode());
			logger.logMessage(LogLevel.INFO,"Response:" +response);


		} else  {
			MockHttpServletRequestBuilder request = MockMvcRequestBuilders
					.post(url);
			request.content(requestContent);
			request.buildRequest(servletContext);
			request.session(mockHttpSession).accept(MediaType.APPLICATION_JSON);
			response = mockMvc.perform(request).andReturn().getResponse()
					.getContentAsString();

		}		
		logger.logMessage(LogLevel.INFO, response);
		// All three markers must appear as plain substrings of the body; the body is not parsed as
		// JSON until continuePublishSteps.
		if ((!response.contains("publishId")) || (!response.contains("totalSteps") || (!response.contains("currentStepNumber")))) {
			throw new TestException("Reponse expected to contain publish id, total steps and currentstep info but reponse is: "+response);
		}

		// The substring match is case-sensitive and covers the whole body, so any field value that
		// contains "Error" or "Fail" also fails the publish.
		if (response.contains("Error") || response.contains("Fail") || response.contains("Publish cannot continue") || response.contains("Validation error")) {
			logger.logMessage(LogLevel.INFO, "Failed with:" + response);
			throw new TestException("publish failed with:" + response);
		}
		// The start response supplies the publish id and the first next-step link, and the last
		// step response becomes this method's result.
		response = continuePublishSteps(appIdInWaaS, mockHttpSession, mockMvc,
				maxRetry, cloudName, environmentGuid, servletContext, payload,
				response);

		return response;
	}

	/**
	 * This method continue publish steps until there is no next step or Reached MaxRetry or Error/Fail           
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param maxRetry
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @param payload
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws TestException
	 * @throws UnsupportedEncodingException
	 * @throws ClientProtocolException
	 * @throws Exception
	 */
	private static String continuePublishSteps(String appIdInWaaS,
			MockHttpSession mockHttpSession, MockMvc mockMvc, int maxRetry,
			String cloudName, String environmentGuid,
			MockServletContext servletContext, String payload, String response)
					throws IOException, TestException,
					UnsupportedEncodingException, ClientProtocolException,
					Exception {

		// The start response must be JSON with a string publishId; any other type makes the cast
		// throw ClassCastException.
		JSONObject jobj = new JSONObject(response);

		String publishid = (String) jobj.get("publishId");
		String nextStepType = "poll";
		boolean nextStep = true;

		// A missing _links.next_step.href raises JSONException before any step is sent.
		String url = jobj.getJSONObject("_links").getJSONObject("next_step")
				.getString("href");
		// With a payload, the server link is replaced by the clients URL, for example
		// "/projects/a1/environments/c1/publish/clients?publishid=p1&environmentId=g1".
		if (payload != null) {
			url = new StringBuilder().append("/projects/").append(appIdInWaaS)
					.append("/environments/").append(cloudName)
					.append("/" + "publish/clients?publishid=")
					.append(publishid).append("&environmentId=")
					.append(environmentGuid).toString();

		}

		int count = 0;
		while (nextStep) {
			AuthUtil.getManageToken();
			logger.logMessage(LogLevel.INFO, "url: " + url);
			// nextStepType is set to "poll" above and is not changed in this loop, so each pass
			// waits three seconds before its request and five seconds after it.
			if (nextStepType != null && nextStepType.equalsIgnoreCase("poll")) {
				sleep(3000);
			}

			if (EnvConfigMgr.isViaBrowser()) {
				// The url variable is reused across passes, so the contains check keeps the
				// console prefix from being added a second time on later passes.
				if (!url.contains(EnvConfigMgr.getEnvDetails().getConsoleUrl()))
					url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
				logger.logMessage(LogLevel.INFO, "Going via portal flow for url:"+url);
				HttpPost postReq = new HttpPost(url);
				postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
				postReq.addHeader("Accept", "application/json");
				postReq.addHeader("Content-Type", "application/json");
				// Each step is posted with the previous step's full response body as its JSON
				// entity.
				postReq.setEntity(new StringEntity(response));

				HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);

				response = IOUtils.toString(httpResonse.getEntity().getContent());
				logger.logMessage(LogLevel.INFO,"status code:" +httpResonse.getStatusLine().getStatusCode());
				logger.logMessage(LogLevel.INFO,"Response:" +response);


			} else  {
				MockHttpServletRequestBuilder request = MockMvcRequestBuilders
						.post(url);
				// The mock route posts to the same link with no body.
				request.buildRequest(servletContext);
				request.session(mockHttpSession).accept(MediaType.APPLICATION_JSON);
				response = mockMvc.perform(request).andReturn().getResponse()
						.getContentAsString();

			}		
			logger.logMessage(LogLevel.INFO, response);
			jobj = new JSONObject(response);
			// Every step response must have a boolean nextStep; it is read before the error scan,
			// so a body without that field throws JSONException instead of TestException.
			nextStep = jobj.getBoolean("nextStep");
			if (response.contains("Error") || response.contains("Fail") || response.contains("Publish cannot continue")) {
				logger.logMessage(LogLevel.INFO, "Failed with:" + response);
				throw new TestException("publish failed for publish id: " + publishid + ",Response:"+ response);
			}
			// Post-increment: with maxRetry 3, count passes the check at 0, 1 and 2, and the
			// fourth step response hits 3 >= 3 and throws, whatever that response reports.
			if (count++ >= maxRetry) {
				throw new TestException("Publish has exceeded max no of retries.");
			}
			// A fixed five-second pause between steps, on top of the three-second poll wait.
			Thread.sleep(5000);

		}
		return response;
	}

	/**
	 * This method publishes the app in async manner, through the workspace when enabled.
	 * 
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param maxRetry
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @param profileObj
	 * @param payload
	 * @param snapshotId
	 * @return
	 * @throws Exception
	 */
	public static String asyncPublishApp(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc, int maxRetry, 
			String cloudName, String environmentGuid, MockServletContext servletContext, String profileObj, String payload, String snapshotId) throws Exception {

		// Same REST route rule as the sync flow: taken only without a payload, and it returns an
		// empty string.
		if (EnvConfigMgr.getEnvDetails().getUsePublishAPI() && payload == null) {
			appPublishUnpublish(appIdInWaaS, false, AuthUtil.getManageToken(), maxRetry);
			return "";
		}
		// For app "a1", cloud "c1" and environment "g1" this gives
		// "/projects/a1/environments/c1/asyncpublish?environmentId=g1&syncBackup=false".
		String url = new StringBuilder().append("/projects/")
				.append(appIdInWaaS).append("/environments/")
				.append(cloudName).append("/asyncpublish?environmentId=")
				.append(environmentGuid)
				.append("&syncBackup=false").toString();
		String requestContent = profileObj;
		if (payload != null) {
			url = new StringBuilder().append("/projects/").append(appIdInWaaS)
					.append("/environments/").append(cloudName)
					.append("/" + "publish/clients?environmentId=")
					.append(environmentGuid).toString();
			requestContent = payload;
		}
		String response = null;

		// Workspace publish takes precedence over the browser route; both send real HTTP posts,
		// and only the mock route uses the caller's session.
		boolean isWorkspacePublish = EnvConfigMgr.getEnvDetails().isWorkspacePublish();

		if (isWorkspacePublish || EnvConfigMgr.isViaBrowser()) {

			if (isWorkspacePublish) {
				// The workspace route posts to "<workspace>/apps/a1/publish" and rebuilds the body
				// from the profile, environment values and snapshot id, so the payload argument is
				// replaced here.
				url = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/apps/"
						+ appIdInWaaS + "/publish";
				requestContent = getWorkspacePublishPayload(profileObj, cloudName, environmentGuid, snapshotId);

			} else {

				url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
			}

			logger.logMessage(LogLevel.INFO, "Going via Browser, Publish url:" + url);
			logger.logMessage(LogLevel.INFO, "Publish payload: " + requestContent);
			HttpPost postReq = new HttpPost(url);
			postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
			postReq.addHeader("Accept", "application/json");
			postReq.addHeader("Content-Type", "application/json");
			postReq.setEntity(new StringEntity(requestContent));

			HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);

			response = IOUtils.toString(httpResonse.getEntity().getContent());
			logger.logMessage(LogLevel.INFO, "status code:"+ httpResonse.getStatusLine().getStatusCode());
			logger.logMessage(LogLevel.INFO, "Response:" + response);
		}
		else
		{
			MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(url);
			request.content(requestContent);
			request.buildRequest(servletContext);
			request.session(mockHttpSession).accept(MediaType.APPLICATION_JSON);
			response = mockMvc.perform(request).andReturn().getResponse().getContentAsString();
		}

		logger.logMessage(LogLevel.INFO, response);
		// The response must be a JSON object whose "message" equals "Success"; a missing key
		// throws JSONException and any other value throws TestException.
		JSONObject respJson = new JSONObject(response);
		if (!(respJson.getString("message").equals("Success")))
			throw new TestException("Reponse expected to contain publish \"message\":\"Success\" but reponse is: "
					+ response);
		// Even a Success message fails if the body contains any of these words elsewhere.
		if (response.contains("Error") || response.contains("Fail") || response.contains("Publish cannot continue") || response.contains("Validation error")) {
			logger.logMessage(LogLevel.INFO, "Failed with:" + response);
			throw new TestException("publish failed with:" + response);
		}
		// The start response is dropped, and the caller receives the empty string returned by the
		// polling method.
		response = asyncContinuePublishSteps(appIdInWaaS, maxRetry, environmentGuid);

		return response;
	}

	/**
	 * This method will poll the publish status while it is in progress, until reached maxRetry or error
	 * 
	 * @param appIdInWaaS
	 * @param maxRetry
	 * @param environmentGuid
	 * @return
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 * @throws InterruptedException
	 */
	public static String asyncContinuePublishSteps(String appIdInWaaS, int maxRetry, String environmentGuid) throws JSONException, IllegalStateException, IOException, TestException, InterruptedException {

		// The publish status is tracked against the auth app id mapped from the project id, not
		// against the project id itself.
		String authAppId = AuthUtil.getAuthAppId(appIdInWaaS, environmentGuid);
		String publishStatus = AuthUtil.getPublishStatus(authAppId, environmentGuid);
		int count =0;
		// The count is checked before each sleep: with maxRetry 3 there are at most three
		// re-polls, or about 15 seconds, and maxRetry 0 throws at once if the first status is
		// "inprogress".
		while (publishStatus.equals("inprogress")) {
			if (count>=maxRetry)
				throw new TestException(EXCEEDED_MAX_RETRY_ERROR_MESSAGE);
			Thread.sleep(5000);
			publishStatus = AuthUtil.getPublishStatus(authAppId, environmentGuid);
			count++;
		}
		// Any final status other than "error", including an unrecognised one, ends with an empty
		// string.
		if (publishStatus.equals("published")) {
			return "";
		}
		if (publishStatus.equals("error"))
		{
			throw new TestException("Publish failed with status as error.");
		}
		return "";

	}

	/**
	 * This method will poll the un publish status while it is in progress, until reached maxRetry or error
	 * @param appIdInWaaS
	 * @param maxRetry
	 * @param environmentGuid
	 * @return
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 * @throws InterruptedException
	 */
	private static String asyncContinueUnPublishSteps(String appIdInWaaS, int maxRetry, String environmentGuid) throws JSONException, IllegalStateException, IOException, TestException, InterruptedException {

		// Looked up in a try block so that a 404 from the lookup, which AuthUtil reports as a
		// TestException whose message is "404", counts as done.
		String authAppId = null;
		try {
			authAppId  = AuthUtil.getAuthAppId(appIdInWaaS, environmentGuid);
		}catch(TestException e) {
			// An app that the auth service no longer has is unpublished already.
			if (e.getMessage().equals("404")) {
				return "";
			}else
				throw e;
		}
		String publishStatus = AuthUtil.getPublishStatus(authAppId, environmentGuid);
		int count =0;
		while (publishStatus.equals("inprogress")) {
			// Uses > rather than >=: with maxRetry 3, count passes at 0 through 3, so four
			// re-polls of five seconds run before the fifth check throws.
			if (count >maxRetry)
				throw new TestException("Publish has exceeded max no of retries");
			Thread.sleep(5000);
			publishStatus = AuthUtil.getPublishStatus(authAppId, environmentGuid);
			count++;
		}
		// Only "error" fails; any other non-progress status ends the unpublish with an empty
		// string.
		if (publishStatus.equals("error")) {
			throw new TestException("Publish Failed with:");
		}else {
			return "";
		}

	}

	/**
	 * This method will perform the app un publish
	 * 
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param maxRetry
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @throws Exception
	 */
	public static void unPublishApp(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc, int maxRetry, String cloudName, String environmentGuid, MockServletContext servletContext) throws Exception {
		// The async route ignores maxRetry and uses the fixed cap inside asyncUnPublishApp.
		if (!EnvConfigMgr.getEnvDetails().isUseSyncPublish()) {
			asyncUnPublishApp(appIdInWaaS, mockHttpSession, mockMvc, cloudName, environmentGuid, servletContext);
			return;
		}
		// Unlike publish, the REST route is chosen here whenever usePublishAPI is on, since there
		// is no payload to check.
		if (EnvConfigMgr.getEnvDetails().getUsePublishAPI()) {
			appPublishUnpublish(appIdInWaaS, true, AuthUtil.getManageToken(), maxRetry);
			return;
		}

		// The sync unpublish response must be JSON with a string publishId and a
		// _links.next_step.href, or the next lines throw.
		String response = doUnPublish(appIdInWaaS, mockHttpSession, mockMvc, cloudName, environmentGuid, servletContext, false);
		JSONObject jobj = new JSONObject(response);

		String publishid = (String) jobj.get("publishId");
		String url = jobj.getJSONObject("_links").getJSONObject("next_step").getString("href");
		String nextStepType = "poll";
		boolean nextStep = true;

		int count = 0;
		while (nextStep) {
			AuthUtil.getManageToken();
			if (!nextStep)
				break;
			// nextStepType starts as "poll" and is replaced from each response below, so a later
			// value other than "poll" skips the three-second wait.
			if (nextStepType != null && nextStepType.equalsIgnoreCase("poll")) {
				sleep(3000);
			}
			if (EnvConfigMgr.isViaBrowser()) {
				if (!url.contains(EnvConfigMgr.getEnvDetails().getConsoleUrl()))
					url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
				logger.logMessage(LogLevel.INFO, "Going via portal flow for url:"+url);
				HttpPost postReq = new HttpPost(url);
				// As in continuePublishSteps, the previous response body is posted to the next
				// step.
				postReq.setEntity(new StringEntity(response));
				postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
				postReq.addHeader("Accept", "application/json");
				postReq.addHeader("Content-Type", "application/json");

				HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);

				response = IOUtils.toString(httpResonse.getEntity().getContent());
				logger.logMessage(LogLevel.INFO,"status code:" +httpResonse.getStatusLine().getStatusCode());
				logger.logMessage(LogLevel.INFO,"Response:" +response);


			} else  {
				// The mock route uses GET for unpublish steps, while the sync publish steps are
				// posted.
				MockHttpServletRequestBuilder request = MockMvcRequestBuilders
						.get(url);
				request.buildRequest(servletContext);
				request.session(mockHttpSession).accept(MediaType.APPLICATION_JSON);
				response = mockMvc.perform(request).andReturn().getResponse()
						.getContentAsString();

			}		
			logger.logMessage(LogLevel.INFO, response);
			jobj = new JSONObject(response);
			// The string concatenation turns any JSON value into text, so a JSON null becomes
			// "null" rather than a Java null; a missing key throws JSONException.
			nextStepType = "" + jobj.get("nextStepType");
			nextStep = jobj.getBoolean("nextStep");
			if (response.contains("Error") || response.contains("Fail")
					|| response.contains("Un-Publish cannot continue")) {
				logger.logMessage(LogLevel.INFO, "Failed with:" + response);
				throw new TestException("publish failed for publish id: " + publishid);
			}
			// Same post-increment cap as continuePublishSteps: with maxRetry 3, the fourth step
			// response throws.
			if (count++ >= maxRetry)
				throw new TestException("Publish has exceeded max no of retries.");
			Thread.sleep(5000);
		}

	} 

	/**
	 * This method will perform the app un publish in async manner
	 * @param appIdInWaaS
	 * @param cloudName
	 * @param environmentGuid
	 * @throws Exception
	 */
	private static void asyncUnPublishApp(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc, String cloudName, String environmentGuid, MockServletContext servletContext) throws Exception {

		// The start response is not inspected beyond doUnPublish's own text scan.
		doUnPublish(appIdInWaaS, mockHttpSession, mockMvc, cloudName, environmentGuid, servletContext, true);
		// A fixed cap of 100 with the > check allows 101 re-polls, up to about 505 seconds of
		// sleeping, before the unpublish gives up.
		asyncContinueUnPublishSteps(appIdInWaaS, 100, environmentGuid);

	}

	/**
	 * This method will perform the un-publish of the app in both sync and async manner.
	 * 
	 * @param appIdInWaaS
	 * @param mockHttpSession
	 * @param mockMvc
	 * @param cloudName
	 * @param environmentGuid
	 * @param servletContext
	 * @param isAsync
	 * @return
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 * @throws ClientProtocolException
	 * @throws UnsupportedOperationException
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	public static String doUnPublish(String appIdInWaaS, MockHttpSession mockHttpSession, MockMvc mockMvc,
			String cloudName, String environmentGuid, MockServletContext servletContext, boolean isAsync) throws JSONException, IllegalStateException, IOException, TestException, ClientProtocolException, UnsupportedOperationException, UnsupportedEncodingException, Exception {
		// For app "a1", cloud "c1" and environment "g1" this gives
		// "/projects/a1/environments/c1/asyncunpublish?environmentId=g1", or "/unpublish?..." when
		// isAsync is false.
		String url = new StringBuilder().append("/projects/").append(appIdInWaaS).append("/environments/").append(cloudName).toString();
		if (isAsync) {
			url = url + "/asyncunpublish?environmentId=" + environmentGuid;
		} else
			url = url + "/unpublish?environmentId=" + environmentGuid;

		String response = null;

		boolean isWorkspacePublish = EnvConfigMgr.getEnvDetails().isWorkspacePublish();

		// Workspace takes precedence over the browser route; the workspace call posts to
		// "/publish/remove" with a body built only from the environment values, and that URL does
		// not depend on isAsync.
		if (isWorkspacePublish || EnvConfigMgr.isViaBrowser()) {
			HttpResponse httpResonse = null;
			if (isWorkspacePublish) {
				url = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/apps/"	+ appIdInWaaS + "/publish/remove";
				String payload = getWorkspacePublishPayload(cloudName,	environmentGuid);
				logger.logMessage(LogLevel.INFO, "Going via workspace flow for url:" + url);
				logger.logMessage(LogLevel.INFO, "Publish payload: " + payload);
				HttpPost postReq = new HttpPost(url);
				postReq.addHeader("X-Kony-Authorization",AuthUtil.getManageToken());
				postReq.addHeader("Accept", "application/json");
				postReq.addHeader("Content-Type", "application/json");
				postReq.setEntity(new StringEntity(payload));
				httpResonse = RequestUtils.getHttpResponse(postReq);
			} else {
				url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
				logger.logMessage(LogLevel.INFO, "Going via portal flow for url:" + url);
				// The browser route sends a GET to the console-prefixed path, so no body is sent.
				HttpGet postReq = new HttpGet(url);
				postReq.addHeader("X-Kony-Authorization",AuthUtil.getManageToken());
				postReq.addHeader("Accept", "application/json");
				httpResonse = RequestUtils.getHttpResponse(postReq);
			}
			response = IOUtils.toString(httpResonse.getEntity().getContent());
			logger.logMessage(LogLevel.INFO, "status code:"	+ httpResonse.getStatusLine().getStatusCode());
			logger.logMessage(LogLevel.INFO, "Response:" + response);

		} else {
			// The mock route also uses GET, with the caller's session and no body.
			MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get(url);
			request.buildRequest(servletContext);
			request.session(mockHttpSession).accept(MediaType.APPLICATION_JSON);
			response = mockMvc.perform(request).andReturn().getResponse().getContentAsString();
		}

		logger.logMessage(LogLevel.INFO, response);

		// The same case-sensitive substring scan as publish, using the unpublish wording; the raw
		// body is returned for callers to parse.
		if (response.contains("Error") || response.contains("Fail") || response.contains("Un-Publish cannot continue")) {
			logger.logMessage(LogLevel.INFO, "Failed with:" + response);
			throw new TestException("publish failed for publish id: " + ",Response:" + response);
		}
		return response;
	}

	/**
	 * Waits the given number of milliseconds and returns early, without throwing, if the thread is
	 * interrupted.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * This is method is to get the service profile
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getServiceProfile() throws Exception {


		// Uses the configured environment's guid to look up its default service profile.
		return getServiceProfile(EnvConfigMgr.getEnvDetails().getEnvironmentGuid());
	}

	/**
	 * 
	 * @param appId
	 * @param envGuid
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getAppProfile(String appId, String envGuid) throws Exception {
		// Filters by project, environment, the name "default" and the type "app".
		return getProfile(appId, envGuid, DEFAULT_APPPROFILE_NAME, APP_PROFILE_TYPE);
	}

	/**
	 * 
	 * @param envGuid
	 * @return the default service profile of the environment
	 * @throws Exception
	 */

	public static JSONObject getServiceProfile(String envGuid) throws Exception {
		// Passing a null project id leaves the projectid filter out of the query, so the lookup is
		// environment-wide.
		return getProfile(null, envGuid, DEFAULT_SVCPROFILE_NAME, SERVICE_PROFILE_TYPE);
	}

	/**
	 * Builds the query by appending "&key=value" after "?"; for envGuid "g1" this gives
	 * "<ws>/profiles?&envguid=g1&name=services_default&type=service", and a null argument omits
	 * its filter. Only the name is URL-encoded.
	 */
	public static JSONObject getProfile(String projectId, String environmentId, String profileName, String profileType) throws Exception {

		String claimsToken = AuthUtil.getManageToken();
		String workspaceUrl = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl();
		// stripEnd removes any trailing slashes from the workspace URL so the path does not get a
		// double slash.
		String profileUrl = StringUtils.stripEnd(workspaceUrl, "/") + "/profiles?";
		if(projectId!=null) {
			profileUrl +="&projectid=" + projectId;
		}
		
		if(environmentId!= null) {
			profileUrl+= "&envguid=" + environmentId;
		}
		
		if (profileName != null) {
			profileUrl += "&name=" + URLEncoder.encode(profileName, "UTF-8");
		}

		if (profileType != null) {
			profileUrl += "&type=" + profileType;
		}

		HttpGet httpRequest = new HttpGet(profileUrl);
		httpRequest.addHeader("X-Kony-Authorization", claimsToken);

		logger.logMessage(LogLevel.INFO, "Making request to profileUrl: " + profileUrl);

		HttpResponse httpResponse = RequestUtils.getHttpResponse(httpRequest);

		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "response status: " + httpStatus);
		logger.logMessage(LogLevel.INFO, "response: " + response);
		// A status other than 200 throws, and the body is logged at error level first.
		if (httpStatus != HttpStatus.SC_OK) {
			logger.logMessage(LogLevel.ERROR, "response: " + response);
			throw new TestException("GET on " + profileUrl.toString() + " failed with " + httpStatus + ",status:" + httpStatus);
		}
		// A 200 body must be a JSON array, or JSONException is thrown.
		JSONArray profiles = new JSONArray(response);
				
		JSONObject appProfileInWS = new JSONObject();
		// Only exactly one match is used; zero or several matches return an empty JSONObject,
		// which callers such as getProfileId treat as not found.
		if (profiles.length() == 1) {
			JSONObject profile = profiles.getJSONObject(0);
			JSONObject links = profile.getJSONObject("_links");
			String selfLink = links.getJSONObject("self").getString("href");
			// The profile id is the last path segment of the self link, so ".../profiles/p9" gives
			// "p9".
			String profileId = selfLink.substring(selfLink.lastIndexOf('/') + 1, selfLink.length());
			appProfileInWS.put(PROFILE_ID, profileId);
			// The profile's value field holds JSON text, which is parsed here into a nested
			// object.
			appProfileInWS.put("value",new JSONObject(profile.getString("value")));
			appProfileInWS.put("etag", profile.getString("etag"));
			
		}
		return appProfileInWS;
	}

	/**
	 * 
	 * @param appId
	 * @return
	 * @throws Exception 
	 */
	public static JSONObject getAppProfile(String appId) throws Exception {

		// Uses the configured environment's guid.
		return getAppProfile(appId, EnvConfigMgr.getEnvDetails().getEnvironmentGuid());
	}
	

	/**
	 * 
	 * @param envGuid  
	 * @param appIdInWaaS  
	 * @return profileId
	 * @throws Exception
	 */
	public static String getProfileId(String envGuid, String appIdInWaaS) throws Exception {
		// Returns the id of the environment's default service profile, or null when the lookup did
		// not find exactly one profile.
		JSONObject response = getServiceProfile(envGuid);
		return response.has(PublishUtils.PROFILE_ID) ? response.getString(PublishUtils.PROFILE_ID) : null;

	}

	/**
	 * Publish the mentioned project from the mentioned workspace from the
	 * mentioned domain
	 * 
	 * @param appId
	 * @param isUnPublish if true un published else published
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static void appPublishUnpublish(String appId, boolean isUnPublish, String token, int maxRetry) throws JSONException, IllegalStateException, IOException, TestException {

		logger.logMessage(LogLevel.INFO, "publish using rest APIs");
		boolean isPublishDone = false;
		// The start call chooses the unpublish or publish endpoint, both with the release-lock
		// action and the shared request id.
		HttpResponse httpResponse = isUnPublish?startUnPublish(appId, requestId, RELEASE_LOCK, token)
				: startPublish(appId, requestId, RELEASE_LOCK, token);

		// The session cookie from the start response is sent on every continue call, so the loop
		// below needs the start response to set it.
		Header header = httpResponse.getFirstHeader(SET_COOKIE);

		logger.logMessage(LogLevel.INFO,"Cookie received: "+ (header != null));

		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "response: " + response);
		// The start must answer 201 Created; any other status throws with the body and the code.
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
			throw new TestException("Failed to publish with: " + response + " with response code: "+ httpResponse.getStatusLine().getStatusCode());
		}

		String currStep = null;
		String prevStep = null;
		int retries = 0;
		do {
			// Now continue for n steps
			String publishContinueUrl = new JSONObject(response).getJSONObject("_links").getJSONObject("self").getString("href").replace("\\", "");
			prevStep = new JSONObject(response).getString("next_step_description");

			logger.logMessage(LogLevel.INFO, " publish continue url: "+ publishContinueUrl);
			httpResponse = isUnPublish?continueUnPublish(appId, requestId, null, null, publishContinueUrl, header.getValue(), token)
					: continuePublish(appId, requestId, null, null, publishContinueUrl, header.getValue(), token);

			response = IOUtils.toString(httpResponse.getEntity().getContent());
			// Continue calls accept either 200 or 201.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK && httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
				throw new TestException("Failed to continue publish with: " + response + " with response code: "+ httpResponse.getStatusLine().getStatusCode());
			}

			logger.logMessage(LogLevel.INFO, "response: " + response);

			currStep = new JSONObject(response).getString("next_step_description");
			// A repeated step description counts as a stalled pass: with maxRetry 2, the third
			// repeat in a row makes retries 3 > 2 and throws, while any change of description
			// resets the count.
			if (currStep.equals(prevStep)) {
				try {
					Thread.sleep(1000 * 3);
				} catch (InterruptedException e) {

				}
				if (++retries > maxRetry) {
					throw new TestException("Publish failed after maximum retries: "+ retries + " with response: " + response);
				}
			} else {
				retries = 0;
			}
			// The loop goes on while the response's next_step is true, so a false value ends the
			// publish normally.
			isPublishDone = new JSONObject(response).getBoolean("next_step");
		} while (isPublishDone);
	}

	/**
	 * Start Publish
	 * 
	 * @param appId
	 * @param reqId <- value for "X-Kony-RequestId" header (optional)
	 * @param action <- value for "action" (optional)
	 * @return
	 * @throws JSONException 
	 * @throws IllegalStateException 
	 * @throws IOException 
	 * @throws TestException 
	 */
	private static HttpResponse startPublish(String appId, String reqId, String action, String token) throws JSONException, IllegalStateException, IOException, TestException {

		JSONObject input = new JSONObject();
		// Posts to "<base>/environments/g1/publish" with a body such as
		// {"app_id":"a1","action":"release_lock"}, where action is added only when it is not
		// blank.
		String url = getUrl() + "publish";

		HttpPost postReq = new HttpPost(url);
		postReq.addHeader("X-Kony-Authorization", token);
		postReq.addHeader("Content-Type", "application/json");
		postReq.addHeader("Accept", "application/json");
		// The Referer is set to the configured accounts URL on every start and continue request.
		postReq.addHeader("Referer", EnvConfigMgr.getEnvDetails().getAccountsURL());

		if (!StringUtils.isBlank(reqId)) {
			postReq.addHeader("X-Kony-RequestId", reqId);
		}

		if (!StringUtils.isBlank(action)) {
			input.put(ACTION, action);
		}

		input.put(APP_ID, appId);
		postReq.setEntity(new StringEntity(input.toString()));
		return RequestUtils.getHttpResponse(postReq);
	}

	private static HttpResponse continuePublish(String appId, String reqId, String action, String publishId, String publishUrl, String cookie, String token) throws JSONException, IllegalStateException, IOException, TestException {

		JSONObject input = new JSONObject();
		String url = null;
		// A non-blank server link is used as given; otherwise the URL is built from the REST base
		// and the publish id.
		if (!StringUtils.isBlank(publishUrl)) {
			url = publishUrl;
		} else {
			url = new StringBuilder().append(getUrl()).append("publish").append("/").append(publishId).toString();
		}

		HttpPut putReq = new HttpPut(url);
		putReq.addHeader("X-Kony-Authorization", token);
		putReq.addHeader("Content-Type", "application/json");
		putReq.addHeader("Accept", "application/json");
		// Returns the session cookie captured from the start response.
		putReq.addHeader("Cookie", cookie);
		putReq.addHeader("Referer", EnvConfigMgr.getEnvDetails().getAccountsURL());

		if (!StringUtils.isBlank(reqId)) {
			putReq.addHeader("X-Kony-RequestId", reqId);
		}

		if (!StringUtils.isBlank(action)) {
			input.put(ACTION, action);
		}

		// Each continue request sends an empty JSON object as its body.
		putReq.setEntity(new StringEntity("{}"));

		return RequestUtils.getHttpResponse(putReq);
	}

	/**
	 * Start unpublish
	 * 
	 * @param appId
	 * @param reqId <- value for "X-Kony-RequestId" header (optional)
	 * @param action <- value for "action" (optional)
	 * @return
	 * @throws JSONException 
	 * @throws IllegalStateException 
	 * @throws IOException 
	 * @throws TestException 
	 */
	public static HttpResponse startUnPublish(String appId, String reqId, String action, String token) throws JSONException, IllegalStateException, IOException, TestException {

		JSONObject input = new JSONObject();
		// Posts to "<base>/environments/g1/unpublish" with a body holding app_id and, when it is
		// not blank, the action.
		String url = getUrl() + "unpublish";
		input.put(APP_ID, appId);
		HttpPost postReq = new HttpPost(url);
		postReq.addHeader("X-Kony-Authorization", token);
		postReq.addHeader("Content-Type", "application/json");
		postReq.addHeader("Accept", "application/json");
		postReq.addHeader("Referer", EnvConfigMgr.getEnvDetails().getAccountsURL());
		
		if (!StringUtils.isBlank(reqId)) {
			postReq.addHeader("X-Kony-RequestId", reqId);
		}

		if (!StringUtils.isBlank(action)) {
			input.put(ACTION, action);
		}

		postReq.setEntity(new StringEntity(input.toString()));

		return RequestUtils.getHttpResponse(postReq);
	}

	public static HttpResponse continueUnPublish(String appId, String reqId, String action, String publishId, String unpublishUrl, String cookie, String token) throws JSONException, IllegalStateException, IOException, TestException {

		JSONObject input = new JSONObject();
		String url = null;
		// Like continuePublish, a blank link falls back to "<base>/environments/g1/unpublish/"
		// plus the publish id.
		if (!StringUtils.isBlank(unpublishUrl)) {
			url = unpublishUrl;
		} else {
			url = new StringBuilder().append(getUrl()).append("unpublish").append("/").append(publishId).toString();
		}

		HttpPut putReq = new HttpPut(url);
		putReq.addHeader("X-Kony-Authorization", token);
		putReq.addHeader("Content-Type", "application/json");
		putReq.addHeader("Accept", "application/json");
		putReq.addHeader("Cookie", cookie);
		putReq.addHeader("Referer", EnvConfigMgr.getEnvDetails().getAccountsURL());

		if (!StringUtils.isBlank(reqId)) {
			putReq.addHeader("X-Kony-RequestId", reqId);
		}

		if (!StringUtils.isBlank(action)) {
			input.put(ACTION, action);
		}

		// Each unpublish continue request also sends an empty JSON object.
		putReq.setEntity(new StringEntity("{}"));

		return RequestUtils.getHttpResponse(putReq);
	}

	/**
	 * This method will return the workspace payload.
	 * Use only if you just want to just publish or unpublish the app
	 * 
	 * @return
	 * @throws JSONException
	 * @throws Exception
	 */
	public static String getWorkspacePublishPayload() throws JSONException, Exception{

		// With every argument null, the payload holds only the values set by populatePayload.
		return getWorkspacePublishPayload(null, null, null, null);
	}
	
	private static String getWorkspacePublishPayload(String cloudName, String environmentGuid) throws JSONException, Exception{

		// Used by workspace unpublish: only the environment name and guid are applied, with no
		// profile or snapshot.
		return getWorkspacePublishPayload(null, cloudName, environmentGuid, null);
	}

	/**
	 * This method will return the workspace payload.
	 * Pass the profileJSON which was understandable by an Async publish.
	 * 
	 * @param profileObj
	 * @param cloudName
	 * @param environmentGuid
	 * @param snapshotId
	 * @return
	 * @throws JSONException
	 * @throws Exception
	 */
	private static String getWorkspacePublishPayload(String profileObj, String cloudName, String environmentGuid, String snapshotId) throws JSONException ,Exception{

		// Starts from the values set by populatePayload; a null cloudName or environmentGuid keeps
		// the populated value, while snapshotId is set even when null.
		PublishWorkspacePayload workspacePayload = new PublishWorkspacePayload();
		workspacePayload.populatePayload();

		workspacePayload.setSnapshotId(snapshotId);
		if (cloudName != null) {
			workspacePayload.setEnvName(cloudName);
		}

		if (environmentGuid != null) {
			workspacePayload.setEnvGuid(environmentGuid);
		}

		// The payload bean is converted to JSON first so that the profile JSON, when given, can be
		// merged into it by GsonHelper.
		JSONObject workspacePayloadJson = GsonHelper.toJsonObject(workspacePayload);

		if (profileObj != null)
			workspacePayloadJson = GsonHelper.mergeJSONObjects(workspacePayloadJson, new JSONObject(profileObj));

		return workspacePayloadJson.toString();

	}
}

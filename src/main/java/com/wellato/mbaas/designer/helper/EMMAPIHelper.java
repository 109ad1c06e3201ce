/*
 * Builds and sends HTTP requests to an EMM management service and to a workspace client-artifacts
 * endpoint. Each request uses a fresh DefaultHttpClient through RestUtil.httpExecute and carries
 * the session's claims token in the X-Kony-Authorization header. Lookups such as getEMMApp first
 * resolve an EMM app id from an external id when none is given, then fetch the app and parse its
 * body as JSON. Create, upgrade and delete calls return the raw HttpResponse, which
 * validateApiResponse turns into a failure OperationResultState when it is null or not 200.
 * Failures are mostly logged and turned into null, false or an empty JSONObject;
 * getClientArtifactsInfo instead throws, and getEMMClientArtifactsMetadata catches that.
 */
package com.wellato.mbaas.designer.helper;

import static com.wellato.mbaas.designer.helper.ClientPlatformConstants.ADS_USER_GROUP_SOURCE;
import static com.wellato.mbaas.designer.helper.ClientPlatformConstants.LOCAL_USER_GROUP_SOURCE;
import static com.wellato.mbaas.designer.helper.ClientPlatformConstants.SAPHCM_USER_GROUP_SOURCE;
import static com.wellato.mbaas.designer.helper.ClientPlatformConstants.UTF8_CHAR_ENCODING;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class EMMAPIHelper {
    
    public static final String WEB_APP_VERSION = "1.0.0";
	private static Logger logger = Logger.getLogger(EMMAPIHelper.class);

    /**
     * Produces {base}/mgmt/rest/apps/{appId}/platform/{platformId}/publish. Unlike the user and
     * group URL builders further down, any trailing slash on the base is kept as given.
     */
    public static StringBuffer getEMMPublishURL(String emmBaseUrlStr, String emmAppIdStr, String emmPlatformIdStr) {
        StringBuffer emmPublishURL = new StringBuffer();
        emmPublishURL = emmPublishURL.append(emmBaseUrlStr).append("/mgmt/rest/apps/" + emmAppIdStr + "/platform/" + emmPlatformIdStr + "/publish");
        return emmPublishURL;
    }

    /**
     * Builds a one-field body such as {"comment":"Testing publish of the app [g1]"}. A null GUID
     * is embedded as the text null.
     */
    public static String getPublishRequestBody(String clientGUIDStr) {
        JSONObject requestBodyObj = new JSONObject();
        String publishComment = "Testing publish of the app [" + clientGUIDStr + "]";
        requestBodyObj.put("comment", publishComment);
        return requestBodyObj.toString();
    }
    
    /**
     * Sends a PUT to the unpublish URL from ServicesHelper and returns true only on HTTP 200. Any
     * other status is logged with the response body and returns false. Any exception is logged
     * without its stack trace and also returns false.
     */
    public static boolean unPublishMobileClientPlatform(String emmBaseUrl, String publishId, String externalAppId, String emmAppId, String platformId, SessionState sessionState) {
        String emmPublishUrl = ServicesHelper.getUnPublishEMMPlatformUrl(emmBaseUrl, emmAppId, platformId);
        try {
            HttpPut putRequest = new HttpPut(emmPublishUrl.toString());
            putRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            putRequest.setHeader("Accept", "application/json");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpclient, putRequest, null, sessionState);

            int returnCode = response.getStatusLine().getStatusCode();
            if (returnCode == HttpStatus.SC_OK) {
                return true;
            }
            // The body is read only to put into the failure log entry; its content does not affect
            // the result.
            String restResponseStringBuffer = RestUtil.getContentAsStringSafe(response);
            PortalLoggerUtil.log(externalAppId, "Failed to Publish EMM App ID for External Id ["
                + externalAppId + "] ; EMM URL :" + emmPublishUrl+ ", Returned [" + returnCode + "]" + "  , Body [" + restResponseStringBuffer + "]", logger,
                Level.ERROR, sessionState);
            return false;
        } catch (Exception e) {
            PortalLoggerUtil.log(externalAppId, "Exception occured while Publishing EMM App ID for External Id [" + externalAppId
                + "] ; EMM URL :" + emmPublishUrl, logger, Level.ERROR, sessionState);
            return false;
        }
    }

    /**
     * When emmAppId is null, it is resolved from externalAppId through getEMMAppId. The second
     * null check covers a lookup that failed. The app is then fetched by id, and only a 200 body
     * is parsed. The emmURL used in the log messages is the external-id lookup URL, not the URL
     * actually fetched.
     */
    public static JSONObject getEMMApp(String emmBaseUrlStr, String externalAppId, String emmAppId, SessionState sessionState) {
        if (emmAppId == null) {
            emmAppId = getEMMAppId(emmBaseUrlStr, externalAppId, sessionState);
        }
        if (emmAppId == null) {
            return null;
        }
        String emmURL = ServicesHelper.getEMMAppIdByExternalIdUrl(emmBaseUrlStr, externalAppId);
        try {
            // getEMMAppHTTPResponse returns null when its request throws; that case returns null
            // here as well, since the helper has already logged it.
            HttpResponse response = getEMMAppHTTPResponse(emmBaseUrlStr, externalAppId, emmAppId, sessionState);
            if (response == null) {
                return null;
            }

            int localStatus = response.getStatusLine().getStatusCode();
            if (localStatus != HttpStatus.SC_OK) {
                PortalLoggerUtil.log(externalAppId, "Call for fetching EMM App for External Id ["
                    + externalAppId + "] ; EMM URL :" + emmURL + " failed with Status -"
                    + localStatus, logger, Level.ERROR, sessionState);
                return null;
            }
            String responseBodyString = RestUtil.getContentAsStringSafe(response);
            // A body that is not a JSON object throws JSONException, a runtime exception that the
            // IOException handler does not catch, so it reaches the caller.
            return new JSONObject(responseBodyString);
        } catch (IOException e) {
            PortalLoggerUtil.log(externalAppId, "Exception occured while fetching EMM App for External Id ["
                + externalAppId + "] ; EMM URL :" + emmURL, logger, Level.ERROR, sessionState);
            return null;
        }
    }

    /**
     * Instance-level entry point that delegates unchanged to the static getEMMApp, for callers
     * that hold an EMMAPIHelper object.
     */
    public JSONObject getEMMAppEx(String emmBaseUrlStr, String externalAppId, String emmAppId, SessionState sessionState) {
        return getEMMApp(emmBaseUrlStr, externalAppId, emmAppId, sessionState);
    }

    /**
     * Follows the same flow as getEMMApp, but "_preview" is appended to externalAppId first; for
     * example, "app1" becomes "app1_preview". A supplied emmAppId is used as is, so the suffix
     * then only affects the log entries.
     */
    public static JSONObject getEMMPreviewApp(String emmBaseUrlStr, String externalAppId, String emmAppId, SessionState sessionState) {
        externalAppId = externalAppId + "_preview";
        if (emmAppId == null) {
            emmAppId = getEMMAppId(emmBaseUrlStr, externalAppId, sessionState);
        }
        if (emmAppId == null) {
            return null;
        }
        String emmURL = ServicesHelper.getEMMAppIdByExternalIdUrl(emmBaseUrlStr, externalAppId);
        try {
            HttpResponse response = getEMMAppHTTPResponse(emmBaseUrlStr, externalAppId, emmAppId, sessionState);
            if (response == null) {
                return null;
            }

            int localStatus = response.getStatusLine().getStatusCode();
            if (localStatus != HttpStatus.SC_OK) {
                PortalLoggerUtil.log(externalAppId, "Call for fetching EMM Preview App for External Id ["
                    + externalAppId + "] ; EMM URL :" + emmURL + " failed with Status -"
                    + localStatus, logger, Level.ERROR, sessionState);
                return null;
            }
            String responseBodyString = RestUtil.getContentAsStringSafe(response);
            return new JSONObject(responseBodyString);
        } catch (IOException e) {
            PortalLoggerUtil.log(externalAppId, "Exception occured while fetching EMM Preview App for External Id ["
                + externalAppId + "] ; EMM URL :" + emmURL, logger, Level.ERROR, sessionState);
            return null;
        }
    }

    /**
     * Sends a GET to {base}/api/v1/direct/app/mgmt/{emmAppId}/get and returns the response without
     * checking its status or reading its body; callers do both. externalAppId is used only in the
     * log entry. Any exception returns null.
     */
    public static HttpResponse getEMMAppHTTPResponse(String emmBaseUrlStr, String externalAppId, String emmAppId, SessionState sessionState) {
        StringBuffer emmURL = new StringBuffer();
        emmURL = emmURL.append(emmBaseUrlStr).append("/api/v1/direct/app/mgmt/" + emmAppId + "/get");
        try {
            HttpGet getRequest = new HttpGet(emmURL.toString());
            getRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            getRequest.setHeader("Accept", "application/json");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpclient, getRequest, null, sessionState);

            return response;

        } catch (Exception e) {
            PortalLoggerUtil.log(externalAppId, "Exception occured while fetching EMM App for External Id ["
                + externalAppId + "] ; EMM URL :" + emmURL, logger, Level.ERROR, sessionState);
            return null;
        }
    }
    
    /**
     * Posts a multipart form to the create or upgrade URL that ServicesHelper picks from create
     * and updateVerb. The "files" part holds the payload bytes named {projectId}.zip, and the
     * "mgmtAppProfile" part holds the JSON profile.
     */
    public static HttpResponse sendCreateOrUpgradeAppRequest(String projectId, String publishId,SessionState sessionState,
    														 String emmBaseUrl, String jsonPayload, ByteArrayOutputStream apkPayload, boolean create, boolean isAutoDeploy, String updateVerb) {
    	String requestUrl = ServicesHelper.getCreateOrUpgradeEMMAppUrl(emmBaseUrl, create, updateVerb);
    	try{
    		HttpPost postRequest = new HttpPost(requestUrl);
    		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // A null apkPayload throws NullPointerException here; the handler below catches it and
            // returns null.
            FormBodyPart bodyPartApp = new FormBodyPart("files", new ByteArrayBody(apkPayload.toByteArray(), projectId + ".zip"));
            entity.addPart(bodyPartApp);
            
            StringBody strBody = new StringBody(jsonPayload);
            entity.addPart("mgmtAppProfile", strBody);
            
            // The mergePreviousTargeting part is added only when isAutoDeploy is true, so its
            // value is always "true" when present.
            if(isAutoDeploy) {
            	StringBody isAutoDeployStr = new StringBody(String.valueOf(isAutoDeploy));
            	entity.addPart("mergePreviousTargeting", isAutoDeployStr);
            }
            
            postRequest.setEntity(entity);
            postRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            postRequest.setHeader("Accept", "application/json");
            
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpClient, postRequest, null, sessionState);
            
            return response;
    	}catch(Exception e) {
    		// Unlike the lookup methods, this log call passes the exception, so its stack trace is
    		// recorded.
    		PortalLoggerUtil.log(publishId, projectId, "Exception occured while calling URL [" + requestUrl + "] POST", logger, Level.ERROR, sessionState, e);
            return null;
    	}
    }
    public static String getGeneralCategoryId(){
    	// Fixed id returned as a string constant; it is not derived from any request.
    	return "7488597385321381933";
    }
    
    /**
     * Performs a delete through a POST that carries X-HTTP-Method-Override: DELETE. The method
     * returns the raw response, or null if building or sending the request throws, and the caller
     * checks it with validateApiResponse.
     */
    public static HttpResponse deleteEMMPlatform(String projectId, String publishId,String emmBaseUrl, SessionState sessionState, List<String> emmPlatformIds) {
    	String requestUrl = ServicesHelper.getDeleteEMMPlatformUrl(emmBaseUrl);
    	try {
    		HttpPost postRequest = new HttpPost(requestUrl.toString());
            // The body is List.toString(); for example, ids 101 and 102 become "[101, 102]". A
            // null list throws here and yields null.
            StringEntity entity = new StringEntity(emmPlatformIds.toString(), ContentType.TEXT_PLAIN);
            postRequest.setEntity(entity);

            postRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            postRequest.setHeader("Accept", "application/json");
            // The explicit Content-Type header set here takes the place of the text/plain type on
            // the entity when HttpClient prepares the request.
            postRequest.setHeader("Content-Type", "application/json");
            postRequest.setHeader("X-HTTP-Method-Override", "DELETE");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse apiResponse = RestUtil.httpExecute(httpclient, postRequest, null, sessionState);
            return apiResponse;
		}catch(Exception e) {
			PortalLoggerUtil.log(publishId, projectId, "Exception occured while calling URL [" + requestUrl + "] POST", logger, Level.ERROR, sessionState, e);
            return null;
		}
    }
    
    /**
     * Looks up the EMM app by external id and returns the whole 200 response body unparsed.
     * getEMMApp and getEMMPreviewApp use that body directly as the app id in the fetch URL. A
     * non-200 status returns null without logging; an exception is logged and returns null.
     */
    private static String getEMMAppId(String emmBaseUrlStr, String externalAppId, SessionState sessionState) {
        String emmURL = ServicesHelper.getEMMAppIdByExternalIdUrl(emmBaseUrlStr, externalAppId);
        try {
            HttpGet getRequest = new HttpGet(emmURL.toString());
            getRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            getRequest.setHeader("Accept", "application/json");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpclient, getRequest, null, sessionState);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            String responseBodyString = RestUtil.getContentAsStringSafe(response);
            return responseBodyString;

        } catch (Exception e) {
            PortalLoggerUtil.log(externalAppId, "Exception occured while fetching EMM App ID for External Id ["
                + externalAppId + "] ; EMM URL :" + emmURL, logger, Level.ERROR, sessionState);
            return null;
        }
    }
    
    /**
     * Returns null on success, meaning a non-null response with status 200; otherwise it returns a
     * failure state, so callers go on only when the result is null. A null response stands for a
     * request that threw inside sendCreateOrUpgradeAppRequest or deleteEMMPlatform.
     */
    public static OperationResultState validateApiResponse(String projectId, String publishId, SessionState sessionState, HttpResponse apiResponse) throws IllegalStateException, IOException {
        if (apiResponse == null) {
            return getErrorResponse(publishId, "Error calling EMM Service API");
        }

        int httpStatus = apiResponse.getStatusLine().getStatusCode();
        if (httpStatus != HttpStatus.SC_OK) {
            // The response body text becomes the failure message shown to the user and is also
            // logged with the status.
            String responseStr = RestUtil.getContentAsStringSafe(apiResponse);
            PortalLoggerUtil.log(publishId, projectId, "POST call to EMM failed with " + httpStatus + ". Message: " + responseStr, logger, Level.ERROR, sessionState);
            return getErrorResponse(publishId, responseStr);
        }
        return null;
    }

    /**
     * Wraps the message in a fixed sentence. For example, failure "boom" with publishId "p1" gives
     * "Failed to publish Mobile Clients of this app. boom [ Tracking id - p1 ]".
     */
    public static OperationResultState getErrorResponse(String publishId, String failureMessage){
        return new OperationResultState(false, "Failure", String.format(
            "Failed to publish Mobile Clients of this app. %s [ Tracking id - %s ]", failureMessage,publishId), null);
    }
    
    public static OperationResultState getSuccessResponse(){
        String successMessage = "Success";
        return new OperationResultState(true, "Success", successMessage, null);
    }
    
    
    /**
     * Sends the same request shape as unPublishMobileClientPlatform, but to the publish URL from
     * ServicesHelper. It returns true only on HTTP 200, and both failure paths log and return
     * false.
     */
    public static boolean publishMobileClientPlatform(String emmBaseUrl, String publishId, String externalAppId, String emmAppId, String platformId, SessionState sessionState) {
        String emmPublishUrl = ServicesHelper.getPublishEMMPlatformUrl(emmBaseUrl, emmAppId, platformId);
        try {
            HttpPut putRequest = new HttpPut(emmPublishUrl.toString());
            putRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            putRequest.setHeader("Accept", "application/json");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpclient, putRequest, null, sessionState);

            int returnCode = response.getStatusLine().getStatusCode();
            if (returnCode == HttpStatus.SC_OK) {
                // EMM Publish Success
                return true;
            }
            String responseBodyString = RestUtil.getContentAsStringSafe(response);
            PortalLoggerUtil.log(externalAppId, "Failed to Publish EMM App ID for External Id ["
                + externalAppId + "] ; EMM URL :" + emmPublishUrl+ ", Returned [" + returnCode + "]" + "  , Body [" + responseBodyString + "]", logger,
                Level.ERROR, sessionState);
            return false;
        } catch (Exception e) {
            PortalLoggerUtil.log(externalAppId, "Exception occured while Publishing EMM App ID for External Id [" + externalAppId
                + "] ; EMM URL :" + emmPublishUrl, logger, Level.ERROR, sessionState);
            return false;
        }
    }
    
    /**
     * The name filter and the joined source list are both URL encoded.
     * For example, sources ADS, LOCAL and SAPHCM become "ADS%2CLOCAL%2CSAPHCM". Any status code is
     * parsed as JSON, and an IOException yields an empty JSONObject, not null.
     */
    public static JSONObject getEMMUserGrops(String projectId, String emmURL, String filter, SessionState sessionState, String... groupSources) {
        String requestUrl = getEMMUserGroupsUrl(emmURL);
        try {
            // String.valueOf turns a null filter into the text "null", which is then sent as the
            // name. URLEncoder form-encodes, so a filter of "sales team" is sent as "sales+team".
            requestUrl = new StringBuilder(requestUrl).append("?name=").append(URLEncoder.encode(String.valueOf(filter), UTF8_CHAR_ENCODING)).append("&activeFlag=true").append("&source=").append(URLEncoder.encode(StringUtils.join(groupSources, ","), UTF8_CHAR_ENCODING)).toString();
            HttpGet getRequest = new HttpGet(requestUrl.toString());
            getRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            getRequest.setHeader("Accept", "application/json");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpclient, getRequest, null, sessionState);
            String responseBodyString = RestUtil.getContentAsStringSafe(response);
            // A body that is not a JSON object throws JSONException, which the IOException handler
            // does not catch.
            return new JSONObject(responseBodyString);
        } catch (IOException e) {
            PortalLoggerUtil.log(projectId, "Exception occured while fetching EMM User Group for project Id ["
            		 + projectId + "] ; EMM URL :" + requestUrl, logger, Level.ERROR, sessionState, e);
            return new JSONObject();
        }
    }
    
    /**
     * Builds the same query shape as getEMMUserGrops, but against the users URL and filtering on
     * displayName. The same null-filter and encoding rules apply.
     */
    public static JSONObject getEMMUsers(String projectId, String emmURL, String filter, SessionState sessionState, String... sources) {
        String requestUrl = getEMMUsersUrl(emmURL);
        try {
            requestUrl = new StringBuilder(requestUrl).append("?displayName=").append(URLEncoder.encode(String.valueOf(filter), UTF8_CHAR_ENCODING)).append("&activeFlag=true").append("&source=").append(URLEncoder.encode(StringUtils.join(sources, ","), UTF8_CHAR_ENCODING)).toString();
            HttpGet getRequest = new HttpGet(requestUrl.toString());
            getRequest.setHeader("X-Kony-Authorization", sessionState.getClaimsToken());
            getRequest.setHeader("Accept", "application/json");

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpclient, getRequest, null, sessionState);
            String responseBodyString = RestUtil.getContentAsStringSafe(response);
            return new JSONObject(responseBodyString);
        } catch (IOException e) {
            PortalLoggerUtil.log(projectId, "Exception occured while fetching EMM Users from URL :"
                + requestUrl, logger, Level.ERROR, sessionState, e);
            return new JSONObject();
        }
    }

    /**
     * Reads the "emm" URL from the environment's base_urls and searches groups across the ADS,
     * LOCAL and SAPHCM sources. It returns null when base_urls is absent.
     */
    public static JSONObject getEMMUserGroups(String environmentGuid, JSONObject environment, String filter, SessionState sessionState, String projectId) throws Exception {
        String emmURL = null;
        if(environment.has("base_urls")) {
            JSONObject baseURLs = environment.getJSONObject("base_urls");
            emmURL = PublishOperationContext.getUrl(baseURLs, "emm");
            return getEMMUserGrops(projectId, emmURL, filter, sessionState, ADS_USER_GROUP_SOURCE, LOCAL_USER_GROUP_SOURCE, SAPHCM_USER_GROUP_SOURCE);
        }
        return null;
    }

    /**
     * Resolves the EMM URL the same way as getEMMUserGroups and searches users across the same
     * three sources. It returns null when base_urls is absent.
     */
    public static JSONObject getEMMUsers(String environmentGuid, JSONObject environment, String filter, SessionState sessionState, String projectId) throws Exception {
        String emmURL = null;
        if(environment.has("base_urls")) {
            JSONObject baseURLs = environment.getJSONObject("base_urls");
            emmURL = PublishOperationContext.getUrl(baseURLs, "emm");
            return getEMMUsers(projectId, emmURL, filter, sessionState, ADS_USER_GROUP_SOURCE, LOCAL_USER_GROUP_SOURCE, SAPHCM_USER_GROUP_SOURCE);
        }
        return null;
    }
    
    /**
     * Catches any failure from getClientArtifactsInfo, including its CustomException for a non-200
     * status, logs it with the stack trace and returns null. emmPlatformName becomes the platform
     * query value.
     */
    public static JSONObject getEMMClientArtifactsMetadata(SessionState sessionState, String externalAppId, String publishId, String platformVersion, String emmPlatformName) {
        try {
            return getClientArtifactsInfo(sessionState, externalAppId, platformVersion, emmPlatformName);
        } catch(Exception e) {
            PortalLoggerUtil.log(publishId, externalAppId, "Failed to fetch Client Artifacts Metadata for Platform [" 
            + emmPlatformName + "] Version [" + platformVersion + "] ", logger, Level.ERROR, sessionState, e);
            return null;
        }
    }

    private static JSONObject getClientArtifactsInfo(SessionState sessionState, String externalAppId, String platformVersion, String platformId) throws Exception {
        String claimsToken = sessionState.getClaimsToken();
        String workspaceURL = sessionState.getWorkspaceURL();
        
        String requestUrl = getClientArtifactsUrl(workspaceURL, externalAppId) + "?compact=true&platform=" + platformId;

        // A null, empty or whitespace-only version leaves out the version parameter entirely.
        if(StringUtils.isNotBlank(platformVersion)) {
            requestUrl += "&version=" + platformVersion;
        }

        HttpResponse httpResponse = ServicesHelper.getHttpResponse(requestUrl, claimsToken);
        int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
        // The body is read before the status check so that the failure log entry can include it.
        String responseBody = RestUtil.getContentAsStringSafe(httpResponse);
        if (httpStatusCode != HttpStatus.SC_OK) {
            PortalLoggerUtil.log(externalAppId, "GET on " + requestUrl + " failed with " + httpStatusCode + ". Message - " + responseBody, logger, Level.ERROR, sessionState);
            // The exception carries the HTTP status code so that callers can tell failure kinds
            // apart.
            throw new CustomException("GET on " + requestUrl + " failed with " + httpStatusCode, httpStatusCode);
        }
        return new JSONObject(responseBody);
    }
    
    public static String getEMMUserGroupsUrl(String emmBaseUrl) {
        String url = StringUtils.stripEnd(emmBaseUrl, "/");
        StringBuffer emmURL = new StringBuffer();
        emmURL = emmURL.append(url).append("/api/v1/direct/groups/active");
        return emmURL.toString();
    }

    public static String getEMMUsersUrl(String emmBaseUrl) {
        String url = StringUtils.stripEnd(emmBaseUrl, "/");
        StringBuffer emmURL = new StringBuffer();
        emmURL = emmURL.append(url).append("/api/v1/direct/users/active");
        return emmURL.toString();
    }
    
    public static String getClientArtifactsUrl(String workspaceURL, String externalAppId) {
        // Trailing slashes are stripped as in the URL builders above before
        // "/apps/{id}/clientbins/artifacts" is added.
        String workspaceUrl = StringUtils.stripEnd(workspaceURL, "/");
        return workspaceUrl + "/apps/" + externalAppId + "/clientbins/artifacts";
    }
    
}

/*
 * Drives an identity and app-management HTTP service for tests: it fetches admin and login tokens,
 * creates, queries and deletes apps, app services and providers, reads app key/secret pairs, and
 * fetches the app configuration document. Most admin calls build their URL from
 * EnvConfigMgr.getEnvDetails() and authorize with getManageToken(), which keeps one token in
 * static fields shared by every caller and reuses it for up to 50 minutes. A typical login chain
 * first looks up key and secret by base id, then posts to the login endpoint with those headers
 * and provider credentials, and reads claims_token.value from the reply. Every request goes
 * through RequestUtils.getHttpResponse, JSON is parsed with org.json, and unexpected statuses
 * surface as TestException.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.designer.test.util.UserLoginRequest;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.designer.GsonHelper;
import com.wellato.test.helper.UserProviderData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtil {
    /**
     * Header names that carry the app key and secret on the login and app-config requests; the
     * admin endpoints use the Authorization header instead.
     */
    private static final String X_KONY_APP_SECRET = "X-Kony-App-Secret";

    private static final String X_KONY_APP_KEY = "X-Kony-App-Key";

    /**
     * Cached admin token shared by every caller in the JVM; it is null until the first
     * getManageToken() call and is replaced whenever it expires.
     */
    static String manageToken;

    /**
     * Time in epoch milliseconds stamped just before the cached token was last requested;
     * getManageToken() measures the token's age against it.
     */
    private static long issueTime;

    static ILogger logger = LoggerManager.getLoggerFactory().getLogger(AuthUtil.class.getName());

    /**
     * Deletes an identity provider by GUID under the provider URL. The response body is read and
     * logged before the status check, so the server's reply appears in the log even when the
     * delete fails. Any status other than 200 raises a TestException carrying that status.
     */
    public static void deleteProvider(final String providerGuid)
            throws IllegalStateException, IOException, JSONException,
            TestException {
        final String providerUrl = EnvConfigMgr.getEnvDetails().getIdProviderUrl() + "/" + providerGuid;
        final HttpDelete postReq = new HttpDelete(providerUrl);
        postReq.addHeader("Authorization", getManageToken());
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
        logger.logMessage(LogLevel.INFO, "delete provider(" + providerUrl + ") response:" + IOUtils.toString(httpResponse
                .getEntity().getContent()));
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            logger.logMessage(LogLevel.INFO, "Deleted Provider:" + providerGuid);
        } else {
            logger.logMessage(LogLevel.INFO, "Failed to delete Provider:" + providerGuid);
            throw new TestException("Failed to delete provider:" + providerGuid + " response status:" + httpResponse
                    .getStatusLine().getStatusCode());
        }
    }

    /**
     * Returns the publish_status field of an app, for example "published". The status code is not
     * checked, so an error reply must still be a JSON object holding publish_status, or org.json
     * throws JSONException instead of a TestException.
     */
    public static String getPublishStatusApp(final String appId)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String appUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "/" + appId;
        final HttpGet getReq = new HttpGet(appUrl);
        getReq.addHeader("Authorization", getManageToken());
        final HttpResponse response = RequestUtils.getHttpResponse(getReq);
        final String responseStr = IOUtils.toString(response.getEntity().getContent());
        final JSONObject json = new JSONObject(responseStr);
        logger.logMessage(LogLevel.INFO, responseStr);
        return json.getString("publish_status");
    }

    /**
     * Deletes an app by id. The response body is read only on failure, where it is put into the
     * TestException message; a 200 response returns silently.
     */
    public static void delApp(final String appId)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String delAppUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "/" + appId;
        final HttpDelete deleteReq = new HttpDelete(delAppUrl);
        deleteReq.addHeader("Authorization", getManageToken());
        logger.logMessage(LogLevel.INFO, "Delete App Url:" + delAppUrl);
        final HttpResponse response = RequestUtils.getHttpResponse(deleteReq);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new TestException("Delete request failed:" + delAppUrl + "::Response::" + IOUtils.toString(response
                    .getEntity().getContent()));
        }
    }

    /**
     * Finds the auth app whose base id matches the given id and returns its appid. The lookup
     * returns a list, and only element 0 of the content array is used, so an empty list makes
     * getJSONObject(0) throw JSONException.
     */
    public static String getAuthAppId(final String waasAppId)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String getAppUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "?baseid=" + waasAppId;
        final HttpGet getReq = new HttpGet(getAppUrl);
        getReq.addHeader("Authorization", getManageToken());
        getReq.addHeader("Accept", "application/json");
        final HttpResponse response = RequestUtils.getHttpResponse(getReq);
        final String responseStr = IOUtils.toString(response.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "Response of " + getAppUrl + " is:" + responseStr);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new TestException(responseStr);
        }
        final JSONObject jsonObj = new JSONObject(responseStr).getJSONArray("content").getJSONObject(0);
        return jsonObj.getString("appid");
    }

    /**
     * Same lookup as the one-argument overload, with the result narrowed to one environment. A 404
     * raises a TestException whose message is exactly "404", which lets callers tell a missing app
     * apart from other failures, where the raw body becomes the message.
     */
    public static String getAuthAppId(final String waasAppId, final String envGuid)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String getAppUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "?baseid=" + waasAppId + "&envguid="
                + envGuid;
        final HttpGet getReq = new HttpGet(getAppUrl);
        getReq.addHeader("Authorization", getManageToken());
        getReq.addHeader("Accept", "application/json");
        final HttpResponse response = RequestUtils.getHttpResponse(getReq);
        final String responseStr = IOUtils.toString(response.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "Response of " + getAppUrl + " is:" + responseStr);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                throw new TestException("404");
            }
            throw new TestException(responseStr);
        }
        final JSONObject jsonObj = new JSONObject(responseStr).getJSONArray("content").getJSONObject(0);
        return jsonObj.getString("appid");
    }

    /**
     * Returns an app's publish status in one environment. Unlike the lookup above, a 404 is
     * returned as the plain string "404" rather than thrown, so callers can poll until the app
     * appears; any other non-200 status throws with the response body.
     */
    public static String getPublishStatus(final String authAppId, final String envGuid)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String getAppUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "/" + authAppId + "?envguid=" + envGuid;
        final HttpGet getReq = new HttpGet(getAppUrl);
        getReq.addHeader("Authorization", getManageToken());
        getReq.addHeader("Accept", "application/json");
        final HttpResponse response = RequestUtils.getHttpResponse(getReq);
        final String responseStr = IOUtils.toString(response.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "Response of " + getAppUrl + " is:" + responseStr);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return "404";
            }
            throw new TestException(responseStr);
        }
        final JSONObject jsonObj = new JSONObject(responseStr);
        // Uses get rather than opt, so publish_meta must be present in the reply even though it is
        // only logged; when it is absent, a JSONException is thrown before publish_status is read.
        logger.logMessage(LogLevel.INFO, jsonObj.get("publish_meta") + "");
        return jsonObj.getString("publish_status");
    }

    /**
     * Delegates to URIUtils to turn the map into the request body text used by every POST in this
     * class.
     */
    public static String getPostOrPutBody(final Map<String, String> mp) {
        return URIUtils.getPostOrPutBody(mp);
    }

    /**
     * Registers an Identity service named provName on the app, pointing its serviceurl at this
     * environment's login endpoint for the same provider. Fixed values such as order 16 and path
     * /hello1 are sent as they stand. The body is logged before the status is checked, and
     * anything other than 201 Created throws. Takes the token as an argument rather than calling
     * getManageToken().
     */
    public static void postAppSvc(final String appId, final String manageToken, final String provName)
            throws ClientProtocolException, IOException, TestException {
        final String appsSvcUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "/" + appId + "/services";
        final HttpPost postReq = new HttpPost(appsSvcUrl);
        postReq.addHeader("Content-Type", "application/json");
        postReq.addHeader("Authorization", manageToken);
        final Map formParams = new HashMap();
        formParams.put("order", "16");
        formParams.put("version", "v1");
        formParams.put("path", "/hello1");
        formParams.put("serviceconfig", "svc_cfg");
        formParams.put("name", provName);
        formParams.put("type", "Identity");
        formParams.put("userid", EnvConfigMgr.getEnvDetails().getUserId());
        formParams.put("serviceurl", EnvConfigMgr.getEnvDetails().getAuthUrl() + "/login?provider=" + provName);
        postReq.setEntity(new StringEntity(AuthUtil.getPostOrPutBody(formParams)));
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
        logger.logMessage(LogLevel.INFO, "response of post app svc:" + IOUtils.toString(httpResponse.getEntity()
                .getContent()));
        if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_CREATED) {
            throw new TestException("Response status of post app svc is:" + httpResponse.getStatusLine()
                    .getStatusCode());
        }
    }

    /**
     * Creates an Android test app in the configured environment under the given app id. Only 201
     * Created counts as success, and the reason phrase goes into the exception.
     */
    public static void postApp(final String appId, final String manageToken)
            throws ClientProtocolException, IOException, TestException {
        final String appsUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl();
        final HttpPost postReq = new HttpPost(appsUrl);
        postReq.addHeader("Content-Type", "application/json");
        postReq.addHeader("Authorization", manageToken);
        final Map formParams = new HashMap();
        formParams.put("desc", "Created by sd unit test cases");
        formParams.put("platform_type", "android");
        formParams.put("image", "");
        formParams.put("types", "CRM");
        // The current time makes base id and display name unique per run; at 12345 ms they become
        // "unittesttesttest12345" and "unit test app12345".
        final long unit = System.currentTimeMillis();
        formParams.put("baseid", "unittesttesttest" + unit);
        formParams.put("displayname", "unit test app" + unit);
        formParams.put("envguid", EnvConfigMgr.getEnvDetails().getEnvironmentGuid());
        formParams.put("appid", appId);
        postReq.setEntity(new StringEntity(AuthUtil.getPostOrPutBody(formParams)));
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
        if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_CREATED) {
            throw new TestException("App creation failed with " + httpResponse.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Reads key and secret for an app id and returns them as a two-element list: index 0 is the
     * app key and index 1 the secret, so callers depend on that order. The request is a GET, so
     * reqAndGetResponse sends no body.
     */
    public static List loadAppKeySecret(final String appId, final String manageToken)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException, TestException {
        final String appsUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "/" + appId;
        final HttpGet postReq = new HttpGet(appsUrl);
        postReq.addHeader("Content-Type", "application/json");
        postReq.addHeader("Authorization", manageToken);

        logger.logMessage(LogLevel.INFO, "Hitting appsUrl: " + appsUrl);
        final JSONObject jsonObj = AuthUtil.reqAndGetResponse(postReq, null);
        logger.logMessage(LogLevel.INFO, "JSONResponse of loadAppKey and Appsecret: " + jsonObj.toString());
        final String appKey = jsonObj.getString("appkey");
        final String appSecret = jsonObj.getString("appsecret");
        if ((appKey == null) || (appSecret == null)) {
            throw new TestException("Either appkey or app secret is null in response:" + jsonObj.toString());
        }
        final List list = new ArrayList();
        list.add(appKey);
        list.add(appSecret);
        return list;
    }

    /**
     * Looks up an app by base id, scoped to the environment GUID held in the session state rather
     * than the one in the env details. The reply is a list, so the text of the whole JSON is first
     * checked for both field names and then the first content entry is read. Returns a map with
     * the keys key, secret and appid, plus appconfigUrl, which is the auth URL followed by
     * /appconfig.
     */
    public static Map<String, String> loadAppKeySecretUsingWaaSAppId(final String appIdFromWaaS, final String manageToken)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String appsUrl = EnvConfigMgr.getEnvDetails().getAuthAppsUrl() + "?baseid=" + appIdFromWaaS + "&envguid="
                + EnvConfigMgr.getSessionState().getEnvironmentGuid();
        final HttpGet getReq = new HttpGet(appsUrl);
        getReq.addHeader("Accept", "application/json");
        getReq.addHeader("Authorization", manageToken);
        final JSONObject jsonObj = AuthUtil.reqAndGetResponse(getReq, null);
        final String response = org.json.JSONObject.valueToString(jsonObj);
        if (!(response.contains("appkey") && response.contains("appsecret"))) {
            throw new TestException(" response expected to contain appkey and appsecret but response is: " + response);
        }
        final JSONArray jArr = (JSONArray) jsonObj.get("content");
        final JSONObject jObj = (JSONObject) jArr.get(0);
        final String appKey = jObj.getString("appkey");
        final String appSecret = jObj.getString("appsecret");
        final String appIdFromAuth = jObj.getString("appid");
        if ((appKey == null) || (appSecret == null) || (appIdFromAuth == null)) {
            throw new TestException("Either appkey or app secret or app id is null in response:" + jObj.toString());
        }
        final Map<String, String> appInfo = new HashMap<>();
        appInfo.put("key", appKey);
        appInfo.put("secret", appSecret);
        appInfo.put("appid", appIdFromAuth);
        appInfo.put("appconfigUrl", EnvConfigMgr.getEnvDetails().getAuthUrl() + "/" + "appconfig");
        return appInfo;
    }

    /**
     * Logs in with the default credentials for the provider type; passing null credentials makes
     * the five-argument overload load them from UserProviderData.
     */
    public static String doGetKonyAuthToken(final String appkey, final String appSecret, final String providerName,
            final UserProviderData.ProviderType type)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException, TestException {
        return doGetKonyAuthToken(appkey, appSecret, providerName, type, null);
    }

    /**
     * Chains three calls to log in to an app known only by its base id: getManageToken()
     * authorizes the lookup, the lookup returns the key and secret, and the login overload fetches
     * credentials for providerType. Any step's failure propagates as is.
     */
    public static String doGetKonyAuthTokenByAppId(final String appId, String providerName,
            final UserProviderData.ProviderType providerType)
            throws Exception {
        logger.logMessage(LogLevel.INFO, "provider name is :" + providerName);
        final String manageToken = getManageToken();
        final Map<String, String> idkeySecret = AuthUtil
                .loadAppKeySecretUsingWaaSAppId(appId, manageToken);
        final String appkey = idkeySecret.get("key");
        final String appsecret = idkeySecret.get("secret");
        logger.logMessage(LogLevel.INFO, " provider name is :" + appkey);
        logger.logMessage(LogLevel.INFO, " appsecret loaded");
        final String konyToken = doGetKonyAuthToken(appkey, appsecret, providerName, providerType);
        logger.logMessage(LogLevel.INFO, " X-Kony-Auth token obtained");
        return konyToken;
    }

    /**
     * Posts to the login endpoint for one provider and returns claims_token.value. The provider
     * query parameter is providerName when it is given, else the enum constant name of type. When
     * userMapCreds is null, the credentials stored for type become the request body; otherwise the
     * caller's map is sent. A reply without claims_token raises a TestException that includes the
     * full response.
     */
    public static String doGetKonyAuthToken(final String appkey, final String appSecret,
            String providerName, final UserProviderData.ProviderType type,
            Map userMapCreds)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException, TestException {
        final String providerUrl = EnvConfigMgr.getEnvDetails().getAuthUrl() + "/login?provider=" + (providerName
                == null ? type.name() : providerName);
        final HttpPost postReq = new HttpPost(providerUrl);
        postReq.addHeader(HTTP.CONTENT_TYPE, "application/json");
        postReq.addHeader("Accept", "application/json");
        postReq.addHeader(AuthUtil.X_KONY_APP_KEY, appkey);
        postReq.addHeader(AuthUtil.X_KONY_APP_SECRET, appSecret);
        if (userMapCreds == null) {
            userMapCreds = UserProviderData.getCreds(type);
        }
        final JSONObject jsonObj = AuthUtil.reqAndGetResponse(postReq, userMapCreds);
        final JSONObject claims = jsonObj.optJSONObject("claims_token");
        if (claims == null) {
            throw new TestException("Failed to get manageToken, response is:" + jsonObj.toString());
        }
        final String claimsValue = claims.optString("value");
        if (claimsValue == null) {
            throw new TestException("Failed to get claims token, response is:" + jsonObj.toString());
        }
        logger.logMessage(LogLevel.INFO, "X-Kony-Auth token obtained");
        return claimsValue;
    }

    /**
     * Logs in with only the app key and secret, with no provider parameter and no credentials in
     * the body. It reads claims_token with getJSONObject, so a reply without it throws
     * JSONException rather than TestException.
     */
    public static String doGetKonyAuthToken(final String appkey, final String appSecret)
            throws UnsupportedEncodingException, ClientProtocolException,
            IOException, TestException {
        final String providerUrl = EnvConfigMgr.getEnvDetails().getAuthUrl() + "/login";
        final HttpPost postReq = new HttpPost(providerUrl);
        postReq.addHeader(HTTP.CONTENT_TYPE, "application/json");
        postReq.addHeader("Accept", "application/json");
        postReq.addHeader(AuthUtil.X_KONY_APP_KEY, appkey);
        postReq.addHeader(AuthUtil.X_KONY_APP_SECRET, appSecret);
        final JSONObject jsonObj = AuthUtil.reqAndGetResponse(postReq, null);
        final JSONObject claims = jsonObj.getJSONObject("claims_token");
        final String manageToken = claims.getString("value");
        if (manageToken == null) {
            throw new TestException("Failed to get manageToken");
        }
        logger.logMessage(LogLevel.INFO, "X-Kony-Auth token obtained");
        return manageToken;
    }

    /**
     * Imports a configuration template into the service. The file is read from a path relative to
     * the working directory: withSFID picks BulkImport_SFBasic.txt, else BulkImport.txt.
     * Placeholders are replaced in order, and the call expects status 200.
     */
    public static void doBulkImport(final String manageToken, final String serviceName, final boolean withSFID,
            final String appId,
            final String provGuid)
            throws IOException, TestException {
        final InputStream inputStream = new FileInputStream(new File("src/test/resources/BulkImport" + (withSFID ?
                "_SFBasic" :
                "") + ".txt"));
        String importString = IOUtils.toString(inputStream);
        // Each replaceAll treats its first argument as a regex and replaces every occurrence,
        // including matches inside longer words, and later patterns also see text inserted by
        // earlier ones. Replacement values must not contain $ or backslash, which replaceAll reads
        // as group references.
        importString = importString.replaceAll("SFGetAccounts", serviceName);
        importString = importString.replaceAll("mbaas-samplecloud", EnvConfigMgr.getEnvDetails().getCloudName());
        importString = importString.replaceAll("tid", EnvConfigMgr.getEnvDetails().getTenant());
        importString = importString.replaceAll("APPID", appId);
        // Only the first "Password1" is replaced, and only when a sample password is configured;
        // otherwise the template value stays.
        if (EnvConfigMgr.getEnvDetails().getSampleUserPassword() != null) {
            importString = importString.replaceFirst("Password1", EnvConfigMgr.getEnvDetails()
                    .getSampleUserPassword());
        }
        // Only the SF template is given the provider GUID; for the plain template, provGuid is
        // ignored.
        if (withSFID) {
            importString = importString.replaceAll("provider_guid", provGuid);
        }
        final HttpPost postReq = new HttpPost(EnvConfigMgr.getEnvDetails().getAuthUrl() + "/api/v1/import");
        postReq.addHeader(HTTP.CONTENT_TYPE, "application/json");
        postReq.addHeader("Accept", "application/json");
        postReq.addHeader("Authorization", manageToken);
        postReq.setEntity(new StringEntity(importString));
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new TestException("Failed to do bulk import:" + httpResponse.getStatusLine().getStatusCode());
        }
    }

    /**
     * Returns the cached admin token while it is younger than 50 minutes (50 * 60 * 1000 =
     * 3,000,000 ms). If it was stamped at t, a call at t + 49 min returns the cache, and a call at
     * t + 51 min logs in again. A new token is also passed to EnvConfigMgr.refreshSessionToken, so
     * that it sees the same value this class caches.
     */
    public static String getManageToken()
            throws JSONException, IllegalStateException, IOException,
            TestException {
        if (manageToken != null) {
            final long currTime = System.currentTimeMillis();
            if ((currTime - issueTime) < 50 * 60 * 1000) {
                return manageToken;
            }
        }
        // The timestamp is taken before the login request, so the token's age counts from when the
        // request started.
        issueTime = System.currentTimeMillis();
        manageToken = getManageTokenFromAuthCall();
        EnvConfigMgr.refreshSessionToken(manageToken);
        return manageToken;
    }

    /**
     * Logs in with the user id and password from the env details, bypassing the cache; use
     * getManageToken() unless a fresh token is needed.
     */
    public static String getManageTokenFromAuthCall()
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String accountsToken = AuthUtil.getManageTokenFromAuthCall(EnvConfigMgr.getEnvDetails().getUserId(),
                EnvConfigMgr.getEnvDetails().getPassword());
        return accountsToken;
    }

    /**
     * Posts a JSON login body, built by Gson from the user id and password, to the accounts
     * service and returns claims_token.value. The status code is not checked; an error reply
     * without claims_token makes getJSONObject throw JSONException. The full login response is
     * logged.
     */
    public static String getManageTokenFromAuthCall(final String userid, final String password)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final String accountsAuthUrl = EnvConfigMgr.getEnvDetails().getAccountsAuthUrl() + "/login";
        final HttpPost postReq = new HttpPost(accountsAuthUrl);
        postReq.addHeader("Content-Type", "application/json");
        postReq.addHeader("Accept", "application/json");
        postReq.setEntity(new StringEntity(GsonHelper.toJson(new UserLoginRequest(userid, password))));
        final HttpResponse response = RequestUtils.getHttpResponse(postReq);
        final String responseContent = IOUtils.toString(response.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "Login Response :" + responseContent);
        final JSONObject resp = new JSONObject(responseContent);
        final String accountsToken = resp.getJSONObject("claims_token").getString("value");
        logger.logMessage(LogLevel.INFO, "Accounts token obtained");
        if (accountsToken == null) {
            throw new TestException("Failed to get accounts token");
        }
        return accountsToken;
    }

    /**
     * Sends the request, using formParams as body for requests that carry an entity,
     * and parses the response as JSON.
     */
    private static JSONObject reqAndGetResponse(HttpRequestBase postReq, final Map formParams)
            throws UnsupportedEncodingException,
            IOException, ClientProtocolException, TestException {
        // Only entity-carrying requests such as POST get a body; for GET requests, formParams is
        // ignored. For a POST, any body set earlier is overwritten with the encoded formParams.
        if (postReq instanceof HttpEntityEnclosingRequestBase) {
            final HttpEntityEnclosingRequestBase postReq1 = (HttpEntityEnclosingRequestBase) postReq;
            postReq1.setEntity(new StringEntity(AuthUtil.getPostOrPutBody(formParams)));
            postReq = postReq1;
        }
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
        // The body is parsed as JSON whatever the status, so an error reply that is not a JSON
        // object throws JSONException from the constructor.
        final String response = IOUtils.toString(httpResponse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "Resonse of(" + postReq.getRequestLine() + "):" + response);
        final JSONObject jsonObj = new JSONObject(response);
        return jsonObj;
    }

    /**
     * Fetches the app configuration document with the app's key and secret headers and returns the
     * raw body. Any non-200 status throws with both the status and the body.
     */
    public static String getSvcDoc(final String appkey, final String appsecret)
            throws ClientProtocolException, IOException, TestException {
        final String appcfgUrl = EnvConfigMgr.getEnvDetails().getAppConfigUrl();
        logger.logMessage(LogLevel.INFO, "making request to: " + appcfgUrl);
        final HttpGet getReq = new HttpGet(appcfgUrl);
        getReq.addHeader(AuthUtil.X_KONY_APP_KEY, appkey);
        getReq.addHeader(AuthUtil.X_KONY_APP_SECRET, appsecret);
        logger.logMessage(LogLevel.INFO, "Url:" + appcfgUrl);
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(getReq);
        final String response = IOUtils.toString(httpResponse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "response is:" + response);
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new TestException("Failed to get service doc: status=" + httpResponse.getStatusLine().getStatusCode()
                    + " & response: " + response);
        }
        return response;
    }

    /**
     * Same request as getSvcDoc, but the body is returned for any status, so callers can inspect
     * error replies.
     */
    public static String getSvcDocWithoutValidation(final String appkey, final String appsecret)
            throws IllegalStateException, IOException,
            TestException {
        final String appcfgUrl = EnvConfigMgr.getEnvDetails().getAppConfigUrl();
        logger.logMessage(LogLevel.INFO, "making request to: " + appcfgUrl);
        final HttpGet getReq = new HttpGet(appcfgUrl);
        getReq.addHeader(AuthUtil.X_KONY_APP_KEY, appkey);
        getReq.addHeader(AuthUtil.X_KONY_APP_SECRET, appsecret);
        logger.logMessage(LogLevel.INFO, "Url:" + appcfgUrl);
        final HttpResponse httpResponse = RequestUtils.getHttpResponse(getReq);
        final String response = IOUtils.toString(httpResponse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, response);
        return response;
    }

    /**
     * Passes only when the config reply contains "Invalid App Credentials" in exactly that casing
     * or in all lower case; any other casing, or a normal document, throws. It relies on
     * getSvcDocWithoutValidation so that an error status does not throw first.
     */
    public static void verifyAppUnPublished(final String appkey, final String appsecret)
            throws TestException, IllegalStateException, IOException {
        final String response = getSvcDocWithoutValidation(appkey, appsecret);
        if (!(response.contains("Invalid App Credentials") || response.contains("invalid app credentials"))) {
            throw new TestException("Unpublish did not happen successfully! or Appconfig is still responding with app "
                    + "details even after unpublishing the app");
        }
    }

    /**
     * Deletes only the app; a null GUID skips the provider step.
     */
    public static void clearAppData(final String appId) {
        AuthUtil.clearAppData(appId, null);
    }

    /**
     * Best-effort cleanup: each deletion sits in its own try block, so the provider is still
     * deleted when deleting the app fails. Failures are logged at INFO and never rethrown, so a
     * test's own result is not replaced by a cleanup error.
     */
    public static void clearAppData(final String appId, final String guid) {
        try {
            AuthUtil.delApp(appId);
        } catch (final Exception e) {
            logger.logException(LogLevel.INFO, "app deletion failed, may be it got deleted during unpublish process",
                    e);
        }
        try {
            if (guid != null) {
                AuthUtil.deleteProvider(guid);
            }
        } catch (final Exception e) {
            logger.logException(LogLevel.INFO,
                    "provider deletion failed, may be it got deleted during unpublish process:" + guid, e);
        }
    }

    /**
     * Makes sure the sample user exists in the user store, using the configured id and password or
     * built-in defaults when either is null. It creates the user only when IdentityUtil reports it
     * missing. Any exception is logged and swallowed, so callers cannot tell whether the user now
     * exists.
     */
    public static void createUserStoreUser() {
        try {
            String userid = EnvConfigMgr.getEnvDetails().getSampleUserId();

            String password = EnvConfigMgr.getEnvDetails().getSampleUserPassword();
            if (password == null) {
                password = "P@ssword1";
            }
            if (userid == null) {
                userid = "donotdelete@test.test";
            }
            if (!IdentityUtil.isUserExists(userid)) {
                IdentityUtil.createUserstoreUser(userid, password);
            }
        } catch (final Exception e) {
            logger.logException(LogLevel.INFO, "User creation failed", e);
        }
    }

    /**
     * Looks up the app's key, secret and config URL by base id, then writes five "NAME : value"
     * lines to fileName, separated by "\n" with no trailing newline. FileWriter without append
     * mode truncates an existing file. A null map entry is written as the text "null".
     */
    public static void writeAuthProps(final String fileName, final String waasAppId, final String identityProvName,
            final String objSvcName)
            throws JSONException, IllegalStateException, IOException,
            TestException {
        final Map<String, String> appKey = loadAppKeySecretUsingWaaSAppId(waasAppId,
                AuthUtil.getManageToken());
        final File f = new File(fileName);
        final FileWriter writer = new FileWriter(f);
        writer.write("APP_KEY : " + appKey.get("key"));
        writer.write("\nAPP_SECRET : " + appKey.get("secret"));
        writer.write("\nSERVICE_URL : " + appKey.get("appconfigUrl"));
        writer.write("\nIDENTITYPROV_NAME : " + identityProvName);
        writer.write("\nOBJSVC_NAME : " + objSvcName);
        writer.close();
    }
}

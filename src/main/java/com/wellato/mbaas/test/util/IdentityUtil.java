package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.test.helper.UserProviderData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityUtil {
	
	/**
	 * The logger is shared by every static method here, so all calls log under the IdentityUtil
	 * name.
	 */
	private static ILogger logger = LoggerManager.getLoggerFactory().getLogger(IdentityUtil.class.getName());
	/**
	 * This retry counter is shared by createUserstoreUser and createIdProvider. It allows up to 5
	 * extra attempts in a row and goes back to 0 once a response without "Gateway" arrives.
	 */
	static int count = 0;
	/**
	 * This holds the cached guid of the provider named userstore. getUserStoreProviderGuid fills
	 * it on first use, and after that it is never refreshed.
	 */
	static String userStoreProvGuid = null;
	
	/**
	 * Links identity provider with waas app
	 *  
	 * @param wsid - workspace id
	 * @param projectid - waas app id
	 * @param provGuid - provider guid
	 * @param provName - provider name
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static void linkIdProvWithWaas(String wsid, String projectid, String provGuid, String provName)
			 throws JSONException, IllegalStateException, IOException, TestException{
		String waaslinkurl = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/apps/" + projectid + "/idproviders";
		logger.logMessage(LogLevel.INFO, "Making request to url: " + waaslinkurl);
		HttpPost postReq = new HttpPost(waaslinkurl);
		postReq.addHeader("Authorization", AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO, "Authorization header set");
		postReq.addHeader("Content-Type", "application/json");
		postReq.addHeader("Accept", "application/json");
		// When no name is given, the provider record is fetched by guid and its "name" field is
		// used. That costs one extra GET request.
		if (StringUtils.isBlank(provName)){
			String resp =getIdPInfo(null, provGuid, false);
			 provName = new JSONObject(resp).getString("name");			
		}
		
		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("name", provName);
		// The link refers to the provider by its auth server URL, for example
		// <authUrl>/api/v1/providers/<guid>.
		formParams.put("service", EnvConfigMgr.getEnvDetails().getAuthUrl() + "/api/v1/providers/" + provGuid);
		
		postReq.setEntity(new StringEntity(getPostOrPutBody(formParams, "application/json")));
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, response);
		
		// Only status 200 counts as linked. The response body is read and logged before this
		// check, so it appears in the log even on failure.
		if(httpResponse.getStatusLine().getStatusCode()!=200) {
			throw new TestException("Failed to link with " + httpResponse.getStatusLine().getStatusCode());
		}		
	}
	
	/**
	 * Links identity provider with waas app
	 *  
	 * @param projectid - waas app id
	 * @param provGuid - provider guid
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static void linkIdProvWithWaas(String projectid, String provGuid)
			 throws JSONException, IllegalStateException, IOException, TestException{
		// With no name, the provider name is looked up from the guid.
		linkIdProvWithWaas(null, projectid, provGuid, null);
	}

	/**
	 * Creates a user in the userstore identity provider, retrying on gateway errors
	 * 
	 * @param userid
	 * @param password
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static void createUserstoreUser(String userid,String password) throws JSONException,
	IllegalStateException, IOException, TestException{
		String userPostUrl= EnvConfigMgr.getEnvDetails().getAuthUrl()+"/api/v1/users";
		HttpPost postReq = new HttpPost(userPostUrl);
		postReq.addHeader("X-Kony-Authorization",AuthUtil.getManageToken());
		postReq.addHeader("Content-Type", "application/json");
		postReq.addHeader("Accept", "application/json");
		logger.logMessage(LogLevel.INFO, "manageToken header set");
		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("userid", userid);
		formParams.put("password", password);
		logger.logMessage(LogLevel.INFO,"Url:"+userPostUrl);
		logger.logMessage(LogLevel.INFO,"userid:"+userid);
		postReq.setEntity(new StringEntity(getPostOrPutBody(formParams, "application/json")));
		String response = "";
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, response);
		// A gateway failure is detected by the text "Gateway" in the body, not by the status code.
		// After 5 retries the loop stops, and the status check below decides the result.
		if(response.contains("Gateway")){
			logger.logMessage(LogLevel.INFO, "Got Gateway, retrying:" + response);
			if(count<5){
				count++;
				logger.logMessage(LogLevel.INFO, "Got 504 Gateway Timeout, Trying again");
				createUserstoreUser(userid, password);
				// The recursive call has already checked the status, so this one returns without
				// checking again.
				return;
			}
		}
		// The counter is reset so that the next call gets its own 5 retries.
		count = 0;
		// Creation succeeds only with status 201. An existing user or any other status throws.
		if(httpResponse.getStatusLine().getStatusCode()!=201) {
			throw new TestException("Failed to create user");
		}
	}
	
	/**
	 * Checks if user exists in the userstore identity provider
	 * @param userid
	 * @return true if the lookup returns status 200
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static boolean isUserExists(String userid) throws JSONException,
	IllegalStateException, IOException, TestException{
		// The userid is appended without encoding, so it must already be safe to use in a query.
		String userGetUrl= EnvConfigMgr.getEnvDetails().getAuthUrl()+"/api/v1/users?userid="+userid;
		HttpGet postReq = new HttpGet(userGetUrl);
		postReq.addHeader("X-Kony-Authorization",AuthUtil.getManageToken());
		postReq.addHeader("Accept", "application/json");
		logger.logMessage(LogLevel.INFO,"Url:"+userGetUrl);
		String response = "";
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, response);		
		// Any status other than 200, including server errors, is reported as the user not
		// existing.
		if(httpResponse.getStatusLine().getStatusCode()==200){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Creates identity provider for specified type on mbaas environment - konyads/ldap/ldaps/sky/salesforce/facebook/custom
	 * @param svcName - service name to be created
	 * @param type - type of provider
	 * @return provider id
	 * @throws IllegalStateException
	 * @throws JSONException
	 * @throws IOException
	 * @throws TestException
	 */
	public static String createIdProvider(String svcName, String type) throws IllegalStateException,
			JSONException, IOException, TestException {
		return createIdProvider(svcName, type, false);
	}
	
	/**
	 * Creates identity provider for specified type on mbaas environment - konyads/ldap/ldaps/sky/salesforce/facebook/custom
	 * @param svcName - service name to be created
	 * @param type - type of provider
	 * @param withProxy - flag to check if proxy is to be used or not
	 * @return provider id
	 * @throws IllegalStateException
	 * @throws JSONException
	 * @throws IOException
	 * @throws TestException
	 */
	public static String createIdProvider(String svcName, String type, boolean withProxy) throws IllegalStateException,
			JSONException, IOException, TestException {		
		
		String config = null;
		String version = "v1";
		
		// Only the listed types set config. Any other type leaves config null, and the
		// config.replace call in the four-argument overload then throws a NullPointerException.
		if(type.equalsIgnoreCase("salesforce")) {
			// Quotes are written as \" here, and the four-argument overload turns them back into
			// plain quotes before sending.
			config = "{\\\"client_id\\\":\\\"YOUR_CLIENT_ID\\\",\\\"client_secret\\\":\\\"YOUR_CLIENT_SECRET\\\",\\\"url\\\":\\\"https://login.salesforce.com/services/oauth2/token\\\",\\\"isOAuthEnabled\\\":\\\"false\\\", \\\"is_proxy_enabled\\\":" + withProxy + "}";
		} else if(type.equalsIgnoreCase("ldap") || type.equalsIgnoreCase("konyads")) {
			String ldapurl = EnvConfigMgr.props.getProperty("ldapurl");
			config = UserProviderData.getConfigForLDAPProvider(svcName,ldapurl);	
			// ldap is sent as type konyads with provider version v2. Every other type keeps
			// version v1.
			type= "konyads";
			version = "v2";
		} else if(type.equalsIgnoreCase("ldaps")) {			
			String ldapsurl = EnvConfigMgr.props.getProperty("ldapsurl");
			config = UserProviderData.getConfigForLDAPProvider(svcName, ldapsurl);
			type = "konyads";
			version = "v2";
		} else if(type.equalsIgnoreCase("sky")){
			config = "{\\\"scheme\\\":\\\"http\\\", \\\"gateway\\\":\\\"sap-gateway.example\\\", \\\"port\\\":\\\"35099\\\", \\\"is_proxy_enabled\\\":" + withProxy + ",\\\"prefix\\\":\\\"KonySAP\\\", \\\"use_sso\\\":\\\"no\\\"}";
			type = "sky";
		}else if(type.equalsIgnoreCase("facebook")){
			config = UserProviderData.getConfigForFBProvider();
		}else if(type.equalsIgnoreCase("custom")){
			config = UserProviderData.getConfigForCustomProvider();
		}
				
		return createIdProvider(svcName, config, type, version);
	
	}
	

	/**
	 * Creates identity provider on mbaas environment, retrying on gateway errors
	 * @param svcName - service name to be created
	 * @param config - additional configuration details
	 * @param type - type of provider
	 * @param version
	 * @return provider id
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws JSONException
	 * @throws TestException
	 */
	public static String createIdProvider(String svcName, String config, String type, String version)
			throws IllegalStateException, IOException, JSONException, TestException {
		String providerUrl = EnvConfigMgr.getEnvDetails().getAuthUrl() + "/api/v1/providers";		
		HttpPost postReq = new HttpPost(providerUrl);
		postReq.addHeader("Authorization",AuthUtil.getManageToken());
		postReq.addHeader("Accept", "application/json");
		logger.logMessage(LogLevel.INFO, "manageToken header set");
		logger.logMessage(LogLevel.INFO,"Url:"+providerUrl);			
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("display_name", new StringBody(svcName));
		entity.addPart("name",new StringBody(svcName));
		entity.addPart("logintext", new StringBody("login text for test provider"));
		entity.addPart("userid", new StringBody("testuser"));
		// This turns each escaped \" back into ", so that the config part is plain JSON.
		entity.addPart("config", new StringBody(config.replace("\\\"", "\"")));
		entity.addPart("type", new StringBody(type));
		entity.addPart("version",new StringBody(version));
		postReq.setEntity(entity);
	    String providerId=null;
	    String response = "";
	    HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		response = IOUtils.toString(httpResponse.getEntity().getContent());		
		// This uses the same "Gateway" text check and the shared counter as createUserstoreUser.
		if(response.contains("Gateway")) {
			if(count<5){
				count++;			
				logger.logMessage(LogLevel.INFO, "Got 504 Gateway Timeout, Trying again");
				return createIdProvider(svcName, config, type, version);
			}
		}
		count = 0;
		logger.logMessage(LogLevel.INFO, response);
	    // The body is parsed before the status is checked. A non-JSON error body therefore raises
	    // a JSONException instead of a TestException.
	    JSONObject jsonObj = new JSONObject(response);
	    providerId = jsonObj.getString("authguid");
	    logger.logMessage(LogLevel.INFO, "Provider Id:" + providerId);
		if (httpResponse.getStatusLine().getStatusCode() != 201){			
			throw new TestException("Failed to create provider:" + response);
		}
	    // Only providers created with status 201 are recorded in identityMap.
	    RequestUtils.identityMap.add(providerId);
	    return providerId;
	}

	/**
	 * Process the post parameters for auth server rest call
	 * 
	 * @param mp
	 * @param type
	 * @return request body, or null for an unsupported type
	 */
	public static String getPostOrPutBody(Map<String, String> mp, String type) {
	    // Values are not escaped, and the keys come in HashMap order. One entry {name=x} gives
	    // {"name":"x"}, and an empty map gives "}".
	    if(type.equals("application/json")){	    	
		    String jsonbody = "{";
		    for (String str : mp.keySet()) {
				jsonbody += "\"" + str + "\":" + "\"" + mp.get(str) + "\",";
			}
			jsonbody = jsonbody.substring(0, jsonbody.length() - 1) + "}";
			return jsonbody;
	    }else if(type.equals("multipart/form-data")){
	    	StringBuffer jsonbody = new StringBuffer();
	    	for (String str : mp.keySet()) {
	    	    String value = mp.get(str);
	    	    // For an empty map, the substring below would take length -1 and throw a
	    	    // StringIndexOutOfBoundsException.
	    	    value = value.replace("\\\"", "\"");
	    		jsonbody.append(str).append("=").append(value).append("&");
			}
	    	// This drops the trailing "&", so entries a=1 and b=2 give "a=1&b=2", in map order.
	    	String body = jsonbody.substring(0, jsonbody.length() - 1);
	    	return body;
	    }
	    return null;
}
	
	/**
	 * Links userstore provider with Waas App - the userstore guid is looked up by provider name
	 * @param appIdInWaaS - waas app id
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static void linkUserStoreProviderToWaaSApp(String appIdInWaaS) throws JSONException,
			IllegalStateException, IOException, TestException{
	
		String provGuid = getUserStoreProviderGuid();
		
		// The provider name is passed in, so no name lookup is made.
		linkIdProvWithWaas(EnvConfigMgr.getEnvDetails().getWorkspaceId(), appIdInWaaS, provGuid, "userstore");
	}

	/**
	 * Gets the userstore guid for provider named userstore
	 * @return provider guid
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static String getUserStoreProviderGuid() throws JSONException,
			IllegalStateException, IOException, TestException {
		if(userStoreProvGuid == null){
			userStoreProvGuid = getProviderGuidByName("userstore");
		}
		return userStoreProvGuid;
	}

	/**
	 * Gets the provider guid by name
	 * @param provName
	 * @return provider guid
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static String getProviderGuidByName(String provName)
			throws JSONException, IllegalStateException, IOException,
			TestException {
		return getIdPInfo(provName, true);
	}
	
	public static String getIdPInfo(String provName, boolean isReturnProvId)
			throws JSONException, IllegalStateException, IOException,
			TestException {
		return getIdPInfo(provName, null, isReturnProvId);
	}
	
	/**
	 * Gets the provider information
	 * @param provName
	 * @param provGuid
	 * @param isReturnProvId
	 * @return provider guid if isReturnProvId is set, the raw response otherwise
	 * @throws JSONException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws TestException
	 */
	public static String getIdPInfo(String provName, String provGuid,
			boolean isReturnProvId) throws JSONException, IllegalStateException,
			IOException, TestException {
		// Without a guid, the provider is searched by name with an OData-style $filter. With a
		// guid, it is fetched directly. encodeQuery then escapes the spaces and quotes in the
		// filter.
		String providerUrl = StringUtils.isBlank(provGuid) ? EnvConfigMgr.getEnvDetails().getAuthUrl()
		+ "/api/v1/providers?$filter=providerName eq '" + provName + "'" : EnvConfigMgr.getEnvDetails().getAuthUrl()+ "/api/v1/providers/"+provGuid;
		providerUrl = URIUtil.encodeQuery(providerUrl);

		HttpGet getReq = new HttpGet(providerUrl);
		getReq.addHeader("Authorization", AuthUtil.getManageToken());
		getReq.addHeader("Accept", "application/json");
		logger.logMessage(LogLevel.INFO, "Url:" + providerUrl);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(getReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, response);
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			throw new TestException("failed to get prov info");
		}
		if(isReturnProvId){
			 JSONArray provider = new JSONArray(response);
			 // The first match is taken. An empty result array throws a JSONException.
			 return provider.getJSONObject(0).getString("authguid");
		}
		return response;
	}

}

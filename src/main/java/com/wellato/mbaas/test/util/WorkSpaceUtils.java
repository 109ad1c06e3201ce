/*
 * Creates, updates, lists and deletes workspace apps, and updates integration services, each
 * through RequestUtils.getHttpResponse on the shared client. createAPP records every new id both
 * in the private appIdMap, which getAppNameById reads back, and in RequestUtils.appIdList. Calls
 * without an explicit token use the manage token from AuthUtil. The create and update calls send
 * the token in an Authorization header; the others use the X-Kony-Authorization header. Base URLs
 * come from either the session state workspace URL or the environment details workspace URL,
 * depending on the method.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkSpaceUtils {
	
	private static ILogger logger = LoggerManager.getLoggerFactory().getLogger(
			WorkSpaceUtils.class.getName());
	
	/**
	 * Maps app id to the name given at creation; only createAPP fills it and nothing clears it.
	 */
	private static Map appIdMap = new HashMap();
	
	public static String createAppInWaaS()
			throws JSONException, IllegalStateException, IOException,  TestException {
		String app = createAPP();
		return app;
	}

	public static String createAPP() throws JSONException, IllegalStateException, IOException,  TestException
	{
		// When the CUSTOMAPPNAME system property is set, it fixes the app name. Otherwise the name
		// is TESTAPP followed by the current millisecond time, such as TESTAPP12345 at time 12345.
		// The description also gets a time suffix, there is no icon, and the type is mbaasapp.
		String appName = System.getProperty("CUSTOMAPPNAME");
		appName = appName == null ? "TESTAPP"+System.currentTimeMillis() : appName;
		return createAPP(appName, "testApp"+System.currentTimeMillis(), null, "mbaasapp");
	}
	
	/**
	 * Posts a multipart create request and returns the id field from the JSON reply. The reply is
	 * parsed whatever the status, so a body without an id makes getString throw JSONException
	 * before anything is recorded.
	 */
	public static String createAPP(String appName,String desc,String imagePath,String appType) throws JSONException, IllegalStateException, IOException,  TestException 
	{
		String url = EnvConfigMgr.getSessionState().getWorkspaceURL() + "/apps?icon=true";
		logger.logMessage(LogLevel.INFO, "Create app Url is:"+url);
		HttpPost postReq = new HttpPost(url);
		postReq.addHeader("Authorization",AuthUtil.getManageToken());
		
		MultipartEntity entity=setMultipartData(appName, desc, appType,imagePath);
		postReq.setEntity(entity);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Created app response status:" + httpResponse.getStatusLine().getStatusCode());
		logger.logMessage(LogLevel.INFO, "Created app response:" + response);
		String id = new JSONObject(response).getString("id");
		logger.logMessage(LogLevel.INFO, "Created App Name:"+appName);
		// Both records are made only after the id has been read, so a failed creation leaves them
		// unchanged.
		appIdMap.put(id, appName);
		RequestUtils.appIdList.add(id);
		return id;
	}
	
	/**
	 * Sends the name as both name and description, with type mbaasapp and no icon, and returns the
	 * id from the reply; appIdMap keeps the name from creation.
	 */
	public static String updateApp(String appId, String appName) throws JSONException, IllegalStateException, IOException,  TestException 
	{
		String url = EnvConfigMgr.getSessionState().getWorkspaceURL() + "/apps/"+appId+"?icon=false";
		logger.logMessage(LogLevel.INFO, "update app Url is:"+url);
		HttpPut putReq = new HttpPut(url);
		putReq.addHeader("Authorization",AuthUtil.getManageToken());
		MultipartEntity entity=setMultipartData(appName, appName, "mbaasapp", null);
		putReq.setEntity(entity);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(putReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Updated app response:" + response);
		String id = new JSONObject(response).getString("id");
		System.out.println("Updated App Name:"+appName);
		return id;
	}
	
	/**
	 * Sends the same request as updateApp, but with a caller-supplied token, and returns the raw
	 * response unread so the caller can inspect failure statuses.
	 */
	public static HttpResponse updateAppWithMyToken(String appId, String appName, String token) throws JSONException, IllegalStateException, IOException,  TestException 
	{
		String url = EnvConfigMgr.getSessionState().getWorkspaceURL() + "/apps/"+appId+"?icon=false";
		logger.logMessage(LogLevel.INFO, "update app Url is:"+url);
		HttpPut putReq = new HttpPut(url);
		putReq.addHeader("Authorization",token);
		MultipartEntity entity=setMultipartData(appName, appName, "mbaasapp", null);
		putReq.setEntity(entity);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(putReq);
		return httpResponse;
	}
	
	/**
	 * Replaces an integration service's name and endpoint configuration with a two-part multipart
	 * body; jsonConfig goes as given into the endpoint_info part.
	 */
	public static HttpResponse updateServiceWithToken(String jsonConfig, String serviceId,String serviceName,String token) throws JSONException, IllegalStateException, IOException,  TestException 
	{
		String url = EnvConfigMgr.getSessionState().getWorkspaceURL() + "/integration/"+serviceId;
		logger.logMessage(LogLevel.INFO, "update service Url is:"+url);
		HttpPut putReq = new HttpPut(url);
		putReq.addHeader("Authorization",token);
		MultipartEntity entity	= new MultipartEntity();
		entity.addPart("name", new StringBody(serviceName));
		entity.addPart("endpoint_info", new StringBody(jsonConfig));
		putReq.setEntity(entity);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(putReq);
		return httpResponse;
	}
	
	/**
	 * Returns the raw delete response without checking its status or reading its body.
	 */
	public static HttpResponse deleteApp(String appId, String manageToken) throws Exception
	{
		HttpDelete request = new HttpDelete(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl()+"/apps/" + appId);
		logger.logMessage(LogLevel.INFO,"Hitting:" + request.getURI());
		request.addHeader(RequestUtils.X_KONY_AUTHORIZATION,manageToken);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(request);
		return httpResponse;
	}
	
	/**
	 * Reads the body first so it is logged even on failure, then raises TestException for any
	 * status other than 200.
	 */
	public static String deleteApp(String appId) throws Exception
	{
		HttpResponse httpResponse = deleteApp(appId, AuthUtil.getManageToken());
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"Response of delete app uri:" + response);
		if(httpResponse.getStatusLine().getStatusCode() != 200)
			throw new TestException("Delete app request failed with status code:" + httpResponse.getStatusLine().getStatusCode()); 
		return response;
	}

	
//method for multipart data
	private static MultipartEntity setMultipartData(String appName, String desc,String appType,String imagePath) throws UnsupportedEncodingException  
	{
		// The name, type and description parts are always sent; the icon part is added only when
		// imagePath is non-null and is read from that path.
		MultipartEntity entity	= new MultipartEntity();
		entity.addPart("name", new StringBody(appName));
		entity.addPart("type", new StringBody(appType));
		entity.addPart("description", new StringBody(desc));
		if(imagePath != null)
		{
			File file = new File(imagePath);
			entity.addPart("icon", new FileBody(file, "application/octect-stream"));
		}
		return entity;
	}

	/**
	 * Lists all apps and returns the id of the first one whose name equals appName exactly, case
	 * included. It returns null when nothing matches, and a null appName throws
	 * NullPointerException once the list has any entry.
	 */
	public static String fetchWaasAppIdByName(String appName) throws UnsupportedOperationException, IOException, JSONException, IllegalStateException, TestException{
		String url = EnvConfigMgr.getSessionState().getWorkspaceURL() + "/apps";
		HttpGet request = new HttpGet(url);
		logger.logMessage(LogLevel.INFO,"service url : "+url);
		request.addHeader(RequestUtils.X_KONY_AUTHORIZATION, AuthUtil.getManageToken() );
		HttpResponse resp = RequestUtils.getHttpResponse(request);
		String respons = IOUtils.toString(resp.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"app id by name  response: "+respons);
		JSONArray apps = new JSONObject(respons).getJSONArray("content");
		for(int i=0;i<apps.length();i++){
			String name=apps.getJSONObject(i).getString("name");
			if(appName.equals(name)){
				return apps.getJSONObject(i).getString("id");
			}
			
		}
		
		logger.logMessage(LogLevel.INFO, "No App found with the specified name"+appName);
		return null;
	}

	/**
	 * Lists apps from the environment details workspace URL, whereas fetchWaasAppIdByName uses the
	 * session state URL.
	 */
	public static JSONArray getWorkspaceApps() throws JSONException, IllegalStateException, IOException, TestException, Exception
	{
		return getArray(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(),"/apps",AuthUtil.getManageToken());
	}
	
	/**
	 * Joins workspaceUrl and links with no separator, as in base plus /apps. The reply must hold a
	 * content array, or getJSONArray throws JSONException.
	 */
	public static JSONArray getArray(String workspaceUrl, String links, String token) throws Exception
	{
		String url =  workspaceUrl + links;
		HttpGet request = new HttpGet(url);
		logger.logMessage(LogLevel.INFO,"service url : "+url);
		request.addHeader(RequestUtils.X_KONY_AUTHORIZATION, token );
		HttpResponse resp = RequestUtils.getHttpResponse(request);
		String respons = IOUtils.toString(resp.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"service id by name  response: "+respons);
		return new JSONObject(respons).getJSONArray("content");
	}
	
	public static JSONArray getSnapshotsForAppAndEnvironment(String waasAppId) throws Exception{
		String url=EnvConfigMgr.getSessionState().getWorkspaceURL()+"/apps/"+waasAppId+"/environments/"+EnvConfigMgr.getEnvDetails().getEnvironmentGuid()+"/snapshots";
		HttpGet request = new HttpGet(url);
		logger.logMessage(LogLevel.INFO,"service url : "+url);
		request.addHeader(RequestUtils.X_KONY_AUTHORIZATION, AuthUtil.getManageToken() );
		HttpResponse resp = RequestUtils.getHttpResponse(request);
		String responseContent=IOUtils.toString(resp.getEntity().getContent());
		// The status is checked before parsing, and this reply is parsed as a top-level JSON array
		// rather than a content field.
		if(resp.getStatusLine().getStatusCode() != 200)
			throw new TestException("Failed to fetch snapshots for app id: "+waasAppId+", Response code: "+resp.getStatusLine().getStatusCode() + " Response content: "+responseContent);
		logger.logMessage(LogLevel.INFO,"Snapshot listing response : "+responseContent);
		JSONArray snapshotsArray=new JSONArray(responseContent);
		return snapshotsArray;
	}

	/**
	 * Returns null for any id that createAPP did not create in this JVM.
	 */
	public static String getAppNameById(String appId) {
		return (String) appIdMap.get(appId);
	}
	
}

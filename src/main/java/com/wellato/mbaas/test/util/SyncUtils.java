/*
 * Gets generated sync client code for a workspace app and writes it to a local file. getSyncAppId
 * maps the workspace app id to a sync app id through the workspace sync meta endpoint, and
 * downloadSyncClientCodePlatform uses that id against the sync console. The portal variant skips
 * the lookup and asks the console directly, passing the environment guid. All requests go through
 * RequestUtils.getHttpResponse with the manage token from AuthUtil.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class SyncUtils {

	static ILogger logger = LoggerManager.getLoggerFactory().getLogger(SyncUtils.class.getName());

	/**
	 * On status 200, returns the id field of the sync meta JSON, or the given workspace app id
	 * when that field is absent; any other status returns null.
	 */
	public static String getSyncAppId(String waasAppId) throws UnsupportedOperationException, IOException, TestException{
		
		String url = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/apps/"+ waasAppId + "/sync/meta";
		HttpGet getReq = new HttpGet(url);
		getReq.addHeader(RequestUtils.X_KONY_AUTHORIZATION, AuthUtil.getManageToken());
		HttpResponse response = RequestUtils.getHttpResponse(getReq);
		// The body is read before the status check so it is logged in every case.
		String resp = IOUtils.toString(response.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "status code of sync meta call is:"  + response.getStatusLine().getStatusCode());
		logger.logMessage(LogLevel.INFO, "response of sync meta call is:"  + resp);
		if(response.getStatusLine().getStatusCode() == 200){
			JSONObject syncMeta = new JSONObject(resp);
			if(syncMeta.has("id"))
				return syncMeta.getString("id");
			else
				return waasAppId;
		}
		
		return null;
	}
	
	/**
	 * Throws TestException when no sync app id is found; after that it writes the file only on
	 * status 200 and otherwise returns without writing or raising.
	 */
	public static void downloadSyncClientCodePlatform(String waasAppId, String fileLoc, String platform) throws ClientProtocolException, IOException, TestException{
		String syncAppId = getSyncAppId(waasAppId);
		if(syncAppId == null)
			throw new TestException("Failed to get sync app id for the given workspace app:" + waasAppId);
		
		String url = EnvConfigMgr.getEnvDetails().getSyncConsoleUrl() + "/api/v1/applications/"+ syncAppId+ "" + "/codegen/" +  platform;
		HttpPost postReq = new HttpPost(url);
		postReq.addHeader(RequestUtils.X_KONY_AUTHORIZATION, AuthUtil.getManageToken());
		HttpResponse response = RequestUtils.getHttpResponse(postReq);
		if(response.getStatusLine().getStatusCode() == 200){
			File f = new File(fileLoc);
			// toByteArray buffers the whole response body in memory, and it is written in one
			// call, replacing any existing file at fileLoc.
			FileOutputStream appFile = new FileOutputStream(f);
			appFile.write(IOUtils.toByteArray(response.getEntity().getContent()));
			appFile.close();
		}
	}
	
	/**
	 * Unlike downloadSyncClientCodePlatform, a non-200 status here raises a TestException carrying
	 * the status code.
	 */
	public static void downloadSyncClientCodePlatformThroughPortal(String waasAppId, String fileLoc, String platform) throws ClientProtocolException, IOException, TestException{
		String url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + "/sync/" + waasAppId + "/" +  platform + "?environmentGuid=" + EnvConfigMgr.getEnvDetails().getEnvironmentGuid();
		HttpGet getReq = new HttpGet(url);
		getReq.addHeader(RequestUtils.X_KONY_AUTHORIZATION, AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO,"Sync client code download url:" + url);
		HttpResponse response = RequestUtils.getHttpResponse(getReq);
		if(response.getStatusLine().getStatusCode() == 200){
			logger.logMessage(LogLevel.INFO,"Trying to write to location:" + fileLoc);
			File f = new File(fileLoc);
			FileOutputStream appFile = new FileOutputStream(f);
			appFile.write(IOUtils.toByteArray(response.getEntity().getContent()));
			appFile.close();
			logger.logMessage(LogLevel.INFO,"Completed writing to location:" + fileLoc);
		}
		else
			throw new TestException("Sync download failed with status code:" + response.getStatusLine().getStatusCode());
	}

}

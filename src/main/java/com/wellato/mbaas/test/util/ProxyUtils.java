/*
 * Sets up the on-prem proxy used by tests in two ways: as a Proxy object in the mock HTTP session,
 * or as a proxy record created through the accounts API for the configured account. Both read the
 * JSON stored under proxyDetails in the on-prem properties, and the public setup methods do
 * nothing when the environment is not on-prem. The server path deletes the first listed proxy,
 * posts the configured one, and reads back the first proxy's guid. It can then push a broken
 * password or port for that guid to the auth server's proxy endpoint.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.portal.entity.Proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.primefaces.json.JSONArray;

public class ProxyUtils {

	public static final String PROXY_DETAILS_KEY = "proxyDetails";
	
	public static void removeProxy(){		
		// Clearing the same "proxy_config" attribute that updateProxy sets takes the session proxy
		// away again.
		RequestUtils.mockHttpSession.setAttribute("proxy_config", null);
	}
	
	/**
	 * Puts the on-prem proxy configuration into the mock session
	 * @param withValid true to keep the configured password, false to use an invalid one
	 * @param logger logger instance
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public static void updateProxy(boolean withValid, ILogger logger) throws JsonParseException, JsonMappingException, IOException{		
		if(!EnvConfigMgr.isOnPrem()) return;		
		Proxy proxy = new Proxy();
		ObjectMapper mapper = new ObjectMapper();
		// Builds the Proxy from the proxyDetails JSON and replaces the instance created just
		// above.
		proxy = mapper.readValue(EnvConfigMgr.onPremProps.getProperty(PROXY_DETAILS_KEY), Proxy.class);
		
		if(!withValid){
			
			// The timestamp suffix makes the bad password differ on each call.
			proxy.setPassword("invalid"+System.currentTimeMillis()); 
		}
		RequestUtils.mockHttpSession.setAttribute("proxy_config", proxy);
	}

	
	/**
	 * Recreates the account proxy and optionally breaks its password or port at auth
	 * @param withValidPwd false to set an invalid password
	 * @param logger logger instance
	 * @param withValidPort false to set an invalid port
	 * @return true if the proxy was created
	 * @throws Exception
	 */
	public static boolean createUpdateProxy(boolean withValidPwd, ILogger logger, boolean withValidPort) throws Exception{
		if (!EnvConfigMgr.isOnPrem())
			return false;

		// Only the first listed proxy is removed, so the guid read back at index 0 after the post
		// is the new proxy when the account held at most one.
		deleteProxyIfExists(logger);
		
		String proxyUrl = getProxyUrl();
		logger.logMessage(LogLevel.INFO,"proxy url:"+proxyUrl);
		
		HttpPost postReq = new HttpPost(proxyUrl);
		postReq.addHeader(PortalTestUtils.X_KONY_AUTHORIZATION,AuthUtil.getManageToken());
		postReq.addHeader(PortalTestUtils.CONTENT_TYPE,PortalTestUtils.APPLICATION_JSON);		
		
		JSONObject proxyConfig = new JSONObject(EnvConfigMgr.onPremProps.getProperty(PROXY_DETAILS_KEY));		
		// Copies the authentication value into type; org.json throws JSONException if
		// authentication is missing.
		proxyConfig.put("type", proxyConfig.get("authentication"));
		postReq.setEntity(new StringEntity(proxyConfig.toString()));
		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpResponse httpResponse = httpClient.execute(postReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"Response of post proxy:"+ response);
		// Only status 200 counts as created; any other status returns false without throwing.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String proxyGuid = ProxyUtils.getProxyGUID(logger);
			logger.logMessage(LogLevel.INFO,"created proxy with guid:"+proxyGuid);
			if(!withValidPwd || !withValidPort){
				if(!withValidPwd)
					proxyConfig.put("password", "invalid!@!#@");
				if(!withValidPort)
					proxyConfig.put("port", (int)System.currentTimeMillis()/10000);
				proxyConfig.put("enable", proxyConfig.get("proxyDetailsAvailable"));
				// The broken values go only to the auth server's copy; the proxy stored through
				// the accounts API keeps the configured settings.
				updateAuthProxy(logger, proxyConfig, proxyGuid);
			}
			return true;
		}
		return false;
	}

	/**
	 * @param logger
	 * @throws Exception
	 */
	private static void deleteProxyIfExists(ILogger logger)
			throws Exception {
		String proxyUrl = getProxyUrl();
		
		String proxyGuid = getProxyGUID(logger);

		// Null means the account lists no proxy, so there is nothing to delete.
		if(proxyGuid == null)
			return;
		
		String deleteProxyUrl = proxyUrl + "/" + proxyGuid;
		logger.logMessage(LogLevel.INFO,"proxy url:"+deleteProxyUrl);
		
		HttpDelete delReq = new HttpDelete(deleteProxyUrl);
		delReq.addHeader(PortalTestUtils.X_KONY_AUTHORIZATION,AuthUtil.getManageToken());
		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpResponse httpResponse = httpClient.execute(delReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"Response of delete proxy:"+ response);		
		
		// Any status other than 200 stops the setup, so a new proxy is never posted beside one
		// that could not be removed.
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			throw new Exception("Failed to delete existing proxy:" + proxyGuid);
		}
		return;
	}

	/**
	 * @param logger
	 * @return guid of the first proxy, or null if there is none
	 * @throws Exception
	 */
	public static String getProxyGUID(ILogger logger) throws Exception {
		String proxyUrl = getProxyUrl();
		logger.logMessage(LogLevel.INFO,"proxy url:"+proxyUrl);
		
		HttpGet postReq = new HttpGet(proxyUrl);
		postReq.addHeader(PortalTestUtils.X_KONY_AUTHORIZATION,AuthUtil.getManageToken());
		
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpResponse httpResponse = httpClient.execute(postReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"Response:"+ response);
		// The body must be a JSON array; an error object here throws when parsed.
		JSONArray proxyArray = new JSONArray(response);
		if(proxyArray.length()<=0){
			return null;
		}
		// Only the first proxy in the list is used, whatever its order from the server.
		return proxyArray.getJSONObject(0).getString("proxy_guid");
	}

	/**
	 * @return proxies url of the account
	 * @throws Exception
	 */
	public static String getProxyUrl() throws Exception {
		// The list, post and delete calls all use this account-scoped URL, and the delete adds "/"
		// plus the guid.
		return EnvConfigMgr.getEnvDetails().getAccountsApiBaseURL()
				+ "/accounts/" + EnvConfigMgr.getEnvDetails().getAccountGuid()
				+ "/proxies";
	}

	
	/**
	 * @param logger
	 * @param proxyConfig
	 * @param proxyId
	 * @throws Exception
	 */
	public static void updateAuthProxy(ILogger logger, JSONObject proxyConfig,
			String proxyId) throws Exception {
		
		String proxyUrl = EnvConfigMgr.getEnvDetails().getAuthUrl() + "/api/v1/proxies/"
				+ proxyId;

		HttpPut putReq = new HttpPut(proxyUrl);
		putReq.addHeader(PortalTestUtils.X_KONY_AUTHORIZATION,AuthUtil.getManageToken());
		putReq.addHeader(PortalTestUtils.CONTENT_TYPE,"application/x-www-form-urlencoded");
		
		List <NameValuePair> urlParameters = new ArrayList <NameValuePair>();		
		// Every key becomes a form field, and each value is turned into a string with +"", so
		// numbers and booleans such as port and enable are sent as text.
		for (Iterator<?> it = proxyConfig.keys(); it.hasNext();) {
			String key = (String)it.next();
			urlParameters.add(new BasicNameValuePair(key, proxyConfig.get(key)+""));
			}
		    
		
		putReq.setEntity(new UrlEncodedFormEntity(urlParameters));
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpResponse httpResponse = httpClient.execute(putReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"Response of put proxy in auth:"+ response);
		
		// A non-200 answer from auth throws, so createUpdateProxy fails even though the accounts
		// proxy was already created.
		if(httpResponse.getStatusLine().getStatusCode()!=200) throw new Exception("Failed to update proxy at auth");
	}
}

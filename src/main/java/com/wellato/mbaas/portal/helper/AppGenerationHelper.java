/*
 * Builds the object-service metadata string for an app in two steps. It first calls the appconfig
 * endpoint under the session's auth URL, then fetches the metadata of each object service listed
 * in the services_meta section. getMetadataString drives the flow: fetchServiceDocument returns
 * the raw document, and filterObjectServices fills a JSON object keyed by app id, which is then
 * wrapped as a script assignment. Every HTTP call gets a fresh client from clientBuilder, and any
 * non-200 status is logged through PortalLoggerUtil and rethrown as an Exception.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppGenerationHelper {

	private static Logger logger = Logger.getLogger(AppGenerationHelper.class);

	/**
	 * A new client is made for each request. Because the method is protected and non-final, a
	 * subclass can override it to supply a different client.
	 */
	protected HttpClient clientBuilder() {
		return new DefaultHttpClient();
	}

	/**
	 * Gets the Meta data of current App or App Configuration
	 * 
	 * @param appId
	 * @param appConfig
	 * @param appConfigMap
	 * @param sessionState
	 * @return Returns the object service metadata as a "kony.sdk.APP_META=" assignment
	 * @throws Exception 
	 */
	public String getMetadataString(String appId, Appconfiguration appConfig, HashMap<String, String> appConfigMap, SessionState sessionState) throws Exception 
	{
		String response = fetchServiceDocument(appId, sessionState, appConfig);
		JSONObject appsResponse = new JSONObject(response);
		JSONObject servicesList = appsResponse.getJSONObject("services_meta");
		// When a map is passed, the whole appconfig document is also handed back under serviceDoc.
		// A null map skips this.
		if (appConfigMap != null) {
			appConfigMap.put("serviceDoc", appsResponse.toString());
		}
		JSONObject objectSvcMeta = new JSONObject();
		this.filterObjectServices(appId, sessionState, servicesList, objectSvcMeta);
		// The collected metadata is wrapped as an objectsvc_meta object behind the assignment
		// prefix. With no object services that object is empty.
		return "kony.sdk.APP_META="+new JSONObject().put("objectsvc_meta", objectSvcMeta).toString(); 
	}

	/**
	 * Fetches the Service doc which has metadata_url
	 * 
	 * @param appId
	 * @param sessionState
	 * @param appConfig
	 * @return 
	 * @throws Exception 
	 */
	private String fetchServiceDocument(String appId, SessionState sessionState, Appconfiguration appConfig) throws Exception 
	{
		StringBuffer appConfigUrl = new StringBuffer();
		// The appconfig call authenticates with the session claims token in Authorization, plus
		// the app key and secret from the app configuration.
		appConfigUrl.append(sessionState.getAuthUrl()).append("/appconfig");
		HttpGet httpRequest = new HttpGet(appConfigUrl.toString());
		httpRequest.addHeader("Authorization",
				sessionState.getClaimsToken());
		httpRequest.addHeader("X-kony-App-Key", appConfig.getAppkey());
		httpRequest.addHeader("X-kony-App-Secret", appConfig.getAppsecret());
		HttpContext httpContext = new BasicHttpContext();
		HttpClient httpClient = clientBuilder();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext, sessionState);
		// The body is read before the status check so it can appear in both the logged detail and
		// the thrown message.
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		if (responseCode != HttpStatus.SC_OK) {
			String errorMessage = "Failed to retrieve app config. GET " + appConfigUrl.toString() + " returned " + responseCode + ". Details - " + response;
			PortalLoggerUtil.log(appId, errorMessage, logger, Level.ERROR, sessionState);
			// The thrown message drops the URL and status kept in the log and keeps only the
			// response body.
			errorMessage = "Failed to fetch the app config details - ";
			errorMessage+=response;
			throw new Exception(errorMessage);
		}
		return response;
	}
	
	/**
	 * Filters out only object services
	 * @param appId
	 * @param sessionState
	 * @param serviceDoc
	 * @param objectSvcMeta
	 * @throws Exception
	 */
	private void filterObjectServices(String appId, SessionState sessionState, JSONObject serviceDoc, JSONObject objectSvcMeta) throws Exception
	{
		// JSONObject.getNames returns null for an empty object, so an empty services_meta
		// returns before the loop.
		if (serviceDoc.length() == 0) {
			return;
		}
		for (String service : JSONObject.getNames(serviceDoc)) {
			JSONObject serviceObject = serviceDoc.getJSONObject(service);
			// Services of any other type are skipped without a request. A service lacking type or
			// metadata_url makes getString throw JSONException.
			if(serviceObject.getString("type").equals("objectsvc"))
			{
				String url = serviceObject.getString("metadata_url");
				HttpGet httpRequest = new HttpGet(url);
				// Metadata calls carry the claims token in X-Kony-Authorization, not in the
				// Authorization header used for appconfig.
				httpRequest.addHeader("X-Kony-Authorization",
						sessionState.getClaimsToken());
				HttpContext httpContext = new BasicHttpContext();
				HttpClient httpClient = clientBuilder();
				HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext, sessionState);
				String response = RestUtil.getContentAsStringSafe(httpResponse);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				if (responseCode != HttpStatus.SC_OK) {
					String errorMessage = "Failed to retrieve metadata. GET " + url + " returned " + responseCode + ". Details - " + response;
					PortalLoggerUtil.log(appId, errorMessage, logger, Level.ERROR, sessionState);
					errorMessage = "Failed to fetch the object service meta of " + service + " - ";
					// The error body is parsed as JSON for its errmsg field, so a non-JSON body,
					// or one without errmsg, ends in a JSONException instead of this message.
					errorMessage += new JSONObject(response).getString("errmsg");
					throw new Exception(errorMessage);
				}
				JSONObject objectsList = new JSONObject();
		
				JSONObject appsResponse = new JSONObject(response);
		
				JSONArray tablesList = appsResponse.getJSONObject("Metadata").getJSONArray("tables");

				// A service with no tables adds nothing to the result.
				if (tablesList.length() == 0) {
					continue;
				}

				JSONObject table = null;
				// Tables are indexed by name, so a repeated name keeps the later table. For tables
				// Orders and Items that both have appId A1, this yields A1 mapped to an object
				// holding Orders and Items.
				for (int index = 0; index < tablesList.length(); ++index) {
					table = tablesList.getJSONObject(index);
					objectsList.put(table.getString("name"), table);
				}
				// The entry is keyed by the appId of the last table in the list. A later service
				// whose tables share that appId replaces the earlier entry.
				objectSvcMeta.put(table.getString("appId"), objectsList);
			}
		}
	}
}

package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.definitionom.KonyOAuthApi;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.ServiceConfiguration;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.entity.WorkspaceContext;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.publish.operations.FeaturePollOperation;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;
import com.wellato.sd.entity.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 * This class is used to perform the operations against the Accounts API
 */
public class AccountsAPIHelper {
	
	private static Logger logger = Logger.getLogger(AccountsAPIHelper.class);

	/** The default constructor */
	public AccountsAPIHelper() {
		super();	
	}
	
	public static final String APPLICATION_DEPLOYED = "deployed";
	public static final String APPLICATION_DEPLOYMENT_PENDING = "pending_deploy";
	public static final String APPLICATION_DEPLOYMENT_FAILED = "deploy_failed";
	public static final String APPLICATION_NOT_DEPLOYED = "not_deployed";
	public static final String APPLICATION_REMOVED = "removed";
	public static final String APPLICATION_REMOVAL_PENDING = "pending_removal";
	public static final String ENVIRONMENT_GUID = "environment_guid";
	public static final String ENVIRONMENT_NAME = "name";
	public static final String BASE_URLS = "base_urls";
	public static final String SYNC_URL = "sync";
	public static final String MESSAGING_URL = "kpns";
	public static final String SERVER_URL = "server";
	public static final String EMM_URL = "emm";
	public static final String HOST_NAME = "host_name";
	public static final String FEATURE_SERVER = "server";
	public static final String FEATURE_SYNC = "sync";
	public static final String FEATURE_MESSAGING = "kpns";
	public static final String FEATURE_EMM = "emm";
	public static final String FEATURE_MFTRIAL = "mftrial";
	

	public static final String APPLICATION_STATUS = "status";
	/** Application provisioned status */
	public static final String PROVISIONED = "provisioned";
	
	private static final String PROVISION_FAILED = "provision_failed";
	/** Publishable state of the feature */
	public static final String PUBLISHABLE = "publishable";
	/** Readiness state of the feature for deployment */
	public static final String PUBLISHABLE_TRUE = "True";
	/** Readiness state of the feature for deployment */
	public static final String PUBLISHABLE_FALSE = "False";
	
	/** Api version Key */
	public static final String API_VERSION_KEY = "api_version";

	/**
	 * Make a ping call to Accounts service with portal consumer
	 * 
	 * @param request
	 *            an object of type {@link ServletRequest}
	 * @return true if ping call succeeds, false otherwise
	 */
	public boolean pingSessionManagerWithPortalConsumer(ServletRequest request) {
		// getSession(false) avoids creating a session here. With no existing session the ping
		// fails immediately rather than running against an empty session.
		HttpSession httpSession = ((HttpServletRequest) request).getSession(false);

		if (httpSession == null) {
			logger.info("pingSessionManagerWithPortalConsumer: session null");
			return false;
		}

		try {
			String consumerKey = (String) httpSession.getAttribute("CONSUMER_KEY");

			if (StringUtils.isEmpty(consumerKey)) {
				logger.info("pingSessionManagerWithPortalConsumer: ConsumerKey is not set in HTTP session");
				return false;
			}

			OAuthService service = getOAuthService(consumerKey, (String) httpSession.getAttribute("CONSUMER_SECRET"),
					(String) httpSession.getAttribute("redirect_url"));

			// The access token is read from the session as-is. If it was never stored, null is
			// passed to ping and any resulting exception is caught below, which returns false.
			Token accessToken = (Token) httpSession.getAttribute("oauth_token");

			Response jsonStr = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.ping(service, accessToken);

			if (jsonStr.getCode() == HttpServletResponse.SC_OK) {
				return true;
			} else {
				PortalLoggerUtil.log("", "pingSessionManagerWithPortalConsumer: Accounts ping failed with response code [" + jsonStr.getCode() + "]. Reponse: " + jsonStr.getBody(), logger, Level.ERROR,
						httpSession);
				return false;
			}
		} catch (Exception e) {
			PortalLoggerUtil.log("", "pingSessionManagerWithPortalConsumer: Exception while pinging Accounts.", logger, Level.ERROR, httpSession, e);
			return false;
		}
	}

	/**
	 * Make a ping call to Accounts service with Accounts consumer, this method
	 * is used to obtain the jsessionid and renew the "remember me" cookie
	 * 
	 * @param request
	 *            an object of type {@link ServletRequest}
	 * @return true if ping call succeeds, false otherwise
	 */
	public boolean pingSessionManagerWithAccountsConsumer(ServletRequest request) {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		// Unlike the portal-consumer ping, this creates a session if none exists, because the
		// session is needed for logging and the redirect URL.
		HttpSession session = httpServletRequest.getSession();

		Cookie[] cookies = httpServletRequest.getCookies();

		if (cookies == null) {
			logger.info("pingSessionManagerWithAccountsConsumer: No cookies found");
			return false;
		}

		String encodedOauthCookie = null;
		// Only the first cookie named "oauth" is used.
		for (Cookie cookie : cookies) {
			if ("oauth".equals(cookie.getName())) {
				encodedOauthCookie = cookie.getValue();
				break;
			}
		}

		if (encodedOauthCookie == null) {
			logger.info("pingSessionManagerWithAccountsConsumer: OAuth cookie not found");
			return false;
		}

		try {
			// The cookie value is URL-encoded JSON holding the consumer key and secret plus the
			// OAuth token and secret.
			String value = URLDecoder.decode(encodedOauthCookie);
			JSONObject cookie = new JSONObject(value);
			// A missing consumer_key is only logged here, along with session details useful for
			// diagnosis. The getString call below then throws JSONException, which the catch block
			// turns into false.
			if (cookie.isNull("consumer_key")) {
				PortalLoggerUtil.log(
						"",
						"MBaaS3067: consumer_key not found in cookie. Saved cookie present - '" + (session.getAttribute("oauth_cookie_saved") != null) + "', consumer key in session - '"
								+ session.getAttribute("CONSUMER_KEY") + "'", logger, Level.ERROR, session);
			}
			String consumerKey = cookie.getString("consumer_key");
			String consumerSecret = cookie.getString("consumer_secret");
			String oauthToken = cookie.getString("oauth_token");
			String oauthSecret = cookie.getString("oauth_token_secret");

			OAuthService service = getOAuthService(consumerKey, consumerSecret, (String) session.getAttribute("redirect_url"));

			Token accessToken = new Token(oauthToken, oauthSecret);

			Response jsonStr = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.ping(service, accessToken);

			if (jsonStr.getCode() == HttpServletResponse.SC_OK) {
				return true;
			} else {
				PortalLoggerUtil.log("", "pingSessionManagerWithAccountsConsumer: Accounts ping failed with response code [" + jsonStr.getCode() + "]. Reponse: " + jsonStr.getBody(), logger, Level.ERROR, session);
				return false;
			}
		} catch (Exception e) {
			PortalLoggerUtil.log("", "pingSessionManagerWithAccountsConsumer: Exception while pinging Accounts.", logger, Level.ERROR, session, e);
			return false;
		}
	}

    /**
     * Returns server response against a get request based on the requestUrl passed as parameter
     * 
     * @param sessionState
     *            a pointer to the SessionState object
     * @param requestUrl
     *            should be non-null
     * 
     * @return response of the get request
     * @throws IOException
     * @see ServicesHelper#getHttpResponse(String, String)
     * @throws CustomException
     */
    public static String getResponse(SessionState sessionState, StringBuffer requestUrl) throws IOException, CustomException {
        // Only a 200 status counts as success. Any other status becomes a CustomException carrying
        // that status as its error code, and callers such as handleCustomException branch on it.
        HttpResponse httpResponse = ServicesHelper.getHttpResponse(requestUrl.toString(), sessionState.getClaimsToken());        
        int status = httpResponse.getStatusLine().getStatusCode();
        if (status != HttpServletResponse.SC_OK) {
            throw new CustomException("GET on " + requestUrl.toString() + " failed with " + status, status);
        }   
        return RestUtil.getContentAsStringSafe(httpResponse);
    }
	
	public static boolean isWhiteListedIp(SessionState sessionState, String host) {
		boolean isWhiteListed = false;
		try {
			ServiceConfiguration serviceConfiguration = sessionState.getServiceConfiguration();
			// The callback URL is empty because this signed request never goes through an OAuth
			// redirect.
			OAuthService service = getOAuthService(serviceConfiguration.getAccountConsumerKey(), serviceConfiguration.getAccountConsumerSecret(), "");
			List<String> vpnIps = getVpnIps(sessionState, service);
			// Matching is exact string equality against the remote_ip values. No normalisation or
			// range matching is done.
			isWhiteListed = vpnIps.contains(host);
		} catch (ClientProtocolException ex) {
			DesignerLoggerUtil.logDebug(sessionState, sessionState.getUsername(), "AccountsAPIHelper", "isWhiteListedIp", ex.getMessage(), ex);
		} catch (IOException ex) {
			DesignerLoggerUtil.logDebug(sessionState, sessionState.getUsername(), "AccountsAPIHelper", "isWhiteListedIp", ex.getMessage(), ex);
		}
		return isWhiteListed;
	}
	
	/**
	 * Retrieve the list of account vpns IPs
	 * 
	 * @return the list of vpns IPs
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private static List<String> getVpnIps(SessionState sessionState, OAuthService konyService) throws ClientProtocolException, IOException {
		ServiceConfiguration serviceConfiguration = sessionState.getServiceConfiguration();
		String url = serviceConfiguration.getAccountApiBaseUrl() + "accounts/" + sessionState.getAccountGuid()  + "/vpns";
		OAuthRequest request = new OAuthRequest(Verb.GET, url);
		// The request is signed with scribe only to obtain the OAuth parameters. It is then sent
		// through Apache HttpClient with a hand-built Authorization header.
		konyService.signRequest(sessionState.getAccessToken(), request);
		String oauthHeader = getOAuthHeader(request);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet r = new HttpGet(url);
		r.addHeader("Authorization", oauthHeader);
		HttpResponse response = RestUtil.httpExecute(client, r, null, sessionState);
		String body = RestUtil.getContentAsStringSafe(response);
		List<String> ipList = new ArrayList<String>();
		// The whole body must be a JSON array. Individual malformed VPN or IP entries are logged
		// and skipped, so one bad entry does not lose the rest.
		JSONArray vpns = new JSONArray(body);

		for (int index = 0; index < vpns.length(); index++) {
			try {
				JSONObject vpn = vpns.getJSONObject(index);
				JSONArray remoteIps = vpn.getJSONArray("remote_ips");
				if (remoteIps != null) {
					for (int ipIndex = 0; ipIndex < remoteIps.length(); ipIndex++) {
						try {
							JSONObject remoteIp = remoteIps.getJSONObject(ipIndex);
							String remoteIpAddress = remoteIp.getString("remote_ip");
							// Empty or missing addresses are not added to the list.
							if (!StringUtils.isEmpty(remoteIpAddress)) {
								ipList.add(remoteIpAddress);
							}
						} catch (JSONException e) {
							DesignerLoggerUtil.logDebug(sessionState, sessionState.getUsername(), "AccountsAPIHelper", "getVpnIps", "Failed to process remote IP address entry. ", e);
						}
					}
				}
			} catch (JSONException e) {
				DesignerLoggerUtil.logDebug(sessionState, sessionState.getUsername(), "AccountsAPIHelper", "getVpnIps", "Failed to process VPN entry. ", e);
			}
		}

		return ipList;
	}

	/**
	 * Publish services to an environment
	 * 
	 * @param serviceConfig
	 *            byte array containing the services configuration zip
	 * @param customLib
	 *            byte array containing the custom libs zip
	 * @param serviceNameJARNamesMap
	 *            names of the JAR for each service
	 * @param serviceNameToVersionMap
	 *            names of the api_version for each service
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @param environmentGuid
	 *            environment GUID
	 * @param deployWAR
	 *            true if services should be deployed
	 * @return the GUID of the publish request
	 * @throws Exception
	 */
	public String publishServices(ByteArrayOutputStream serviceConfig, ByteArrayOutputStream customLib, HashMap<String, List<String>> serviceNameJARNamesMap, HashMap<String, String> serviceNameToVersionMap,
			SessionState sessionState, String environmentGuid, String projectId, boolean deployWAR) throws Exception {
		JSONObject payload = new JSONObject();

		JSONArray services = new JSONArray();
		payload.put("services", services);

		// Each service entry uses the map key as its id, name and description. api_version comes
		// from the parallel version map and is null if that map has no entry for the service.
		for (Map.Entry<String, List<String>> entry : serviceNameJARNamesMap.entrySet()) {
			String serviceName = entry.getKey();
			JSONObject service = new JSONObject();
			services.put(service);

			service.put("service_id", serviceName);
			service.put("name", serviceName);
			service.put("description", serviceName);
			service.put(API_VERSION_KEY, serviceNameToVersionMap.get(serviceName));
			

			JSONArray jars = new JSONArray();
			service.put("jars", jars);

			List<String> jarNames = entry.getValue();

			// A null JAR list still produces an empty "jars" array, so every service in the
			// payload carries the key.
			if (jarNames != null) {
				for (String jarName : jarNames) {
					jars.put(jarName);
				}
			}
		}

		// Set deploy to false, if WAR should not be deployed.
		if (!deployWAR) {
			// "deploy" is sent as the string "false", not as a boolean. When deployWAR is true the
			// key is omitted entirely.
			payload.put("deploy", "false");
		}

		StringBuffer requestUrl = getServicesPublishURL(sessionState, environmentGuid);
		HttpPost httpRequest = new HttpPost(requestUrl.toString());

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart(new FormBodyPart("serviceconfig", new ByteArrayBody(serviceConfig.toByteArray(), "serviceconfig.zip")));

		if (customLib != null) {
			entity.addPart(new FormBodyPart("customlib", new ByteArrayBody(customLib.toByteArray(), "customlib.zip")));
		}

		// The JSON part is added after the zip parts, so the multipart parts are sent in the order
		// serviceconfig, customlib, json.
		entity.addPart("json", new StringBody(payload.toString()));
		httpRequest.setEntity(entity);

		httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());

		HttpContext context = new BasicHttpContext();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);
		
		int responseCode = httpResponse.getStatusLine().getStatusCode();

		String publishResponse = RestUtil.getContentAsStringSafe(httpResponse);

		// 202 yields a services_guid to poll, and 200 yields null, meaning nothing to poll. The
		// body is read before the status check, so it is available for the 400 error message.
		if (responseCode == HttpServletResponse.SC_ACCEPTED) {
			JSONObject response = new JSONObject(publishResponse);
			String serviceGuid = response.getString("services_guid");
			return serviceGuid;
		} else if (responseCode == HttpServletResponse.SC_OK) {
			return null;
		} else {
			PortalLoggerUtil.log(projectId, "publishServices: Publish failed with " + responseCode + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);

			// For a 400 status the server's "message" field becomes the exception text. If that
			// field is missing or the body is not JSON, a JSONException is thrown instead of the
			// CustomException.
			if (responseCode == HttpServletResponse.SC_BAD_REQUEST && publishResponse != null) {
				JSONObject publishResponseJson = new JSONObject(publishResponse);
				String badRequestMessage = publishResponseJson.getString("message");
				throw new CustomException(badRequestMessage, HttpServletResponse.SC_BAD_REQUEST);
			} else {
				String errorMessage = "POST to " + requestUrl.toString() + " failed with " + responseCode + ".";
				throw new CustomException(errorMessage, responseCode);
			}
		}
	}

	/**
	 * Unpublish services from an environment
	 * 
	 * @param serviceNames
	 *            list of version qualified service names
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @param environmentGuid
	 *            environment GUID
	 * @param deployWAR
	 *            true if services should be deployed
	 * @return the GUID of the unpublish request
	 * @throws Exception
	 */
	public String unpublishServices(List<String> serviceNames, SessionState sessionState, String environmentGuid, String projectId, boolean deployWAR) throws Exception {

		// An empty list returns null with no request made. Callers treat null the same as the
		// synchronous 200 case: nothing left to poll.
		if (serviceNames.size() == 0) {
			return null;
		}

		StringBuffer requestUrl = getServicesPublishURL(sessionState, environmentGuid);
		HttpResponse httpResponse;
		
		// Versioned deletion sends a JSON body naming each service id and api_version. A body on
		// DELETE is sent as a POST with an X-HTTP-Method-Override header. The non-versioned branch
		// instead puts a comma-separated list of plain names in the URL path.
		if (RequestFilter.isOnPremiseSetup() || Boolean.getBoolean("FEATURE_VERSIONED_SERVICES_ENABLED")) {
			JSONArray servicesListToDelete = new JSONArray();
			for(String nameVersion : serviceNames) {
				
				//id version
				String[] nameVersionArray = ServicesHelper.splitVersionQualifiedName(nameVersion);
				JSONObject service = new JSONObject();
				// splitVersionQualifiedName is expected to return the name at index 0 and the
				// version at index 1. A name without a version part would fail on index 1 here.
				service.put("id", nameVersionArray[0]);
				service.put(API_VERSION_KEY,nameVersionArray[1]);
				
				servicesListToDelete.put(service);				
			}
			JSONObject servicesObject = new JSONObject();
			servicesObject.put("services", servicesListToDelete);
			
			if (!deployWAR) {
				// This appends a query string to the shared URL buffer, so it must come after the
				// path is complete. The error log below reports the URL including this suffix.
				requestUrl.append("?deploy=false");
			}
			
			HttpPost httpPostRequest = new HttpPost(requestUrl.toString());
			
			StringEntity entity= new StringEntity(servicesObject.toString(),ContentType.APPLICATION_JSON);			
			httpPostRequest.setEntity(entity);
			httpPostRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
			httpPostRequest.addHeader("X-HTTP-Method-Override", HttpDelete.METHOD_NAME.toString());
			HttpContext context = new BasicHttpContext();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpResponse = RestUtil.httpExecute(httpClient, httpPostRequest, context, sessionState);
		}
		else {
			// This builds "a,b,c" from the unversioned names. Two versions of the same service
			// therefore both contribute the same name, and the name appears twice in the list.
			boolean firstEntry = true;
			String services = "";

			for (String nameVersion : serviceNames) {
				//splitting version to fetch service name
				String[] nameVersionArray = ServicesHelper.splitVersionQualifiedName(nameVersion);
				String service = nameVersionArray[0];
				if (!firstEntry)
					services += ",";

				services += service;
				firstEntry = false;
			}

			// The publish URL already ends in "/services/", so the list is appended directly as
			// the last path segment.
			requestUrl.append(services);
			
			// Set deploy to false, if WAR should not be deployed.
			if (!deployWAR) {
				requestUrl.append("?deploy=false");
			}
			
			HttpDelete httpRequest = new HttpDelete(requestUrl.toString());
			httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
			HttpContext context = new BasicHttpContext();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);
		}

		int responseCode = httpResponse.getStatusLine().getStatusCode();

		// 202 means the Accounts API queued the work and returns a services_guid to poll with
		// isServiceDeploymentDone. 200 means it finished synchronously, so null is returned.
		if (responseCode == HttpServletResponse.SC_ACCEPTED) {
			String publishResponse = RestUtil.getContentAsStringSafe(httpResponse);
			JSONObject response = new JSONObject(publishResponse);
			String serviceGuid = response.getString("services_guid");
			return serviceGuid;
		} else if (responseCode == HttpServletResponse.SC_OK) {
			return null;
		} else {
			PortalLoggerUtil.log(projectId, "unpublishServices: Unpublish failed with " + responseCode + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);
			String errorMessage = "DELETE on " + requestUrl.toString() + " failed with " + responseCode + ".";
			throw new CustomException(errorMessage, responseCode);
		}
	}

	/**
	 * Constructs the services publish URL
	 * 
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @param environmentGuid
	 *            GUID of the environment
	 * @return a StringBuffer object containing the URL
	 */
	public static StringBuffer getServicesPublishURL(SessionState sessionState, String environmentGuid) {
		StringBuffer requestUrl = new StringBuffer();
		// The base URL is expected to end with "/", because path segments are appended without a
		// separator.
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentGuid).append("/services/");

		return requestUrl;
	}

	public boolean isServiceDeploymentDone(String projectId, SessionState sessionState, String environmentGuid, String serviceGuid) throws CustomException, Exception {
		
		// A null guid comes from a synchronous 200 publish or unpublish, so there is nothing to
		// wait for and it counts as done.
		if (serviceGuid == null) {
			return true;
		}
		
		String response = null;
		StringBuffer requestUrl = getServicesDeploymentStatusURL(sessionState, environmentGuid, serviceGuid);
		JSONObject responseObj;
		
		try { 

			response = getResponse(sessionState, requestUrl);
			// responseObj stays null here and is assigned in the separate try below. This lets a
			// JSON parse failure be logged with the raw payload.
			responseObj = null;
			
		} catch (CustomException e) {
			PortalLoggerUtil.log(projectId, "isServiceDeploymentDone: Status check failed with " + e.getErrorCode() + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);						            
            throw e;
        } catch (Exception e) {
        	PortalLoggerUtil.log(projectId, "isServiceDeploymentDone: Status check failed. URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState, e);
            throw e;
        }

        try {
        	
            responseObj = new JSONObject(response);
            
        } catch (JSONException e) {
        	PortalLoggerUtil.log(projectId, "isServiceDeploymentDone: Status check returned 200 but payload is not JSON. URL - " + requestUrl.toString() + ". Payload - " + response, logger, Level.ERROR,
                    sessionState, e);
        	            throw e;
                }
                
        // Deployed or removed means done, and a pending state means poll again. Any other status,
        // such as deploy_failed or an unknown value, is treated as failure with error code 1. A
        // missing "status" key throws JSONException.
        String status = (String) responseObj.get(APPLICATION_STATUS);

        if (status.equals(APPLICATION_DEPLOYED) || status.equals(APPLICATION_REMOVED)) {
        	return true;
                    }
                    
        if (status.equals(APPLICATION_DEPLOYMENT_PENDING) || status.equals(APPLICATION_REMOVAL_PENDING)) {
        	return false;
                    }

        PortalLoggerUtil.log(projectId, "isServiceDeploymentDone: Deployment failed with - " + status + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);
        throw new CustomException(String.format("Failed to propagate Integration Services to Runtime. Status [%s].", status), 1);
    }

	/**
	 * Constructs publish status URL based on session object
	 * 
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @return a StringBuffer object containing the URL
	 */
	public static StringBuffer getServicesDeploymentStatusURL(SessionState sessionState, String environmentGuid, String serviceGuid) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentGuid).append("/services/").append(serviceGuid).append("/status");
		return requestUrl;
	}
	
	/**
	 * Checks the status of last published syncjar
	 * 
	 * @param sessionState
	 *            a pointer to the sessionState object
	 */
	public boolean isSyncDeploymentDone(SessionState sessionState, String projectId, String publishTrackingId) throws CustomException, IOException {
		StringBuffer statusRequestUrl = new StringBuffer();
		statusRequestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(sessionState.getEnvironmentGuid()).append("/features/")
				.append(FEATURE_SYNC).append("/status");

		return checkSyncjarpublishStatus(sessionState, statusRequestUrl, projectId, publishTrackingId);
	}
	
	/**
	 * Checks the status of the provision of sync feature accordingly
	 * if the provision is completed it returns true or it throws exception
	 * @param sessionState: a pointer to the session state object
	 * @param requestUrl: the Url to the accounts API to check the status
	 * @param projectId: the project id
	 * @return true if provision is completed
	 * @throws CustomException if the provision failed
	 * @throws IOException if there was any IO errors
	 */
	public static boolean checkSyncjarpublishStatus(SessionState sessionState, StringBuffer requestUrl, String projectId, String publishTrackingId) throws CustomException, IOException{
		
		// Only provision_failed raises an error. provisioned returns true, and every other status,
		// including unknown ones, returns false so the caller keeps polling.
		String response = getResponse(sessionState, requestUrl);
        JSONObject application = new JSONObject(response);
         
        String status = (String) application.get(APPLICATION_STATUS);

        if (status.equals(PROVISION_FAILED)) {
        	PortalLoggerUtil.log(projectId, "checkSyncjarpublishStatus: Deployment failed with - " + status + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);
            throw new CustomException(String.format("Failed to propagate Sync Service to Runtime. Status [%s].", status), 1);
        }

        if (status.equals(PROVISIONED)) {
        	return true;
        }
       
        
        return false;
		
	}

	/**
	 * Build the OAuth header for signing the request given by the {@link OAuthRequest}
	 * @param request
	 *            an object of type {@link OAuthRequest}
	 * @return the OAuth header
	 * @throws UnsupportedEncodingException
	 */
	private static String getOAuthHeader(OAuthRequest request) throws UnsupportedEncodingException {

		String oauthHeader = "";
		Map<String, String> oauthParams = request.getOauthParameters();
		// The iterator removes each OAuth parameter from the request after encoding it. The
		// request's parameter map is therefore empty once the header has been built.
		for (Iterator<?> it = oauthParams.entrySet().iterator(); it.hasNext();) {
			Map.Entry pairs = (Map.Entry) it.next();
			// Keys and values are URL-encoded as UTF-8 and each value is wrapped in double quotes,
			// giving the key="value" pairs of an OAuth Authorization header.
			oauthHeader += URLEncoder.encode(pairs.getKey().toString(), "UTF-8") + "=" + "\"" + URLEncoder.encode(pairs.getValue().toString(), "UTF-8") + "\",";
			it.remove();
		}

		// This drops the trailing comma of the last pair, for example 'a="1",b="2",' becomes
		// 'OAuth a="1",b="2"'. With no parameters the string is empty, and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		oauthHeader = "OAuth " + oauthHeader.substring(0, oauthHeader.length() - 1);

		return oauthHeader;
	}

	/**
	 * Returns an object of type {@link OAuthService}
	 * 
	 * @param consumerKey
	 *            OAuth consumer key
	 * @param consumerSecret
	 *            OAuth consumer secret
	 * @param callbackURL
	 *            callback URL to be used
	 * @return an object of type {@link OAuthService}
	 */
	private static OAuthService getOAuthService(String consumerKey, String consumerSecret, String callbackURL) {
		OAuthService konyService = new ServiceBuilder().provider(KonyOAuthApi.class).apiKey(consumerKey).apiSecret(consumerSecret).callback(callbackURL).build();
		return konyService;
	}

	/**
	 * Returns a map of environments. Accounts will return environments
	 * associated specially with the Account (GET method)
	 * 
	 * @param httpSession
	 *            an object of type {@link HttpSession}
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @return a map of environments. The key of the map is the environment GUID
	 *         and the value is the environment JSON object
	 * @throws JSONException
	 * @throws IOException
	 */
	public Map<String, JSONObject> getEnvironments(HttpSession httpSession, SessionState sessionState) throws IOException, CustomException {

		// Environments are cached in the session under "environments_map" after the first fetch.
		// Later changes on the server are not seen until the session attribute is removed.
		Map<String, JSONObject> envGuidMap = (Map<String, JSONObject>) httpSession.getAttribute("environments_map");

		if (envGuidMap != null) {
			return envGuidMap;
		}

		// A null sessionState is rebuilt from the HTTP session. This is how the HttpSession-only
		// isManualPublishEnvironment overload calls in.
		if (sessionState == null) {
			sessionState = ServicesHelper.fillSessionState(httpSession);
		}

		envGuidMap = getEnvironments(sessionState, "");
		httpSession.setAttribute("environments_map", envGuidMap);
		return envGuidMap;
	}

	/**
	 * Returns a map of environments from Accounts API, keeping only the
	 * environments that have a name and MBaaS features.
	 * 
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @return a map of environments. The key of the map is the environment GUID
	 *         and the value is the environment JSON object
	 * @throws JSONException
	 * @throws IOException
	 * @see AccountsAPIHelper#getEnvironments(HttpSession, SessionState)
	 */
	public Map<String, JSONObject> getEnvironments(SessionState sessionState, String projectId) throws IOException, CustomException {
		Map<String, JSONObject> environments = new HashMap<String, JSONObject>();

		StringBuffer accountsUrl = new StringBuffer();
		accountsUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("accounts/").append(sessionState.getAccountGuid()).append("/environments?view=detail");


		String environmentsResponse = getResponse(sessionState, accountsUrl);
		JSONArray environmentsArray = new JSONArray(environmentsResponse);
		
		for (int i = 0; i < environmentsArray.length(); i++) {
			JSONObject environment = environmentsArray.getJSONObject(i);
			// Environments without a name are dropped, and so are those whose hasMBaaSFeatures
			// check fails. The map is keyed by environment_guid, so a duplicate guid keeps the
			// last entry.
			if(!environment.isNull (ENVIRONMENT_NAME) && hasMBaaSFeatures(sessionState,projectId, environment)){
				environments.put((String) environment.get(ENVIRONMENT_GUID), environment);
			}
		}

		return environments;
	}
	
	/**
	 * Returns environment JSONObject details from Accounts API
	 * 
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @param environmentId
	 *            environmentId of the selected environment
	 * @return environment JSONobject
	 * @throws IOException
	 * @throws CustomException
	 */
	public JSONObject getEnvironment(SessionState sessionState, String environmentId) throws IOException, CustomException{

		StringBuffer accountsUrl = new StringBuffer();
		accountsUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentId);

		String environmentsResponse = getResponse(sessionState, accountsUrl);				
		JSONObject environment = new JSONObject(environmentsResponse);
		
		return environment;
	}

	
	/**
	 * Returns the supplemental plan name of the environment
	 * 
	 * @param environment
	 *            environment JSONObject
	 * @return the plan name, or null if it is not present
	 */
	public String getPlanName(JSONObject environment)  {
		
	  String planName = null;
	  
	  // Each level is checked with has(), so a missing plan_info or a missing nested key gives
	  // null instead of a JSONException.
	  if (environment != null && environment.has("plan_info")) {
		JSONObject planInfo = environment.getJSONObject("plan_info");
			if (planInfo.has("supplemental_plan_info")) {
				JSONObject supplementalPlanInfo = planInfo.getJSONObject("supplemental_plan_info");
				if (supplementalPlanInfo.has("plan_name")) {
					planName = supplementalPlanInfo.getString("plan_name");
				}
			}
	  }
	 return planName;
	}

	/**
	 * Build a work space context from the http session
	 * @param httpSession
	 * an object of type {@link HttpSession}
	 */
	
	public WorkspaceContext populateWorkspaceContext(HttpSession httpSession) {

		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String authUrl = (String) httpSession.getAttribute("authService_url");
		String workspaceBaseUrl = (String) httpSession.getAttribute("workspace_url");
		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		String accountGuid = (String) httpSession.getAttribute("account_guid");
		
		String trackingKey = System.getProperty("MUNCHKIN_API_PRIVATE_KEY");
		
		String accountsAuthUrl = System.getProperty("ACCOUNTS_AUTH_URL");

		WorkspaceContext workspaceContext = new WorkspaceContext();
		workspaceContext.setAuthUrl(authUrl);
		workspaceContext.setWorkspaceUrl(workspaceBaseUrl);
		workspaceContext.setAuthToken(claimsToken);
		workspaceContext.setWorkspaceId(workspaceId);
		workspaceContext.setAccountGuid(accountGuid);
		workspaceContext.setTrackingKey(trackingKey);
		workspaceContext.setAccountsAuthUrl(accountsAuthUrl);
		return workspaceContext;
	}
	

	/**
	 * Publish SyncConflict interceptor jar(s) to Accounts API
	 * 
	 * @param projectId: project id
	 * @param sessionState: an object of type {@link SessionState}
	 * @param environmentGuid: environment GUID
	 * @param interceptor: byte array containing the syncConfict interceptor jar content  
	 * @throws exception containing the error message, it will be different for different scenarios
	 * @throws CustomException if the response code is anything except 202
	 */
	public void publishSyncConflictInterceptorJars(String projectId, SessionState sessionState, String environmentGuid, byte[] interceptor) throws Exception {
		StringBuffer requestUrl = getSyncPublishInterceptorJarURL(sessionState, environmentGuid);
		HttpPost httpRequest = new HttpPost(requestUrl.toString());

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart(new FormBodyPart("interceptor", new ByteArrayBody(interceptor, "syncserviceslib.zip")));
		
		httpRequest.setEntity(entity);
		httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
		
		HttpContext context = new BasicHttpContext();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);
		
		int responseCode = httpResponse.getStatusLine().getStatusCode();

		if (responseCode == HttpServletResponse.SC_ACCEPTED) {
			return;
		} else {
			PortalLoggerUtil.log(projectId, "publishSyncConflictInteceptorJars: Publish failed with - " + responseCode + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);
			String errorMessage = "POST to " + requestUrl.toString() + " failed with " + responseCode + ".";
			throw new CustomException(errorMessage, responseCode);
		}
	}
	
	/**
	 * Unpublish SyncConflict interceptor jar(s) from Accounts API
	 * 
	 * @param projectId: project id
	 * @param sessionState: an object of type {@link SessionState}
	 * @param environmentGuid: environment GUID
	 * @throws exception containing the error message, it will be different for different scenarios
	 * @throws CustomException if the response code is anything except 202
	 */
	public void unPublishSyncConflictInterceptorJars(String projectId, SessionState sessionState, String environmentGuid) throws CustomException, org.apache.http.client.ClientProtocolException, IOException {
		StringBuffer requestUrl = getSyncPublishInterceptorJarURL(sessionState, environmentGuid);
		HttpDelete httpRequest = new HttpDelete(requestUrl.toString());

		httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
		httpRequest.addHeader("Accept", "application/json");

		HttpContext context = new BasicHttpContext();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);
		
		int responseCode = httpResponse.getStatusLine().getStatusCode();

		if (responseCode == HttpServletResponse.SC_ACCEPTED) {
			return;
		} else {
			PortalLoggerUtil.log(projectId, "unPublishSyncConflictIntecerptorJars: Unpublish failed with " + responseCode + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);
			String errorMessage = "DELETE on " + requestUrl.toString() + " failed with " + responseCode + ".";
			throw new CustomException(errorMessage, responseCode);
		}
	}
	
	public static StringBuffer getSyncPublishInterceptorJarURL(SessionState sessionState, String environmentGuid) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentGuid).append(
				"/features/sync?name=syncserviceslib");
		return requestUrl;
	}

	/**
	 * Filters out publishable and runnable environments having mbaas features
	 * 
	 * @param environment
	 *            an object of type {@link JSONObject}
	 * @return true, if environment has any of the mbaas features
	 * @throws JSONException
	 */
	public boolean hasMBaaSFeatures(SessionState sessionState, String projectId, JSONObject environment) {

		// name and status_text are read before the try, so an environment missing either one makes
		// getString throw to the caller instead of returning false.
		String environmentName = environment.getString("name");
		String envStatus = environment.getString("status_text");

		// Decommissioned or failed environments are excluded whatever features they have.
		if (envStatus.equals("decommissioned") || envStatus.equals("pending_decommission") || envStatus.equals("provision_failed") || envStatus.equals("deletion_failed")) {
			return false;
		}

		try {

			JSONArray features = environment.getJSONArray("features");

			for (int index = 0; index < features.length(); index++) {

				JSONObject feature = features.getJSONObject(index);

				if (feature.isNull("name") || feature.isNull("status")) {
					continue;
				}

				// Feature names and statuses are lowercased before comparison. A feature counts
				// only if it is one of server, kpns, sync, emm or mftrial and its status is not
				// provision_failed.
				String name = feature.getString("name").toLowerCase();
				String status = feature.getString("status").toLowerCase();

				if ((name.equals(FEATURE_SERVER) || name.equals(FEATURE_MESSAGING) || name.equals(FEATURE_SYNC) || name.equals(FEATURE_EMM) || name.equals(FEATURE_MFTRIAL)) && !status.equals(PROVISION_FAILED)) {
					return true;
				}
			}
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Failed to check if environment " + environmentName + " has MBaaS features provisioned", logger, org.apache.log4j.Level.ERROR, sessionState, e);
			return false;
		}

		return false;
	}

	/**
	 * Returns server response against a post request based on the requestUrl passed as parameter
	 * 
	 * @param accessToken
	 *            a a token containing consumer key,consumer secret,OAuth token,OAuth secret
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @param requestUrl
	 *            should be non-null
	 * 
	 * @return response of the post request
	 * @throws IOException
	 * @throws CustomException
	 */
	public String postResponse(String accessToken, SessionState sessionState, StringBuffer requestUrl) throws IOException, CustomException {

		HttpPost httpRequest = new HttpPost(requestUrl.toString());
		httpRequest.addHeader("Authorization", accessToken);

		HttpContext context = new BasicHttpContext();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);	
		
		int status = httpResponse.getStatusLine().getStatusCode();

		// Only 200 is accepted. A 201 or 202 also throws.
		if (status != HttpServletResponse.SC_OK) {
			throw new CustomException("POST on " + requestUrl.toString() + " failed with " + status, status);
		} else {

			return RestUtil.getContentAsStringSafe(httpResponse);
		}
	}
	
	
	public void exportServerWAR(String projectId, SessionState sessionState, String environmentGuid, String environmentName, 
			ByteArrayOutputStream customLib, HashMap<String, List<String>> serviceNameJARNamesMap, HashMap<String, String> serviceNameToVersionMap,HttpServletResponse httpServletResponse, List<String> servicesTodelete){

		JSONObject payload = new JSONObject();

		// The services array is written only when there are services. Deleted services are added
		// independently of it, so the payload can hold either key, both, or neither.
		if ( !(serviceNameJARNamesMap == null || serviceNameJARNamesMap.isEmpty())) {
		
			JSONArray services = new JSONArray();
			payload.put("services", services);

			for (Map.Entry<String, List<String>> entry : serviceNameJARNamesMap.entrySet()) {
				String serviceName = entry.getKey();
				JSONObject service = new JSONObject();
				services.put(service);
	
				service.put("service_id", serviceName);
				service.put("name", serviceName);
				service.put("description", serviceName);
				service.put(API_VERSION_KEY, serviceNameToVersionMap.get(serviceName));
				
	
				JSONArray jars = new JSONArray();
				service.put("jars", jars);
	
				List<String> jarNames = entry.getValue();
	
				if (jarNames != null) {
					for (String jarName : jarNames) {
						jars.put(jarName);
					}
				}
			}
		}
			if ( !(servicesTodelete == null || servicesTodelete.isEmpty()) ) { 
				JSONArray deletedServices = new JSONArray();
				payload.put("deletedServices", deletedServices);

				// Versioned deletes send {id, api_version} objects. Otherwise bare service names
				// are sent, dropping the version part.
				if (RequestFilter.isOnPremiseSetup() || Boolean.getBoolean("FEATURE_VERSIONED_SERVICES_ENABLED")) {
					for (String nameVersion : servicesTodelete) {
						JSONObject service = new JSONObject();
						//id version
						String[] nameVersionArray = ServicesHelper.splitVersionQualifiedName(nameVersion);
						service.put("id", nameVersionArray[0]);
						service.put(API_VERSION_KEY,nameVersionArray[1]);
						deletedServices.put(service);				
					}					
				}
				
				else {
					for(String service : servicesTodelete){
						String serviceToDelete = ServicesHelper.splitVersionQualifiedName(service)[0];
						deletedServices.put(serviceToDelete);
					}
			}		
		}		

		StringBuffer requestUrl = getServerWarDownloadUrl(sessionState, environmentGuid);
		HttpPost httpRequest = new HttpPost(requestUrl.toString());
		try {
			ServletOutputStream outputStream = httpServletResponse.getOutputStream();

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpRequest.setEntity(entity);
			entity.addPart("json", new StringBody(payload.toString()));
			if (customLib != null) {
				entity.addPart(new FormBodyPart("customlib", new ByteArrayBody(customLib.toByteArray(), "customlib.zip")));
			}
			
			// Unlike the publish calls, this request uses the access token's raw token value
			// rather than the claims token.
			httpRequest.addHeader("X-Kony-Authorization", sessionState.getAccessToken().getToken());
			HttpContext httpContext = new BasicHttpContext();
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext,sessionState);		
			
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			// The upstream status is passed straight to the browser. For errors the body is
			// replaced by a text attachment, so the download yields error.txt instead of a broken
			// WAR.
			httpServletResponse.setStatus(httpStatus);
			
			if (httpStatus != HttpServletResponse.SC_OK) {

				PortalLoggerUtil.log(projectId, "Failed to download the services.war for app " + projectId + " on environment " + environmentName, logger, Level.ERROR, sessionState, null);

				httpServletResponse.setContentType("text/plain");
				httpServletResponse.setHeader("Content-Disposition", "attachment;" + "\tfilename=" + "error.txt");

				if (httpStatus == HttpServletResponse.SC_NOT_FOUND) {
					outputStream.write(("Failed to locate the services.war Details - Post to " + requestUrl + " failed with " + "status code : " + httpStatus).getBytes());
					PortalLoggerUtil.log(projectId, "Failed to locate the services.war Details - Post to " + requestUrl + " failed with " + "status code : " + httpStatus, logger, Level.ERROR, sessionState,
							null);
				} else {
					outputStream.write(("Failed to download services.war. Details - Post to " + requestUrl + " failed with " + "status code : " + httpStatus).getBytes());
					PortalLoggerUtil.log(projectId, "Failed to download services.war. Details - Post to " + requestUrl + " failed with " + "status code : " + httpStatus, logger, Level.ERROR, sessionState,
							null);
				}
			} else {

				httpServletResponse.setContentType("application/zip");
				httpServletResponse.setHeader("Content-Disposition", "attachment;" + "\tfilename=" + "services.war");
				
				outputStream.write(RestUtil.getContentAsBytesSafe(httpResponse));
			}

			outputStream.flush();

		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Failed to export the server WAR on environment: " + environmentName, logger, Level.ERROR, sessionState, e);;
		}
	}
	/**
	 * Constructs the services WAR download URL
	 * 
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @param environmentGuid
	 *            environment GUID
	 * 
	 * @return a StringBuffer object containing the URL
	 */

	public StringBuffer getServerWarDownloadUrl(SessionState sessionState, String environmentGuid) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentGuid).append("/services/").append("download");

		return requestUrl;
	}

	/**
	 * Checks if the environemt is of type 'auto' or 'manual'
	 * 
	 * @param environmentGuid
				: environment GUID
	 * @param httpSession
				: the http session
	 * @return true iif the environment is manual, false for any other type
	 */
	public boolean isManualPublishEnvironment(String environmentGuid, HttpSession httpSession) {

		try {
			// A missing environment guid gives a null JSONObject. The resulting exception is
			// caught here, so the method returns false instead of failing.
			Map<String, JSONObject> envGuidMap = getEnvironments(httpSession, null);

			JSONObject environment = envGuidMap.get(environmentGuid);

			return isManualPublishEnvironment(environment);
		} catch (Exception e) {
			PortalLoggerUtil.log("", "Failed to locate the environment [" + environmentGuid + "]", logger, Level.ERROR, httpSession, e);
		}

		return false;
	}

	/**
	 * Checks if the environemt is of type 'manual'
	 * 
	 * @param environment
	 *            an object of type {@link JSONObject}
	 * @return true iif the environment is manual, false for any other type
	 */
	public boolean isManualPublishEnvironment(JSONObject environment) {

		// isNull covers both a missing key and an explicit JSON null. Either way the environment
		// counts as not manual.
		if (environment.isNull("manual_publish_enabled")) {
			return false;
		}

		boolean isManualPublishEnvironment = environment.getBoolean("manual_publish_enabled");

		return isManualPublishEnvironment;
	}
	
	/**
	 * Generates a dummy service XML for Custom Applications
	 * @param httpSession: The http session
	 * @param serviceName : Name of the service
	 * 
	 */
	private byte[] generateServiceDef(HttpSession httpSession, String serviceName) throws SAXException, IOException, Exception {

		// Dummy application definition object
		Application sampleApplication = new Application();
		sampleApplication.setId(serviceName);
		sampleApplication.setName(serviceName);
		sampleApplication.setDesc("MobileFabric Custom Application");
		sampleApplication.setVersion("1.0");
		
		ByteArrayOutputStream outputStream = ServicesHelper.serialize(sampleApplication, httpSession, serviceName);

		// Return the byte array of the XML
		return outputStream.toByteArray();
	}
	
	/**
	 * Publish a custom application to an environment
	 * 
	 * @param appBinary
	 *            byte array containing the binary for the application
	 * @param applicationName
	 *            name of the application
	 * @param httpSession
	 *            an object of type {@link HttpSession}
	 * @param environmentGuid
	 *            environment GUID
	 * @param projectId
	 *            GUID of the project
	 * @return the GUID of the publish request
	 * @throws Exception 
	 */
	public String publishCustomApplication(byte[] appBinary,String applicationName,HttpSession httpSession, String environmentGuid, String projectId) throws Exception {
		SessionState sessionState=(SessionState) httpSession.getAttribute("sessionStateObj");
		JSONObject payload = new JSONObject();
		
		payload.put("name", applicationName);		
		payload.put("app_id", applicationName);
		payload.put("description", "Custom App [" + applicationName + "]");		
		

		StringBuffer requestUrl = getCustomApplicationPublishOverwriteURL(environmentGuid,sessionState);
		HttpPost httpRequest = new HttpPost(requestUrl.toString());

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart(new FormBodyPart("war", new ByteArrayBody(appBinary, applicationName)));
		
		// The app config is optional. generateCustomAppConfig returns null on failure, and the
		// publish then continues without the appconfig part.
		byte[] appConfig = generateCustomAppConfig(httpSession, applicationName, sessionState);		
		if (appConfig != null) {		
			//Add application configuration
			entity.addPart(new FormBodyPart("appconfig", new ByteArrayBody(appConfig, "appconfig.zip")));
		}
		
		entity.addPart("json", new StringBody(payload.toString()));
		
		httpRequest.setEntity(entity);
		httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
		
		HttpContext context = new BasicHttpContext();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);
		String publishResponse = RestUtil.getContentAsStringSafe(httpResponse);
		
		int responseCode = httpResponse.getStatusLine().getStatusCode();
			
		if (responseCode == HttpServletResponse.SC_ACCEPTED) {
			
			// When present, the Location header wins, and the application guid is its last path
			// segment after any trailing slash is stripped. For example ".../applications/abc/"
			// gives "abc". Otherwise app_guid is read from the JSON body.
			Header locationHeader = httpResponse.getFirstHeader("Location");
			if (locationHeader != null) {
				String applicationUrl = locationHeader.getValue();
				applicationUrl = org.apache.commons.lang.StringUtils.stripEnd(applicationUrl, "/");
				String[] urlTokens = org.apache.commons.lang.StringUtils.split(applicationUrl, "/");
				return urlTokens[urlTokens.length - 1];
			}
			try {
				JSONObject response = new JSONObject(publishResponse);
				String serviceGuid = response.getString("app_guid");
				return serviceGuid;
			} catch (JSONException e) {
				PortalLoggerUtil.log(projectId, "publishCustomApplication: Unable to parse Response of POST Call to " + requestUrl, logger, Level.ERROR, sessionState, e);
				throw new CustomException("Failed to retreive deployed application information", responseCode);
			}
		} else if (responseCode == HttpServletResponse.SC_OK) {
			return null;
		} else {
			PortalLoggerUtil.log(
					projectId,
					"publishCustomApplication: Publish failed with " + responseCode + ". URL - "
							+ requestUrl.toString(), logger, Level.ERROR, sessionState);
			if (responseCode == HttpServletResponse.SC_BAD_REQUEST && publishResponse != null) {
				JSONObject publishResponseJson = new JSONObject(publishResponse);
				String badRequestMessage = null;
				// The 400 error text is taken from "message", then from "Error Message", then
				// falls back to a generic text.
				if (publishResponseJson.has("message")) {
					badRequestMessage = publishResponseJson.getString("message");
				} else if (publishResponseJson.has("Error Message")) {
					badRequestMessage = publishResponseJson.getString("Error Message");
				} else {
					badRequestMessage = "Internal Error occured";
				}
				throw new CustomException(badRequestMessage, HttpServletResponse.SC_BAD_REQUEST);
			} else {
				String errorMessage = "POST to " + requestUrl.toString() + " failed with " + responseCode + ".";
				throw new CustomException(errorMessage, responseCode);
			}
		}
	}
	
	/**
	 * Constructs the Custom Application publish URL for Overwriting
	 * 
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @param environmentGuid
	 *            GUID of the environment
	 * @return a StringBuffer object containing the URL
	 */
	public static StringBuffer getCustomApplicationPublishOverwriteURL(String environmentGuid,SessionState sessionState) {
		StringBuffer requestUrl = new StringBuffer();
		// overwrite=false is always sent, so publishing over an existing application is left to
		// the server to accept or reject.
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentGuid).append("/applications").append("?overwrite=false");

		return requestUrl;
	}
	
	/**
	 * Creates an in-memory service_xml object and writes it to an app config zip
	 * 
	 * @param httpSession
	 *            an object of type {@link HttpSession}
	 * @param projectId
	 *            GUID of the project
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @return the app config zip content, or null if it could not be created
	 */
	public byte[] generateCustomAppConfig(HttpSession httpSession,String projectId,SessionState sessionState){
		
		ZipOutputStream zipStream = null;
		
		try{		
			ByteArrayOutputStream serviceConfigStream = new ByteArrayOutputStream();
			zipStream = new ZipOutputStream(serviceConfigStream);
			// An explicit "services/" directory entry is written before the XML file. The first
			// entry is implicitly closed when the next one is opened.
			zipStream.putNextEntry(new ZipEntry("services/"));
			zipStream.putNextEntry(new ZipEntry("services/" + projectId + ".xml"));
			zipStream.write(generateServiceDef(httpSession,projectId));
			zipStream.closeEntry();
			// The zip must be closed before toByteArray, because close writes the central
			// directory. Without it the bytes would not form a valid zip.
			zipStream.close();
			
			return serviceConfigStream.toByteArray();
			
		}catch(Exception e){
			PortalLoggerUtil.log(projectId, "Failed to create Custom Application Configuration", logger, Level.ERROR, sessionState, e);
			return null;
		}	
	}

	/**
	 * Unpublish Custom Applications from an environment
	 * 
	 * @param sessionState
	 *            an object of type {@link SessionState}
	 * @param environmentGuid
	 *            environment GUID
	 * @param applicationId
	 *            application GUID
	 * @return the GUID of the unpublish request
	 * @throws Exception 
	 */
	public String unpublishCustomApplication(SessionState sessionState, String environmentGuid,String projectId, String applicationId) throws Exception {

		StringBuffer requestUrl = getCustomApplicationUnpublishURL(sessionState, environmentGuid, applicationId);
		
		HttpDelete httpRequest = new HttpDelete(requestUrl.toString());
		httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
		
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);		
		
		int responseCode = httpResponse.getStatusLine().getStatusCode();
	
		// 404 is treated like 200: the application is already gone and there is nothing to poll.
		// Only 202 returns the id for polling.
		if (responseCode == HttpServletResponse.SC_NOT_FOUND) {
			return null;
		} else if (responseCode == HttpServletResponse.SC_ACCEPTED) {
			return applicationId;
		} else if (responseCode == HttpServletResponse.SC_OK) {
			return null;
		} else {
			PortalLoggerUtil.log(projectId, "unpublishCustomApplication: Unpublish failed with " + responseCode + ". URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState);
			String errorMessage = "DELETE on " + requestUrl.toString() + " failed with " + responseCode + ".";
			throw new CustomException(errorMessage, responseCode);
		}
	}
	
	/**
	 * Constructs the application unpublish URL
	 * 
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @param environmentGuid
	 *            GUID of the environment
	 * @param applicationId
	 *            application GUID
	 * @return a StringBuffer object containing the URL
	 */
	public static StringBuffer getCustomApplicationUnpublishURL(SessionState sessionState, String environmentGuid, String applicationId) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("accounts/").append(sessionState.getAccountGuid()).append("/environments/").append(environmentGuid).append("/applications/").append(applicationId);

		return requestUrl;
	}

	
	/**
	 * Checks if all applications have been deployed on runtime
	 * 
	 * @param projectId
	 *            project id
	 * @param applicationId
	 *            application id
	 * @param publishTrackingId
	 *            value of the activity tracking id
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @param environmentGuid
	 *            GUID of the environment
	 * @param isUnpublish
	 *            true if deployment of application unpublish request
	 * @return true if application has been deployed
	 * @throws Exception 
	 */
	public boolean isCustomApplicationDeploymentDone(String projectId, String applicationId, String publishTrackingId, SessionState sessionState, String environmentGuid, boolean isUnpublish)
			throws CustomException, Exception {
		
		String response = null;
		StringBuffer requestUrl = getApplicationStatusURL(applicationId, sessionState, environmentGuid);
		
		try {
		
			HttpResponse httpResponse = ServicesHelper.getHttpResponse(requestUrl.toString(), sessionState.getClaimsToken());
			int status = httpResponse.getStatusLine().getStatusCode();
		
			// 404 means the application no longer exists, which is counted as deployment done.
			// That is the expected end state after an unpublish.
			if (status == HttpServletResponse.SC_NOT_FOUND) {
				return true;
			} else if (status != HttpServletResponse.SC_OK) {
				throw new CustomException("GET on " + requestUrl.toString() + " failed with " + status, status);
			}	
			
			response = RestUtil.getContentAsStringSafe(httpResponse);			
			
            JSONObject responseObj = new JSONObject(response);
            String appStatus = (String) responseObj.get(APPLICATION_STATUS);
            if (appStatus.equals(APPLICATION_DEPLOYED) || appStatus.equals(APPLICATION_REMOVED)) {
            	return true;
            } else if (appStatus.equals(APPLICATION_DEPLOYMENT_PENDING) || appStatus.equals(APPLICATION_REMOVAL_PENDING)) {
            	return false;
            } else {
            	String publishString = isUnpublish ? "Failed to unpublish Mobile Web Client Assets from Runtime. GET on %s returned Status [%s]." : 
            		"Failed to publish Mobile Web Client Assets to Runtime. GET on %s returned Status [%s].";
                throw new CustomException(String.format(publishString, requestUrl.toString(), appStatus), 1);
            }
		} catch (CustomException e) {
			PortalLoggerUtil.log(projectId, e.getMessage(), logger, Level.ERROR, sessionState);						            
            throw e;
        } catch (JSONException e) {
        	PortalLoggerUtil.log(projectId, "isCustomApplicationDeploymentDone: Status check returned 200 but payload is not JSON. URL - " + requestUrl.toString() + ". Payload - " + response, logger, Level.ERROR,
                    sessionState, e);
        	throw e;
        } catch (Exception e) {
        	PortalLoggerUtil.log(projectId, "isCustomApplicationDeploymentDone: Status check failed. URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState, e);
            throw e;
        }
    } 
	
	/**
	 * Constructs publish status URL based on session object
	 * 
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @return a StringBuffer object containing the URL
	 */
	public static StringBuffer getApplicationStatusURL(String applicationId, SessionState sessionState, String environmentGuid) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append(sessionState.getServiceConfiguration().getAccountApiBaseUrl()).append("environments/").append(environmentGuid).append("/applications/").append(applicationId).append("/status");
		return requestUrl;
	}
	
	/**
	 * Constructs publishable URL for feature
	 * 
	 * @param accountsAPIBaseUrl
	 *            accounts api base url
	 * @param environmentGuid
	 *            GUID of the environment
	 * @param featureName
	 *            name of the feature
	 * @return a StringBuffer object containing the URL
	 */
	public static StringBuffer getPublishableAPIUrl(String accountsAPIBaseUrl, String environmentGuid, String featureName) {
		StringBuffer requestUrl = new StringBuffer();
		requestUrl.append(accountsAPIBaseUrl).append("environments/").append(environmentGuid).append("/features/")
				.append(featureName).append("/" + PUBLISHABLE);
		return requestUrl;
	}
	
	/**
	 * Check readiness of the feature for application deployment
	 * 
	 * @param projectId
	 *            project id
	 * @param featureName
	 *            name of the feature
	 * @param publishTrackingId
	 *            value of the activity tracking id
	 * @param sessionState
	 *            a pointer to the SessionState object
	 * @param environmentGuid
	 *            GUID of the environment
	 * @return true if the feature is ready for deployment
	 * @throws Exception 
	 */
	public boolean isFeaturePublishable(String projectId, String featureName, String publishTrackingId, SessionState sessionState, String environmentGuid)
			throws CustomException, Exception {
		
		String response = null;
		StringBuffer requestUrl = getPublishableAPIUrl(sessionState.getServiceConfiguration().getAccountApiBaseUrl(), environmentGuid, featureName);
		
		try {
		
			HttpResponse httpResponse = ServicesHelper.getHttpResponse(requestUrl.toString(), sessionState.getClaimsToken());
			int status = httpResponse.getStatusLine().getStatusCode();
		
			if (status == HttpServletResponse.SC_NOT_FOUND) { //Environment is no longer present.
				throw new CustomException("Environment is no longer present", status);
			} else if (status == 406) { //Server is not publishable
				return false;
			} else if (status != HttpServletResponse.SC_OK) {
				throw new CustomException("GET on " + requestUrl.toString() + " failed with " + status, status);
			}	
			
			response = RestUtil.getContentAsStringSafe(httpResponse);			
			
	        JSONObject responseObj = new JSONObject(response);
	        String featurePublishableState = (String) responseObj.get(PUBLISHABLE);
	        // The publishable flag is compared as the exact strings "True" and "False". Any other
	        // value, including different casing, raises a CustomException with code 1.
	        if (featurePublishableState.equals(PUBLISHABLE_TRUE)) {
	        	return true;
	        } else if (featurePublishableState.equals(PUBLISHABLE_FALSE)) {
	        	return false;
	        } else {
	            throw new CustomException(String.format("Failed to check readiness of the Server. Status [%s].", featurePublishableState), 1);
	        }
		} catch (CustomException e) {
			PortalLoggerUtil.log(projectId, "isFeaturePublishable: Status check failed with " + e.getErrorCode() + ". URL - " + requestUrl.toString() + " Message - " + e.getMessage(), logger, Level.ERROR, sessionState);			            
            throw e;
        } catch (JSONException e) {
        	PortalLoggerUtil.log(projectId, "isFeaturePublishable: Status check returned 200 but payload is not JSON. URL - " + requestUrl.toString() + ". Payload - " + response, logger, Level.ERROR,
                    sessionState, e);
        	throw e;
        } catch (Exception e) {
        	PortalLoggerUtil.log(projectId, "isFeaturePublishable: Status check failed. URL - " + requestUrl.toString(), logger, Level.ERROR, sessionState, e);
            throw e;
        }
    } 

	/**
	 * Turns a CustomException raised during a publish step into a failed OperationResult. A 406 or
	 * 409 status is treated as "feature busy": the result is marked ignorable and a
	 * FeaturePollOperation step is inserted before the current step instead of failing the
	 * publish.
	 */
	public OperationResult<PublishMetadata> handleCustomException(CustomException e, String busyFeature, String failureMessage, PublishOperationContext context) {
		
        // This default message carries the request id, so a user-visible failure can be matched to
        // server logs. Only the 406/409 branch below replaces it.
        OperationResultState resultState = APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", failureMessage, HttpUtil.getRequestId()));	
        
        // 406 and 409 mean the feature is busy with another deployment, so a poll step is inserted
        if (e.getErrorCode() == 406 || e.getErrorCode() == 409) {
        	int currentStep = context.getCurrentStep();
            resultState = APIHelper.getErrorState("Another deployment is in progress in this environment, waiting for readiness of Server..");
            // The step count is decremented so the inserted poll step does not count toward the
            // total. The poll step and its skip flag are then inserted at the same index, which
            // keeps the steps list and the stepsToSkip list aligned.
            context.decrementStepCount();
        	context.setBusyFeature(busyFeature);
        	context.getSteps().add(currentStep, new PublishHelper.Step(FeaturePollOperation.class,  "Waiting for readiness of Server"));
            // This list must grow in step with getSteps(). Otherwise the skip flags shift against
            // the steps that follow the insertion point.
            context.getStepsToSkip().add(currentStep, false);
            resultState.setIgnoreFailure(true);
        } 
        
        OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
        result.setPayload(PublishHelper.getMetadata(false));
        result.setNextStepType("get");
        result.setOperationResultState(resultState);

        return result;
	}

}

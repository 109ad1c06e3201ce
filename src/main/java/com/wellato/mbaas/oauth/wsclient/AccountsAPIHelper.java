/*
 * Calls the account service. It builds endpoint URLs from JVM system properties, runs the OAuth
 * 1.0a request-token and access-token exchange through scribe, and sends signed GET and POST
 * requests for user, account, proxy and ping resources. The usual order is getOAuthService, then
 * getRequestToken_with_Accounts, then getAccessToken_with_Accounts with the verifier, after which
 * the access token signs each scribe resource call. Two instance methods, getAccounts(claimsToken,
 * sessionState) and getEnvironment, skip OAuth instead: they send a plain HttpClient GET that
 * carries a claims token header, and they treat any failure as a null response. The class keeps no
 * state beyond its logger.
 */
package com.wellato.mbaas.oauth.wsclient;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.oauth.entity.UserDetails;
import com.wellato.mbaas.portal.entity.Account;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import flexjson.JSONDeserializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Accounts API Helper 
 */
public class AccountsAPIHelper {

	private static Logger logger = Logger.getLogger(AccountsAPIHelper.class);
	
	/**
	 * Get WhoAmI URL
	 * 
	 * @return URL of the whoami resource
	 */
	public static String getWhoAmIUrl() {
		// Gives the same URL that getUserDetails builds inline: the API base with "whoami"
		// appended.
		return getBaseVersionUrl() + "whoami";
	}
	
	/**
	 * Get Account UI Base URL
	 * 
	 * @return Account UI base URL ending with a slash
	 */
	public static String getBaseUrl() {
		// Reads the UI base URL from a system property and appends a slash when one is missing, so
		// callers can concatenate path segments directly; for example, a value ending in "/ui"
		// becomes one ending in "/ui/".
		String uiBaseUrl = System.getProperty("KONY_ACCOUNT_UI_BASE_URL");
		if(!uiBaseUrl.endsWith(APIHelper.SLASH)) {
			uiBaseUrl = uiBaseUrl + APIHelper.SLASH;
		}
		return uiBaseUrl;
	}
	
	/**
	 * Get Base Version URL
	 * 
	 * @return URL to get Base version URL
	 */
	public static String getBaseVersionUrl() {
		// Applies the same slash rule to the API base URL; every relative path in this class
		// except the ping path and the OAuth paths ("whoami", "users", "accounts/",
		// "environments/") is appended to this value.
		String apiBaseUrl = System.getProperty("KONY_ACCOUNT_API_BASE_URL");
		if(!apiBaseUrl.endsWith(APIHelper.SLASH)) {
			apiBaseUrl = apiBaseUrl + APIHelper.SLASH;
		}
		return apiBaseUrl;
	}
	
	/**
	 * Get Session Manager
	 * 
	 * @return URL of Session Manager 
	 */
	public static String getSessionManagerUrl() {
		// Boolean.getBoolean is true only when the named system property equals "true", ignoring
		// case; an unset property or any other value selects the UI base URL instead of the API
		// base URL.
		boolean useAccountsApiUrl = Boolean.getBoolean("SESSION_MANAGER_ACCTS_API");
		String sessionManagerBaseUrl = null;
		if (useAccountsApiUrl)
			sessionManagerBaseUrl = System
					.getProperty("KONY_ACCOUNT_API_BASE_URL");
		else
			sessionManagerBaseUrl = System.getProperty("KONY_ACCOUNT_UI_BASE_URL");
		if(!sessionManagerBaseUrl.endsWith(APIHelper.SLASH)) {
			sessionManagerBaseUrl = sessionManagerBaseUrl + APIHelper.SLASH;
		}
		return sessionManagerBaseUrl;
	}
	
    /**
     * Get access token from Kony Accounts
     * 
     * @param konyService Kony Service
     * @param requestToken Request Token from Service Provider
     * @param verifier OAuth Verifier
     * @return Access Token from Kony Accounts
     */
    public static Token getAccessToken_with_Accounts(OAuthService konyService, Token requestToken, String verifier) {

        // Fall back to a placeholder verifier when none is passed
        if (verifier == null) verifier="dummy verifier";
        // Exchanges the request token and verifier for an access token at the provider's access
        // token endpoint.
        Token accessToken = konyService.getAccessToken(requestToken, new Verifier(verifier));

        // Throws AssertionError when either the token or the secret of the returned access token
        // equals the request token's, so a returned pair always differs from the request token in
        // both values.
        if (accessToken.getToken().equals(requestToken.getToken())) {
			throw new AssertionError("Kony should have equal accessToken and requestToken now");
		} else if (accessToken.getSecret().equals(requestToken.getSecret())) {
			throw new AssertionError("Kony should have equal accessToken and requestToken now");
		}

        return accessToken;
    }

    /**
     * Get Request Token
     * 
     * @param service: Service Provider
     * @return Request Token from Accounts
     */
    public static Token getRequestToken_with_Accounts(OAuthService service) {
        // Fetches a request token; a null token or a null secret raises AssertionError instead of
        // being returned.
        Token requestToken = service.getRequestToken();
        if (requestToken.getToken() == null) {
        	throw new AssertionError("Request token is null");
        } else if (requestToken.getSecret() == null) {
        	throw new AssertionError("Request token secret is null");
        }

        return requestToken;
    }
    
    /**
     * Get Resource from a URL using Access Token
     * 
     * @param service OAuth Service provider
     * @param accessToken: Access Token
     * @param endpointURL: Url of the resource
     * @return Response from URL
     */
    public static Response getResourceResponseWithAccessToken(OAuthService service, Token accessToken, String endpointURL) {

        logger.debug("Calling URL: " + endpointURL);
        // Builds a GET, signs it with the access token, and sends it. The status code is not
        // checked here, so each caller decides how to treat replies other than 200.
        OAuthRequest request = new OAuthRequest(Verb.GET, endpointURL);
        
        service.signRequest(accessToken, request);
        Response response = request.send();
        
        logger.debug("Response code : " + response.getCode());
        logger.debug("Response body : " + response.getBody());
        
        return response;
    }
    
    
    /**
     * Set the last accessed account of the user
     * 
     * @param service: OAuth Service provider
     * @param accessToken: Access Token
     * @param accountId: Account DSID/Environment GUID
     */
    public static void setLastAccessedAccount(OAuthService service, Token accessToken, String accountId) {
    	logger.debug("In setLastAccessedAccount");
    	
    	if(accountId == null || "".equals(accountId.trim())) { // guard clause to do nothing when account id is not passed
    		return;
    	}
    	
    	// Posts a JSON object such as {"last_selected_account_id":"abc","flag":1} to the users
    	// endpoint under the API base URL.
    	String usersEndPoint = getBaseVersionUrl() + "users";
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("last_selected_account_id", accountId);
    	jsonObject.put("flag", 1);

    	OAuthRequest oauthRequest = new OAuthRequest(Verb.POST, usersEndPoint);
    	oauthRequest.addHeader("Content-Type", "application/json");
    	oauthRequest.addHeader("Accept", "*");
    	oauthRequest.addPayload(jsonObject.toString());
    	
    	// Signing comes after the headers and payload are set, so it runs on the finished request
    	// just before it is sent.
    	service.signRequest(accessToken, oauthRequest);
        Response response = oauthRequest.send();
        
        logger.debug("Response code : " + response.getCode());
        // Any status other than 200 is only logged; the method still returns normally, so callers
        // get no signal that the update failed.
        if(response.getCode() != HttpServletResponse.SC_OK) {
        	// Reading the body can throw, so the first log call is wrapped, and the fallback logs
        	// only the account id and status.
        	try {
        		logger.error("Setting last accessed account for accountId [" + accountId + "] failed with response code: " + response.getCode() + " and response: " + response.getBody());
        	} catch(Exception ex) {
        		logger.error("Setting last accessed account for accountId [" + accountId + "] failed with response code: " + response.getCode());
        	}
        }
    }
    
    /**
     * Builds an OAuth Authorization header value from the request's OAuth parameters, URL-encoding
     * each key and value as UTF-8 and wrapping each value in double quotes.
     */
    public static String getOAuthHeader(OAuthRequest request) throws UnsupportedEncodingException {
    	String oauthHeader = "";
    	
    	Map<String, String> oauthParams = request.getOauthParameters();
		Iterator<?> it = oauthParams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			oauthHeader += URLEncoder.encode(pairs.getKey().toString(), "UTF-8") + "=\""+ URLEncoder.encode(pairs.getValue().toString(), "UTF-8") + "\",";
			// Each entry is removed through the iterator after it is written, which empties the
			// map returned by getOauthParameters.
			it.remove();
		}
		// Drops the trailing comma and adds the scheme prefix; for example, the entries k1=v1 and
		// k2=v2 give OAuth k1="v1",k2="v2". With no parameters the string is empty, and
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		oauthHeader = "OAuth " + oauthHeader.substring(0, oauthHeader.length() - 1);
		
		return oauthHeader;
    }
    
    /**
     * Get OAuth Service
     * 
     * @param consumerKey Consumer Key
     * @param consumerSecret Consumer Secret
     * @param callbackURL Callback URL
     * @return OAuth Service
     */
    public static OAuthService getOAuthService(String consumerKey, String consumerSecret, String callbackURL) {
    	
    	// Builds a scribe OAuth 1.0a service whose endpoints come from the provider class in this
    	// package, using the consumer key, secret and callback the caller passes in.
    	OAuthService konyService = new ServiceBuilder()
                .provider(KonyOAuthApi.class)
                .apiKey(consumerKey)
                .apiSecret(consumerSecret)
                .callback(callbackURL)
                .build();
    	
    	return konyService;
    }
    
    /**
     * Sends a signed GET for the accounts collection and returns the raw response without checking
     * its status.
     */
    public static Response getAccounts(OAuthService service, Token accessToken) {
		
		// URL to get the accounts
		String accountsGetUrl = getBaseVersionUrl() + "accounts/";
		
		Response jsonResponse = getResourceResponseWithAccessToken(service, accessToken, accountsGetUrl);
		
		return jsonResponse;
	}
    
    
    /**
     * Fetches the accounts list using a claims token instead of an OAuth signature. A null from
     * the GET helper, which covers both exceptions and non-200 status, gives an empty list rather
     * than null. Otherwise flexjson deserializes the body as an ArrayList whose elements, under
     * the "values" path, bind to Account.
     */
    public ArrayList<Account> getAccounts(String claimsToken, SessionState sessionState) throws IOException {
		
		// URL to get the accounts
		String accountsGetUrl = AccountsAPIHelper.getBaseVersionUrl() + "accounts/";
		HttpResponse httpResponse = getAccountsAPIGETResponse(accountsGetUrl, claimsToken, sessionState);
		if(httpResponse == null){
			return new ArrayList<Account>();
		}
		String accountsResponseString = RestUtil.getContentAsStringSafe(httpResponse);  
		JSONDeserializer<ArrayList<Account>> accountsDeser = new JSONDeserializer<ArrayList<Account>>();
		ArrayList<Account> accounts = accountsDeser.use(null, ArrayList.class).use("values", Account.class).deserialize(accountsResponseString);
		return accounts;
	}

	/**
	 * Sends a GET with the claims token in a custom authorization header, creating a new
	 * DefaultHttpClient per call and passing sessionState through to RestUtil.httpExecute. It
	 * returns the response only on 200; any other status throws CustomException inside the try
	 * block, where the catch logs it like any other error and returns null.
	 */
	private static HttpResponse getAccountsAPIGETResponse(String accountsGetUrl, String claimsToken, SessionState sessionState) {
	
		try {
		
			HttpGet httpRequest = new HttpGet(accountsGetUrl);
			
			httpRequest.addHeader("X-Kony-Authorization", claimsToken);
			
			HttpContext context = new BasicHttpContext();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, context,sessionState);
		
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != HttpServletResponse.SC_OK) {
				throw new CustomException("GET on " + accountsGetUrl + " failed with " + status, status);
			}
			return httpResponse;
		}
		catch (Exception e) {
			logger.error("Exception occured while making Accoounts API GET Call -"+accountsGetUrl +" " + e.getMessage(),e);
			return null;
		}
	
	}
	
    
    /**
     * Sends a signed GET for the account's proxies with detailed=true, inserting accountGuid into
     * the path as given. A non-200 reply is logged through PortalLoggerUtil with the session, but
     * the response is still returned, so callers must check its code themselves.
     */
    public static Response getProxies(OAuthService service, Token accessToken, String accountGuid, HttpSession httpSession) {
		
		// URL to get the proxies of the account
		String proxiesGetUrl = getBaseVersionUrl() + "accounts/" + accountGuid + "/proxies?detailed=true";
		
		Response jsonResponse = getResourceResponseWithAccessToken(service, accessToken, proxiesGetUrl);
		
		// Handle error response
		if (jsonResponse.getCode() != HttpServletResponse.SC_OK) {
			PortalLoggerUtil.log("", "GET call to " + proxiesGetUrl + " failed with " + jsonResponse.getCode() + ". Details - " + jsonResponse.getBody(), logger, Level.ERROR, httpSession);
		}
		
		return jsonResponse;
	}
    
    /**
     * Pings the session manager with a signed GET, using the base URL chosen by
     * getSessionManagerUrl, and returns the response unchecked.
     */
    public static Response ping(OAuthService service, Token accessToken) {
		
		// URL of the session manager ping
		String pingEndpoint = getSessionManagerUrl() + "ping";
		
		Response jsoResponse = getResourceResponseWithAccessToken(service, accessToken, pingEndpoint);
		
		return jsoResponse;
	}
    
    /**
     * Get user details using Access Token
     * 
     * @param konyService konyOAuthService
     * @param accessToken: Access Token
     * @return UserDetails: Object containing user details
     */
    public static UserDetails getUserDetails(OAuthService konyService, Token accessToken) {
    	
    	String validateAccessTokenEndPointUrl = getBaseVersionUrl() + "whoami";
    	logger.debug("--------Validating Access Token----------------" );

    	// This signed GET also serves as the access token check, because its status code is never
    	// read and only the body is used.
    	Response response = getResourceResponseWithAccessToken(konyService, accessToken, validateAccessTokenEndPointUrl);
    	
    	ObjectMapper mapper = new ObjectMapper();
    	UserDetails user = null;
		// Jackson binds the body into UserDetails. Any parse, mapping or IO error is logged and
		// leaves user null. An error reply whose body is still a JSON object binds with its
		// unknown keys ignored, which yields a UserDetails with unset fields rather than null.
		try {
			user = mapper.readValue(response.getBody(), UserDetails.class);
		} catch (JsonParseException jpe) {
			logger.error(jpe.getMessage());
		} catch (JsonMappingException jme) {
			logger.error(jme.getMessage());
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
		}
		
		return user;
    }
    
    /**
     * Fetches one environment by GUID through the claims-token GET helper; any failure there
     * returns null. Otherwise the body is parsed as a JSON object, and org.json throws if it is
     * not one.
     */
    public JSONObject getEnvironment(String claimsToken, String environmentGuid, SessionState sessionState) throws IOException {
		
		// URL to get the environment
		String environmentUrl = getBaseVersionUrl() + "environments/" + environmentGuid ;
		HttpResponse response = getAccountsAPIGETResponse(environmentUrl, claimsToken, sessionState);
		if(response == null){
			return null;
		}
		String responseContents = RestUtil.getContentAsStringSafe(response);
		return new JSONObject(responseContents);
	}
}

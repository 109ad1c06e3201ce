/*
 * Ends a console user's login. The POST handler reads the session state and the OAuth access token
 * from the HTTP session, builds the session manager's logout URL with single log-out enabled, and
 * calls it. Outside on-premise setups it makes two signed logout calls in order: first with the
 * consumer credentials kept in the session, then with those carried in the oauth cookie.
 * On-premise, a single post goes through the helper instance. Whether or not these calls succeed,
 * the token attributes are removed and the session is invalidated. The response is an empty JSON
 * object with 200 on success or 400 after any exception.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.filter.RequestFilter;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller is responsible to clear the session.
 */
@Controller
@RequestMapping(value = "/logout")
public class LogoutController {

	private static Logger logger = Logger
			.getLogger(LogoutController.class);
	/**
	 * Used only on the on-premise path of logout.
	 */
	private AccountsAPIHelper accountsAPIHelper=new AccountsAPIHelper();
	/**
	 * Injected by Spring and resolved to the session of the request being handled; logout
	 * invalidates it.
	 */
	@Autowired
	private HttpSession httpSession;

	/**
	 * method invalidate the session.
	 *
	 * @return ResponseEntity<String>
	 */
	@RequestMapping(method = RequestMethod.POST, headers = "Accept=application/json")
	public @ResponseBody
	ResponseEntity<String> logout(HttpServletRequest httpServletRequest) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		try {
			// Falls back to building the state from the request when the session holds none; the
			// state is used only by the on-premise post.
			SessionState sessionState = (SessionState) httpSession.getAttribute("sessionStateObj");
			if(sessionState==null){
				sessionState = ServicesHelper.fillSessionState(httpServletRequest);
			}
			// The base URL is used as a plain prefix, so a base of s/ gives s/logout?slo=true.
			String sessionManagerBaseUrl =com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getSessionManagerUrl();
			StringBuffer logoutUrl=new StringBuffer(sessionManagerBaseUrl
					+ "logout?slo=true");

			Token accessToken = (Token) httpSession.getAttribute("oauth_token");
			
			if (! RequestFilter.isOnPremiseSetup())  {
			
				// A failed first logout throws, so the cookie-based logout is skipped and the
				// handler answers 400.
				logoutAccountsWithPortalConsumer(accessToken, logoutUrl.toString());
				logoutAccountsWithAccountsConsumer(httpServletRequest, logoutUrl.toString());
			
			} else {
				// A session without an oauth_token makes getToken throw, which also ends in the
				// 400 response.
				accountsAPIHelper.postResponse(accessToken.getToken(), sessionState,logoutUrl);
			}
		} catch (Exception e) {
			logger.error(
					"Exception while invalidating the session : ", e);
			return new ResponseEntity<String>("{}", responseHeaders,
					HttpStatus.BAD_REQUEST);
		} finally {
			// the console's session ends even when the accounts service refuses the logout
			httpSession.removeAttribute("accounts_token");
			httpSession.removeAttribute("request_token");
			httpSession.invalidate();
		}

		// Reached only when no exception occurred; the finally block has already invalidated the
		// session by then.
		return new ResponseEntity<String>("{}", responseHeaders, HttpStatus.OK);
	}
	
	/**
	 * Returns without a call when the session has no consumer key. Otherwise it signs the request
	 * with the session's consumer secret, redirect URL and access token. Any status other than 200
	 * becomes a CustomException carrying that code.
	 */
	private void logoutAccountsWithPortalConsumer(Token accessToken, String logoutUrl) throws ClientProtocolException, IOException, CustomException  {
		
		String consumerKey = (String) httpSession.getAttribute("CONSUMER_KEY");
		if (StringUtils.isEmpty(consumerKey)) {
			logger.info("logoutAccountsWithPortalConsumer: ConsumerKey is not set in HTTP session [" + httpSession.getId() + "]");
			return;
		}
		
		OAuthService konyService = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getOAuthService(consumerKey, (String) httpSession.getAttribute("CONSUMER_SECRET"), (String) httpSession.getAttribute("redirect_url"));
		
        Response response = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getResourceResponseWithAccessToken(konyService, accessToken, logoutUrl);
        
        if (response.getCode() !=  HttpStatus.OK.value())  {
            throw new CustomException("POST on " + logoutUrl + " failed with " + response.getCode(), response.getCode());
        }
	}
	
	private void logoutAccountsWithAccountsConsumer(HttpServletRequest httpServletRequest, String logoutUrl) throws ClientProtocolException, IOException, CustomException  {
		
		// Having no cookies, or no cookie named oauth, means there is nothing to log out, so the
		// method returns without a call.
		Cookie[] cookies = httpServletRequest.getCookies();
		if (cookies == null) {
			logger.info("logoutAccountsWithAccountsConsumer: No cookies found");
			return;
		}
		
		String encodedOauthCookie = null;
		// Only the first cookie named oauth is used.
		for(Cookie cookie: cookies) {
			if ("oauth".equals(cookie.getName()))  {
				encodedOauthCookie = cookie.getValue();
				break;
			}
		}
		
		if (encodedOauthCookie == null) {
			logger.info("logoutAccountsWithAccountsConsumer: OAuth cookie not found");
			return;
		}
		
		// The single-argument decode uses the platform's default charset. The decoded text must be
		// a JSON object with all four keys, since getString throws on a missing one and logout
		// then answers 400.
		String value = URLDecoder.decode(encodedOauthCookie);
		JSONObject cookie = new JSONObject(value);
		
		String consumerKey = cookie.getString("consumer_key");
		String consumerSecret = cookie.getString("consumer_secret");
		String oauthToken = cookie.getString("oauth_token");
		String oauthSecret = cookie.getString("oauth_token_secret");
		
		OAuthService konyService = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getOAuthService(consumerKey, consumerSecret, (String) httpSession.getAttribute("redirect_url"));
		// The token pair is taken from the cookie, independently of the token held in the session.
		Token accessToken = new Token(oauthToken, oauthSecret);
		
        Response response = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getResourceResponseWithAccessToken(konyService, accessToken, logoutUrl);
        
        // Same rule as the portal-consumer call: any status other than 200 throws with that code.
        if (response.getCode() !=  HttpStatus.OK.value())  {
            throw new CustomException("POST on " + logoutUrl + " failed with " + response.getCode(), response.getCode());
        }
	}

}

/*
 * Keeps the caller's sessions alive by pinging a session manager on PUT /ping. In a cloud setup it
 * pings twice through the portal helper, first with the portal consumer and then with the accounts
 * consumer. On-premise it posts to the session manager's "ping" URL using the session's OAuth
 * token and a session state. The reply body is always "{}"; the status is 200 only when both ping
 * flags end up true, and 500 otherwise or when anything throws.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.scribe.model.Token;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller that pings the session manager to keep the sessions alive.
 * 
 */
@Controller
@RequestMapping("/ping")
public class PingController {

	/**
	 * Shared by all requests; passed to PortalLoggerUtil so failures are logged under this class.
	 */
	private static final Logger logger =  Logger.getLogger(PingController.class);
	
	private AccountsAPIHelper accountsAPIHelper;

	public PingController() {
		
		accountsAPIHelper = new AccountsAPIHelper();
	}

	@RequestMapping(method = RequestMethod.PUT, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<String> ping(@RequestParam(value="target", required = false, defaultValue="self") String target, final HttpSession httpSession,
			final HttpServletRequest httpServletRequest) {
		
		// Both flags start false so the catch block's log shows how far the pings got; if the
		// accounts ping throws, the log reads portal [true], accounts [false].
		boolean portalPingSuccess = false, accountsPingSuccess = false;
		
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		try {
			
			if (!RequestFilter.isOnPremiseSetup()) {
			
				// The two pings run in sequence, and a false result from the first does not stop
				// the second.
				portalPingSuccess = accountsAPIHelper.pingSessionManagerWithPortalConsumer(httpServletRequest);
			
				accountsPingSuccess = accountsAPIHelper.pingSessionManagerWithAccountsConsumer(httpServletRequest);
				
			} else {
				
				SessionState sessionState = (SessionState) httpSession.getAttribute("sessionStateObj");
				
				if (sessionState == null) {
					// Build the session state from the request when it is not in the session yet.
					sessionState = ServicesHelper.fillSessionState(httpServletRequest);
				}
				
				// In on-premise setup, the ping request towards session manager goes to auth apis.
				
				Token accessToken = (Token) httpSession.getAttribute("oauth_token");
				
				// This is the oauth wsclient AccountsAPIHelper, a different class from the field's
				// type, which is why it is fully qualified.
				String sessionManagerURL = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getSessionManagerUrl();
				
				StringBuffer stringBuffer = new StringBuffer(sessionManagerURL);
				// "ping" is appended with no separator, so the configured session manager URL
				// supplies any trailing slash the path needs.
				stringBuffer = stringBuffer.append("ping");
				
				// If the "oauth_token" attribute is absent, accessToken is null and getToken
				// throws, which the catch below turns into a 500. No result from postResponse is
				// checked, so returning without an exception counts as success.
				accountsAPIHelper.postResponse(accessToken.getToken(), sessionState, stringBuffer);
				
				// Set both as true
				portalPingSuccess = accountsPingSuccess = true;
			}
			
			if(portalPingSuccess && accountsPingSuccess) {
				return new ResponseEntity("{}", responseHeaders, HttpStatus.OK);
			} else {
				return new ResponseEntity("{}", responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
			}
			
		} catch (Exception exception) {
		
			// The empty first argument is the identifier slot that the other controllers fill with
			// a project or service id.
			PortalLoggerUtil.log("", "Exception while pinging Accounts. Portal Consumer ["+portalPingSuccess+"] , Accounts Consumer ["+accountsPingSuccess+"]", logger, Level.ERROR, httpSession, exception);
			
			return new ResponseEntity("{}", responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}

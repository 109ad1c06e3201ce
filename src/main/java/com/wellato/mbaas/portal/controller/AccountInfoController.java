/*
 * Answers a JSON GET with the caller's workspace context, built from the session and, when the
 * proxy feature is on, enriched with proxy settings. If the PROXY_FEATURE system property holds a
 * non-blank value that does not parse as true, the context is returned at once. Otherwise the
 * session's OAuth consumer credentials, access token and account guid drive a proxy lookup. The
 * first proxy returned is mapped into a Proxy, which is stored in the session as "proxy_config". A
 * non-200 lookup gives 400 with an empty context and leaves the session unchanged.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.mbaas.portal.entity.WorkspaceContext;
import com.wellato.mbaas.portal.helper.AuthTokenHelper;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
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

@Controller
@RequestMapping(value = "/accountInfo", method = RequestMethod.GET, headers = "Accept=application/json")
public class AccountInfoController {

	@Autowired
	private AuthTokenHelper authTokenHelper;
	/**
	 * Built directly per controller instance rather than injected, unlike authTokenHelper.
	 */
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
	/**
	 * To get the account information containing details like workspace and
	 * tenant
	 *
	 * @param httpSession
	 *            configured
	 * @return WorkspaceContext
	 */
	@RequestMapping(method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<WorkspaceContext> getAccountInfo(HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		WorkspaceContext workspaceConetxt = accountsAPIHelper.populateWorkspaceContext(httpSession);
		String proxyFeatureEnabled = System.getProperty("PROXY_FEATURE");
		// An unset or blank property counts as enabled; for example "false" or "off" disables the
		// feature, while "true" or no property goes on to the proxy lookup.
		if(StringUtils.isNotBlank(proxyFeatureEnabled) && !Boolean.parseBoolean(proxyFeatureEnabled)) {
			return new ResponseEntity<WorkspaceContext>(workspaceConetxt, responseHeaders, HttpStatus.OK);
		}
		// Uses the wsclient AccountsAPIHelper, not the field's class; the session must already
		// hold CONSUMER_KEY, CONSUMER_SECRET and redirect_url.
		OAuthService konyService = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getOAuthService(
				(String) httpSession.getAttribute("CONSUMER_KEY"),
				(String) httpSession.getAttribute("CONSUMER_SECRET"),
				(String) httpSession.getAttribute("redirect_url"));

		Token accessToken = (Token) httpSession.getAttribute("oauth_token");
    String accountGuid = (String) httpSession.getAttribute("account_guid");
		Response proxyResponse = com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper.getProxies(konyService, accessToken,
				accountGuid, httpSession);
		// Stays empty when no proxy is returned, yet is still stored in the session below.
		Proxy proxy = new Proxy();

		// A 200 with a blank body or an empty array skips mapping: an empty Proxy is saved and
		// proxyConfigured is left unset.
		if (proxyResponse.getCode() == 200 && StringUtils.isNotBlank(proxyResponse.getBody())) {
			JSONArray proxiesJSONArray = new JSONArray(proxyResponse.getBody());
			if (proxiesJSONArray.length() > 0) {
				String host = null;
				String userName = null;
				String password = null;
				String ntlmDomain = null;
				int port = 80;

				// Only the first proxy entry is used; any others are ignored.
				JSONObject proxyJson = (JSONObject) proxiesJSONArray.get(0);

				String type = proxyJson.isNull("type") ? null : proxyJson.getString("type");
				// Host and port are read only for these three types; an unknown or null type still
				// marks details available, with a null host and port 80.
				if ("NoAuthentication".equalsIgnoreCase(type)
						|| "BasicAuthentication".equalsIgnoreCase(type)
						|| "NtlmAuthentication".equalsIgnoreCase(type)) {
					host = proxyJson.isNull("host") ? null : proxyJson.getString("host");
					port = proxyJson.isNull("port") ? port : proxyJson.getInt("port");
				}

				if ("BasicAuthentication".equalsIgnoreCase(type)
						|| "NtlmAuthentication".equalsIgnoreCase(type)) {
					userName = proxyJson.isNull("username") ? null : proxyJson.getString("username");
					password = proxyJson.isNull("password") ? null : proxyJson.getString("password");
				}

				// Only the NTLM type carries a domain.
				if ("NtlmAuthentication".equalsIgnoreCase(type)) {
					ntlmDomain = proxyJson.isNull("domain") ? null
							: proxyJson.getString("domain");
				}

				proxy.setProxyDetailsAvailable(true);
				proxy.setAuthentication(type);
				proxy.setHost(host);
				proxy.setPort(port);
				proxy.setUsername(userName);
				proxy.setPassword(password);
				proxy.setNtlmdomain(ntlmDomain);
				workspaceConetxt.setProxyConfigured(true);
			}
		} else if (proxyResponse.getCode() != 200) {
			// Any non-200 status returns before the session write.
			return new ResponseEntity<WorkspaceContext>(new WorkspaceContext(), responseHeaders, HttpStatus.BAD_REQUEST);
		}
		httpSession.setAttribute("proxy_config", proxy);
		workspaceConetxt.setProxyFeatureEnabled(true);

		return new ResponseEntity<WorkspaceContext>(workspaceConetxt, responseHeaders, HttpStatus.OK);

	}
}

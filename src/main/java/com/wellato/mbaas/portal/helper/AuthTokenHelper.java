/*
 * A Spring component that gets the accounts auth token configuration for a user. It passes the
 * user id, the whoami header and the HTTP session to the injected AuthTokenService, with debug
 * logging before and after the call.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.portal.entity.AuthTokenConfiguration;
import com.wellato.mbaas.portal.wsclient.AuthTokenService;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthTokenHelper {

	private static Logger log = Logger.getLogger(AuthTokenHelper.class);

	/**
	 * Spring injects this service, and the helper returns its result unchanged.
	 */
	@Autowired
	private AuthTokenService authTokenService;

	public AuthTokenConfiguration getAccountsAuthToken(String userid, String whoamiHeader, HttpSession httpSession) {
		log.debug("START AuthTokenHelper :::: AuthTokenConfiguration getAccountsAuthToken() ::::");

		AuthTokenConfiguration ClaimsToken = authTokenService.getAccountsAuthToken(userid, whoamiHeader, httpSession);

		log.debug("END AuthTokenHelper :::: AuthTokenConfiguration getAccountsAuthToken() ::::");
		return ClaimsToken;
	}

}

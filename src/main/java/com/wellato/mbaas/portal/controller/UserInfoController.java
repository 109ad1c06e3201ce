/*
 * Serves GET /userInfo by returning, as JSON with status 200, the account details that
 * UserInfoHandler builds from the current HTTP session. Nothing is caught here, so an IOException
 * from the handler propagates to Spring's exception handling.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.portal.entity.UserInfoResponse;
import com.wellato.mbaas.portal.handler.UserInfoHandler;

import java.io.IOException;

import javax.servlet.http.HttpSession;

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
@RequestMapping("/userInfo")
public class UserInfoController {

	/**
	 * Injected by Spring; all lookup logic lives in the handler.
	 */
	@Autowired
	UserInfoHandler userInfoHandler;
	
	@RequestMapping(method = RequestMethod.GET, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<UserInfoResponse> getallaccountsDetails(final HttpSession httpSession) throws IOException {
				
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
					
		// Whatever the handler returns, including null, is sent with status 200.
		UserInfoResponse response = userInfoHandler.getAllAccountDetails(httpSession);
		
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}
}

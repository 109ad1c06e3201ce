/*
 * Exposes publish and unpublish of an app to an environment as a REST flow, translating each call
 * into PublishController methods. A POST to /publish or /unpublish starts the operation. The reply
 * carries a self link that ends with the publish id, and the client repeats PUT on that link until
 * the response says there is no next step. The PUT handlers recover the project id from a context
 * kept in the HTTP session under the publish id, so start and continue calls must share one
 * session. Every handler turns exceptions into publishController's error response and then passes
 * the result through getResponse, which chooses the HTTP status and builds the link.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishAPIResponse;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.entity.PublishOperationResponse;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller responsible for all Publish related operations for the application.
 * Exposed as RESTful APIs.
 * 
 */

@Controller
@RequestMapping("/api/v1/environments/{env_guid}")
public class PublishAPIController {
	
	/**
	 * Injected by Spring; it performs the actual publish and unpublish steps and builds error
	 * responses.
	 */
	@Autowired(required=true)
	private PublishController publishController;
	
	/**
	 * Injected by Spring; it is used only to fetch the consolidated profile sent with a publish
	 * start.
	 */
	@Autowired(required=true)
	private ConfigurationProfileController configurationProfileController;
	
	private static Logger logger =  Logger.getLogger(PublishAPIController.class);
	
	/**
	 * Used only to look up the PublishOperationContext stored in the session for a publish id.
	 */
	private AuthAPIHelper authAPIHelper;
	
	public PublishAPIController () {
		authAPIHelper = new AuthAPIHelper();
	}

	/**
	 * Starts a publish. The app's consolidated profile is fetched first and handed to
	 * PublishController as a string.
	 */
	@RequestMapping(value="/publish", method = RequestMethod.POST )
	public @ResponseBody ResponseEntity<PublishAPIResponse> publishToEnvironment(@PathVariable("env_guid") String environmentGuid, @RequestParam("app_id") String projectId, @RequestParam(value="action", defaultValue="start") String action, final HttpSession httpSession, final HttpServletRequest httpServletRequest) {
		
		ResponseEntity<PublishOperationResponse> controllerResponse = null;
		
		try {
			
			// Only the exact action "release_lock" yields forceStart "true"; the default "start"
			// and any other value yield "false".
			String forceStart = "release_lock".equals(action) ? Boolean.toString(true) : Boolean.toString(false);
			
			// Publishing through this API always passes "false", so the profile is only forwarded
			// and not saved.
			String saveProfile = Boolean.toString(false);
			
			ResponseEntity<OperationResult<String>> appProfileResponse = configurationProfileController.fetchConsolidatedProfile(projectId, environmentGuid, httpSession);
			
			// A missing body or payload here throws, and the catch below converts it into an error
			// response.
			String profileString = appProfileResponse.getBody().getPayload();

			controllerResponse = publishController.publishToEnvironment(projectId, null, profileString, environmentGuid, forceStart, saveProfile, httpSession, httpServletRequest);
			
		} catch (Exception exception) {
			
			PortalLoggerUtil.log(projectId, "Failed to publish Application", logger, Level.ERROR, httpSession, exception);
			
			// The error response still goes through getResponse, so its nextStep and status flags
			// decide the HTTP status.
			controllerResponse = publishController.getErrorResponse(null, "Failed to publish the application.", false);
		}
		
		// Passing false gives an initial status of 201 and a self link built from the request URL
		// plus the new publish id.
		return getResponse(httpServletRequest, controllerResponse, false);
	}
	
	/**
	 * Advances or cancels a publish already started, identified by publish_id.
	 */
	@RequestMapping(value="/publish/{publish_id}", method = RequestMethod.PUT )
	public @ResponseBody ResponseEntity<PublishAPIResponse> publishToEnvironmentContinue(@PathVariable("env_guid") String environmentGuid, @PathVariable("publish_id") String publishId, @RequestParam(value="action", defaultValue="continue") String action, final HttpSession httpSession, final HttpServletRequest httpServletRequest) {
		
		ResponseEntity<PublishOperationResponse> controllerResponse = null;
		
		// This lookup sits outside the try, so if it throws or returns null for an unknown publish
		// id, the exception leaves the handler instead of becoming an error response.
		PublishOperationContext context = authAPIHelper.getContextFromSession(httpSession, publishId);
		
		String projectId = context.getProjectId();
		
		try {
			
			// Only the exact string "cancel" cancels; the default "continue" and any other value
			// resume.
			boolean cancelFlag = "cancel".equals(action);
			
			controllerResponse = publishController.publishToEnvironmentResume(projectId, environmentGuid, httpSession, publishId, cancelFlag, null, httpServletRequest);
			
		} catch (Exception exception) {
			
			PortalLoggerUtil.log(projectId, "Failed to continue publish of Application", logger, Level.ERROR, httpSession, exception);
			
			controllerResponse = publishController.getErrorResponse(null, "Failed to continue publish of the application", false);
		}
		
		// Passing true gives an initial status of 200 and uses the request URL, which already ends
		// with the publish id, as the self link.
		return getResponse(httpServletRequest, controllerResponse, true);
	}
	
	/**
	 * Starts an unpublish. It uses the same release_lock mapping as publish but sends no profile.
	 */
	@RequestMapping(value="/unpublish", method = RequestMethod.POST )
	public @ResponseBody ResponseEntity<PublishAPIResponse> unpublishFromEnvironment(@PathVariable("env_guid") String environmentGuid, @RequestParam("app_id") String projectId, @RequestParam(value="action", defaultValue="start") String action, final HttpSession httpSession, final HttpServletRequest httpServletRequest) {
		
		ResponseEntity<PublishOperationResponse> controllerResponse = null;
		
		try {
			
			String forceStart = "release_lock".equals(action) ? Boolean.toString(true) : Boolean.toString(false);
			
			controllerResponse = publishController.unpublishFromEnvironment(projectId, null, environmentGuid, forceStart, httpSession, httpServletRequest);
			
		} catch (Exception exception) {
			
			PortalLoggerUtil.log(projectId, "Failed to unpublish Application", logger, Level.ERROR, httpSession, exception);
			
			controllerResponse = publishController.getErrorResponse(null, "Failed to unpublish the application.", false);
		}
		
		return getResponse(httpServletRequest, controllerResponse, false);
	}
	
	/**
	 * Advances or cancels an unpublish in progress; the project id comes from the session context,
	 * as it does for publish.
	 */
	@RequestMapping(value="/unpublish/{publish_id}", method = RequestMethod.PUT )
	public @ResponseBody ResponseEntity<PublishAPIResponse> unpublishFromEnvironmentContinue(@PathVariable("env_guid") String environmentGuid, @PathVariable("publish_id") String publishId, @RequestParam(value="action", defaultValue="continue") String action, final HttpSession httpSession, final HttpServletRequest httpServletRequest) {
		
		ResponseEntity<PublishOperationResponse> controllerResponse = null;
		
		PublishOperationContext context = authAPIHelper.getContextFromSession(httpSession, publishId);
		
		String projectId = context.getProjectId();
		
		try {
			
			boolean cancelFlag = "cancel".equals(action);
			
			controllerResponse = publishController.unpublishFromEnvironmentResume(projectId, environmentGuid, httpSession, publishId, cancelFlag, null, httpServletRequest);	
			
		} catch (Exception exception) {
			
			PortalLoggerUtil.log(projectId, "Failed to continue unpublish of Application", logger, Level.ERROR, httpSession, exception);
			
			controllerResponse = publishController.getErrorResponse(null, "Failed to continue unpublish of the application", false);
		}
		
		return getResponse(httpServletRequest, controllerResponse, true);
	}
	
	/**
	 * Builds the status from the step state. A start that has more steps answers 201 and a
	 * continue answers 200. On the final step the session is dropped, and the status becomes 200
	 * if the step succeeded or 500 if it failed. For example, a PUT whose response has nextStep
	 * false and status false returns 500.
	 */
	private ResponseEntity<PublishAPIResponse> getResponse(final HttpServletRequest httpServletRequest, ResponseEntity<PublishOperationResponse> controllerResponse, boolean continueFlag) {
		
		PublishOperationResponse controllerResponseObj = controllerResponse.getBody();
		
		HttpStatus httpStatus = continueFlag ? HttpStatus.OK :HttpStatus.CREATED;
	
		if (!controllerResponseObj.getNextStep()) {
		
			// If this is the final step of publish process. Then set HTTP status according to success or failure as provided in previous response and invalidate the session.
			
			httpServletRequest.getSession().invalidate();

			if (controllerResponseObj.getStatus()) {
				
				httpStatus = HttpStatus.OK;
			} 
			else {
				
				httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
			}
		}

		// The link is computed after invalidation because it depends only on the request URL and
		// the response body.
		String selfLinkUrl = getSelfLinkURL(httpServletRequest, controllerResponse, continueFlag);
		
		// The API response wraps the PublishController body together with the self link.
		PublishAPIResponse apiResponseObj = new PublishAPIResponse(selfLinkUrl, controllerResponseObj);
		
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		return new ResponseEntity(apiResponseObj, responseHeaders, httpStatus);
	}
	
	/**
	 * For a start call, any trailing slashes are stripped before "/" and the publish id are
	 * appended. For example, a request URL ending in ".../e1/publish/" with publish id p9 becomes
	 * ".../e1/publish/p9". getRequestURL leaves out the query string, so app_id and action never
	 * appear in the link.
	 */
	private String getSelfLinkURL(final HttpServletRequest httpServletRequest, ResponseEntity<PublishOperationResponse> controllerResponse, boolean continueFlag) {
		
		String requestUrl = httpServletRequest.getRequestURL().toString();
		
		StringBuffer selfLinkUrlBuffer = new StringBuffer();
		
		if (!continueFlag) {
			
			requestUrl = StringUtils.stripEnd(requestUrl, "/");
			
			selfLinkUrlBuffer = selfLinkUrlBuffer.append(requestUrl).append("/").append(controllerResponse.getBody().getPublishId());
			
			requestUrl = selfLinkUrlBuffer.toString();
		}

		// For continue calls the request URL is returned unchanged.
		return requestUrl;
	}
}

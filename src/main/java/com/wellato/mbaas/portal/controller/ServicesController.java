/*
 * Session-scoped endpoints under /projects/{app_id}/services that list an app's services, fetch
 * one service's details and fetch an operation's parameters, all through the WaasAPIHelper and
 * ServicesHelper helpers. Each handler reports failure inside the OperationResult body, with
 * success false and a message, while the HTTP status stays 200. Because of session scope, each
 * HTTP session gets its own controller instance and its own helper objects.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.ServiceOperation;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointDeserializer;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.Scope;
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
 * Services management Web Service End.
 * 
 */
@Controller
@Scope("session")
@RequestMapping("/projects/{app_id}/services")
public class ServicesController{
	private static Logger logger = Logger.getLogger(ServicesController.class);
	private ServicesHelper servicesHelper;
	private WaasAPIHelper waasAPIHelper;

	/**
	 * The helpers are created per controller instance, which under session scope means per user
	 * session.
	 */
	public ServicesController() {
		servicesHelper = new ServicesHelper();
		waasAPIHelper = new WaasAPIHelper();
	}

	/**
	 * Merges the integration, orchestration and object service lists into one JSON array string.
	 */
	@RequestMapping(method = RequestMethod.GET, headers = "Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> getServices(
			@PathVariable("app_id") String appId,
			@RequestParam(value = "serviceTypes", required = false) String serviceTypes,
			final HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = null;
		OperationResultState state = new OperationResultState();

		String workspaceId = (String) httpSession
				.getAttribute("workspaceId");
		SessionState sessionState = ServicesHelper
				.fillSessionState(httpSession);

		// With serviceTypes missing or blank, all three kinds are included. Otherwise a kind is
		// kept only if its exact token appears, so "integration,objectSvc" drops orchestration.
		// Tokens are neither trimmed nor case-folded, so "integration, objectSvc" also drops
		// object services.
		boolean includeIntegrationServices = true;
		boolean includeOrchestrationServices = true;
		boolean includeObjectServices = true;
		// If servicesTypes parameter values suggest to retrieve only particular 
		//service(s), then do it!
		if (StringUtils.isNotBlank(serviceTypes)) {
			List<String> svcTypes = Arrays.asList(serviceTypes.split(","));
			if (!svcTypes.contains("integration")) {
				includeIntegrationServices = false;
			}
			if (!svcTypes.contains("orchestration")) {
				includeOrchestrationServices = false;
			}
			if (!svcTypes.contains("objectSvc")) {
				includeObjectServices = false;
			}
		}

		try {
			JSONArray servicesList = new JSONArray();

			if (includeIntegrationServices) {
				JSONArray integSvcList = waasAPIHelper.getServices(sessionState,
						appId, "integration");
				// The integration list replaces the empty array, and later kinds are appended into
				// that same array object.
				servicesList = integSvcList;
			}

			if (includeOrchestrationServices) {
				JSONArray orchSvcList = waasAPIHelper.getServices(sessionState,
						appId, "orchestration");
				for (int i = 0; i < orchSvcList.length(); i++) {
					servicesList.put(orchSvcList.get(i));
				}
			}
			// Object services are fetched only on-premise or when the
			// object service feature is enabled.
			if (includeObjectServices) {
				// If object services are requested but neither condition holds, they are left out
				// with no error.
				if (RequestFilter.isOnPremiseSetup() ||
						ServicesHelper.isObjectServiceFeatureEnabled()) {
					JSONArray objectSvcList = waasAPIHelper.getServices(sessionState,
							appId, "objectsvcs");
	
					for (int i = 0; i < objectSvcList.length(); i++) {
						servicesList.put(objectSvcList.get(i));
					}
				}
			}

			state.setSuccess(true);
			response = new OperationResult<String>(servicesList.toString(), state);

		} catch (Exception e) {
			// Any failure discards the partly built list, and the payload becomes an empty string.
			DesignerLoggerUtil.logError(workspaceId, appId, "ServicesController","getServices",
					"Failed to get the list of associated services. Exception ",e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch services");
			response = new OperationResult<String>(new String(), state);
		}

		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Fetches one service's details. serviceType chooses how the endpoint is loaded: "objectsvcs"
	 * and "integration" each have a loader, and any other type leaves endpoint null so form
	 * population is skipped.
	 */
	@RequestMapping(value = "/{service_id}", method = RequestMethod.GET, headers = "Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> fetchService(
			@PathVariable("app_id") String appId,
			@PathVariable("service_id") String serviceId,
			@RequestParam("type") String serviceType, 
			final HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {
			JSONObject serviceJSONObj = new JSONObject();

			Endpoint endpoint = null;
			byte[] endpointContent = null;
			
			if("objectsvcs".equals(serviceType)){

				endpoint = waasAPIHelper.getObjectServiceEndpoint(httpSession, serviceId);
			} else if("integration".equals(serviceType)) {

				// Integration endpoints are loaded as raw bytes and then deserialized into an
				// Endpoint.
				endpointContent = WaasAPIHelper.getEndpointContent(httpSession, serviceId, null);
				endpoint = EndpointDeserializer.deserializeEndpoint(endpointContent);
			}
			
			if (endpoint != null) {

				EndpointForm endpointForm = servicesHelper.createForm(endpoint);
				endpointForm.populateJSON(appId, serviceJSONObj, httpSession);
			}
			
			// This runs for every service type and receives the JSON object the form may have
			// filled; whatever the object holds afterwards is the payload.
			WaasAPIHelper.getService(sessionState, appId, serviceId, serviceJSONObj, serviceType);
			
			state.setSuccess(true);
			response.setPayload(serviceJSONObj.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {

			PortalLoggerUtil.log(serviceId,
					"Failed to fetch service : " + serviceId + " . Exception -", logger, Level.ERROR, httpSession, e);

			// On failure the payload is never set, so the body carries only the failed state.
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch details of Service");
			response.setOperationResultState(state);
		}

		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Returns the parameters of one operation of a service; unlike the other handlers, this
	 * mapping has no Accept header condition.
	 */
	@RequestMapping(value = "/{service_id}/operations/{operation_id}/params", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<ServiceOperation>> fetchOperationParams(
			@PathVariable("app_id") String appId,
			@PathVariable("service_id") String serviceId,
			@PathVariable("operation_id") String operationId,
			@RequestParam("type") String serviceType,
			final HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<ServiceOperation> response = new OperationResult<ServiceOperation>();
		OperationResultState state = new OperationResultState();

		try {
			ServiceOperation operation = servicesHelper.getServiceOperation(httpSession,
					serviceId, operationId, serviceType, true);
			state.setSuccess(true);
			response.setPayload(operation);
			response.setOperationResultState(state);

		} catch (Exception e) {

			PortalLoggerUtil.log(serviceId,
					"Failed to fetch operation id : " + operationId
							+ " within service : " + serviceId + " . Exception -", logger, Level.ERROR, httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch operation");
			response.setOperationResultState(state);
		}

		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}
}

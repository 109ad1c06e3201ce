package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.handler.ObjectSvcHandler;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Session-scoped, so each HTTP session gets its own controller instance. Every endpoint returns
 * its result wrapped in OperationResult as JSON.
 */
@Controller
@Scope(value = "session")
@RequestMapping(value = "/projects/{app_id}/objectSvc")
public class ObjectSvcController {
	
	@Autowired
	ObjectSvcHandler objectSvcHandler;
	
	/**
	 * REST Web Method to import objects into an object service
	 *
	 * @param object - request payload with the objects to import
	 * @param appId - App ID
	 * @param serviceId - Service ID
	 * @param httpSession - instance of {@link HttpSession}
	 * @return {@link ResponseEntity} that contains the operation result
	 */
	@RequestMapping(value = "/{service_id}/import", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> importObjects(
												@RequestBody String object,
												@PathVariable("app_id") String appId,
												@PathVariable("service_id") String serviceId,
												HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = objectSvcHandler.importObjects(appId, serviceId, object, httpSession);

		// Always 200; the outcome of the import travels inside the OperationResult.
		return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
    }
	
	/**
	 * REST Web Method Manage the request to validate the
	 * object service name
	 *
	 * @param appId - App ID
	 * @param oldName - old name of the Object service
	 * @param newName - name which needs to be validated
	 * @param httpSession - instance of {@link HttpSession}
	 * @return {@link ResponseEntity} that contains the operation result
	 */
	@RequestMapping(value = "/validate", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> validateServiceName(
												@PathVariable("app_id") String appId,
												@RequestParam(value = "old_name", required = false) String oldName,
												@RequestParam("new_name") String newName,
												HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		// The handler takes the names before the app id, which differs from the order of this
		// method's parameters.
		OperationResult<String> response = objectSvcHandler.validateServiceName(oldName, newName, appId, httpSession);

		return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
    }
	
	/**
	 * REST Web Method Validation for check if the object service is references to any other service.
	 *
	 * @param appId - App ID
	 * @param objectSvcId - ID for the Object Service
	 * @param serviceName - Name of the service
	 * @param httpSession - instance of {@link HttpSession}
	 * @return {@link ResponseEntity} that contains the operation result
	 */
	@RequestMapping(value = "/{service_id}/validateReferences", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> validateReferences(
												@PathVariable ("app_id") String appId,
												@PathVariable ("service_id") String objectSvcId,
												@RequestParam ("service_name") String serviceName,
												HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = objectSvcHandler.validateReferences(appId, objectSvcId, serviceName, httpSession);
        
        // Always 200; whether references were found is reported in the OperationResult.
        return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);
    }
	
	/**
	 * REST Web Method Manage the request to create new Object service verb
	 *
	 * @param requestPayload - payload received from the request
	 * @param appId - App ID
	 * @param serviceId - Service ID
	 * @param objectId - Object ID
	 * @param verbName - Verb name for the object
	 * @param httpSession - instance of {@link HttpSession}
	 * @return {@link ResponseEntity} that contains the operation result
	 */
	@RequestMapping(value = "/{service_id}/objects/{object_id}/verbs/{verb_name}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> createObjectVerb(
												@RequestBody String requestPayload,
												@PathVariable("app_id") String appId,
												@PathVariable("service_id") String serviceId,
												@PathVariable("object_id") String objectId,
												@PathVariable("verb_name") String verbName,
												HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		// The payload comes after the verb name in the handler's parameter list.
		OperationResult<String> oprResult = objectSvcHandler.createObjectVerb(appId, serviceId, objectId, verbName, requestPayload, httpSession);
		
		return new ResponseEntity<OperationResult<String>>(oprResult, responseHeaders, HttpStatus.OK);
    }
	
	/**
	 * Test APIs for Object Services.
	 * 
	 * @param testPayload - input payload for testing the object service
	 * @param serviceId - Service ID
	 * @param objectId - Object ID
	 * @param verbName - Verb name for the object
	 * @param httpSession - instance of {@link HttpSession}
	 * @return - result of webservice call
	 */
	@RequestMapping(value = "/{service_id}/objects/{object_id}/verbs/{verb_name}/test", method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> testObjectService(
			@RequestBody String testPayload,
			@PathVariable("service_id") String serviceId,
			@PathVariable("object_id") String objectId,
			@PathVariable("verb_name") String verbName,
			HttpSession httpSession) { 
		
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		// Created empty here; the handler fills it in during the test call.
		OperationResult<String> oprResult = new OperationResult<String>();
		// This is the only endpoint whose HTTP status comes from the handler rather than a fixed
		// 200. The app_id path segment is not passed on.
		HttpStatus httpStatus = objectSvcHandler.testObjectService(serviceId ,objectId, verbName, testPayload, httpSession, oprResult);
		
		return new ResponseEntity<OperationResult<String>>(oprResult, responseHeaders, httpStatus);
	}
	
}

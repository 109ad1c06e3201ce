/*
 * Serves the portal's HTTP endpoints under /projects/{app_id}/integration for integration
 * services: listing, creating, cloning, associating and fetching services, saving and fetching
 * their operations, and trying out connections, logins, metadata and operation tests. Most
 * handlers follow one path: they parse the request JSON and build an EndpointForm through
 * ServicesHelper, either from the request or from endpoint content fetched with WaasAPIHelper,
 * then derive an OperationForm or call the workspace API. Each handler fills an
 * OperationResultState and wraps it, with a string payload, in an OperationResult returned with
 * HTTP 200. A failure caught inside a handler therefore shows up only as success=false plus a
 * detailed message. Session data reaches the helpers through ServicesHelper.fillSessionState and
 * the HttpSession passed along, and the session scope gives each HTTP session its own controller
 * instance.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.JavaEndpointForm;
import com.wellato.mbaas.designer.formom.OperationForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.IdentityProviderHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.designer.test.MiddlewareInit;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;
import com.wellato.sd.entity.DatabaseType;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointDeserializer;
import com.wellato.sd.entity.EndpointSerializer;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.OperationDeserializer;
import com.wellato.sd.entity.OperationSerializer;
import com.wellato.sd.entity.Service;
import com.konylabs.middleware.classloader.MiddlwareClassloader;
import com.konylabs.middleware.exceptions.ConnectorException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Because of the session scope, Spring creates one instance per HTTP session, so the three helper
 * objects in the fields below are built per session and are not shared across users' sessions.
 */
@Controller
@Scope(value = "session")
@RequestMapping(value="/projects/{app_id}/integration")
public class IntegrationController {

	/**
	 * Shared by the PortalLoggerUtil calls; the DesignerLoggerUtil calls log through their own
	 * arguments and do not use it.
	 */
	private static Logger logger = Logger.getLogger(IntegrationController.class);

	/**
	 * Flag value that associateService sets when the service was associated but its references
	 * failed validation; success stays true in that case.
	 */
	private static final String WARNING = "warning";
	
	/**
	 * Default flag for a successful association, replaced by WARNING when reference validation
	 * returns a message.
	 */
	private static final String SUCCESS = "success";
	public static final String PROVIDER_NAME = "name";
	/**
	 * Subfolder under WEB-INF/console_home into which testOperation writes linked jars before
	 * loading them, on on-premise setups only.
	 */
	public static final String CUSTOM_LIB_FOLDER_NAME = "customlib";

	/**
	 * The instance is used for createForm and validateServiceName; the static ServicesHelper
	 * methods are called through the class name instead.
	 */
	private ServicesHelper servicesHelper = new ServicesHelper();
	private IdentityProviderHelper identityProviderHelper = new IdentityProviderHelper();
	/**
	 * The instance is used only for getServices, getLinkedJarsByType and getJarContent; the other
	 * WaasAPIHelper calls in this class are static.
	 */
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();

	/**
	 * Lists the services of type "integration" associated with the app. On failure the payload is
	 * an empty string rather than null, so the client always receives a string.
	 */
	@RequestMapping(method = RequestMethod.GET, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> getServices(@PathVariable(value = "app_id") String appId,
			HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = null;
		OperationResultState state = new OperationResultState();

		// The workspace id is read only to label the error log and may be null if the session
		// lacks the attribute.
		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		// Called outside the try, so an exception while filling the session state is not turned
		// into a failed OperationResult here.
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {
			JSONArray servicesJsonArray = waasAPIHelper.getServices(sessionState, appId, "integration");
			state.setSuccess(true);
			response = new OperationResult<String>(servicesJsonArray.toString(),state);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(workspaceId, appId, "IntegrationController", "getServices", "Failed to get the list of associated services. Exception ", e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch Integration Services");
			response = new OperationResult<String>(new String(), state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Builds the endpoint form of the stored service first, because OperationForm.createForm
	 * renders the operation in the context of that endpoint. It then fetches the operation's info,
	 * and then its content bytes using the "content" value of that info. The operation id must
	 * parse as an integer: "7" works, while "abc" throws NumberFormatException, which the generic
	 * catch reports as "Failed to fetch operation."
	 */
	@RequestMapping(value = "/{service_id}/operations/{operation_id}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> fetchOperation(@PathVariable(value = "app_id") String appId,
			@PathVariable(value = "service_id") String serviceId, @PathVariable(value = "operation_id") String operationId,
			HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			Endpoint endpoint = EndpointDeserializer.deserializeEndpoint(WaasAPIHelper.getEndpointContent(httpSession, serviceId, null));
			EndpointForm endpointForm = servicesHelper.createForm(endpoint);
			Integer opId = Integer.parseInt(operationId);

			// The operation info JSON must carry a "content" key; if it is missing, getString
			// throws and the generic catch handles it.
			JSONObject operationInfo = WaasAPIHelper.getOperation(httpSession, serviceId, opId);
			byte[] operationContent = WaasAPIHelper.getOperationContent(httpSession, serviceId, opId, operationInfo.getString("content"));
			Service operation = OperationDeserializer.deserializeOperation(operationContent);

			OperationForm operationForm = OperationForm.createForm(endpointForm, operation);
			JSONObject operationJson = new JSONObject();
			operationForm.populateOperationJSON(operationJson);
			// The id is put back as the original path string, so the client gets exactly the value
			// it asked for, for example "7".
			operationJson.put("id", operationId);
			state.setSuccess(true);
			response.setPayload(operationJson.toString());
			response.setOperationResultState(state);
		} catch (CustomException ce) {
			PortalLoggerUtil.log(serviceId, "Failed to fetch operation id : " + operationId + " within service : " + serviceId + " . Exception -", logger, Level.ERROR, httpSession, ce);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch operation. " + ce.getMessage());
			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(serviceId, "Failed to fetch operation id : " + operationId + " within service : " + serviceId + " . Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch operation.");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Returns every integration service the helper lists for this app, which the log text
	 * describes as the ones available for association. The payload is the JSON array as a string.
	 */
	@RequestMapping(value = "/services", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> getIntegrationServices(@PathVariable(value = "app_id") String appId,
			HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {
			JSONArray services = WaasAPIHelper.getIntegrationServices(sessionState, appId);
			state.setSuccess(true);
			response.setPayload(services.toString());
			response.setOperationResultState(state);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(workspaceId, appId, "IntegrationController", "getUnassociatedServices", "Failed to fetch integration services available for association. Exception -", e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch Integration Services");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Association is done first and the success state is set at once, then the stored endpoint is
	 * loaded to validate its identity-provider references. Any exception in those later steps
	 * falls into the catch and reports success=false, even though the association call had already
	 * returned.
	 */
	@RequestMapping(value = "/{serviceid}/associate", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> associateService(@PathVariable(value = "app_id") String appId, @PathVariable(value = "serviceid") String serviceId,
			HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {
			WaasAPIHelper.associateService(sessionState, appId, serviceId, "integration");
			state.setSuccess(true);
			state.setNewFlag(SUCCESS);
			state.setDetailedMessage("Succesfully associated service !!");
			response.setOperationResultState(state);

			//Validate on successful association of service
			byte[] endpointContent = WaasAPIHelper.getEndpointContent(httpSession, serviceId, null);

			Endpoint endpoint = EndpointDeserializer.deserializeEndpoint(endpointContent);
			EndpointForm endpointForm = servicesHelper.createForm(endpoint);

			// The app's identity providers are the reference set checked by validateReference
			// below.
			JSONArray identityProviders = identityProviderHelper.getIdentityProviders(httpSession, "", appId, true);
			JSONObject outputObject = new JSONObject();
			// getService writes the service's fields into outputObject, and "name" must be among
			// them or getString throws into the catch.
			WaasAPIHelper.getService(sessionState, appId, serviceId, outputObject, "integration");
			
			String serviceName = outputObject.getString("name");

			// A blank result means every reference resolved. A non-blank one keeps success true
			// but switches the flag to WARNING and shows the message.
			String errorMessage = endpointForm.validateReference(identityProviders, serviceName);
			if(StringUtils.isNotBlank(errorMessage)) {
				//Service association is successful but flag it as warning as references are invalid.
				state.setNewFlag(WARNING);
				state.setDetailedMessage(errorMessage);
			}

		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to associate integration service : " + serviceId + " . Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to associate this service to the app");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Requires the iptype query parameter; Spring rejects the request before this method runs if
	 * it is absent. Returns the app's identity providers of that type as a JSON array string.
	 */
	@RequestMapping(value = "/providers", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> getProviders(@PathVariable(value = "app_id") String appId, @RequestParam(value = "iptype") String providerType,
			HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONArray providers = identityProviderHelper.getIdentityProvidersByAppIdAndType(httpSession, providerType, appId);
			state.setSuccess(true);
			response.setOperationResultState(state);
			response.setPayload(providers.toString());
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to fetch identity providers of type : " + providerType + ". Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch Identity Services of this app");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Creates or updates a service from the endpoint_info JSON (name, optional currentName, type,
	 * description, url, config, serviceId, linkedJarInfo) and an optional uploaded file. The steps
	 * run in a fixed order: name check, form build, config validation, config update, save,
	 * endpoint-specific post-save handling, and association for new services. Each validation
	 * failure returns early with success=false and that message.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> saveService(@PathVariable(value = "app_id") String appId,
			@RequestParam(value = "endpoint_info") String endpointInfo, @RequestParam(value = "file", required = false) MultipartFile file,
			@RequestParam(value = "is_update") boolean isUpdate, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		String workspaceId = (String) httpSession.getAttribute("workspaceId");

		// Declared outside the try so both catch blocks can return it as the payload: it is null
		// if the failure comes before it is known, or otherwise the request's id or the id
		// returned by the save.
		String serviceId = null;
		try {
			JSONObject serviceObj = new JSONObject(endpointInfo);
			JSONObject config = serviceObj.getJSONObject("config");

			String newServiceName = serviceObj.getString("name");
			// A null currentName marks a service that has no stored name yet.
			String currentServiceName = serviceObj.isNull("currentName") ? null : serviceObj.getString("currentName");

			// valueOf throws IllegalArgumentException for a type name the enum lacks, which ends
			// in the generic "Failed to create Integration Service" reply.
			EndpointType endpointType = EndpointType.valueOf(serviceObj.getString("type"));
			String description = serviceObj.isNull("description") ? "" : serviceObj.getString("description");
			String baseUrl = null;
			String errorMsg = null;

			if (!serviceObj.isNull("url")) {
				baseUrl = serviceObj.getString("url");
			}
			// The name is validated only for new or renamed services. With currentName "orders"
			// and name "orders" the check is skipped; "orders" to "orders2" is checked.
			if (currentServiceName == null || !currentServiceName.equals(newServiceName)) {
				errorMsg = servicesHelper.validateServiceName(httpSession, currentServiceName, newServiceName, "Integration");
			}
			if (errorMsg != null) {
				state.setSuccess(false);
				state.setDetailedMessage(errorMsg);
				response.setOperationResultState(state);
				return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
			}

			//Instantiate Endpoint Form
			EndpointForm endpointForm = servicesHelper.createForm(endpointType, "default", baseUrl, config, file != null ? file.getBytes() : null);
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
			// The session context is set before isValid and the save calls that follow, which use
			// this same form.
			endpointForm.setSessionContext(sessionState);

			//Validate the config
			errorMsg = endpointForm.isValid(sessionState);
			if (errorMsg != null) {
				state.setSuccess(false);
				state.setDetailedMessage(errorMsg);
				response.setOperationResultState(state);
				return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
			}

			//Save config
			JSONObject endpointMeta = endpointForm.getEndpointMeta();
			// A serviceId in the request means the service is being updated; without it, serviceId
			// stays null here and the save creates a new one.
			if (!serviceObj.isNull("serviceId")) {
				serviceId = serviceObj.getString("serviceId"); 
			}
			
			//Update the endpoint config
			endpointForm.updateEndpointConfig(httpSession, serviceId);

			JSONArray linkedJarInfo = serviceObj.isNull("linkedJarInfo") ? new JSONArray(): serviceObj.getJSONArray("linkedJarInfo");
			JSONObject responseObj = WaasAPIHelper.saveService(sessionState, workspaceId, appId, serviceId, newServiceName, 
					EndpointSerializer.serialize(endpointForm.createEndpoint()), endpointMeta, linkedJarInfo, description, true);

			// After this line serviceId holds the id from the save response; for a new service
			// this is the first point where the id exists, and handleSave and the association
			// below depend on it.
			serviceId = responseObj.getString("serviceId");

			//Handle Custom Save behaviour of Endpoint types
			endpointForm.handleSave(httpSession, serviceId);

			// Only services created by this request are associated, and only when the app_id path
			// segment is not the literal text "null".
			if (serviceObj.isNull("serviceId") && !appId.equals("null")) {
				WaasAPIHelper.associateService(sessionState, appId, serviceId, "integration");
			}
			
			state.setSuccess(true);
			response.setPayload(responseObj.toString());
			response.setOperationResultState(state);

		} catch (CustomException e) {
			PortalLoggerUtil.log(appId, "Failed to create integration service. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			response.setPayload(serviceId);
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);

		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to create integration service. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			response.setPayload(serviceId);
			state.setDetailedMessage("Failed to create Integration Service");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Saves one operation of a stored service. The request body's operation_info is validated
	 * through populateService against the service's endpoint form. The workspace reply is then
	 * mapped by status: 409 means a duplicate name, 200 returns the normalised operation JSON, 400
	 * shows details.errmsg from the reply, and any other status gets a generic message.
	 */
	@RequestMapping(value = "/{service_id}/operations", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> saveOperation(@PathVariable(value = "app_id") String appId, @PathVariable(value = "service_id") String serviceId,
			@RequestBody String requestJson, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		OperationForm operationForm = null;
		// Starts as an empty object so both catch blocks can return "{}" when no operation JSON
		// was produced.
		JSONObject outputResponse = new JSONObject();

		try {
			//Instantiate Endpoint Form
			byte[] endpointContent = WaasAPIHelper.getEndpointContent(httpSession, serviceId, null);

			Endpoint endpoint = EndpointDeserializer.deserializeEndpoint(endpointContent);
			EndpointForm endpointForm = servicesHelper.createForm(endpoint);
			endpointForm.setSessionContext(sessionState);

			JSONObject operationObj = new JSONObject(requestJson);

			operationForm = populateService(operationObj.getJSONObject("operation_info"), endpointForm);
			JSONObject operationMeta = operationForm.getMeta();

			String operationId = null;
			// Without an id the operation is saved as new; with one, that id is passed to the save
			// call.
			if (!operationObj.getJSONObject("operation_info").isNull("id")) {
				operationId = operationObj.getJSONObject("operation_info").getString("id");
			}

			HttpResponse httpResponse = WaasAPIHelper.saveOperation(httpSession, serviceId, operationForm.getName(), operationId, OperationSerializer.serialize(operationForm.createService()),
					operationMeta, "integration");

			if (httpResponse.getStatusLine().getStatusCode() == 409) {
				state.setSuccess(false);
				state.setDetailedMessage("Failed to create operation as another operation with same name already exists");
				response.setOperationResultState(state);
			} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// On 200 the reply body is reshaped by populateOperationJson before it becomes the
				// payload.
				String jsonResponse = RestUtil.getContentAsStringSafe(httpResponse);
				outputResponse = ServicesHelper.populateOperationJson(new JSONObject(jsonResponse));

				state.setSuccess(true);
				response.setPayload(outputResponse.toString());
				response.setOperationResultState(state);

			} else {
				// The body is read once here and reused below for the 400 case, so it is not read
				// from the response a second time.
				String message = RestUtil.getContentAsStringSafe(httpResponse);
				int httpStatus = httpResponse.getStatusLine().getStatusCode();
				PortalLoggerUtil.log(null, "Request to workspace service to create operation failed with " + httpStatus + ". Message - " + message, logger, Level.ERROR, httpSession);
				state.setSuccess(false);

				if (httpResponse.getStatusLine().getStatusCode() == 400) {
					// A 400 body must be JSON with details.errmsg; otherwise the JSON parsing
					// throws and the generic catch reports "Failed to create operation <name>".
					JSONObject jsonResponse = new JSONObject(message);
					String errMessage = jsonResponse.getJSONObject("details").getString("errmsg");
					state.setDetailedMessage(errMessage + " for " + operationForm.getName());
				} else {
					state.setDetailedMessage("Failed to create operation " + operationForm.getName());
				}

				response.setOperationResultState(state);
			}
		} catch (CustomException e) {
			// operationForm is still null if the failure came before populateService returned, so
			// the log and message then use an empty name.
			String opName = operationForm != null ? operationForm.getName() : "";
			PortalLoggerUtil.log(appId, "Failed to create operation " + opName + " Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to create operation - " + e.getMessage());
			response.setPayload(outputResponse.toString());
			response.setOperationResultState(state);
		} catch (Exception e) {
			String opName = operationForm != null ? operationForm.getName() : "";
			PortalLoggerUtil.log(appId, "Failed to create operation " + opName + " Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to create operation " + opName);
			response.setPayload(outputResponse.toString());
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);

	}

	/**
	 * Clones the service through the workspace API and, unless app_id is the literal "null",
	 * associates the clone with the app. On success the payload is the clone's id; on failure it
	 * is the source serviceId.
	 */
	@RequestMapping(value = "/{service_id}/clone", method = RequestMethod.POST, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> cloneService(@PathVariable(value = "app_id") String appId, 
			@PathVariable(value = "service_id") String serviceId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();
		SessionState sessionState =  ServicesHelper.fillSessionState(httpSession);

		try {
			String clonedServiceId = WaasAPIHelper.cloneService(httpSession, appId, serviceId, true);

			if(!appId.equals("null")) {
				WaasAPIHelper.associateService(sessionState, appId, clonedServiceId, "integration");
			}

			state.setSuccess(true);
			response.setPayload(clonedServiceId);
			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(serviceId, "Failed to clone integration service. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			response.setPayload(serviceId);
			state.setDetailedMessage("Failed to clone Integration Service");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Builds the reply object in two passes: the endpoint form writes its config fields into it
	 * first, then getService adds the stored service fields into the same object.
	 */
	@RequestMapping(value = "/service/{service_id}", method = RequestMethod.GET, headers = "Accept=application/json")
	public @ResponseBody ResponseEntity<OperationResult<String>> fetchService(@PathVariable(value = "app_id") String appId,
			@PathVariable(value = "service_id") String serviceId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {
			//Instantiate Endpoint Form
			byte[] endpointContent = WaasAPIHelper.getEndpointContent(httpSession, serviceId, null);
			Endpoint endpoint = EndpointDeserializer.deserializeEndpoint(endpointContent);
			EndpointForm endpointForm = servicesHelper.createForm(endpoint);

			JSONObject serviceJSONObj = new JSONObject();
			endpointForm.populateJSON(appId, serviceJSONObj, httpSession);

			WaasAPIHelper.getService(sessionState, appId, serviceId, serviceJSONObj, "integration");
			state.setSuccess(true);
			response.setPayload(serviceJSONObj.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {
			PortalLoggerUtil.log(serviceId, "Failed to fetch integration service : " + serviceId + " . Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch details of Integration Service");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Builds a throwaway form from the request (empty name, no file) and makes the payload-less
	 * success flag equal whatever testConnection returns. Nothing is saved.
	 */
	@RequestMapping(value = "/testConnection", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> testConnection(@RequestBody String requestJson, @PathVariable(value = "app_id") String appId,
			HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONObject serviceObj = new JSONObject(requestJson);
			JSONObject config = serviceObj.getJSONObject("config");

			EndpointType endpointType = EndpointType.valueOf(serviceObj.getString("type"));
			String baseUrl = null;

			if (!serviceObj.isNull("url")) {
				baseUrl = serviceObj.getString("url");
			}

			//Instantiate Endpoint Form
			EndpointForm endpointForm = servicesHelper.createForm(endpointType, "", baseUrl, config, null);
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

			state.setSuccess(endpointForm.testConnection(sessionState));
			response.setOperationResultState(state);

		} catch (DataAdapterException e) {
			PortalLoggerUtil.log(appId, "Failed to do test connection. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);

			// DataAdapterException code "407" becomes a proxy-credentials message; any other or
			// blank code shows the exception message. isNotBlank also keeps a null code away from
			// equals.
			if(StringUtils.isNotBlank(e.getErrorCode()) && e.getErrorCode().equals("407")) {
				state.setDetailedMessage("Proxy authentication failed. Please check proxy credentials");
			} else {
				state.setDetailedMessage(e.getMessage());
			}

			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to do test connection. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			// Any other exception's message is passed straight through and may be null.
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Works like testConnection, except that the form gets the session context and must pass
	 * isValid before login is attempted; a validation message returns early with success=false.
	 */
	@RequestMapping(value = "/login", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> login(@RequestBody String requestJson, @PathVariable(value = "app_id") String appId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONObject serviceObj = new JSONObject(requestJson);
			JSONObject config = serviceObj.getJSONObject("config");

			EndpointType endpointType = EndpointType.valueOf(serviceObj.getString("type"));
			String baseUrl = null;

			if (!serviceObj.isNull("url")) {
				baseUrl = serviceObj.getString("url");
			}

			//Instantiate Endpoint Form
			EndpointForm endpointForm = servicesHelper.createForm(endpointType, "", baseUrl, config, null);
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
			endpointForm.setSessionContext(sessionState);

			String errorMsg = endpointForm.isValid(sessionState);
			if (errorMsg != null) {
				state.setSuccess(false);
				state.setDetailedMessage(errorMsg);
				response.setOperationResultState(state);
				return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
			}

			state.setSuccess(endpointForm.login());
			response.setOperationResultState(state);

		} catch (DataAdapterException e) {
			PortalLoggerUtil.log(appId, "Failed to do login. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);

			if(StringUtils.isNotBlank(e.getErrorCode()) && e.getErrorCode().equals("407")) {
				state.setDetailedMessage("Proxy authentication failed. Please check proxy credentials");
			} else {
				state.setDetailedMessage(e.getMessage());
			}

			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to do login. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Reads the endpoint definition from the body's "endpoint" object and passes its "metadata"
	 * object to fetchMetadata, together with the optional serviceId query parameter, which may be
	 * null. CustomException is logged at WARN and its message shown bare; the other failures are
	 * logged at ERROR with a "Failed to fetch metadata." prefix.
	 */
	@RequestMapping(value = "/metadata", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> getMetadata(@RequestBody String requestJson, @PathVariable(value = "app_id") String appId,
			@RequestParam(value = "serviceId", required=false) String serviceId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONObject serviceObj = new JSONObject(requestJson);
			JSONObject endpointObj = serviceObj.getJSONObject("endpoint");
			JSONObject config = endpointObj.getJSONObject("config");
			String serviceName = endpointObj.getString("name");
			EndpointType endpointType = EndpointType.valueOf(endpointObj.getString("type"));
			String baseUrl = null;

			if (!endpointObj.isNull("url")) {
				baseUrl = endpointObj.getString("url");
			}

			//Instantiate Endpoint Form
			EndpointForm endpointForm = servicesHelper.createForm(endpointType, serviceName, baseUrl, config, null);
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
			endpointForm.setSessionContext(sessionState);

			JSONObject metadata = endpointForm.fetchMetadata(serviceObj.getJSONObject("metadata"), httpSession, serviceId);

			state.setSuccess(true);
			response.setOperationResultState(state);
			response.setPayload(metadata.toString());

		} catch (CustomException e) {
			PortalLoggerUtil.log(appId, "Failed to fetch metadata. Exception -", logger, Level.WARN, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
		} catch (DataAdapterException e) {
			PortalLoggerUtil.log(appId, "Failed to fetch metadata. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);

			// Same "407" mapping as in testConnection, with a metadata-specific wording.
			if(StringUtils.isNotBlank(e.getErrorCode()) && e.getErrorCode().equals("407")) {
				state.setDetailedMessage("Failed to fetch metadata. Proxy authentication failed. Please check proxy auth credentials");
			} else {
				state.setDetailedMessage("Failed to fetch metadata. " + e.getMessage());
			}

			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to fetch metadata. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch metadata. " + e.getMessage());
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Flattens a hierarchical array of Java response objects into a flat output array; the two
	 * empty strings are the starting arguments of JavaEndpointForm.getOutputs. The body must be a
	 * JSON array, or parsing fails into the catch.
	 */
	@RequestMapping(value = "/outputs", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> getOutputs(@RequestBody String requestJson,
			@PathVariable(value = "app_id") String appId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONArray hierarachyOutputs = new JSONArray(requestJson);
			JSONArray outputs = new JSONArray();
			JavaEndpointForm.getOutputs(hierarachyOutputs, outputs, "", "");
			state.setSuccess(true);
			response.setPayload(outputs.toString());
			response.setOperationResultState(state);
		} catch (Exception e) {

			PortalLoggerUtil.log(appId, "Failed to convert hierarchical outputs to flat outputs. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to process Java Response Objects");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Reverse of getOutputs: turns a flat output array into a hierarchical one. The two maps start
	 * empty and are scratch state that getHierarchyOutputs fills while it works.
	 */
	@RequestMapping(value = "/hierarchicalOutputs", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> getHierarchicalOutputs(@RequestBody String requestJson,
			@PathVariable(value = "app_id") String appId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONArray outputs = new JSONArray(requestJson);
			JSONArray hierarchyOutputs = new JSONArray();
			HashMap<String, JSONArray> collectionsMap = new HashMap<String, JSONArray>();
			HashMap<String, JSONArray> recordsMap = new HashMap<String, JSONArray>();

			JavaEndpointForm.getHierarchyOutputs(outputs, hierarchyOutputs, collectionsMap, recordsMap);
			state.setSuccess(true);
			response.setPayload(hierarchyOutputs.toString());
			response.setOperationResultState(state);
		} catch (Exception e) {

			PortalLoggerUtil.log(appId, "Failed to convert flat to outputs hierarchical outputs. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to process Java Response Objects");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Builds an endpoint form from the request body, lets addOperation produce the operations, and
	 * saves each one as new (operation id null). The loop does not stop on failure: a 409 is
	 * skipped silently, while other statuses set success=false, and the last such failure's
	 * message wins. For three operations answered 200, 409 and 500, the payload holds one
	 * operation, success is false and the message names the third.
	 */
	@RequestMapping(value = "/{service_id}/addOperations", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> fetchMetaAndSaveOperation(@RequestBody String requestJson,
			@PathVariable(value = "app_id") String appId, @PathVariable(value = "service_id") String serviceId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONObject serviceObj = new JSONObject(requestJson);
			JSONObject endpointObj = serviceObj.getJSONObject("endpoint");
			JSONObject config = endpointObj.getJSONObject("config");

			EndpointType endpointType = EndpointType.valueOf(endpointObj.getString("type"));
			String baseUrl = null;

			if (!endpointObj.isNull("url")) {
				baseUrl = endpointObj.getString("url");
			}

			//Instantiate Endpoint Form
			EndpointForm endpointForm = servicesHelper.createForm(endpointType, "default", baseUrl, config, null);

			// The cast assumes addOperation returns a JSONArray; any other type throws
			// ClassCastException into the generic catch.
			JSONArray operations = (JSONArray) endpointForm.addOperation(serviceObj, serviceId, httpSession);
			JSONArray outputResponseArray = new JSONArray();
			state.setSuccess(true);

			for (int i = 0; i < operations.length(); i++) {
				JSONObject operation = operations.getJSONObject(i);

				OperationForm operationForm = OperationForm.createOperationForm(endpointForm, operation);

				HttpResponse httpResponse = WaasAPIHelper.saveOperation(httpSession, serviceId, operationForm.getName(), null, OperationSerializer.serialize(operationForm.createService()),
						operationForm.getMeta(), "integration");

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String jsonResponse = RestUtil.getContentAsStringSafe(httpResponse);
					outputResponseArray.put(ServicesHelper.populateOperationJson(new JSONObject(jsonResponse)));

				} else if (httpResponse.getStatusLine().getStatusCode() != 409) {
					String message = RestUtil.getContentAsStringSafe(httpResponse);
					int httpStatus = httpResponse.getStatusLine().getStatusCode();
					PortalLoggerUtil.log(null, "Request to workspace service to create operation failed with " + httpStatus + ". Message - " + message, logger, Level.ERROR, httpSession);
					state.setSuccess(false);

					if (httpResponse.getStatusLine().getStatusCode() == 400) {
						JSONObject jsonResponse = new JSONObject(message);
						String errMessage = jsonResponse.getJSONObject("details").getString("errmsg");
						state.setDetailedMessage(errMessage + " for " + operationForm.getName());
					} else {
						state.setDetailedMessage("Failed to create operation " + operationForm.getName());
					}

					response.setOperationResultState(state);
				}

			}

			// Set once more after the loop so the state is attached even when every save succeeded
			// or was skipped.
			response.setOperationResultState(state);
			response.setPayload(outputResponseArray.toString());

		} catch (DataAccessException dae) {
			PortalLoggerUtil.log(appId, "Failed to fetch operations information. Exception -", logger, Level.ERROR, httpSession, dae);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch Operations - " + dae.getMessage());
			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to fetch operations information. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("failed to fetch Operations");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Runs one operation against its endpoint without saving anything. On on-premise setups the
	 * service's linked jars must first be written into the customlib folder and that folder loaded
	 * into the middleware classloader, before the forms are built and the test runs. Validation by
	 * validateBeforeTest comes before operationForm.test, and a non-empty message returns early.
	 */
	@RequestMapping(value = "/testOperation", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<OperationResult<String>> testOperation(@RequestBody String requestObject, 
			@PathVariable(value = "app_id") String appId, HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			JSONObject serviceObj = new JSONObject(requestObject);
			JSONObject endpointObj = serviceObj.getJSONObject("endpoint");
			JSONObject config = endpointObj.getJSONObject("config");
			String serviceName = endpointObj.getString("name");

			EndpointType endpointType = EndpointType.valueOf(endpointObj.getString("type"));
			String baseUrl = null;

			if (!endpointObj.isNull("url")) {
				baseUrl = endpointObj.getString("url");
			}

			MiddlwareClassloader classLoader = MiddlewareInit.getClassLoader();
			//If app is onpremise load the jars into the classloader
			if(RequestFilter.isOnPremiseSetup()) {
				// The endpoint's "id" is read only on on-premise setups, where it is required to
				// look up the linked jars.
				String serviceId = endpointObj.getString("id");
				HashMap<Integer, JSONObject> jars = waasAPIHelper.getLinkedJarsByType(httpSession, serviceId, null);
				// Path example: a real path of /srv/app/WEB-INF/console_home gives
				// /srv/app/WEB-INF/console_home/customlib/.
				String jarDirPath = new StringBuilder().append(httpSession.getServletContext().getRealPath("/WEB-INF/console_home/")).append("/").append(CUSTOM_LIB_FOLDER_NAME).append("/").toString();
				for(Map.Entry<Integer, JSONObject> entry : jars.entrySet()) {
					Integer jarId = entry.getKey();
					String jarFileName = entry.getValue().getString("name");
					// Each file name from the jar list must resolve inside the folder, or
					// resolveJarFile throws and the generic catch reports "Failed to test the
					// Operation".
					File file = resolveJarFile(jarDirPath, jarFileName);
					// A jar with the same file name as an existing one overwrites it.
					FileUtils.writeByteArrayToFile(file, waasAPIHelper.getJarContent(httpSession, Integer.toString(jarId)));
				}
				// Loaded only after every jar is written, so the classloader sees the whole set at
				// once.
				classLoader.load(jarDirPath);
			}

			//Instantiate Endpoint Form
			EndpointForm endpointForm = servicesHelper.createForm(endpointType, serviceName, baseUrl, config, null);

			JSONObject operation = serviceObj.getJSONObject("operation");
			OperationForm operationForm = OperationForm.createOperationForm(endpointForm, operation);
			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

			String errorMessage = ServicesHelper.validateBeforeTest(endpointForm, operationForm, sessionState);
			if (StringUtils.isNotEmpty(errorMessage)) {
				state.setSuccess(false);
				state.setDetailedMessage(errorMessage);
				response.setOperationResultState(state);
				return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
			}

			JSONObject testResult = operationForm.test(sessionState);
			state.setSuccess(true);
			response.setOperationResultState(state);
			response.setPayload(testResult.toString());
		} catch (CustomException e) {
			state.setSuccess(false);
			state.setDetailedMessage("Failed to test the Operation. " + e.getMessage());
			response.setOperationResultState(state);
		} catch (DataAdapterException dae) {
			PortalLoggerUtil.log(appId, "Failed to test operation. Exception -", logger, Level.ERROR, httpSession, dae);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to test the Operation - " + dae.getMessage());
			response.setOperationResultState(state);
		}
		catch(ConnectorException ce) {
			// Logged with an empty string as the first argument instead of the app id used
			// elsewhere.
			PortalLoggerUtil.log("", "Failed to test operation Exception - ", logger, Level.ERROR, httpSession, ce);
			String errorMessage = ce.getMessage();
			// Error code "8018" is replaced by a message naming the connector type; any other code
			// keeps the exception message.
			if(ce.getErrorCode().equals("8018")) {
				errorMessage = "Unable to load the class required for " + ce.getConnectorType();
			}
			state.setSuccess(false);
			state.setDetailedMessage("Failed to test the Operation - " + errorMessage);
			response.setOperationResultState(state);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to test operation. Exception -", logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to test the Operation");
			response.setOperationResultState(state);
		}
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Lists the selectable database types. MYSQL is always included; MSSQLSERVER and ORACLE are
	 * added only on on-premise setups or when the JVM system property FEATURE_RDBMS_ENHC_ENABLED
	 * is "true" (Boolean.getBoolean ignores case). Each entry has the enum as "id" and a "desc"
	 * equal to the enum, except MSSQLSERVER, whose desc is "MSSQL".
	 */
	@RequestMapping(value = "/databasetypes", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<OperationResult<String>> getRDBMSTypes(HttpSession httpSession) {
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();
		JSONArray databaseTypes = new JSONArray();
		List<DatabaseType> supportedTypes = new ArrayList<DatabaseType>();
		boolean rdbmsEnhancementEnabled = Boolean.getBoolean("FEATURE_RDBMS_ENHC_ENABLED");

		supportedTypes.add(DatabaseType.MYSQL);
		
		// With either condition true, the list is MYSQL, MSSQLSERVER, ORACLE in that order;
		// otherwise it is MYSQL alone.
		if(RequestFilter.isOnPremiseSetup() || rdbmsEnhancementEnabled) {
			supportedTypes.add(DatabaseType.MSSQLSERVER);
			supportedTypes.add(DatabaseType.ORACLE);
		}
		
		for(DatabaseType supportedType : supportedTypes) {
			JSONObject databaseType = new JSONObject();
			databaseType.put("id", supportedType);
			if(supportedType.equals(DatabaseType.MSSQLSERVER)) {
				databaseType.put("desc", "MSSQL");
			}
			else {
				databaseType.put("desc", supportedType);
			}
			databaseTypes.put(databaseType);
		}

		state.setSuccess(true);
		response.setOperationResultState(state);
		response.setPayload(databaseTypes.toString());

		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Canonicalizes both the folder and the target, which resolves ".." and symbolic links, then
	 * accepts the target only if it lies strictly inside the folder. With folder /x/customlib,
	 * "a.jar" gives /x/customlib/a.jar and is accepted, while "../a.jar" (resolving to /x/a.jar)
	 * and "." (the folder itself) throw IllegalArgumentException. getCanonicalFile can throw
	 * IOException.
	 */
	private File resolveJarFile(String jarDirPath, String jarFileName) throws java.io.IOException {
		File jarDir = new File(jarDirPath).getCanonicalFile();
		File file = new File(jarDir, jarFileName).getCanonicalFile();
		if (file.equals(jarDir) || !file.toPath().startsWith(jarDir.toPath())) {
			throw new IllegalArgumentException("Invalid jar file name : " + jarFileName);
		}
		return file;
	}

	/**
	 * Validates in two stages and throws CustomException with code 1 on the first non-empty
	 * message: first the operation name alone, then the whole built form. saveOperation shows that
	 * message after "Failed to create operation - ". A missing "name" key throws JSONException
	 * instead, which reaches saveOperation's generic catch.
	 */
	private OperationForm populateService(JSONObject operation, EndpointForm endpointForm) throws CustomException {
		String operationName = operation.getString("name");
		String message = ServicesHelper.validateOperationName(operationName);

		if (StringUtils.isNotEmpty(message)) {
			throw new CustomException(message, 1);
		}
		OperationForm operationForm = OperationForm.createOperationForm(endpointForm, operation);
		message = operationForm.validate();

		if (StringUtils.isNotEmpty(message)) {
			throw new CustomException(message, 1);
		}
		return operationForm;
	}

}

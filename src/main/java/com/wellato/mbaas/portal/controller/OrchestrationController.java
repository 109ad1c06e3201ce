/*
 * Serves the designer's REST endpoints for orchestration services under a project: listing,
 * reading, creating, updating and cloning services, creating and updating their operations, and
 * checking that referenced services are linked. Reads go through WaasAPIHelper, which fetches a
 * service's operation list and each operation's stored XML; createMetaJsonFromServiceDef then
 * unmarshals that XML into a flat JSON shape for the UI. Writes run the other way.
 * handleOperationCreateOrUpdate parses the UI JSON and validates names. It builds a Service with
 * handleComposite or handleLooping, marshals it to XML and sends it along with a small metadata
 * object filled by updateReferences. Handlers wrap results in an OperationResult whose state
 * carries success and a message, and most failures still answer HTTP 200.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.ServiceOperation;
import com.wellato.mbaas.portal.entity.ServiceParameter;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.JAXBHelper;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.ServiceConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.InputSource;

/**
 * Controller class with RESTful APIs mapped to serve the Orchestration Views
 */

@Controller
@RequestMapping(value = "/projects/{projectid}/orchestration")
public class OrchestrationController {

	private static Logger logger = Logger.getLogger(OrchestrationController.class);

	/**
	 * Values of the UI's "type" key. Concurrent and sequential build a composite operation, and
	 * handleOperationCreateOrUpdate treats any other value as looping.
	 */
	public static final String ORCHESTRATION_SERVICE_TYPE_CONCURRENT = "concurrent";

	public static final String ORCHESTRATION_SERVICE_TYPE_SEQUENTIAL = "sequential";

	public static final String ORCHESTRATION_SERVICE_TYPE_LOOPING = "looping";

	/**
	 * Security level put into the meta JSON when the stored operation has a null or empty security
	 * value.
	 */
	public static final String DEFAULT_ORCHESTRATION_SECURITY_LEVEL = "authorized_app_user";

	/**
	 * JSON keys shared by the operation JSON received from the UI and the meta JSON built by
	 * createMetaJsonFromServiceDef, so both directions use the same shape.
	 */
	public static final String SERVICE_TYPE = "type";

	private static final String SERVICE_NAME = "name";

	/**
	 * Keys for the processor class names; the JavaScript variants are read and written under the
	 * literal keys "preprocessorJS" and "postprocessorJS" instead.
	 */
	public static final String PREPROCESSOR = "preprocessor";

	public static final String POSTPROCESSOR = "postprocessor";

	public static final String SECURITY = "security";

	/**
	 * Key of the array of "appId/version/serviceId" strings that name the services an operation
	 * calls.
	 */
	public static final String OPERATIONS = "operations";

	/* Keys of the looping attributes in the orchestration operation JSON */
	public static final String MAX_LOOP_COUNT = "maxLoopCount";
	/**
	 * Each looping key maps to a stored config param: maxLoopCount to loop_count,
	 * inputParamSeperator to loop_separator, breakLoopParamName to dependent_tag and
	 * breakLoopParamValue to dependent_value.
	 */
	public static final String INPUT_PARAM_SEPERATOR = "inputParamSeperator";
	public static final String BREAK_LOOP_PARAM_NAME = "breakLoopParamName";
	public static final String BREAK_LOOP_PARAM_VALUE = "breakLoopParamValue";

	/**
	 * Both helpers are created once in the constructor and reused for every request; other calls
	 * in this class use static methods on the same helper classes directly.
	 */
	private ServicesHelper servicesHelper;

	private WaasAPIHelper waasAPIHelper;

	public OrchestrationController() {
		super();
		servicesHelper = new ServicesHelper();
		waasAPIHelper = new WaasAPIHelper();
	}

	/**
	 * Returns the orchestrations that are associated with given projectid.
	 * 
	 * @param projectId
	 * @param httpSession
	 */
	@RequestMapping(method = RequestMethod.GET, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> getServices(
			@PathVariable(value = "projectid") String projectId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = null;

		try {

			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

			// Asks for services of type orchestration for this project, and the resulting JSON
			// array is sent back as a string payload.
			JSONArray servicesJsonArray = waasAPIHelper.getServices(sessionState, projectId,
					"orchestration");

			response = new OperationResult<String>(servicesJsonArray.toString(), null);

		}

		catch (Exception e) {
			// On failure the payload becomes an empty string with a null state, still under HTTP
			// 200.
			DesignerLoggerUtil.logError(httpSession, logger, projectId, "getServices",
					"Failed to get the list of associated services. Exception -", e);
			response = new OperationResult<String>(new String(), null);
		}

		return new ResponseEntity<OperationResult<String>>(response, responseHeaders, HttpStatus.OK);

	}

	/**
	 * Returns unassociated orchestration services belonging to a developer
	 * project.
	 * 
	 * @param projectId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/services", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<OperationResult<String>> getOrchestrationServices(
			@PathVariable(value = "projectid") String projectId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<>();
		OperationResultState state = new OperationResultState();

		// The workspace id is read here only for the error log.
		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {

			// Passes null in place of the project id, unlike getServices, while keeping the
			// orchestration type.
			JSONArray services = waasAPIHelper.getServices(sessionState, null,
					"orchestration");

			state.setSuccess(true);
			response.setPayload(services.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {

			DesignerLoggerUtil.logError(workspaceId, projectId, "OrchestrationController",
					"getUnassociatedServices",
					"Failed to fetch orchestration services available for association. Exception -", e);

			// Failures set success false with a fixed message and leave the payload unset; the
			// status stays 200.
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch Orchestration Services");
			response.setOperationResultState(state);
		}

		return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Gets the given serviceId of an orchestration as JSON string.
	 * 
	 * @param projectId
	 * @param serviceId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/{serviceid}", method = RequestMethod.GET, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> getOrchestration(
			@PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		String config = null;
		try {
			// Delegates to the private overload, which fetches every operation's content. Any
			// exception leaves config null, so the client gets a null payload with HTTP 200.
			config = getOrchestration(httpSession, projectId, serviceId);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, projectId, "getOrchestration",
					"Failed to get the orchestration '" + serviceId + "'. Exception -", e);
		}

		OperationResult<String> response = new OperationResult<>(config, null);

		return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Updates the given operationId under given serviceId for the given
	 * projectId.
	 * 
	 * @param config
	 * @param projectId
	 * @param serviceId
	 * @param operationId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/{serviceid}/operations/{operationid}", method = RequestMethod.PUT, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> updateOrchestrationOperation(
			@RequestBody String config, @PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId,
			@PathVariable(value = "operationid") String operationId, HttpSession httpSession) {

		// The state is attached up front and set again in each branch, so the response carries it
		// on every path.
		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<>();
		response.setOperationResultState(state);

		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		JSONObject outputResponse = new JSONObject();

		try {

			// operationId names the existing operation to overwrite; the add endpoint passes null
			// here instead.
			HttpResponse httpResponse = handleOperationCreateOrUpdate(httpSession, workspaceId,
					projectId, serviceId, operationId, config);

			// Only 200 counts as success, and the returned JSON is reshaped by
			// populateOperationJson before it becomes the payload.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				String jsonResponse = RestUtil.getContentAsStringSafe(httpResponse);
				outputResponse = ServicesHelper.populateOperationJson(new JSONObject(
						jsonResponse));

				state.setSuccess(true);
				response.setPayload(outputResponse.toString());
				response.setOperationResultState(state);

			} else {

				// The body is read once as text and reused both for the log line and for the
				// error-message parsing below.
				String message = RestUtil.getContentAsStringSafe(httpResponse);
				int httpStatus = httpResponse.getStatusLine().getStatusCode();

				PortalLoggerUtil.log(null, "Request to workspace service to update operation failed with "
						+ httpStatus + ". Message - " + message, logger, Level.ERROR, httpSession);

				state.setSuccess(false);

				String errMessage = "";

				// Takes details.errmsg when the body is JSON of that shape; otherwise errMessage
				// stays empty.
				try {

					JSONObject jsonResponse = new JSONObject(message);
					errMessage = jsonResponse.getJSONObject("details").getString(
							"errmsg");

				} catch (Exception e) {
					// Error occurred at the server and hence did not return
					// expected message jsonbject. Retain this textual message
				}

				// For example, a 400 with errmsg "Invalid name" becomes "Invalid name for the
				// operation"; any other code gets a "Failed to update operation." prefix.
				if (httpResponse.getStatusLine().getStatusCode() == 400) {
					state.setDetailedMessage(errMessage + " for " + "the operation");
				} else {
					state.setDetailedMessage("Failed to update operation. " + errMessage);
				}

				response.setOperationResultState(state);
			}

		} catch (CustomException e) {

			// CustomException carries the validation messages from handleOperationCreateOrUpdate,
			// such as a bad operation or processor name, and they are appended for the client.
			// outputResponse is only replaced on success, so the payload here is normally "{}".
			PortalLoggerUtil.log(projectId, "Failed to update operation, Exception -", logger,
					Level.ERROR, httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to update operation - " + e.getMessage());
			response.setPayload(outputResponse.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {

			// Any other exception, such as a missing required JSON key, gets a generic message
			// without details.
			PortalLoggerUtil.log(projectId, "Failed to update operation Exception -", logger,
					Level.ERROR, httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to update operation");
			response.setPayload(outputResponse.toString());
			response.setOperationResultState(state);

		}

		return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Get the content of a service operation.
	 * 
	 * @param projectId
	 * @param serviceId
	 * @param operationId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/{serviceid}/operations/{operationid}/content", method = RequestMethod.GET, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> getOrchestrationOperation(
			@PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId,
			@PathVariable(value = "operationid") String operationId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		String config = null;
		try {
			// Same pattern as getOrchestration: any exception is logged and leaves a null payload
			// under HTTP 200.
			config = getOrchestrationOperation(httpSession, projectId, serviceId, operationId);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, serviceId, "getOrchestrationOperation",
					"Failed to get the operation '" + operationId + "'. Exception -", e);
		}

		OperationResult<String> response = new OperationResult<>(config, null);

		return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Add an operation to service
	 * 
	 * @param config
	 * @param projectId
	 * @param serviceId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/{serviceid}/operations", method = RequestMethod.POST, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> addOrchestrationOperation(
			@RequestBody String config, @PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId,
			HttpSession httpSession) {

		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<>();
		response.setOperationResultState(state);

		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		JSONObject outputResponse = new JSONObject();

		try {

			// Passes null for operationId; this is the only difference from the update endpoint's
			// call.
			HttpResponse httpResponse = handleOperationCreateOrUpdate(httpSession, workspaceId,
					projectId, serviceId, null, config);

			// 409 is checked first and reported as a duplicate name, before the 200/error handling
			// that mirrors the update endpoint.
			if (httpResponse.getStatusLine().getStatusCode() == 409) {

				state.setSuccess(false);
				state.setDetailedMessage("Failed to create operation as another operation with same name already exists");
				response.setOperationResultState(state);

			} else {

				if (httpResponse.getStatusLine().getStatusCode() == 200) {

					String jsonResponse = RestUtil.getContentAsStringSafe(httpResponse);
					outputResponse = ServicesHelper.populateOperationJson(new JSONObject(
							jsonResponse));

					state.setSuccess(true);
					response.setPayload(outputResponse.toString());
					response.setOperationResultState(state);

				} else {

					String message = RestUtil.getContentAsStringSafe(httpResponse);
					int httpStatus = httpResponse.getStatusLine().getStatusCode();

					PortalLoggerUtil.log(null, "Request to workspace service to create operation failed with "
							+ httpStatus + ". Message - " + message, logger, Level.ERROR,
							httpSession);

					state.setSuccess(false);

					String errMessage = "";

					try {

						JSONObject jsonResponse = new JSONObject(message);
						errMessage = jsonResponse.getJSONObject("details").getString(
								"errmsg");

					} catch (Exception e) {
						// Error occurred at the server and hence did not return
						// expected message jsonbject. Retain this textual
						// message
					}

					// A 400 turns errmsg "X" into "X for the operation"; other codes get a "Failed
					// to create operation." prefix.
					if (httpResponse.getStatusLine().getStatusCode() == 400) {
						state.setDetailedMessage(errMessage + " for " + "the operation");
					} else {
						state.setDetailedMessage("Failed to create operation. " + errMessage);
					}

					response.setOperationResultState(state);
				}
			}

		} catch (CustomException e) {

			PortalLoggerUtil.log(projectId, "Failed to create operation. Exception -", logger,
					Level.ERROR, httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to create operation - " + e.getMessage());
			response.setPayload(outputResponse.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {

			PortalLoggerUtil.log(projectId, "Failed to create operation. Exception -", logger,
					Level.ERROR, httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to create operation");
			response.setPayload(outputResponse.toString());
			response.setOperationResultState(state);

		}

		return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);

	}

	/**
	 * Adds a new orchestration service.
	 * 
	 * @param config
	 * @param projectId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(method = RequestMethod.POST, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> addOrchestration(@RequestBody String config,
			@PathVariable(value = "projectid") String projectId, HttpSession httpSession) {

		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<>();
		response.setOperationResultState(state);

		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {

			// Passes the project id into the helper's appId slot and null as its projectId. The
			// new service is then associated with the project unless the path segment is the text
			// "null".
			JSONObject responseObj = handleCreateOrUpdate(httpSession, workspaceId, projectId,
					null, config);

			response.setPayload(responseObj.toString());
			// The state object was attached before the try, so setting its fields here still shows
			// in the response.
			state.setSuccess(true);
			state.setDetailedMessage("Successfully added orchestration service");
			return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);

		} catch (Exception e) {

			DesignerLoggerUtil.logError(httpSession, logger, projectId, "addOrchestration",
					"Failed to create the orchestration. Exception -", e);

			state.setSuccess(false);
			// The exception message goes straight to the client with status 400, unlike the
			// operation endpoints, which answer 200.
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
			return new ResponseEntity<>(response, responseHeaders, HttpStatus.BAD_REQUEST);

		}

	}

	/**
	 * 
	 * Updates the given serviceId for the projectId
	 * 
	 * @param config
	 * @param projectId
	 * @param serviceId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/{serviceid}", method = RequestMethod.PUT, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> updateOrchestration(
			@RequestBody String config, @PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId, HttpSession httpSession) {

		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<>();
		response.setOperationResultState(state);

		String workspaceId = (String) httpSession.getAttribute("workspaceId");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {

			// Passes serviceId into the helper's non-null projectId slot, so the association step
			// there is skipped; the save response is not used.
			handleCreateOrUpdate(httpSession, workspaceId, projectId, serviceId, config);

			state.setSuccess(true);
			state.setDetailedMessage("Successfully updated orchestration service");
			return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);

		} catch (Exception e) {

			DesignerLoggerUtil.logError(httpSession, logger, projectId, "updateOrchestration",
					"Failed to update the orchestration '" + serviceId + "'. Exception -", e);

			state.setSuccess(false);
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
			return new ResponseEntity<>(response, responseHeaders, HttpStatus.BAD_REQUEST);

		}

	}

	/**
	 * Clone an orchestration
	 * 
	 * @param projectId
	 * @param serviceId
	 * @param httpSession
	 * @return
	 */
	@RequestMapping(value = "/{serviceid}/clone", method = RequestMethod.POST, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> cloneService(
			@PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<>();
		OperationResultState state = new OperationResultState();
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		try {

			// The new clone's id becomes the success payload.
			String clonedServiceId = WaasAPIHelper.cloneService(httpSession, projectId, serviceId,
					false);

			// A path segment of the text "null" means there is no project, so the clone is left
			// unassociated.
			if (!projectId.equals("null")) {
				
				WaasAPIHelper.associateService(sessionState, projectId, clonedServiceId,
						"orchestration");
				
			}

			state.setSuccess(true);
			response.setPayload(clonedServiceId);
			response.setOperationResultState(state);

		} catch (CustomException e) {

			PortalLoggerUtil.log(serviceId, "Failed to clone Orchestration service. Exception -",
					logger, Level.ERROR, httpSession, e);

			state.setSuccess(false);
			// On failure the payload is the source service id, not a clone id.
			response.setPayload(serviceId);
			state.setDetailedMessage("Failed to clone Orchestration Service. " + e.getMessage());
			response.setOperationResultState(state);

		} catch (Exception e) {

			PortalLoggerUtil.log(serviceId, "Failed to clone Orchestration service. Exception -",
					logger, Level.ERROR, httpSession, e);

			state.setSuccess(false);
			response.setPayload(serviceId);
			state.setDetailedMessage("Failed to clone Orchestration Service");
			response.setOperationResultState(state);

		}

		return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * Returns the metadata for the input and header parameters belonging to an
	 * orchestration operation.
	 * 
	 * @param projectId
	 * @param serviceId
	 * @param operationId
	 * @param httpSession
	 * @return metadata containing metadata of the input and header parameters
	 *         belonging to an orchestration operation
	 * @throws Exception
	 */
	@RequestMapping(value = "/{serviceid}/operations/{operationid}/samplecodemetadata", method = RequestMethod.GET, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> getMetadataForSampleCode(
			@PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId,
			@PathVariable(value = "operationid") String operationId, HttpSession httpSession)
			throws Exception {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {

			// Loads the parsed operation, so only parameter names need copying out.
			ServiceOperation operationParamObj = servicesHelper.getServiceOperation(httpSession,
					serviceId, operationId, "orchestration", false);

			// Produces for example {"inputparams":["userId"],"headerparams":["token"]}. The arrays
			// are put into the object before they are filled, and the later additions still appear
			// because the object holds the arrays themselves.
			JSONObject sampleCodeJSON = new JSONObject();
			JSONArray inputParamsArrary = new JSONArray();
			sampleCodeJSON.put("inputparams", inputParamsArrary);

			JSONArray headerParamsArray = new JSONArray();
			sampleCodeJSON.put("headerparams", headerParamsArray);

			for (ServiceParameter inputParam : operationParamObj.getInputs()) {
				inputParamsArrary.put(inputParam.getName());
			}
			for (ServiceParameter headerParam : operationParamObj.getHeaders()) {
				headerParamsArray.put(headerParam.getName());
			}

			OperationResult<String> response = new OperationResult<>(sampleCodeJSON.toString(),
					null);

			return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);

		}

		catch (Exception e) {

			// Any failure answers 200 with success false and no payload.
			OperationResultState state = new OperationResultState(
					false,
					"Error encoutered looking up references",
					"Error encoutered looking up references",
					"");

			String workspaceId = (String) httpSession.getAttribute("workspaceId");

			DesignerLoggerUtil
					.logError(workspaceId, projectId, OrchestrationController.class.getSimpleName(),
							"getMetadataForSampleCode",
							"Failed to get the service parameters for  '" + projectId
									+ "'. Exception ", e);

			OperationResult<String> response = new OperationResult<>();
			response.setOperationResultState(state);

			return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
		}

	}

	/**
	 * Checks for validity of the references present in the orchestration. This
	 * will check both integration services and orchestration services
	 * refrenced.
	 * 
	 * @param projectId
	 * @param serviceId
	 * @param httpSession
	 * @return OperationResult with the OperationResultState bearing more
	 *         details of service references. Returns 200 SUCCESS if no
	 *         operation references are missed otherwise returns 400 BAD REQUEST
	 */
	@RequestMapping(value = "/{serviceid}/validateReferences", method = RequestMethod.GET, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> validateReferences(
			@PathVariable(value = "projectid") String projectId,
			@PathVariable(value = "serviceid") String serviceId, HttpSession httpSession) {

		String workspaceId = (String) httpSession
				.getAttribute("workspaceId");

		OperationResult<String> response = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {

			SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
			JSONObject service = new JSONObject();

			// The service JSON is read afterwards, so this call fills the passed object in place.
			WaasAPIHelper.getService(sessionState, projectId, serviceId, service,
					"orchestration");

			HashMap<String, String> refIntSvcIds = new HashMap<>();
			HashMap<String, String> refOrchSvcIds = new HashMap<>();

			/*
			 * Fetch the ids of integration and orchestration services used in
			 * this orchestration service
			 */
			for (int count = 0; count < 2; count++) {

				// Pass 0 handles integration links and pass 1 orchestration links, each with its
				// own id-to-name map and its own service type for the lookup.
				String tag = (count == 0) ? "integration_links" : "orchestration_links";
				HashMap<String, String> refSvcIds = (count == 0) ? refIntSvcIds : refOrchSvcIds;
				String serviceType = (count == 0)
						? "integration"
						: "orchestration";

				// isNull is also true for a missing key, so a service without links of a type adds
				// nothing for it.
				if (!service.isNull(tag)) {

					JSONArray references = service.getJSONArray(tag);

					for (int index = 0; index < references.length(); index++) {
						JSONObject reference = references.getJSONObject(index);
						// Keyed by id, so a repeated reference collapses to one entry; the name is
						// kept for the message.
						refSvcIds.put(reference.getString("id"), reference.getString("name"));
					}

					/*
					 * Remove the linked services found from the above set to
					 * find the ones that have not been linked to the app/proj
					 */
					JSONArray linkedServices = waasAPIHelper.getServices(sessionState, projectId,
							serviceType);

					// Whatever remains is referenced but not linked to the project. For example,
					// references {i1:A, i2:B} with linked [i1] leave {i2:B}.
					for (int index = 0; index < linkedServices.length(); index++) {
						String linkedSvcId = linkedServices.getJSONObject(index).getString("id");
						refSvcIds.remove(linkedSvcId);
					}

				}

			}

			// With no unlinked references on either side, the answer is 200 with success true.
			if (refIntSvcIds.size() == 0 && refOrchSvcIds.size() == 0) {
				OperationResultState state = new OperationResultState(true,
						"All references of service are present",
						"All references of service are present", StringUtils.EMPTY);
				response = new OperationResult<>();
				response.setOperationResultState(state);
				return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
			}

			String errorMessage = "The following services referenced by this orchestration are not linked to the app.<br>";

			// Builds for example "...not linked to the app.<br>Integration - B, C<br>This can
			// cause issues."; the names follow HashMap key order, which is unspecified.
			for (int count = 0; count < 2; count++) {

				String type = (count == 0)
						? "Integration"
						: "Orchestration";
				HashMap<String, String> refSvcIds = (count == 0) ? refIntSvcIds : refOrchSvcIds;

				if (!refSvcIds.isEmpty()) {

					errorMessage += type + " - ";
					boolean isFirst = true;
					Iterator<String> iterator = refSvcIds.keySet().iterator();
					while (iterator.hasNext()) {
						if (!isFirst)
							errorMessage += ", ";
						isFirst = false;
						String refSvcId = iterator.next();
						errorMessage += refSvcIds.get(refSvcId);
					}
					errorMessage += "<br>";

				}
			}

			errorMessage += "This can cause issues.";

			OperationResultState state = new OperationResultState(
					false,
					"Not all the services referenced by this service are present in the application",
					errorMessage, StringUtils.EMPTY);
			response = new OperationResult<>();
			response.setOperationResultState(state);
			// Missing links are reported with 400, as the Javadoc states.
			return new ResponseEntity<>(response, responseHeaders, HttpStatus.BAD_REQUEST);

		}

		catch (Exception e) {
			DesignerLoggerUtil
					.logError(
							workspaceId,
							projectId,
							OrchestrationController.class.getSimpleName(),
							"checkReferencesOfService",
							"Failed to get the Integration services of  '" + projectId
									+ "'. Exception ", e);
			OperationResultState state = new OperationResultState(
					true,
					"Error encoutered looking up references",
					"Error encoutered looking up references", "");
			response = new OperationResult<>();
			response.setOperationResultState(state);
			return new ResponseEntity<>(response, responseHeaders, HttpStatus.OK);
		}

	}

	/**
	 * This method parses fabric service entity XML structure and creates JSON
	 * object
	 * 
	 * @param operationInfo
	 *            Fabric service entity XML structure
	 * @return JSONObject
	 * @throws JAXBException
	 */
	public static JSONObject createMetaJsonFromServiceDef(byte[] operationInfo)
			throws JAXBException {

		JSONObject metaJson = null;

		// Unmarshals the stored operation XML with the operation JAXB context; a document that
		// can't be unmarshalled throws JAXBException to the caller.
		InputSource inputSource = new InputSource(new ByteArrayInputStream(operationInfo));

		JAXBContext context = JAXBHelper.getOperationContext();
		Unmarshaller unmarshaller = context.createUnmarshaller();

		Service service = (Service) unmarshaller.unmarshal(inputSource);

		metaJson = new JSONObject();
		// "operations" starts as an empty array, so the key exists even when the XML lists no
		// service params.
		metaJson.put(OPERATIONS, new JSONArray());

		if (!StringUtils.isEmpty(service.getSecurity())) {
			metaJson.put(SECURITY, service.getSecurity());
		} else {
			metaJson.put(SECURITY, DEFAULT_ORCHESTRATION_SECURITY_LEVEL);
		}

		// Each config param is matched by name. Unknown names are ignored, and a repeated name
		// overwrites the earlier value, except "service", which appends.
		ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
		for (ConfigParam configParam : configParams) {

			String paramValue = configParam.getValue();

			// A LoopingConnector reports "looping" whatever its exec_type. A composite's stored
			// "Sequential" or "Concurrent" lowercases to the matching type constant.
			if (configParam.getName().equals("exec_type")) {

				if (service.getServiceType().equals("LoopingConnector"))
					metaJson.put(SERVICE_TYPE, "looping");
				else
					metaJson.put(SERVICE_TYPE, paramValue.toLowerCase());

			} else if (configParam.getName().equals("preprocessorname")) {

				metaJson.put(PREPROCESSOR, paramValue);

			} else if (configParam.getName().equals("postprocessorname")) {

				metaJson.put(POSTPROCESSOR, paramValue);

			} else if (configParam.getName().equals("preprocessorJS")) {

				metaJson.put("preprocessorJS", paramValue);

			} else if (configParam.getName().equals("postprocessorJS")) {

				metaJson.put("postprocessorJS", paramValue);

			} else if (configParam.getName().equals("loop_count")) {

				metaJson.put(MAX_LOOP_COUNT, paramValue);

			} else if (configParam.getName().equals("loop_separator")) {

				metaJson.put(INPUT_PARAM_SEPERATOR, paramValue);

			} else if (configParam.getName().equals("dependent_tag")) {

				metaJson.put(BREAK_LOOP_PARAM_NAME, paramValue);

			} else if (configParam.getName().equals("dependent_value")) {

				metaJson.put(BREAK_LOOP_PARAM_VALUE, paramValue);

			} else if (configParam.getName().equals("service")) {

				// Rebuilds the "appId/version/serviceId" string that handleComposite and
				// handleLooping split. A blank version becomes "1.0", so app "a1" and service "s1"
				// with no version give "a1/1.0/s1".
				String version = configParam.getApiVersion();
				version = StringUtils.isBlank(version) ? "1.0" : version;
				String operation = String.format("%s/%s/%s",
						configParam.getAppid(), version, paramValue);
				metaJson.getJSONArray(OPERATIONS).put(operation);

			}

		}

		return metaJson;
	}

	/**
	 * Method that handles the creation and updation of orchestration operation.
	 * This constructs the request to send to the server with the operation
	 * details in a JSON to create or update the operation
	 * 
	 * @param httpSession
	 * @param workspaceId
	 * @param appId
	 * @param projectId
	 * @param operationId
	 * @param config
	 * @return
	 * @throws Exception
	 */
	private HttpResponse handleOperationCreateOrUpdate(HttpSession httpSession, String workspaceId,
			String appId, String projectId, String operationId, String config) throws Exception {
		// Callers pass the path project id as appId and the service id as projectId, so the
		// projectId handed to saveOperation below is the orchestration's service id.
		Service operation;
		// type, name, security and operations are required, because getString and getJSONArray
		// throw when a key is missing; the processor keys are optional and default to empty.
		JSONObject configObj = new JSONObject(config);

		String operationType = configObj.getString(SERVICE_TYPE);
		String operationName = configObj.getString(SERVICE_NAME);
		String postProcessor = configObj.has(POSTPROCESSOR)
				? configObj.getString(POSTPROCESSOR)
				: StringUtils.EMPTY;
		String postProcessorJS = configObj.has("postprocessorJS")
				? configObj.getString("postprocessorJS")
				: StringUtils.EMPTY;
		String security = configObj.getString(SECURITY);
		JSONArray operations = configObj.getJSONArray(OPERATIONS);

		// Names and processor classes are validated before anything is built or sent, so a bad
		// value fails with a CustomException and no request is made.
		String errorMsg = ServicesHelper.validateOperationName(operationName);
		if (errorMsg != null) {
			throw new CustomException(errorMsg, 0);
		}

		boolean isValidPostProcessorClass = ServicesHelper.isValidPrePostProcessorClass(postProcessor);
		if (!isValidPostProcessorClass) {
			throw new CustomException(
					"Postprocessor class name should not contain special characters and must begin with an alphabet",
					0);
		}

		// Any type other than concurrent or sequential, including a misspelled one, takes the
		// looping branch and then needs all four looping keys.
		if (ORCHESTRATION_SERVICE_TYPE_CONCURRENT.equals(operationType)
				|| ORCHESTRATION_SERVICE_TYPE_SEQUENTIAL.equals(operationType)) {

			operation = handleComposite(operationName,
					ORCHESTRATION_SERVICE_TYPE_SEQUENTIAL.equals(operationType), postProcessor,
					postProcessorJS, security, operations);

		} else { // this is looping

			String preProcessor = configObj.has(PREPROCESSOR)
					? configObj.getString(PREPROCESSOR)
					: StringUtils.EMPTY;
			String preProcessorJS = configObj.has("preprocessorJS")
					? configObj.getString("preprocessorJS")
					: StringUtils.EMPTY;
			String maxLoopCount = configObj.getString(MAX_LOOP_COUNT);
			String inputParamSeperator = configObj.getString(INPUT_PARAM_SEPERATOR);
			String breakLoopParamName = configObj.getString(BREAK_LOOP_PARAM_NAME);
			String breakLoopParamValue = configObj.getString(BREAK_LOOP_PARAM_VALUE);

			boolean isValidPreProcessorClass = ServicesHelper.isValidPrePostProcessorClass(preProcessor);
			if (!isValidPreProcessorClass) {
				throw new CustomException(
						"Preprocessor class name should not contain special characters and must begin with an alphabet",
						0);
			}

			// The looping branch always passes isSequential true, so its exec_type is stored as
			// "Sequential".
			operation = handleLooping(operationName, true, preProcessor, postProcessor,
					preProcessorJS, postProcessorJS, maxLoopCount, inputParamSeperator,
					breakLoopParamName, breakLoopParamValue, security, operations);
		}

		// The built Service is marshalled to pretty-printed XML in memory, and that XML is sent as
		// the operation content.
		JAXBContext context = JAXBHelper.getApplicationContext();
		Marshaller m = context.createMarshaller();
		m.setProperty("jaxb.formatted.output", true);

		ByteArrayOutputStream operationContent = new ByteArrayOutputStream();
		m.marshal(operation, operationContent);
		// The metadata holds only the type plus the referenced service ids added by
		// updateReferences.
		JSONObject operationMeta = new JSONObject();
		operationMeta.put(SERVICE_TYPE, operationType);
		updateReferences(configObj, operationMeta);

		HttpResponse httpResponse = WaasAPIHelper.saveOperation(httpSession, projectId,
				operationName, operationId, operationContent, operationMeta,
				"orchestration");

		return httpResponse;
	}

	/**
	 * This method creates or updates a orchestration service.
	 * 
	 * @param httpSession
	 * @param workspaceId
	 * @param appId
	 * @param projectId
	 * @param config
	 * @throws Exception
	 */
	private JSONObject handleCreateOrUpdate(HttpSession httpSession, String workspaceId, String appId,
			String projectId, String config) throws Exception {

		JSONObject configObj = new JSONObject(config);
		String serviceName = configObj.getString(SERVICE_NAME);
		// currentName and description are optional; a missing or JSON-null description becomes an
		// empty string.
		String currentServiceName = configObj.isNull("currentName") ? null : configObj
				.getString("currentName");
		String description = configObj.isNull("description") ? "" : configObj
				.getString("description");

		// Name validation runs for a new service (no currentName) and for a rename, and is skipped
		// when the name is unchanged. Its message is thrown as a plain Exception, which the
		// endpoints return with 400.
		if (currentServiceName == null || !currentServiceName.equals(serviceName)) {
			String errorMsg = servicesHelper.validateServiceName(httpSession, currentServiceName,
					serviceName, "Integration");
			if (errorMsg != null)
				throw new Exception(errorMsg);
		}

		// linkedJarInfo defaults to an empty array when it is missing or null.
		JSONArray linkedJarInfo = configObj.isNull("linkedJarInfo") ? new JSONArray() : configObj
				.getJSONArray("linkedJarInfo");

		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);

		// The service is saved with an empty content stream and empty metadata; its operations are
		// saved separately through handleOperationCreateOrUpdate.
		JSONObject responseObj = WaasAPIHelper.saveService(sessionState, workspaceId, appId,
				projectId, serviceName, new ByteArrayOutputStream(), new JSONObject(),
				linkedJarInfo, description, false);

		// The save response must carry serviceId, or getString throws and the request fails.
		String serviceId = responseObj.getString("serviceId");

		// Association happens only when the caller left projectId null, as on create, and appId is
		// not the text "null". appId comes from a path variable, so equals is called on a non-null
		// value.
		if (!appId.equals("null") && projectId == null) {
			WaasAPIHelper.associateService(sessionState, appId, serviceId,
					"orchestration");
		}

		return responseObj;
	}

	/**
	 * This returns a JAXB Composite objec containing all necessary info.
	 * 
	 * @param serviceName
	 * @param isSequential
	 * @param postProcessorClass
	 * @param postProcessorJS
	 * @param operations
	 * @return
	 * @throws Exception
	 */
	private Service handleComposite(String serviceName, boolean isSequential,
			String postProcessorClass, String postProcessorJS, String security,
			JSONArray operations) throws Exception {
		Service service = new Service();
		// The service name becomes the Service's id.
		service.setId(serviceName);
		service.setServiceType("CompositeConnector");
		service.setSecurity(security);

		ServiceConfig serviceConfig = new ServiceConfig();
		service.setServiceConfig(serviceConfig);
		ArrayList<ConfigParam> params = new ArrayList<>();
		serviceConfig.setServiceConfig(params);

		// Params are added in a fixed order: exec_type, then the postprocessor class and JS, then
		// one service entry per operation.
		ConfigParam compositeType = new ConfigParam();
		compositeType.setName("exec_type");
		compositeType.setValue(isSequential ? "Sequential" : "Concurrent");
		params.add(compositeType);

		ConfigParam postProcessor = new ConfigParam();
		postProcessor.setName("postprocessorname");
		postProcessor.setValue(postProcessorClass);
		params.add(postProcessor);

		ConfigParam postProcessorjs = new ConfigParam();
		postProcessorjs.setName("postprocessorJS");
		postProcessorjs.setValue(postProcessorJS);
		params.add(postProcessorjs);

		// The emptiness check runs after the header params are built but before any service entry,
		// so an empty list fails without returning a Service.
		if (operations == null || operations.length() == 0)
			throw new CustomException(
					"Composite operation needs atleast one operation to be selected", 0);

		// Each entry needs at least three "/"-separated parts. For example, "app1/1.0/svc9" gives
		// appid app1, version 1.0 and value svc9; fewer parts throw
		// ArrayIndexOutOfBoundsException, and extra parts are ignored.
		for (int i = 0; i < operations.length(); i++) {
			String operationSet = operations.getString(i);
			String[] tempArray = operationSet.split("\\/");

			String appId = tempArray[0];
			String version = tempArray[1];
			String serviceId = tempArray[2];

			ConfigParam serviceIdParam = new ConfigParam();
			serviceIdParam.setName("service");
			serviceIdParam.setValue(serviceId);

			serviceIdParam.setAppid(appId);
			serviceIdParam.setApiVersion(version);

			params.add(serviceIdParam);
		}

		return service;
	}

	/**
	 * This returns a JAXB Looping objec containing all necessary info.
	 * 
	 * @param serviceName
	 * @param isSequential
	 * @param preProcessorClass
	 * @param postProcessorClass
	 * @param operations
	 * @return
	 * @throws Exception
	 */
	private Service handleLooping(String serviceName, boolean isSequential, String preProcessorClass,
			String postProcessorClass, String preProcessorJS, String postProcessorJS,
			String loopCountValue, String loopSeparatorValue, String breakOutParam,
			String breakOutParamValue, String security, JSONArray operations) throws Exception {
		// Same layout as handleComposite, plus a preprocessor pair before the postprocessor pair
		// and four loop params after the single service entry.
		Service service = new Service();
		service.setId(serviceName);
		service.setServiceType("LoopingConnector");
		service.setSecurity(security);

		ServiceConfig serviceConfig = new ServiceConfig();
		service.setServiceConfig(serviceConfig);
		ArrayList<ConfigParam> params = new ArrayList<>();
		serviceConfig.setServiceConfig(params);

		ConfigParam compositeType = new ConfigParam();
		compositeType.setName("exec_type");
		compositeType.setValue(isSequential ? "Sequential" : "Concurrent");
		params.add(compositeType);

		ConfigParam preProcessor = new ConfigParam();
		preProcessor.setName("preprocessorname");
		preProcessor.setValue(preProcessorClass);
		params.add(preProcessor);

		ConfigParam preProcessorjs = new ConfigParam();
		preProcessorjs.setName("preprocessorJS");
		preProcessorjs.setValue(preProcessorJS);
		params.add(preProcessorjs);

		ConfigParam postProcessor = new ConfigParam();
		postProcessor.setName("postprocessorname");
		postProcessor.setValue(postProcessorClass);
		params.add(postProcessor);

		ConfigParam postProcessorjs = new ConfigParam();
		postProcessorjs.setName("postprocessorJS");
		postProcessorjs.setValue(postProcessorJS);
		params.add(postProcessorjs);

		if (operations == null || operations.length() == 0)
			throw new CustomException("Looping operation needs an operation to be selected", 0);

		// Only the first entry of operations is used; any further entries are dropped.
		String operationSet = operations.getString(0);
		String[] parts = operationSet.split("\\/");

		String appId = parts[0];
		String version = parts[1];
		String serviceId = parts[2];

		ConfigParam serviceIdParam = new ConfigParam();
		serviceIdParam.setName("service");
		serviceIdParam.setValue(serviceId);

		serviceIdParam.setAppid(appId);
		serviceIdParam.setApiVersion(version);

		params.add(serviceIdParam);

		// The loop values are stored as the raw strings received, with no numeric check on the
		// count.
		ConfigParam loopCount = new ConfigParam();
		loopCount.setName("loop_count");
		loopCount.setValue(loopCountValue);
		params.add(loopCount);

		ConfigParam loopSeparator = new ConfigParam();
		loopSeparator.setName("loop_separator");
		loopSeparator.setValue(loopSeparatorValue);
		params.add(loopSeparator);

		ConfigParam dependentTag = new ConfigParam();
		dependentTag.setName("dependent_tag");
		dependentTag.setValue(breakOutParam);
		params.add(dependentTag);

		ConfigParam dependentValue = new ConfigParam();
		dependentValue.setName("dependent_value");
		dependentValue.setValue(breakOutParamValue);
		params.add(dependentValue);

		return service;
	}

	/**
	 * This gets the details of an orchestration
	 * 
	 * @param httpSession
	 * @param projectId
	 * @param serviceId
	 * @throws Exception
	 */
	private String getOrchestration(HttpSession httpSession, String projectId, String serviceId)
			throws Exception {
		// Fetches the service listing once, then makes one content request per operation, so the
		// work grows with the number of operations.
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		JSONObject serviceJSONObj = new JSONObject();
		WaasAPIHelper.getService(sessionState, projectId, serviceId, serviceJSONObj,
				"orchestration");

		JSONArray operations = new JSONArray();
		// operation_list is required; if it is missing, this throws and the endpoint returns a
		// null payload.
		int len = serviceJSONObj.getJSONArray("operation_list").length();

		for (int i = 0; i < len; i++) {

			JSONObject operation = serviceJSONObj.getJSONArray("operation_list").getJSONObject(i);

			int operationId = operation.getInt("id");
			String contentLink = operation.getString("content_link");

			byte[] content = WaasAPIHelper.getOperationContent(httpSession, serviceId, operationId,
					contentLink);
			// Each operation's XML is decoded into the UI shape, and the listed name and numeric
			// id are added because the decoded meta carries neither.
			JSONObject operationInfo = createMetaJsonFromServiceDef(content);

			operationInfo.put("name", operation.getString("name"));
			operationInfo.put("id", operationId);

			operations.put(i, operationInfo);
		}

		JSONObject orchestrationJson = new JSONObject();
		orchestrationJson.put("operation_list", operations);
		orchestrationJson.put("name", serviceJSONObj.getString("name"));
		// description must be present in the service JSON, or getString throws.
		orchestrationJson.put("description", serviceJSONObj.getString("description"));

		return orchestrationJson.toString();
	}

	/**
	 * This gets the configuration of an operation of an orchestration.
	 * 
	 * @param httpSession
	 * @param projectId
	 * @param serviceId
	 * @param operationId
	 * @throws Exception
	 */
	private String getOrchestrationOperation(HttpSession httpSession, String projectId,
			String serviceId, String operationId) throws Exception {
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		JSONObject serviceJSONObj = new JSONObject();
		WaasAPIHelper.getService(sessionState, projectId, serviceId, serviceJSONObj,
				"orchestration");

		JSONArray operations = serviceJSONObj.getJSONArray("operation_list");

		// A non-numeric operationId throws NumberFormatException, which the endpoint turns into a
		// null payload.
		int opId = Integer.parseInt(operationId);
		JSONObject operationInfo = new JSONObject();
		// Finds the listed entry with the matching id. If none matches, operationInfo stays empty,
		// the getString below throws, and the caller gets a null payload.
		for (int i = 0; i < operations.length(); i++) {

			if (operations.getJSONObject(i).getInt("id") == opId) {
				operationInfo = operations.getJSONObject(i);
				break;
			}

		}

		String contentLink = operationInfo.getString("content_link");

		byte[] content = WaasAPIHelper.getOperationContent(httpSession, serviceId, opId,
				contentLink);
		JSONObject orchestrationJson = createMetaJsonFromServiceDef(content);
		// Only the name is added here, not the id.
		orchestrationJson.put("name", operationInfo.getString("name"));

		return orchestrationJson.toString();
	}

	/**
	 * Read and add the service Ids from config into operationMeta
	 * 
	 * @param config
	 * @param operationMeta
	 * @throws Exception
	 */
	private void updateReferences(JSONObject config, JSONObject operationMeta) throws Exception {
		// Returns early when config has no operations, which leaves operationMeta with just its
		// type.
		if (config.isNull("operations"))
			return;

		// Both arrays are created whenever operations is present, so the metadata has both keys
		// even when there are no ids.
		if (operationMeta.isNull("integration"))
			operationMeta.put("integration", new JSONArray());
		if (operationMeta.isNull("orchestration"))
			operationMeta.put("orchestration", new JSONArray());

		for (int count = 0; count < 2; count++) {

			String configTag = (count == 0) ? "integration_service_ids" : "orchestration_service_ids";
			String metaTag = (count == 0)
					? "integration"
					: "orchestration";

			if (!config.isNull(configTag)) {

				JSONArray serviceIds = config.getJSONArray(configTag);

				// Ids are appended as given, with duplicates kept.
				for (int index = 0; index < serviceIds.length(); index++) {
					String serviceId = serviceIds.getString(index);
					operationMeta.getJSONArray(metaTag).put(serviceId);
				}

			}

		}

	}

}

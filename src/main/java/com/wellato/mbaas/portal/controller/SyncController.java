/*
 * Spring MVC controller under /projects/{projectId}/sync that backs the sync-configuration
 * designer. It exports and validates a project's stored sync configuration, edits a sync-scope
 * JSON sent by the client, and derives sync attributes and parameter mappings from a service
 * operation. It also inspects a relational database to build sync objects. Every JSON endpoint
 * wraps its payload in an OperationResult whose OperationResultState carries a success flag and a
 * message; some report failure only through that state with HTTP 200, while the database and
 * validate endpoints return an error status. Database endpoints turn connection details from the
 * request body into a property map via getConnectionProperties and open a fresh RDBMSConnector on
 * every call. Attribute generation and mapping share one naming rule: a parameter name loses
 * everything up to its first dot, so attributes built by addAttribute can later be found again by
 * addMap.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.mbaas.designer.connector.RDBMSConnector;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.ServiceOperation;
import com.wellato.mbaas.portal.entity.ServiceParameter;
import com.wellato.mbaas.portal.helper.SyncConfigurationHelper;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.sd.entity.DatabaseType;
import com.wellato.sync.syncconfig.FilterParameterList;
import com.wellato.sync.syncconfig.FilterParameters;
import com.wellato.sync.syncconfig.Relationships;
import com.wellato.sync.syncconfig.SyncAttribute;
import com.wellato.sync.syncconfig.SyncAttributes;
import com.wellato.sync.syncconfig.SyncConfiguration;
import com.wellato.sync.syncconfig.SyncObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.dialect.Dialect;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/projects/{projectId}/sync")

public class SyncController {
    
	private static Logger logger = Logger.getLogger(SyncController.class);
	/**
	 * These helpers are instance fields of a Spring controller, which is a singleton by default,
	 * so one instance of each serves all concurrent requests.
	 */
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
	private SyncConfigurationHelper syncConfigurationHelper = new SyncConfigurationHelper();
	
	/**
	 * Character-class union of everything that is not a word character or digit, plus '|' and '_'.
	 * Because Java's \w is ASCII-only here, getGlobalName ends up keeping only ASCII letters and
	 * digits.
	 */
	private static final String SPECIAL_CHARACTERS_REGEX = "[[^\\w\\d]||_]";
	private static final Pattern SPECIAL_CHARACTERS_PATTERN = Pattern
			.compile(SPECIAL_CHARACTERS_REGEX);
	/**
	 * Hibernate dialect class names that generateSyncObjects picks from the request's database
	 * type, so column types can be translated through the matching dialect.
	 */
	private static final String MYSQL_DIALECT = "org.hibernate.dialect.MySQL5Dialect";
	private static final String MSSQL_DIALECT = "org.hibernate.dialect.SQLServer2008Dialect";
	private static final String ORACLE_DIALECT = "org.hibernate.dialect.Oracle10gDialect";
	private static final String HIBERNATE_DIALECT = "hibernate.dialect";
	
	public static final String SYNC_CONFIG = "syncconfig";
	public static final String JAR_ID = "jarId";
	public static final String SERVICE_ID = "serviceId";
	public static final String PERSISTENT_DBTYPE = "MYSQL";
	public static final String TYPE = "type";
	public static final String OBJECT = "object";
	public static final String ATTRIBUTE = "attribute";
	public static final String RELATIONSHIP = "relationship";
	public static final String FILTER = "filter";
	public static final String OBJECT_NAME = "objectname";
	public static final String RELATIONSHIP_TYPE = "relationshiptype";
	public static final String TARGETOBJECT_NAME = "targetobject";
	public static final String FILTER_NAME = "filtername";
	public static final String ATTRIBUTE_NAME = "attributename";
	public static final String CASCADE = "cascade";
	public static final String SYNC_DATASOURCE_TYPE = "dataSourceType";
	/**
	 * Length caps that getGlobalName applies to generated names: 56 characters for sync objects
	 * (tables) and 50 for sync attributes (columns).
	 */
	public static final int MAXLENGTH_SYNCOBJECT = 56;
	public static final int MAXLENGTH_SYNCATTRIBUTE = 50;
	private ServicesHelper servicesHelper = new ServicesHelper();


	@RequestMapping(value = "/export", method = RequestMethod.GET, headers = "Accept=application/json")
	public void exportSyncConfig(
			@PathVariable("projectId") String projectId,
			HttpSession httpSession, HttpServletResponse response) {

		ByteArrayOutputStream serviceDefinitionXmlBAOS = null;
		try {
			byte[] syncContent = waasAPIHelper.getSyncConfig(httpSession,
					projectId, true);
			// The stored bytes are parsed into a SyncConfiguration and serialized again with the
			// session, so the download is the helper's serialization rather than the raw stored
			// bytes. A stored configuration that fails to parse goes to the error branch.
			SyncConfiguration syncConfiguration = SyncConfigurationHelper.deserialize(new ByteArrayInputStream(syncContent));
			serviceDefinitionXmlBAOS = SyncConfigurationHelper.serialize(
					syncConfiguration, httpSession);

			// Clears any headers and buffered body already on the response before it is turned
			// into an XML attachment named syncconfig.xml.
			response.reset();
			response.setContentType("application/xml");
			response.setHeader("Content-Disposition",
					"attachment;\tfilename=syncconfig.xml");
			serviceDefinitionXmlBAOS.writeTo(response.getOutputStream());
			response.flushBuffer();

		} catch (Exception e) {
			PortalLoggerUtil.log(projectId,
					"Failed to export the sync config.", logger, Level.ERROR,
					httpSession, e);
			// On any failure the response is rebuilt as a plain-text attachment named error.txt,
			// so the client still receives a download, this time carrying a fixed message instead
			// of the configuration.
			response.reset();
			response.setContentType("text/plain");
			response.setHeader("Content-Disposition",
					"attachment;\tfilename=error.txt");
			try {
				response.getOutputStream()
				.write("Failed to export the sync config. Please try again later."
						.getBytes());
				response.flushBuffer();
			} catch (IOException ex) {
				PortalLoggerUtil
				.log(projectId,
						"Failed to write ByteArrayOutputStream to response during the export of sync config.",
						logger, Level.ERROR, httpSession, ex);
			}
		}
	}

	@RequestMapping(value = "/validateErrors", method = RequestMethod.GET)
	public void validationErrors(
			@PathVariable("projectId") String projectId,
			HttpSession httpSession, HttpServletResponse httpServletResponse) {

		DesignerLoggerUtil.logDebug((String) httpSession.getAttribute("tenant_id"), projectId, "SyncController", "validationErrors", "START");
		try {
			httpServletResponse.setContentType("text/plain");
			httpServletResponse.setHeader("Content-Disposition",
					"attachment;\tfilename=errors.txt");
			ServletOutputStream outputStream = httpServletResponse
					.getOutputStream();
			StringBuffer errMessages = new StringBuffer();

			// The helper appends its findings to errMessages and returns true when the
			// configuration is valid. The downloaded errors.txt therefore holds either the fixed
			// "valid" text or the collected messages.
			if (syncConfigurationHelper.validateSyncConfiguration(httpSession,
					errMessages, projectId)) {
				outputStream.write("SyncConfiguration is valid".getBytes());
			} else {
				outputStream.write(errMessages.toString().getBytes());
			}
			outputStream.flush();
		} catch (Exception e) {
			// Exceptions are only logged here; the client gets whatever was written before the
			// failure, or an empty body.
			DesignerLoggerUtil.logError(httpSession, logger, projectId,
					"validationErrors",
					"Unhandled Exception. Exception -", e);
		}
	}

	@RequestMapping(value = "/validate", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<OperationResult<String>> validateSyncConfiguration(
			@PathVariable("projectId") String projectId,
			HttpSession httpSession) {

		DesignerLoggerUtil.logDebug((String) httpSession.getAttribute("tenant_id"), projectId, "SyncController", "validateSyncConfiguration", "START");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();

		try {
			StringBuffer errMessages = new StringBuffer();

			// An invalid configuration is reported with success false and the collected messages,
			// but still as HTTP 200. Only an exception produces BAD_REQUEST.
			if (syncConfigurationHelper.validateSyncConfiguration(httpSession,
					errMessages, projectId)) {
				state.setSuccess(true);
				state.setHeading("Success");
				state.setDetailedMessage("Sync Configuration is Valid");
			} else {
				state.setSuccess(false);
				state.setHeading("Error");
				state.setDetailedMessage(errMessages.toString());
			}
			response.setOperationResultState(state);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, projectId,
					"validateSyncConfiguration",
					"Unhandled Exception. -", e);
			state.setSuccess(false);
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
			return new ResponseEntity<OperationResult<String>>(response,
					responseHeaders, HttpStatus.BAD_REQUEST);
		}
		// The END debug entry is written only on the normal path; the exception branch returns
		// before reaching it.
		DesignerLoggerUtil.logDebug((String) httpSession.getAttribute("tenant_id"), projectId, "SyncController", "validateSyncConfiguration", "END");
		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}


	@RequestMapping(value = "/operationmap", method = RequestMethod.PUT, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> generateOperationMapping(
			@RequestBody String config,
			@PathVariable("projectId") String projectId,
			@RequestParam("type") String serviceType, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		OperationResult<String> response = null;
		OperationResultState state = new OperationResultState();

		try {
			// The body must contain service_id, operation_id and an attributes array. A missing
			// key makes org.json throw, which the catch below turns into a failed state that is
			// still sent with HTTP 200.
			JSONObject configObject = new JSONObject(config);
			String serviceId = configObject.getString("service_id");
			String operationId = configObject.getString("operation_id");
			JSONArray attributes = configObject.getJSONArray("attributes");
			// The mappings JSON has inputs, outputs and headers arrays and is returned as a string
			// payload.
			JSONObject mappings = internalGenerateMappings(httpSession,
					projectId, attributes, serviceId, operationId, serviceType);
			state.setSuccess(true);
			response = new OperationResult<String>(mappings.toString(), state);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, projectId,
					"generateOperationMapping",
					"Failed to get the mappings. Exception -", e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to get the mappings. Exception : "
					+ e.getMessage());
			// On failure the payload is an empty string, so clients must check the state's success
			// flag rather than the payload.
			response = new OperationResult<String>(new String(), state);
		}
		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}

	/**
	 * This REST web service will generate the sync attributes from the
	 * operation's input/output parameters
	 * 
	 * @param projectId
	 * @param serviceId
	 * @param operationId
	 * @param serviceType
	 * @param httpSession
	 * @return the generated attributes as a JSON array string
	 */
	@RequestMapping(value = "/generateattributes", method = RequestMethod.GET, headers = "Accept=application/json")
	@ResponseBody
	public ResponseEntity<OperationResult<String>> generateAttributes(
			@PathVariable("projectId") String projectId,
			@RequestParam("serviceId") String serviceId,
			@RequestParam("operationId") String operationId,
			@RequestParam("type") String serviceType, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		OperationResult<String> response = null;
		OperationResultState state = new OperationResultState();

		try {
			ServiceOperation operation = servicesHelper.getServiceOperation(
					httpSession, serviceId, operationId, serviceType, true);

			// The case-insensitive TreeMap merges attributes whose names differ only by case and
			// returns them in alphabetical order. Because inputs are added before outputs and
			// addAttribute never overwrites an entry, an input parameter's type wins over a
			// same-named output.
			TreeMap<String, JSONObject> attributes = new TreeMap<String, JSONObject>(
					String.CASE_INSENSITIVE_ORDER);
			for (ServiceParameter param : operation.getInputs()) {
				addAttribute(attributes, param);
			}
			for (ServiceParameter param : operation.getOutputs()) {
				addAttribute(attributes, param);
			}
			JSONArray attributeArray = new JSONArray();
			for (JSONObject attribute : attributes.values()) {
				attributeArray.put(attribute);
			}
			// The state object is attached before its fields are set; this works because the
			// result holds a reference to the same object, so the later setSuccess calls are what
			// the client sees.
			response = new OperationResult<String>(
					attributeArray.toString(), null);
			response.setOperationResultState(state);
			state.setSuccess(true);
			state.setDetailedMessage("Done");
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, projectId,
					"generateAttributes",
					"Failed to generate the attributes for " + serviceId
					+ "." + operationId + ". Exception -", e);
			// As above, the shared state reference is filled in after construction. The payload is
			// an empty string and the HTTP status stays 200.
			response = new OperationResult<String>(new String(), state);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to get the attribute list - "
					+ e.getMessage());
		}
		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}

	/**
	 * @param object
	 *            A Sync Object from the Sync Configuration
	 * @return A list of names(relation names) about the possible target object a
	 *         {@link SyncObject} can relate with
	 */
	@RequestMapping(value = "/relationships", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<OperationResult<TreeSet<String>>> generateRelations(
			@RequestBody String object,
			@PathVariable("projectId") String projectId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		OperationResult<TreeSet<String>> response = new OperationResult<TreeSet<String>>();
		OperationResultState state = new OperationResultState();

		// The body is parsed outside the try, so malformed JSON escapes the handler as an
		// exception instead of being reported through the OperationResult state.
		JSONObject jsonobj = new JSONObject(object);

		try {
			state.setSuccess(true);
			response.setOperationResultState(state);
			// The payload is the set of relation names computed by the helper from the posted sync
			// object. On failure the payload is left unset and only the state describes the error.
			response.setPayload(SyncConfigurationHelper.generateRelations(jsonobj)
					);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, projectId, "generateRelations", "Failed to generate the relations for syncobject . Exception -", e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to get the attribute list - "
					+ e.getMessage());
			response.setOperationResultState(state);
		}

		return new ResponseEntity<OperationResult<TreeSet<String>>>(response,
				responseHeaders, HttpStatus.OK);
	}

	/**
	 * Adds one sync-attribute JSON object for a service parameter unless a case-insensitively
	 * equal name is already present. For example, "order.Customer-Id" of type "number" becomes
	 * attribute "CustomerId" with type "int", key false and nullable true.
	 */
	public static void addAttribute(TreeMap<String, JSONObject> attributes,
			ServiceParameter param) {

		String SPECIAL_CHARACTERS = "[-]";
		String attributeName = param.getName().trim();

		// Only the text before the first dot is dropped, and only when that dot is not the first
		// character: "a.b.c" becomes "b.c", which the check below then rejects.
		int index = attributeName.indexOf('.');
		if (index > 0) {
			attributeName = attributeName.substring(index + 1);
		}

		attributeName = attributeName.replaceAll(SPECIAL_CHARACTERS, "");
		// Names that end up blank, or that still contain a dot after the first character, produce
		// no attribute.
		if(!StringUtils.isBlank(attributeName) && attributeName.indexOf('.') <=0) {
			if (!attributes.containsKey(attributeName)) {
				boolean isKey = attributeName.toLowerCase().equals("id");
				JSONObject attribute = new JSONObject();
				attribute.put("key", isKey);
				attribute.put("nullable", !isKey);
				attribute.put("auto-generated", isKey);
				String type = param.getType();
				// Parameter types are normalised to the attribute vocabulary: "number" becomes
				// "int", while "string", "date" and "boolean" are kept. Any other type falls back
				// to "string".
				if (type.equals("number")) {
					type = "int";
				} else if (!(type.equals("string") || type.equals("date")
						|| type.equals("boolean"))) {
					type = "string";
				}
				attribute.put("type", type);
				attribute.put("name", attributeName);
				attributes.put(attributeName, attribute);
			}
		}
	}

	@RequestMapping(value = "/syncscopeentity", method = RequestMethod.DELETE)
	@ResponseBody
	public ResponseEntity<OperationResult<String>> deleteEntity(
			@RequestBody String object,
			@PathVariable("projectId") String projectId, HttpSession httpSession) {

		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		OperationResult<String> response = new OperationResult<String>();
		OperationResultState state = new OperationResultState();
		JSONObject jsonobj = new JSONObject(object);

		// Get the entity type passed through UI and delete the entity :
		String type = jsonobj.getString("type");

		try {
			// The sync scope arrives as a JSON string nested inside the body. The helper calls
			// below modify this parsed object, and its updated form is returned as the payload.
			JSONObject syncScope = new JSONObject(jsonobj.getString("syncconfig"));
			String objectName = jsonobj.getString("objectname");
			// If type is object then, delete the sync object from the syncscope
			if (type.equals("object")) {
				SyncConfigurationHelper.deleteSyncObject(syncScope, objectName);
			}
			// If type is relationship then, delete the relationship by
			// specifying relationshipType, relationName
			else if (type.equals("relationship")) {
				String relType = jsonobj.getString("relationshiptype");
				String relObjectName = jsonobj.getString("targetobject");
				// Relationship deletion needs the relationship type, the target object name, a
				// cascade flag and the relationattributelist array. Any missing key throws and is
				// reported as a failed state.
				boolean cascade = jsonobj.getBoolean("cascade");
				JSONArray relationAttributeMap = jsonobj
						.getJSONArray("relationattributelist");
				SyncConfigurationHelper.deleteRelationship(relObjectName, objectName, syncScope, relType,
						cascade, relationAttributeMap);
			}
			// If type is filter then, delete the filter based on filter name
			else if (type.equals("ClientFilterParameters") || type.equals("ServerFilterParameters")) {
				String filterName = jsonobj.getString("filtername");
				SyncConfigurationHelper.deleteFilter(syncScope, objectName,filterName, type);
			}
			// type is attribute, then delete the attribute
			else if (type.equals("attribute")) {
				String attributeName = jsonobj.getString("attributename");
				SyncConfigurationHelper.deleteSyncAttribute(syncScope, objectName, attributeName);
			}
			// A type matching none of the branches deletes nothing and still reports success,
			// returning the scope unchanged.
			state.setSuccess(true);
			response.setOperationResultState(state);
			response.setPayload(syncScope.toString());
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, logger, projectId,
					"deleteEntity",
					"Failed to delete " + type + ". Exception -", e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to delete " + type + ":"
					+ e.getMessage());
			response.setOperationResultState(state);
		}
		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}

	/**
	 * Builds the input and output parameter mappings for an operation. Each parameter is matched
	 * against the client-supplied attributes by lowercased name, and only matches whose types
	 * agree are kept.
	 */
	private static JSONObject internalGenerateMappings(HttpSession httpSession,
			String projectId, JSONArray attributes, String serviceId,
			String operationId, String serviceType) throws Exception {

		HashMap<String, JSONObject> attributeNameMap = new HashMap<String, JSONObject>();
		for (int index = 0; index < attributes.length(); index++) {
			JSONObject attribute = attributes.getJSONObject(index);
			String attributeName = attribute.getString("name");
			// Keys are lowercased so lookups in addMap ignore case. If two attributes share a name
			// apart from case, the later one in the array replaces the earlier.
			attributeNameMap.put(attributeName.toLowerCase(), attribute);
		}

		// A separate ServicesHelper is created here because this static method cannot reach the
		// instance field.
		ServicesHelper servicesHelper = new ServicesHelper();

		ServiceOperation operation = servicesHelper.getServiceOperation(
				httpSession, serviceId, operationId, serviceType, true);
		JSONObject mappings = new JSONObject();
		JSONArray inputMap = new JSONArray();
		mappings.put("inputs", inputMap);
		for (ServiceParameter param : operation.getInputs()) {
			addMap(inputMap, attributeNameMap, param);
		}
		JSONArray outputMap = new JSONArray();
		mappings.put("outputs", outputMap);
		for (ServiceParameter param : operation.getOutputs()) {
			addMap(outputMap, attributeNameMap, param);
		}
		JSONArray headerMap = new JSONArray();
		// The headers array is always returned empty; only inputs and outputs are filled.
		mappings.put("headers", headerMap);
		return mappings;
	}

	/**
	 * Appends one mapping when the parameter has a matching attribute of the same type. For
	 * example, parameter "Order.Qty" of type "number" matches attribute "qty" of type "int" and
	 * yields Source ATTRIBUTE, SourceValue "qty", Name "Order.Qty".
	 */
	private static void addMap(JSONArray mappings,
			HashMap<String, JSONObject> attributes, ServiceParameter param) {
		String paramName = param.getName();
		String expectedAttributeName = paramName.toLowerCase();
		int index = paramName.indexOf('.');
		// Mirrors addAttribute's prefix stripping, but hyphens are not removed here. A parameter
		// name containing '-' therefore finds no attribute generated from it.
		if (index > 0) {
			expectedAttributeName = expectedAttributeName.substring(index + 1);
		}
		JSONObject attribute = attributes.get(expectedAttributeName);
		String attributeName = attribute != null ? attribute.getString("name")
				: null;
		String attributeType = attribute != null ? attribute.getString("type")
				: null;
		// Attribute types use "int" where service parameters use "number", so the type is
		// translated back before comparing.
		if (attributeType != null && attributeType.equals("int")) {
			attributeType = "number";
		}
		// With no matching attribute, attributeType is null, equals returns false and the
		// parameter is skipped rather than mapped.
		if (param.getType().equals(attributeType)) {
			JSONObject map = new JSONObject();
			map.put("Source", "ATTRIBUTE");
			map.put("SourceValue", attributeName);
			map.put("Name", paramName);
			mappings.put(map);
		}
	}

	@RequestMapping(value = "/fetchschemas", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<OperationResult<String>> fetchSchemas(@RequestBody String object,@PathVariable("projectId") String projectId, HttpSession httpSession) {

		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<String>();
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {
			RDBMSConnector rdbmsConnector = new RDBMSConnector(getConnectionProperties(object)); // Establishing connection with the source database
			// Passing null asks the connector for all schemas. The result's "schemas" array is
			// returned to the client as a JSON string.
			JSONArray fetchedSchemasMeta = rdbmsConnector.getSchemasMeta(null).getJSONArray("schemas");

			state.setSuccess(true);
			state.setDetailedMessage("Schemas fetched successfully!");
			response.setPayload(fetchedSchemasMeta.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {
			PortalLoggerUtil.log(projectId,
					"Exception while fetching schemas from a database. Exception - ",
					logger, Level.ERROR, httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch schemas from database");
			response.setOperationResultState(state);

			// Unlike the mapping endpoints, a failure here is signalled with HTTP 400 as well as
			// in the state.
			return new ResponseEntity<OperationResult<String>>(response,
					responseHeaders, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetchschemas/{schemaName}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<OperationResult<String>> fetchTables(
			@RequestBody String propertiesJson,
			@PathVariable("projectId") String projectId,
			@PathVariable("schemaName") String schemaName,
			HttpSession httpSession) {

		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<String>();
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {

			// The body carries the same connection keys as fetchSchemas, while the schema to list
			// comes from the URL path.
			RDBMSConnector rdbmsConnector = new RDBMSConnector(getConnectionProperties(propertiesJson)); // Establishing a connection with the source database
			JSONArray fetchedTablesMeta = rdbmsConnector
					.getTablesMeta(schemaName, null).getJSONArray("tables");

			state.setSuccess(true);
			state.setDetailedMessage("Tables fetched successfully!");
			response.setPayload(fetchedTablesMeta.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {
			PortalLoggerUtil.log(projectId,
					"Exception while fetching table meta for " + schemaName
					+ ". Exception - ", logger, Level.ERROR,
					httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to fetch table meta for "
					+ schemaName);
			response.setOperationResultState(state);

			// Table-listing failures return HTTP 500, unlike the 400 used by fetchSchemas and
			// generateSyncObjects.
			return new ResponseEntity<OperationResult<String>>(response,
					responseHeaders, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}

	@RequestMapping(value = "/generatesyncobjects", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<OperationResult<String>> generateSyncObjects(
			@RequestBody String object,
			@PathVariable("projectId") String projectId,
			HttpSession httpSession) throws CustomException, Exception {

		OperationResultState state = new OperationResultState();
		OperationResult<String> response = new OperationResult<String>();
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);

		try {

			// The same body supplies the database type, the schema, the array of table names and
			// the connection keys read by getConnectionProperties.
			JSONObject dbProperties = new JSONObject(object);
			String dbType = dbProperties.getString("type");
			Properties dialectProp = new Properties();

			// The type string is compared with DatabaseType constant names. A type outside MySQL,
			// SQL Server and Oracle leaves the dialect property unset before Dialect.getDialect is
			// called.
			if (dbType.equals(DatabaseType.MYSQL.toString())) {
				dialectProp.setProperty(HIBERNATE_DIALECT, MYSQL_DIALECT);
			} else if (dbType.equals(DatabaseType.MSSQLSERVER.toString())) {
				dialectProp.setProperty(HIBERNATE_DIALECT, MSSQL_DIALECT);

			} else if (dbType.equals(DatabaseType.ORACLE.toString())) {
				dialectProp.setProperty(HIBERNATE_DIALECT, ORACLE_DIALECT);
			}

			Dialect dialect = Dialect.getDialect(dialectProp); // Dialect is passed to the function to convert
			// JDBC types to hibernate types
			String schemaName = dbProperties.getString("schema");
			JSONArray tables = dbProperties.getJSONArray("tables");
			RDBMSConnector rdbmsConnector = new RDBMSConnector(getConnectionProperties(object));
			// Metadata comes back keyed by table name, and the loop walks the requested names in
			// order. A requested name with no entry yields a null cast, and the resulting
			// exception ends in the catch block's HTTP 400.
			Map<String, Metadata> tablesMeta = rdbmsConnector.getDetailedTablesMeta(schemaName,tables);
			JSONArray syncObjects = new JSONArray();
			String tableName;
			for (int index = 0; index < tables.length(); index++) {
				tableName = tables.getString(index);
				SyncObject syncObject = new SyncObject();
				// Global names are stripped to ASCII letters and digits and cut to 56 characters,
				// so distinct table names can produce the same global name.
				syncObject.setGlobalName(getGlobalName(tableName,MAXLENGTH_SYNCOBJECT));
				syncObject.setSourceName(tableName);
				syncObject.setSourceSchema(schemaName);
				RDBMSTableMetadata fields = (RDBMSTableMetadata) tablesMeta.get(tableName);
				List<RDBMSFieldMetadata> listOfColumns = fields.getFieldMetaData();
				SyncAttributes syncAttributes = new SyncAttributes();
				List<SyncAttribute> syncAttributesList = syncAttributes.getSyncAttribute();
				// to store attribute name and primary key pair
				Map<String, Boolean> pkSyncAttributeMap = new HashMap<String, Boolean>();
				SyncAttribute syncAttribute;
				for (RDBMSFieldMetadata currentColumn : listOfColumns) {
					syncAttribute = new SyncAttribute();

					syncAttribute.setAutogenerated(currentColumn.isAutoGenerated());
					syncAttribute.setGlobalName(getGlobalName(currentColumn.getName()  ,MAXLENGTH_SYNCATTRIBUTE));
					syncAttribute.setIsNullable(currentColumn.isNullable());
					// Column length is stored as its decimal string form.
					syncAttribute.setLength(String.valueOf(currentColumn.getLength()));
					syncAttribute.setSourceName(currentColumn.getName());
					// The column label passed along is only used in the warning logged when the
					// type cannot be converted; in that case the attribute's type is null.
					syncAttribute.setType(convertJDBCToHibernateType(currentColumn, dialect, httpSession, projectId, tableName + "." + currentColumn.getName()));
					// Keyed by global name, so columns whose names collapse to the same global
					// name share one entry and the last column's primary-key flag wins.
					pkSyncAttributeMap.put(syncAttribute.getGlobalName(),
							currentColumn.isPrimaryKey());
					syncAttributesList.add(syncAttribute);
				}
				syncObject.setSyncAttributes(syncAttributes);
				syncObject.setRelationships(new Relationships());
				FilterParameters filterParameters = new FilterParameters();
				filterParameters.setClientFilterParameters(new FilterParameterList());
				filterParameters.setServerFilterParameters(new FilterParameterList());
				syncObject.setFilterParameters(filterParameters);
				// Each generated object starts with empty relationships, empty client and server
				// filter lists, and is flagged as neither generated nor an intersection table.
				syncObject.setGenerated(false);
				syncObject.setIntersectionTable(false);

				// To add boolean isKey to SyncAttribute after the Object is
				// converted to Json
				ObjectMapper mapper = SyncConfigurationHelper.objectMapper();
				// The lookups below rely on the mapper serializing the object with the property
				// names SyncAttributes, SyncAttribute and GlobalName; a change in that naming
				// would break them.
				JSONObject jsonSyncObject = new JSONObject(mapper
						.writeValueAsString(syncObject));
				JSONArray jsonSyncAttributes = jsonSyncObject.getJSONObject(
						"SyncAttributes").getJSONArray("SyncAttribute");
				JSONObject jsonSyncAttribute;
				String attributeName;

				for (int indx = 0; indx < jsonSyncAttributes.length(); indx++) {
					jsonSyncAttribute = jsonSyncAttributes.getJSONObject(indx);
					attributeName = jsonSyncAttribute.getString("GlobalName");
					jsonSyncAttribute.put("isKey",
							pkSyncAttributeMap.get(attributeName));
				}
				syncObjects.put(jsonSyncObject);
			}

			state.setSuccess(true);
			state.setDetailedMessage("Generated Sync objects successfully!");
			response.setPayload(syncObjects.toString());
			response.setOperationResultState(state);

		} catch (Exception e) {
			PortalLoggerUtil
			.log(projectId,
					"Exception while generating syncobjects from database tables. Exception - ",
					logger, Level.ERROR, httpSession, e);

			state.setSuccess(false);
			state.setDetailedMessage("Failed to generate objects from database tables");
			response.setOperationResultState(state);

			return new ResponseEntity<OperationResult<String>>(response,
					responseHeaders, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<OperationResult<String>>(response,
				responseHeaders, HttpStatus.OK);
	}

	/**
	 * Converts table/column name to Global Entity name to be used in sync
	 * config. Formatting is done by removing special characters and trimming
	 * to maximum allowed characters.
	 * 
	 * @param name
	 *            which needs to be generate the global name
	 * @param maxLength
	 *            of name
	 * @return String which was formatted
	 */

	public String getGlobalName(String name, int maxLength) {

		// Removes every character outside ASCII letters and digits, then truncates. For example,
		// "order_items-v2" becomes "orderitemsv2"; a name made only of such characters becomes an
		// empty string.
		Matcher matcher = SPECIAL_CHARACTERS_PATTERN.matcher(name);
		String formattedName = matcher.replaceAll("");
		if (formattedName.length() > maxLength) {
			formattedName = formattedName.substring(0, maxLength);
		}
		return formattedName;
	}

	/**
	 * Breakdown the DB properties, fetched from the UI, to be passed to an
	 * instance of RDBMSConnector.
	 * 
	 * @param propertiesJson
	 *            JSON string
	 * @return a map of database properties
	 */
	public HashMap<String, String> getConnectionProperties(
			String propertiesJson) {
		// Renames the UI keys driver, connectionUrl, user and password to the keys RDBMSConnector
		// reads. Each key is required, and org.json throws if one is missing.
		JSONObject dbProperties = new JSONObject(propertiesJson);
		HashMap<String, String> connectionProperties = new HashMap<String, String>();
		connectionProperties.put("jdbc_driver",
				dbProperties.getString("driver"));
		connectionProperties.put("jdbc_address",
				dbProperties.getString("connectionUrl"));
		connectionProperties.put("user", dbProperties.getString("user"));
		connectionProperties.put("password",
				dbProperties.getString("password"));

		return connectionProperties;
	}

	/**
	 * Convert JDBC types to Hibernate type using an appropriate dialect.
	 * 
	 * @param RDBMSFieldMetadata
	 *            that has details of the column which is to be converted
	 * @param Dialect
	 *            to be used for Database type column type conversion
	 * @return hibernateType name of column after conversion
	 */
	private String convertJDBCToHibernateType(RDBMSFieldMetadata fieldMeta,
			Dialect dialect, HttpSession httpSession, String projectId, String columnName) {
		String jdbcTypeName;
		// The TIMESTAMP check comes first and uses the field's own type rather than the JDBC type
		// code, returning "timestamp" without asking the dialect.
		String columnType = fieldMeta.getType().toString();

		if (columnType.equals("TIMESTAMP"))
			return columnType.toLowerCase();

		int jdbcType = fieldMeta.getJdbcType();
		jdbcTypeName = fieldMeta.getJdbcTypeName();

		// An NVARCHAR column named "nvarchar" maps to "string", and one named "date" or
		// "datetime2" maps to "date". Any other NVARCHAR name continues into the NCHAR check and
		// then the dialect lookup. An NCHAR column named "nchar" maps to "string".
		switch (jdbcType) {
		case Types.NVARCHAR:
			if (jdbcTypeName.equals("nvarchar"))
				return "string";
			if (jdbcTypeName.equals("date") || jdbcTypeName.equals("datetime2"))
				return "date";

		case Types.NCHAR:
			if (jdbcTypeName.equals("nchar"))
				return "string";
		}

		try {
			// Every other column uses the dialect's registered Hibernate type name for its JDBC
			// type code.
			return dialect.getHibernateTypeName(jdbcType);
		} catch (HibernateException e) {
			PortalLoggerUtil.log(projectId, "Failed to convert JDBC type " +jdbcType +" to hibernate type for column " + columnName, 
					logger, Level.WARN, httpSession, e);
			// An unmappable type is logged as a warning and yields null, so the caller stores a
			// sync attribute with no type instead of failing the whole request.
			return null;
		}

	}

}

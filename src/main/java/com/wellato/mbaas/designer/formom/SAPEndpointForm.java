/*
 * Keeps a sky-type endpoint's connection settings in one string map and moves them between the
 * stored Endpoint config, the designer's JSON and the SAPSkyConnector. The populate overloads fill
 * the map, and createEndpoint and populateJSON write it back out. When an identity provider is
 * named, its scheme, gateway, port and prefix are used in place of the map's own values. isValid,
 * testConnection, login, fetchMetadata and the operation builders all read the same map, so it
 * must be filled before they run. addOperation turns each selected verb into an operation whose
 * headers, inputs, outputs and path depend on the verb and on whether the data object is the login
 * object.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mbaas.designer.connector.SAPSkyConnector;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class SAPEndpointForm extends RESTEndpointForm {
	/**
	 * These names are keys both in connectionProperties and in the endpoint config. The HEADER_
	 * values are suffixes joined to the configured prefix with a hyphen, so a prefix "X" gives
	 * "X-Session-Key".
	 */
	public static final String GATEWAY_ADDRESS = "Gatewayaddress";
	public static final String PORT = "Port";
	public static final String USERNAME = "UserName";
	public static final String PASSWORD = "Password";
	public static final String CALLER_ID = "CallerId";
	public static final String CALLER_GROUP = "CallerGroup";
	public static final String SCHEME = "Scheme";
	public static final String LOGIN = "login";
	public static final String LOGIN_LIBRARY = "Login";
	public static final String HEADER_PREFIX = "HeaderPrefix";
	public static final String HEADER_USER = "Request-User";
	public static final String HEADER_PASSWORD = "Request-Password";
	public static final String HEADER_CALLER_ID = "Caller-Id";
	public static final String HEADER_CALLER_GROUP = "Caller-Group";
	public static final String HEADER_SESSION_KEY = "Session-Key";
	public static final String HEADER_REQUEST_BUFFER_SIZE = "Request-Buffer-Size";
	/**
	 * Shared connection state for every method here. Values may be null, because the JSON populate
	 * stores null for absent keys. The map is passed as-is to each SAPSkyConnector and to
	 * createInstanceURL.
	 */
	HashMap<String, String> connectionProperties;

	public SAPEndpointForm() {
		setType(EndpointType.sky);
		// The map starts empty, so calling createEndpoint before any populate writes null for each
		// required key.
		connectionProperties = new HashMap<String, String>();
	}

	public HashMap<String, String> getConnectionProperties() {
		// Returns the field itself, so a caller's changes affect every later call on this form.
		return connectionProperties;
	}

	@Override
	public Endpoint createEndpoint() {
		Endpoint endpoint = super.createEndpoint();
		Map<String, String> config = endpoint.getConfig();
		// Credentials are written even when null. CallerGroup is written only when present, which
		// matches how populate stores it.
		config.put(USERNAME, connectionProperties.get(USERNAME));
		config.put(PASSWORD, connectionProperties.get(PASSWORD));
		config.put(CALLER_ID, connectionProperties.get(CALLER_ID));
		String callerGroup = connectionProperties.get(CALLER_GROUP);
		if (callerGroup != null) {
			config.put(CALLER_GROUP, callerGroup);
		}
		// updating connection info only if auth service identity provider is not specified
		// else the connection details are inherited from identity provider
		if (StringUtils.isBlank(identityProviderName)) {
			// With a provider named, none of these four keys is written, so the stored config
			// holds no scheme, gateway, port or prefix of its own.
			config.put(SCHEME, connectionProperties.get(SCHEME));
			config.put(GATEWAY_ADDRESS, connectionProperties.get(GATEWAY_ADDRESS));
			config.put(PORT, connectionProperties.get(PORT));
			config.put(HEADER_PREFIX, connectionProperties.get(HEADER_PREFIX));
		}
		return endpoint;
	}

	@Override
	public void populate(Endpoint endpoint) {
		super.populate(endpoint);
		Map<String, String> config = endpoint.getConfig();
		// Copies every config entry, including keys not defined here such as identityProvider, so
		// populateJSON later re-emits them. Entries with the same key are overwritten, and other
		// existing entries are kept.
		connectionProperties.putAll(config);
	}

	@Override
	public void populate(String serviceName, EndpointType type, String description, JSONObject serviceConfig) {
		super.populate(serviceName, type, description, serviceConfig);
		// populating connection params from endpoint JSON
		String username = serviceConfig.isNull(USERNAME) ? null : serviceConfig.getString(USERNAME);
		connectionProperties.put(USERNAME, username);
		String password = serviceConfig.isNull(PASSWORD) ? null : serviceConfig.getString(PASSWORD);
		connectionProperties.put(PASSWORD, password);
		String callerId = serviceConfig.isNull(CALLER_ID) ? null : serviceConfig.getString(CALLER_ID);
		connectionProperties.put(CALLER_ID, callerId);
		// Unlike the other keys, CallerGroup is stored only when present, so an absent group
		// leaves no key. isNull() is true for a missing key or a JSON null, so neither is stored.
		if (!serviceConfig.isNull(CALLER_GROUP)) {
			connectionProperties.put(CALLER_GROUP, serviceConfig.getString(CALLER_GROUP));
		}
		if (StringUtils.isNotBlank(identityProviderName)) {
			// Stored so that populateJSON, which copies every map entry, sends the provider name
			// back with the config.
			connectionProperties.put("identityProvider", identityProviderName);
		}
		// These are read even when a provider is named. populateJSON then overwrites them with the
		// provider's values whenever the provider config is found.
		String scheme = serviceConfig.isNull(SCHEME) ? null : serviceConfig.getString(SCHEME);
		connectionProperties.put(SCHEME, scheme);
		String gatewayaddress = serviceConfig.isNull(GATEWAY_ADDRESS) ? null : serviceConfig.getString(GATEWAY_ADDRESS);
		connectionProperties.put(GATEWAY_ADDRESS, gatewayaddress);
		String port = serviceConfig.isNull(PORT) ? null : serviceConfig.getString(PORT);
		connectionProperties.put(PORT, port);
		String headerPrefix = serviceConfig.isNull(HEADER_PREFIX) ? null : serviceConfig.getString(HEADER_PREFIX);
		connectionProperties.put(HEADER_PREFIX, headerPrefix);
	}

	@Override
	public void populateJSON(String appId, JSONObject object, HttpSession session) throws Exception {
		super.populateJSON(appId, object, session);
		// getJSONObject throws JSONException if the base populateJSON did not put a config object.
		JSONObject endpointConfig = object.getJSONObject("config");
		for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
			// In org.json, put with a null value removes the key, so null settings leave no entry
			// in the JSON.
			endpointConfig.put(entry.getKey(), entry.getValue());
		}
		if (StringUtils.isNotBlank(identityProviderName)) {
			// These puts come after the copy loop so the provider's values win. If no provider
			// config is returned, the map's values stay.
			JSONObject providerConfig = identityProviderHelper.fetchProviderConfig(appId, "sky", identityProviderName,
					session);
			if (providerConfig != null) {
				endpointConfig.put(SCHEME, providerConfig.getString("scheme"));
				endpointConfig.put(GATEWAY_ADDRESS, providerConfig.getString("gateway"));
				endpointConfig.put(PORT, providerConfig.getString("port"));
				endpointConfig.put(HEADER_PREFIX, providerConfig.getString("prefix"));
			}
		} else {
			endpointConfig.put("authservicetype", "login");
		}
	}

	@Override
	public void updateEndpointInfo(String operationUrl, OperationForm operationForm) {
		// operationUrl is ignored; every operation gets the instance URL built from the current
		// settings.
		String skyBaseURL = SAPSkyConnector.createInstanceURL(connectionProperties);
		operationForm.setEndpointAddress(skyBaseURL);
	}

	@Override
	public void updateOperation(Service service, OperationForm operationForm) {
		super.updateOperation(service, operationForm);
		// Each call appends a new libraryName entry without looking for an existing one. The cast
		// throws ClassCastException for a form that is not a RESTOperationForm.
		ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
		ConfigParam configParam = new ConfigParam();
		configParam.setName("libraryName");
		configParam.setValue(((RESTOperationForm) operationForm).getLibraryName());
		configParams.add(configParam);
	}

	@Override
	public void updateOperation(JSONObject operationObject, OperationForm operationForm) throws URISyntaxException {
		super.updateOperation(operationObject, operationForm);
		JSONObject operationConfigObject = operationObject.getJSONObject("operationconfig");
		// Unlike the list above, put replaces any earlier libraryName value in the JSON.
		operationConfigObject.put("libraryName", ((RESTOperationForm) operationForm).getLibraryName());
	}

	@Override
	public String isValid(SessionState state) {
		// Checks run in a fixed order and return the first failing message; null means every check
		// passed. CallerGroup and Scheme are not required.
		String gatewayAddress = connectionProperties.get(GATEWAY_ADDRESS);
		if (StringUtils.isEmpty(gatewayAddress)) {
			return "Gateway address needs to be specified";
		}
		String port = connectionProperties.get(PORT);
		if (StringUtils.isEmpty(port)) {
			return "Port needs to be specified";
		}
		try {
			// For example, "8080" passes; "0" and "70000" fail the range check; "abc" throws
			// NumberFormatException and gets the same message from the catch below.
			int portNum = Integer.parseInt(port);
			if (portNum < 1 || portNum > 65535) {
				return "Port number should be between 1 and 65535";
			}
			// The host is authorized only after the gateway and port pass, and before any
			// credential is checked.
			String instanceURL = SAPSkyConnector.createInstanceURL(connectionProperties);
			if (!validateHost(state, instanceURL, null)) {
				return "Not authorized to access private endpoint " + gatewayAddress;
			}
		} catch (NumberFormatException ne) {
			return "Port number should be between 1 and 65535";
		}
		if (StringUtils.isEmpty(connectionProperties.get(USERNAME))) {
			return "User name needs to be specified";
		}
		if (StringUtils.isEmpty(connectionProperties.get(PASSWORD))) {
			return "Password needs to be specified";
		}
		if (StringUtils.isEmpty(connectionProperties.get(CALLER_ID))) {
			return "CallerID needs to be specified";
		}
		if (StringUtils.isEmpty(connectionProperties.get(HEADER_PREFIX))) {
			return "Header parameter name prefix needs to be specified";
		}
		return null;
	}

	@Override
	public boolean testConnection(SessionState state) throws DataAdapterException, Exception {
		String instanceURL = SAPSkyConnector.createInstanceURL(connectionProperties);
		// The host is checked before any network call, and a refusal throws with status 401 rather
		// than returning false.
		if (!validateHost(state, instanceURL, null)) {
			throw new CustomException("Not authorized to access private endpoint " + connectionProperties.get(GATEWAY_ADDRESS), 401);
		}
		// A new connector is built for each call, so no connector state survives between calls.
		SAPSkyConnector skyConnector = new SAPSkyConnector(connectionProperties, isUseHttpProxy());
		return skyConnector.testConnection();
	}

	@Override
	public boolean login() throws DataAdapterException, Exception {
		SAPSkyConnector skyConnector = new SAPSkyConnector(connectionProperties, isUseHttpProxy());
		return skyConnector.authenticate().isSuccess();
	}

	@Override
	public JSONObject fetchMetadata(JSONObject fetchObject, HttpSession session, String tenantId) throws DataAdapterException, Exception {
		SAPSkyConnector skyConnector = new SAPSkyConnector(connectionProperties, isUseHttpProxy());
		// requireObject is matched ignoring case, and each branch reads only the keys it needs.
		// getString throws JSONException when one of them is absent, and an unknown value yields
		// an empty JSONObject.
		String requireObject = fetchObject.getString("requireObject");
		if (requireObject.equalsIgnoreCase("libraries")) {
			return skyConnector.fetchLibraries();
		}
		if (requireObject.equalsIgnoreCase("dataObjects")) {
			String libraryName = fetchObject.getString("libraryName");
			return skyConnector.fetchDataObjects(libraryName);
		}
		if (requireObject.equalsIgnoreCase("operations")) {
			String libraryName = fetchObject.getString("libraryName");
			String dataObjectName = fetchObject.getString("dataObjectName");
			return skyConnector.fetchOperations(libraryName, dataObjectName);
		}
		if (requireObject.equalsIgnoreCase("objects")) {
			String libraryName = fetchObject.getString("libraryName");
			JSONArray dataObjects = fetchObject.getJSONArray("dataObjects");
			// This branch also requires endpointId in the request.
			return skyConnector.fetchObjectDefinitions(libraryName, dataObjects, fetchObject.getString("endpointId"));
		}
		if (requireObject.equalsIgnoreCase("objectHierarchy")) {
			String libraryName = fetchObject.getString("libraryName");
			return skyConnector.fetchDOBsWithObjectHierarchy(libraryName);
		}
		if (requireObject.equalsIgnoreCase("objectsWithFieldsAndVerbNames")) {
			String libraryName = fetchObject.getString("libraryName");
			String dataObjectName = fetchObject.getString("dataObjectName");
			String businessObjectName = fetchObject.getString("businessObjectName");
			return skyConnector.fetchBusinessObjectHierarchy(libraryName, dataObjectName, businessObjectName, true);
		}
		if (requireObject.equalsIgnoreCase("objectVerbDefinition")) {
			String appModelObjectName = fetchObject.getString("objectName");
			String libraryName = fetchObject.getString("libraryName");
			String dataObjectName = fetchObject.getString("dataObjectName");
			String boName = fetchObject.getString("businessObjectName");
			String verbName = fetchObject.getString("businessObjectVerbName");
			// This branch needs seven keys, including objectName and verbSecurityLevel, and all of
			// them must be present.
			String endpointId = fetchObject.getString("endpointId");
			String securityLevel = fetchObject.getString("verbSecurityLevel");
			return skyConnector.fetchVerbDefnition(libraryName, dataObjectName, boName, appModelObjectName, verbName, securityLevel, endpointId);
		}
		if (requireObject.equalsIgnoreCase("businessObject")) {
			String libraryName = fetchObject.getString("libraryName");
			String dataObjectName = fetchObject.getString("dataObjectName");
			String businessObjectName = fetchObject.getString("businessObjectName");
			return skyConnector.fetchBussinessObjectMeta(libraryName, dataObjectName, businessObjectName);
		}
		return new JSONObject();
	}

	@Override
	public JSONArray addOperation(Object configObj, String name, HttpSession session) throws Exception {
		// The result holds one JSON object per selected verb, in the order of selectedMethods.
		JSONArray operationResponse = new JSONArray();
		JSONObject configObject = (JSONObject) configObj;
		JSONArray verbList = configObject.getJSONArray("selectedMethods");
		String dataObjectName = configObject.getString("dataObjectName");
		for (int i = 0; i < verbList.length(); i++) {
			OperationForm operationform = OperationForm.createForm(this, null);
			String verb = verbList.getString(i);
			// Removes non-word characters, whitespace and underscores, so "Sales_Order 1" becomes
			// "SalesOrder1" and a verb "GET" gives the name "getSalesOrder1".
			String suffix = dataObjectName.replaceAll("[\\W\\s_]", "");
			// The cleaned suffix is compared here, so "Log_in" names its operations login. The
			// helpers below compare the raw name, so that object still gets non-login headers and
			// paths. Every verb on a login object gets the same name.
			if (suffix.equalsIgnoreCase(LOGIN)) {
				operationform.setName(LOGIN);
			} else {
				operationform.setName(verb.toLowerCase() + suffix);
			}
			// The response object is added to the array before it is filled. The array holds the
			// same object, so the filled contents still appear in it.
			updateOperation(operationform, verb, configObject);
			JSONObject operationResponseObject = new JSONObject();
			operationResponse.put(operationResponseObject);
			operationform.populateOperationJSON(operationResponseObject);
		}
		return operationResponse;
	}

	@Override
	public void updateEndpointAddressAndOperationPath(String operationURL, OperationForm operationForm) {
		try {
			URIBuilder operationURLBuilder = new URIBuilder(operationURL);
			URIBuilder endpointURLBuilder = new URIBuilder();
			endpointURLBuilder.setScheme(operationURLBuilder.getScheme());
			endpointURLBuilder.setHost(operationURLBuilder.getHost());
			endpointURLBuilder.setPort(operationURLBuilder.getPort());
			endpointURLBuilder.setPath("/v1");
			String endpointAddress = endpointURLBuilder.toString();
			operationForm.setEndpointAddress(endpointAddress);
			// The path is cut by length, so it is right only when operationURL begins with exactly
			// the rebuilt address. A shorter URL makes substring throw, and the catch blanks both
			// values.
			String operationPath = operationURL.substring(endpointAddress.length(), operationURL.length());
			operationForm.setOperationPath(operationPath);
		} catch (Exception e) {
			// Any failure, including a URISyntaxException, leaves both the address and the path
			// empty.
			operationForm.setEndpointAddress("");
			operationForm.setOperationPath("");
		}
	}

	/**
	 * The method and data object must be set on the form first, because getEndpointAddress reads
	 * them back from it to choose the path.
	 */
	private void updateOperation(OperationForm operationform, String verb, JSONObject configObject) throws CustomException {
		RESTOperationForm opform = (RESTOperationForm) operationform;
		String dataObjectName = configObject.getString("dataObjectName");
		opform.setHttpMethod(verb);
		opform.setDataObjectName(dataObjectName);
		opform.setLibraryName(configObject.getString("libraryName"));
		InputsForm inputs = opform.getInputs();
		OutputsForm outputs = opform.getOutputs();
		HttpHeadersForm httpHeaders = opform.getHttpHeaders();
		addHttpHeaders(httpHeaders, verb, dataObjectName);
		addInputParams(inputs, verb, dataObjectName);
		addOutputParams(outputs, verb, dataObjectName);
		if (verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[1]) || verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[2]) || verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[4])) {
			// For a data object "Orders" this gives "$Orders", which matches the input parameter
			// id added for the same verbs.
			String templateParam = "$" + dataObjectName;
			opform.setRequestTemplateParam(templateParam);
		}
		getEndpointAddress(opform);
	}

	private void addHttpHeaders(HttpHeadersForm httpHeaders, String verb, String dataObjectName) throws CustomException {
		// A null prefix concatenates as the text null, giving ids such as "null-Session-Key".
		String prefix = connectionProperties.get(HEADER_PREFIX);
		HttpHeader httpHeader = new HttpHeader();
		// The login object gets credential headers that carry test values from the map. Every
		// other object gets a session-key header and a buffer-size header that defaults to "0".
		if (dataObjectName.equalsIgnoreCase(LOGIN)) {
			httpHeader.setId(prefix + "-" + HEADER_USER);
			httpHeader.setTestValue(connectionProperties.get(USERNAME));
			httpHeaders.addHeader(httpHeader);
			httpHeader = new HttpHeader();
			httpHeader.setId(prefix + "-" + HEADER_PASSWORD);
			httpHeader.setTestValue(connectionProperties.get(PASSWORD));
			httpHeaders.addHeader(httpHeader);
			httpHeader = new HttpHeader();
			httpHeader.setId(prefix + "-" + HEADER_CALLER_ID);
			httpHeader.setTestValue(connectionProperties.get(CALLER_ID));
			httpHeaders.addHeader(httpHeader);
			String callerGroup = connectionProperties.get(CALLER_GROUP);
			if (StringUtils.isNotEmpty(callerGroup)) {
				httpHeader = new HttpHeader();
				httpHeader.setId(prefix + "-" + HEADER_CALLER_GROUP);
				httpHeader.setTestValue(connectionProperties.get(CALLER_GROUP));
				httpHeaders.addHeader(httpHeader);
			}
		} else {
			httpHeader.setId(prefix + "-" + HEADER_SESSION_KEY);
			httpHeaders.addHeader(httpHeader);
			httpHeader = new HttpHeader();
			httpHeader.setId(prefix + "-" + HEADER_REQUEST_BUFFER_SIZE);
			httpHeader.setDefaultValue("0");
			httpHeaders.addHeader(httpHeader);
			// Content-Type is added for every verb except those at indices 0 and 3 of
			// httpVerbList.
			if (!verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[0]) && (!verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[3]))) {
				httpHeader = new HttpHeader();
				httpHeader.setId("Content-Type");
				httpHeader.setDefaultValue("application/json");
				httpHeaders.addHeader(httpHeader);
			}
		}
	}

	private void addInputParams(InputsForm inputs, String verb, String dataObjectName) throws CustomException {
		InputParam inputparamObj = new InputParam();
		// Non-login objects with the index-0 verb get "criteria". Any object with the index-3 verb
		// gets "id". Verbs at indices 1, 2 and 4 get the data object name, and any other verb gets
		// no input.
		if (!dataObjectName.equalsIgnoreCase(LOGIN) && verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[0])) {
			inputparamObj.setId("criteria");
			inputs.addParam(inputparamObj);
		} else if (verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[3])) {
			inputparamObj.setId("id");
			inputs.addParam(inputparamObj);
		} else if (verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[1]) || verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[2]) || verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[4])) {
			inputparamObj.setId(dataObjectName);
			inputs.addParam(inputparamObj);
		}
	}

	private void addOutputParams(OutputsForm outputs, String verb, String dataObjectName) throws CustomException {
		OutputParam outputparamObj = new OutputParam();
		if (dataObjectName.equalsIgnoreCase(LOGIN)) {
			// The login output captures the session key from the response headers, for example
			// path "entry.headers.X-Session-Key" for prefix "X".
			String headerKey = connectionProperties.get(HEADER_PREFIX) + "-" + HEADER_SESSION_KEY;
			outputparamObj.setId(headerKey);
			outputparamObj.setPath("entry.headers." + headerKey);
			outputparamObj.setScope(OutputParam.scopes[0]);
			outputs.addParam(outputparamObj);
		} else {
			outputparamObj.setId(dataObjectName);
			outputparamObj.setPath("entry");
			outputparamObj.setScope(OutputParam.scopes[0]);
			outputs.addParam(outputparamObj);
		}
	}

	private void getEndpointAddress(OperationForm operationform) {
		RESTOperationForm form = (RESTOperationForm) operationform;
		try {
			URIBuilder uriBuilder = new URIBuilder(SAPSkyConnector.createInstanceURL(connectionProperties));
			form.setEndpointAddress(uriBuilder.toString());
		} catch (Exception e) {
			// If the instance URL cannot be parsed, the method returns early and the operation
			// path is never set.
			return;
		}
		String verb = form.getHttpMethod();
		String dataObjectName = form.getDataObjectName();
		// The login object always uses "/Logon", whatever the verb. For "Orders", index 0 gives
		// "/Orders?$criteria" and index 3 gives "/Orders/$id", whose placeholders match the
		// criteria and id inputs.
		if (dataObjectName.equalsIgnoreCase(LOGIN)) {
			form.setOperationPath("/Logon");
		} else if (verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[0])) {
			form.setOperationPath("/" + dataObjectName + "?$criteria");
		} else if (verb.equalsIgnoreCase(RESTOperationForm.httpVerbList[3])) {
			form.setOperationPath("/" + dataObjectName + "/$id");
		} else {
			form.setOperationPath("/" + dataObjectName);
		}
	}

	@Override
	public JSONObject getEndpointMeta() {
		JSONObject endpointInfo = super.getEndpointMeta();
		// The url is rebuilt from the current map, so it reflects any populate calls made since
		// construction.
		String url = SAPSkyConnector.createInstanceURL(connectionProperties);
		endpointInfo.put("url", url);
		return endpointInfo;
	}

	public static void populateProfileParms(Endpoint endpoint, ArrayList<Service> services, JSONObject profileParams) {
		// get the new and old values of connection settings provided in the profile
		Map<String, String> config = endpoint.getConfig();
		JSONObject svcConfigParams = profileParams.getJSONObject("config");
		HashMap<String, String> cacheParams = new HashMap<String, String>();
		String instanceURL = null, newInstanceURL = null;
		// update provider name or other connection parameters as specified in profile
		String providerName = svcConfigParams.has("identityProvider") ? svcConfigParams.getString("identityProvider") : config.get("identityProvider");
		if (StringUtils.isNotBlank(providerName)) {
			config.put("identityProvider", providerName);
		} else {
			// save the older values of connection settings
			cacheParams.put("Scheme", config.get("Scheme"));
			cacheParams.put("Gatewayaddress", config.get("Gatewayaddress"));
			cacheParams.put("Port", config.get("Port"));
			instanceURL = SAPSkyConnector.createInstanceURL(cacheParams);
			// enrich the updated endpoint with the new values
			String newScheme = svcConfigParams.has("Scheme") ? svcConfigParams.getString("Scheme") : config.get("Scheme");
			config.put("Scheme", newScheme);
			String newGatewayaddress = svcConfigParams.has("Gatewayaddress") ? svcConfigParams.getString("Gatewayaddress") : config.get("Gatewayaddress");
			config.put("Gatewayaddress", newGatewayaddress);
			String newPort = svcConfigParams.has("Port") ? svcConfigParams.getString("Port") : config.get("Port");
			config.put("Port", newPort);
			// save the newer values
			cacheParams.put("Scheme",newScheme);
			cacheParams.put("Gatewayaddress",newGatewayaddress);
			cacheParams.put("Port",newPort);
			newInstanceURL = SAPSkyConnector.createInstanceURL(cacheParams);
		}
		// update the parameters in all services
		for (Service service : services) {
			ArrayList<ConfigParam> serviceConfig = service.getServiceConfig().getServiceConfig();
			for (int i = 0; i < serviceConfig.size(); i++) {
				ConfigParam p = serviceConfig.get(i);
				// instanceURL is set only when no provider is named. The isBlank test comes before
				// equals, and short-circuiting keeps a null instanceURL from being dereferenced.
				if (p.getName().equals("endpointUrl") && StringUtils.isBlank(providerName) && !instanceURL.equals(newInstanceURL)) {
					String curVal = p.getValue();
					// Quoting makes dots and dollar signs in the URLs literal, and only the first
					// match is replaced. With old URL A and new URL B, "A/Orders" becomes
					// "B/Orders".
					p.setValue(curVal.replaceFirst(Pattern.quote(instanceURL), Matcher.quoteReplacement(newInstanceURL)));
				} else if (p.getName().equals("ignorehttpproxy") && svcConfigParams.has("ignorehttpproxy")) {
					// The proxy flag is updated whenever the profile supplies it, independent of
					// any provider or URL change.
					p.setValue(Boolean.toString(svcConfigParams.getBoolean("ignorehttpproxy")));
				}
			}
		}
	}
}

/*
 * Holds the designer-side state of a Salesforce endpoint: credentials in a
 * SalesforceAuthentication, a cached list of Salesforce object names and the operation names
 * offered for the chosen object. fetchMetadata serves both lists, with operation names derived
 * from the object's create, update and delete flags. addOperation turns each chosen name into a
 * REST operation (headers, inputs, outputs, HTTP verb, request template and URL), picking each
 * part by the name's prefix. Credentials move between this form, Endpoint config maps and service
 * JSON through createEndpoint, the populate methods and populateJSON. The static
 * populateProfileParms re-authenticates with profile overrides and rewrites service URLs whose
 * login or instance base changed.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.foundation.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.mbaas.designer.connector.SalesforceAuthentication;
import com.wellato.mbaas.designer.connector.SalesforceConnector;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.XMLHelper;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the inherited authenticationServiceType, identityProviderName and identityProviderHelper;
 * createEndpoint and isValid call equals on authenticationServiceType, so it must be non-null
 * before either runs.
 */
public class SalesforceEndpointForm extends RESTEndpointForm{

	private static Logger logger = Logger.getLogger(SalesforceEndpointForm.class);
	
	/**
	 * Placeholder entry that getSelectedSFObjectOperationNames treats as no selection.
	 */
	private static final String SELECT_OBJECT_ENTRY = "Select Object";
	/**
	 * Pseudo-object put first in the object list; its only operation is "login", and addOperation
	 * skips the metadata lookup for it.
	 */
	private static final String LOGIN_OBJECT = "_Login";
	public static final String LOGIN_OPERATION = "login";
	
	/**
	 * One connector per form, shared by the metadata lookups and doLoginToSalesforce.
	 */
	SalesforceConnector salesforceConnector = new SalesforceConnector();
	
	private SalesforceAuthentication authentication;
	/**
	 * Empty means not loaded yet; getSfObjectNames fills it once and then serves it from here.
	 */
	private ArrayList<String> sfObjectNames = new ArrayList<String>();
	/**
	 * Operation names for selectedSFObject; setSelectedSFObject empties it when the selection
	 * changes so the getter rebuilds it.
	 */
	ArrayList<String> selectedSFObjectsOperationNames = new ArrayList<String>();
	private String selectedSFObject;
	/**
	 * Field metadata of the selected object; addInputParams and addOutputParams read its columns,
	 * so it must be loaded before updateOperation runs for any name other than login.
	 */
	private TableDto selectedSfObjectMetaData;
	
	public SalesforceEndpointForm(){
		authentication = new SalesforceAuthentication();
	}
	
	public String getAuthenticationServiceType() {
		return authenticationServiceType;
	}

	public void setAuthenticationServiceType(String authenticationServiceType) {
		this.authenticationServiceType = authenticationServiceType;
	}

	/**
	 * Loads the names only while the cache is empty, then puts "_Login" at index 0; a connector
	 * result of [Account, Contact] becomes [_Login, Account, Contact]. If the connector throws,
	 * the cache stays empty and the next call tries again.
	 */
	public String[] getSfObjectNames() throws Exception {
		if(sfObjectNames.size() == 0){
			sfObjectNames = salesforceConnector.getMetadataObjects(authentication, isUseHttpProxy());
			sfObjectNames.add(0, LOGIN_OBJECT);
		}
		return sfObjectNames.toArray(new String[sfObjectNames.size()]);
	}
	
	public SalesforceAuthentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(SalesforceAuthentication authentication) {
		this.authentication = authentication;
	}

	public String getSelectedSFObject() {
		return selectedSFObject;
	}

	/**
	 * Clears and rebuilds the operation cache only when an earlier selection exists and differs.
	 * On the first selection the name is just stored, and reselecting the same name keeps the
	 * cached list.
	 */
	public void setSelectedSFObject(String selectedSFObject) throws Exception {
		if(this.selectedSFObject != null && selectedSFObject.equals(this.selectedSFObject) == false ){
			this.selectedSFObject = selectedSFObject;
			selectedSFObjectsOperationNames.clear();
			getSelectedSFObjectOperationNames();
		}
			
		this.selectedSFObject = selectedSFObject;
	}
	
	/**
	 * Builds the list only for a real selection while the cache is empty; otherwise it returns the
	 * cached names. For "Account" that is creatable and updatable but not deletable the result is
	 * [createAccount, getAccount, queryAllAccount, queryMoreAccount, updateAccount]. The prefixes
	 * matter, because the is...Operation helpers pick each operation's behaviour from them.
	 */
	public String[] getSelectedSFObjectOperationNames() throws Exception {
		if(StringUtils.isNotEmpty(selectedSFObject) && !SELECT_OBJECT_ENTRY.equals(selectedSFObject) && selectedSFObjectsOperationNames.size() == 0){

			// Yields "login", the same value as LOGIN_OPERATION, so isLoginOperation matches it
			// later.
			if(selectedSFObject.equals(LOGIN_OBJECT))
				selectedSFObjectsOperationNames.add("login");
			else{
				try{
					selectedSfObjectMetaData = salesforceConnector.getMetadataObjectFields(selectedSFObject, authentication, isUseHttpProxy());
					if(selectedSfObjectMetaData.isCreateable())
						selectedSFObjectsOperationNames.add("create"+selectedSFObject);
					selectedSFObjectsOperationNames.add("get"+selectedSFObject);
					selectedSFObjectsOperationNames.add("queryAll"+selectedSFObject);
					selectedSFObjectsOperationNames.add("queryMore"+selectedSFObject);
					if(selectedSfObjectMetaData.isUpdateable())
						selectedSFObjectsOperationNames.add("update"+selectedSFObject);
					if(selectedSfObjectMetaData.isDeleteable())
						selectedSFObjectsOperationNames.add("delete"+selectedSFObject);
				}catch (Exception e) {
					// A failed metadata lookup is logged and rethrown, so the caller still sees
					// the error.
					DesignerLoggerUtil.logError(getSessionContext(), "", "SalesforceEndpointForm", "getOperationNames", "Failed to retrieve operations on the selected Salesforce object", e);
					throw e;					
				}
			}
		}
		return selectedSFObjectsOperationNames.toArray(new String[selectedSFObjectsOperationNames.size()]);
	}

	/**
	 * Client ID, secret and login URL are written only in direct login mode; username and password
	 * are written in every mode.
	 */
	public Endpoint createEndpoint() {
		Endpoint endpoint = super.createEndpoint();
		Map<String, String> config = endpoint.getConfig();
		
		if(authenticationServiceType.equals(LOGIN_OPERATION)) {
			config.put("client_id", authentication.getClientID());
			config.put("client_secret", authentication.getClientSecret());
			config.put("loginUrl", authentication.getLoginUrl());
		}		
		config.put("username", authentication.getUsername());
		config.put("password", authentication.getPassword());
		return endpoint;
	}

	/**
	 * Without an identity provider, the form switches to direct login mode and falls back to the
	 * default token URL when the stored loginUrl is empty. With a provider, only its name is
	 * passed on and authenticationServiceType keeps the value set by the superclass.
	 */
	public void populate(Endpoint endpoint) {
		super.populate(endpoint);

		Map<String, String> config = endpoint.getConfig();
		if(StringUtils.isEmpty(identityProviderName)) {
			authentication.setClientID(config.get("client_id"));
			authentication.setClientSecret(config.get("client_secret"));
			String url = config.get("loginUrl");
			if(StringUtils.isEmpty(url))
				url = "https://login.salesforce.com/services/oauth2/token";
			authentication.setLoginUrl(url);
			authenticationServiceType = LOGIN_OPERATION;
		} else {
			authentication.setIdentityProviderName(identityProviderName);
		}
		authentication.setUsername( config.get("username"));
		authentication.setPassword(config.get("password"));
	}
	
	/**
	 * isNull is true for a missing key as well as a JSON null, so absent settings become null.
	 * Unlike the Endpoint variant, client settings are copied whether or not a provider is set,
	 * and a whitespace-only URL is also replaced by the default.
	 */
	public void populate(String serviceName, EndpointType type,String endpointAddress, JSONObject config){
		super.populate(serviceName, type,endpointAddress, config);
		
		String userName = config.isNull("username") ? null : config.getString("username");
		authentication.setUsername(userName );
		String password = config.isNull("password") ? null : config.getString("password");
		authentication.setPassword( password );
		if(StringUtils.isNotBlank(identityProviderName))  {
			authentication.setIdentityProviderName(identityProviderName);
		}
		String clientID = config.isNull("client_id") ? null : config.getString("client_id");
		authentication.setClientID(clientID);
		String clientSecret = config.isNull("client_secret") ? null : config.getString("client_secret");
		authentication.setClientSecret(clientSecret);
		String url = config.isNull("loginUrl") ? null : config.getString("loginUrl");
		if(StringUtils.isBlank(url))
			url = "https://login.salesforce.com/services/oauth2/token";
		authentication.setLoginUrl(url);
	}
	
	/**
	 * The check is a strict null test, so an empty provider name takes the provider branch. In
	 * that branch client settings come from the fetched provider config: an OAuth-enabled provider
	 * gets the default token URL, any other uses its "url". When no provider config is found, no
	 * client settings are written.
	 */
	public void populateJSON(String appId, JSONObject service, HttpSession httpSession) throws Exception {
		super.populateJSON(appId, service, httpSession);
		JSONObject config = service.getJSONObject("config");
		if(identityProviderName==null) {
			config.put("client_id", authentication.getClientID());
			config.put("client_secret", authentication.getClientSecret());
			config.put("loginUrl",authentication.getLoginUrl());
		} else {
			// Passes "salesforce" as the provider type to the lookup.
			JSONObject providerConfig = identityProviderHelper.fetchProviderConfig(appId, "Salesforce".toLowerCase(), identityProviderName, httpSession);
			if(providerConfig != null) {
				config.put("client_id", providerConfig.getString("client_id"));
				config.put("client_secret", providerConfig.getString("client_secret"));
				if(providerConfig.getBoolean("isOAuthEnabled"))
					config.put("loginUrl", "https://login.salesforce.com/services/oauth2/token");
				else
					config.put("loginUrl", providerConfig.getString("url"));
			}
		}
		config.put("username", authentication.getUsername());
		config.put("password",authentication.getPassword());
	}
	
	/**
	 * Returns the first missing-field message, or null when all checks pass and a live login
	 * succeeds. Any service type other than "IdentityProvider", including "login", needs the URL
	 * and client fields as well as username and password.
	 */
	public String isValid(SessionState sessionState) {
		if(authenticationServiceType.equals("IdentityProvider")) {
			if(StringUtils.isEmpty(identityProviderName))
				return "Please select an identity provider.";
			else if(StringUtils.isEmpty(authentication.getUsername()))
				return "User name needs to be specified.";
			else if(StringUtils.isEmpty(authentication.getPassword()))
				return "Password needs to be specified.";
		} else {
			if(StringUtils.isEmpty(authentication.getLoginUrl()))
				return "Endpoint URL needs to be specified.";
			else if(StringUtils.isEmpty(authentication.getClientID()))
				return "Client ID needs to be specified.";
			else if(StringUtils.isEmpty(authentication.getClientSecret()))
				return "Client Secret needs to be specified.";
			else if(StringUtils.isEmpty(authentication.getUsername()))
				return "User name needs to be specified.";
			else if(StringUtils.isEmpty(authentication.getPassword()))
				return "Password needs to be specified.";
		}
		// Validation makes a real login call, so it needs network access. Only DataAccessException
		// becomes a message; other exceptions propagate to the caller.
		try {
			doLoginToSalesforce();
		}catch (DataAccessException e) {
			DesignerLoggerUtil.logDebug(sessionState, getName(), "SalesforceEndpointForm", "isValid", "Failed to do login to Salesforce", e);
			return "Failed to do login to Salesforce with given credentials. " + e.getMessage();
		}		
		return null;
	}
	
	/**
	 * Expects a JSONObject with "dataObjectName" and a "selectedMethods" array of operation names.
	 * Setting the field directly skips setSelectedSFObject, so the cached operation names are not
	 * touched. The metadata is loaded first because updateOperation builds inputs and outputs from
	 * its columns.
	 */
	public JSONArray addOperation(Object serviceJSONObject, String svcId, HttpSession httpSession) throws Exception {
		JSONArray operationsArray = new JSONArray();
		JSONObject serviceObject = (JSONObject) serviceJSONObject;
		selectedSFObject = serviceObject.getString("dataObjectName");
		if(!selectedSFObject.equals(LOGIN_OBJECT)){
			selectedSfObjectMetaData = salesforceConnector.getMetadataObjectFields(selectedSFObject, authentication, isUseHttpProxy());
		}
		JSONArray selectedMethods = serviceObject.getJSONArray("selectedMethods");
		for (int i = 0 ; i < selectedMethods.length() ; i ++) {
			// updateOperation casts this form to RESTOperationForm, so createForm must give that
			// type here.
			OperationForm operation = OperationForm.createForm(this, null);
			operation.setName(selectedMethods.getString(i));
			updateOperation(operation, svcId, httpSession);
			JSONObject jsonOperation = new JSONObject();
			// The object is added before it is filled; the array keeps the reference, so the
			// filled content still appears in the result.
			operationsArray.put(jsonOperation);
			operation.populateOperationJSON(jsonOperation);
		}
		return operationsArray;
	}

	/**
	 * Sets the full address without splitting out a path.
	 */
	public void updateEndpointAddressAndOperationPath(String endPointAddress, OperationForm operation) {
		operation.setEndpointAddress(endPointAddress);
	}

	/**
	 * Left empty, so operations keep the full URLs that getEndpointAddress gives them.
	 */
	@Override
	public void updateEndpointInfo(String baseURL,OperationForm operationForm) {
		//do nothing
	}

	/**
	 * Headers, inputs and outputs are built first. A CustomException from them is only logged, so
	 * the operation still gets its verb, template and URL. inputParams gathers the field
	 * parameters that populateRequestTemeplate turns into the XML body. Verbs are chosen by index
	 * in httpVerbList: 0 for read operations, 2 for create, update and login, 3 for delete.
	 */
	private void updateOperation(OperationForm baseOperation, String svcId, HttpSession httpSession) {
		RESTOperationForm operation = (RESTOperationForm) baseOperation;
		String methodName = operation.getName();
		InputsForm inputs = operation.getInputs();
		OutputsForm outputs = operation.getOutputs();
		HttpHeadersForm httpHeaders = operation.getHttpHeaders();
		List<InputParam> inputParams = new ArrayList<InputParam>();
		try{
			addHttpHeaders(httpHeaders, methodName);
			addInputParams(inputs,methodName, inputParams);
			addOutputParams(outputs,methodName);
		}catch (CustomException e) {
			DesignerLoggerUtil.logError(httpSession, logger, svcId, "updateOperation", "Failed to update operation", e);
		}
		
		if(isQueryAllOperation(methodName) || isGetOperation(methodName) || isQueryMoreOperation(methodName))
			operation.setHttpMethod(RESTOperationForm.httpVerbList[0]);
		else if(isCreateOperation(methodName) || isUpdateOperation(methodName))
			operation.setHttpMethod(RESTOperationForm.httpVerbList[2]);
		else if(isDeleteOperation(methodName))
			operation.setHttpMethod(RESTOperationForm.httpVerbList[3]);
		else if(isLoginOperation(methodName))
			operation.setHttpMethod(RESTOperationForm.httpVerbList[2]);
		
		populateRequestTemeplate(operation, methodName, svcId, httpSession, inputParams);

		operation.setEndpointAddress(getEndpointAddress(methodName));
	}
	
	/**
	 * isValid depends on this throwing DataAccessException when the credentials are rejected. The
	 * connector's proxy flag is refreshed from the form before each login.
	 */
	public void doLoginToSalesforce() throws DataAccessException{
		salesforceConnector.setUseHttpProxy(isUseHttpProxy());
		salesforceConnector.authenticateService(authentication, null,null, null);
	}
	
	/**
	 * Only create and update get a body template. It is XML built from the field parameters, with
	 * the object name taken from the operation name: "updateContact" gives "Contact".
	 */
	private void populateRequestTemeplate(RESTOperationForm operation, String methodName, String svcId, HttpSession httpSession, List<InputParam> inputParams) {
		if(isCreateOperation(methodName) || isUpdateOperation(methodName)){
			XMLHelper helper = new XMLHelper();
			operation.setRequestTemplateParam(helper.createXMLString(inputParams, getSFObject(methodName)));
		}
	}
	
	/**
	 * Login outputs are scoped with OutputParam.scopes[0] and read the OAuth response. Every other
	 * operation exposes message and errorCode. Read operations also expose one output per field,
	 * the collection, a paging locator and a more-records flag. Create also exposes the new
	 * record's id.
	 */
	private void addOutputParams(OutputsForm outputs,String methodName) throws CustomException {
		OutputParam outputParam = new OutputParam();
		if(isLoginOperation(methodName)){
			outputParam = new OutputParam();
			outputParam.setId("Authorization");
			// Joins token_type and access_token with a single space into the value used for later
			// Authorization headers.
			outputParam.setPath("concat(//OAuth/token_type,\" \",//OAuth/access_token)");
			outputParam.setScope(OutputParam.scopes[0]);
			outputs.addParam(outputParam);
			
			outputParam = new OutputParam();
			outputParam.setId("error");
			outputParam.setPath("//OAuth/error");
			outputParam.setScope(OutputParam.scopes[0]);
			outputs.addParam(outputParam);

			outputParam = new OutputParam();
			outputParam.setId("error_description");
			outputParam.setPath("//OAuth/error_description");
			outputParam.setScope(OutputParam.scopes[0]);
			outputs.addParam(outputParam);
		}else{
			outputParam = new OutputParam();
			outputParam.setId("message");
			outputParam.setPath("//message");
			outputs.addParam(outputParam);

			outputParam = new OutputParam();
			outputParam.setId("errorCode");
			outputParam.setPath("//errorCode");
			outputs.addParam(outputParam);
			if(isQueryAllOperation(methodName) || isGetOperation(methodName) || isQueryMoreOperation(methodName)){
				// Field types other than "boolean" and "number" become "string" here; unlike
				// getDataType, "double" or "dateTime" are not mapped. Each field output is tied to
				// the collection named after the object.
				for(ColumnDto f : selectedSfObjectMetaData.getColumns()){
					outputParam = new OutputParam();
					String name = f.getName();
					outputParam.setId(name);
					outputParam.setPath("records/"+name);
					String dataType = f.getDatatype();
					if(dataType.equals("boolean") || dataType.equals("number"))
						outputParam.setDataType(dataType);
					else
						outputParam.setDataType("string");					
					outputParam.setCollectionID(selectedSFObject);
					outputs.addParam(outputParam);
				}
				outputParam = new OutputParam();
				outputParam.setId(selectedSFObject);
				outputParam.setPath("//QueryResult");
				outputParam.setDataType("collection");
				outputs.addParam(outputParam);

				outputParam = new OutputParam();
				outputParam.setId("queryIdentifier");
				// Strips the query path prefix from nextRecordsUrl. With version "vX",
				// "/services/data/vX/query/abc-2000" gives "abc-2000", which the queryMore URL
				// puts in place of $queryIdentifier.
				outputParam.setPath("substring-after(//QueryResult/nextRecordsUrl,\"/services/data/"+authentication.getVersion()+"/query/\")");
				outputs.addParam(outputParam);

				outputParam = new OutputParam();
				outputParam.setId("moreRecordsAvailable");
				// True while the response's done element contains "false", meaning queryMore can
				// fetch another page.
				outputParam.setPath("contains(//QueryResult/done/text(), 'false')");
				outputs.addParam(outputParam);
			}
			if(isCreateOperation(methodName)){
				outputParam = new OutputParam();
				outputParam.setId("id");
				outputParam.setPath("//id");
				outputs.addParam(outputParam);
			}
		}
	}

	/**
	 * Login inputs carry the current credentials as test values. For the other operations, the one
	 * InputParam made first is used for exactly one of queryString, queryIdentifier or id, since
	 * the prefixes exclude each other. Create and update add one typed input per creatable or
	 * updatable field, and also put it in inputParams for the request template; the id input is
	 * not put there.
	 */
	private void addInputParams(InputsForm inputs, String methodName, List<InputParam> inputParams) throws CustomException {
		InputParam requestParam = new InputParam();
		if(isLoginOperation(methodName)){
			requestParam.setId("username");
			requestParam.setTestValue(authentication.getUsername());
			inputs.addParam(requestParam);
			requestParam = new InputParam();
			requestParam.setId("password");
			requestParam.setTestValue(authentication.getPassword());
			inputs.addParam(requestParam);
			requestParam = new InputParam();
			requestParam.setId("client_id");
			requestParam.setTestValue(authentication.getClientID());
			inputs.addParam(requestParam);
			requestParam = new InputParam();
			requestParam.setId("client_secret");
			requestParam.setTestValue(authentication.getClientSecret());
			inputs.addParam(requestParam);
		}
		if(isQueryAllOperation(methodName) || isGetOperation(methodName)){
			requestParam.setId("queryString");
			inputs.addParam(requestParam);
		}
		if(isQueryMoreOperation(methodName)){
			requestParam.setId("queryIdentifier");
			inputs.addParam(requestParam);
		}
		if(isDeleteOperation(methodName) || isUpdateOperation(methodName)){
			requestParam.setId("id");
			inputs.addParam(requestParam);
		}
		if(isCreateOperation(methodName)){
			// The cast needs getColumns to return an ArrayList.
			ArrayList<ColumnDto> sfObjectFields = (ArrayList<ColumnDto>) selectedSfObjectMetaData.getColumns();
			for (ColumnDto f : sfObjectFields) {
				if(f.isCreateable()){
					String name = f.getName();
					String dataType = getDataType(f.getDatatype());
					requestParam = new InputParam();
					requestParam.setId(name);
					requestParam.setDataType(dataType);
					inputs.addParam(requestParam);
					inputParams.add(requestParam);
				}
			}
		}
		if(isUpdateOperation(methodName)){
			ArrayList<ColumnDto> sfObjectFields = (ArrayList<ColumnDto>) selectedSfObjectMetaData.getColumns();
			for (ColumnDto f : sfObjectFields) {
				if(f.isUpdateable()){
					String name = f.getName();
					String dataType = getDataType(f.getDatatype());
					requestParam = new InputParam();
					requestParam.setId(name);
					requestParam.setDataType(dataType);
					inputs.addParam(requestParam);
					inputParams.add(requestParam);
				}
			}
		}				
	}
	
	/**
	 * Every operation except login gets an Authorization test value built from the stored token
	 * type and access token. Every operation except login and delete also gets a default
	 * Content-Type of application/xml.
	 */
	private void addHttpHeaders(HttpHeadersForm httpHeaders, String methodName) throws CustomException {
		if(!isLoginOperation(methodName)){
			HttpHeader httpRequestHeader = new HttpHeader();
			httpRequestHeader.setId("Authorization");
			httpRequestHeader.setTestValue(authentication.getTokenType()+" "+authentication.getAccesToken());
			httpHeaders.addHeader(httpRequestHeader);
			if(!isDeleteOperation(methodName)){
				httpRequestHeader = new HttpHeader();
				httpRequestHeader.setId("Content-Type");
				httpRequestHeader.setDefaultValue("application/xml");
				httpHeaders.addHeader(httpRequestHeader);
			}
		}
	}
	
	/**
	 * Names are built as prefix plus object name by getSelectedSFObjectOperationNames, so matching
	 * on the prefix picks the operation kind; login is matched exactly.
	 */
	private boolean isCreateOperation(String methodName) {
		return methodName.startsWith("create");
	}
	
	private boolean isQueryAllOperation(String methodName) {
		return methodName.startsWith("queryAll");
	}
	
	private boolean isQueryMoreOperation(String methodName) {
		return methodName.startsWith("queryMore");
	}
	
	private boolean isGetOperation(String methodName) {
		return methodName.startsWith("get");
	}
	
	private boolean isUpdateOperation(String methodName) {
		return methodName.startsWith("update");
	}
	
	private boolean isDeleteOperation(String methodName) {
		return methodName.startsWith("delete");
	}
	
	private boolean isLoginOperation(String methodName) {
		return methodName.equals(LOGIN_OPERATION);
	}
	
	/**
	 * Returns null for names other than create, delete or update; "deleteLead" gives "Lead".
	 */
	private String getSFObject(String methodName){
		String sFObject = null;
		if(isCreateOperation(methodName))
			sFObject = methodName.substring("create".length());
		else if(isDeleteOperation(methodName))
			sFObject = methodName.substring("delete".length());
		else if(isUpdateOperation(methodName))
			sFObject = methodName.substring("update".length());
		return sFObject;
	}
	
	/**
	 * Turns a Salesforce field type into a designer type: "dateTime" gives "date", "double",
	 * "long" and "int" give "number", and the four known types pass through. Any other type, such
	 * as "reference", becomes "string".
	 */
	private String getDataType(String type){
		String dataType = null;
		if(type.equals("dateTime"))
			dataType = "date";
		else if(type.equals("double") || type.equals("long") || type.equals("int"))
			dataType = "number";			
		else if(type.equals("boolean") || type.equals("number") || type.equals("date") || type.equals("collection"))
			dataType = type;
		else
			dataType = "string";
		return dataType;
	}
	
	/**
	 * Tokens starting with $ are placeholders named after the input parameter ids. The login URL
	 * adds a password-grant query string to the token URL. The others start with the instance URL
	 * and "/services/data/<version>". For example "updateAccount" gives
	 * ".../sobjects/Account/$id?_HttpMethod=PATCH". Names that match no prefix give null.
	 */
	private String getEndpointAddress(String methodName){
		String endpointAddress = null;
		if(isLoginOperation(methodName)){
			endpointAddress = authentication.getLoginUrl() +"?"+"grant_type"+"="+"password"+"&"+
					"client_id" +"="+ "$client_id"+"&"+
					"client_secret" +"="+ "$client_secret"+"&"+
					"username" +"="+ "$username" +"&"+
					"password" +"="+ "$password";
		}else if(isGetOperation(methodName))
			endpointAddress = authentication.getInstanceURL()+"/services/data/"+authentication.getVersion()+"/query?q=$queryString";
		else if(isQueryAllOperation(methodName))
			endpointAddress = authentication.getInstanceURL()+"/services/data/"+authentication.getVersion()+"/queryAll?q=$queryString";
		else if(isQueryMoreOperation(methodName))
			endpointAddress = authentication.getInstanceURL()+"/services/data/"+authentication.getVersion()+"/query/$queryIdentifier";
		else if(isCreateOperation(methodName))
			endpointAddress = authentication.getInstanceURL()+"/services/data/"+authentication.getVersion()+"/sobjects/"+getSFObject(methodName);
		else if(isUpdateOperation(methodName))
			endpointAddress = authentication.getInstanceURL()+"/services/data/"+authentication.getVersion()+"/sobjects/"+getSFObject(methodName)+"/$id?_HttpMethod=PATCH";
		else if(isDeleteOperation(methodName))
			endpointAddress = authentication.getInstanceURL()+"/services/data/"+authentication.getVersion()+"/sobjects/"+getSFObject(methodName)+"/$id";
		return endpointAddress;
	}

	/**
	 * requireObject is matched without regard to case; any other value returns an empty object.
	 * For "operations" the selection is set first, so a changed object refreshes the cached names
	 * before they are read.
	 */
	@Override
	public JSONObject fetchMetadata(JSONObject request, HttpSession httpSession, String projectId) throws Exception {
		String requireObject = request.getString("requireObject");
		JSONObject metaObject = new JSONObject();
		if(requireObject.equalsIgnoreCase("sfObjects")) {
			metaObject.put("sfObjects",  new JSONArray(getSfObjectNames()));
		} else if(requireObject.equalsIgnoreCase("operations")){
			String objectName = request.getString("dataObjectName");
			setSelectedSFObject(objectName);
			metaObject.put("supportedMethods", new JSONArray(getSelectedSFObjectOperationNames()));
		}
		return metaObject;
	}

	@Override
	public JSONObject populateOperationMeta(OperationForm operationForm) {
		JSONObject operationMeta = super.populateOperationMeta(operationForm);
		// A blank address is sent as an empty string.
		operationMeta.put("url", StringUtils.isBlank(operationForm.getEndpointAddress()) ? "": operationForm.getEndpointAddress());
		return operationMeta;
	}
	
	/**
	 * Profile values in parms.config take precedence over the endpoint's stored config, and the
	 * merged values are written back into that config map. Without an identity provider, a first
	 * login with the stored config records the base instance and login URLs, and a second login
	 * with the merged values gives the new ones. Either login failing logs the error and returns
	 * before any service is changed. With a provider, sfAuthenticationObject stays null, so only
	 * ignorehttpproxy values are updated.
	 */
	public static void populateProfileParms(Endpoint endpoint, ArrayList<Service> services, JSONObject parms, HttpSession httpSession, String projectId) {
		Map<String, String> config = endpoint.getConfig();
		JSONObject svcConfigParams = parms.getJSONObject("config");
		SalesforceAuthentication sfAuthenticationObject = null;
		String baseInstanceURL = null;
		String baseLoginURL = null;
		String password = null;
		String identityProvider = (svcConfigParams.has("identityProvider")) ? svcConfigParams.getString("identityProvider") : config.get("identityProvider");
		if(StringUtils.isEmpty(identityProvider)) {			
			try {
				// Captured before any override, so the stored password is kept unless the profile
				// supplies one.
				password = config.get("password");
				sfAuthenticationObject = getSfAuthenticationObject(config, httpSession, projectId);
				baseInstanceURL = sfAuthenticationObject.getInstanceURL();
				baseLoginURL = sfAuthenticationObject.getLoginUrl();
			} catch (Exception e) {
				PortalLoggerUtil.log(projectId, "Salesforce login failed with the given credentials. Exception -" , logger, Level.ERROR, httpSession, e);
				return;
			}
			
			String clientId = (svcConfigParams.has("client_id")) ? svcConfigParams.getString("client_id") : config.get("client_id");
			String clientSecret = (svcConfigParams.has("client_secret")) ? svcConfigParams.getString("client_secret") : config.get("client_secret");
			config.put("client_id", clientId);
			config.put("client_secret", clientSecret);
				
			String loginUrl = (svcConfigParams.has("loginUrl")) ? svcConfigParams.getString("loginUrl") : config.get("loginUrl");
			if(StringUtils.isEmpty(loginUrl))
				loginUrl = "https://login.salesforce.com/services/oauth2/token";
			config.put("loginUrl", loginUrl);
				
			String userName = (svcConfigParams.has("username")) ? svcConfigParams.getString("username") : config.get("username");
			config.put("username", userName);
				
			try {
				if(svcConfigParams.has("password"))
					password = svcConfigParams.getString("password");
				config.put("password", password);
				// Login with the merged values; its URLs are compared with the base ones below.
				sfAuthenticationObject = getSfAuthenticationObject(config, httpSession, projectId);
			} catch (Exception e) {
				PortalLoggerUtil.log(projectId, "Salesforce login failed with the given credentials. Exception -" , logger, Level.ERROR, httpSession, e);
				return;
			}
		} else {
			config.put("identityProvider", identityProvider);
		}
		
		for(Service service : services){
			ArrayList<ConfigParam> svcConfigParm = service.getServiceConfig().getServiceConfig();
			for(int j = 0 ; j < svcConfigParm.size() ; j++){
				ConfigParam servCofigParam = svcConfigParm.get(j);
				if(servCofigParam.getName().equals("ignorehttpproxy") && svcConfigParams.has("ignorehttpproxy")){
					servCofigParam.setValue(Boolean.toString(svcConfigParams.getBoolean("ignorehttpproxy")));
				}else if(servCofigParam.getName().equals("endpointUrl") && sfAuthenticationObject != null){
					String servEndPointUrl = servCofigParam.getValue();
					// The login service has its old login URL replaced when that URL changed;
					// otherwise a changed instance URL is replaced. Quoting makes both URLs
					// literal in replaceFirst, so dots and dollar signs are not read as regex
					// syntax. For example "<old instance>/services/data/..." becomes "<new
					// instance>/services/data/...".
					if(service.getId().equals("login") && baseLoginURL.equals(sfAuthenticationObject.getLoginUrl()) == false)
						servCofigParam.setValue(servEndPointUrl.replaceFirst(Pattern.quote(baseLoginURL), Matcher.quoteReplacement(sfAuthenticationObject.getLoginUrl())));
					else if(baseInstanceURL.equals(sfAuthenticationObject.getInstanceURL()) == false)
						servCofigParam.setValue(servEndPointUrl.replaceFirst(Pattern.quote(baseInstanceURL), Matcher.quoteReplacement(sfAuthenticationObject.getInstanceURL())));
				}
			}
		}
	}
	
	/**
	 * Builds a fresh connector and authentication from the config map and logs in; any failure
	 * propagates. populateProfileParms reads the instance and login URLs of the returned object.
	 */
	public static SalesforceAuthentication getSfAuthenticationObject(Map<String, String> config, HttpSession httpSession, String projectId) throws Exception{
		SalesforceConnector salesforceConnector = new SalesforceConnector();
		SalesforceAuthentication sfAuthenticationObject = new SalesforceAuthentication();
		sfAuthenticationObject.setClientID(config.get("client_id"));
		sfAuthenticationObject.setClientSecret(config.get("client_secret"));
		sfAuthenticationObject.setLoginUrl(config.get("loginUrl"));
		sfAuthenticationObject.setUsername(config.get("username"));
		sfAuthenticationObject.setPassword(config.get("password"));
		// The connector's proxy flag is the inverse of the "ignorehttpproxy" value. A missing
		// key yields false.
		String ignoreHttpProxy = config.get("ignorehttpproxy");
		salesforceConnector.setUseHttpProxy(ignoreHttpProxy != null && !Boolean.valueOf(ignoreHttpProxy));
		salesforceConnector.authenticateService(sfAuthenticationObject, null, null, null);
		return sfAuthenticationObject;
	}
}

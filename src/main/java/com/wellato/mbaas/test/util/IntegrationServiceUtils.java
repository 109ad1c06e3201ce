/*
 * Drives a designer backend's integration-service endpoints from tests. It builds endpoint and
 * operation JSON, sends create, update, clone, link, test, metadata and delete requests, and
 * checks the JSON replies against an expected outcome. Each request goes one of two ways, chosen
 * by EnvConfigMgr.isViaBrowser(): real HTTP to URLs built from EnvConfigMgr's environment details
 * with a manage token in an authorization header, or RequestUtils.mockMvc within
 * RequestUtils.mockHttpSession. An empty expected message means a call must succeed; a non-empty
 * one means it must fail with exactly that detailedMessage. Created service ids are added to
 * RequestUtils.intMap, and createService and fetchMetadata share one static retry counter for
 * read-timeout replies.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.designer.formom.HttpAuthenticationType;
import com.wellato.mbaas.designer.formom.RESTOperationForm;
import com.wellato.mbaas.test.designer.Config;
import com.wellato.mbaas.test.designer.Endpoint;
import com.wellato.mbaas.test.designer.GsonHelper;
import com.wellato.mbaas.test.designer.Input;
import com.wellato.mbaas.test.designer.JarInfo;
import com.wellato.mbaas.test.designer.Operation;
import com.wellato.mbaas.test.designer.Operationconfig;
import com.wellato.mbaas.test.designer.Output;
import com.wellato.sd.entity.EndpointType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.JSONCompareResult;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

public class IntegrationServiceUtils {

    /**
     * Keys read from or written into the JSON replies and configs; PAYLOAD and
     * OPEARATION_RESULT_STATE are the two top-level reply keys that most checks in this class
     * read.
     */
    public static final String PAYLOAD = "payload";

    public static final String OPEARATION_RESULT_STATE = "operationResultState";

    public static final String SUCCESS = "success";

    public static final String DETAILED_MSG = "detailedMessage";

    public static final String DATA_OBJECT_NAME = "dataObjectName";

    public static final String LIBRARY_NAME = "libraryName";

    public static final String DATA_OBJECTS = "dataObjects";

    public static final String SUPPORTED_METHODS = "supportedMethods";

    public static final String OPERATION = "operation";

    public static final String ENDPOINT = "endpoint";

    public static final String ENDPOINTS = "endpoints";

    public static final String SELECTED_METHODS = "selectedMethods";

    public static final String METADATA = "metadata";

    public static final String REQUIRE_OBJECT = "requireObject";
    
    /**
     * Thrown by createService when the server reports success although a non-empty expected error
     * message says the request should fail.
     */
    public static final String TEST_FAIL_MESSAGE = "tested integration service with invalid endpoint config";
    
    /**
     * Key under which a single operation's JSON is wrapped before it is posted to an operations
     * endpoint. getOperationConfig, createDumbOperationConfig, createService and the JSONObject
     * addOperation overload all build {"operation_info": {...}}.
     */
    public static final String OPERATION_INFO_TAG = "operation_info";
    
    public static final String SERVICE ="service";
    
    public static final String LIBRARIES ="libraries";
    
    public static final String IGNORE_HTTP_PROXY ="ignorehttpproxy";
    
    public static final String SCHEME ="Scheme";
    
    public static final String GATEWAY_ADDRESS ="Gatewayaddress";
    
    public static final String PORT ="Port";
    
    public static final String USER_NAME ="username";
    
    public static final String PASSWORD ="password";
    
    public static final String CLIENT_ID ="client_id";
    
    public static final String CLIENT_SECRET ="client_secret";
        
    public static final String LOGIN_URL ="loginUrl";
    
    public static final String APP_CONFIGURATION ="appConfiguration";
            
    public static final String URL ="url";
    
    public static final String SERVICES ="services";
    
    public static final String INTEGRATION ="integration";
    
    public static final String APP_KEY ="appkey";
    
    public static final String APP_SECRET ="appsecret";
    
    public static final String ETAG ="etag";
    
    public static final String USERID ="userid";
    
    public static final String CALLER_ID ="callerId";
    
    public static final String CALLER_GROUP ="callerGroup";
    
    public static final String USERSTORE ="userstore";
    
    public static final String SCOPE ="scope";
    
    public static final String CALLBACK ="callback";
    
    public static final String PROVIDER_PARAMS ="provider_params";
    
    public static final String CUSTOM_IDP_URL ="custom_idp_url";
    
    public static final String NAME ="name";
    
    public static final String DISPLAY_NAME ="displayName";
    
    public static final String DESCRIPTION ="description";
    
    public static final String TABLES = "tables";
    
    public static final String SCHEMAS = "schemas";
    
    /**
     * Stored as the identity provider type by createEndPointWithServiceId whenever a provider name
     * is given, together with AUTH_SVC_TYPE as the auth service type.
     */
    public static final String OAUTH = "oauth2";
    
    public static final String AUTH_SVC_TYPE = "IdentityProvider";
    
    public static final String EMPTY_MSG = "";
    
    
    //validation messages
    public static final String INVALID_SERVICE_NAME = "Service name should not contain special characters, must begin with an alphabet and should be between 4 and 30 characters long.";
    
    public static final String INVALID_OPERATION_NAME = "Failed to create operation - Operation name must not contain special characters except ['_', '-'], must begin with an alphabet and must be between 1 and 100 characters long.";
    
    public static final String NULL_OPERATION_NAME = "Failed to create operation - Please specify an operation name.";
    
    public static final String EMPTY_GATEWAY_ADDRESS = "Gateway address needs to be specified";
    
    public static final String EMPTY_PORT = "Port needs to be specified";
    
    public static final String EMPTY_USER_NAME = "User name needs to be specified";
    
    public static final String EMPTY_PASSWORD = "Password needs to be specified";
    
    public static final String EMPTY_CALLER_ID = "CallerID needs to be specified";
    
    public static final String INVALID_PORT_NUMBER = "Port number should be between 1 and 65535";
    
    public static final String INVALID_GATEWAY_ADDRESS = "URL is not a well-formed URI. Scheme is not specified.";
    
    public static final String INVALID_GATEWAY_ADDRESS_URI_SCHEME = "URL is not a well-formed URI. Scheme should be http or https.";
    
    public static final String EMPTY_HEADER_PREFIX = "Header parameter name prefix needs to be specified";
    
    public static final String FAILED_CREATE_SERVICE = "Failed to create Integration Service";
    
    public static final String NULL_SERVICE_NAME = "Please specify a sevice name.";
            
    public static final String NULL_JAVA_JAR = "Connector jar needs to be specified";
    
    public static final String FAILED_ADD_OPERATION = "Failed to add operation to integration service";
    

    /**
     * Unlike the constants above, these three are not final, so any code with access can reassign
     * them. Each begins with a space and reads as the tail of a sentence whose subject is a name.
     */
    public static String RESERVED_OPERATION_NAME_MSG = " is a reserved name. Please specify a different operation name.";

    public static String RESERVED_SERVICE_NAME_MSG = " is a reserved name. Please specify a different service name.";

    public static String INVALID_GATEWAY_ADDRESS_PRIVATE_IP = "Not authorized to access private endpoint ";
    
    public static String INVALID_WELL_FORMED_GATEWAY_ADDRESS = "Failed to fetch metadata. Exception while invoking ";

    public static String INVALID_CREDENTIALS_LOGIN_MSG = "Failed to do login to Anypoint with given credentials. Unauthorized";
    
    /**
     * Path template whose literal "null" segment getIntgUrl replaces with an app id. When no app
     * context is wanted, the template is used as is, that segment included.
     */
    static String INTEG_URL = "/projects/null/integration";
    
    /**
     * Number of extra attempts allowed after a read-timeout reply. With 3, a request can be sent
     * at most four times in a row before the timeout reply is handled like any other.
     */
    static int MAX_RETRY = 3;
    
    /**
     * Remaining retries, one static value shared by createService, fetchMetadata and every thread
     * calling them. Each retry decrements it, and it is set back to MAX_RETRY when a method gets
     * past its retry check. A timeout chain in one method therefore lowers the budget the other
     * sees until that reset happens.
     */
    static int retryCount = MAX_RETRY;
    
    private static final ILogger logger = LoggerManager.getLoggerFactory().getLogger(
             IntegrationServiceUtils.class.getName());


    /**
     * Uses the default app id; see the three-argument form.
     */
    public static String getIntgUrl() {
    	return getIntgUrl(null);
    }
    
    public static String getIntgUrl(String appId) {
    	return getIntgUrl(appId, false);
    }
    
    /**
     * Builds the relative integration path. Example: appId "a1" gives "/projects/a1/integration",
     * and appId null uses RequestUtils.appIdInWaas in its place. With noAppContext true,
     * "/projects/null/integration" is returned whatever appId is. The result has no host, so
     * callers either prefix the console URL or hand it to MockMvc.
     */
    public static String getIntgUrl(String appId, boolean noAppContext) {
    	if(noAppContext)
    		return INTEG_URL;
    	return INTEG_URL.replace("null", appId == null ? RequestUtils.appIdInWaas : appId);
    }

    /**
     * Works only on strings and sends nothing. operation must be JSON array text and
     * endpointConfig JSON object text, or JSONException is thrown. Each array element is appended
     * in order to the config's "operations" array, which is created empty if missing. Example:
     * config {"name":"s"} with [{"n":"op1"}] returns {"name":"s","operations":[{"n":"op1"}]}. An
     * element already present is appended again rather than merged.
     */
    public static String addOperation(String operation, String endpointConfig) {
        JSONArray newOperations = new JSONArray(operation);
        JSONObject serviceObject = new JSONObject(endpointConfig);

        if (!serviceObject.has("operations")) {
            serviceObject.put("operations", new JSONArray());
        }

        JSONArray existingOperations = serviceObject.getJSONArray("operations");

        for (int i = 0; i < newOperations.length(); i++)
        {
            existingOperations.put(newOperations.get(i));
        }

        // put stores the same array instance back; this also covers the case where the array was
        // just created above.
        serviceObject.put("operations", existingOperations);

        logger.logMessage(LogLevel.INFO, "operation: " + operation + " was added successfully to config");

        endpointConfig = serviceObject.toString();

        return endpointConfig;
    }

    /**
     * Creates a service in the default app, not as an update and with no file; see the
     * seven-argument form for how expectedMessage decides the outcome.
     */
    public static String createService(String endpointConfig, String expectedMessage) throws Exception {
    	return createService(endpointConfig, expectedMessage, false, null, null, false);
    }
    
    /**
     * Same as the two-argument form, but lets the caller choose the update flag and the app.
     */
    public static String createService(String endpointConfig, String expectedMessage, boolean isUpdate, String appId) throws Exception {
    	return createService(endpointConfig, expectedMessage, isUpdate, appId, null, false);
    }
    
    public static String createService(String endpointConfig, String expectedMessage, boolean isUpdate, String appId, String filePath)  throws Exception {
    	return createService(endpointConfig, expectedMessage, isUpdate, appId, filePath, false);
    }

    /***
     * A convenience method to get the configuration of an operation which can then be used for addition to a service
     */
    public static String getOperationConfig(String endpointUrl, String operationName, Output[] output, SecurityLevel level) {
        // Builds an Operation with security set from the level's string form and the first entry
        // of RESTOperationForm.httpVerbList as its HTTP method. The given outputs are appended in
        // order, then the operation is serialized through GsonHelper and wrapped under
        // OPERATION_INFO_TAG. output must not be null, since its length is read; an empty array
        // adds no outputs.
        Operation operation = new Operation(operationName);
        operation.setSecurity(level.toString());
        Operationconfig opConfig = new Operationconfig();
        opConfig.setEndpointUrl(endpointUrl);
        opConfig.setHttpMethod(RESTOperationForm.httpVerbList[0]);

        for (int i = 0; i < output.length; i++) {
            operation.getOutputs().add(output[i]);
        }

        operation.setOperationconfig(opConfig);

        JSONObject operationConfig = new JSONObject();
        operationConfig.put(OPERATION_INFO_TAG, new JSONObject(GsonHelper.toJson(operation)));

        return operationConfig.toString();
    }

    /**
     * Fetches a fresh manage token from AuthUtil on every call. Only the real HTTP path sends it,
     * yet it is obtained whichever path the seven-argument form takes.
     */
    public static String createService(String endpointConfig, String expectedMessage, boolean isUpdate, String appId, String filePath, boolean noAppContext)
            throws Exception {
    	String token = AuthUtil.getManageToken();
    	return createService(endpointConfig, expectedMessage, isUpdate, appId, filePath, noAppContext, token);
    }
    
    public static String createService(String endpointConfig, String expectedMessage, boolean isUpdate, String appId, String filePath, boolean noAppContext, String manageToken)
            throws Exception {
        String serviceId = null;
        // is_update travels as a query parameter. Example: appId "a1", isUpdate false and
        // noAppContext false give "/projects/a1/integration?is_update=false".
        String url = getIntgUrl(appId, noAppContext) + "?is_update="+isUpdate;
        String response;

        if (EnvConfigMgr.isViaBrowser()) {
            // Real HTTP path: the multipart POST is built and sent by
            // createServiceReturnHttpResponse, and the reply body is read in full as a string.
            HttpResponse httpResonse = createServiceReturnHttpResponse(endpointConfig, manageToken, url, filePath);
            response = IOUtils.toString(httpResonse.getEntity().getContent());
        } else {
            ResultActions result = null;
            logger.logMessage(LogLevel.INFO,"Going via mockMvc");
            // MockMvc path: a multipart request carrying the config as the endpoint_info
            // parameter, bound to the shared mock session so it runs in the same session as the
            // other mock calls.
            MockMultipartHttpServletRequestBuilder requestBuilder = MockMvcRequestBuilders
                    .fileUpload(url);
            requestBuilder
                    .session(RequestUtils.mockHttpSession).param("endpoint_info", endpointConfig.toString());
            logger.logMessage(LogLevel.INFO, "Creating integration service with config : " + endpointConfig.toString());

            // The optional upload is sent as a part named "file", named after the text past the
            // last '/'. Example: "/tmp/jars/conn.jar" gives "conn.jar". A path without '/' keeps
            // its whole text, since lastIndexOf returns -1 and substring starts at 0. The part's
            // content type is left empty.
            if (filePath != null) {
                String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                FileInputStream fileInputStream = new FileInputStream(filePath);
                MockMultipartFile mutlipartFile = new MockMultipartFile("file", fileName, "", fileInputStream);
                requestBuilder.file(mutlipartFile);
            }
            result = RequestUtils.mockMvc.perform(requestBuilder);

            response = result.andReturn().getResponse().getContentAsString();
        }
        logger.logMessage(LogLevel.INFO, "Integration service is created successfully with response: " + response);
        // The reply must be JSON containing an operationResultState object, or parsing throws
        // before the retry check below is reached.
        JSONObject responseObject = new JSONObject(response);
        JSONObject resultState = responseObject.getJSONObject(OPEARATION_RESULT_STATE);
        
        // A read-timeout reply is retried by calling this method again with the same arguments
        // while the shared counter is above zero. The retried call's result is returned directly.
        if (response.contains("Internal Server Error due to Read timed out") && retryCount > 0) {
        	 logger.logMessage(LogLevel.WARN, "Retrying service creation as the request failed with read time out:"+ response);
        	 retryCount--;
        	 return createService(endpointConfig, expectedMessage, isUpdate, appId, filePath, noAppContext, manageToken);
        }
        // Reset here so the next call, of this method or of fetchMetadata, starts with the full
        // retry budget.
        retryCount = MAX_RETRY;
        // Empty expectedMessage means the call must succeed. Otherwise it must fail, and when
        // detailedMessage is present it must equal expectedMessage exactly; the method then
        // returns null without reading a payload. A failure without detailedMessage falls through
        // to the payload handling below.
        if (StringUtils.isEmpty(expectedMessage)) {
            if(!resultState.getBoolean(SUCCESS))throw new TestException("Failed to create integration service:" + response);
        } else {
                if (resultState.getBoolean(SUCCESS)) {
                    throw new TestException(TEST_FAIL_MESSAGE);
                }
                if(!resultState.isNull(DETAILED_MSG))
                {
                    String errMsg = resultState.getString(DETAILED_MSG);
                    if (!errMsg.equals(expectedMessage)) {
                        throw new TestException("Expected error message did not match with resulted message, Expected: " + expectedMessage + " but got: " + errMsg);
                    }
                    return serviceId;
                }
        }
        // The payload is a string. If it is not JSON object text, it is taken as the service id
        // itself, recorded and returned at once, and the config's operations are not posted.
        serviceId = responseObject.getString(PAYLOAD);
        try {
			new JSONObject(serviceId);
		} catch (JSONException e) {
            RequestUtils.intMap.add(serviceId);
			return serviceId;
		}
        // Otherwise the id is the serviceId field of the payload object.
        serviceId = new JSONObject(serviceId).getString("serviceId");
        if(serviceId == null)
            throw new TestException("ServiceId can not be null");
        RequestUtils.intMap.add(serviceId);
        // Operations listed in the config are posted one at a time after creation, in array order,
        // each wrapped under OPERATION_INFO_TAG. They go with an empty expected message, so a
        // rejected operation throws TestException and stops the loop.
        JSONObject endPointObject = new JSONObject(endpointConfig);
        if(endPointObject.has("operations"))
        {
            JSONArray operations = endPointObject.getJSONArray("operations");
            for(int i = 0;i<operations.length();i++)
            {
             JSONObject operation = new JSONObject();
                operation.put(OPERATION_INFO_TAG, operations.getJSONObject(i));
                addOperation(operation.toString(),"",appId,serviceId,noAppContext);
            }
        }
        return serviceId;
    }

	/**
	 * POSTs to the console URL plus the relative url, with the token in the authorization header.
	 * The multipart body holds endpoint_info as a text part and, when filePath is given, the file
	 * as a binary part named "file". The HttpResponse is returned unread, so the caller consumes
	 * its entity.
	 */
	public static HttpResponse createServiceReturnHttpResponse(String endpointConfig, String token, String url,
			String filePath) throws UnsupportedEncodingException, ClientProtocolException, IOException, TestException {
		logger.logMessage(LogLevel.INFO,"Going via portal flow");
        url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
        HttpPost postReq = new HttpPost(url);
        postReq.addHeader("X-Kony-Authorization", token);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("endpoint_info", endpointConfig));
        logger.logMessage(LogLevel.INFO, "Creating service with payload:" + endpointConfig);
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.addTextBody("endpoint_info", endpointConfig);
        if(filePath != null) {
        	File file = new File(filePath);
        	multipartEntityBuilder.addBinaryBody("file", file);
        }
        postReq.setEntity(multipartEntityBuilder.build());
        HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
        return httpResonse;
	}
	
	/**
	 * Sends the update form of create: an Endpoint of type JSON with serviceId set, posted with
	 * is_update=true to the default app's path and no file. The reply is returned without any
	 * check.
	 */
	public static HttpResponse updateService(String serviceName, String serviceId, String url, String manageToken) throws Exception {
		String jsonConfig = GsonHelper.toJson(createEndPointWithServiceId(serviceName, url, EndpointType.JSON.name(), null, null, serviceId));
		String svcUrl = getIntgUrl()  + "?is_update=true";
		return createServiceReturnHttpResponse(jsonConfig, manageToken, svcUrl, null);
	}
	
	public static String upgradeServiceWithNewVersion(String integServiceId, String newVersion, String description)
			throws JSONException, IllegalStateException, IOException, TestException {
		return upgradeServiceWithNewVersion(integServiceId, newVersion, description, INTEGRATION);
	}
	
	/**
	 * Posts {"version":..., "description":...} as JSON to the workspace URL. Example: svcType
	 * "integration" and id "s1" give <workspace>/integration/s1/upgrade. The returned id comes
	 * from the first entry of the reply's "versions" array; a reply without such an entry throws
	 * JSONException.
	 */
	public static String upgradeServiceWithNewVersion(String baseServiceId, String newVersion, String description, String svcType)
			throws JSONException, IllegalStateException, IOException, TestException {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("version", newVersion);
		payloadObj.put("description", description);
		String url = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/" + svcType
				+ "/" + baseServiceId + "/upgrade";
		HttpPost upgradeReq = new HttpPost(url);
		upgradeReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		upgradeReq.addHeader("Content-Type", "application/json");
		upgradeReq.setEntity(new StringEntity(payloadObj.toString()));
		HttpResponse response = RequestUtils.getHttpResponse(upgradeReq);
		String responseStr = IOUtils.toString(response.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Response of upgrade service req:" + responseStr);
		JSONObject responseInJSON = new JSONObject(responseStr);
		String serviceId = responseInJSON.getJSONArray("versions").getJSONObject(0).getString("id");
		return serviceId;
	}

	/**
	 * Shortcut for the integration form of getAssociatedAppsOfSvc.
	 */
	public static String getAssociatedAppsOfIntegSvc(String svcId, String token) throws Exception {
		return getAssociatedAppsOfSvc(svcId, true, token);
	}
	
	/**
	 * GETs <workspace>/integration/<id>/apps, or the /orchestration/ form when isIntegration is
	 * false. The body is read before the status check so it can go into the exception text. Any
	 * status other than 200 throws; otherwise the raw body string is returned.
	 */
	public static String getAssociatedAppsOfSvc(String svcId, boolean isIntegration, String token) throws Exception {
		String url = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + (isIntegration ? "/integration/" : "/orchestration/") + svcId + "/apps";
		HttpGet request = new HttpGet(url);
		request.addHeader("X-Kony-Authorization", token);
		HttpResponse reqResponse = RequestUtils.getHttpResponse(request);
		String response = IOUtils.toString(reqResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Associated apps of service id: " + svcId + " and response: " + response);
        if(reqResponse.getStatusLine().getStatusCode() != 200) {
        	throw new TestException("Failed to get assc apps of service id: " + svcId + " and response: " + response);
        }
		return response;
	}
	
	public static JSONObject cloneService(String appId, String serviceId) throws Exception{
		return cloneService(appId, serviceId, false);
	}

	/**
	 * The url built here is only logged. The request itself goes through performAction, which
	 * posts an empty body to the same "/<serviceId>/clone" suffix. The clone's id is the reply
	 * payload and is recorded in RequestUtils.intMap, but the whole reply object is returned.
	 */
	public static JSONObject cloneService(String appId, String serviceId, boolean noAppContext) throws Exception{
		String url = getIntgUrl(appId, noAppContext)+"/" + serviceId +"/clone";
        logger.logMessage(LogLevel.INFO, "cloning integration service with svcId : "+serviceId +" url :" + url);
        String[] response = performAction("", appId, noAppContext, "/" + serviceId +"/clone");
        logger.logMessage(LogLevel.INFO, "Integration service is cloned successfully with response: " + response[1]);
        JSONObject responseObject = new JSONObject(response[1]);
        JSONObject resultState = responseObject
                .getJSONObject(OPEARATION_RESULT_STATE);
        if (!resultState.getBoolean(SUCCESS)) {
            throw new TestException("Failed to create integration service");
        }
        String serviceIdClone = responseObject.getString(PAYLOAD);
        if(serviceIdClone == null)
            throw new TestException("ServiceId can not be null");
        RequestUtils.intMap.add(serviceIdClone);
        return responseObject;
	}
	
	/**
	 * Wraps an operation JSON under OPERATION_INFO_TAG and posts it with an empty expected
	 * message, so any failure throws. Returns the new operation id when isReturnOpId is true,
	 * otherwise the whole reply as a string.
	 */
	public static String addOperation(JSONObject operationConfig, String appId, String serviceId, boolean noAppContext, boolean isReturnOpId) throws Exception{
        JSONObject opConfig = new JSONObject();
        opConfig.put(OPERATION_INFO_TAG, operationConfig);
		logger.logMessage(LogLevel.INFO,"Config file after addition of operation : " + operationConfig);
		String operationId = IntegrationServiceUtils.addOperation(opConfig.toString(),"",appId,serviceId, noAppContext, isReturnOpId);
		return operationId;
	}
	
    /**
     * Posts to the given app with an app context and returns the new operation id.
     */
    public static String addOperation(JSONObject operationConfig, String appId, String serviceId) throws Exception {
        return addOperation(operationConfig, appId, serviceId, false, true);
    }
    
	public static String addOperation(String endpointConfig, String expectedMessage, String appId, String serviceId)  throws Exception {
		return addOperation(endpointConfig, expectedMessage, appId, serviceId, false);
	}
	
	public static String addOperation(String endpointConfig, String expectedMessage, String appId, String serviceId, boolean noAppContext)  throws Exception {
		return addOperation(endpointConfig, expectedMessage, appId, serviceId, noAppContext, true);
	}
    
	/**
	 * Posts the body to "<integration path>/<serviceId>/operations". The outcome rules match
	 * createService: an empty expectedMessage requires success. Otherwise success throws, and a
	 * present detailedMessage must equal expectedMessage exactly, in which case null is returned.
	 */
	public static String addOperation(String endpointConfig, String expectedMessage, String appId, String serviceId, boolean noAppContext, boolean isReturnOpId)  throws Exception {
		String url = getIntgUrl(appId, noAppContext)+"/" + serviceId +"/operations";
    	logger.logMessage(LogLevel.INFO, "POST operations url:" + url);
        logger.logMessage(LogLevel.INFO,"Adding operation with config :" +endpointConfig);
        String[] response = performAction(endpointConfig, appId, noAppContext, "/" + serviceId +"/operations");
        logger.logMessage(LogLevel.INFO,"Operation is successfully added to Integration service with response:" + response[1]);
        JSONObject responseObject = new JSONObject(response[1]);
        JSONObject resultState = responseObject
                .getJSONObject(OPEARATION_RESULT_STATE);
    	if (StringUtils.isEmpty(expectedMessage)) {
	        if(!resultState.getBoolean(SUCCESS)){
	            throw new TestException(FAILED_ADD_OPERATION);
	        }
    	} else {
            if (resultState.getBoolean(SUCCESS)) {
                throw new TestException("Added operation to integ service where not expected");
            }
            if(!resultState.isNull(DETAILED_MSG))
            {
                String errMsg = resultState.getString(DETAILED_MSG);
                if (!errMsg.equals(expectedMessage)) {
                    throw new TestException("Expected error message did not match with resulted message, Expected: " + expectedMessage + " but got: " + errMsg);
                }
                return null;
            }
    	}
    	// The payload is JSON text whose id field is the operation id.
    	if(isReturnOpId) {
	        String opId = new JSONObject(responseObject.getString("payload")).getString("id");
	        if(opId == null)
	            throw new TestException("OperationId can not be null");
	        return opId;
    	}
        // Without the id request, the whole reply is returned as text so the caller can inspect
        // it.
        return responseObject.toString();
    }
    
	public static String testService(String endpointConfig, String expectedMessage) throws Exception {
		return testService(endpointConfig, expectedMessage, null);
	}
	
	public static String testService(String endpointConfig, String expectedMessage, String appId) throws Exception {
		return testService(endpointConfig, expectedMessage, appId, false);
	}
	
	/**
	 * Posts endpointConfig to the "/testOperation" suffix and applies getResponse's outcome rules.
	 */
	public static String testService(String endpointConfig, String expectedMessage, String appId, boolean noAppContext)  throws Exception {
		return getResponse(endpointConfig, expectedMessage, appId, noAppContext, "/testOperation");
	}
    
    /**
     * Same as testService but against the "/login" suffix. Note the argument order: appId comes
     * before expectedMessage.
     */
    public static String testLogin(String endpointConfig, String appId, String expectedMessage, boolean noAppContext) throws Exception{
    	return getResponse(endpointConfig, expectedMessage, appId, noAppContext, "/login");
    }
    
	/**
	 * Empty expectedMessage: failure throws, and the payload string is returned, or null when it
	 * is missing or blank, since optString yields "" for a missing key. Non-empty: success throws,
	 * a present detailedMessage must match exactly, and null is returned. When no detailedMessage
	 * comes back, the failure is accepted as it is.
	 */
	private static String getResponse(String endpointConfig, String expectedMessage, String appId, boolean noAppContext,
			String url) throws Exception {
		String[] response = performAction(endpointConfig, appId, noAppContext, url);
        logger.logMessage(LogLevel.INFO,"response received on test operation or login is: " + response[1]);
        JSONObject responseObject = new JSONObject(response[1]);
        JSONObject resultState = responseObject
                .getJSONObject(OPEARATION_RESULT_STATE);
	if (StringUtils.isEmpty(expectedMessage)) {
            if (!resultState.getBoolean(SUCCESS))
                throw new TestException("Failed to test or login with config: integration service: "
                    + endpointConfig.toString() +",Response:" + response[1]);
            if (StringUtils.isBlank(responseObject.optString(PAYLOAD))) {
                return null;
            }
    	    return responseObject.getString(PAYLOAD);
	} else {
        if (resultState.getBoolean(SUCCESS)) {
            throw new TestException("tested integration or login service with invalid endpoint config");
        }
        if(!resultState.isNull(DETAILED_MSG))
        {
            String errMsg = resultState.getString(DETAILED_MSG);
            if (!errMsg.equals(expectedMessage)) {
                throw new TestException("Expected error message did not match with resulted message, Expected: " + expectedMessage + " but got: " + errMsg);
            }
        }
	}
        return null;
	}

	/**
	 * Central POST helper; url is a suffix appended to the integration path for appId. Returns a
	 * two-element array whose index 0 is the HTTP status as a decimal string and index 1 is the
	 * body. Example: suffix "/testConnection" and appId "a1" post to
	 * "/projects/a1/integration/testConnection" on the mock path.
	 */
	private static String[] performAction(String endpointConfig, String appId, boolean noAppContext, String url)
			throws Exception, UnsupportedEncodingException {
		if (EnvConfigMgr.isViaBrowser()) {
			url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + getIntgUrl(appId, noAppContext) + url;
			logger.logMessage(LogLevel.INFO,"Going via portal flow for url:" + url);
			HttpPost postReq = new HttpPost(url);
			// The real path fetches a new manage token for each request and sends the body as a
			// plain string entity.
			postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
			postReq.setEntity(new StringEntity(endpointConfig));
			HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
			String response = IOUtils.toString(httpResonse.getEntity().getContent());
			logger.logMessage(LogLevel.INFO,"status code:" + httpResonse.getStatusLine().getStatusCode());
			logger.logMessage(LogLevel.INFO,"Response:" + response);
			return new String[]{httpResonse.getStatusLine().getStatusCode() + "", response};
		} else {
			logger.logMessage(LogLevel.INFO,"Not going via portal flow for url:" + url);
	        // The mock path sends the body as request content within the shared mock session and
	        // asks for JSON.
	        ResultActions result = RequestUtils.mockMvc
	                .perform(MockMvcRequestBuilders
	                        .post(getIntgUrl(appId, noAppContext) + url)
	                        .session(RequestUtils.mockHttpSession)
	                        .content(endpointConfig.toString())
	                        .accept(MediaType.APPLICATION_JSON));
	        String response = result.andReturn().getResponse().getContentAsString();
	        return new String[] {result.andReturn().getResponse().getStatus() + "", response};
		}
	}

    
    /**
     * Fetches the service from the default app and compares it with the expected JSON. Names must
     * match exactly. Config objects are compared in JSONAssert's LENIENT mode, which lets the
     * actual side carry extra fields and ignores array order.
     */
    public static void validateService(String sapObjectToValidate, String workspaceId, String appId, String serviceId) throws Exception {

        JSONObject sapObject = new JSONObject(sapObjectToValidate);
        JSONObject sapFromWaas = new JSONObject(fetchService(serviceId).getString("payload"));

        if(!sapObject.getString("name").equals(sapFromWaas.getString("name")))
            throw new TestException("Mismatch in service name, expected:" + sapObject.getString("name") + ",Actual:" + sapFromWaas.getString("name"));

        // Before comparing, the expected config gets http_auth_mode none and use_proxy false,
        // overriding whatever the input had, and the actual config loses its ignorehttpproxy key.
        // Both changes apply only to the parsed objects here.
        JSONObject config = sapObject.getJSONObject("config");
        config.put("http_auth_mode", HttpAuthenticationType.none.name());
        config.put("use_proxy", false);

        sapFromWaas.getJSONObject("config").remove("ignorehttpproxy");

        // A jarId of -1 in the expected config is removed, so it places no demand on the actual
        // config; any other jarId must match.
        if(config.has("jarId") && config.getInt("jarId") == -1){
            config.remove("jarId");
        }

        JSONObject actualResponse = sapFromWaas.getJSONObject("config");
        JSONCompareResult compareJSONResult = JSONCompare.compareJSON(config, actualResponse, JSONCompareMode.LENIENT);
        if(compareJSONResult.failed()){
            throw new TestException("JSON mismatch. Actual:" + actualResponse + ",Expected:" + config + ",result:" + compareJSONResult.getMessage());
        }

    }

    public static void validateOperation(String objectToValidate, String serviceId, String opId) throws Exception {
    	validateOperation(objectToValidate, serviceId, opId, null);
    }
    
    /**
     * Compares an expected operation with the one fetched by id. Name and security must match
     * exactly, and headers are compared only when the expected side has them. Inputs and outputs
     * must exist on both sides, or getJSONArray throws. All array and config comparisons use
     * LENIENT mode.
     */
    public static void validateOperation(String objectToValidate, String serviceId, String opId, List<String> ignoreFields) throws Exception {
        JSONObject opObject = new JSONObject(objectToValidate);
        JSONObject opObjectFromWaas = IntegrationServiceUtils.fetchOperation(serviceId, opId);
    	logger.logMessage(LogLevel.INFO, "Expected operation is : " + objectToValidate);
    	logger.logMessage(LogLevel.INFO, "Actual operation is : " + opObjectFromWaas);

        if(!opObject.getString("name").equals(opObjectFromWaas.getString("name")))
            throw new TestException("Mismatch in service name, expected:" + opObject.getString("name") + ",Actual:" + opObjectFromWaas.getString("name"));
        
        if(!opObject.getString("security").equals(opObjectFromWaas.getString("security")))
            throw new TestException("Mismatch in security flag name, expected:" + opObject.getString("security") + ",Actual:" + opObjectFromWaas.getString("security"));
        JSONCompareResult compareJSONResult = null;
        if(opObject.has("headers")){
            JSONArray headersArray = opObject.getJSONArray("headers");
            compareJSONResult = JSONCompare.compareJSON(headersArray, opObjectFromWaas.getJSONArray("headers"), JSONCompareMode.LENIENT);
            if(compareJSONResult.failed()){
                throw new TestException("Headers Array mismatch. Actual:" + opObjectFromWaas.getJSONArray("headers") + ",Expected:" + headersArray + ",result:" + compareJSONResult.getMessage());
            }
        }
        compareJSONResult = JSONCompare.compareJSON(opObject.getJSONArray("inputs"), opObjectFromWaas.getJSONArray("inputs"), JSONCompareMode.LENIENT);
        if(compareJSONResult.failed()){
            throw new TestException("Input Array mismatch. Actual:" + opObjectFromWaas.getJSONArray("inputs") + ",Expected:" + opObject.getJSONArray("inputs") + ",result:" + compareJSONResult.getMessage());
        }
        compareJSONResult = JSONCompare.compareJSON(opObject.getJSONArray("outputs"), opObjectFromWaas.getJSONArray("outputs"), JSONCompareMode.LENIENT);
        if(compareJSONResult.failed()){
            throw new TestException("Output Array mismatch. Actual:" + opObjectFromWaas.getJSONArray("outputs") + ",Expected:" + opObject.getJSONArray("outputs") + ",result:" + compareJSONResult.getMessage());
        }

        JSONObject config = opObject.getJSONObject("operationconfig");

        JSONObject actualResponse = opObjectFromWaas.getJSONObject("operationconfig");

        // Each field named in ignoreFields is removed from both operationconfig objects before
        // comparing, so differences in those keys cannot fail the check. A null or empty list
        // skips this step.
        if (ignoreFields != null && ignoreFields.size() > 0) {
            for (String field : ignoreFields)
            {
                if (config.has(field)) {
                    config.remove(field);
                }
                if (actualResponse.has(field)) {
                    actualResponse.remove(field);
                }
            }

        }

        compareJSONResult = JSONCompare.compareJSON(config, actualResponse, JSONCompareMode.LENIENT);
        if(compareJSONResult.failed()){
            throw new TestException("JSON mismatch. Actual:" + actualResponse + ",Expected:" + config + ",result:" + compareJSONResult.getMessage());
        }

    }
	/**
	 * GET counterpart of performAction, with the same URL building and the same [status, body]
	 * result; no request body is sent.
	 */
	private static String[] performGetAction(String endpointConfig, String appId, boolean noAppContext, String url)
			throws Exception, UnsupportedEncodingException {
		if (EnvConfigMgr.isViaBrowser()) {
			url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + getIntgUrl(appId, noAppContext) + url;
			logger.logMessage(LogLevel.INFO,"Going via portal flow for url:" + url);
			HttpGet postReq = new HttpGet(url);
			postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
			HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
			String response = IOUtils.toString(httpResonse.getEntity().getContent());
			return new String[]{httpResonse.getStatusLine().getStatusCode() + "", response};
		} else {
			logger.logMessage(LogLevel.INFO,"Not going via portal flow for url:" + url);
	        ResultActions result = RequestUtils.mockMvc
	                .perform(MockMvcRequestBuilders
	                        .get(getIntgUrl(appId, noAppContext) + url)
	                        .session(RequestUtils.mockHttpSession)
	                        .accept(MediaType.APPLICATION_JSON));
	        String response = result.andReturn().getResponse().getContentAsString();
	        return new String[] {result.andReturn().getResponse().getStatus() + "", response};
		}
	}

    
    /**
     * Posts the config to "/testConnection" under appId. A reply with success false throws, with
     * detailedMessage (or "" when it is missing) appended right after the text.
     */
    public static void testConnection(String endpointConfig, String appId) throws Exception {
        logger.logMessage(LogLevel.INFO,"Request sent for Integration service is : " + endpointConfig + " with app id as " + appId);
        String[] response = performAction(endpointConfig, appId, false, "/testConnection");
        logger.logMessage(LogLevel.INFO,"response received on test connection is: " + response[1]);

        JSONObject responseObject = new JSONObject(response[1]);
        JSONObject resultState = responseObject
                .getJSONObject(OPEARATION_RESULT_STATE);

        boolean responseOper = resultState.getBoolean(SUCCESS);
        if (!responseOper) {
            String desc = resultState.optString(DETAILED_MSG);
            throw new TestException("Test connection failed" + desc);
        }
    }
    
    /**
     * Inverse of testConnection: the connection test must fail, and a success reply throws.
     */
    public static void testConnectionNegative(String endpointConfig, String appId) throws Exception {
        logger.logMessage(LogLevel.INFO,"Request sent for Integration service is : " + endpointConfig + " with app id as " + appId);
        String[] response = performAction(endpointConfig, appId, false, "/testConnection");
        logger.logMessage(LogLevel.INFO,"response received on test connection is: " + response[1]);

        JSONObject responseObject = new JSONObject(response[1]);
        JSONObject resultState = responseObject
                .getJSONObject(OPEARATION_RESULT_STATE);

        boolean responseOper = resultState.getBoolean(SUCCESS);
        if (responseOper) {
        	String desc = resultState.optString(DETAILED_MSG);
            throw new TestException("Test connection succeeded with incorrect credentials" + desc);
        }
    }


    /**
     * Fetches from the default app with an app context.
     */
    public static JSONObject fetchService(String serviceId) throws Exception 
    {
    	return fetchService(null, serviceId, false);
    }
    
    /**
     * GETs "/service/<serviceId>" under the integration path; a reply without success throws. The
     * whole reply is returned, and its payload is JSON text that callers parse again.
     */
    public static JSONObject fetchService(String appId, String serviceId, boolean noAppContext) throws Exception {
        String[] response = performGetAction("", appId, noAppContext, "/service/" + serviceId);
       logger.logMessage(LogLevel.INFO,"Response for fetchService is : " + response[1]);
		JSONObject responseObject = new JSONObject(response[1]);
		JSONObject resultState = responseObject.getJSONObject(OPEARATION_RESULT_STATE);
		if (!resultState.getBoolean(SUCCESS)) {
			throw new TestException("Failed to fetch integration service");
		}
        return responseObject;
    }
    
    public static void unlinkService(String waasurl, String serviceId, String appId, String manageToken) throws Exception {
    	unlinkService(waasurl, serviceId, appId, manageToken, true);
    }
    
    /**
     * DELETEs <waasurl>/apps/<appId>/service/<serviceId>?integration=<isInteg>; the shorter form
     * passes true. Any status other than 200 throws with the body included; otherwise the body is
     * only logged.
     */
    public static void unlinkService(String waasurl, String serviceId, String appId, String manageToken, boolean isInteg) throws Exception {
    	String url = waasurl + "/apps/" + appId + "/service/" + serviceId +"?integration=" + isInteg;
		HttpDelete request = new HttpDelete(url);
		 logger.logMessage(LogLevel.INFO,"hitting unlinking url:  " + url);
		request.addHeader("X-Kony-Authorization", manageToken);
		HttpResponse response = RequestUtils.getHttpResponse(request);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new TestException(
					"Failed to unlink service: " + response.getStatusLine().getStatusCode() + " with response: "
							+ IOUtils.toString(response.getEntity().getContent()));
		}
		logger.logMessage(LogLevel.INFO,"Response for unlinking service:  " + IOUtils.toString(response.getEntity().getContent()));
    }


    public static void linkService(String serviceId) throws Exception 
    {
       linkService(serviceId, null);  
    }

    /**
     * GETs "/<serviceId>/associate" under the app's integration path; the url variable serves only
     * the log line. A reply without success throws.
     */
    public static void linkService(String serviceId, String appId) throws Exception
    {
    	String url = getIntgUrl(appId) + "/" + serviceId+"/associate";
    	String[] response = performGetAction("", appId, false, "/" + serviceId+"/associate");
      logger.logMessage(LogLevel.INFO,"Response for integration service associating"+ response[1]+" Resuest Url: "+url);
		JSONObject responseObject = new JSONObject(response[1]);
		JSONObject resultState = responseObject.getJSONObject(OPEARATION_RESULT_STATE);
		if (!resultState.getBoolean(SUCCESS)) {
			throw new TestException("Failed to associate existing service");
		}
    }
    
    
    public static String getOperationIdByName(String serviceId, String opName) throws Exception {
    	return getOperationIdByName(serviceId, opName, null);
    }
    
    /**
     * Searches payload.operation_list and returns the id of the first operation whose name equals
     * opName ignoring case, or null when none does. Example: opName "GetUser" matches an operation
     * named "getuser".
     */
    public static String getOperationIdByName(String serviceId, String opName, String appId) throws Exception {
    	JSONObject service = fetchService(appId, serviceId, false);
    	JSONObject payload = new JSONObject(service.getString("payload"));
    	JSONArray operations = payload.getJSONArray("operation_list");
    	for(int i=0;i<operations.length();i++) {
    		if(operations.getJSONObject(i).getString("name").equalsIgnoreCase(opName)) {
    			return operations.getJSONObject(i).getString("id");
    		}
    	}
    	return null;
    }
    
    /**
     * Uses noAppContext true, so the request goes to
     * "/projects/null/integration/<serviceId>/operations/<opId>". The payload text is parsed and
     * returned as the operation object.
     */
    public static JSONObject fetchOperation(String serviceId, String opId) throws Exception {
        String[] response = performGetAction("", null, true, "/"+ serviceId +"/operations/" +opId);
       logger.logMessage(LogLevel.INFO,"Response for fetchOperation is : " + response[1]);
		JSONObject responseObject = new JSONObject(response[1]);
		return new JSONObject(responseObject.getString(PAYLOAD));
        
    }
    /**
     * Posts the body to "/<serviceId>/addOperations" in the default app. A reply without success
     * throws; otherwise the whole reply is returned.
     */
    public static JSONObject addSelectedOperations(String endpointJSONObject, String serviceId) throws Exception {
    	String url = "/"+ serviceId +"/addOperations";
        String[] response = performAction(endpointJSONObject, null, false, url);
        logger.logMessage(LogLevel.INFO,"Response for fetchOperation is : " + response[1]);
		JSONObject responseObject = new JSONObject(response[1]);
        JSONObject resultState = responseObject
                .getJSONObject(OPEARATION_RESULT_STATE);
        if (!resultState.getBoolean(SUCCESS)) {
            throw new TestException("Failed to create operation with: " + responseObject.toString());
        }
        return responseObject;
        
    }

    /**
     * Non-empty expectedResult: metadata must be fetched successfully and the payload string must
     * equal expectedResult character for character, so JSON with different key order or spacing
     * does not match. Empty expectedResult: the fetch must fail, and detailedMessage must be
     * present, since getString throws otherwise.
     */
    public static void compareMetadata(String endpointConfig, String expectedResult) throws Exception
    {
    	JSONObject responseObject = fetchMetadata(endpointConfig);
		JSONObject resultState = responseObject.getJSONObject(OPEARATION_RESULT_STATE);
		if (StringUtils.isNotEmpty(expectedResult)) {
			if (!resultState.getBoolean(SUCCESS)) {
				throw new TestException("Failed to fetch metadata of Integration service");
			}
			String payload = responseObject.getString(PAYLOAD);
			if (!payload.equals(expectedResult)) {
				throw new TestException(
						"Expected result didn't match with given result. Expected Result : " + expectedResult + "\n Actual Result : " + payload);
			}
		} else {
			if (resultState.getBoolean(SUCCESS)) {
				throw new TestException("Fetched metadata with incorrect integration service configuration");
			}
			String errorMessage = resultState.getString(DETAILED_MSG);
			if (!StringUtils.isNotEmpty(errorMessage)) {
				throw new TestException("Error message received: " + errorMessage);
			}
		}
    }
    
    public static JSONObject fetchMetadata(String endpointConfig) throws Exception
    {
    	return fetchMetadata(endpointConfig, null);
    }
    
    public static JSONObject fetchMetadata(String endpointConfig, String serviceId) throws Exception
    {
    	return fetchMetadata(endpointConfig, serviceId, null, false);
    }
    
    /**
     * Posts the config to "/metadata", adding "?serviceId=<id>" when serviceId is given; example:
     * serviceId "s1" gives the suffix "/metadata?serviceId=s1". A status other than 200 throws
     * before the timeout check. A read-timeout body is retried with the shared counter, as in
     * createService.
     */
    public static JSONObject fetchMetadata(String endpointConfig, String serviceId, String appId, boolean noAppContext) throws Exception
    {
        String url = "/metadata";
        logger.logMessage(LogLevel.INFO,"Hitting url for fetching metadata: " + url);
        if(serviceId != null) {
        	url += "?serviceId="+serviceId;
        }
        logger.logMessage(LogLevel.INFO, "Fetching metadata with config : " + endpointConfig);
        String[] response = performAction(endpointConfig, appId, noAppContext, url);
        logger.logMessage(LogLevel.INFO, "Metadata is fetched with response : " + response[1]);
        // Index 0 of performAction's result is the status code as text.
        int statusCode = Integer.parseInt(response[0]);
        if(statusCode != 200) {
        	throw new TestException("Metadata is fetched with response : " + response[1] + " code"+ statusCode);
        }
        if(response[1].contains("Internal Server Error due to Read timed out") && retryCount > 0) {
        	logger.logMessage(LogLevel.WARN, "Retrying metadata fetch as the request failed with read time out:" + response[1]);
        	retryCount--;
        	return fetchMetadata(endpointConfig, serviceId, appId, noAppContext);
        }
        retryCount = MAX_RETRY;
        JSONObject responseObject = new JSONObject(response[1]);
        return responseObject;
    }
    
    /**
     * Mutates its argument: the "endpoint" object is removed from it, then GsonHelper merges what
     * is left with that endpoint object and the result is returned as a string. The key must
     * exist, or getJSONObject throws.
     */
    public static String removeEndpointTag(JSONObject endPointServiceConfig) throws Exception{
    	JSONObject endPoint = endPointServiceConfig.getJSONObject(ENDPOINT);
    	endPointServiceConfig.remove(ENDPOINT);
    	return GsonHelper.mergeJSONObjects(endPointServiceConfig,endPoint).toString();
    }

	public static String createEndPointConfig(String serviceName, String url, String type)
			throws JSONException, Exception {
		return createEndPointConfig(serviceName, url, type, null);
	}

    /**
     * Serializes through GsonHelper the Endpoint that createEndPoint builds with no jar list.
     */
    public static String createEndPointConfig(String serviceName, String url, String type, String providerName) throws JSONException,Exception
    {
        Endpoint endPoint = createEndPoint(serviceName, url, type, providerName, null);
		return GsonHelper.toJson(endPoint);
    }

    public static String createEndPointConfig(String serviceName, String url, String type, String providerName, List<JarInfo> linkedJarInfoList) throws JSONException,Exception
    {
        Endpoint endPoint = createEndPoint(serviceName, url, type, providerName, linkedJarInfoList);
		return GsonHelper.toJson(endPoint);
    }

    /**
     * Builds an endpoint with no identity provider and an empty jar list.
     */
    public static Endpoint createEndPoint(String serviceName, String url, String type) {
        return createEndPoint(serviceName, url, type, null, null);
    }

    public static Endpoint createEndPoint(String serviceName, String url, String type, String providerName, List<JarInfo> linkedJarInfoList) {
        return createEndPointWithServiceId(serviceName, url, type, providerName, linkedJarInfoList, null);
    }

    /**
     * A null or blank providerName leaves the identity provider fields of Config unset; otherwise
     * they become OAUTH, the provider name and AUTH_SVC_TYPE. The type string doubles as the
     * display name, and serviceName serves as both name and current name. serviceId may be null
     * for a service not yet created.
     */
    public static Endpoint createEndPointWithServiceId(String serviceName, String url, String type, String providerName, List<JarInfo> linkedJarInfoList, String serviceId) {
        Endpoint endPoint = new Endpoint();
        endPoint.setName(serviceName);
        endPoint.setServiceId(serviceId);
        Config config = new Config();
        if (StringUtils.isNotBlank(providerName)) {
            config.setIdentityProviderType(OAUTH);
            config.setIdentityProvider(providerName);
            config.setAuthservicetype(AUTH_SVC_TYPE);
        }
        // A given list's entries are appended to the endpoint's jar list, while null clears that
        // list.
        if (linkedJarInfoList != null) {
            endPoint.getLinkedJarInfo().addAll(linkedJarInfoList);
        } else {
            endPoint.getLinkedJarInfo().clear();
        }

        endPoint.setConfig(config);
        endPoint.setType(type);
        endPoint.setUrl(url);
        endPoint.setCurrentName(serviceName);
        endPoint.setEndpointDisplayName(type);
        return endPoint;
    }

    /**
     * Builds a fixed sample operation: the first verb of httpVerbList, one input "table"
     * defaulting to "geo.countries", and one output "results" at path "//results", wrapped under
     * OPERATION_INFO_TAG. Unlike getOperationConfig, it sets no security.
     */
    public static String createDumbOperationConfig(String url, String opName) {
        Operation operation = new Operation();

        Operationconfig opConfig = new Operationconfig();
        opConfig.setEndpointUrl(url);
        opConfig.setHttpMethod(RESTOperationForm.httpVerbList[0]);

        operation.setName(opName);
        operation.setOperationconfig(opConfig);

        Input input = new Input();
        input.setId("table");
        input.setDefaultValue("geo.countries");
        operation.getInputs().add(input);

        Output output = new Output();
        output.setId("results");
        output.setPath("//results");
        operation.getOutputs().add(output);

        JSONObject opConf = new JSONObject();
        opConf.put(OPERATION_INFO_TAG, new JSONObject(GsonHelper.toJson(operation)));

        return opConf.toString();

    }
	
	/**
	 * DELETEs <waasurl>/integration/<id>, or the /orchestration/ form when isInteg is false. The
	 * body is read before the status check so it is logged and included in the exception for any
	 * status other than 200.
	 */
	public static void deleteServiceById(String waasurl, String serviceId, String manageToken, boolean isInteg) throws Exception
	{
		String url = waasurl + (isInteg ? "/integration/" : "/orchestration/") + serviceId;
		HttpDelete request = new HttpDelete(url);
		logger.logMessage(LogLevel.INFO, "service url : " + url);
		request.addHeader("X-Kony-Authorization", manageToken);
		HttpResponse response = RequestUtils.getHttpResponse(request);
		String responseContent = IOUtils.toString(response.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Response of delete service: " + responseContent);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new TestException("failed to delete the given service with id: " + serviceId + " with response: "
					+ responseContent + " with response code" +   response.getStatusLine().getStatusCode());
		}
	}

	/**
	 * DELETEs <workspace>/service?name=<svcName> with a fresh manage token; any status other than
	 * 200 throws.
	 */
	public static void deleteServiceByName(String svcName) throws Exception {
		String url = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/service?name=" + svcName;
		HttpDelete request = new HttpDelete(url);
		logger.logMessage(LogLevel.INFO, "service url : " + url);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse response = RequestUtils.getHttpResponse(request);
		String responseContent = IOUtils.toString(response.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Response of delete service: " + responseContent);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new TestException("failed to delete the given service with name: " + svcName + " with response: "
					+ responseContent + " with response code" +   response.getStatusLine().getStatusCode());
		}
	}
	
	/**
	 * Resolves the service id by name, then GETs
	 * <console>/integration/<id>/export?service_name=<name>, or the /orchestration/ form. The
	 * target file is created if absent, even when the export fails. Only a 200 reply is written,
	 * replacing the file's content; any other reply's entity is consumed and discarded without an
	 * exception.
	 */
	public static void exportServiceDef(String serviceName, boolean isIntegService, String filePath)
			throws JSONException, IllegalStateException, IOException, TestException, Exception {
		String token = AuthUtil.getManageToken();
		String serviceId = getServiceIdByName(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(), serviceName, token);
		String url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + (isIntegService ? "/integration/" : "/orchestration/") + serviceId
				+ "/export?service_name=" + serviceName;
		logger.logMessage(LogLevel.INFO, "Going via portal flow for url:" + url);
		HttpGet getReq = new HttpGet(url);
		getReq.addHeader("X-Kony-Authorization", token);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(getReq);
		File f = new File(filePath);
		if (!f.exists()) {
			f.createNewFile();
		}
		logger.logMessage(LogLevel.INFO, "Status Code is:" + httpResponse.getStatusLine().getStatusCode());
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			FileOutputStream appFile = new FileOutputStream(f);
			appFile.write(IOUtils.toByteArray(httpResponse.getEntity().getContent()));
			appFile.close();
			logger.logMessage(LogLevel.INFO, "File successfully created at:" + f.getAbsolutePath());
		} else {
			EntityUtils.consumeQuietly(httpResponse.getEntity());
		}
	}
	
	/**
	 * Looks a service up by name and takes the last '/'-separated segment of _links.self.href as
	 * its id. Example: href ".../service/abc123" gives "abc123". A href ending in '/' yields the
	 * segment before the slash, since split drops trailing empty strings.
	 */
	public static String getServiceIdByName(String waasurl, String svcName, String manageToken) throws Exception
	{

		String url = new StringBuilder().append(waasurl).append("/").append("service").append("?name=").append(svcName).toString();
		HttpGet request = new HttpGet(url);
		logger.logMessage(LogLevel.INFO, "service url : " + url);
		request.addHeader("X-Kony-Authorization", manageToken);
		HttpResponse resp = RequestUtils.getHttpResponse(request);

		String respons = IOUtils.toString(resp.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "service id by name  response: " + respons);
		JSONObject response = new JSONObject(respons);
		
		String[] temp = response.getJSONObject("_links").getJSONObject("self").get("href").toString().split("/");
		
		String serviceId = temp[temp.length -1];
		logger.logMessage(LogLevel.INFO, "service id: " + serviceId);
		
		return serviceId;

	}

	/**
	 * Returns a new object on each call, holding opstatus 0 and httpStatusCode 200.
	 */
	public static JSONObject getIntegrationTestDefaultResponse() {
		JSONObject obj = new JSONObject();
		obj.put("opstatus", 0);
		obj.put("httpStatusCode", 200);
		return obj;
	}
}

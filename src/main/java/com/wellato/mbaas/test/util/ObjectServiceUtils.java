/*
 * A test helper that drives an object-service REST API over HTTP in two layers. The design-time
 * layer uses the management token to validate, create, link, import metadata into, extend
 * (objects, fields, verbs, mappings, relationships) and delete services. The runtime layer reads,
 * creates, updates, partially updates and deletes records through per-app URLs taken from the
 * app's service document. Payloads come either from model beans serialized by GsonHelper or from
 * hand-built org.json objects, and every request is sent through RequestUtils.getHttpResponse. Two
 * static fields carry state between calls: getServiceIdFromResponse writes objectId and the
 * metadata endpoint builder reads it, while retryCount is shared by runtime retries.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.AuthenticationType;
import com.wellato.enums.LogLevel;
import com.wellato.enums.ObjectServiceVerbEnum;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.test.designer.BackendMeta;
import com.wellato.mbaas.test.designer.Config;
import com.wellato.mbaas.test.designer.DataObjects;
import com.wellato.mbaas.test.designer.Endpoint;
import com.wellato.mbaas.test.designer.GsonHelper;
import com.wellato.mbaas.test.designer.OpConfig;
import com.wellato.mbaas.test.designer.SDOVerb;
import com.wellato.mbaas.test.designer.ServiceDriven;
import com.wellato.mbaas.test.designer.ServicesMetadata;
import com.wellato.sd.entity.EndpointType;
import com.wellato.test.helper.ServiceDoc;
import com.wellato.test.helper.UserProviderData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so the writable statics objectId and retryCount
 * are shared by all callers, including tests that run in parallel.
 */
public class ObjectServiceUtils {
	
	/**
	 * Endpoint id taken from the last entry of "endpoints" in the most recently parsed
	 * create-service response. getServiceIdFromResponse(JSONObject) writes it, and
	 * getSAPEndpointConfigforMetadata(String, ...) reads it as the endpoint id. Parameters and a
	 * local with the same name elsewhere shadow it.
	 */
	public static String objectId;
	
	/**
	 * Selector passed to getRuntimeUrl to request the data URL; its value also matches the map key
	 * that getRuntimeUrl reads for that case.
	 */
	private static final String DATA_URL = "url";
	
	/**
	 * Path segment appended to the runtime data URL and placed between service and object ids in
	 * the verb URLs.
	 */
	private static String objects = "/objects";
	
	/**
	 * Selector passed to getRuntimeUrl to request the metadata URL, which is returned without the
	 * objects suffix.
	 */
	private static final String METADATA_URL = "metadata_url";
	public static final String ENDPOINTID = "endpointId";
	
	private static String EndpointDisplayName = "Kony SAP Gateway";
	private static String Endpointurl = "http://gateway.example:35099/v1";	
	/**
	 * Header prefix written into every connection Config these builders produce.
	 */
	private static String HeaderPrefix = "KonySAP";
	
	/**
	 * Template whose literal "null" segment getObjServiceUrl replaces with an app id; it is
	 * returned unchanged when there is no app context.
	 */
	private static String OBJSERVICE_URL = "/projects/null/objectSvc";
	public static final String objectSvc = "objectSvc";	
	
	private static final String  success = "success";
	private static final String detailedMessage = "detailedMessage";
			
	/**
	 * Format template for the app-to-service link URL, filled with app id, service id and service
	 * type in that order by associateService and deleteServiceAndUnlink.
	 */
	private static String serviceUrlByServiceType = "/apps/%s/service/%s?serviceType=%s";
	/**
	 * Same "null"-substitution scheme as OBJSERVICE_URL, applied by getServiceUrl.
	 */
	private static String serviceUrlsByServiceTypes = "/projects/null/services";
	
	/**
	 * Comma-separated filter sent as the serviceTypes query parameter by getServicesUrls.
	 */
	private static String ServiceTypes = "integration,orchestration"; 
	
	/**
	 * String.format templates whose first two slots take getObjSvcUrl() and a service id. The
	 * rename and get templates have the same shape and add the object id. The delete template has
	 * no object id because the objects to delete travel in the request body.
	 */
	private static String renameObjectUrl = "%s/%s"+"/objects/%s";
	private static String getObjectUrl = "%s/%s"+"/objects/%s";
	private static String deleteObjectUrl = "%s/%s"+"/objects";
	/**
	 * Template for an object's relationships collection; its third slot is the object id.
	 */
	private static String relationShipUrl = "%s/%s"+"/objects"+"/%s"+"/relationships";
	/**
	 * Attempt counter for getObjectServiceRuntimeResponse. It starts at 1, is incremented before
	 * each retry, and retries are allowed while it is at most 5. One retry chain therefore makes
	 * at most five retries, six calls in all, before the counter is reset to 1 on the way back
	 * out.
	 */
	private static int retryCount = 1;
	
	static final ILogger logger = LoggerManager.getLoggerFactory().getLogger(ObjectServiceUtils.class.getName());
		
	/**
	 * Base of every design-time object-service path in this class: the workspace URL plus
	 * "/objectsvcs". Service ids, object ids, verbs and sub-paths are appended to it.
	 */
	public static String getObjSvcUrl(){
		
		return EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/objectsvcs";
	}
	
	/**
	 * Validates the name first. When the server rejects it, the method returns the server's
	 * detailedMessage string and creates nothing. Otherwise it posts endpointConfig as the single
	 * multipart text part "objectServiceInfo", extracts the new service id, appends it to
	 * RequestUtils.objSvcList and links it to appId as an object service. Callers get a String in
	 * both cases, so a validation message and a create response can only be told apart by content.
	 */
	public static String createService(String ServiceName, String endpointConfig, String appId) throws Exception{
		
		String responseObject = null;
		Map<String, Object> result = isServiceNameValid(ServiceName, appId, false); 
		
		// Compares against Boolean true with equals, so only a JSON boolean true passes; a string
		// value such as "true" counts as failure.
		if (!result.get(success).equals(true)){
			responseObject = (String) result.get(detailedMessage);
			return responseObject;
		}
		
		HashMap<String, String> formDataMap = new HashMap<String, String>();
		formDataMap.put("objectServiceInfo", endpointConfig);	

		// A plain create sends no binary parts, hence null.
		responseObject = createObjectService(formDataMap, null);
		
		// Also overwrites the static objectId with the response's endpoint id as a side effect,
		// which later metadata imports rely on.
		String serviceId = getServiceIdFromResponse(new JSONObject(responseObject));
		// Guard placed before the id is recorded and linked. A response without "endpoints" or
		// "_links" throws a JSONException inside the parse before this check is reached.
		if(serviceId == null){
			throw new TestException("ServiceId can not be null");
		}		
		// Recorded before linking, so a link failure below still leaves the id in objSvcList.
		RequestUtils.objSvcList.add(serviceId);
		
		// associateService throws CustomException on any non-200 status, so reaching the return
		// means the link call answered 200.
		associateService(appId, serviceId, objectSvc);
		
		return responseObject;

	}
	
	/**
	 * Sends one multipart POST to getObjSvcUrl(). Each text entry becomes a text part, and each
	 * optional file becomes a zip-typed binary part whose file name is the File's name. The body
	 * is returned without a status check, so callers see server error bodies as the return value.
	 */
	public static String createObjectService(HashMap<String, String> textBodyMap, HashMap<String, File> binaryBodyMap) throws IOException, TestException
	{
		String url = getObjSvcUrl();
		HttpPost postReq = new HttpPost(url);
		logger.logMessage(LogLevel.INFO, "Object Services url is : "+url);
		postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());		
		logger.logMessage(LogLevel.INFO,"Authorization header is set");		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		
		for(Map.Entry<String,String> entry : textBodyMap.entrySet())
		{
			logger.logMessage(LogLevel.INFO, "Form data is " + entry.getKey() +" : "+ entry.getValue());
			builder.addTextBody(entry.getKey(), entry.getValue());
		}		
		// binaryBodyMap may be null to send text parts only. textBodyMap is iterated
		// unconditionally, so it must not be null.
		if(binaryBodyMap!=null)
		{
			for(Map.Entry<String,File> entry : binaryBodyMap.entrySet())
			{
				File file = entry.getValue();
				logger.logMessage(LogLevel.INFO, "Binary data file name is " + file.getName());				
				builder.addBinaryBody(entry.getKey(), file, ContentType.create("application/x-zip-compressed"), file.getName());
			}
		}
		postReq.setEntity(builder.build());
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		// IOUtils.toString without a charset decodes the stream with the platform default
		// encoding.
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Object service is created successfully with response: "+response);
		return response;	
		
	}
	
	/**
	 * Calls the console's validate endpoint with an empty old_name, so the name is checked as a
	 * new one. Returns a map holding operationResultState's success and detailedMessage values
	 * under the keys "success" and "detailedMessage".
	 */
	private static Map<String, Object> isServiceNameValid(String ServiceName, String appId, boolean noAppContext) throws Exception{
		
		// Example: noAppContext false and appId "A1" give consoleUrl +
		// "/projects/A1/objectSvc/validate?old_name=&new_name=" + ServiceName.
		String url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + getObjServiceUrl(appId, noAppContext) + "/validate?old_name=&new_name=" + ServiceName;
		logger.logMessage(LogLevel.INFO, "Hitting url for validating Object Service Name: " + url);
		HttpGet getReq = new HttpGet(url);
		getReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());	
		HttpResponse httpResonse = RequestUtils.getHttpResponse(getReq);
		String response = IOUtils.toString(httpResonse.getEntity().getContent());
		int statusCode = httpResonse.getStatusLine().getStatusCode();
		// Any status other than 200 throws a plain Exception carrying the body and status, before
		// any JSON parsing.
		if(statusCode != 200){
			throw new Exception("Validate Service response : " + response+ " code" + statusCode);
		}		
		JSONObject responseObject = new JSONObject(response);
		
		logger.logMessage(LogLevel.INFO, "Object Service Validate response: " + responseObject);
		// The cast requires operationResultState to be a JSON object. JSONObject.get throws
		// JSONException when the key, or either of the two keys read below, is absent.
		JSONObject operationResult = (JSONObject)responseObject.get("operationResultState");
		logger.logMessage(LogLevel.INFO, "sucess ?: " + operationResult.get(success));
		logger.logMessage(LogLevel.INFO, "detailedMessage : " + operationResult.get(detailedMessage));
		Map<String, Object> result = new HashMap<>();	
		result.put(success, operationResult.get(success));
		result.put(detailedMessage, operationResult.get(detailedMessage));
		return result;		
		
	}
	
/**
 * Convenience overload. Gateway, port, user, password and caller id come from UserProviderData,
 * the scheme is "http" and identity-provider auth uses providerName. svcName becomes the outer
 * endpoint's name.
 */
public static String getSAPEndpointConfig(String svcName, String providerName) {
	
	return getSAPEndpointConfig(svcName, UserProviderData.getSkyGatewayAddress(), UserProviderData.getSkyPortNumber(), UserProviderData.getSkyUserId(), UserProviderData.getSkyPwd(), UserProviderData.getSkyCallerId(), "http", AuthenticationType.IDENTITY_PROVIDER, providerName);
	}
	
	/**
	 * Login-auth variant. Passing null for the provider is harmless because provName is read only
	 * when authType is IDENTITY_PROVIDER.
	 */
	public static String getSAPEndpointConfigforMetadata(String svcName) {
		return getSAPEndpointConfigforMetadata(svcName, UserProviderData.getSkyGatewayAddress(), UserProviderData.getSkyPortNumber(), UserProviderData.getSkyUserId(), UserProviderData.getSkyPwd(), UserProviderData.getSkyCallerId(), "http", AuthenticationType.LOGIN, null);
	}
	
	/**
	 * Identity-provider variant of the metadata builder, with connection values from
	 * UserProviderData.
	 */
	public static String getSAPEndpointConfigforMetadata(String svcName, String providerName) {
	
		return getSAPEndpointConfigforMetadata(svcName, UserProviderData.getSkyGatewayAddress(), UserProviderData.getSkyPortNumber(), UserProviderData.getSkyUserId(), UserProviderData.getSkyPwd(), UserProviderData.getSkyCallerId(), "http", AuthenticationType.IDENTITY_PROVIDER, providerName);
	}
	
	/**
	 * Builds a two-level endpoint JSON. The outer Endpoint is named serviceName and holds an empty
	 * Config. Its endpoint list holds one inner Endpoint with the fixed URL, the provider type and
	 * the connection Config (credentials, gateway, port, scheme, header prefix).
	 */
	public static String getSAPEndpointConfig(String serviceName, String gatewayAddress, String portNumber,String username, String password, String callerId, String scheme, AuthenticationType authType, String provName) {
		
		Config config = new Config();
		Config serviceConfig = new Config();
		
		config.setHttpAuthMode(null);
		config.setUseProxy(null);		
		config.setAuthservicetype(authType.toString());		
		config.setPort(portNumber);
		config.setGatewayaddress(gatewayAddress);
		config.setCallerId(callerId);
		config.setUserName(username);
		config.setScheme(scheme);
		config.setPassWord(password);
		config.setHeaderPrefix(HeaderPrefix);
		
		// Identity provider name and type are filled only for IDENTITY_PROVIDER auth. For other
		// auth types those fields stay unset and provName is ignored.
		if(authType == AuthenticationType.IDENTITY_PROVIDER){
			config.setIdentityProvider(provName);
			config.setIdentityProviderType(UserProviderData.ProviderType.sky.toString());
		}
		
		serviceConfig.setHttpAuthMode(null);
		serviceConfig.setUseProxy(null);		
		
		Endpoint endpoint = new Endpoint();
		// The inner endpoint's name is empty; only the outer wrapper carries the service name.
		endpoint.setName("");
		endpoint.setUrl(Endpointurl);			
		endpoint.setType(UserProviderData.ProviderType.sky.toString());		
		endpoint.setIntegration(null);
		endpoint.setService(null);
		endpoint.setLinkedJarInfo(null);
		endpoint.setVersions(null);
		endpoint.setConfig(config);
		endpoint.setEndpoint(null);	
		
		Endpoint serviceEndpoint = new Endpoint();
		serviceEndpoint.setName(serviceName);
		serviceEndpoint.setIntegration(null);
		serviceEndpoint.setService(null);
		serviceEndpoint.setLinkedJarInfo(null);
		serviceEndpoint.setVersions(null);
		serviceEndpoint.setConfig(serviceConfig);
		// Relies on a fresh Endpoint returning a non-null list here, since setEndpoint is never
		// called on serviceEndpoint before add.
		serviceEndpoint.getEndpoint().add(endpoint);
		logger.logMessage(LogLevel.INFO, "SAP config:" + GsonHelper.toJson(serviceEndpoint));
		return GsonHelper.toJson(serviceEndpoint);
	}
	
	/**
	 * Builds a single flat Endpoint named "default" instead of the wrapper form above. Its id is
	 * the static objectId, so it must be built after getServiceIdFromResponse has parsed the
	 * target service's create response. Otherwise the id is null or belongs to whichever service
	 * was parsed last.
	 */
	public static String getSAPEndpointConfigforMetadata(String serviceName, String gatewayAddress, String portNumber, String username, String password, String callerId, String scheme, AuthenticationType authType, String provName) {

		Endpoint endpoint = new Endpoint();
		endpoint.setName("default");
		endpoint.setType(EndpointType.sky.name());
		endpoint.setEndpointDisplayName(EndpointDisplayName);
		endpoint.setUrl(Endpointurl);
		endpoint.setId(objectId);
		endpoint.setEndpoint(null);
		endpoint.setIntegration(null);
		Config config = new Config();
		config.setHttpAuthMode(null);
		config.setUseProxy(null);
		config.setAuthservicetype(authType.toString());
		config.setPort(portNumber);
		config.setGatewayaddress(gatewayAddress);
		config.setCallerId(callerId);
		config.setUserName(username);
		config.setScheme(scheme);
		config.setPassWord(password);
		config.setHeaderPrefix(HeaderPrefix);
		// Same rule as the wrapper builder: provider name and type are set only for
		// identity-provider auth.
		if (authType == AuthenticationType.IDENTITY_PROVIDER) {
			config.setIdentityProvider(provName);
			config.setIdentityProviderType(UserProviderData.ProviderType.sky.toString());
		}
		endpoint.setConfig(config);		
		logger.logMessage(LogLevel.INFO, "SAP metadata config:" + GsonHelper.toJson(endpoint));
		return GsonHelper.toJson(endpoint);

	}
	
	/**
	 * Minimal service JSON with the given name, an empty old name and a Config whose auth mode and
	 * proxy are explicitly null.
	 */
	public static String getServiceEndpoint(String ServiceName)
	{
		ServiceDriven objectservice=new ServiceDriven();
		objectservice.setOldName(""); 
		objectservice.setName(ServiceName);
		Config config = new Config();
		config.setHttpAuthMode(null);
		config.setUseProxy(null);
		
		objectservice.setConfig(config);
		return GsonHelper.toJson(objectservice);  		
	}
	
	/**
	 * Lists the app's integration and orchestration services. The URL is consoleUrl +
	 * "/projects/<app>/services?serviceTypes=integration,orchestration", where app is appId or
	 * RequestUtils.appIdInWaas when appId is null. With noAppContext the path keeps its literal
	 * "null" segment. There is no status check, so a non-JSON error body surfaces as a
	 * JSONException.
	 */
	public static JSONObject getServicesUrls(String appId, boolean noAppContext) throws Exception{
		
		String url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + getServiceUrl(appId, noAppContext) + "?serviceTypes=" + ServiceTypes;
		logger.logMessage(LogLevel.INFO, "fetching Integration/Orchestration service url is  : " + url);
		HttpGet request = new HttpGet(url);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		  HttpResponse resp = RequestUtils.getHttpResponse(request);
		  String response = IOUtils.toString(resp.getEntity().getContent());
		  logger.logMessage(LogLevel.INFO, "fetch  response: " +response);
		  JSONObject responseObject = new JSONObject(response);
		  return responseObject;				
		
	}
	
	/**
	 * GETs one service definition at getObjSvcUrl()/<serviceId> and parses the body without
	 * checking the status.
	 */
	public static JSONObject fetchService(String  serviceId) throws Exception{
		
		String url = getObjSvcUrl()+"/"+serviceId;	
		logger.logMessage(LogLevel.INFO, "fetch service url is  : " + url);
		HttpGet request = new HttpGet(url);
		logger.logMessage(LogLevel.INFO, "service url : " + url);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		  HttpResponse resp = RequestUtils.getHttpResponse(request);
		  String response = IOUtils.toString(resp.getEntity().getContent());
		  logger.logMessage(LogLevel.INFO, "fetch  response: " +response);
		  JSONObject responseObject = new JSONObject(response);
		  return responseObject;
	}
	
	
	/**
	 * Lists services filtered by type=lob and scans the "content" array for entries whose "name"
	 * equals svcName, returning that entry's "baseId". The loop never breaks, so with duplicate
	 * names the last match wins. With no match the result is null. Every entry needs a string
	 * "name" or getString throws.
	 */
	public static String getServiceIdByName(String svcName) throws Exception{
		String url = getObjSvcUrl()+"?type=lob";
		HttpGet request = new HttpGet(url);
		logger.logMessage(LogLevel.INFO, "service url : " + url);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		  HttpResponse resp = RequestUtils.getHttpResponse(request);
		  String respons = IOUtils.toString(resp.getEntity().getContent());
		  logger.logMessage(LogLevel.INFO, "service id by name  response: " +respons);
		  
		  JSONObject response = new JSONObject(respons);
		  JSONArray servicesJsonArray = response.getJSONArray("content");
		  String serviceId=null;
		  for (int i=0; i<servicesJsonArray.length();i++) {
		    	JSONObject serviceJsonObj = servicesJsonArray.getJSONObject(i);
		    	String name = serviceJsonObj.getString("name");
		    	if(name.equals(svcName)){
		    		serviceId = serviceJsonObj.getString("baseId");
		    	}
		    	
		    }
		  logger.logMessage(LogLevel.INFO, "service id: " +serviceId);
		  return serviceId;
		 
	}
	
	
	/**
	 * Reads a create-service response. It assigns each "endpoints" entry's "id" to the static
	 * objectId in turn, so the last one remains. It returns the final path segment of
	 * _links.self.href as the service id. An empty endpoints array leaves objectId unchanged, and
	 * a null response returns null without touching it.
	 */
	public static String getServiceIdFromResponse(JSONObject response) throws Exception{
		
		
		  String serviceId=null;
		  
		  if(response!=null)
		  {
			  JSONArray servicesJsonArray = response.getJSONArray("endpoints");	    
			    for (int i=0; i<servicesJsonArray.length();i++) {
			    	JSONObject serviceJsonObj = servicesJsonArray.getJSONObject(i);
			    	objectId = serviceJsonObj.getString("id");
			    }
			 	String[] temp;	    
			    // Example: href "<base>/objectsvcs/abc123" splits to a last element of "abc123".
			    // String.split drops trailing empty strings, so "<base>/objectsvcs/abc123/" also
			    // yields "abc123".
			    temp = response.getJSONObject("_links").getJSONObject("self").get("href").toString().split("/");		         
			    serviceId = temp[temp.length -1];		    
				logger.logMessage(LogLevel.INFO, "service id: " +serviceId +"--------" +"endpoint id :" +objectId);
		  }	
		  
		  return serviceId;
	}
	/**
	 * Returns the last href path segment of the first "content" entry, the object that
	 * addObjectToService has just created. An empty content array makes getJSONObject(0) throw
	 * JSONException. The log line prints the static objectId, which this method does not change.
	 */
	public static String getObjectIdFromResponse(JSONObject response) throws Exception{
		
		
		  String serviceId=null;
		  
		  if(response!=null)
		  {
			  JSONArray servicesJsonArray = response.getJSONArray("content");	    
			 	String[] temp;	    
			    temp = servicesJsonArray.getJSONObject(0).getJSONObject("_links").getJSONObject("self").get("href").toString().split("/");		         
			    serviceId = temp[temp.length -1];
				logger.logMessage(LogLevel.INFO, "service id: " +serviceId +"--------" +"endpoint id :" +objectId);
		  }		  
		  return serviceId;
	}	
	/**
	 * Parses the "payload" string as a JSON array and looks for services named ServiceName. Each
	 * match sets "Service_id", and "Operation_id" is set when it has an operation named
	 * OperationName. Later matches overwrite Service_id, while an Operation_id from an earlier
	 * match stays when a later one lacks the operation. The map is empty for a null response or no
	 * match.
	 */
	public static HashMap<String, String> getServiceIdFromResponse(JSONObject response, String ServiceName, String OperationName) throws Exception{
		
		
		  HashMap<String, String> services=new HashMap<>();
		  if(response!=null)
		  {
			  String payload=response.getString("payload");
			  JSONArray servicesJsonArray = new JSONArray(payload);	    
			    for (int i=0; i<servicesJsonArray.length();i++) {
			    	JSONObject serviceJsonObj = servicesJsonArray.getJSONObject(i);
			    	String service_name = serviceJsonObj.getString("name");
			    	if(service_name.equals(ServiceName)){
			    	services.put("Service_id", serviceJsonObj.getString("id"));
			    	JSONArray operations= serviceJsonObj.getJSONArray("operations");
			    	    
			    	for (int j=0;j<operations.length();j++) {
				    	JSONObject operation = operations.getJSONObject(j);
				    	if(operation.getString("name").equals(OperationName)){
				    		services.put("Operation_id", operation.getString("id"));
				    		// The first operation with the requested name wins within one service.
				    		break;
				    	}
			    	    }
			    	}
			    }
		 	
		  }	
		  
		  return services;
	}
	
	/**
	 * Turns each map value into one ServicesMetadata item using the keys objectName, type,
	 * operationId and serviceId; absent keys leave those fields null. Items are appended in
	 * HashMap iteration order, which is not guaranteed to follow the Integer keys numerically. The
	 * serialized wrapper is returned as a JSONObject.
	 */
	public static JSONObject getMetadataPayload(HashMap<Integer, HashMap<String, String>> serviceMap) throws Exception{
		
		ServicesMetadata metadata =new ServicesMetadata();		
		
		for(Map.Entry<Integer,HashMap<String, String>> entry : serviceMap.entrySet())
		{
			ServicesMetadata item= new ServicesMetadata();
	     HashMap<String, String> serviceValues = entry.getValue();
	     item.setObjectName(serviceValues.get("objectName"));
	     item.setType(serviceValues.get("type"));
	     item.setOperationId(serviceValues.get("operationId"));
	     item.setServiceId(serviceValues.get("serviceId"));
	     item.setMetadata(null);
	     // Relies on getMetadata() of a new ServicesMetadata returning a usable list.
	     metadata.getMetadata().add(item);
		}		
		  JSONObject responseObject = new JSONObject(GsonHelper.toJson(metadata));		  
		  return responseObject;
	}

	/**
	 * Parses the "payload" string as a JSON object and scans its "content" array. Returns the last
	 * href segment of the first entry whose "name" equals objectName, or null when none matches or
	 * response is null. The local objectId shadows the static field, which stays untouched.
	 */
	public static String getObjectId(JSONObject response, String objectName) throws Exception{
		
		  String objectId=null;
		  if(response!=null)
		  {
			  String payload=response.getString("payload");
			  JSONObject json = new JSONObject(payload);
			  JSONArray servicesJsonArray = json.getJSONArray("content");
			  for (int i=0; i<servicesJsonArray.length();i++) {
			    	JSONObject serviceJsonObj = servicesJsonArray.getJSONObject(i);
			    	String serviceName = serviceJsonObj.getString("name");
			    	if(serviceName.equals(objectName)){
			    		String[] temp;	    
					    temp = serviceJsonObj.getJSONObject("_links").getJSONObject("self").get("href").toString().split("/");		         
					    objectId = temp[temp.length -1];
					    logger.logMessage(LogLevel.INFO, "Object id: " +objectId);
					    return objectId;
			    	}			    	
			    }	 	
		  }	  
		  return objectId;
	}
	
	/**
	 * Builds a verb definition bound to an integration service operation through BackendMeta, with
	 * the given input and output mappings and security level. Common mapping is turned off and the
	 * validation flags mark success. The JSON goes through a JSONObject round trip before being
	 * returned as text, so key order may differ from Gson's output.
	 */
	public static String getSDOCustomVerbPayload(String integrationServiceId, String operationId, String securityLevel, String inputMapping, String outputMapping) throws Exception{
		
		OpConfig opConfig = new OpConfig();
		SDOVerb verb = new SDOVerb();
		BackendMeta backendMeta = new BackendMeta();
		backendMeta.setServiceId(integrationServiceId);
		backendMeta.setOperationId(operationId);
		opConfig.setBackendMeta(backendMeta);
		opConfig.setApplyCommonMapping(false);
		opConfig.setiMapping(inputMapping);
		opConfig.setoMapping(outputMapping);
		opConfig.setSecurity(securityLevel);
		verb.setOperationConfig(opConfig);	
		verb.setOperationValidationSuccess(true);
		verb.setOperationValidationError(false);
		JSONObject responseObject = new JSONObject(GsonHelper.toJson(verb));
		logger.logMessage(LogLevel.INFO, "Verb payload: " + responseObject);
		return responseObject.toString();
		
	}
	
	/**
	 * GETs one verb's definition at getObjSvcUrl()/<serviceId>/objects/<objectId>/verbs/<verb>,
	 * with the enum's toString as the last segment. The body is returned without a status check.
	 * The token travels in an "Authorization" header here, where most other design-time calls use
	 * the custom authorization header.
	 */
	public static String getVerbPayload(String serviceId, String objectId, ObjectServiceVerbEnum verb) throws Exception{
		
		String verburl = getObjSvcUrl()+"/"+serviceId+objects+"/"+objectId+"/verbs/"+verb;
		logger.logMessage(LogLevel.INFO, "verb url is: " + verburl);
		HttpGet getReq = new HttpGet(verburl);
		getReq.addHeader("Authorization", AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO,"Authorization header is set");		
		getReq.addHeader("Content-Type", "application/json");
		getReq.addHeader("Accept", "application/json");
		HttpResponse httpResponse = RequestUtils.getHttpResponse(getReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());		
		return response;
	}
	
	/**
	 * Posts the mapper text as the UTF-8 form field "mapper_xml" to the verb's /validate path. The
	 * raw response body is returned for the caller to judge, with no status check.
	 */
	public static String validateMapping(String serviceId, String objectId, ObjectServiceVerbEnum verb, String mapperString) throws Exception{
		
		String verburl = getObjSvcUrl()+"/"+serviceId+objects+"/"+objectId+"/verbs/"+verb+"/validate";
		logger.logMessage(LogLevel.INFO, "verb url is: " + verburl);
		HttpPost postReq = new HttpPost(verburl);
		List<NameValuePair> params = new ArrayList<>(); 
	    params.add(new BasicNameValuePair("mapper_xml", mapperString));
		postReq.addHeader("Authorization", AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO,"Authorization header is set");		
		postReq.addHeader("Accept", "application/json");
		postReq.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Response of validate operation : " + response);		
		return response;
	}
	
	/**
	 * POSTs a JSON verb definition, such as the text getSDOCustomVerbPayload builds, to the same
	 * verb URL that getVerbPayload reads. A non-200 status throws TestException carrying the body
	 * and status, after the body has been read and logged.
	 */
	public static String createVerb(String serviceId, String objectId, ObjectServiceVerbEnum verb, String payload) throws Exception {
		
		String verburl = getObjSvcUrl()+"/"+serviceId+objects+"/"+objectId+"/verbs/"+verb;
		logger.logMessage(LogLevel.INFO, "verb url is: " + verburl);
		HttpPost postReq = new HttpPost(verburl);
		postReq.addHeader("Authorization", AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO,"Authorization header is set");
		postReq.addHeader("Content-Type", "application/json");
		postReq.addHeader("Accept", "application/json");
		// StringEntity(String) without a charset encodes as ISO-8859-1 and labels the body
		// text/plain. The Content-Type header added above is sent alongside it.
		postReq.setEntity(new StringEntity(payload));
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "Verb created successfully: "+response);
		if(httpResponse.getStatusLine().getStatusCode()!=200){
			throw new TestException("Verb creation is failed with: "+ response +", status"+ httpResponse.getStatusLine().getStatusCode());			
		}
		return response;

	}
	
	/**
	 * First DELETEs the app-to-service link at the same URL associateService posts to, then
	 * deletes the service itself and returns that second status code. The unlink status is only
	 * logged, so an unlink failure does not stop the delete attempt.
	 */
	public static int deleteServiceAndUnlink(String appId, String serviceId) throws Exception{
		String workspaceUrl = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl();
		String linkUrl = workspaceUrl + PortalTestUtils.getString(serviceUrlByServiceType, new String[]{appId, serviceId, objectSvc});
		logger.logMessage(LogLevel.INFO, "disaasociate  url: " + linkUrl);
		HttpDelete request = new HttpDelete(linkUrl);
		request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse resp = RequestUtils.getHttpResponse(request);
		logger.logMessage(LogLevel.INFO, "disaasociate  response: " +resp.getStatusLine().getStatusCode());
		return deleteObjectService(serviceId);
	}
	
	/**
	 * Returns the raw status of the DELETE on getObjSvcUrl()/<serviceId> and leaves judging it to
	 * the caller; it never throws for a non-200 status.
	 */
	public static int deleteObjectService(String serviceId) throws JSONException, IllegalStateException, IOException, TestException, ClientProtocolException
	{
		  String url = getObjSvcUrl() +"/"+serviceId;
		  logger.logMessage(LogLevel.INFO, "delete service  url: " + url);
		  HttpDelete deleteReq = new HttpDelete(url);
		  logger.logMessage(LogLevel.INFO, "service url : " + url);
		  deleteReq.addHeader("X-Kony-Authorization",AuthUtil.getManageToken());
		  HttpResponse response = RequestUtils.getHttpResponse(deleteReq);
		  int responseStatus = response.getStatusLine().getStatusCode();
		  logger.logMessage(LogLevel.INFO, "delete  response: "+responseStatus);
		  return responseStatus;
	}
	
	/**
	 * Links serviceId to appId under serviceType with an empty-body POST to the workspace URL plus
	 * the filled serviceUrlByServiceType template. Any status other than 200 throws
	 * CustomException carrying that status.
	 */
	public static void associateService(String appId, String serviceId, String serviceType) throws Exception{
		
		String workspaceUrl = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl();
		String linkUrl = workspaceUrl + PortalTestUtils.getString(serviceUrlByServiceType, new String[]{appId, serviceId, serviceType});
		
		HttpPost httpRequest = new HttpPost(linkUrl);
		httpRequest.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());		
		HttpResponse httpResponse = RequestUtils.getHttpResponse(httpRequest);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			throw new CustomException("POST on " + linkUrl + " failed with " + httpStatus, httpStatus);
		}
	}
	
	/**
	 * Posts the endpoint config JSON, for example the output of the flat metadata builder, to the
	 * console's import path for serviceId. Non-200 throws a plain Exception with the body and
	 * status, and a 200 body is returned parsed.
	 */
	public static JSONObject importMetadata(String endpointConfig, String serviceId) throws Exception
	{
		// Passing appId null with noAppContext false makes getObjServiceUrl substitute
		// RequestUtils.appIdInWaas, so imports always target that app.
		String url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + getObjServiceUrl(null, false) + "/"+serviceId+"/import";
		logger.logMessage(LogLevel.INFO, "Hitting url for importing metadata: " + url);
		logger.logMessage(LogLevel.INFO, "importing metadata with config : " + endpointConfig);
		HttpPost postReq = new HttpPost(url);
		postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		postReq.setEntity(new StringEntity(endpointConfig));
		HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
		String response = IOUtils.toString(httpResonse.getEntity().getContent());
		int statusCode = httpResonse.getStatusLine().getStatusCode();
		if(statusCode != 200){
			throw new Exception("Metadata is imported with response : " + response+ " code" + statusCode);
		}		
		JSONObject responseObject = new JSONObject(response);
		
		logger.logMessage(LogLevel.INFO, "Metadata is imported with response object: " +responseObject );
		
		return responseObject;		
		
	}
	
	/**
	 * Resolves metadata_url for serviceName from the app's service document, appends "/" +
	 * objectName and GETs it with an app-user token obtained through providerName. Non-200 throws
	 * TestException, and a 200 body is returned parsed.
	 */
	public static JSONObject fetchMetadata(String appId, String providerName, UserProviderData.ProviderType providerType, String serviceName, String objectName) throws Exception
	{
		String url = getRuntimeUrl(appId, serviceName, METADATA_URL)+"/"+ objectName;						 
		logger.logMessage(LogLevel.INFO, "Hitting url for fetching records: " + url);
		HttpGet getReq = new HttpGet(url);
		getReq.addHeader("X-Kony-Authorization", AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType));
		HttpResponse httpResonse = RequestUtils.getHttpResponse(getReq);		
		String response = IOUtils.toString(httpResonse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"metadata fetch response for "+objectName+" is :" + response);
		int statusCode = httpResonse.getStatusLine().getStatusCode();	
		if(statusCode != 200){
			throw new TestException("response : " + response+ " code" + statusCode);
		}
		JSONObject responseObject = new JSONObject(response);
		return  responseObject;
		
	}
	
	/**
	 * Posts an object definition to <service>/objects. Non-200 throws TestException; otherwise the
	 * new object's id is taken from the first "content" entry's self link by
	 * getObjectIdFromResponse.
	 */
	public static String addObjectToService(String svcId,String payload) throws Exception {
		String url = getObjSvcUrl()+"/"+svcId+"/objects";
		logger.logMessage(LogLevel.INFO, "Hitting url for fetching records: " + url);

		HttpPost postReq = new HttpPost(url);
		postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		postReq.addHeader("Content-Type", "application/json");
		postReq.setEntity(new StringEntity(payload));
		HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
		String response = IOUtils.toString(httpResonse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO,"object save response is :" + response);
		int statusCode = httpResonse.getStatusLine().getStatusCode();
		if(statusCode != 200){
			throw new TestException("response : " + response+ " code" + statusCode);
		}
		JSONObject responseObject = new JSONObject(response);
		 return getObjectIdFromResponse(responseObject);
	}
	
	/**
	 * Posts the caller's fields array unchanged to the object's /fields path.
	 * createFieldsInObject, by contrast, builds full field definitions itself. Non-200 throws, and
	 * the raw body is returned.
	 */
	public static String addObjectFields(String svcId, String objectId,JSONArray fields) throws ClientProtocolException, IOException, TestException {
		String url = getObjSvcUrl() + "/" + svcId + "/objects/" + objectId + "/fields";
		HttpPost req = new HttpPost(url);
		req.setEntity(new StringEntity(fields.toString()));
		req.addHeader("Content-Type", "application/json");
		req.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		req.addHeader("Accept", "application/json");
		HttpResponse httpResonse = RequestUtils.getHttpResponse(req);
		String response = IOUtils.toString(httpResonse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "object save response is :" + response);
		int statusCode = httpResonse.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			throw new TestException("response : " + response + " code:" + statusCode);
		}
		return response;
	}	
	
	/**
	 * Invokes a runtime verb and returns its body, throwing TestException on any status other than
	 * 200. A 200 body containing both "opstatus" and "14044" is the case the log calls object
	 * service not found. For that case the method sleeps 10 seconds and calls itself, bounded by
	 * retryCount. If the last allowed retry still reports it, that body is returned rather than
	 * thrown.
	 */
	public static String getObjectServiceRuntimeResponse(String appId, String serviceName, String objectName,
			String providerName, ObjectServiceVerbEnum verbName, Map inputHeaders,
			String securityLevel, String postBody, String queryparams, String filter, UserProviderData.ProviderType providerType)
			throws Exception {		
		
		HttpResponse httpResponse = invokeObjectServiceRuntime(appId, serviceName, objectName, providerName, verbName, inputHeaders, securityLevel, postBody, queryparams, filter, providerType);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if(200 != statusCode){
			throw new TestException("Object service runtime invokation failed with status code:" + statusCode + ", response:" + response);
		}
		// Retry while the runtime reports the object service as not found
		if(response.contains("opstatus") && response.contains("14044")){
			// The counter is checked, then incremented, before recursing: calls made with counter
			// values 1 to 5 each retry, and the call at 6 returns its body.
			if(retryCount <= 5){
				retryCount++;
				Thread.sleep(10000);
				logger.logMessage(LogLevel.INFO, "Got object service not found error, retrying:" + retryCount);
				response = getObjectServiceRuntimeResponse(appId, serviceName,
						objectName, providerName, verbName, inputHeaders, securityLevel, postBody, queryparams, filter, providerType);
				// Each unwinding level resets the counter, so the next top-level invocation starts
				// again at 1.
				retryCount = 1;
			}			
		}
		return response;
	}
		
	/**
	 * Builds the runtime data URL <objectSvcs url>/objects/<objectName>, adds query params and
	 * filter, picks a token by security level and lets getRquestedVerbObject build and send the
	 * request. The raw response is returned unchecked.
	 */
	public static HttpResponse invokeObjectServiceRuntime(String appId, String serviceName, String objectName,
			String providerName, ObjectServiceVerbEnum verbName,
			Map inputHeaders, String securityLevel, String postBody, String queryparams, String filter, UserProviderData.ProviderType providerType) throws Exception {
		logger.logMessage(LogLevel.INFO, "post body: " + postBody);
		String url = "";		
		url = getRuntimeUrl(appId, serviceName, DATA_URL)+"/"+ objectName;
		logger.logMessage(LogLevel.INFO, "queryparams: " +queryparams + " filter" +filter);
		// Query params alone get a "?" here. Example: queryparams "top=5" with no filter gives
		// ".../objects/Obj?top=5".
		if(queryparams != null && filter == null){
			url = url + "?" +queryparams;
			logger.logMessage(LogLevel.INFO, "url with query params: " + url);
		}		
		// A filter is appended verbatim, so it must carry its own leading "?". Example: filter
		// "?$filter=x" and queryparams "top=5" give ".../objects/Obj?$filter=x&top=5".
		if(filter != null){
			if(queryparams == null){
				url = url + filter;
				logger.logMessage(LogLevel.INFO, "Hitting url for fetching records: " + url);
			}else{
				url = url + filter + "&" +queryparams;
				logger.logMessage(LogLevel.INFO, "Hitting url for fetching records: " + url);
			}			
		}		
		HttpResponse httpResponse = null;
		String manageToken= AuthUtil.getManageToken();
		// App key and secret are fetched on every call; only the anonymous branch below reads
		// them.
		Map list = AuthUtil.loadAppKeySecretUsingWaaSAppId(appId, manageToken);
		String konyToken = null;		
		// An authenticated app user logs in through providerName, and an anonymous app user gets a
		// token from the app key and secret. Any other level leaves the token null. securityLevel
		// must not be null because equals is called on it.
		if(securityLevel.equals(SecurityLevel.AUTHENTICATED_APP_USER.toString()))					
			konyToken = AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType);
		else if(securityLevel.equals(SecurityLevel.ANONYMOUS_APP_USER.toString()))
			konyToken = AuthUtil.doGetKonyAuthToken((String) list.get("key"), (String) list.get("secret"));
		
		httpResponse = getRquestedVerbObject(verbName, url, securityLevel, konyToken,postBody,inputHeaders);
		logger.logMessage(LogLevel.INFO, "Verb response for "+objectName+" is :"+httpResponse);
		return httpResponse;	
}

/**
 * Maps the verb enum to an HTTP request. get becomes GET, post and custom become POST, put becomes
 * PUT and delete becomes a DELETE able to carry a body. partialupdate becomes a POST with an
 * X-HTTP-Method-Override: PATCH header.
 */
private static HttpResponse getRquestedVerbObject(ObjectServiceVerbEnum verbName, String url, String securityLevel,
		String konyToken,String postBody,Map inputHeaders) throws Exception {
	HttpResponse httpResponse = null;
	logger.logMessage(LogLevel.INFO, "\n\n\npostBody:" + postBody + "\n\n\n\n");
	HttpRequestBase serviceReq = null;
	switch (verbName) {
	case get:
		serviceReq = new HttpGet(url);
		break;
	case post:
		serviceReq = new HttpPost(url);
		break;
	case put:
		serviceReq = new HttpPut(url);
		break;
	case delete:
		serviceReq = new HttpDeleteWithBody(url);
		break;
	case partialupdate:
		serviceReq = new HttpPost(url);
		serviceReq.addHeader("X-HTTP-Method-Override", "PATCH");
		break;
	case custom:
		serviceReq = new HttpPost(url);
		break;			
	default:
		break;
	}		

	// Public requests carry no token header; every other level sends konyToken as given.
	if (!securityLevel.equals(SecurityLevel.PUBLIC.toString())) {
		serviceReq.addHeader("X-Kony-Authorization", konyToken);
		logger.logMessage(LogLevel.INFO, "X-Kony-Authorization header is set");
	}
	if (inputHeaders != null) {
		Set keySet = inputHeaders.keySet();
		// Raw Map: keys and values must be Strings or the casts throw ClassCastException. Caller
		// headers are added after the auth header, so they can add a second header with the same
		// name.
		for (Iterator it = keySet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			serviceReq.addHeader(key, (String) inputHeaders.get(key));
		}
	}
	// Only request types implementing HttpEntityEnclosingRequest get a body; GET never does,
	// whatever postBody holds.
	if (serviceReq instanceof HttpEntityEnclosingRequest) {
		HttpEntityEnclosingRequestBase entityReq = (HttpEntityEnclosingRequestBase) serviceReq;

		// A null body becomes an empty entity, so body-capable requests always send one.
		postBody = postBody == null ? "" : postBody;
		entityReq.setEntity(new StringEntity(postBody));
		serviceReq = entityReq;
	}
	httpResponse = RequestUtils.getHttpResponse(serviceReq);
	return httpResponse;
}

	/**
	 * Convenience form of fetchRecordToken that passes no claims token, so the request
	 * authenticates through the identity provider.
	 */
	public static HttpResponse fetchRecord(String appId, String providerName, String serviceName, String objectName, String filter, UserProviderData.ProviderType providerType) throws Exception {		
		return fetchRecordToken(appId, providerName, serviceName, objectName, filter, null, providerType);		
	}
	
	/**
	 * GETs records at the runtime data URL for objectName. A non-null filter is appended verbatim
	 * and must include its own leading "?", while null adds nothing. A non-null claimsToken is
	 * sent as is and skips the provider login. The response is returned unchecked.
	 */
	public static HttpResponse fetchRecordToken(String appId, String providerName, String serviceName, String objectName, String filter, String claimsToken, UserProviderData.ProviderType providerType) throws Exception {		
		String url;		
		url = getRuntimeUrl(appId, serviceName, DATA_URL)+"/"+ objectName+(filter == null?"":filter);
		logger.logMessage(LogLevel.INFO, "Hitting url for fetching records: " + url);
		HttpGet getReq = new HttpGet(url);
		if(null == claimsToken) {
			getReq.addHeader("X-Kony-Authorization", AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType));
		} else {
			getReq.addHeader("X-Kony-Authorization", claimsToken);
		}
		HttpResponse httpResonse = RequestUtils.getHttpResponse(getReq);
		return httpResonse;		
	}
	
	/**
	 * Convenience form of createRecordToken that passes no claims token, so it logs in through
	 * providerName.
	 */
	public static HttpResponse createRecord(String appId, String providerName, String serviceName, String objectName, String payload, UserProviderData.ProviderType providerType) throws Exception {
		return createRecordToken(appId, providerName, serviceName, objectName, payload, null, providerType);		 
	}
	
	/**
	 * POSTs the payload to the object's runtime data URL with either the supplied claims token or
	 * a provider-login token, returning the unchecked response.
	 */
	public static HttpResponse createRecordToken(String appId, String providerName, String serviceName, String objectName, String payload, String claimsToken, UserProviderData.ProviderType providerType) throws Exception {
		String url;
		url = getRuntimeUrl(appId, serviceName, DATA_URL)+"/"+ objectName;
		logger.logMessage(LogLevel.INFO, "Hitting url for fetching records: " + url);
		logger.logMessage(LogLevel.INFO, "Create pay load: "+payload);
		HttpPost postReq = new HttpPost(url);
		if(null == claimsToken) {
			postReq.addHeader("X-Kony-Authorization", AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType));
		} else {
			postReq.addHeader("X-Kony-Authorization", claimsToken);
		}
		postReq.setEntity(new StringEntity(payload));
		HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
		return httpResonse;
	}
	
	/**
	 * Convenience form of updateRecordToken that passes no claims token.
	 */
	public static HttpResponse updateRecord(String appId, String providerName, String serviceName, String objectName, String payload, UserProviderData.ProviderType providerType) throws Exception
	{
		return updateRecordToken(appId, providerName, serviceName, objectName, payload, null, providerType);
	}
	
	/**
	 * Full update: a PUT of the payload to the object's runtime data URL, with the same
	 * claims-token or provider-login choice as the other record calls.
	 */
	public static HttpResponse updateRecordToken(String appId, String providerName, String serviceName, String objectName, String payload, String claimsToken, UserProviderData.ProviderType providerType) throws Exception
	{
		String url;
		url = getRuntimeUrl(appId, serviceName, DATA_URL)+"/"+ objectName;		
		logger.logMessage(LogLevel.INFO, "Hitting url for update record: " + url);
		logger.logMessage(LogLevel.INFO, "update payload: "+payload);
		HttpPut putReq = new HttpPut(url);
		if(null == claimsToken) {
			putReq.addHeader("X-Kony-Authorization", AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType));
		} else {
			putReq.addHeader("X-Kony-Authorization", claimsToken);
		}

		putReq.setEntity(new StringEntity(payload));
		HttpResponse httpResonse = RequestUtils.getHttpResponse(putReq);
		return httpResonse;
	}	
	
	/**
	 * Convenience form of partialupdateRecordToken that passes no claims token.
	 */
	public static HttpResponse partialupdateRecord(String appId, String providerName, String serviceName, String objectName, String payload, UserProviderData.ProviderType providerType) throws Exception
	{
		return partialupdateRecordToken(appId, providerName, serviceName, objectName, payload, null, providerType);
	}
	
	/**
	 * Partial update sent as a POST carrying X-HTTP-Method-Override: PATCH, the same pairing
	 * getRquestedVerbObject uses for partialupdate.
	 */
	public static HttpResponse partialupdateRecordToken(String appId, String providerName, String serviceName, String objectName, String payload, String claimsToken, UserProviderData.ProviderType providerType) throws Exception
	{
		String url;
		url = getRuntimeUrl(appId, serviceName, DATA_URL)+"/"+ objectName;		
		logger.logMessage(LogLevel.INFO, "Hitting url for partial update record: " + url);
		logger.logMessage(LogLevel.INFO, "partial update payload: "+payload);
		HttpPost postReq = new HttpPost(url);
		if(null==claimsToken) {
			postReq.addHeader("X-Kony-Authorization", AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType));
		} else {
			postReq.addHeader("X-Kony-Authorization", claimsToken);
		}
		postReq.addHeader("X-HTTP-Method-Override", "PATCH");
		postReq.setEntity(new StringEntity(payload));
		HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
		return httpResonse;
	}
		
	/**
	 * Convenience form of deleteRecordToken that passes no claims token.
	 */
	public static HttpResponse deleteRecord(String appId, String providerName, String serviceName, String objectName, String filter, UserProviderData.ProviderType providerType) throws Exception
	{
		return deleteRecordToken(appId, providerName, serviceName, objectName, filter, null, providerType);
	}
	
	/**
	 * DELETEs at the runtime data URL plus filter. filter is concatenated without a null check, so
	 * callers pass a string, empty when no filter is wanted, with its own leading "?" when
	 * present.
	 */
	public static HttpResponse deleteRecordToken(String appId, String providerName, String serviceName, String objectName, String filter, String claimsToken, UserProviderData.ProviderType providerType) throws Exception
	{
		String url;
		url = getRuntimeUrl(appId, serviceName, DATA_URL)+"/"+ objectName+ filter;
		logger.logMessage(LogLevel.INFO, "Hitting url for deleting record: " + url);
		HttpDelete deleteReq = new HttpDelete(url);
		if(null == claimsToken) {
			deleteReq.addHeader("X-Kony-Authorization", AuthUtil.doGetKonyAuthTokenByAppId(appId, providerName, providerType));
		} else {
			deleteReq.addHeader("X-Kony-Authorization", claimsToken);
		}
		
		HttpResponse httpResonse = RequestUtils.getHttpResponse(deleteReq);
		return httpResonse;
	}	
	
	
	/**
	 * Resolves a runtime endpoint for serviceName. It loads the app key and secret with the
	 * management token, fetches the service document with them and reads that service's
	 * object-service map. The data key returns "<url>/objects", the metadata key returns
	 * metadata_url unchanged, and any other key returns null.
	 */
	private static  String getRuntimeUrl(String appId, String serviceName, String key) throws Exception
	{
		String url = null;
		Map<String,String> idkeySecret =  AuthUtil.loadAppKeySecretUsingWaaSAppId(appId, AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO, "idkeysecret loaded for app " + appId); 
		String appkey = idkeySecret.get("key");
		String appsecret = idkeySecret.get("secret");
		String svcDoc = AuthUtil.getSvcDoc(appkey, appsecret);  
		logger.logMessage(LogLevel.INFO, "service doc is : " +svcDoc);	            
		Map<String,String> objservices = ServiceDoc.getSvcDocObj(svcDoc).getServiceMeta(serviceName).getObjectSvcs();
		if(key.equals(DATA_URL)){
            url = objservices.get("url")+objects;
            logger.logMessage(LogLevel.INFO, "Object Services runtime url is :" + url);     			
		}else if(key.equals(METADATA_URL)){
			url = objservices.get("metadata_url");
            logger.logMessage(LogLevel.INFO, "Object Services runtime metadata url is :" + url);     
		}
		return url;
		
	}
	
	/**
	 * With noAppContext, returns the template unchanged, keeping its "null" segment. Otherwise it
	 * substitutes appId, or RequestUtils.appIdInWaas when appId is null. Example: appId "A1" gives
	 * "/projects/A1/objectSvc".
	 */
	private static String getObjServiceUrl(String appId, boolean noAppContext){
		if(noAppContext){
			return OBJSERVICE_URL;
		}
		return OBJSERVICE_URL.replace("null", appId == null ? RequestUtils.appIdInWaas : appId);
	}
	
	/**
	 * Same substitution for the services list path. Example: appId "A1" gives
	 * "/projects/A1/services".
	 */
	private static String getServiceUrl(String appId, boolean noAppContext){
		if(noAppContext){
			return serviceUrlsByServiceTypes;
		}
		return serviceUrlsByServiceTypes.replace("null", appId == null ? RequestUtils.appIdInWaas : appId);
	}
	
	/**
	 * Builds a data object named dataObjectName with one child business object per map entry.
	 * Element 0 of each list becomes the child's name and element 1 its source entity name. Lists
	 * shorter than two throw IndexOutOfBoundsException, and children are added in HashMap
	 * iteration order.
	 */
	public static JSONObject getDataObjectConfig(String dataObjectName, Map<Integer, List<String>> businessObjects) {

		DataObjects dob = new DataObjects();
		dob.setName(dataObjectName);
		for (Map.Entry<Integer, List<String>> entry : businessObjects.entrySet()) {
			List<String> values = entry.getValue();
			DataObjects businessObject = new DataObjects();
			businessObject.setName(values.get(0));
			businessObject.setsourceEntityName(values.get(1));
			businessObject.setbusinessObjects(null);
			dob.getbusinessObjects().add(businessObject);
		}
		JSONObject responseObject = new JSONObject(GsonHelper.toJson(dob));
		return responseObject;

	}
	/**
	 * Posts a one-element array describing an app model named modelName to the caller's requestUrl
	 * and returns the unchecked response. The same empty backendMeta object appears at the top
	 * level and inside entityProperties. The uuid is a fixed literal, so every call sends the same
	 * value.
	 */
	public static HttpResponse createDataModel(String modelName,String requestUrl) throws ClientProtocolException, IOException, TestException {
		String uuid = "391f2b6b-b9c3-466d-868c-c6ff70bbf6a4";
		JSONArray payload = new JSONArray();
		JSONObject json = new JSONObject();
		JSONObject backendMeta = new JSONObject();
		JSONObject entityProperties = new JSONObject();
		entityProperties.put("backendMeta", backendMeta);
		json.put("name", modelName);
		json.put("type", "appmodel");
		json.put("uuid", uuid);
		json.put("entityProperties", entityProperties);
		json.put("backendMeta", backendMeta);
		payload.put(json);
		logger.logMessage(LogLevel.DEBUG, "Payload for DataModel Object Creation:" + payload.toString());
		logger.logMessage(LogLevel.DEBUG, "requestUrl for DataModel Object Creation:" + requestUrl);
		HttpPost postreq = new HttpPost(requestUrl);
		postreq.addHeader("Content-Type", "application/json");
		postreq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		postreq.addHeader("Accept", "application/json");
		postreq.setEntity(new StringEntity(payload.toString()));
		HttpResponse httpResponse = RequestUtils.getHttpResponse(postreq);
		return httpResponse;
	}
	/**
	 * Read-modify-write of an object definition. It GETs requestUrl and requires the returned name
	 * to equal objectName, or TestException is thrown. It then sets the source entity, both
	 * fetched flags, the id and entityProperties.backendMeta, and PUTs the result back. Finally it
	 * POSTs an empty array to requestUrl/commonmappings. Only that last response is returned; the
	 * GET and PUT statuses are not checked.
	 */
	public static HttpResponse mapToObject(String requestUrl, String objectName, String objId,JSONObject map) throws ClientProtocolException, IOException, TestException {
		HttpGet getreq = new HttpGet(requestUrl);
		getreq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse response = RequestUtils.getHttpResponse(getreq);
		JSONObject responsePayload = new JSONObject(IOUtils.toString(response.getEntity().getContent()));
		if(!responsePayload.getString("name").equals(objectName)) {
			throw new TestException("Object name mismatch- expected:"+objectName+",Actual:"+responsePayload.getString("name"));
		}
		// map must hold string values under SourceEntityName, LibraryName and DataObjectName. The
		// fetched definition must already contain an entityProperties object, or getJSONObject
		// throws.
		responsePayload.put("sourceEntityname", map.getString("SourceEntityName"));
		responsePayload.put("areFieldsFetched", true);
		responsePayload.put("areVerbsFetched", true);
		responsePayload.put("id", objId);
		JSONObject backend = new JSONObject();
		backend.put("libraryName", map.getString("LibraryName"));
		backend.put("dataObjectName", map.getString("DataObjectName"));
		JSONObject entityProperties = responsePayload.getJSONObject("entityProperties");
		entityProperties.put("backendMeta", backend);
		responsePayload.put("entityProperties", entityProperties);
		HttpPut putreq = new HttpPut(requestUrl);
		putreq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		putreq.addHeader("Content-Type", "application/json");
		putreq.setEntity(new StringEntity(responsePayload.toString()));
		response = RequestUtils.getHttpResponse(putreq);
		HttpPost req = new HttpPost(requestUrl+"/commonmappings");
		req.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		req.addHeader("Content-Type", "application/json");
		req.setEntity(new StringEntity("[]"));
		response = RequestUtils.getHttpResponse(req);
		return response;
	}
	public static HttpResponse createFieldsInObject(String requestUrl, JSONArray fields) throws ClientProtocolException, IOException, TestException {
		JSONArray payload = new JSONArray();
		for (int i = 0; i < fields.length(); i++) {
			JSONObject fields_payload = new JSONObject();
			fields_payload.put("dataType", "string");
			fields_payload.put("description", "description");
			fields_payload.put("fieldLength", "10");
			fields_payload.put("name", fields.getJSONObject(i).getString("name"));
			fields_payload.put("nullable", true);
			fields_payload.put("primarykey", fields.getJSONObject(i).getBoolean("primaryKey"));
			fields_payload.put("unique", false);
			fields_payload.put("custom", true);
			JSONObject fieldProperties = new JSONObject();
			fieldProperties.put("autoGenerated", "false");
			fields_payload.put("fieldProperties", fieldProperties);
			payload.put(fields_payload);
		}
		HttpPost req = new HttpPost(requestUrl);
		req.setEntity(new StringEntity(payload.toString()));
		req.addHeader("Content-Type", "application/json");
		req.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		req.addHeader("Accept", "application/json");
		return RequestUtils.getHttpResponse(req);
	}
	/**
	 * Reads the object's current fields from selfUrl/fields, requiring 200, and posts one
	 * common-mapping entry per field to selfUrl/commonmappings. Each entry carries the field id,
	 * field name and the fixed uuid. type and targetField are added only when mapFields has an
	 * element with the same name. Fields without a match are still sent, without those two keys.
	 */
	public static HttpResponse mapFieldsToBackEndFields(String selfUrl, JSONArray mapFields) throws ClientProtocolException, IOException, TestException {
		String reqUrl = selfUrl + "/fields";
		String uuid = "391f2b6b-b9c3-466d-868c-c6ff70bbf6a4";
		HttpGet getReq = new HttpGet(reqUrl);
		getReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse response = RequestUtils.getHttpResponse(getReq);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new TestException("Status code mismatch- expected:200,Actual:" + response.getStatusLine());
		}
		JSONObject responsePayload = new JSONObject(IOUtils.toString(response.getEntity().getContent()));
		JSONArray content = responsePayload.getJSONArray("content");
		JSONArray requestPayload = new JSONArray();
		for (int i = 0; i < content.length(); i++) {
			JSONObject request = new JSONObject();
			request.put("sourceFieldId", content.getJSONObject(i).getString("id"));
			String sourceFieldName = content.getJSONObject(i).getString("name");
			request.put("sourceFieldName", sourceFieldName);
			// The first mapFields element with a matching name wins because of the break. Every
			// mapFields element needs string values under name, mapping and target.
			for (int j = 0; j < mapFields.length(); j++) {
				if (mapFields.getJSONObject(j).getString("name").equals(sourceFieldName)) {
					request.put("type", mapFields.getJSONObject(j).getString("mapping"));
					request.put("targetField", mapFields.getJSONObject(j).getString("target"));
					break;
				}
			}
			request.put("uuid", uuid);
			requestPayload.put(request);
		}
		reqUrl = selfUrl+"/commonmappings";		
		HttpPost req = new HttpPost(reqUrl);
		req.setEntity(new StringEntity(requestPayload.toString()));
		req.addHeader("Content-Type", "application/json");
		req.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		response = RequestUtils.getHttpResponse(req);
		return response;
	}
	/**
	 * Derives the service URL from selfUrl and GETs it, requiring 200, then takes the first
	 * endpoint's id as artifactId. It posts to the console verb path a payload with an endpoint
	 * block and a metadata block. The endpoint block copies config, name, type, url and
	 * encryptSecureInfo from the first IdentityProviderConfig entry, plus artifactId. The metadata
	 * block holds the object name, library, data object and source entity from the first DataModel
	 * entry, verbName and a fixed verb security level. That final response is returned unchecked.
	 */
	public static HttpResponse mapVerbsToBackendVerbs(String selfUrl, String identityProviderId, String objServiceId, String objId, String objectName, JSONObject configuration, String verbName) throws ClientProtocolException, JSONException, UnsupportedOperationException, UnsupportedEncodingException, IOException, TestException {
		// lastIndexOf matters because the base path "/objectsvcs" also contains "/objects".
		// Example: "<base>/objectsvcs/S1/objects/O1" yields "<base>/objectsvcs/S1". With no
		// "/objects" at all, index is -1 and substring throws.
		int index = selfUrl.lastIndexOf("/objects");
		String requestUrl = selfUrl.substring(0,index);
		HttpGet getReq = new HttpGet(requestUrl);
		getReq.addHeader("Content-Type", "application/json");
		getReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		HttpResponse  response = RequestUtils.getHttpResponse(getReq);
		if(response.getStatusLine().getStatusCode()!=200){
			throw new TestException("Status code mismatch- expected:200,Actual:"+response.getStatusLine());
			
		}
		String response_from_service = IOUtils.toString(response.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, response_from_service);
		JSONObject response_payload = new JSONObject(response_from_service);
		JSONArray endpoints =  response_payload.getJSONArray("endpoints");
		String artifactId = endpoints.getJSONObject(0).getString("id");
		logger.logMessage(LogLevel.INFO, artifactId);
		// identityProviderId fills the /projects/<id> segment of the console verb URL; the service
		// and object ids come from the caller, not from the GET above.
		requestUrl = EnvConfigMgr.getEnvDetails().getConsoleUrl()+"/projects/"+identityProviderId+"/objectSvc/"+objServiceId+"/objects/"+objId+"/verbs/"+verbName;
		JSONObject payload = new JSONObject();
		JSONObject config = new JSONObject();
		config.put("config", configuration.getJSONArray("IdentityProviderConfig").getJSONObject(0).getJSONObject("config"));
		config.put("service", new JSONArray());
		config.put("name", configuration.getJSONArray("IdentityProviderConfig").getJSONObject(0).getString("name"));
		config.put("id", artifactId);
		config.put("type", configuration.getJSONArray("IdentityProviderConfig").getJSONObject(0).getString("type"));
		config.put("url", configuration.getJSONArray("IdentityProviderConfig").getJSONObject(0).getString("url"));
		config.put("encryptSecureInfo", configuration.getJSONArray("IdentityProviderConfig").getJSONObject(0).getBoolean("encryptSecureInfo"));
		payload.put("endpoint",config);
		JSONObject metadata = new JSONObject();
		metadata.put("objectName", objectName);
		metadata.put("requireObject", "objectVerbDefinition");
		metadata.put("libraryName", configuration.getJSONArray("DataModel").getJSONObject(0).getString("LibraryName"));
		metadata.put("dataObjectName", configuration.getJSONArray("DataModel").getJSONObject(0).getString("DataObjectName"));
		metadata.put("businessObjectName", configuration.getJSONArray("DataModel").getJSONObject(0).getString("SourceEntityName"));
		metadata.put("businessObjectVerbName", verbName);
		metadata.put("verbSecurityLevel", "authorized_app_user");
		payload.put("metadata",metadata);
		HttpPost req = new HttpPost(requestUrl);
		logger.logMessage(LogLevel.INFO, "The payload used in mapping the backend verb:"+payload.toString());
		req.setEntity(new StringEntity(payload.toString()));
		req.addHeader("Content-Type", "application/json");
		req.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		response = RequestUtils.getHttpResponse(req);
		return response;
	}
	
	/**
	 * Derives the admin base by replacing each "/services/" in the service URL with "/admin/",
	 * then POSTs a dropschema request for serviceName. Non-200 throws TestException. The service
	 * URL has to end with "/" there, because "api/v1/..." is appended with no separator.
	 */
	public static void dropStorageDatabase(String serviceName) throws JSONException, IllegalStateException, IOException, TestException
	{
		String adminUrl = EnvConfigMgr.getEnvDetails().getSvcUrl().replaceAll("/services/","/admin/");
		String postUrl = adminUrl+"api/v1/storage/dropschema?service_name="+serviceName;
		HttpPost deleteReq = new HttpPost(postUrl);
		deleteReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO,"Drop database url:"+postUrl);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(deleteReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		if (httpResponse.getStatusLine().getStatusCode()!=200) {
			throw new TestException("Drop of storage Database failed:" + response + ", status code:"+ httpResponse.getStatusLine().getStatusCode());
    	}
	}
	/**
	 * POSTs relationshipConfig to getObjSvcUrl()/<serviceId>/objects/<objectId>/relationships.
	 * Note the argument order: objectId comes third in the signature but fills the template's last
	 * slot.
	 */
	public static String createRelationship(String serviceId, String relationshipConfig, String objectId) throws JSONException, IllegalStateException, IOException, TestException
	{
		String postUrl =String.format(relationShipUrl, getObjSvcUrl(), serviceId, objectId);
		String operation="Adding relationship between the objects";
		HttpPost postReq = new HttpPost(postUrl);
		postReq.addHeader("Content-Type", "application/json");
		postReq.setEntity(new StringEntity(relationshipConfig));
		return getResponseForRequest(postReq, relationshipConfig, operation);
	}
	
	
	
	/**
	 * Deletes objects with a JSON-bodied DELETE to the service's /objects path. The URL names no
	 * object, so the payload alone decides which objects are removed.
	 */
	public static String deleteObjectFromService(String svcId,String payload) throws Exception {
		
		String url = String.format(deleteObjectUrl, getObjSvcUrl(), svcId);
		String operation="deletion of objects";
		HttpDeleteWithBody reqDelete = new HttpDeleteWithBody(url);
		reqDelete.addHeader("Content-Type", "application/json");
		reqDelete.setEntity(new StringEntity(payload));		
		return getResponseForRequest(reqDelete, payload, operation);
	}
	
	/**
	 * GETs one object's definition. The null payload only affects the log line in
	 * getResponseForRequest.
	 */
	public static String getObjectInfo(String svcId,String objectId) throws Exception {
		String url = String.format(getObjectUrl, getObjSvcUrl(), svcId, objectId);
		String operation="get object information";
		HttpGet reqGet = new HttpGet(url);
		return getResponseForRequest(reqGet, null, operation);
	}
	
	/**
	 * PUTs the new object definition to the object's URL. That URL has the same shape as the one
	 * getObjectInfo reads.
	 */
	public static String renameObject(String svcId,String payload,String objectId) throws Exception {
		String url = String.format(renameObjectUrl, getObjSvcUrl(), svcId,objectId);
		String operation="renaming of object";
		HttpPut reqPut = new HttpPut(url);
		reqPut.addHeader("Content-Type", "application/json");
		reqPut.setEntity(new StringEntity(payload));		
		return getResponseForRequest(reqPut, payload, operation);
	}
	/**
	 * Shared tail for the relationship, delete, get and rename calls above. It adds the management
	 * token header, sends the request, reads and logs the body, and throws TestException naming
	 * the operation on any non-200 status; otherwise it returns the body. requestPayload is used
	 * only for logging.
	 */
	private static String getResponseForRequest(HttpRequestBase serviceReq,String requestPayload,String operation) throws IOException, TestException, UnsupportedEncodingException, ClientProtocolException{
		serviceReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
		logger.logMessage(LogLevel.INFO, "url:" +serviceReq.getURI());
		logger.logMessage(LogLevel.INFO, "config:" +requestPayload);
		HttpResponse httpResponse = RequestUtils.getHttpResponse(serviceReq);
		String response = IOUtils.toString(httpResponse.getEntity().getContent());
		logger.logMessage(LogLevel.INFO, "response:" +response);
		if (httpResponse.getStatusLine().getStatusCode()!=200) {
			throw new TestException(operation +" failed :" + response + ", status code:"+ httpResponse.getStatusLine().getStatusCode());
    	}
		
    	
		return response;
	}
}

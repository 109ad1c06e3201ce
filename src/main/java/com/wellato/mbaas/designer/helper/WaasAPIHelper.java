/*
 * Wraps the workspace REST API used by the designer. Each method builds a URL from the workspace
 * base URL, taken from a SessionState or from the "workspace_url" and "accounts_token" session
 * attributes. It sends the request with the claims token through ServicesHelper, RestUtil or a
 * plain HttpURLConnection, checks the status code, and reshapes the JSON body for the caller. Most
 * failures become a CustomException carrying the HTTP status, often after the body is logged
 * through PortalLoggerUtil; some lookups return null on 404 instead. The listing methods flatten
 * each workspace service into a UI object with id, name, versions, access level, linked jars and
 * operations, built with fetchLinkedJarInfo and populateOperationList; the static logger is the
 * only state the methods share.
 */
package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;
import com.wellato.sd.entity.Endpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

public class WaasAPIHelper{
	/**
	 * Key under which the workspace returns a service's access level; the listing and fetch
	 * methods copy that value unchanged into their output under the same key.
	 */
	private static final String ACCESS_LEVEL_KEY = "accessLevel";
	/**
	 * The plain type values (INTEGRATION, ORCHESTRATION, OBJECT_SERVICE) are passed to
	 * ServicesHelper.getServiceUrl as the service type and also drive the branches in getServices;
	 * the IDE variants are also passed there but only add a service_type query parameter.
	 */
	public static final String INTEGRATION = "integration";
	public static final String INTEGRATION_IDE = "integration/ide";
    public static final String ORCHESTRATION = "orchestration";
    public static final String ORCHESTRATION_IDE = "orchestration/ide";
    /**
     * OBJECT_SERVICE is the type a caller passes in, while OBJECT_SVC is the value getServices
     * writes under service_type for object services, so the two must not be swapped.
     */
    public static final String OBJECT_SERVICE = "objectsvcs";
    public static final String OBJECT_SVC = "objectSvc";
    /**
     * SERVICE_TYPE_KEY and SERVICE_TYPE_LABEL_KEY are the output keys getServices fills with one
     * of the type constants and one of the three labels below.
     */
    public static final String SERVICE_TYPE_KEY = "service_type";
    public static final String SERVICE_TYPE_LABEL_KEY = "service_type_label";
    public static final String OBJECT_SERVICE_TYPE_LABEL = "Object Services";
    public static final String INTEGRATION_SERVICE_TYPE_LABEL = "Integration Services";
    public static final String ORCHESTRATION_SERVICE_TYPE_LABEL = "Orchestration Services";
	
	/**
	 * Passed to every PortalLoggerUtil.log call so all request failures in this class land in one
	 * log category.
	 */
	private static Logger logger = Logger.getLogger(WaasAPIHelper.class);
	
	/**
	 * Lists the services of one type for an app. The list body must hold a "count" and a "content"
	 * array; each entry becomes a new flat object, and type-specific keys (endpoint type,
	 * referenced services, operations) are added only for the plain integration, object and
	 * orchestration types.
	 */
	public JSONArray getServices(SessionState sessionState, String appId, String serviceType) throws Exception{
		
		String serviceUrl = ServicesHelper.getServiceUrl(sessionState.getWorkspaceURL(), appId, serviceType);
		// The IDE types reuse the URL built from the type and add a service_type query; since
		// later checks compare only with the plain INTEGRATION, OBJECT_SERVICE and ORCHESTRATION
		// values, IDE results get no service_type, no label and no "operations" key.
		if (serviceType.equals(WaasAPIHelper.INTEGRATION_IDE)) {
			serviceUrl = serviceUrl + "?service_type=integration_ide";
		} else if (serviceType.equals(WaasAPIHelper.ORCHESTRATION_IDE)) {
			serviceUrl = serviceUrl + "?service_type=orchestration_ide";
		}
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(serviceUrl, sessionState.getClaimsToken());
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		// Only a 200 counts as success; any other status, including other 2xx codes, aborts the
		// whole listing with the status in the exception.
		if (httpStatus != 200) {
			throw new CustomException("GET on " + serviceUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		JSONObject listJsonResponse = new JSONObject(response);
		JSONArray content = (JSONArray) listJsonResponse.get("content");
		// The loop is bounded by the "count" field rather than content.length(), so the two must
		// agree; a count larger than the array makes getJSONObject throw a JSONException.
		Integer count = listJsonResponse.getInt("count");
		JSONArray servicesJsonArray = new JSONArray();
		for (int i = 0; i < count.intValue(); i++) {
			JSONObject serviceJSONObj = new JSONObject();
			// The object is added before it is filled; the array holds the same reference, so
			// every later put on serviceJSONObj still shows up in the returned array.
			servicesJsonArray.put(serviceJSONObj);
			
			JSONObject serviceJSON = content.getJSONObject(i);
			
			//Get linked jar info from services
			JSONArray linkedJarsJSON = serviceJSON.getJSONArray("jars");
			// Every service entry must carry a "jars" array (possibly empty); fetchLinkedJarInfo
			// reduces each linked jar to name, type and numeric id.
			serviceJSONObj.put("linkedJarInfo", fetchLinkedJarInfo(linkedJarsJSON));
			
			JSONObject links = serviceJSON.getJSONObject("_links");
			String selfLink = links.getJSONObject("self").getString("href");
			// The id is the text after the last slash of the self href, e.g. ".../integration/42"
			// gives "42"; an href with no slash yields the whole string because lastIndexOf
			// returns -1.
			String serviceId = selfLink.substring(selfLink.lastIndexOf("/") + 1);
			String version = serviceJSON.getString("version");
			JSONArray versionsArray = serviceJSON.getJSONArray("versions");
			if (WaasAPIHelper.INTEGRATION.equals(serviceType)) {
				JSONArray endpoints = serviceJSON.getJSONArray("endpoints");
				// The endpoint type lives in a JSON string stored under "meta" of the first
				// endpoint, so it is parsed a second time; an empty endpoints array makes
				// getJSONObject(0) throw.
				JSONObject meta = new JSONObject(endpoints.getJSONObject(0).getString("meta"));
				String type = meta.getString("type");
				serviceJSONObj.put("type", type);
				serviceJSONObj.put(WaasAPIHelper.SERVICE_TYPE_LABEL_KEY, WaasAPIHelper.INTEGRATION_SERVICE_TYPE_LABEL);
				serviceJSONObj.put(WaasAPIHelper.SERVICE_TYPE_KEY, WaasAPIHelper.INTEGRATION);
			} else if (WaasAPIHelper.OBJECT_SERVICE.equals(serviceType)) {
				serviceJSONObj.put(WaasAPIHelper.SERVICE_TYPE_LABEL_KEY, WaasAPIHelper.OBJECT_SERVICE_TYPE_LABEL);
				serviceJSONObj.put(WaasAPIHelper.SERVICE_TYPE_KEY, WaasAPIHelper.OBJECT_SVC);
			} else if (WaasAPIHelper.ORCHESTRATION.equals(serviceType)) {
				serviceJSONObj.put(WaasAPIHelper.SERVICE_TYPE_LABEL_KEY,
						WaasAPIHelper.ORCHESTRATION_SERVICE_TYPE_LABEL);
				serviceJSONObj.put(WaasAPIHelper.SERVICE_TYPE_KEY, WaasAPIHelper.ORCHESTRATION);
				// Referenced integration services are listed only when the key is present; each
				// becomes an {id, name} pair, and the array sits under the key "integration".
				if (serviceJSON.has("integration_links")) {
					JSONArray referencedIntegrationSvcs = new JSONArray();
					serviceJSONObj.put(WaasAPIHelper.INTEGRATION, referencedIntegrationSvcs);
					JSONArray referencedIntegrationSvcLinks = serviceJSON.getJSONArray("integration_links");
					for (int index = 0; index < referencedIntegrationSvcLinks.length(); index++) {
						JSONObject referencedIntegrationSvc = referencedIntegrationSvcLinks.getJSONObject(index);
						String svcLink = referencedIntegrationSvc.getJSONObject("_link").getString("href");

						JSONObject referencedSvc = new JSONObject();
						// The id comes from ServicesHelper.getLastIdentifier applied to the
						// reference's "_link" href, not to a "_links" object as for the service
						// itself.
						referencedSvc.put("id", ServicesHelper.getLastIdentifier(svcLink));
						referencedSvc.put("name", referencedIntegrationSvc.getString("name"));
						referencedIntegrationSvcs.put(referencedSvc);
					}
				}
				// Same reduction for referenced orchestration services, stored under the key
				// "orchestration"; services without the key get no such entry.
				if (serviceJSON.has("orchestration_links")) {
					JSONArray referencedOrchestrationSvcs = new JSONArray();
					serviceJSONObj.put(WaasAPIHelper.ORCHESTRATION, referencedOrchestrationSvcs);
					JSONArray referencedOrchestrationSvcLinks = serviceJSON.getJSONArray("orchestration_links");
					for (int index = 0; index < referencedOrchestrationSvcLinks.length(); index++) {
						JSONObject referencedOrchestrationSvc = referencedOrchestrationSvcLinks.getJSONObject(index);
						String svcLink = referencedOrchestrationSvc.getJSONObject("_link").getString("href");
						JSONObject referencedSvc = new JSONObject();
						referencedSvc.put("id", ServicesHelper.getLastIdentifier(svcLink));
						referencedSvc.put("name", referencedOrchestrationSvc.getString("name"));
						referencedOrchestrationSvcs.put(referencedSvc);
					}
				}
			}
			
			// formated to UTC and display it to UI
			Long time = (Long)serviceJSON.get("updated_at");
			String updatedAt = ServicesHelper.getUTCTime(time);
			serviceJSONObj.put("name", serviceJSON.getString("name"));
			serviceJSONObj.put("id", serviceId);
			serviceJSONObj.put("self_link", selfLink);
			serviceJSONObj.put("updated_at", updatedAt);
			serviceJSONObj.put("version", version);
			serviceJSONObj.put("versions", versionsArray);
			// get() copies the value whatever its JSON type and throws if the key is absent, so
			// every listed service must report an access level.
			serviceJSONObj.put(WaasAPIHelper.ACCESS_LEVEL_KEY, serviceJSON.get(WaasAPIHelper.ACCESS_LEVEL_KEY));
			JSONArray operations = serviceJSON.getJSONArray("operations");
			// The integration-style list is built for every service type, but it is kept only for
			// integration services further down.
			JSONArray integOperations = populateOperationList(operations);
			JSONArray orchestrationOperations = new JSONArray();
			
			// Get available operations for orchestration service type
			for (int index = 0; index < operations.length(); index++) {
				JSONObject operation = operations.getJSONObject(index);
				// Compose the operation id and type from the workspace operation representation.
				if (!WaasAPIHelper.INTEGRATION.equals(serviceType) && !WaasAPIHelper.OBJECT_SERVICE.equals(serviceType) && serviceJSONObj.isNull("config")) {
					JSONObject orchOperation = new JSONObject();
					orchOperation.put("name", operation.getString("name"));
					String contentLink = operation.getString("content");
					// The content href is cut at its last slash before taking the identifier, so
					// for ".../operations/7/content" the id is read from ".../operations/7", the
					// segment before the trailing one.
					contentLink = contentLink.substring(0, contentLink.lastIndexOf("/"));
					String operationId = ServicesHelper.getLastIdentifier(contentLink);
					orchOperation.put("id", operationId);
					orchOperation.put("config", new JSONObject());
					JSONObject operationMeta = new JSONObject(operation.getString("meta"));
					orchOperation.getJSONObject("config").put("type", operationMeta.getString("type"));
					// put(index, ...) keeps each built operation at the same position as its
					// source entry in the operations array.
					orchestrationOperations.put(index, orchOperation); 
				}
			}
			// Only integration and orchestration services receive an "operations" key; object
			// services are listed without operations.
			if (WaasAPIHelper.INTEGRATION.equals(serviceType)) {
				serviceJSONObj.put("operations", integOperations);
			}
			else if (WaasAPIHelper.ORCHESTRATION.equals(serviceType)) {
				serviceJSONObj.put("operations", orchestrationOperations);
			}
		}
		return servicesJsonArray;
	}
	
	/**
	 * Links an existing service to an app by POSTing to the app's services URL followed by the
	 * service id. Nothing is returned; success is exactly a 200 and any other status becomes a
	 * CustomException.
	 */
	public static void associateService(SessionState sessionState, String appId, String serviceId, String serviceType) throws Exception{

		String workspaceUrl = sessionState.getWorkspaceURL();
		String linkUrl = null;
		linkUrl = ServicesHelper.getAppServicesUrl(workspaceUrl, appId);
		linkUrl = linkUrl + "/" + serviceId;
		// Any type other than INTEGRATION gets the integration=false query, e.g. an orchestration
		// service id "9" posts to ".../9?integration=false" while an integration id "9" posts to
		// ".../9".
		if(!WaasAPIHelper.INTEGRATION.equals(serviceType)) {
		  linkUrl = linkUrl + "?integration=false";
		}
    	HttpPost httpRequest = new HttpPost(linkUrl);
		// The claims token travels in the custom authorization header; a fresh client and context
		// are created for this single request.
		httpRequest.addHeader("X-Kony-Authorization", sessionState.getClaimsToken());
		HttpContext httpContext = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext, sessionState);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			throw new CustomException("POST on "+ linkUrl +" failed with " + httpStatus, httpStatus);
		}
	}
	
	/**
	 * Creates or updates an integration or orchestration service with one multipart request and
	 * returns its id, UTC timestamps and access level. A blank serviceId (null, empty or
	 * whitespace) means create via POST to the type's collection URL; otherwise the request is a
	 * PUT to that URL plus "/" and the id.
	 */
	public static JSONObject saveService(SessionState sessionState, String workspaceId, String appId, String serviceId, String serviceName, ByteArrayOutputStream endpointContent, JSONObject meta,  JSONArray linkedJarInfo, String description, boolean isIntegration) throws Exception{
		
		boolean isCreate = StringUtils.isBlank(serviceId);
		String workspaceUrl = sessionState.getWorkspaceURL();
		String endpointUrl = isIntegration ? ServicesHelper.getIntegrationUrl(workspaceUrl, null) : ServicesHelper.getOrchestrationUrl(workspaceUrl, null);
		// The server expects the endpoint bytes under a different form field per type:
		// "endpoint_info" for integration and "operation_info" for orchestration.
		String formTag = isIntegration ? "endpoint_info" : "operation_info";
		
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The raw endpoint bytes are sent as a file part named "endpoint.txt"; the text parts are
		// UTF-8 encoded, and meta and linkedJarInfo must be non-null because their toString() is
		// called.
		entity.addPart(new FormBodyPart(formTag,new ByteArrayBody(endpointContent.toByteArray(), "endpoint.txt")));
		entity.addPart("name",new StringBody(serviceName, StandardCharsets.UTF_8));
		entity.addPart("meta",new StringBody(meta.toString(), StandardCharsets.UTF_8));
		entity.addPart("linkedJarInfo",new StringBody(linkedJarInfo.toString(), StandardCharsets.UTF_8));
		entity.addPart("description",new StringBody(description, StandardCharsets.UTF_8));
		HttpResponse httpResponse = null;
		if (isCreate) {
		    httpResponse = ServicesHelper.getPostHttpResponse(endpointUrl, sessionState.getClaimsToken(), entity);
		} else {
		    endpointUrl = endpointUrl + "/" + serviceId;
		    httpResponse = ServicesHelper.getPutHttpResponse(endpointUrl, sessionState.getClaimsToken(), entity);
		}

		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		// The body is read before the status check so that the error branch can parse it; on any
		// failure it must be JSON, otherwise the JSONObject constructor throws JSONException
		// instead of a CustomException.
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 200) {
			JSONObject error = new JSONObject(response);
			// A 409 surfaces the server's top-level "message" without logging; other failures use
			// details.errmsg as the exception text and log the full body.
			if (httpStatus == 409) {
				throw new CustomException(error.getString("message"), httpStatus);
			}
			String errMessage = error.getJSONObject("details").getString("errmsg");
			PortalLoggerUtil.log(serviceId, "Request on " + endpointUrl + " failed with " + httpStatus + ". Message - "
					+ response, logger, Level.ERROR, sessionState);
			throw new CustomException(errMessage, httpStatus);
		}
		
		JSONObject responseObj = new JSONObject(response);
		// Only on create is the id unknown, so it is derived from the new service's self href; on
		// update the caller's id is returned unchanged.
		if(isCreate){
			String selfLink = responseObj.getJSONObject("_links").getJSONObject("self").getString("href");
			serviceId = ServicesHelper.getLastIdentifier(selfLink);
		}
		JSONObject svcResponse = new JSONObject();
		svcResponse.put("serviceId", serviceId);
		// The response must contain created_at_utc, updated_at_utc and a string access level, or
		// getString throws after the service has already been saved.
		svcResponse.put("created_at", responseObj.getString("created_at_utc"));
		svcResponse.put("updated_at", responseObj.getString("updated_at_utc"));
		svcResponse.put(WaasAPIHelper.ACCESS_LEVEL_KEY, responseObj.getString(WaasAPIHelper.ACCESS_LEVEL_KEY));
		return svcResponse;
	}
	
	/**
	 * Lists every integration service in the workspace; the app id does not enter the request,
	 * which asks ServicesHelper for the integration URL with no second argument. The shape matches
	 * getServices for integration but omits linked jars and type labels.
	 */
	public static JSONArray getIntegrationServices(SessionState sessionState, String appId) throws Exception{

		JSONArray services = new JSONArray();
		String serviceUrlForAll = ServicesHelper.getIntegrationUrl(sessionState.getWorkspaceURL(), null);
		HttpResponse httpResponseAll = ServicesHelper.getHttpResponse(serviceUrlForAll, sessionState.getClaimsToken());
		int httpStatusForAll = httpResponseAll.getStatusLine().getStatusCode();
		if (httpStatusForAll != 200) {
			throw new CustomException("GET on " + serviceUrlForAll.toString() + " failed with " + httpStatusForAll, httpStatusForAll);
		}
		String responseForAll = RestUtil.getContentAsStringSafe(httpResponseAll);
		JSONObject listJsonResponseForAll = new JSONObject(responseForAll);
		JSONArray contentForAll = (JSONArray) listJsonResponseForAll.get("content");
		Integer countForAll = listJsonResponseForAll.getInt("count");
		// As in getServices, the loop trusts "count" over the size of "content".
		for ( int i = 0; i < countForAll.intValue(); i++){
			
			JSONObject links = contentForAll.getJSONObject(i).getJSONObject("_links");
			String selfLink = links.getJSONObject("self").getString("href");
			String serviceId = selfLink.substring(selfLink.lastIndexOf("/")+1);
			String version = contentForAll.getJSONObject(i).getString("version");
			JSONArray versionsArray = contentForAll.getJSONObject(i).getJSONArray("versions");
			JSONObject serviceJSONObj = new JSONObject();
			services.put(serviceJSONObj);
			JSONArray endpoints = contentForAll.getJSONObject(i).getJSONArray("endpoints");
			JSONObject meta = new JSONObject(endpoints.getJSONObject(0).getString("meta"));
			// The integration kind shown in the UI is the "type" field of the JSON string held in
			// the first endpoint's "meta"; a service with no endpoints fails the whole listing.
			String serviceType = meta.getString("type");
			// formated to UTC and display it to UI
			Long time = (Long)contentForAll.getJSONObject(i).get("updated_at");
			String updatedAt = ServicesHelper.getUTCTime(time);
			serviceJSONObj.put("name", contentForAll.getJSONObject(i).getString("name"));
			serviceJSONObj.put("id", serviceId);
			serviceJSONObj.put("self_link", selfLink);
			serviceJSONObj.put("type", serviceType);
			serviceJSONObj.put("updated_at", updatedAt);
			serviceJSONObj.put("versions", versionsArray);
			serviceJSONObj.put("version", version);
			// Unlike getServices, the access level is read with getString, so a non-string value
			// throws here.
			serviceJSONObj.put(WaasAPIHelper.ACCESS_LEVEL_KEY, contentForAll.getJSONObject(i).getString(WaasAPIHelper.ACCESS_LEVEL_KEY));
			JSONArray operations = contentForAll.getJSONObject(i).getJSONArray("operations");
			// Operations are reduced to name, id and passThrough by populateOperationList.
			JSONArray svcOperations = populateOperationList(operations);
			serviceJSONObj.put("operations", svcOperations);
		}
		return services;
	}
	
	/**
	 * Fetches one service by id and fills the caller's outputObject in place; the same instance is
	 * returned, so existing keys with matching names are overwritten.
	 */
	public static JSONObject getService(SessionState sessionState, String appId, String serviceId, JSONObject outputObject, String serviceType) throws Exception{
		
		String serviceUrl = ServicesHelper.getServiceUrl(sessionState.getWorkspaceURL(), null, serviceType);
		serviceUrl = serviceUrl + "/" + serviceId;
		
		return invokeGetService(sessionState, serviceUrl, outputObject);
	}
	
	/**
	 * Reads a single service and copies its fields into outputObject. The body must contain name,
	 * etag, description, version, versions, updated_at_utc, access level, operations and jars,
	 * because each is read with a throwing getter.
	 */
	private static JSONObject invokeGetService(SessionState sessionState, String serviceUrl, JSONObject outputObject) throws Exception {
		
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(serviceUrl, sessionState.getClaimsToken());
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			throw new CustomException("GET on " + serviceUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		JSONObject serviceResponse = new JSONObject(response);
		
		String serviceName = serviceResponse.getString("name");
		String etag = serviceResponse.getString("etag");
		String description = serviceResponse.getString("description");
		JSONObject selfLinkObject = serviceResponse.getJSONObject("_links").getJSONObject("self");
		String selfLink = selfLinkObject.getString("href");
		String serviceId = ServicesHelper.getLastIdentifier(selfLink);
		String version = serviceResponse.getString("version");
		JSONArray versionsArray = serviceResponse.getJSONArray("versions");
		
		// Integration versus orchestration is told apart by the path of the self href:
		// ".../integration/15" with id "15" gives true, while an orchestration href gives false.
		boolean isIntegration = selfLink.endsWith("/integration/" + serviceId);
		String updatedAt = serviceResponse.getString("updated_at_utc");
		if (isIntegration) {
			JSONArray endpoints = serviceResponse.getJSONArray("endpoints");
			JSONObject meta = new JSONObject(endpoints.getJSONObject(0).getString("meta"));
			meta.getString("type");
		}
		
		// Adding operations to getservice result object
		JSONArray operationResponseArray = serviceResponse.getJSONArray("operations");
		int operationCount = operationResponseArray.length(); 
		JSONArray operationJSONArray = new JSONArray();
		// Each operation is converted by ServicesHelper.populateOperationJson and kept in source
		// order; an empty array leaves operation_list empty.
		if(operationCount > 0) {
			for (int i = 0; i < operationCount; i++) {
				JSONObject	operationObj = ServicesHelper.populateOperationJson(operationResponseArray.getJSONObject(i));
				operationJSONArray.put(operationObj);
		    }
		}
		//getting referenced integration and orchestration services
		for (int count = 0; count < 2; count++) {
			String tag = count == 0 ? "integration_links" : "orchestration_links";
			if (!serviceResponse.isNull(tag)) {
				JSONArray referencesInfo = new JSONArray();
				// Here the references are stored under the original tag names, unlike getServices
				// which uses "integration" and "orchestration"; in this output "integration"
				// instead holds the boolean set below.
				outputObject.put(tag, referencesInfo);
				JSONArray references = serviceResponse.getJSONArray(tag);
				for (int index = 0; index < references.length(); index++) {
					JSONObject reference = references.getJSONObject(index);
					String link = reference.getJSONObject("_link").getString("href");
					String refServiceId = ServicesHelper.getLastIdentifier(link);
					JSONObject referenceInfo = new JSONObject();
					referenceInfo.put("name", reference.getString("name"));
					referenceInfo.put("id", refServiceId);
					referencesInfo.put(referenceInfo);
				}
			}
		}
		outputObject.put("integration", isIntegration);
		outputObject.put("name", serviceName);
		outputObject.put("id", serviceId);
		outputObject.put("etag", etag);
		outputObject.put("operation_list", operationJSONArray);
		outputObject.put("version", version);
		outputObject.put("description", description);
		outputObject.put("versions", versionsArray);
		outputObject.put("updated_at", updatedAt);
		outputObject.put(WaasAPIHelper.ACCESS_LEVEL_KEY, serviceResponse.getString(WaasAPIHelper.ACCESS_LEVEL_KEY));
		//Get linked jar info from services
		JSONArray linkedJarsJSON = serviceResponse.getJSONArray("jars");
		outputObject.put("linkedJarInfo", fetchLinkedJarInfo(linkedJarsJSON));
		return outputObject;
	}
	
	/**
	 * Creates or updates one operation of a service with a multipart request and returns the raw
	 * response. Nothing checks the status here, so the caller must inspect it and consume the
	 * entity.
	 */
	public static HttpResponse saveOperation(HttpSession httpSession, String serviceId, String operationName, String operationId, ByteArrayOutputStream operationContent, JSONObject operationMeta, String serviceType) throws Exception{
		
		boolean isCreate = StringUtils.isBlank(operationId);
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
		String operationUrl = ServicesHelper.getServiceUrl(workspaceUrl, null, serviceType);
		// Operations sit under ".../<serviceId>/operations"; a blank operationId posts there,
		// otherwise the id is appended and the request becomes a PUT.
		operationUrl = operationUrl  + "/" + serviceId + "/operations";
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The operation body is sent as a file part named after the operation with an ".xml"
		// suffix, e.g. "getUser.xml".
		entity.addPart(new FormBodyPart("content",new ByteArrayBody(operationContent.toByteArray(), operationName+".xml")));
		entity.addPart("name",new StringBody(operationName, StandardCharsets.UTF_8));
		entity.addPart("meta",new StringBody(operationMeta.toString(), StandardCharsets.UTF_8));
		HttpResponse httpResponse = null;
		if (isCreate) {
			httpResponse  = ServicesHelper.getPostHttpResponse(operationUrl, claimsToken, entity);
		} else {
			operationUrl = operationUrl + "/" + operationId;
			httpResponse  = ServicesHelper.getPutHttpResponse(operationUrl, claimsToken, entity);
		}
		return httpResponse;
	}
	
	/**
	 * Downloads an integration service's endpoint bytes. When contentLink is blank, the link is
	 * first read from the service's first endpoint; either way the content is fetched from that
	 * link.
	 */
	public static byte[] getEndpointContent(HttpSession httpSession, String serviceId, String contentLink) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		HttpResponse httpResponse = null;
		
		if (StringUtils.isBlank(contentLink)) {
			String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
			String endpointUrl = ServicesHelper.getIntegrationUrl(workspaceUrl, null);
			endpointUrl = endpointUrl  + "/" + serviceId;
			httpResponse = ServicesHelper.getHttpResponse(endpointUrl, claimsToken);
			checkResponseStatus(httpSession, httpResponse, endpointUrl, "GET");	        
			String response = RestUtil.getContentAsStringSafe(httpResponse);
	        JSONObject serviceResponse = new JSONObject(response);
	        contentLink = serviceResponse.getJSONArray("endpoints").getJSONObject(0).getString("content");
		}
		
		// Covers both a blank link from the caller and a blank "content" value in the service
		// body; a missing key would already have thrown a JSONException.
		if (StringUtils.isBlank(contentLink)) {
			throw new IllegalArgumentException("Service with id : "+serviceId+" does not exist");
		}
		
		httpResponse = ServicesHelper.getHttpResponse(contentLink, claimsToken);
		checkResponseStatus(httpSession, httpResponse, contentLink, "GET");	        
        // checkResponseStatus lets only a 200 through, so the bytes read here come from a
        // successful download.
        return RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	/**
	 * Reads an object service and maps its first endpoint onto Endpoint with a Jackson
	 * ObjectMapper; a service with no endpoints yields null rather than an exception.
	 */
	public Endpoint getObjectServiceEndpoint(HttpSession httpSession, String serviceId) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		HttpResponse httpResponse = null;
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		// The literal "objectsvcs" has the same value as OBJECT_SERVICE.
		String endpointUrl = ServicesHelper.getServiceUrl(workspaceUrl, null, "objectsvcs");
		endpointUrl = endpointUrl + "/" + serviceId;
		httpResponse = ServicesHelper.getHttpResponse(endpointUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, endpointUrl, "GET");
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		JSONArray endpoints = new JSONObject(response).getJSONArray("endpoints");
		if (endpoints.length() > 0) {
			String endpointJsonString = endpoints.getJSONObject(0).toString();
			return new ObjectMapper().readValue(endpointJsonString, Endpoint.class);
		}
		return null;
	}
	
	/**
	 * Fetches one integration operation by numeric id and returns the parsed body. The id is
	 * written in decimal, e.g. service "s1" and id 7 give ".../s1/operations/7" under the
	 * integration URL.
	 */
	public static JSONObject getOperation(HttpSession httpSession, String serviceId, int inputOperationId) throws Exception {

		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		HttpResponse httpResponse = null;
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String operationUrl = ServicesHelper.getIntegrationUrl(workspaceUrl, null);
		operationUrl = operationUrl + "/" + serviceId + "/operations/" + Integer.toString(inputOperationId);
		httpResponse = ServicesHelper.getHttpResponse(operationUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		// A 404 is reported as an IllegalArgumentException so that callers can tell a missing
		// operation from a failed request; any other non-200 status is logged and becomes a
		// CustomException.
		if (httpStatus == HttpStatus.NOT_FOUND.value()) {
			throw new IllegalArgumentException("Operation with id : " + inputOperationId
					+ " does not exist for service :" + serviceId);
		} else if (httpStatus != HttpStatus.OK.value()) {
			String message = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(null, "Request to workspace service failed with " + httpStatus + ". Message - "
					+ message, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + operationUrl + " failed with " + httpStatus, httpStatus);
		}
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		return new JSONObject(response);
	}
	
	/**
	 * Downloads an operation's content; without a link it first calls getOperation and uses its
	 * "content" href, so a missing operation surfaces as that method's IllegalArgumentException.
	 */
	public static byte[] getOperationContent(HttpSession httpSession, String serviceId, int inputOperationId, String operationContentLink) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		HttpResponse httpResponse = null;
		if (StringUtils.isBlank(operationContentLink)) {
			JSONObject operationResponse = getOperation(httpSession, serviceId, inputOperationId);
			operationContentLink = operationResponse.getString("content");
		}
		
		if (StringUtils.isBlank(operationContentLink)) {
			throw new IllegalArgumentException("Invalid content link. Operation id : "+inputOperationId+", Service id :"+serviceId);
		}
		
		httpResponse = ServicesHelper.getHttpResponse(operationContentLink, claimsToken);
		checkResponseStatus(httpSession, httpResponse, operationContentLink, "GET");        
	    return RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	/**
	 * Fetches the operation together with its params.
	 * @param httpSession
	 * @param serviceId
	 * @param inputOperationId
	 * @param route
	 * @return the operation response including its params
	 * @throws Exception
	 */
	public static String getOperationParams(HttpSession httpSession, String serviceId, String inputOperationId, String route) throws Exception {

		// The route is supplied by the caller rather than derived from a service type, so any
		// route segment under the workspace URL can be queried.
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		HttpResponse httpResponse = null;
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		workspaceUrl = StringUtils.stripEnd(workspaceUrl, "/");
		String operationUrl = workspaceUrl + "/" + route;
		operationUrl = operationUrl + "/" + serviceId + "/operations/" + inputOperationId;
		operationUrl = operationUrl + "?$expand=params";
		httpResponse = ServicesHelper.getHttpResponse(operationUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, operationUrl, "GET");
		// The body is returned as raw text; only a 200 gets this far.
		return RestUtil.getContentAsStringSafe(httpResponse);
	}
	
	/**
	 * Returns the jars linked to a service, optionally filtered by type, keyed by numeric jar id.
	 * Each value holds the link id under "jar_link_id" and the jar name.
	 */
	public HashMap<Integer, JSONObject> getLinkedJarsByType(HttpSession httpSession, String serviceId, String jarType) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String jarLinkUrl = ServicesHelper.getJarUrl(workspaceUrl, serviceId);
		if (jarType != null) {
			jarLinkUrl = jarLinkUrl + "?type=" + jarType;
		}
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(jarLinkUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, jarLinkUrl, "GET");
		HashMap<Integer, JSONObject> jarMap = new HashMap<Integer, JSONObject>();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		// This endpoint answers with a top-level JSON array, and each element keeps its own self
		// link under "links" while the nested jar uses "_links".
		JSONArray jars = new JSONArray(response);
		
		for (int i = 0; i < jars.length(); i++) {
			JSONObject jarRef = jars.getJSONObject(i);
			String selfLink = jarRef.getJSONObject("links").getJSONObject("self").getString("href");
			String jarLinkId = ServicesHelper.getLastIdentifier(selfLink);
			String jarSelfLink = jarRef.getJSONObject("jar").getJSONObject("_links").getJSONObject("self").getString("href");
			String jarId = ServicesHelper.getLastIdentifier(jarSelfLink);
			JSONObject jarMeta = new JSONObject();
			// Both ids must parse as integers, otherwise NumberFormatException is thrown; if two
			// links point at the same jar id, the later one replaces the earlier in the map.
			jarMeta.put("jar_link_id", Integer.parseInt(jarLinkId));
			jarMeta.put("name", jarRef.getJSONObject("jar").getString("name"));
			jarMap.put(Integer.parseInt(jarId), jarMeta);
		}
		return jarMap;
	}
	
	/**
	 * Shared status gate: any status other than 200 reads and logs the body, then throws a
	 * CustomException whose text names the method, URL and status. On success the entity is left
	 * unread for the caller.
	 */
	public static void checkResponseStatus(HttpSession httpSession, HttpResponse response, String url, String method) throws Exception{
		int httpStatus = response.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String message = RestUtil.getContentAsStringSafe(response);
			PortalLoggerUtil.log(null, "Request to workspace service failed with " + httpStatus + ". Message - "
					+ message, logger, Level.ERROR, httpSession);
			throw new CustomException( method+" "+ url +" failed with " + httpStatus, httpStatus);
		}
	}

	/**
	 * Asks the workspace to copy a service and returns the new copy's id from its self href.
	 * Integration services are addressed without an app id, orchestration services through the app
	 * given.
	 */
	public static String cloneService(HttpSession httpSession, String appId, String serviceId, boolean isIntegration)
			throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String baseUrl = isIntegration ? ServicesHelper.getIntegrationUrl(workspaceUrl, null)
				: ServicesHelper.getOrchestrationUrl(workspaceUrl, appId);
		String serviceUrl = new StringBuilder().append(baseUrl).append("/").append(serviceId).append("/").append("clone")
				.toString();
		// The clone request carries no body; a 409 is reported with the server's "message" text,
		// any other non-200 with a generic message.
		HttpResponse httpResponse = ServicesHelper.getPostHttpResponse(serviceUrl, claimsToken, null);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			if (httpStatus == 409) {
				JSONObject errorDetails = new JSONObject(RestUtil.getContentAsStringSafe(httpResponse));
				throw new CustomException(errorDetails.getString("message"), 409);
			}
			throw new CustomException("POST on " + serviceUrl.toString() + " failed with " + httpStatus, httpStatus);
		}

		String response = RestUtil.getContentAsStringSafe(httpResponse);
		JSONObject serviceResponse = new JSONObject(response);
		JSONObject links = serviceResponse.getJSONObject("_links");
		String selfLink = links.getJSONObject("self").getString("href");
		String clonedServiceId = ServicesHelper.getLastIdentifier(selfLink);
		return clonedServiceId;
	}

	/**
	 * Stores a file for an integration service with a multipart PUT to
	 * ".../<serviceId>/<fileType>", where fileType becomes a path segment. Failure bodies must be
	 * JSON with details.errmsg, which becomes the exception message after the body is logged.
	 */
	public static void uploadFile(HttpSession httpSession, String serviceId, byte[] content, String fileName, String fileType) throws Exception{
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart(new FormBodyPart("content",new ByteArrayBody(content, fileName)));
		entity.addPart("name",new StringBody(fileName));
		
		String serviceUrl = ServicesHelper.getIntegrationUrl(workspaceUrl, null) + "/" + serviceId +"/" + fileType;
		HttpResponse httpResponse = ServicesHelper.getPutHttpResponse(serviceUrl, claimsToken, entity);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			JSONObject jsonResponse = new JSONObject(response);
			String errMessage = jsonResponse.getJSONObject("details").getString("errmsg");
			PortalLoggerUtil.log(serviceId, "PUT on " + serviceUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException(errMessage, httpStatus);
		}
		
	}
	
	/**
	 * Downloads the file stored for a service under fileType from
	 * ".../<serviceId>/<fileType>/content", the path uploadFile writes to plus a trailing
	 * "/content".
	 */
	public byte[] getFileContent(HttpSession httpSession, String serviceId, String fileType) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String serviceUrl = new StringBuilder().append(ServicesHelper.getIntegrationUrl(workspaceUrl, null)).append("/")
				.append(serviceId).append("/").append(fileType).append("/").append("content").toString();
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(serviceUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(serviceId, "GET on " + serviceUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + serviceUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		return RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	/**
	 * Removes the file at the same path uploadFile writes to; only a 200 counts as success.
	 */
	public static void deleteFile(HttpSession httpSession, String serviceId, String fileType) throws Exception{
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
		String serviceUrl = ServicesHelper.getIntegrationUrl(workspaceUrl, null) + "/" + serviceId + "/" + fileType;
		HttpResponse httpResponse = ServicesHelper.getDeleteHttpResponse(serviceUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(serviceId, "DELETE on " + serviceUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException("DELETE on " + serviceUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
	}
	
	/**
	 * Reads the whole service definition into memory, sharing the request logic with
	 * getServiceDefinition.
	 */
	public byte[] getServiceDefinitionAsBytes(HttpSession httpSession, String serviceId, String serviceType) throws Exception {
		HttpResponse httpResponse = getServiceDefinitionResponse(httpSession, serviceId, serviceType);
        return  RestUtil.getContentAsBytesSafe(httpResponse);
	}

	/**
	 * Returns the live entity stream rather than a copy, so the caller reads and closes it; null
	 * means an IDE integration service has no definition.
	 */
	public InputStream getServiceDefinition(HttpSession httpSession, String serviceId, String serviceType)
			throws Exception {
		HttpResponse httpResponse = getServiceDefinitionResponse(httpSession, serviceId, serviceType);
		if (httpResponse == null) {
			return null;
		}
		return httpResponse.getEntity().getContent();
	}
	
	/**
	 * Builds ".../<serviceId>/servicedefn/content" from the type's service URL and adds the
	 * service_type query for IDE integration services.
	 */
	private static HttpResponse getServiceDefinitionResponse(HttpSession httpSession, String serviceId, String serviceType) throws Exception {
		
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
        String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
        String contentUrl = ServicesHelper.getServiceUrl(workspaceUrl, null, serviceType);
        contentUrl = contentUrl  + "/" + serviceId + "/" + "servicedefn/content"; 
        if (serviceType.equals(WaasAPIHelper.INTEGRATION_IDE)) {
        	contentUrl = contentUrl + "?service_type=integration_ide";
        }					       
        HttpResponse httpResponse = ServicesHelper.getHttpResponse(contentUrl, claimsToken);
        // For an IDE integration service a bad request means no service definition; return null then.
        if(serviceType.equals(WaasAPIHelper.INTEGRATION_IDE) && httpResponse.getStatusLine().getStatusCode() == HttpStatus.BAD_REQUEST.value()) {
        	return null;
        }
        checkResponseStatus(httpSession, httpResponse, contentUrl, "GET");
        return httpResponse;
	}

	public byte[] getObjectServiceDefs(HttpSession httpSession, String appId) throws Exception{
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
		// The URL is joined directly, e.g. workspace ".../ws" and app "a1" give
		// ".../ws/apps/a1/objectsvcs/content".
		String contentUrl = workspaceUrl + "/apps/" + appId + "/objectsvcs" + "/content"; 
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(contentUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, contentUrl, "GET");	        
        return  RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	
	public byte[] getFilesLinkedToService(HttpSession httpSession, String serviceId) throws Exception{
		
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
        String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
        // Files linked to a service are read from the general services URL, not from a
        // type-specific one.
        String contentUrl = ServicesHelper.getServicesUrl(workspaceUrl);
        contentUrl = contentUrl  + "/" + serviceId + "/" + "files"; 
        HttpResponse httpResponse = ServicesHelper.getHttpResponse(contentUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, contentUrl, "GET");
        return  RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	public byte[] getAppIcon(HttpSession httpSession, String appId) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String appIconUrl = new StringBuilder().append(ServicesHelper.getAppsUrl(workspaceUrl, appId)).append("/").append("icon")
				.toString();
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(appIconUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		// A 404 means the app has no icon: it is logged at INFO and null is returned, while other
		// non-200 statuses are logged as errors and thrown.
		if (httpStatus == 404) {
			PortalLoggerUtil.log(appId, "GET on " + appIconUrl.toString() + " failed with " + httpStatus, logger,
					Level.INFO, httpSession);
			return null;
		} else if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(appId, "GET on " + appIconUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + appIconUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		return RestUtil.getContentAsBytesSafe(httpResponse);
	}

	/**
	 * Returns the first client entry for the platform and version, or null when none exists.
	 * isNull(0) is also true for an empty array, so no index error occurs.
	 */
	private static JSONObject getClientInformation(SessionState sessionState, String appId, String version, 
			String platform) throws Exception {
		
		JSONArray content = getAllClients(sessionState, appId, version, platform);
		if (!content.isNull(0)) {
			return content.getJSONObject(0);
		}
		return null;
	}
	
	public static JSONArray getAllClients(SessionState sessionState, String appId, String version, 
			String platform) throws Exception{
		
		String claimsToken = sessionState.getClaimsToken();
		String workspaceUrl = sessionState.getWorkspaceURL();
		// The platform is always added, even when null, while the version is added only when not
		// blank, e.g. "android" and "1.0" give "...?platform=android&version=1.0".
		String clientBinaryUrl = ServicesHelper.getClientBinaryUrl(workspaceUrl, appId) + "?platform=" + platform;
		if (StringUtils.isNotBlank(version)) {
			clientBinaryUrl = clientBinaryUrl + "&version=" + version;
		}
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(clientBinaryUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		// The body is read before the status check so that it can be logged on failure.
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 200) {
			PortalLoggerUtil.log(appId, "GET on " + clientBinaryUrl + " failed with " + httpStatus + ". Message - "
					+ response, logger, Level.ERROR, sessionState);
			throw new CustomException("GET on " + clientBinaryUrl + " failed with " + httpStatus, httpStatus);
		}

		JSONObject apiResponse = new JSONObject(response);
		JSONArray content = apiResponse.getJSONArray("content");
		return content;
	}

	/**
	 * The download link is used as given, with only the claims token added; appId serves only as
	 * the log context.
	 */
	public byte[] getClientBinaryBytes(SessionState sessionState, String appId, String downloadLinkUrl) throws Exception{
		
		String claimsToken = sessionState.getClaimsToken();
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(downloadLinkUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(appId, "GET on " + downloadLinkUrl + " failed with " + httpStatus + ". Message - "
					+ response, logger, Level.ERROR, sessionState);
			throw new CustomException("GET on " + downloadLinkUrl + " failed with " + httpStatus, httpStatus);
		}

		return RestUtil.getContentAsBytesSafe(httpResponse);
	}

	public byte[] getJarContent(HttpSession httpSession, String artifactId) throws Exception {
	    
	    String claimsToken = (String) httpSession.getAttribute("accounts_token");
        String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
        // ServicesHelper.getJarContentUrl maps the artifact id to the download URL; a non-200
        // status is logged with the artifact id as context and thrown.
        String jarContentUrl = ServicesHelper.getJarContentUrl(workspaceUrl, artifactId);
        HttpResponse httpResponse = ServicesHelper.getHttpResponse(jarContentUrl, claimsToken);
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(artifactId, "GET on " + jarContentUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + jarContentUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
        return RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	/**
	 * Returns the app's sync configuration bytes, or null on 404 when none is stored. When
	 * expandSyncConfig is set, "?$expand=true" is appended to the content URL.
	 */
	public byte[] getSyncConfig(HttpSession httpSession, String appId, boolean expandSyncConfig) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String syncContentUrl = ServicesHelper.getSyncServiceUrl(workspaceUrl, appId) + "/content";
		if (expandSyncConfig) {
			syncContentUrl += "?$expand=true";
		}
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(syncContentUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus == 404) {
			return null;
		} else if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(appId, "GET on " + syncContentUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + syncContentUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		return RestUtil.getContentAsBytesSafe(httpResponse);
	}

	public JSONObject getSyncConfigMeta(HttpSession httpSession, String appId) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		// Reads the sync metadata document; like getSyncConfig, a 404 returns null instead of
		// throwing.
		String syncMetaUrl = ServicesHelper.getSyncServiceUrl(workspaceUrl, appId) + "/meta";
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(syncMetaUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus == 404) {
			return null;
		} else if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(appId,
					"GET on " + syncMetaUrl.toString() + " failed with " + httpStatus + ". Message - " + response,
					logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + syncMetaUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		return new JSONObject(RestUtil.getContentAsStringSafe(httpResponse));
	}
	
	/**
	 * Lists the app's sync scopes as a JSON array; success is checked first and every other status
	 * is logged and thrown.
	 */
	public JSONArray getSyncScopes(HttpSession httpSession, String appId) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String syncServiceUrl = ServicesHelper.getSyncScopesUrl(workspaceUrl, appId);
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(syncServiceUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus == 200) {
		return new JSONArray(response);
		}
		PortalLoggerUtil.log(appId,
				"GET on " + syncServiceUrl.toString() + " failed with " + httpStatus + ". Message - " + response,
				logger, Level.ERROR, httpSession);
		throw new CustomException("GET on " + syncServiceUrl.toString() + " failed with " + httpStatus, httpStatus);
	}

	
	/**
	 * This method gets the identity services of the app.
	 * @param httpSession
	 * @param appId
	 * @return the identity providers response of the app
	 * @throws Exception
	 */
	public static JSONObject getIdentityServices(HttpSession httpSession, String appId) throws Exception {
		// Returns the whole idproviders response of the app; a non-200 status is logged and
		// thrown.
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String identityServiceUrl = ServicesHelper.getAppsUrl(workspaceUrl, appId) + "/idproviders";
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(identityServiceUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 200) {
			PortalLoggerUtil.log(appId, "GET on " + identityServiceUrl.toString() + " failed with " + httpStatus
					+ ". Message - " + response, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + identityServiceUrl.toString() + " failed with " + httpStatus,
					httpStatus);
		}
		return new JSONObject(response);
	}
	
	/**
	 * Collects each provider's _links.service.href in response order; an app with no providers
	 * yields an empty array.
	 */
	public JSONArray getIdentitySvcUrls(HttpSession httpSession, String appId) throws Exception{
		JSONArray identitySvcUrls = new JSONArray();
		JSONObject identityServices = getIdentityServices(httpSession, appId);
		JSONArray content = identityServices.getJSONArray("content");
		for (int index = 0; index < content.length(); index++) {
			JSONObject provider = content.getJSONObject(index);
			String identitySvcUrl = provider.getJSONObject("_links").getJSONObject("service").getString("href");
			identitySvcUrls.put(identitySvcUrl);
		}
		return identitySvcUrls;
	}

	/**
	 * Fetches the app document; getApplicationName reads its "name".
	 */
	public JSONObject getApplication(HttpSession httpSession, String appId) throws Exception {

		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String applicationUrl = ServicesHelper.getAppsUrl(workspaceUrl, appId);
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(applicationUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 200) {
			PortalLoggerUtil.log(appId,
					"GET on " + applicationUrl.toString() + " failed with " + httpStatus + ". Message - " + response,
					logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + applicationUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		return new JSONObject(response);
	}
	
	public JSONObject getApplicationSettings(HttpSession httpSession, String appId) throws Exception {

		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String applicationUrl = ServicesHelper.getAppSettingsUrl(workspaceUrl, appId);
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(applicationUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		// A 200 means app-level settings exist and take precedence over tenant settings, which is
		// logged as a warning; a 404 returns null so callers fall back to tenant settings, and any
		// other status throws with the body in the message.
		if (httpStatus == 200) {
			PortalLoggerUtil.log(appId, "App Settings found. Settings ["+response+"] will override the Tenant Level Settings", logger, Level.WARN, httpSession);
		} else if (httpStatus == 404) {
			return null;
		} else {
			throw new CustomException("GET on " + applicationUrl.toString() + " failed with " + httpStatus +". Message - " + response, httpStatus);
		}
		return new JSONObject(response);
	}
	
	public JSONObject getMessagingMeta(HttpSession httpSession, String appId) throws Exception{
		
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
		// The messaging URL is built with a null route and asked for publish-time data through
		// is_publish=true.
		String messagingUrl = ServicesHelper.getMessagingUrl(workspaceUrl, appId, null);
		messagingUrl = messagingUrl  + "?is_publish=" + URLEncoder.encode(String.valueOf(true),"UTF-8"); 
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(messagingUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, messagingUrl, "GET");
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		JSONObject messagingMeta = new JSONObject(response);
		return messagingMeta;
	}
	
	public byte[] getCertContent(HttpSession httpSession, String appId, String certRoute) throws Exception{
		String claimsToken = (String)httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
		// The certificate route goes to getMessagingUrl, then "/content?is_publish=true" is
		// appended to reach the raw certificate bytes.
		String certContentUrl = new StringBuilder().append(ServicesHelper.getMessagingUrl(workspaceUrl, appId, certRoute))
				.append("/").append("content").append("?is_publish=").append(URLEncoder.encode(String.valueOf(true), "UTF-8")).toString();
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(certContentUrl, claimsToken);
		checkResponseStatus(httpSession, httpResponse, certContentUrl, "GET");
        return RestUtil.getContentAsBytesSafe(httpResponse);
	}
	
	/**
	 * Creates the account's default workspace with a form POST to the workspace base URL plus
	 * "/api/v1/ws", using HttpURLConnection directly. It returns the status code, which is always
	 * 200 when the method returns normally.
	 */
	public static int createDefaultWorkspace(HttpSession httpSession, String workspaceUrl) throws Exception {

		String accountGuid = (String) httpSession.getAttribute("account_guid");
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		HttpURLConnection connection = null;
		OutputStream op = null;
		try {
			workspaceUrl = StringUtils.stripEnd(workspaceUrl, "/") + "/api/v1/ws";
			String requestBody = "name=_default_workspace&description=Description of Default Workspace"
					+ "&account_guid=" + accountGuid;
			URL url = new URL(workspaceUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is counted with getBytes() in the platform charset, the same charset the
			// OutputStreamWriter uses, so the declared length matches the bytes written.
			connection.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes().length));
			connection.setRequestProperty("X-Kony-Authorization", claimsToken);
			TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
			connection.setRequestProperty("X-Kony-RequestId", HttpUtil.getRequestId());
			op = connection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(op);
			writer.write(requestBody);
			// The flush is required because the writer buffers, and getResponseCode would
			// otherwise send an incomplete body; the writer itself is never closed, only the
			// underlying stream in the finally block.
			writer.flush();

			if (connection.getResponseCode() != 200) {
				throw new CustomException("POST on " + workspaceUrl.toString() + " failed with "
						+ connection.getResponseCode(), connection.getResponseCode());
			}
			return connection.getResponseCode();
		} finally {
			// The connection is released and the output stream closed on every exit path,
			// including the exception thrown for a non-200 status.
			if (connection != null) {
				connection.disconnect();
			}
			IOUtils.closeQuietly(op);
		}
	}
	
	/**
	 * Searches profiles with optional filters and returns the top-level JSON array of matches.
	 * Each non-null filter is appended after a leading "?" with its own "&", e.g. project "p1" and
	 * type "app" give "...?&projectid=p1&type=app"; only the name is URL-encoded.
	 */
	public JSONArray getProfile(HttpSession httpSession, String projectId, String environmentId, String profileName, String profileType) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String profileUrl = ServicesHelper.getProfileUrl(workspaceUrl, null) + "?";
		if (projectId != null) {
			profileUrl = profileUrl + "&projectid=" + projectId;
		}
		if (environmentId != null) {
			profileUrl = profileUrl + "&envguid=" + environmentId;
		}
		if (profileName != null) {
			profileUrl = profileUrl + "&name=" + URLEncoder.encode(profileName, "UTF-8");
		}
		if (profileType != null) {
			profileUrl = profileUrl + "&type=" + profileType;
		}
		HttpResponse httpResponse = ServicesHelper.getHttpResponse(profileUrl, claimsToken);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 200) {
			PortalLoggerUtil.log(projectId,
					"GET on " + profileUrl.toString() + " failed with " + httpStatus + ". Message - " + response,
					logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + profileUrl.toString() + " failed with " + httpStatus, httpStatus);
		}
		JSONArray content = new JSONArray(response);
		return content;
	}
	
	/**
	 * Creates a publish profile with a form POST. projectid and envguid are sent only when
	 * non-null, while name, type and value are always sent; only a 201 counts as success.
	 */
	public JSONObject createProfile(HttpSession httpSession, String projectId, String environmentId, String profileName, String profileType, String profileValue) throws Exception {
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String profileUrl = ServicesHelper.getProfileUrl(workspaceUrl, null);
		HttpContext httpContext = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		if (projectId != null) {
			urlParameters.add(new BasicNameValuePair("projectid", projectId));
		}
		if (environmentId != null) {
			urlParameters.add(new BasicNameValuePair("envguid", environmentId));
		}
		urlParameters.add(new BasicNameValuePair("name", profileName));
		urlParameters.add(new BasicNameValuePair("type", profileType));
		urlParameters.add(new BasicNameValuePair("value", profileValue));
		HttpPost httpRequest = new HttpPost(profileUrl);
		httpRequest.addHeader("X-Kony-Authorization", claimsToken);
		httpRequest.setEntity(new UrlEncodedFormEntity(urlParameters));
		httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 201) {
			PortalLoggerUtil.log(projectId,
					"POST on " + profileUrl.toString() + " failed with " + httpStatus + ". Message - " + response,
					logger, Level.ERROR, httpSession);
			String message = "POST on " + profileUrl.toString() + " failed with " + httpStatus;
			// A 409 gets a retry message chosen by profileType: "service" gets the services
			// wording and any other type the app wording.
			if(httpStatus == 409) {
				if ("service".equals(profileType)) {
					message = "Failed to save publish configuration for services. This can happen if some other app is also trying to publish services to this environment. Please retry after some time.";
				} else {
					message = "Failed to save publish configuration for the app. This can happen if another publish is being attempted on the app to the same environment. Please retry after some time.";
				}
			}
			throw new CustomException(message, httpStatus);
		}
		JSONObject content = new JSONObject(response);
		return content;
	}
	
	/**
	 * Updates a profile by id with a form PUT carrying the same fields as createProfile; success
	 * is a 200 and a 409 gets the same retry messages.
	 */
	public JSONObject updateProfile(HttpSession httpSession, String profileId, String projectId, String environmentId, String profileName, String profileType, String profileValue, String etag) throws Exception{
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String profileUrl = ServicesHelper.getProfileUrl(workspaceUrl, profileId);
		HttpContext httpContext = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		if (projectId != null) {
			urlParameters.add(new BasicNameValuePair("projectid", projectId));
		}
		if (environmentId != null) {
			urlParameters.add(new BasicNameValuePair("envguid", environmentId));
		}
		urlParameters.add(new BasicNameValuePair("name", profileName));
		urlParameters.add(new BasicNameValuePair("type", profileType));
		urlParameters.add(new BasicNameValuePair("value", profileValue));
		HttpPut httpRequest = new HttpPut(profileUrl);
		httpRequest.addHeader("X-Kony-Authorization", claimsToken);
		// With an etag, If-Match makes the server apply the update only if the stored profile
		// still carries that etag, so concurrent edits are rejected instead of overwritten.
		if (etag != null) {
			httpRequest.addHeader("If-Match", etag);
		}
		httpRequest.setEntity(new UrlEncodedFormEntity(urlParameters));
		httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		if (httpStatus != 200) {
			PortalLoggerUtil.log(projectId,
					"PUT on " + profileUrl.toString() + " failed with " + httpStatus + ". Message - " + response,
					logger, Level.ERROR, httpSession);
			String message = "PUT on " + profileUrl.toString() + " failed with " + httpStatus;
			if(httpStatus == 409) {
				if ("service".equals(profileType)) {
					message = "Failed to save publish configuration for services. This can happen if some other app is also trying to publish services to this environment. Please retry after some time.";
				} else {
					message = "Failed to save publish configuration for the app. This can happen if another publish is being attempted on the app to the same environment. Please retry after some time.";
				}
			}
			throw new CustomException(message, httpStatus);
		}
		JSONObject content = new JSONObject(response);
		return content;
	}
	
	/**
	 * This method is used to export the application 
	 * @param httpSession
	 * @param httpServletResponse
	 * @param appName
	 * @throws IOException
	 */
	public void exportApp(HttpSession httpSession, HttpServletResponse httpServletResponse, String appName) throws IOException {
		
		// Streams an app export straight into the servlet response rather than returning it.
		// Failures do not throw: an error text is sent as an "error.txt" attachment instead.
		String workspaceURL = (String)httpSession.getAttribute("workspace_url");
        String accountsToken = (String)httpSession.getAttribute("accounts_token");
		// The app name is URL-encoded with the single-argument encode, which uses the platform
		// default charset, and the token goes in the standard Authorization header.
		String url = workspaceURL + "/apps/export?appName=" + URLEncoder.encode(appName);
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.addHeader("Authorization", accountsToken);
		HttpContext httpContext = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		ServletOutputStream outputStream = httpServletResponse.getOutputStream();
		if (httpStatus != 200) {
			PortalLoggerUtil.log(appName, "Get to " + url + " failed with status code : " + httpStatus, logger,
					Level.ERROR, httpSession);
			httpServletResponse.setContentType("text/plain");
			httpServletResponse.setHeader("Content-Disposition", "attachment; filename=error.txt");
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			outputStream.write(("Export of app " + appName + " failed. - " + response).getBytes());
		} else {
			// On success the whole archive is read into memory and written as "<appName>.zip"; the
			// headers are set before any bytes are written, while they can still change.
			httpServletResponse.setContentType("application/octet-stream");
			httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + appName + ".zip\"");
			outputStream.write(RestUtil.getContentAsBytesSafe(httpResponse));
		}
	}
	
	/**
	 * Returns the first client binary entry for the platform and version; any failure is logged
	 * with the publish and project ids and turned into null, so null means either no client or an
	 * error.
	 */
	public JSONObject getEMMClientBinaryMetadata(SessionState sessionState, String projectId, String publishId, 
			String version, String platformName) {
		try {
			return getClientInformation(sessionState, projectId, version, platformName);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, projectId, "Failed to fetch Client Binary Metadata for Platform [" + platformName
					+ "] Version [" + version + "] ", logger, Level.ERROR, sessionState, e);
			return null;
		}
	}
	
	/**
	 * Returns the app's name, or null after logging if the lookup or the "name" read fails; it
	 * never throws.
	 */
	public String getApplicationName(HttpSession httpSession, String publishId, String projectId) {
		try {
			JSONObject app = getApplication(httpSession, projectId);
			return app.getString("name");
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, projectId, "Failed to fetch Application Name", logger, Level.ERROR, httpSession, e);
			return null;
		}
	}
	
	
	/**
	 * Imports object definitions into an object service by POSTing the JSON array, and returns the
	 * parsed response.
	 */
	public JSONObject importObjectsToObjectService(String serviceId, JSONArray objects, HttpSession httpSession) throws Exception {
		String workspaceURL = (String)httpSession.getAttribute("workspace_url");
        String accountsToken = (String)httpSession.getAttribute("accounts_token");
		String importObjectsUrl = ServicesHelper.getObjectsInObjectServiceUrl(workspaceURL, serviceId);
		StringEntity entity = new StringEntity(objects.toString());
		HttpContext httpContext = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		HttpPost httpRequest = new HttpPost(importObjectsUrl);
		httpRequest.addHeader("X-Kony-Authorization", accountsToken);
		httpRequest.addHeader("Content-Type", "application/json");
		httpRequest.setEntity(entity);
		httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		
		if (httpStatus != 200) {
			String message = "POST " + importObjectsUrl + " failed with " + httpStatus + ". Message - ";
			StringBuffer errorMessageBuffer = new StringBuffer(message);
			// On failure the body is logged first and its details.errmsg becomes the exception
			// message; if the body is not JSON or lacks those keys, the generic catch logs the
			// bare prefix and throws a generic CustomException.
			try {
				String payload = RestUtil.getContentAsStringSafe(httpResponse);
				errorMessageBuffer.append(payload);
				PortalLoggerUtil.log(null, errorMessageBuffer.toString(), logger, Level.ERROR, httpSession);
				JSONObject errorObject = new JSONObject(payload);
				JSONObject details = errorObject.getJSONObject("details");
				throw new CustomException(details.getString("errmsg"), httpStatus);
			} catch(CustomException e) {
				throw e;
			} catch(Exception e) {
				PortalLoggerUtil.log(null, message, logger, Level.ERROR, httpSession);
				throw new CustomException("POST " + importObjectsUrl + " failed with " + httpStatus, httpStatus);
			}
		}
		String responseString = RestUtil.getContentAsStringSafe(httpResponse);
		return new JSONObject(responseString);
	}
	
	/**
	 * Creates a verb on an object of an object service by POSTing the verb definition JSON to the
	 * URL that ServicesHelper.getObjectVerbUrl builds; only a 200 passes checkResponseStatus.
	 */
	public JSONObject createObjectVerbInObjectService(String serviceId, String objectId, String verbName, final JSONObject verbDefinition, HttpSession httpSession) throws Exception {
		String workspaceUrl = (String)httpSession.getAttribute("workspace_url");
        String accountsToken = (String)httpSession.getAttribute("accounts_token");
		String importObjectsUrl = ServicesHelper.getObjectVerbUrl(workspaceUrl, serviceId, objectId, verbName);
		StringEntity entity = new StringEntity(verbDefinition.toString());
		HttpResponse httpResponse = ServicesHelper.getPostHttpResponseForStringEntity(importObjectsUrl, accountsToken, entity);
		checkResponseStatus(httpSession, httpResponse, importObjectsUrl, "POST");
		String responseString = RestUtil.getContentAsStringSafe(httpResponse);
		return new JSONObject(responseString);
	}
	
	/**
	 * Turns each linked-jar entry, shaped as {type, jar{name, _links.self.href}}, into {name,
	 * type, id}, keeping the input order; an empty input gives an empty array.
	 */
	private static JSONArray fetchLinkedJarInfo(JSONArray linkedJarsJSON) {
		JSONArray linkedJarsInfo = new JSONArray();
		for (int index = 0; index < linkedJarsJSON.length(); index++) {
			JSONObject linkedJar = linkedJarsJSON.getJSONObject(index);
			JSONObject jar = linkedJar.getJSONObject("jar");
			String selfLink = jar.getJSONObject("_links").getJSONObject("self").getString("href");
			String type = linkedJar.getString("type");
			String name = jar.getString("name");
			String jarId = ServicesHelper.getLastIdentifier(selfLink);
			JSONObject jarInfo = new JSONObject();
			jarInfo.put("name", name);
			jarInfo.put("type", type);
			// The id must be numeric, since Integer.parseInt throws NumberFormatException on any
			// other text.
			jarInfo.put("id", Integer.parseInt(jarId));
			linkedJarsInfo.put(jarInfo);			
		}
		return linkedJarsInfo;
	}
	
	/**
	 * True when at least one sync scope exists; a failed scope request propagates as the exception
	 * from getSyncScopes rather than returning false.
	 */
	public boolean isSyncConfiguredInWorkspace(HttpSession httpSession, String projectId) throws Exception{
		JSONArray response = getSyncScopes(httpSession, projectId);
		return response.length() > 0 ;
	}

	/**
	 * Resolves service names to ids with a POST of the names as a JSON array to the services URL
	 * plus "/ids". The response must be an array of strings.
	 */
	public TreeSet<String> getServiceIds(HttpSession httpSession, Set<String> serviceNames) throws Exception {
		String workspaceUrl = (String) httpSession.getAttribute("workspace_url");
		String claimsToken = (String) httpSession.getAttribute("accounts_token");
		String servicesUrl = ServicesHelper.getServicesUrl(workspaceUrl)  + "/ids";
		JSONArray namesList = new JSONArray(serviceNames);
		StringEntity entity = new StringEntity(namesList.toString());
		HttpResponse httpResponse = ServicesHelper.getPostHttpResponseForStringEntity(servicesUrl, claimsToken, entity);
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		if (httpStatus != 200) {
			String response = RestUtil.getContentAsStringSafe(httpResponse);
			PortalLoggerUtil.log(null,"GET on " + servicesUrl + " failed with " + httpStatus + ". Message - "
					+ response, logger, Level.ERROR, httpSession);
			throw new CustomException("GET on " + servicesUrl + " failed with " + httpStatus, httpStatus);
		}
		String response = RestUtil.getContentAsStringSafe(httpResponse);
		JSONArray jsonResponse = new JSONArray(response);
		// The TreeSet drops duplicate ids and sorts them as strings, so "10" comes before "9".
		TreeSet<String> serviceIds = new TreeSet<String>();
    	for(int index=0; index<jsonResponse.length(); index++) {
    		serviceIds.add(jsonResponse.getString(index));
    	}
    	return serviceIds;
	}

	/**
	 * A helper method populate the operation from the given service.
	 * @param operations
	 * @return
	 */
	private static JSONArray populateOperationList(final JSONArray operations) {

		// Builds the integration-style operation list of {name, id, passThrough} in source order;
		// an empty input gives an empty array.
		JSONArray integOperations = new JSONArray();
		// Compose the operation id and type from the workspace operation representation.
		for (int index = 0; index < operations.length(); index++) {
			JSONObject operation = operations.getJSONObject(index);
			JSONObject integOperation = new JSONObject();
			integOperation.put("name", operation.getString("name"));
			String contentLink = operation.getString("content");
			// As in getServices, the trailing segment of the content href is removed before the
			// identifier is taken, e.g. ".../operations/5/content" becomes ".../operations/5".
			contentLink = contentLink.substring(0, contentLink.lastIndexOf("/"));
			String operationId = ServicesHelper.getLastIdentifier(contentLink);
			integOperation.put("id", operationId);

			JSONObject operationMeta = new JSONObject(operation.getString("meta"));
			// passThrough is false when the key is missing or JSON null; otherwise getBoolean
			// accepts true/false or the strings "true"/"false", so {"passThrough":true} gives true
			// and {} gives false.
			boolean passThrough = operationMeta.isNull("passThrough") ? false
					: operationMeta.getBoolean("passThrough");
			integOperation.put("passThrough", passThrough);
			integOperations.put(index, integOperation);
		}
		return integOperations;
	}
}

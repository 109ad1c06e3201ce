/*
 * Links each of the project's identity services to the app instance on the auth service. First the
 * unpublish operation clears the identity services listed in the context. Then the tenant id is
 * derived from the auth URL and the list of identity service URLs is fetched. For each URL the
 * service's JSON is read with a GET, its name and url are taken, and a link record is POSTed to
 * the app's services endpoint. The first non-200 GET, non-201 POST or exception ends the run with
 * an error result and a null payload, and links already made for earlier URLs stay in place.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.StringWriter;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.simple.JSONObject;

public class IdentityPublishOperation extends AbstractOperation<PublishMetadata> {
	/**
	 * Read once from the context in the constructor; every request in execute uses these values,
	 * so later session changes are not seen.
	 */
	private String authUrl;
	private String claimsToken;
	private String workspaceId;
	private String appInstanceId;
	private String projectId;

	private static Logger logger = Logger.getLogger(ServiceResourceCreationOperation.class);
	
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
	private APIHelper apiHelper = new APIHelper();
	/**
	 * One client per operation instance, shared by all GETs and POSTs; each response entity is
	 * consumed so its connection can be reused for the next request.
	 */
	private DefaultHttpClient client;

	public IdentityPublishOperation(PublishOperationContext context) {
		super(context);
		this.authUrl = context.getSessionState().getAuthUrl();
		this.claimsToken = context.getSessionState().getClaimsToken();
		this.workspaceId = context.getWorkspaceId();
		this.appInstanceId = context.getAppInstanceId();
		this.client = new DefaultHttpClient();
		this.projectId = context.getProjectId();
	}
	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {
		
		String postUrl = null;
		String appServiceLinkString = null;
		String serviceType = null;
		String serviceName = null;
		String serviceUrl = null;
		HttpPost postMethod;
		HttpGet getRequest;
		HttpResponse response = null;
		JSONArray array ;
		String publishId = this.context.getPublishOperationId();
		
		// Dissociation runs before any new link is made; its returned result is not examined, so
		// execution continues whatever it reports.
		IdentityUnPublishOperation unpublishOperation = new IdentityUnPublishOperation(this.context);
		unpublishOperation.execute();
		// The same tenant id goes into the acs_name field of every link record.
		String tenantId = this.apiHelper.getAuthServiceTenantIdFromAuthUrl(authUrl);
		OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
		try {
			array = waasAPIHelper.getIdentitySvcUrls(context.getHttpSession(), this.context.getProjectId());
			// Trailing slashes are stripped so the join has exactly one slash: "base/" becomes
			// "base/api/v1/apps/A1/services" when appInstanceId is A1.
			postUrl = StringUtils.stripEnd(authUrl,"/");
			postUrl += "/api/v1/apps/"+appInstanceId+"/services";
			
			// With an empty array the loop is skipped and the success result below is returned
			// without any HTTP calls.
			for (int i = 0; i < array.length(); i++) {
				String identityServiceURL = array.getString(i);
				 getRequest = new HttpGet(identityServiceURL);
				getRequest.setHeader("Authorization" , this.claimsToken);
				getRequest.setHeader("Accept", "application/json");
				response = RestUtil.httpExecute(client, getRequest,null, this.context.getSessionState());
				int statusCode = response.getStatusLine().getStatusCode();
				// Only 200 counts as success; any other status, including other 2xx codes, stops
				// the whole publish.
				if (statusCode != 200) {
					PortalLoggerUtil.log(publishId, this.projectId,
							"Error fetching Identity Provider Information. Auth Service returned [" + statusCode + "]", logger, Level.ERROR,
							this.context.getSessionState());
					result.setPayload(null);
					
					result.setOperationResultState(APIHelper.getErrorState(String.format("Failed to fetch Identity Services from Runtime. [ Tracking id - %s ]", HttpUtil.getRequestId())));

					return result;
				}

				// get the response data from the http get call and parse
				HttpEntity entity = response.getEntity();
				StringWriter writer = new StringWriter();
				// Consuming in finally releases the connection even when the copy throws, which
				// keeps the shared client usable.
				try {
					IOUtils.copy(entity.getContent(), writer, "UTF-8");
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
				String responseString = writer.toString();
				//get first json object in array 
				if(responseString.startsWith("[") ){
					JSONArray responseJSON = new JSONArray(responseString);
					responseString = responseJSON.get(0).toString();
				}


				JSONDeserializer<HashMap<String, String>> deser = new JSONDeserializer<HashMap<String, String>>();
				// A key missing from the response gives null for name or url, and that null is
				// placed into the link record as is.
				HashMap<String, String> config = deser.deserialize(responseString);
		
				serviceName = config.get("name");
				serviceType = "Identity";
				serviceUrl = config.get("url");
				// use the parsed data to link identity service to app on auth service
				postMethod = new HttpPost(postUrl);
				postMethod.setHeader("Authorization", this.claimsToken);
				postMethod.setHeader("Accept", "application/json");
				HashMap<String,String> appServiceLinkMap = new HashMap<String, String>();
				appServiceLinkMap.put("acs_name", tenantId);
				appServiceLinkMap.put("userid", "user");
				appServiceLinkMap.put("name", serviceName);
				appServiceLinkMap.put("type", serviceType);
				appServiceLinkMap.put("version", "v1");
				appServiceLinkMap.put("serviceurl", serviceUrl);
				// The empty JSON object is sent as the string "{}" in serviceconfig, not as a
				// nested object.
				appServiceLinkMap.put("serviceconfig", new JSONObject().toString());
				appServiceLinkMap.put("path", "/");
				
				JSONSerializer serializer = new JSONSerializer();
				// Excluding "*.class" keeps the serializer from adding a class property to the
				// request body.
				appServiceLinkString = serializer.exclude("*.class").serialize(appServiceLinkMap);
				postMethod.setEntity(new StringEntity(appServiceLinkString, ContentType.APPLICATION_JSON));

				response = RestUtil.httpExecute(client, postMethod,null, this.context.getSessionState());
				statusCode = response.getStatusLine().getStatusCode();
				// Only 201 Created is accepted from the link POST.
				if (statusCode != 201) {
					PortalLoggerUtil.log(publishId, this.projectId, 
							"Error creating Link for Identity Service in App [" + appInstanceId + "] .  Auth Service returned [" + statusCode + "]", logger, Level.ERROR,
							this.context.getSessionState());
					result.setPayload(null);
					
					String errorMessage = "Failed to associate Identity Service "+serviceName+". POST to "+postUrl+" failed with " + statusCode + ".";
					result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));

					return result;
				}

				// Releases the POST response before the next iteration's GET reuses the client.
				EntityUtils.consumeQuietly(response.getEntity());
				result.setOperationResultState(APIHelper.getSuccessState("Identity Publish Succeded"));
			}
			// Reached only after every URL was linked; the per-iteration success state set above
			// is replaced by this final message.
			result.setPayload(PublishHelper.getMetadata(false));
			result.setOperationResultState(APIHelper.getSuccessState("Creation of Identity Service is successful."));
			return result;
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, this.projectId, 
					"Error creating Link for Identity Service in App [" + appInstanceId + "]", logger, Level.DEBUG,
					this.context.getSessionState(), e);
			result.setPayload(null);
			String errorMessage = "Failed to publish Identity Services - "+e.getMessage();
			result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));

			return result;
		}
	}

	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {

		return null;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to associate Identity Services to the app";
	}

	@Override
	public String getSuccessMessage() {
		return "Identity Services published";
	}

}

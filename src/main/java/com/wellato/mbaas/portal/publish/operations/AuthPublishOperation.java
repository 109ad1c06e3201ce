/*
 * Registers one app with the Auth service by posting a bulk-import document that holds only that
 * app. execute asks PublishHelper for the app resource built from the context and stops with an
 * internal-error result if none comes back. Otherwise it wraps the app in an AppAuthZResource with
 * empty group, role-namespace, resource and role-permission lists, serializes it with Jackson and
 * posts it with the session's claims token. The status code then maps to one of four outcomes: 200
 * success, 400 a publish already in progress, 409 a name clash in the environment, and anything
 * else a generic failure. Every failure message carries the request's tracking id.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.AppAuthZAppResource;
import com.wellato.mbaas.portal.entity.AppAuthZGroupResource;
import com.wellato.mbaas.portal.entity.AppAuthZResource;
import com.wellato.mbaas.portal.entity.AppAuthZResourceNsResource;
import com.wellato.mbaas.portal.entity.AppAuthZRoleNsResource;
import com.wellato.mbaas.portal.entity.AppAuthZRolePermResource;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class AuthPublishOperation extends AbstractOperation<PublishMetadata> {

    /**
     * Replaced with a new client on each execute call.
     */
    private DefaultHttpClient client;
    private static Logger logger = Logger.getLogger(AuthPublishOperation.class);
    
    private PublishHelper publishHelper = new PublishHelper();
    
    public AuthPublishOperation(PublishOperationContext context) {
        super(context);
    }

    @Override
    public OperationResult<PublishMetadata> execute() throws Exception {
    	
    	client = new DefaultHttpClient();
        String projectId = this.context.getProjectId();
        String publishId = this.context.getPublishOperationId();
        OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
        // A null result means the app's resources could not be read from the workspace. The method
        // returns early, without calling the Auth service.
        AppAuthZAppResource app = publishHelper.buildAppResource(this.context);
        if (app == null)
        {
        	result.setPayload(null);
        	String errorMessage = "Failed to query app resources from workspace.";
            result.setOperationResultState(new OperationResultState(false,"Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
        	return result;
        }
        
        ArrayList<AppAuthZAppResource> apps = new ArrayList<AppAuthZAppResource>();
        apps.add(app);
        ArrayList<AppAuthZGroupResource> groups = new ArrayList<AppAuthZGroupResource>();
        ArrayList<AppAuthZRoleNsResource> rolens = new ArrayList<AppAuthZRoleNsResource>();
        ArrayList<AppAuthZResourceNsResource> resources = new ArrayList<AppAuthZResourceNsResource>();
        ArrayList<AppAuthZRolePermResource> rolePermissions = new ArrayList<AppAuthZRolePermResource>();
        
        // Only the apps list has an entry; the other four lists are sent empty, so the document
        // carries just this one app.
        AppAuthZResource resource = new AppAuthZResource(groups, rolens, apps, resources, rolePermissions);
        ObjectMapper mapper = new ObjectMapper();
        String appAuthZResourceString = mapper.writeValueAsString(resource);
        
        String authUrl = AuthAPIHelper.getBulkImportUrl(this.context.getSessionState());
        HttpPost postRequest = new HttpPost(authUrl);
        setAuthHeaders(postRequest);
    	postRequest.setEntity(new StringEntity(appAuthZResourceString,ContentType.APPLICATION_JSON));

        HttpResponse postResponse = RestUtil.httpExecute(client,postRequest,null,context.getSessionState());
        // The body is read here, before the entity is consumed at the end, so the 400 and fallback
        // branches can include it in their logs.
        String response = RestUtil.getContentAsStringSafe(postResponse);
        
        int statusCode = postResponse.getStatusLine().getStatusCode();
        if (statusCode == 200){
        	result.setOperationResultState(new OperationResultState(true, "Success", "Application created successfully", null));
        	// The success payload comes from PublishHelper.getMetadata(true), not from the
        	// context's metadata.
        	result.setPayload(PublishHelper.getMetadata(true));
        }
        else if (statusCode == 400){
            PortalLoggerUtil.log(publishId, projectId, "Application Bulk Import Create failed. Auth Service returned HTTP Status ["+statusCode+"] Response ["+response+"]", logger, Level.ERROR, context.getSessionState());
        	result.setPayload(null);
            result.setOperationResultState(new OperationResultState(false,"Failure", 
            		String.format("Another publish/unpublish is in progress for this app. [ Tracking id - %s ]", HttpUtil.getRequestId()), null));
        }
        else if (statusCode == 409) {
            PortalLoggerUtil.log(publishId, projectId, "Another app with same name but different base id is published to this environment '"+context.getEnvironmentGuid()+"'", logger, Level.ERROR, context.getSessionState());
            
            String errorMessage = "Another app with the same name is published to this environment. Please rename the app and retry publish.";
            errorMessage = String.format("Validation errors encountered : %s. [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId());
            result.setPayload(null);
            result.setOperationResultState(new OperationResultState(false,"Failure", errorMessage, null));
        }
        else {
            PortalLoggerUtil.log(publishId, projectId, "Application Bulk Import Create failed. Auth Service returned HTTP Status ["+statusCode+"] Response ["+response+"]", logger, Level.ERROR, context.getSessionState());
            result.setPayload(null);
            
            String errorMessage = "Failed to publish app resources. POST to " + authUrl + " failed with " + statusCode + ".";
            result.setOperationResultState(new OperationResultState(false,"Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
        }
        // Runs after every status branch, so the response entity is released whatever the outcome.
        EntityUtils.consumeQuietly(postResponse.getEntity());
        
        return result;
    }

    @Override
    public OperationResult<PublishMetadata> rollback() throws Exception {
        // No rollback work is done for this step, so it returns null.
        return null;
    }

    /**
     * The claims token is sent as the plain Authorization value, with the body marked as JSON.
     */
    private void setAuthHeaders(HttpPost postRequest)
    {
    	String claimsToken = context.getSessionState().getClaimsToken();
    	postRequest.setHeader("Authorization",claimsToken);
    	postRequest.setHeader("Content-Type","application/json");
    }
    
    @Override
    public String getErrorMessage() {
        return "Failed to create Application";
    }

    @Override
    public String getSuccessMessage() {
        return "Application published";
    }

}

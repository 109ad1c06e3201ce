/*
 * Removes an app's authorization resources from the Auth service. It posts a delete document to
 * the same bulk-import URL used for publishing, with a header asking for DELETE. The constructor
 * copies the session, environment, project and app-instance ids from the context and creates one
 * HTTP client, which is reused on each execute call. UnpublishHelper builds the document from the
 * session, environment and project, and its toString text becomes the request body. Status 200
 * gives success with the context's metadata as payload; every other status gives an internal-error
 * result.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.AppBulkDeleteResource;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.UnpublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;

public class AuthUnpublishOperation extends AbstractOperation<PublishMetadata> {

    private DefaultHttpClient client;
    private SessionState sessionState;
    private String environmentId;
    private String projectId;
    private String appInstanceId;
    private static Logger logger = Logger.getLogger(AuthUnpublishOperation.class);
    
    public AuthUnpublishOperation(PublishOperationContext context) {
        super(context);
        this.client = new DefaultHttpClient();
        this.sessionState = context.getSessionState();
        this.environmentId = context.getEnvironmentGuid();
        this.projectId = context.getProjectId();
        this.appInstanceId = context.getAppInstanceId();
    }

    @Override
    public OperationResult<PublishMetadata> execute() throws Exception {
    	String publishId = this.context.getPublishOperationId();
        OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();

        AppBulkDeleteResource bulkDeleteResource = UnpublishHelper.buildAppAuthZResourceToDelete(sessionState, environmentId, projectId);

        String authUrl = AuthAPIHelper.getBulkImportUrl(this.context.getSessionState());
        HttpPost postRequest = new HttpPost(authUrl);
        setAuthHeaders(postRequest);
    	// The content type is JSON, so the delete resource's toString text is what the service
    	// parses.
    	postRequest.setEntity(new StringEntity(bulkDeleteResource.toString(),ContentType.APPLICATION_JSON));

        HttpResponse postResponse = RestUtil.httpExecute(client,postRequest,null,sessionState);
        
        int statusCode = postResponse.getStatusLine().getStatusCode();
        // Only exactly 200 counts as success. Unlike publishing, 400 and 409 get no separate
        // message here, and the response body is neither read nor logged.
        if (statusCode == 200){
        	result.setOperationResultState(new OperationResultState(true, "Success", "Application deleted successfully", null));
        	result.setPayload(context.getPublishMetadata());
        }
        else {
        	PortalLoggerUtil.log(publishId, this.projectId, "Application Bulk Import DELETE failed. Auth Service returned HTTP Status ["+statusCode+"]", logger, Level.ERROR, sessionState);
        	result.setPayload(null);
            
            String errorMessage = "Failed to delete app resources. POST to " + authUrl + " failed with " + statusCode + ".";
            result.setOperationResultState(new OperationResultState(false,"Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
        }
        // The entity is drained in both branches before the result is returned.
        EntityUtils.consumeQuietly(postResponse.getEntity());
        
        return result;
        
    }

    @Override
    public OperationResult<PublishMetadata> rollback() throws Exception {
        return null;
    }

    private void setAuthHeaders(HttpPost postRequest)
    {
    	String claimsToken = sessionState.getClaimsToken();
    	postRequest.setHeader("Authorization",claimsToken);
    	// Unlike the publish request, this one sends a DELETE method override on the same
    	// bulk-import URL.
    	postRequest.setHeader("X-HTTP-Method-Override", HttpMethod.DELETE.toString());
    	postRequest.setHeader("Content-Type","application/json");
    }
    
    @Override
    public String getErrorMessage() {
        return "Failed to delete the application";
    }

    @Override
    public String getSuccessMessage() {
        return "Application unpublished";
    }

}

/*
 * Publishes the app's authorization resources to the auth service. It first runs
 * ServiceResourceDeleteOperation on the same context, then builds the resource payload and
 * serializes it to JSON. It then POSTs it to the auth service's import endpoint with the session's
 * claims token. The outcome is reported only through the returned OperationResult, and no
 * exception reaches the caller.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.entity.AppAuthZResource;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ServiceResourceCreationOperation extends AbstractOperation<PublishMetadata> {

    private static Logger logger = Logger.getLogger(ServiceResourceCreationOperation.class);

    private DefaultHttpClient client;
    private ServicesHelper servicesHelper = new ServicesHelper();

    public ServiceResourceCreationOperation(PublishOperationContext context) {
        super(context);
    }

    @Override
    public OperationResult<PublishMetadata> execute() {
        String publishId = context.getPublishOperationId();
        String projectId = context.getProjectId();
        OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
        try {
            ServiceResourceDeleteOperation unpublishResourceOperation = new ServiceResourceDeleteOperation(context);
            // The delete's returned result is not inspected, so the import goes ahead even if that
            // result reports a failure. An exception from the delete goes to the catch below and
            // stops the import.
            unpublishResourceOperation.execute();

            String authUrl = context.getSessionState().getAuthUrl();

            // build payload for POST
            AppAuthZResource appAuthZResource = servicesHelper.buildAppAuthZResource(context);
            // A null resource ends the operation before any HTTP call, with a failure state and a
            // null payload.
            if (appAuthZResource == null) {
                result.setPayload(null);
                final String errorMessage = "Failed to publish app resources. Error building app resources.";
                result.setOperationResultState(new OperationResultState(false, "Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
                return result;
            }

            ObjectMapper mapper = new ObjectMapper();
            // Jackson's ObjectMapper turns the resource object into the JSON body sent below.
            String appAuthZResourceString = mapper.writeValueAsString(appAuthZResource);

            context.getSessionState().getTenantContext();
            client = new DefaultHttpClient();

            // Create URI to POST application resources
            authUrl = StringUtils.stripEnd(authUrl, "/");
            authUrl = authUrl + "/api/v1/import";

            HttpPost postRequest = new HttpPost(authUrl);

            // The claims token goes into the Authorization header exactly as stored; no scheme
            // prefix is added here.
            postRequest.setHeader("Authorization", context.getSessionState().getClaimsToken());
            postRequest.setHeader("Content-Type", "application/json");

            postRequest.setEntity(new StringEntity(appAuthZResourceString, ContentType.APPLICATION_JSON));

            HttpResponse postResponse = RestUtil.httpExecute(client, postRequest, null, context.getSessionState());
            // The body is read for every status so that it can be logged on failure.
            String response = RestUtil.getContentAsStringSafe(postResponse);
            int statusCode = postResponse.getStatusLine().getStatusCode();

            // Only 200 counts as success. Any other status, including other 2xx codes, is logged
            // with the response body and returned as a failure whose message names the URL and the
            // status.
            if (statusCode == HttpStatus.SC_OK) {
                result.setOperationResultState(new OperationResultState(true, "Success", "Application created successfully", null));
                result.setPayload(PublishHelper.getMetadata(false));
            } else {
                PortalLoggerUtil.log(publishId, projectId, "Application Bulk Import Create failed. Auth Service returned HTTP Status [" + statusCode
                        + "] Response [" + response + "]", logger, Level.ERROR, context.getSessionState());
                result.setPayload(null);
                final String errorMessage = "Failed to publish app resources. POST to " + authUrl + " failed with " + statusCode + ".";
                result.setOperationResultState(new OperationResultState(false, "Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
            }
        } catch (Exception e) {
            // Any exception, including one from the delete step or from serialization, becomes a
            // failure state with a null payload and the request tracking id.
            PortalLoggerUtil.log(publishId, context.getProjectId(), "Application Bulk Import failed", logger, Level.ERROR, context.getSessionState(), e);
            result.setPayload(null);
            final String errorMessage = "Failed to publish app resources - " + e.getMessage();
            result.setOperationResultState(new OperationResultState(false, "Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
        }
        return result;
    }

    @Override
    public OperationResult<PublishMetadata> rollback() throws Exception {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "Failed to create the application";
    }

    @Override
    public String getSuccessMessage() {
        return "Application Resources published";
    }

}

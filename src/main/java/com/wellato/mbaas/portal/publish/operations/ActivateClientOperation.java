/*
 * Publishes one platform's client assets with a single request to an EMM endpoint, then turns the
 * HTTP status into an OperationResult. execute calls sendClientPublishRequest, which builds the
 * URL from the context's EMM URL, app id and current platform id. Only status 200 counts as
 * success. Any exception while building or sending the request is logged and becomes a null
 * response, which execute treats as a failure. The platform name is captured when the operation is
 * built and appears in both messages. No rollback is done, and the lock check is bypassed.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ActivateClientOperation extends AbstractOperation<PublishMetadata> {

    private static final Logger logger = Logger.getLogger(ActivateClientOperation.class);

    /**
     * Captured in the constructor, so the messages keep this value even if the context's current
     * platform changes later.
     */
    private String platformName;

    public ActivateClientOperation(PublishOperationContext context) {
        super(context);
        this.platformName = context.getClientPublishContext().getCurrentPlatformName();
    }

    @Override
    public OperationResult<PublishMetadata> execute() throws Exception {

        HttpResponse response = sendClientPublishRequest();
        OperationResultState operationResultState = null;
        // A null response from the catch block and any status other than exactly 200, even another
        // 2xx, both give a failure state. The payload is the context's publish metadata in every
        // case.
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            String successMessage = getSuccessMessage();
            operationResultState = new OperationResultState(true, "Success", successMessage, null);
        } else {
            String failureMessage = getErrorMessage();
            operationResultState = new OperationResultState(false, "Failure", failureMessage, null);
        }
        OperationResult<PublishMetadata> result = new OperationResult<>(this.context.getPublishMetadata(), operationResultState);
        return result;
    }
    
    private HttpResponse sendClientPublishRequest() {
        String emmAppId = this.context.getClientPublishContext().getEmmAppId();
        String platformId = this.context.getClientPublishContext().getCurrentPlatformId();
        StringBuffer requestUrl = EMMAPIHelper.getEMMPublishURL(this.context.getEmmUrl(), emmAppId, platformId);
        try {
            HttpPost postRequest = new HttpPost(requestUrl.toString());
            postRequest.setHeader("X-Kony-Authorization", this.context.getSessionState().getClaimsToken());
            postRequest.setHeader("Accept", "application/json");
            postRequest.setHeader("Content-Type", "application/json");
            // The request goes out as a POST, but this header asks the server to treat it as a
            // PUT.
            postRequest.setHeader("X-HTTP-Method-Override", "PUT");
            StringEntity entity = new StringEntity(EMMAPIHelper.getPublishRequestBody(this.context.getProjectId()));
            postRequest.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            // A new client is built for every call, and the session state goes along with the
            // request.
            return RestUtil.httpExecute(client, postRequest, null, this.context.getSessionState());
        } catch (Exception e) {
            PortalLoggerUtil.log(this.context.getPublishOperationId(), this.context.getProjectId(), "Exception occured while calling URL [" + requestUrl + "] POST", logger, Level.ERROR, this.context.getHttpSession(), e);
            return null;
        }
    }

    @Override
    public OperationResult<PublishMetadata> rollback() throws Exception {
        // No rollback work is done for this step, so it returns null.
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "Failed to publish Client Assets of " + this.platformName + " Platform";
    }

    @Override
    public String getSuccessMessage() {
        return "Published Client Assets of " + this.platformName + " Platform successfully";
    }
    
	@Override
	public boolean checkAndUpdateLock(Boolean publishConfirmed, Boolean releaseLock, Boolean isSuccess) throws ClientProtocolException, IllegalStateException, IOException {
		// Reports the lock as fine without calling AuthAPIHelper, so this step never checks,
		// updates or releases the publish lock.
		return true;
	}
}

/*
 * Checks on each poll whether the work started by earlier publish steps has finished: the service
 * deployment, the sync deployment and, for web client publishes, the custom application
 * deployment. A step that has finished, or was never recorded, counts as confirmed. A finished
 * service or sync step is removed from the shared publish metadata so later polls skip it. The
 * result tells the caller to poll again until all three are confirmed, and then to "get".
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServicePublishPollOperation extends AbstractOperation<PublishMetadata> {

    private static Logger logger = Logger.getLogger(ServicePublishPollOperation.class);

    private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
    
    private AuthAPIHelper authAPIHelper = new AuthAPIHelper();

    public ServicePublishPollOperation(PublishOperationContext context) {
        super(context);
    }

    @Override
    public OperationResult<PublishMetadata> execute() throws Exception {
        String publishId = context.getPublishOperationId();

        try {

            OperationInfo integrationOperationInfo = context.getPublishMetadata().getIntegrationOperation();

            // A null entry means nothing is pending, either because none was started or because an
            // earlier poll saw it done, so it counts as confirmed without a remote call.
            boolean integrationConfirm = (integrationOperationInfo == null);

            if (!integrationConfirm) {
                // Uses the service GUID that ServicePublishOperation stored in the metadata when
                // it published.
                integrationConfirm = accountsAPIHelper.isServiceDeploymentDone(context.getProjectId(),
                        context.getSessionState(), context.getEnvironmentGuid(),
                        integrationOperationInfo.getServiceGuid());

                integrationOperationInfo.setDone(integrationConfirm);

                // set the info to null if the operation is complete
                if (integrationConfirm) {
                    context.getPublishMetadata().setIntegrationOperation(null);
                }
            }

            OperationInfo syncOperationInfo = context.getPublishMetadata().getSyncOperation();

            boolean syncConfirm = (syncOperationInfo == null);

            if (!syncConfirm) {
                syncConfirm = accountsAPIHelper.isSyncDeploymentDone(context.getSessionState(), context.getProjectId(), context.getPublishOperationId());

                syncOperationInfo.setDone(syncConfirm);

                // set the info to null if the operation is complete
                if (syncConfirm) {
                    context.getPublishMetadata().setSyncOperation(null);
                }
            }

            OperationInfo customAppInfo = context.getPublishMetadata().getCustomAppPublishOperation();

            // Needs a remote check only for a web client publish with a recorded custom app
            // operation; in every other case it is confirmed. Unlike the other two steps, its
            // entry is neither marked done nor cleared here.
            boolean customApplicationPublishConfirm = !(context.isWebClientPublish() && !(customAppInfo == null));

            if (!customApplicationPublishConfirm) {
                customApplicationPublishConfirm = accountsAPIHelper.isCustomApplicationDeploymentDone(context.getProjectId(), customAppInfo.getServiceGuid(),
                        context.getPublishOperationId(), context.getSessionState(), context.getEnvironmentGuid(), context.isUnpublish());
            }

            // Example: integration done, sync still running, no custom app gives false. The step
            // type is then "poll" and the metadata's confirm flag is false.
            boolean confirmed = syncConfirm && integrationConfirm && customApplicationPublishConfirm;

            context.getPublishMetadata().setConfirm(confirmed);

            String nextStepType = confirmed ? "get" : "poll";

            return getResponse(nextStepType, confirmed, null);
        } catch (Exception e) {
            PortalLoggerUtil
                    .log(publishId, context.getProjectId(), "Exception occured while doing Service Publish Poll Operation", logger, Level.ERROR, context.getSessionState(), e);

            // On failure both pending entries are dropped and "get" is returned with confirmed
            // false. getResponse turns this into an error state with the tracking id instead of
            // another poll.
            context.getPublishMetadata().setIntegrationOperation(null);
            context.getPublishMetadata().setSyncOperation(null);

            final String errorMessage = "Failed to check Server state - " + e.getMessage();
            return getResponse("get", false, errorMessage);
        }
    }

    /**
     * An error state is produced only for not confirmed together with "get", a pair that only the
     * exception path creates. A "poll" result always carries a success state.
     */
    private OperationResult<PublishMetadata> getResponse(String nextStepType, Boolean confirmed, String errorMessage) {
        OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();

        result.setNextStepType(nextStepType);
        result.setPayload(context.getPublishMetadata());
        if (!confirmed && nextStepType.equals("get")) {
            result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
        } else {
            result.setOperationResultState(APIHelper.getSuccessState("Service Ping request done successfully"));
        }
        return result;
    }

    @Override
    public OperationResult<PublishMetadata> rollback() throws Exception {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "Failed to finalize Operation";
    }

    @Override
    public String getSuccessMessage() {
        return "";
    }
    
    @Override
    public boolean checkAndUpdateLock(Boolean publishConfirmed,
            Boolean releaseLock, Boolean isSuccess)
            throws ClientProtocolException, IllegalStateException, IOException {
        // the lock is only touched when it is to be released
        if (releaseLock) {
            return authAPIHelper.checkAndUpdateLockEx(context, publishConfirmed, releaseLock, isSuccess);
        }
        
        // When no release is requested the lock is left untouched and true is returned.
        return true;
    }
}

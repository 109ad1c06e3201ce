/*
 * Checks whether a busy feature of the project is free to publish yet, and tells the caller
 * whether to poll again. execute asks AccountsAPIHelper and stores the answer as the confirm flag
 * on the context's publish metadata. It then passes the next step to getResponse, which returns
 * that same metadata object as the payload. The publish lock is touched only when it is being
 * released.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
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

public class FeaturePollOperation extends AbstractOperation<PublishMetadata> {

	private static Logger logger = Logger.getLogger(FeaturePollOperation.class);
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
	
	public FeaturePollOperation(PublishOperationContext context) {
        super(context);
	}
	
	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {
        String publishId = this.context.getPublishOperationId();
        String projectId = this.context.getProjectId();
        SessionState sessionState = this.context.getSessionState();
        String environmentGuid = this.context.getEnvironmentGuid();
        String busyFeature = this.context.getBusyFeature();
        
        try {
			boolean isFeaturePublishable = accountsAPIHelper.isFeaturePublishable(projectId, busyFeature, publishId, sessionState, environmentGuid);
			this.context.getPublishMetadata().setConfirm(isFeaturePublishable);
			// If the feature is publishable, confirm becomes true and the next step is get.
			// Otherwise confirm becomes false and the next step is poll, so the caller checks
			// again.
			String nextStepType = isFeaturePublishable ? "get" : "poll";
			return getResponse(nextStepType, isFeaturePublishable, null);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, this.context.getProjectId(), "Exception occured while doing Feature Poll Operation", logger, Level.ERROR, this.context.getSessionState(), e);
			String errorMessage = "Failed to check status of " + busyFeature + "feature - " + e.getMessage(); 
			return getResponse("get", false, errorMessage);
		}
        
	}

	/**
	 * Worked cases: (get, true) and (poll, false) both give a success state. Only (get, false),
	 * reached from the catch block, gives an error state built from errorMessage and the tracking
	 * id.
	 */
	private OperationResult<PublishMetadata> getResponse(String nextStepType, Boolean confirmed, String errorMessage) {
		OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
		result.setNextStepType(nextStepType);
		result.setPayload(this.context.getPublishMetadata());
		if (!confirmed && nextStepType.equals("get")) {
			result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
		} else {
			result.setOperationResultState(APIHelper.getSuccessState("Feature Status Poll request done successfully"));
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
		// Returns an empty string; the success text used by this step is set in getResponse
		// instead.
		return "";
	}
	
	@Override
	public boolean checkAndUpdateLock(Boolean publishConfirmed, Boolean releaseLock, Boolean isSuccess) throws ClientProtocolException, IllegalStateException, IOException {
		// releaseLock is unboxed here, so it must not be null. When it is false, the lock is left
		// alone and true is returned.
		if (releaseLock) {
			return AuthAPIHelper.checkAndUpdateLock(context, publishConfirmed, releaseLock, isSuccess);
		} else {
			return true;
		}
	}

}

/*
 * Checks, once per call, whether EMM has finished wrapping the current platform's client binary,
 * and tells the caller whether to poll again. execute asks isWrapDone, stores the answer as the
 * publish confirmation, and returns next step "poll" while wrapping is pending or "get" once it is
 * done. A failed wrap or fetch becomes a "get" response whose error state has
 * setIgnoreFailure(true). checkAndUpdateLock returns true whatever its arguments.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls until the wrapping of a native client binary of the current platform is complete.
 */
public class WrapStatusPollOperation extends AbstractOperation<PublishMetadata> {

	private static Logger logger = Logger.getLogger(WrapStatusPollOperation.class);
	/**
	 * Set at the start of execute and read by getErrorMessage and the error texts, so it is null
	 * until execute runs.
	 */
	private String platformName;

	public WrapStatusPollOperation(PublishOperationContext context) {
		super(context);
	}

	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {
		String publishId = context.getPublishOperationId();
		platformName = context.getClientPublishContext().getCurrentPlatformName();
        try {
			boolean confirmed = isWrapDone();
			context.getPublishMetadata().setConfirm(confirmed);
			// A result of false leads to "poll", so the caller repeats this operation until the
			// wrap finishes or fails.
			String nextStepType = confirmed ? "get" : "poll";
			return getResponse(nextStepType, confirmed, null);
        } catch (Exception ex) {
        	PortalLoggerUtil.log(publishId, context.getProjectId(), "Exception occured while doing Wrap Status Poll Operation ", logger, Level.ERROR, context.getSessionState(), ex);
			String osErrorMessage = ex.getMessage();
			// On failure the confirmation flag in the metadata is not updated and the next step is
			// "get" with the exception's message.
			return getResponse("get", false, osErrorMessage);
        }
	}
	
	/**
	 * Returns true when there is no current platform id or when the matching EMM platform has
	 * binaryPackageStatus 1. A status of -1 throws. Any other status, or no platform with a
	 * matching id, returns false so polling continues.
	 */
	private boolean isWrapDone() throws Exception {
		String platformId = context.getClientPublishContext().getCurrentPlatformId();
		if (platformId == null)
			return true;
		
		String emmAppId = context.getClientPublishContext().getEmmAppId(); 
		JSONObject emmAppDetails = EMMAPIHelper.getEMMApp(context.getEmmUrl(), context.getProjectId(), emmAppId, context.getSessionState());
		if (emmAppDetails == null) {
			String errorMessage = "Failed to fetch EMM Details for MobileFabric App [" + context.getProjectId() + "]";
			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), errorMessage, logger, Level.ERROR, context.getSessionState());
            throw new Exception("Failed to fetch Wrap Status for Platform ["  + this.platformName + "]");
		}
		// The id returned by EMM replaces the stored one, so later polls query with it.
		emmAppId = emmAppDetails.getString("id");
		context.getClientPublishContext().setEmmAppId(emmAppId);
		
		JSONArray emmPlatformDetails = emmAppDetails.getJSONArray("platforms");
		for(int i = 0; i < emmPlatformDetails.length(); i++) {
			JSONObject emmPlatData = emmPlatformDetails.getJSONObject(i);
			String emmPlatfromId = emmPlatData.getString("id");
			if (emmPlatfromId != null && emmPlatfromId.equals(platformId)) {
				Integer wrapStatus = emmPlatData.getInt("binaryPackageStatus");
				if (wrapStatus == -1) {
					String errorMessage = "Wrap Failed for Client Binary of " + this.platformName + " platform. Call to ["
							+ ServicesHelper.getEMMAppUrl(context.getEmmUrl(), emmAppId) + "] GET " + "returned Wrap Status ["
							+ wrapStatus + "]";
					PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), errorMessage, logger, Level.ERROR, context.getSessionState());
					throw new Exception(errorMessage);
				}
				return wrapStatus == 1;
			}
		}
		return false;
	}
	
	/**
	 * An error state is produced only for "get" without confirmation, which is the exception path.
	 * For example "poll" with false, or "get" with true, both yield the success state.
	 */
	private OperationResult<PublishMetadata> getResponse(String nextCallType, Boolean confirmation, String errorMsg) {
        OperationResult<PublishMetadata> response = new OperationResult<PublishMetadata>();
        response.setNextStepType(nextCallType);
        response.setPayload(context.getPublishMetadata());
        if (!confirmation && nextCallType.equals("get")) {
			OperationResultState state = APIHelper.getErrorState(String.format("Failed to publish Mobile Clients of this app. %s [ Tracking id - %s ]", errorMsg, HttpUtil.getRequestId()));
			state.setIgnoreFailure(true);
			response.setOperationResultState(state);
		} else {
			response.setOperationResultState(APIHelper.getSuccessState("Wrap Status request done successfully"));
		}
        return response;
	}

	
	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to check whether the Binary for " + this.platformName + " platform is wrapped";
	}

	@Override
	public String getSuccessMessage() {
		return "";
	}

	/**
	 * Returns true regardless of the arguments and makes no lock calls.
	 */
	@Override
	public boolean checkAndUpdateLock(Boolean publishConfirmed, Boolean releaseLock, Boolean isSuccess)
			throws ClientProtocolException, IllegalStateException, IOException {
		return true;
	}

}

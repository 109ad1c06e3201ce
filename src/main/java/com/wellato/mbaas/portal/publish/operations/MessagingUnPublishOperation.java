/*
 * Unpublishes an app's Engagement (messaging) service on a remote messaging server and reports the
 * outcome as an OperationResult. When the context lists no messaging services, execute may send a
 * DELETE whose failure is tolerated, then reports success. Otherwise it POSTs to the unpublish
 * endpoint and sorts any failure through isIgnorableUnpublishError. For unpublish requests it then
 * DELETEs the application through deleteMessaging, and finally dissociates the "Messaging"
 * service. execute fills the appInstanceId, sessionState and projectId fields that the private
 * helpers read, so those helpers only work after execute has started. Exceptions thrown inside the
 * main flow are logged and become an internal-error result rather than propagating.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 
 * This operation unpublishes the messaging push notification service. 
 *
 */
public class MessagingUnPublishOperation extends AbstractOperation<PublishMetadata> {
	
	private static Logger logger = Logger
			.getLogger(MessagingUnPublishOperation.class);

	//Kony messaging service error messages
	protected static final String InvalidAppId = "Invalid AppID provided or no application found with provided AppID";
	protected static final String AppNotFound = "Application not found for publishing/unpublishing";

	/**
	 * Per-execution state, copied from the context at the start of execute and read by the helper
	 * methods for logging and authorization headers.
	 */
	private String appInstanceId;
	private SessionState sessionState;
	private String projectId;

	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
	private PublishHelper publishHelper = new PublishHelper();
	
	public MessagingUnPublishOperation(PublishOperationContext context) {
		super(context);
	}

	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {
		
		String publishId = context.getPublishOperationId();
		String messagingUrl = context.getMessagingUrl();

		OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();

		appInstanceId = context.getAppInstanceId();
		sessionState = context.getSessionState();
		projectId = context.getProjectId();
		
		try {
			
			HttpResponse response;
			// If the context returns null here, isEmpty throws NullPointerException, which the
			// catch below turns into an error result.
			ArrayList<String> servicesTodelete = context.getMessagingServices();
			// get a list of associations to delete in AppID
			if (servicesTodelete.isEmpty()) {
				// The cleanup DELETE is sent only on an unpublish request with a non-empty
				// messaging URL.
				if (context.isUnpublish() && !StringUtils.isEmpty(messagingUrl)) {
					String requestUrl = messagingUrl + "/api/v1/applications/" + appInstanceId;
	
					// With ignoreFailure set to true, a failed DELETE is only logged at INFO. Its
					// returned error result is discarded, so this branch still reports success.
					deleteMessaging(requestUrl,true);
				}

				result.setOperationResultState(APIHelper.getSuccessState("Engagement Services not part of the app, not deleting."));
				result.setPayload(PublishHelper.getMetadata(false));
				return result;
			} else {

				// Becomes true when the unpublish failure means the app is likely already deleted.
				// The DELETE is then skipped, but dissociation still runs.
				boolean skipDelete = false;
				String requestUrl = messagingUrl + "/api/v1/applications/" + appInstanceId
						+ "/unpublish";
				
				response = unpublishMessaging(requestUrl);
				
				//get status code
				int statusCode = response.getStatusLine().getStatusCode();			
				// The body is read before the status check so that it is available for the error
				// detail on failure.
				String responseMessage = RestUtil.getContentAsStringSafe(response);

				// Only 200 and 201 count as success. A 204, for example, goes down the error path.
				if (statusCode!=200 && statusCode!=201)
				{
					String errorDetails = publishHelper.getDetailedErrorEx(responseMessage);
					// An ignorable failure falls through to dissociation instead of returning an
					// error.
					if (!isIgnorableUnpublishError(requestUrl, statusCode, errorDetails)) {

						// A 400 reports the server's detailed message. Any other status gets a
						// generic message, for example "POST call to <url> failed with 500.".
						if (statusCode == 400) {//bad request
							String errorMessage = publishHelper.getDetailedErrorEx(responseMessage);
							result.setOperationResultState(APIHelper.getErrorState(String.format("Failed to unpublish Engagement Services for this app. %s [ Tracking id - %s ]",
									errorMessage, HttpUtil.getRequestId())));
	
							return result;
						} else { // any other error
							String errorMessage = "Failed to unpublish Engagement Services. POST call to "
									+ requestUrl
									+ " failed with "
									+ statusCode + ".";
							result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]",
									errorMessage, HttpUtil.getRequestId())));
							return result;
						}
					} else {
						skipDelete = true;
					}
				}
				
				// The DELETE is sent only for unpublish requests, and never when the unpublish
				// failure showed the app is already gone.
				if (context.isUnpublish() && !skipDelete) {
					requestUrl = messagingUrl + "/api/v1/applications/"
							+ appInstanceId;

					// deleteMessaging returns null on success. A non-null result is its error
					// result and is returned as is, so the service is not dissociated in that
					// case.
					OperationResult<PublishMetadata> errorResult = deleteMessaging(requestUrl,false);
					if (errorResult != null) {
						return errorResult;
					}
				}

				// The app instance id is passed for both id arguments.
				authAPIHelper.dissociateService("Messaging",
						sessionState, appInstanceId, appInstanceId);
				result.setOperationResultState(APIHelper.getSuccessState("Engagement Services unpublished successfully."));
				result.setPayload(PublishHelper.getMetadata(false));
				return result;
			}
		} catch (Exception e) {
			PortalLoggerUtil
			.log(publishId,
					projectId,
					"Engagement Services unpublish for App  [" + appInstanceId
							+ "] failed", logger, Level.ERROR, sessionState, e);
			String errorMessage = "Failed to delete Engagement Services - " + e.getMessage();
			result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]",
					errorMessage, HttpUtil.getRequestId())));
			
			return result;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {
		// No compensating action is taken. Callers get null.
		return null;
	}

	@Override
	public String getErrorMessage() {		
		return "Failed to unpublish Engagement Services for the application";
	}

	/**
	 * Sends a POST with an empty JSON object body and the session's claims token as the
	 * authorization header. It returns the raw response so the caller can interpret the status.
	 */
	private HttpResponse unpublishMessaging(String requestUrl)
			throws ClientProtocolException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(requestUrl);
		postRequest.setHeader("X-Kony-Authorization",
				sessionState.getClaimsToken());
		postRequest.setHeader("Content-Type",
				"application/json");
		postRequest.setEntity(new StringEntity("{}",  ContentType.APPLICATION_JSON));
		HttpResponse response = RestUtil.httpExecute(client, postRequest, null, sessionState);		
		return response;
	}

	
	/**
	 * Determines whether error is ignorable when unpublishing AppID
	 * 
	 * @param requestUrl
	 * @param status
	 * @param errorDetails
	 * @return
	 */
	private boolean isIgnorableUnpublishError(String requestUrl, int status,
			String errorDetails) {
		// Precondition: this must only be called for a non-success status. Spring's Assert.isTrue
		// throws IllegalArgumentException otherwise.
		Assert.isTrue(status != 200 && status != 201,
				"isIgnorableError called for success case");
		
		// All three conditions must hold. For example, a 404 carrying the same text is still not
		// ignorable, and neither is a 400 with any other detail.
		if (status == 400
				&& !StringUtils.isEmpty(errorDetails)
				&& (InvalidAppId.equals(errorDetails) || AppNotFound
						.equals(errorDetails))) {
			
			PortalLoggerUtil
					.log(context.getPublishOperationId(),
							projectId,
							"Engagement Services for App  [" + appInstanceId
									+ "] may have been already deleted. POST call to "
									+ requestUrl + " failed with " + status
									+ ". " + errorDetails, logger, Level.WARN, sessionState);
			// Logged at WARN because the caller continues as if the unpublish succeeded.
			return true;
		}
		
		PortalLoggerUtil.log(context.getPublishOperationId(),
				projectId, 
				"Unpublishing Engagement Services. POST call to " + requestUrl
				+ " failed with " + status + ". " + errorDetails, logger, Level.ERROR, sessionState);
		// Logged at ERROR above, and the caller turns this into an error result.
		return false;
	}

	/**
	 * Returns null when the DELETE gets a 200 or 201, and otherwise an error result with a null
	 * payload. ignoreFailure only lowers the log level to INFO and does not change what is
	 * returned.
	 */
	private OperationResult<PublishMetadata> deleteMessaging(String requestUrl, boolean ignoreFailure)
			throws ClientProtocolException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpDelete deleteRequest = new HttpDelete(requestUrl);
		deleteRequest.setHeader("X-Kony-Authorization",
				sessionState.getClaimsToken());
		deleteRequest.setHeader("Content-Type",
				"application/json");

		HttpResponse response = RestUtil.httpExecute(client, deleteRequest, null , sessionState);

		int statusCode = response.getStatusLine().getStatusCode();
		
		if (statusCode != 200 && statusCode != 201) {
			//failed to delete the app. Clean up
			String message = RestUtil.getContentAsStringSafe(response);

			PortalLoggerUtil.log(
					context.getPublishOperationId(),
					projectId,
					"Deleting Engagement Services. DELETE call to " + requestUrl + " failed with " + statusCode + ". " + message,
					logger, ignoreFailure? Level.INFO: Level.ERROR, sessionState);

			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
			result.setPayload(null);

			// A 400 reports the server's detailed error text. Any other status reports the URL and
			// status code as an internal error.
			if (statusCode == 400) {

				String errorMessage = PublishHelper.getDetailedError(message);
				result.setOperationResultState(APIHelper.getErrorState(String.format("Failed to delete Engagement Services for this app. %s [ Tracking id - %s ]",
						errorMessage, HttpUtil.getRequestId())));

			} else {
				String errorMessage = "Failed to delete Engagement Services. DELETE call to "
						+ requestUrl
						+ " failed with "
						+ statusCode
						+ ".";

				result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]",
						errorMessage, HttpUtil.getRequestId())));
			}
			return result;
		}
		return null;		
	}
	
	@Override
	public String getSuccessMessage() {
		return "Engagement Services unpublished";
	}
	
}

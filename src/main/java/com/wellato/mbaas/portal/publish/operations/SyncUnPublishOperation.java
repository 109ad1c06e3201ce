/*
 * Removes an app's Sync service from the sync console as one step of a publish or unpublish run,
 * reading everything it needs from the shared PublishOperationContext. execute returns success
 * early when there is no sync service, or on a republish where sync is still configured in the
 * workspace. Otherwise it checks that the sync feature is publishable and sends an HTTP DELETE to
 * the sync console. Then it clears old interceptor jars, dissociates the service and returns the
 * context's publish metadata; failures become error states carrying a tracking id. The projectId
 * field is set by execute and read by handleOldProvisionedJars, so execute must run first.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SyncUnPublishOperation extends AbstractOperation<PublishMetadata>{
	
		private static final Logger logger = Logger.getLogger(SyncUnPublishOperation.class);
		private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
		private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
		private WaasAPIHelper waasAPIHelper = new WaasAPIHelper(); 
		/**
		 * Assigned at the start of execute and read by handleOldProvisionedJars; it holds no value
		 * before execute runs.
		 */
		private String projectId;
		
		
		public SyncUnPublishOperation(PublishOperationContext context) {
			super(context);
		}

		@Override
		public OperationResult<PublishMetadata> execute() throws Exception {
			String accountsToken = context.getSessionState().getClaimsToken();
			String publishId = context.getPublishOperationId();
			
			
			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
			SessionState sessionState = context.getSessionState();
			String environmentGuid = context.getEnvironmentGuid();
			String url = null;
			projectId = context.getProjectId();
			
			
			try {
				JSONObject syncService = context.getSyncService();
				OperationResultState state;
				// With no sync service there is nothing to delete, so the unchanged metadata is
				// returned as success and no jars are touched.
				if(syncService == null) {
					state = APIHelper.getSuccessState("No published Sync Service to unpublish under this app");
					result.setPayload(context.getPublishMetadata());
					result.setOperationResultState(state);
					return result;
				}
				// The service config is stored as a JSON string inside the service object; a
				// missing key throws and ends in the generic catch as an internal error.
				JSONObject syncServiceConfig = new JSONObject(syncService.getString("serviceconfig"));
				// Only a non-unpublish run with sync still configured in the workspace counts as a
				// republish: the remote sync app is kept, but old jars are still cleaned up so the
				// payload records it.
				if(!context.isUnpublish() && waasAPIHelper.isSyncConfiguredInWorkspace(context.getHttpSession(),
																					  context.getProjectId())) {
					//this is a republish flow
					//we need not remove sync workspace. 
					
					
					handleOldProvisionedJars(syncServiceConfig);
					
					state = APIHelper.getSuccessState("No need to unpublish as it is a republish flow");
					result.setPayload(context.getPublishMetadata());
					result.setOperationResultState(state);
					return result;
				}
				
				
				// check if sync is publishable or not.
				boolean isFeaturePublishable = accountsAPIHelper.isFeaturePublishable(projectId, "sync", publishId, sessionState, environmentGuid);
				// The 406 code and message are handed to the shared custom-exception handler, so
				// this failure is reported like the caught CustomException below.
				if(!isFeaturePublishable) {
					String failureMessage = "Sync Feature is not ready";
					return accountsAPIHelper.handleCustomException(new CustomException(failureMessage, 406), "sync", failureMessage, context);
				}
				String syncAppId = syncService.getString("name");
				
				// The service name is the sync console's application id; a base URL B and name a1
				// give B/syncconsole/api/v1/applications/a1.
				url = context.getSyncUrl() + "/syncconsole/api/v1/applications/"+syncAppId;
				
				HttpDelete httpRequest = new HttpDelete(url);
				httpRequest.addHeader("Content-Type", "application/json");
				httpRequest.addHeader("X-Kony-Authorization", accountsToken);
	
				HttpContext httpContext = new BasicHttpContext();
	    		DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest,httpContext, sessionState);
				int httpStatus = httpResponse.getStatusLine().getStatusCode();
				String response = RestUtil.getContentAsStringSafe(httpResponse);
				// Both statuses are expected to carry a JSON body with status and message fields;
				// a non-JSON body throws and falls to the generic catch.
				if (httpStatus == 200 || httpStatus == 404) { // 200 on success and 404 if already deleted
					JSONObject resObj = new JSONObject(response);
					String status = resObj.getString("status");
					// On 200 only a body status of "SUCCESS" counts as deleted; a 404 is logged as
					// a warning and cleanup continues, so repeating an unpublish still succeeds.
					if(httpStatus ==200) {
						if(!status.equals("SUCCESS")) {
							PortalLoggerUtil.log(publishId,  context.getProjectId(), "execute: Status of unpublish for "+url+" is "+status+" .Mesage - "+resObj.getString("message"), logger, Level.ERROR, sessionState);
							String errorMessage = "Failed to delete Sync Service. DELETE on "+url+" returned a status of "+status+".";
							result.setOperationResultState(
									APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())) );
							return result;
						}
					} else {
						PortalLoggerUtil.log(publishId,  context.getProjectId(), "execute: Status of unpublish for "+url+" is "+status+ " Message - "+resObj.getString("message")+
								"This probably indicates we are trying to delete an unpublished sync service."
								+"Ignoring this and continuing", logger, Level.WARN, sessionState);
					}
	
					
					
					// Cleanup runs only after the remote delete; if either call throws, control
					// goes to a catch block and an error is reported even though the sync app is
					// already gone.
					handleOldProvisionedJars(syncServiceConfig);
					authAPIHelper.dissociateService("Sync", context.getSessionState(), projectId, context.getAppInstanceId());
					state = APIHelper.getSuccessState(resObj.getString("message"));
					result.setOperationResultState(state);
					result.setPayload(context.getPublishMetadata());
					return result;
	
				} 
				
				PortalLoggerUtil.log(publishId,  context.getProjectId(), "execute: Delete call to "+url+" failed with "+httpStatus+". "+response, logger, Level.ERROR, sessionState);
				OperationResultState errState;
				// A 400 gets a detailed message extracted from the response body; any other
				// status, such as 500, gets a generic message naming the URL and status.
				if (httpStatus == 400) {
					String errorMessage = PublishHelper.getDetailedError(response);
					errState = APIHelper.getErrorState(String.format("Failed to unpublish Sync Service for this app. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()));
					result.setOperationResultState(errState);				
					return result;
					
				}
				String errorMessage = "Failed to delete Sync Service. DELETE on "+url+" failed with "+httpStatus+".";
				errState = APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()));
				result.setOperationResultState(errState);				
				return result;
	
			}
			catch (CustomException e) {
				PortalLoggerUtil.log(context.getPublishOperationId(),  context.getProjectId(), "execute: Failed to unpublish dependent jars of sync service", logger, Level.ERROR, context.getSessionState(), e);
				String failureMessage = "Failed to delete Sync Service - "+e.getMessage();
				return accountsAPIHelper.handleCustomException(e, "sync", failureMessage, context);
			}
			catch (Exception e) {
				PortalLoggerUtil.log(publishId,  context.getProjectId(), "execute: Unpublish failed for "+url+". Exception - ", logger, Level.ERROR, sessionState, e);
				String errorMessage = "Failed to delete Sync Service - "+e.getMessage();
				result.setOperationResultState(
						APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())) );
				return result;
			}
		}

		@Override
		public OperationResult<PublishMetadata> rollback() throws Exception {
			// Returns null; no compensating action is taken.
			return null;
		}

		@Override
		public String getErrorMessage() {
			return "Failed to unpublish Sync Service for the application";
		}

		@Override
		public String getSuccessMessage() {
			return "Sync Services unpublished";
		}
		
		private void handleOldProvisionedJars(JSONObject syncServiceConfig) throws ClientProtocolException, CustomException, IOException {
			
			// A missing or null isJarPublished flag is treated as true, so only an explicit false
			// skips the jar unpublish.
			if(syncServiceConfig.isNull("isJarPublished") || syncServiceConfig.getBoolean("isJarPublished")) { // has old jars provisioned ,take care of unpublishing them as well
				accountsAPIHelper.unPublishSyncConflictInterceptorJars(projectId, context.getSessionState(), context.getEnvironmentGuid());
				// After the jars are removed, the sync operation recorded in the context's
				// metadata is replaced, so the returned payload reflects the cleanup.
				OperationInfo operation = new OperationInfo(null, false);
				context.getPublishMetadata().setSyncOperation(operation);
			}
		}
	}

/*
 * Removes the app's published authorization resources for its Integration, ObjectService, Sync and
 * Messaging services in one bulk request. execute asks getbulkDeletePayload for the payload. That
 * method calls getResourcesToDelete for each service type, which in turn calls
 * buildResourceToDelete for each service. The payload is sent as a POST with a DELETE method
 * override to the bulk import URL. A null payload gives a failure, an empty one gives a successful
 * skip, and only HTTP 200 is counted as success.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.entity.AppBulkDeleteResource;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.UnpublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.springframework.http.HttpMethod;

public class ServiceResourceDeleteOperation extends AbstractOperation<PublishMetadata> {

	private static Logger logger = Logger.getLogger(ServiceResourceDeleteOperation.class);

	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
	private UnpublishHelper unpublishHelper = new UnpublishHelper();

	public ServiceResourceDeleteOperation(PublishOperationContext context) {
		super(context);
	}

	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {

		String publishId = context.getPublishOperationId();
		SessionState sessionState = context.getSessionState();
		String appBaseId = context.getProjectId();

		OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
		// The payload is null only when buildAppResourcesToDelete never returned, because
		// getbulkDeletePayload logs and skips each failing service type; that case is reported as
		// a failure, unlike an empty payload.
		AppBulkDeleteResource bulkDeleteResource = getbulkDeletePayload();

		if(bulkDeleteResource == null) {
			PortalLoggerUtil.log(publishId, context.getProjectId(), "Service Resource Delete Resource is NULL !", logger,
					Level.ERROR, sessionState);
			result.setPayload(null);
			String errorMessage = "Failed to query app resources from workspace.";
			result.setOperationResultState(new OperationResultState(false, "Failure",
					String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
			return result;
		}    

		// An empty payload means no service type yielded resource ids, so the step reports a
		// successful skip and passes the metadata on unchanged.
		if (AppBulkDeleteResource.isEmpty(bulkDeleteResource)) {
			result.setOperationResultState(new OperationResultState(true, "Skipping",
					"Nothing to delete", null));
			result.setPayload(context.getPublishMetadata());
			return result;
		}

		DefaultHttpClient client = new DefaultHttpClient();
		String requestUrl = AuthAPIHelper.getBulkImportUrl(context.getSessionState());

		HttpPost postRequest = new HttpPost(requestUrl);

		postRequest.setHeader("Authorization", sessionState.getClaimsToken());
		// The request is sent as a POST carrying X-HTTP-Method-Override DELETE, so the receiving
		// service treats the JSON body as a list of resources to delete.
		postRequest.setHeader("X-HTTP-Method-Override", HttpMethod.DELETE.toString());
		postRequest.setHeader("Content-Type", "application/json");
		postRequest.setEntity(
				new StringEntity(bulkDeleteResource.toString(), ContentType.APPLICATION_JSON));
		HttpResponse postResponse = RestUtil.httpExecute(client, postRequest, null, sessionState);
		int statusCode = postResponse.getStatusLine().getStatusCode();

		// Only 200 counts as success; any other code, including other 2xx codes, gives a failure
		// result with a null payload, and the response body is logged.
		if (statusCode == 200) {
			result.setOperationResultState(new OperationResultState(true, "Success",
					"Application deleted successfully", null));
			result.setPayload(context.getPublishMetadata());
		} else {
			PortalLoggerUtil.log(publishId, appBaseId,
					"Application Bulk Import DELETE failed."
					+ " Auth Service returned HTTP Status [" + statusCode + "]"
					+ ", " + RestUtil.getContentAsStringSafe(postResponse),
					logger, Level.ERROR, sessionState);
			result.setPayload(null);
			String errorMessage = "Failed to delete app resources. DELETE to " + requestUrl
					+ " failed with " + statusCode + ".";
			result.setOperationResultState(new OperationResultState(false, "Failure",
					String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
		}

		return result;
	}

	/**
	 * Walks the four service types in a fixed order and adds each type's non-empty id list to
	 * resourceMap under the environment's namespace id for that type. buildAppResourcesToDelete is
	 * called after every type with the whole map so far, so the returned value comes from the last
	 * call that succeeded; when one type throws, the error is logged, the loop moves on and the
	 * earlier payload is kept.
	 */
	private AppBulkDeleteResource getbulkDeletePayload() {
		String publishId = context.getPublishOperationId();
		Map<String, List<String>> resourceMap = new HashMap<>();
		String[] serviceTypes = { "Integration",
				"ObjectService",
				"Sync",
				"Messaging"};

				AppBulkDeleteResource appResourceDeleteResource = null;

				for (String serviceType : serviceTypes) {
					try {

						List<String> resourceIds = getResourcesToDelete(serviceType);
						if (resourceIds != null && resourceIds.size() > 0) {
							// Types with no resources get no map entry, and the namespace lookup
							// is skipped for them.
							String resNsId = authAPIHelper.getResourceNsId(context.getEnvironmentName(), serviceType);
							resourceMap.put(resNsId, resourceIds);
						}

						appResourceDeleteResource = unpublishHelper.buildAppResourcesToDelete(context.getSessionState(), 
								context.getEnvironmentGuid(),
								context.getProjectId(),
								resourceMap);
					} catch (Exception e) {
						PortalLoggerUtil.log(publishId, context.getProjectId(),
								"Exception occurred while creating bulk import resource delete payload", logger,
								Level.ERROR, context.getSessionState(), e);
					}

				}

				return appResourceDeleteResource;
	}

	/**
	 * Collects the resource ids of every service of one type that is due for removal; for
	 * version-enabled types only the part of the name before the version qualifier is used. Null
	 * ids are dropped. Any exception is caught and logged, and the ids gathered so far are
	 * returned, so the declared checked exceptions never leave this method.
	 */
	private List<String> getResourcesToDelete(String serviceType)
			throws ClientProtocolException, IOException, JSONException, CustomException {
		String publishId = context.getPublishOperationId();
		List<String> resources = new ArrayList<String>();
		String serviceName = null;

		try {
			List<String> services = authAPIHelper.getServicesToDelete(context, serviceType);
			for (String service : services) {
				serviceName = ServicesHelper.isVersionEnabledService(serviceType)
						? ServicesHelper.splitVersionQualifiedName(service)[0] : service;
						ArrayList<String> resourceIds = buildResourceToDelete(serviceName, serviceType);
						for (String resourceId : resourceIds) {
							if (resourceId != null) {
								resources.add(resourceId);
							}
						}
			}

		} catch (Exception e ) {
			PortalLoggerUtil.log(publishId, context.getProjectId(),
					"Unable to fetch services to delete for type [" + serviceType + "]", logger,
					Level.ERROR, context.getSessionState(), e);

		}
		return resources;
	}

	/**
	 * Maps one service to its resource ids, matching the type without regard to case: Integration,
	 * ObjectService and Messaging each give two ids (flag false, then true), and Sync gives four
	 * (download false and true, then upload false and true). Any other type gives an empty list.
	 */
	private ArrayList<String> buildResourceToDelete(String serviceName, String serviceType) throws UnsupportedEncodingException {
		ArrayList<String> resourceIds = new ArrayList<String>();
		if (serviceType.equalsIgnoreCase("Integration") ||
				serviceType.equalsIgnoreCase("ObjectService")) {

			String resourceId = authAPIHelper.buildIntegrationServiceResource(serviceName, false);
			resourceIds.add(resourceId);

			resourceId = authAPIHelper.buildIntegrationServiceResource(serviceName, true);
			resourceIds.add(resourceId);
		} else if (serviceType.equalsIgnoreCase("Messaging")) {
			String resourceId = authAPIHelper.buildMessagingServiceResource(serviceName, false);
			resourceIds.add(resourceId);

			resourceId = authAPIHelper.buildMessagingServiceResource(serviceName, true);
			resourceIds.add(resourceId);

		} else if (serviceType.equalsIgnoreCase("Sync")) {
			String resourceId = authAPIHelper.buildSyncServiceDownloadResource(serviceName, false);
			resourceIds.add(resourceId);

			resourceId = authAPIHelper.buildSyncServiceDownloadResource(serviceName, true);
			resourceIds.add(resourceId);

			resourceId = authAPIHelper.buildSyncServiceUploadResource(serviceName, false);
			resourceIds.add(resourceId);

			resourceId = authAPIHelper.buildSyncServiceUploadResource(serviceName, true);
			resourceIds.add(resourceId);
		}

		return resourceIds;
	}

	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to unpublish resources of the app";
	}

	@Override
	public String getSuccessMessage() {
		return "Application Resources unpublished";
	}
}

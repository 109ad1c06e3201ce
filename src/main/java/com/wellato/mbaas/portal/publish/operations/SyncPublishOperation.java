/*
 * Publishes the app's sync configuration to the sync console and links the resulting application
 * to the app. execute fetches the config bytes; an empty config ends in success with "Sync not
 * configured". Otherwise it checks that the sync feature can be published and adds the app key and
 * secret to every identity provider. publishSyncXml then uploads the config as multipart. On a
 * SUCCESS status it reads the same stream again to find referenced services, uploads their jars as
 * one zip, associates Sync with the returned application id and records the sync operation in the
 * shared publish metadata. Failures are returned as results carrying a tracking id, not thrown.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.helper.SyncConfigurationHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;
import com.wellato.sync.syncconfig.IdentityProvider;
import com.wellato.sync.syncconfig.Param;
import com.wellato.sync.syncconfig.ParamSourceType;
import com.wellato.sync.syncconfig.SyncConfiguration;
import com.wellato.sync.syncconfig.SyncScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SyncPublishOperation extends AbstractOperation<PublishMetadata> {

	private static final Logger logger = Logger.getLogger(SyncPublishOperation.class);
	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
	private SyncConfigurationHelper syncConfigurationHelper = new SyncConfigurationHelper();
	/**
	 * Multipart field name for the context's sync backup flag, sent as the text true or false.
	 */
	private static final String IS_SYNC_BACKUP_KEY = "isKeepHistory";
	/**
	 * Names of the constant params that handleOauth2PersistentSyncConfig adds to each identity
	 * provider.
	 */
	protected static final String APP_KEY = "app_key";
	protected static final String APP_SECRET = "app_secret";

	public SyncPublishOperation(PublishOperationContext context) {
		super(context);
	}

	@Override
	public OperationResult<PublishMetadata> execute() {
		String publishId = context.getPublishOperationId();
		OperationResultState state = new OperationResultState();
		String projectId = context.getProjectId();
		SessionState sessionState = context.getSessionState();
		String environmentGuid = context.getEnvironmentGuid();
		InputStream inputStream = null;
		try {
			byte[] content = waasAPIHelper.getSyncConfig(context.getHttpSession(), projectId, true);

			if (content == null || content.length == 0) {
				// Sync not configured for the app
				state.setSuccess(true);
				state.setHeading("Success");
				state.setDetailedMessage("Sync not configured");

				return new OperationResult<PublishMetadata>(context.getPublishMetadata(), state);
			}
			boolean isFeaturePublishable = accountsAPIHelper.isFeaturePublishable(projectId,
					"sync", publishId, sessionState, environmentGuid);
			// When sync is not publishable, a CustomException with code 406 goes to
			// handleCustomException, which builds the returned result.
			if(!isFeaturePublishable) {
				String failureMessage = "Sync Feature is not ready";
				return accountsAPIHelper.handleCustomException(
						new CustomException(failureMessage, 406),
						"sync", failureMessage, context);
			} 
			// This must run before the stream is built, so that both the upload and the later jar
			// lookup read the rewritten config.
			content = handleOauth2PersistentSyncConfig(content);
			// A ByteArrayInputStream is needed because publishSyncXml rewinds it with reset to
			// read the same bytes a second time.
			inputStream = new ByteArrayInputStream(content);

			String url = context.getSyncUrl() + "/syncconsole/api/v1/applications";
			return publishSyncXml(inputStream, url);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, context.getProjectId(),
					"Failed to publish Sync Service. Exception : ", logger,
					Level.ERROR, context.getSessionState(), e);
			String errorMessage = "Failed to publish Sync Service - "
					+ e.getMessage();
			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(null, APIHelper
					.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]",
							 errorMessage, HttpUtil.getRequestId())));
			return result;
		}
	}

	@Override
	public OperationResult<PublishMetadata> rollback() {
		return null;
	}

	/**
	 * Posts the config as multipart field fileData, named by the project id, together with the
	 * backup flag and the claims token. A non-200 status gives an error result. A 200 with status
	 * SUCCESS publishes the jars, associates the service and updates the metadata. A 200 with any
	 * other status gives an error naming that status.
	 */
	private OperationResult<PublishMetadata> publishSyncXml(InputStream inputStream, String url) {
		String publishId = context.getPublishOperationId();
		OperationResultState state = new OperationResultState();
		String errMsg;
		String applicationId = null;
		String response = null;

		HttpClient client = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(url);
		MultipartEntity multiPartEntity = new MultipartEntity();
		try {
			ContentBody contentBody = new InputStreamBody(inputStream, context.getProjectId());
			multiPartEntity.addPart("fileData", contentBody);
			multiPartEntity.addPart(IS_SYNC_BACKUP_KEY, new StringBody(String.valueOf(context.isSyncBackup())));
			postRequest.setEntity(multiPartEntity);
		} catch (IOException e1) {
			PortalLoggerUtil.log(publishId, context.getProjectId(),
					"Failed to publish Sync Service. Exception : ", logger,
					Level.ERROR, context.getSessionState(), e1);
			state.setSuccess(false);
			state.setHeading("Error");
			String errorMessage = "Failed to read Sync Service from workspace - "
					+ e1.getMessage();
			state.setDetailedMessage(String.format("Internal Error. %s [ Tracking id - %s ]",
					errorMessage, HttpUtil.getRequestId()));
			return new OperationResult<PublishMetadata>(null, state);
		}

		try {
			postRequest.setHeader("X-Kony-Authorization", context.getSessionState().getClaimsToken());
			postRequest.setHeader("Accept", "application/json");
			HttpResponse httpResponse = RestUtil.httpExecute(client, postRequest, null, context.getSessionState());

			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			try {
				// The body is read on its own so that a read failure is only logged; response then
				// stays null.
				response = RestUtil.getContentAsStringSafe(httpResponse);
			} catch (Exception e) {
				PortalLoggerUtil.log(publishId, context.getProjectId(),
						"publishSyncXml: Reading from response stream caused unhandled exception", logger, Level.ERROR,
						context.getSessionState(), e);
			}
			if (httpStatus != 200) {
				PortalLoggerUtil.log(publishId, context.getProjectId(),
						"publishSyncXml: Post call to " + url + " failed with "
						+ httpStatus + ". Message - " + response, logger,
						Level.ERROR, context.getSessionState());
				state.setSuccess(false);
				state.setHeading("Error");
				// For 400, the message comes from the response body through getDetailedError;
				// other codes get a generic message with the URL and status.
				if (httpStatus == 400) {
					String errorMessage = PublishHelper.getDetailedError(response);
					state.setDetailedMessage(String.format("Failed to publish Sync Service for this app. %s [ Tracking id - %s ]",
							errorMessage, HttpUtil.getRequestId()));
				} else {
					String errorMessage = "Failed to publish Sync Service. POST to "
							+ url + " failed with " + httpStatus + ".";
					state.setDetailedMessage(String.format("Internal Error. %s [ Tracking id - %s ]",
							 errorMessage, HttpUtil.getRequestId()));
				}
				return new OperationResult<PublishMetadata>(null, state);
			}
			final JSONObject resObj = new JSONObject(response);
			final String status = resObj.getString("status");
			if (status.equals("SUCCESS")) {
				applicationId = resObj.getString("applicationId");
				// The multipart upload has read the stream to its end; reset returns a
				// ByteArrayInputStream to its mark, which is the start here because mark is never
				// called, so publishJars reads the full config again.
				inputStream.reset();
				boolean isJarPublished = publishJars(inputStream);
				final JSONObject syncServiceConfig = new JSONObject();
				// The flag records whether any jars were uploaded and is stored as the service
				// config when Sync is associated with the returned application id.
				syncServiceConfig.put("isJarPublished", isJarPublished);
				authAPIHelper.associateService(context, "Sync", applicationId,
						syncServiceConfig.toString());
				state.setSuccess(true);
				state.setHeading("Success");
				state.setDetailedMessage("Sync Service added successfully");
				OperationInfo operation = new OperationInfo(null, true);
				context.getPublishMetadata().setSyncOperation(operation);
				return new OperationResult<PublishMetadata>(context.getPublishMetadata(), state);
			}
			errMsg = resObj.getString("message");
			PortalLoggerUtil.log(publishId, context.getProjectId(),
					"Failed to publish Sync Service [" + errMsg + "]", logger, Level.ERROR,
					context.getSessionState());
			state.setHeading("Error");
			state.setSuccess(false);
			String errorMessage = "Failed to publish Sync Service. POST to " + url
					+ " returned a status of " + status + ".";
			state.setDetailedMessage(String.format("Internal Error. %s [ Tracking id - %s ]",
					 errorMessage, HttpUtil.getRequestId()));
			return new OperationResult<PublishMetadata>(null, state);
		} catch (CustomException e) {
			PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(),
					"execute: Failed to publish dependent jars of sync service", logger, Level.ERROR, context.getSessionState(),
					e);
			String failureMessage = "Failed to publish Sync Service - "
					+ e.getMessage();
			return accountsAPIHelper.handleCustomException(e, "sync", failureMessage, context);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, context.getProjectId(),
					"Failed to publish Sync Service ", logger,
					Level.ERROR, context.getSessionState(), e);
			state.setSuccess(false);
			state.setHeading("Error");
			String errorMessage = "Failed to publish Sync Service - "
					+ e.getMessage();
			state.setDetailedMessage(String.format("Internal Error. %s [ Tracking id - %s ]",
					 errorMessage, HttpUtil.getRequestId()));
			return new OperationResult<PublishMetadata>(null, state);
		}
	}

	/**
	 * Gathers the jars linked to each service the sync config references, plus the project's own
	 * syncjar artifacts, keyed by artifact id so an id seen twice is stored once. If none are
	 * found it returns false and uploads nothing. Otherwise it fetches each jar's content, writes
	 * it as a zip entry under the jar's name and publishes the zip for the environment. Example:
	 * two services sharing artifact 7 plus one syncjar artifact 9 give a zip with two entries.
	 */
	private boolean publishJars(InputStream inputStream) throws Exception {
		final HashMap<Integer, JSONObject> referencedJarsInfo = new HashMap<>();
		final TreeSet<String> services = syncConfigurationHelper.getReferencedServices(inputStream,
				context.getHttpSession());
		for (String serviceId : services) {
			HashMap<Integer, JSONObject> jars = waasAPIHelper.getLinkedJarsByType(context.getHttpSession(), serviceId,
					"jar");
			referencedJarsInfo.putAll(jars);
		}

		// retrieve conflict interceptor sync jar
		HashMap<Integer, JSONObject> jars = waasAPIHelper.getLinkedJarsByType(context.getHttpSession(),
				context.getProjectId(), "syncjar");
		referencedJarsInfo.putAll(jars);

		if (referencedJarsInfo.isEmpty()) {
			return false;
		}

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final ZipOutputStream zos = new ZipOutputStream(bos);
		final Set<Integer> referencedJarIds = referencedJarsInfo.keySet();
		for (Integer artifactId : referencedJarIds) {
			final JSONObject jarMeta = referencedJarsInfo.get(artifactId);
			zos.putNextEntry(new ZipEntry(jarMeta.getString("name")));
			zos.write(waasAPIHelper.getJarContent(context.getHttpSession(), String.valueOf(artifactId)));
			zos.closeEntry();
		}
		// Closing the zip stream writes its central directory, and the bytes are taken only after
		// that, so the archive is complete.
		zos.close();
		accountsAPIHelper.publishSyncConflictInterceptorJars(context.getProjectId(),
				context.getSessionState(), context.getEnvironmentGuid(), bos.toByteArray());

		return true;
	}

	/**
	 * Deserializes the config and adds constant params app_key and app_secret, holding the app's
	 * key and secret, to every identity provider in every sync scope. The app config is fetched
	 * once, at the first provider. If no scope has a provider, the original bytes are returned as
	 * they are; otherwise the changed config is serialized again. Example: two scopes with one
	 * provider each cause one fetch and four added params.
	 */
	private byte[] handleOauth2PersistentSyncConfig(byte[] syncContent) throws CustomException {
		SyncConfiguration syncConfiguration = syncConfigurationHelper.deserializeEx(syncContent);

		List<SyncScope> syncScopes = syncConfiguration.getSyncScopes().getSyncScope();
		Appconfiguration appConfig = null;
		for (SyncScope syncScope : syncScopes) {
			List<IdentityProvider> identityProviders = syncScope.getIdentityProvider();
			for (IdentityProvider identityProvider : identityProviders) {
				
				if(appConfig == null) {
					appConfig = authAPIHelper.getAppConfig(context.getSessionState(),
							context.getEnvironmentGuid(),
							context.getProjectId());
				}
				
				Param appKeyParam = new Param();
				appKeyParam.setSource(ParamSourceType.CONSTANT);
				appKeyParam.setName(APP_KEY);
				appKeyParam.setSourceValue(appConfig.getAppkey());
				
				Param appSecretParam = new Param();
				appSecretParam.setSource(ParamSourceType.CONSTANT);
				appSecretParam.setName(APP_SECRET);
				appSecretParam.setSourceValue(appConfig.getAppsecret());
				
				List<Param> params = identityProvider.getParam();
				params.add(appKeyParam);
				params.add(appSecretParam);
			}
		}
		if(appConfig == null) {
			return syncContent;
		}
		return SyncConfigurationHelper.serialize(syncConfiguration, context.getHttpSession()).toByteArray();
		
	}

	@Override
	public String getErrorMessage() {
		return "Failed to publish Sync Service of the app";
	}

	@Override
	public String getSuccessMessage() {
		return "Sync Services published";
	}

}

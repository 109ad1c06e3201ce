/*
 * Publishes the current web client build. It fetches the client's binary metadata and bytes, then
 * publishes them as a custom application unless the environment is manual-publish. It records the
 * returned GUID in the shared publish metadata and associates a "Webapp" service named after the
 * binary's file name without its extension. The delete operation reads that recorded custom app
 * operation back to find what to unpublish. A CustomException is passed to
 * accountsAPIHelper.handleCustomException, and any other exception becomes an internal-error
 * result.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Publishes the (Mobile, EA) web client as a web application in Accounts MS
 */
public class MobileWebClientUploadOperation extends AbstractOperation<PublishMetadata> {
  private static final Logger logger = Logger.getLogger(MobileWebClientUploadOperation.class);

  private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
  private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
  private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();

  public MobileWebClientUploadOperation(PublishOperationContext context) {
    super(context);
  }

  @Override
  public OperationResult<PublishMetadata> execute() throws Exception {
    String publishId = context.getPublishOperationId();
    String environmentGuid = context.getEnvironmentGuid();
    String projectId = context.getProjectId();
    SessionState sessionState = context.getSessionState();
    HttpSession httpSession = context.getHttpSession();

    try {
      OperationResultState operationResultState = EMMAPIHelper.getSuccessResponse();

      // Publishing happens only when a web client publish is requested and the current asset is
      // not marked for deletion. Otherwise success is returned with unchanged metadata.
      boolean publishWebClient = context.isWebClientPublish() && !context.getClientPublishContext().getCurrentClientAssetInfo().isDelete();
      if (!publishWebClient) {
        return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
      }

      // get EMM Client binary metadata
      String version = context.getClientPublishContext().getCurrentClientAssetInfo().getVersion();
      String platformName = context.getClientPublishContext().getCurrentPlatformName();
      // The binary metadata is looked up by asset version and platform name. A null result becomes
      // an error result before any download.
      JSONObject clientInfo = waasAPIHelper.getEMMClientBinaryMetadata(sessionState, projectId, publishId, version, platformName);
      if (clientInfo == null) {
        operationResultState = EMMAPIHelper.getErrorResponse(publishId, "Failed to fetch Mobile Web Client Configuration");
        return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
      }

      String applicationName = clientInfo.getString("name");
      // Only the last extension is removed. "app.zip" becomes "app", and "app.v2.zip" becomes
      // "app.v2". The same stripped name is used for publishing and for the association.
      String applicationNameWithoutExtension = FilenameUtils.removeExtension(applicationName);
      // A missing "_links", "content" or "href" key throws JSONException, which the generic catch
      // turns into an internal-error result.
      String contentUrl = clientInfo.getJSONObject("_links").getJSONObject("content").getString("href");
      byte[] appBinary = waasAPIHelper.getClientBinaryBytes(sessionState, projectId, contentUrl);

      if (!context.isManualPublishEnvironment()) {
        // Publish the web application in Accounts MS
        String applicationGuid = accountsAPIHelper.publishCustomApplication(appBinary, applicationNameWithoutExtension, httpSession, environmentGuid, projectId);
        // A null GUID means the deploy failed. The method returns an error before any association
        // is made.
        if (applicationGuid == null) {
          operationResultState = EMMAPIHelper.getErrorResponse(publishId, "Failed to deploy Mobile Web Client Application");
          return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
        }
        // Stores the GUID in the context's metadata, which is the metadata returned on success.
        context.getPublishMetadata().setCustomAppPublishOperation(new OperationInfo(applicationGuid, false));
      }

      // Associate the service with Identity Service
      authAPIHelper.associateService(context, "Webapp", applicationNameWithoutExtension, "{}");

      return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
    } catch (CustomException e) {
      PortalLoggerUtil.log(
              context.getPublishOperationId(),
              context.getProjectId(),
              "execute: Failed to publish web clients. ",
              logger,
              Level.ERROR,
              context.getSessionState(),
              e);

      String failureMessage = "Failed to publish Mobile Web Client - " + e.getMessage();
      return accountsAPIHelper.handleCustomException(e, "server", failureMessage, context);
    } catch (Exception e) {
      PortalLoggerUtil.log(publishId,
              context.getProjectId(),
              "Failed to publish web client in environment - " + environmentGuid,
              logger,
              Level.ERROR,
              context.getSessionState(),
              e);

      // Generic failures get an internal-error message with the request tracking id. The payload
      // is a fresh PublishHelper.getMetadata(false) rather than the context's metadata.
      String errorMessage = "Failed to upload Custom Application - " + e.getMessage();
      OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(PublishHelper.getMetadata(false),
              new OperationResultState(false,
                      "Failure",
                      String.format("Internal Error. %s [ Tracking id - %s ]",
                              errorMessage, HttpUtil.getRequestId()),
                      null));
      return result;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public OperationResult<PublishMetadata> rollback() throws Exception {
    // A published application is not undone here. Callers get null.
    return null;
  }

  @Override
  public String getSuccessMessage() {
    return "Successfully uploaded Mobile Web Client";
  }

  @Override
  public String getErrorMessage() {
    return "Failed to upload Mobile Web Client";
  }
}

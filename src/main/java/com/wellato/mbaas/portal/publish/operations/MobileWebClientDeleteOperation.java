/*
 * Tears down a published web client. It unpublishes the custom application, except in
 * manual-publish environments, and dissociates every "Webapp" association from the app. execute
 * returns success with unchanged metadata when the app does not have exactly one "Webapp"
 * association. Outside an unpublish, it does the same when no client publish context exists. In
 * every other case it calls unpublishAndDissociateWebApplication, which reads all its inputs from
 * the shared context. A CustomException is passed to accountsAPIHelper.handleCustomException, and
 * any other exception becomes an internal-error result.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MobileWebClientDeleteOperation extends AbstractOperation<PublishMetadata> {

  private static final Logger logger = Logger.getLogger(MobileWebClientDeleteOperation.class);

  private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
  private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();

  public MobileWebClientDeleteOperation(PublishOperationContext context) {
    super(context);
  }

  @Override
  public OperationResult<PublishMetadata> execute() throws Exception {
    OperationResultState operationResultState = EMMAPIHelper.getSuccessResponse();

    ArrayList<String> webAppAssociationsToDelete = authAPIHelper.getServicesToDelete(context, "Webapp");
    // Exactly one association counts as published. Zero or two associations both return early with
    // success.
    boolean published = (webAppAssociationsToDelete.size() == 1);

    if (!published) {
      return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
    }

    // A full unpublish goes straight to teardown without consulting the client publish context.
    if (context.isUnpublish()) {
      return unpublishAndDissociateWebApplication();
    }

    // With no client publish context there is no client asset to act on, so nothing changes.
    boolean skipWebClientPublish = context.getClientPublishContext() == null;
    if (skipWebClientPublish) {
      return new OperationResult<PublishMetadata>(context.getPublishMetadata(), operationResultState);
    }

    boolean removeWebClientPublish = context.getClientPublishContext().getCurrentClientAssetInfo().isDelete();
    if (removeWebClientPublish) {
      return unpublishAndDissociateWebApplication();
    }
    return unpublishAndDissociateWebApplication();
  }

  /**
   * Returns a success result carrying the context's metadata, or an error result when unpublishing
   * or dissociating throws.
   */
  private OperationResult<PublishMetadata> unpublishAndDissociateWebApplication () {
    String publishId = context.getPublishOperationId();
    String environmentGuid = context.getEnvironmentGuid();
    String projectId = context.getProjectId();
    SessionState sessionState = context.getSessionState();

    try {
      OperationInfo customAppInfo = context.getPublishMetadata().getCustomAppPublishOperation();
      // With no recorded custom app operation outside manual-publish environments, nothing is
      // unpublished or dissociated, and the call still reports success.
      if (customAppInfo != null || context.isManualPublishEnvironment()) {
        // Manual-publish environments skip the remote unpublish. customAppInfo may be null there,
        // so getServiceGuid is reached only when the outer check guaranteed a non-null value.
        if (!context.isManualPublishEnvironment()) {
          String applicationId = customAppInfo.getServiceGuid();
          applicationId = accountsAPIHelper.unpublishCustomApplication(sessionState, environmentGuid, projectId, applicationId);
        }

        // Dissociation runs in both manual and non-manual environments.
        dissociateWebAppFromAppInIdentityService();
      }

      return new OperationResult<PublishMetadata> (context.getPublishMetadata(), EMMAPIHelper.getSuccessResponse());
    } catch (CustomException e) {
      PortalLoggerUtil.log(
              context.getPublishOperationId(),
              context.getProjectId(),
              "execute: Failed to unpublish web clients. ",
              logger,
              Level.ERROR,
              context.getSessionState(),
              e);

      String failureMessage = "Failed to unpublish Mobile Web Client - " + e.getMessage();
      // Error-result construction for service-side failures is delegated, with "server" as the
      // category argument.
      return accountsAPIHelper.handleCustomException(e, "server", failureMessage, context);
    } catch (Exception e) {
      PortalLoggerUtil.log(publishId,
              context.getProjectId(),
              "Failed to unpublish Mobile Web Client in environment - " + environmentGuid,
              logger,
              Level.ERROR,
              context.getSessionState(),
              e);

      String errorMessage = "Failed to delete Custom Application - " + e.getMessage();
      // The payload is a fresh PublishHelper.getMetadata(false) rather than the context's
      // metadata.
      OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(PublishHelper.getMetadata(false),
              new OperationResultState(false,
                      "Failure",
                      String.format("Internal Error. %s [ Tracking id - %s ]",
                              errorMessage, HttpUtil.getRequestId()),
                      null));
      return result;
    }
  }

  private void dissociateWebAppFromAppInIdentityService() throws Exception {
    // The associations are queried again rather than reused from execute. Each returned service is
    // dissociated from the app instance in turn.
    ArrayList<String> webAppAssociationsToDelete = authAPIHelper.getServicesToDelete(context, "Webapp");
    for (String service : webAppAssociationsToDelete) {
      authAPIHelper.dissociateService("Webapp", context.getSessionState(), service, context.getAppInstanceId());
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public OperationResult<PublishMetadata> rollback() throws Exception {
    // Nothing is restored. Callers get null.
    return null;
  }

  @Override
  public String getErrorMessage() {
    return "Failed to unpublish Mobile Web Client";
  }

  @Override
  public String getSuccessMessage() {
    return "Successfully cleaned up unused mobile web client assets";
  }
}

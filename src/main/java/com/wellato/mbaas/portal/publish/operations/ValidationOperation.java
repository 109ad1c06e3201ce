/*
 * Checks, before a publish, that the target environment is provisioned and that each feature
 * needed by the app's services and clients is ready. execute first loads feature statuses into
 * instance fields through getFeatureStatus. It then runs the identity, integration, sync,
 * messaging and client checks in that order and stops at the first one that returns a non-null
 * error result. Each check turns a feature status into a message through checkFeatureReadiness and
 * wraps it with getErrorResponse, while a null return means the check passed. Integration
 * validation also adds version-qualified service names to the context's service name list, and any
 * exception becomes an internal-error result with no payload.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.IdentityProviderHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.KmsAppConfiguration;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointDeserializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates the app, its services and the environment's features before publishing.
 */
public class ValidationOperation extends AbstractOperation<PublishMetadata> {

    /**
     * Status strings matched by exact equality; feature statuses are lowercased before they are
     * compared, but the environment's status_text is compared as received.
     */
    static final String STATUS_PROVISIONED = "provisioned";
    static final String STATUS_DEPLOY_IN_PROGRESS = "deploy in-progress";
    static final String STATUS_PROVISION_FAILED = "provision_failed";
    static final String STATUS_PENDING_PROVISION = "pending_provision";
    static final String STATUS_PENDING_DECOMMISSION = "pending_decommission";
    static final String STATUS_STOPPED = "stopped";
    private static Logger logger = Logger.getLogger(ValidationOperation.class);
    /**
     * Set by getFeatureStatus and read by the validate methods, so execute must call it first; a
     * feature missing from the environment's feature list leaves its field null, which
     * checkFeatureReadiness reports as not provisioned.
     */
    private String environmentStatus = null;
    private String serverStatus = null;
    private String syncStatus = null;
    private String messagingStatus = null;
    private String emmStatus = null;
    private IdentityProviderHelper identityProviderHelper = new IdentityProviderHelper();
    private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
    private ServicesHelper servicesHelper = new ServicesHelper();
    private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
    private AuthAPIHelper authAPIHelper = new AuthAPIHelper();

    
    public ValidationOperation(PublishOperationContext context) {
        super(context);
    }

    @Override
    public OperationResult<PublishMetadata> execute() throws Exception {
        String publishId = context.getPublishOperationId();
        String appId = context.getProjectId();
        SessionState sessionState = context.getSessionState();
        OperationResult<PublishMetadata> response = null;
		try {
            // Must run before any check, because every readiness check below reads the status
            // fields this call sets.
            getFeatureStatus();
            // Only the exact text "provisioned" passes; any other status, including a differently
            // cased one, fails here before any service is fetched.
            if (!STATUS_PROVISIONED.equals(environmentStatus)) {
                String errorMessage = "Environment '" + context.getEnvironmentName() + "' is not in a provisioned state.";
                errorMessage = String.format("Validation errors encountered : %s. [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId());
                PortalLoggerUtil.log(publishId, appId, errorMessage, logger, Level.ERROR, sessionState);
                response = new OperationResult<PublishMetadata>();
                response.setOperationResultState(APIHelper.getErrorState(errorMessage));
                response.setPayload(context.getPublishMetadata());
                return response;
            }

            // The fetched providers are discarded, so the only effect here is that a failing fetch
            // throws and ends in the catch below.
            validateIdentityServices();
            // Each check returns null on success or a ready error result; integration runs first,
            // and it appends to context.getServiceNames() as it goes.
            response = validateIntegrationServices();
            if (response != null) {
                return response;
            }
            response = validateSyncServices();
            if (response != null) {
                return response;
            }
            response = validateMessagingServices();
            if(response != null) {
            	return response;
            }
            response = validateClients();
            if (response != null) {
                return response;
            }

            response = new OperationResult<PublishMetadata>();
            response.setOperationResultState(APIHelper.getSuccessState("App and its services are valid"));
            response.setPayload(context.getPublishMetadata());
        } catch(Exception e) {
        	// Unlike validation failures, this result carries no publish metadata payload, and the
        	// message is prefixed "Internal Error".
        	PortalLoggerUtil.log(publishId, appId, "Exception occured in Validation Operation [" + e.getMessage() + "]", logger, Level.ERROR, sessionState, e);
			String errorMessage = "Failed to validate the App - " + e.getMessage();
			response = new OperationResult<PublishMetadata>(null, APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
        }
        // Reached only by the success path and the catch path; the early returns inside the try
        // skip this END log.
        PortalLoggerUtil.log(publishId, appId, "Validation Operation END",logger, Level.INFO, sessionState);
        return response;
    }

    /**
     * Requires Enterprise Mobile Management readiness for native client publishes and App Services
     * readiness for web client publishes, returning null when nothing blocks.
     */
    private OperationResult<PublishMetadata> validateClients() throws Exception {
        String appId = context.getProjectId();
        String publishId = context.getPublishOperationId();
        SessionState sessionState = context.getSessionState();
        boolean isNativeClientsBeingPublished = context.isNativeClientPublish();
        if (isNativeClientsBeingPublished) {
	        String errorMsg = checkFeatureReadiness("Enterprise Mobile Management", context.getEnvironmentName(), emmStatus, context.isDownloadServerWar());
	        if (errorMsg != null) {
	        	PortalLoggerUtil.log(publishId, appId, errorMsg, logger, Level.ERROR, sessionState);
	            return getErrorResponse(publishId, appId, sessionState, errorMsg);
	        }
        }
        // When no web client is published, only the EMM check above applies.
        if (!context.isWebClientPublish()) {
            return null;
        }
		try {
			// Exactly one "Webapp" association counts as a previous web client publish; deleting a
			// web client that was never published needs no server, so the App Services check is
			// skipped.
			ArrayList<String> webAppAssociations = authAPIHelper.getServicesToDelete(context, "Webapp");
			boolean isMobileWebClientPublishedBefore = (webAppAssociations.size() == 1);
			if (context.getClientPublishContext().getCurrentClientAssetInfo().isDelete() && !isMobileWebClientPublishedBefore)
				return null;
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, appId, "Exception while fetching Web Client Associations of App [" + appId + "]", logger, Level.ERROR, sessionState, e);
			// Rethrown so execute turns it into an internal-error result.
			throw e;
		}
        String errorMsg = checkFeatureReadiness("App Services", context.getEnvironmentName(), serverStatus, context.isDownloadServerWar());
        if (errorMsg != null) {
        	PortalLoggerUtil.log(publishId, appId, errorMsg, logger, Level.ERROR, sessionState);
            return getErrorResponse(publishId, appId, sessionState, errorMsg);
        }
        return null;
    }

    /**
     * Wraps the message in the standard "Validation errors encountered" form with the request
     * tracking id and keeps the publish metadata as payload; callers log the raw message before
     * calling.
     */
    private OperationResult<PublishMetadata> getErrorResponse(String publishId, String appId, SessionState sessionState, String errorMsg) {
        errorMsg = String.format("Validation errors encountered : %s. [ Tracking id - %s ]", errorMsg, HttpUtil.getRequestId());
        OperationResult<PublishMetadata> response = new OperationResult<PublishMetadata>();
        response.setOperationResultState(APIHelper.getErrorState(errorMsg));
        response.setPayload(context.getPublishMetadata());
        return response;
    }

	/**
	 * A non-ready Engagement Services feature blocks the publish only when the app has a messaging
	 * configuration; without one the status is ignored and null is returned.
	 */
	private OperationResult<PublishMetadata> validateMessagingServices() {
		String appId = context.getProjectId();
        String publishId = context.getPublishOperationId();
        SessionState sessionState = context.getSessionState();
		String errorMsg = checkFeatureReadiness("Engagement Services", context.getEnvironmentName(), messagingStatus, context.isDownloadServerWar());
		if (errorMsg != null) {
			KmsAppConfiguration messagingConfiguration  = servicesHelper.getMessagingConfiguration(context.getHttpSession(), appId, context.getAppInstanceId());
			if (messagingConfiguration != null) {
				PortalLoggerUtil.log(publishId, appId, errorMsg, logger, Level.ERROR, sessionState);
				return getErrorResponse(publishId, appId, sessionState, errorMsg);
			}
		}
		return null;
	}

	/**
	 * A non-ready Sync Services feature blocks only when sync is configured in the app's
	 * workspace; the workspace lookup is made only when the feature is not ready.
	 */
	private OperationResult<PublishMetadata> validateSyncServices() throws Exception {
		String appId = context.getProjectId();
		String publishId = context.getPublishOperationId();
		SessionState sessionState = context.getSessionState();
		String errorMsg = checkFeatureReadiness("Sync Services", context.getEnvironmentName(), syncStatus, context.isDownloadServerWar());
		if (errorMsg != null ) {
			boolean isSyncConfigured = waasAPIHelper.isSyncConfiguredInWorkspace(context.getHttpSession(), appId);
			if (isSyncConfigured) {
				PortalLoggerUtil.log(publishId, appId, errorMsg, logger, Level.ERROR, sessionState);
				return getErrorResponse(publishId, appId, sessionState, errorMsg);
			}
		}
		return null;
	}

    /**
     * Fetches the app's integration, orchestration and object services, requires App Services
     * readiness if any exist, and validates identity references of integration and object
     * endpoints. It also checks that every service an orchestration references is linked to the
     * app. Each valid service's version-qualified name goes into context.getServiceNames().
     */
    private OperationResult<PublishMetadata> validateIntegrationServices() throws Exception {
        String appId = context.getProjectId();
        String publishId = context.getPublishOperationId();
        SessionState sessionState = context.getSessionState();
       
        JSONArray integrationServices = null;
        JSONArray orchestrationServices = null;
        JSONArray objectServices = null;
        String serviceType = null;
		try {
			// serviceType is updated before each fetch so the log names the type whose call
			// failed.
			serviceType = "integration";
	        integrationServices = waasAPIHelper.getServices(sessionState, appId, "integration");
			serviceType = "orchestration";
	        orchestrationServices = waasAPIHelper.getServices(sessionState, appId, "orchestration");
			serviceType = "objectsvcs";
	        objectServices = waasAPIHelper.getServices(sessionState, appId, "objectsvcs");
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, appId, "Exception while fetching associated services of type " + serviceType, logger, Level.ERROR, sessionState, e);
			throw e;
		}
        // Any one of the three lists being non-empty is enough to require App Services.
        if (integrationServices.length() > 0 || orchestrationServices.length() > 0 || objectServices.length() > 0) {
            String errorMsg = checkFeatureReadiness("App Services", context.getEnvironmentName(), serverStatus, context.isDownloadServerWar());
            if (errorMsg != null) {
            	PortalLoggerUtil.log(publishId, appId, errorMsg, logger, Level.ERROR, sessionState);
                return getErrorResponse(publishId, appId, sessionState, errorMsg);
            }
        }

        JSONArray associatedIdentityproviders = null;
        // Fetched only when there are endpoints to validate; otherwise associatedIdentityproviders
        // stays null, and the orchestration checks do not use it.
        if (integrationServices.length() > 0 || objectServices.length() > 0) {
            associatedIdentityproviders = identityProviderHelper.getIdentityProviders(context.getHttpSession(), "", appId, true);
        }

        // Holds ids of linked integration and orchestration services, used below to find
        // orchestration references to services the app does not link; object service ids are not
        // added.
        HashSet<String> referencedServices = new HashSet<String>();
        for (int i = 0; i < integrationServices.length(); i++) {
            JSONObject service = integrationServices.getJSONObject(i);
            String name = service.getString("name");
            String version = service.getString("version");
            String id = service.getString("id");
            referencedServices.add(id);

            // Integration endpoints arrive as raw bytes and are deserialized here, while object
            // service endpoints below are returned as an Endpoint directly.
            byte[] endpointContent = WaasAPIHelper.getEndpointContent(context.getHttpSession(), id, null);

            Endpoint endpoint = EndpointDeserializer.deserializeEndpoint(endpointContent);
            EndpointForm endpointForm = servicesHelper.createForm(endpoint);
            String errorMsg = endpointForm.validateReference(associatedIdentityproviders, name);
            if (StringUtils.isNotBlank(errorMsg)) {
            	PortalLoggerUtil.log(publishId, appId, errorMsg + "[" + name + "]", logger, Level.ERROR, sessionState);
                return getErrorResponse(publishId, appId, sessionState, errorMsg);
            }
            // Added only after validation passes, so an early error return leaves the name list
            // partly filled.
            context.getServiceNames().add(ServicesHelper.createVersionQualifiedName(name, version));
        }

        // All orchestration ids are registered before the reference pass, so one orchestration may
        // reference another whatever their order in the array.
        for (int i = 0; i < orchestrationServices.length(); i++) {
            JSONObject service = orchestrationServices.getJSONObject(i);
            String name = service.getString("name");
            String version = service.getString("version");
            String id = service.getString("id");
            referencedServices.add(id);
            context.getServiceNames().add(ServicesHelper.createVersionQualifiedName(name, version));
        }

        // Example: orchestration O references integration ids a and b, and only a is linked;
        // svcNames becomes [B] and the error reads "Services '[B]' referenced by the service 'O'
        // are not linked to this app".
        for (int i = 0; i < orchestrationServices.length(); i++) {
            JSONObject service = orchestrationServices.getJSONObject(i);
            ArrayList<String> svcNames = new ArrayList<String>();
        	if (service.has("integration")) {
	            JSONArray referencedIntegrationServices = service.getJSONArray("integration");
	            for (int j = 0; j < referencedIntegrationServices.length(); j++) {
	                JSONObject integrationSvc = referencedIntegrationServices.getJSONObject(j);
	                String id = integrationSvc.getString("id");
	                if (!referencedServices.contains(id)) {
	                    svcNames.add(integrationSvc.getString("name"));
	                }
	            }
        	}
        	if (service.has("orchestration")) {
	            JSONArray referencedOrchestrationServices = service.getJSONArray("orchestration");
	            for (int j = 0; j < referencedOrchestrationServices.length(); j++) {
	                JSONObject orchestrationSvc = referencedOrchestrationServices.getJSONObject(j);
	                String id = orchestrationSvc.getString("id");
	                if (!referencedServices.contains(id)) {
	                    svcNames.add(orchestrationSvc.getString("name"));
	                }
	            }
        	}
            // All missing references of the first offending orchestration are reported together;
            // later orchestrations are not checked.
            if (svcNames.size() > 0) {
                String orchSvcName = service.getString("name");
                String errorMsg = "Services '" + svcNames.toString() + "' referenced by the service '" + orchSvcName
                        + "' are not linked to this app";
                PortalLoggerUtil.log(publishId, appId, errorMsg, logger, Level.ERROR, sessionState);
                return getErrorResponse(publishId, appId, sessionState, errorMsg);
            }
        }

        for (int i = 0; i < objectServices.length(); i++) {
            JSONObject service = objectServices.getJSONObject(i);
            String name = service.getString("name");
            String version = service.getString("version");
            String id = service.getString("id");
            Endpoint endpoint = waasAPIHelper.getObjectServiceEndpoint(context.getHttpSession(), id);
            // A null endpoint skips reference validation, but the service name is still recorded
            // below.
            if (endpoint != null) {
	            EndpointForm endpointForm = servicesHelper.createForm(endpoint);
	            String errorMsg = endpointForm.validateReference(associatedIdentityproviders, name);
	            if (StringUtils.isNotBlank(errorMsg)) {
	            	PortalLoggerUtil.log(publishId, appId, errorMsg + "[" + name + "]", logger, Level.ERROR, sessionState);
	                return getErrorResponse(publishId, appId, sessionState, errorMsg);
	            }
            }
            context.getServiceNames().add(ServicesHelper.createVersionQualifiedName(name, version));
        }
    	return null;
	}

	/**
	 * Without an HTTP session every status is set to provisioned, so all readiness checks pass.
	 * With a session, statuses come from the environment entry keyed by the context's environment
	 * GUID. If that GUID is missing, the getString call fails and execute reports an internal
	 * error.
	 */
	private void getFeatureStatus() throws Exception {
        HttpSession session = context.getHttpSession();
        if (session == null) {
            environmentStatus = STATUS_PROVISIONED;
            serverStatus = STATUS_PROVISIONED;
            syncStatus = STATUS_PROVISIONED;
            messagingStatus = STATUS_PROVISIONED;
            emmStatus = STATUS_PROVISIONED;
        }
        if (null != session) {
            Map<String, JSONObject> envGuidMap = accountsAPIHelper.getEnvironments(session, null);
            JSONObject environment = envGuidMap.get(context.getEnvironmentGuid());
            environmentStatus = environment.getString("status_text");
            if (environment.has("features")) {
                JSONArray features = environment.getJSONArray("features");
                for (int j = 0; j < features.length(); j++) {
                    JSONObject feature = features.getJSONObject(j);
                    // Names and statuses are lowercased, so feature matching and the status
                    // comparisons in checkFeatureReadiness ignore case.
                    String name = feature.getString("name").toLowerCase();
                    String status = feature.getString("status").toLowerCase();
                    // Later entries overwrite earlier ones; "mftrial" sets both server and sync,
                    // so its position relative to "server" or "sync" entries decides which status
                    // is kept.
                    if (name.equals("server"))
                        serverStatus = status;
                    else if (name.equals("sync"))
                        syncStatus = status;
                    else if (name.equals("kpns"))
                        messagingStatus = status;
                    else if (name.equals("emm"))
                        emmStatus = status;
                    else if (name.equals("mftrial")) {
                        serverStatus = status;
                        syncStatus = status;
                    }
                }
            }
        }
    }

    /**
     * Returns null when the feature may be used, otherwise a message. A null status means the
     * feature is absent. provision_failed, pending_provision, pending_decommission and stopped
     * block, and "deploy in-progress" blocks unless a server WAR download was requested. Any other
     * text, for example "provisioned" or an unknown status, passes.
     */
    private static String checkFeatureReadiness(String name, String environmentName, String status, boolean isDownloadServerWar) {
        if (status == null)
            return name + " is not provisioned in the environment '" + environmentName + "'";
        else if (STATUS_PROVISION_FAILED.equals(status) || STATUS_PENDING_PROVISION.equals(status)
                || STATUS_PENDING_DECOMMISSION.equals(status) || STATUS_STOPPED.equals(status)) {
            return name + " is not provisioned in the environment '" + environmentName + "'. Provision state is " + status;
        } else if (STATUS_DEPLOY_IN_PROGRESS.equals(status) && !isDownloadServerWar) {
            return "Another " + name + " deployment is in progress in the environment '" + environmentName + "'. Please try again after that completes";
        }
        return null;
    }
    
	/**
	 * The result is discarded; the call matters only because a failing fetch throws out of
	 * execute's try block.
	 */
	private void validateIdentityServices() throws Exception {
		identityProviderHelper.getIdentityProviders(context.getHttpSession(), "", context.getProjectId(), false);
	}

	/**
	 * Returns null: no rollback step is performed for validation.
	 */
	@Override
    public OperationResult<PublishMetadata> rollback() throws Exception {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "Failed to validate App";
    }

    @Override
    public String getSuccessMessage() {
        return "App validated successfully";
    }

}

/*
 * Drives an app's publish and unpublish to an environment as an ordered list of steps, and reports
 * the app's publish status per environment. initializePublishSteps or initializeUnpublishSteps
 * stores a Step list on the PublishOperationContext, and setStepsToSkip can then mark cleanup
 * steps in the context's skip list. get*Operation builds a fresh operation object for the
 * context's current step index. After a step runs, toPublishResponse and buildPublishLinks turn
 * its result into a response with the next step's description and the link the caller follows to
 * continue. The status methods read app records from the auth and EMM helpers, may write a
 * corrected status back, and map each status to a display message, a numeric code and admin
 * console links.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.EMMAPIHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.AppAuthZAppResource;
import com.wellato.mbaas.portal.entity.AppAuthZServiceResource;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.entity.Link;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.entity.PublishOperationResponse;
import com.wellato.mbaas.portal.entity.PublishOverallStatus;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.publish.operations.AbstractOperation;
import com.wellato.mbaas.portal.publish.operations.AuthPublishOperation;
import com.wellato.mbaas.portal.publish.operations.AuthUnpublishOperation;
import com.wellato.mbaas.portal.publish.operations.IdentityPublishOperation;
import com.wellato.mbaas.portal.publish.operations.IntegrationUnPublishOperation;
import com.wellato.mbaas.portal.publish.operations.MessagingPublishOperation;
import com.wellato.mbaas.portal.publish.operations.MessagingUnPublishOperation;
import com.wellato.mbaas.portal.publish.operations.MobileWebClientDeleteOperation;
import com.wellato.mbaas.portal.publish.operations.MobileWebClientUploadOperation;
import com.wellato.mbaas.portal.publish.operations.ServicePublishOperation;
import com.wellato.mbaas.portal.publish.operations.ServicePublishPollOperation;
import com.wellato.mbaas.portal.publish.operations.ServiceResourceCreationOperation;
import com.wellato.mbaas.portal.publish.operations.ServiceResourceDeleteOperation;
import com.wellato.mbaas.portal.publish.operations.SyncPublishOperation;
import com.wellato.mbaas.portal.publish.operations.SyncUnPublishOperation;
import com.wellato.mbaas.portal.util.ClientPlatform;
import com.wellato.mbaas.portal.util.ClientPublishManager;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishHelper {

    /**
     * Bit flag that marks a Step as a cleanup step; setStepsToSkip tests it with a bitwise AND
     * against each Step's flags byte, so it occupies one bit of that byte.
     */
    private static byte PUBLISH_CLEANUP_STEP = 0x01;

    /**
     * Together with the next constant this appends "?view=runtime" to the admin console links
     * built in getAdminConsoleUrl.
     */
    public static final String RUNTIME_LINKS_QUERY_PARAM = "view";
    public static final String RUNTIME_LINKS_QUERY_PARAM_VALUE = "runtime";
    /**
     * Last path segment of the server-side next-step link built in buildPublishLinks.
     */
    public static final String CONTINUE = "continue";
    public static final String RELEASE_LOCK = "release_lock";
    public static final String CANCEL = "cancel";
    public static final String START = "start";

    private static Logger logger = Logger.getLogger(PublishHelper.class);
    
    /**
     * Each PublishHelper instance creates its own API helpers, which the instance methods use for
     * app configs, plans, EMM apps and app info; the static methods do not touch them.
     */
    private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
    private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
    private EMMAPIHelper emmAPIHelper = new EMMAPIHelper();
    private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
    
    public PublishHelper() {
    }
    
    /**
     * Replaces the context's step list with seven unpublish steps, built through an anonymous
     * LinkedList subclass. Index order is the execution order: client assets, services, sync,
     * engagement and app resources come first, then a poll step waits for runtime propagation, and
     * AuthUnpublishOperation removes the app last.
     */
    public static void initializeUnpublishSteps(PublishOperationContext context) {
        final List<Step> steps = new LinkedList<Step>() {
            {
                add(new Step(MobileWebClientDeleteOperation.class, "Unpublishing Mobile Web Client Assets"));
                add(new Step(IntegrationUnPublishOperation.class, "Unpublishing Services"));
                add(new Step(SyncUnPublishOperation.class, "Unpublishing Sync Services"));
                add(new Step(MessagingUnPublishOperation.class, "Unpublishing Engagement Services"));
                add(new Step(ServiceResourceDeleteOperation.class, "Unpublishing App Resources"));
                add(new Step(ServicePublishPollOperation.class, "Propagating changes to Runtime. This might take a while"));
                add(new Step(AuthUnpublishOperation.class, "Unpublishing App and its Identity Services"));
            }
        };

        context.setSteps(steps);
    }
    

    
    /**
     * Replaces the context's step list with twelve publish steps. Index 0 publishes the app and
     * index 1 deletes unused web client assets. Indexes 2 to 4 are flagged as cleanup and can be
     * skipped: integration unpublish, sync unpublish and a poll. Indexes 5 to 10 upload and
     * publish assets, services, sync, resources, identity and engagement, and index 11 polls
     * again. ServicePublishPollOperation appears twice, so a step index, not a class, identifies
     * the step.
     */
    public static void initializePublishSteps(PublishOperationContext context) {
        final List<Step> steps = new LinkedList<Step>() {
            {
                add(new Step(AuthPublishOperation.class, "Publishing App"));
                add(new Step(MobileWebClientDeleteOperation.class, "Cleaning up unused Mobile Web Client Assets"));
                add(new Step(IntegrationUnPublishOperation.class, "Cleaning up unused services", PUBLISH_CLEANUP_STEP));
                add(new Step(SyncUnPublishOperation.class, "Cleaning up unused Sync services", PUBLISH_CLEANUP_STEP));
                add(new Step(ServicePublishPollOperation.class, "Propagating changes to Runtime. This might take a while", PUBLISH_CLEANUP_STEP));
                add(new Step(MobileWebClientUploadOperation.class, "Publishing Mobile Web Client Assets"));
                add(new Step(ServicePublishOperation.class, "Publishing Services"));
                add(new Step(SyncPublishOperation.class, "Publishing Sync Services"));
                add(new Step(ServiceResourceCreationOperation.class, "Publishing App Resources"));
                add(new Step(IdentityPublishOperation.class, "Publishing Identity Services"));
                add(new Step(MessagingPublishOperation.class, "Publishing Engagement Services"));
                add(new Step(ServicePublishPollOperation.class, "Propagating changes to Runtime. This might take a while"));
            }
        };
        
        context.setSteps(steps);
    }
    
    /**
     * Returns a new operation for the context's current step index, or null once the index has run
     * past the list. It also returns null when Step.getInstance fails to construct the operation,
     * so callers must handle null in both cases.
     */
    public static AbstractOperation<PublishMetadata> getPublishOperation(PublishOperationContext context) {
        int step = context.getCurrentStep();
        return (step >= context.getSteps().size()) ? null : context.getSteps().get(step).getInstance(context);
    }
    
    /**
     * A next step type other than "poll" moves the index to the following step; "poll" or null
     * keeps it, because the same step runs again. For example, at step 4 with type "poll" the
     * result is step 4's description, and with any other non-null type it is step 5's. Past the
     * end it returns "". Only the local copy of the index changes.
     */
    public static String getNextPublishStepDescription(PublishOperationContext context, int currentStepNumber, String nextStepType) {
         if(nextStepType != null && nextStepType.equals("poll") == false)
             currentStepNumber++;
         
         return (currentStepNumber >= context.getSteps().size()) ? "" : context.getSteps().get(currentStepNumber).getDescription();
    }
    
    /**
     * Same lookup as getPublishOperation; it reads whichever step list was last stored on the
     * context.
     */
    public static AbstractOperation<PublishMetadata> getUnpublishOperation(PublishOperationContext context) {
        int step = context.getCurrentStep();
        return (step >= context.getSteps().size()) ? null : context.getSteps().get(step).getInstance(context);
    }
    
    /**
     * Same rule as getNextPublishStepDescription. With the seven unpublish steps, step 6 and a
     * non-poll type move the index to 7 and give "".
     */
    public static String getNextUnpublishStepDescription(PublishOperationContext context, int currentStepNumber, String nextStepType) {
        
        if(nextStepType != null && nextStepType.equals("poll") == false)
            currentStepNumber++;
        
        return (currentStepNumber >= context.getSteps().size()) ? "" : context.getSteps().get(currentStepNumber).getDescription();
    }
    
 /**
  * Builds a map with a single "next_step" key. Its href is empty when no further request should be
  * made, which happens on a hard failure or on the last step when nextStepType is "get".
  * nextStepType must be non-null whenever the step succeeded or was ignored and it is the last
  * step, because it is compared with equals there.
  */
 public static Map<String, Link> buildPublishLinks(PublishOperationContext context, boolean success, boolean ignoreFailure,String nextStepType) {
        
        String operation = context.isUnpublish() ? "unpublish" : "publish";
        String projectId = context.getProjectId();
        boolean isLastStep = context.isLastStep();
        String publishId = context.getPublishOperationId();
        
        boolean isServerSidePublish = context.isServerSidePublish();
        
        Link nextStepLink = null;
        // Server-side publish addresses the environment by GUID and ends in /continue. For
        // example, project p1, GUID g1 and publish id 42 give
        // "/projects/p1/environments/g1/publish/continue?publishid=42".
        if(isServerSidePublish) {
            nextStepLink = new Link("/projects/" + projectId + "/environments/" + context.getEnvironmentGuid() + "/" +
                    operation + "/" + PublishHelper.CONTINUE + "?publishid=" + publishId);
        }
        else {
            // Client-side publish addresses the environment by name, uses the "clients" segment,
            // and passes the GUID separately as environmentId.
            nextStepLink = new Link("/projects/" + projectId + "/environments/" + context.getEnvironmentName() + "/" +
                    operation + "/" + "clients" + "?publishid=" + publishId + 
                    "&environmentId=" + context.getEnvironmentGuid());
        }
 
        Map<String, Link> links = new HashMap<String, Link>();
 
        // An ignored failure still continues to the next step, just as a success does.
        if(success || ignoreFailure) {
            if(isLastStep && nextStepType.equals("get"))
                links.put("next_step", new Link(""));
            else
                links.put("next_step", nextStepLink);
        } else {
            links.put("next_step", new Link(""));
        }

        return links;
    }
 
    public static PublishMetadata getMetadata(Boolean publishConfirmed) {
        return new PublishMetadata(publishConfirmed);
    }
    
    /**
     * Builds the authorization resource for the app from its design-time info plus the context's
     * environment, instance id and publish id, with status "inprogress". Any exception, including
     * a missing "type", "id", "name" or "description" key, is logged and yields null, so callers
     * must check for null.
     */
    public AppAuthZAppResource buildAppResource(PublishOperationContext context) {
        
        AppAuthZAppResource appResource;
        try {
            JSONObject appInfo = waasAPIHelper.getApplication(context.getHttpSession(), context.getProjectId());
            
            appResource = new AppAuthZAppResource();
            appResource.setType(appInfo.getString("type"));
            appResource.setBaseid(appInfo.getString("id"));
            appResource.setDisplayname(appInfo.getString("name"));
            appResource.setDesc(appInfo.getString("description"));
            appResource.setEnvguid(context.getEnvironmentGuid());
            appResource.setAppid(context.getAppInstanceId());
            appResource.setPublish_id(context.getPublishOperationId());
            // The icon is optional: without image bytes the resource's icon is left unset;
            // otherwise it holds the Base64 text of the bytes.
            byte[] imageBytes = waasAPIHelper.getAppIcon(context.getHttpSession(), context.getProjectId());
            if(imageBytes!=null) {
                Base64 base64 = new Base64();
                appResource.setIcon(new String(base64.encode(imageBytes)));
            }
            Map<String, Object> appPublishMetaInfo = new HashMap<String, Object>();
            appPublishMetaInfo.put("confirm", false);
            appPublishMetaInfo.put("summary", "[]");
            // Stores the publish metadata as JSON text holding confirm false and summary as the
            // string "[]", which marks the publish as not yet confirmed.
            String serializedMetaInfo = new JSONSerializer().deepSerialize(appPublishMetaInfo);
            appResource.setPublish_meta(serializedMetaInfo);
            appResource.setPublish_status("inprogress");
            
            // The service list is attached only when an integration URL is set; otherwise svcs is
            // left unset.
            if(StringUtils.isNotBlank(context.getIntegrationUrl())) {
                ArrayList<AppAuthZServiceResource> services = new ArrayList<AppAuthZServiceResource>();
                appResource.setSvcs(services);
                
                String serviceType = "Reporting";
                String serviceName = "session";
                String serviceUrl=authAPIHelper.getRunTimeURL(context, serviceName, serviceType);
                AppAuthZServiceResource sessionSvc = new AppAuthZServiceResource(serviceName, serviceType, serviceUrl, "1.0", "{}", "user1");
                services.add(sessionSvc);
                
                // The second entry reuses serviceType "Reporting" and differs only in name and
                // runtime URL.
                serviceName = "custom";
                serviceUrl=authAPIHelper.getRunTimeURL(context, serviceName, serviceType);
                AppAuthZServiceResource customSvc = new AppAuthZServiceResource(serviceName, serviceType, serviceUrl, "1.0", "{}", "user1");
                services.add(customSvc);
            }
        } catch (Exception e) {
            
            PortalLoggerUtil.log(context.getProjectId(), //projectId
                "Exception while fetching app details", //msg
                logger, //log4j
                Level.ERROR, //log4j
                context.getSessionState(), //SessionState
                e);
            
            appResource = null;
        }
        
        return appResource;
    }
    
    /**
     * Produces one status per environment entry. Feature "emm" selects the EMM lookup and any
     * other value, including null, selects the auth app config lookup. A failure for one
     * environment yields an "Unknown" status for it instead of ending the loop.
     */
    public ArrayList<PublishOverallStatus> getAppStatus(SessionState sessionState, String projectId, Map<String, JSONObject> environments, String feature) {
        
        ArrayList<PublishOverallStatus> statusList = new ArrayList<PublishOverallStatus>();
        
        for (Map.Entry<String, JSONObject> entry : environments.entrySet()) {
            
            PublishOverallStatus status;
            JSONObject environment = entry.getValue();
            // These keys are read before the try, so a missing one is not covered by the "Unknown"
            // fallback and ends the whole call.
            String environmentHostname = environment.getString("host_name");
            String environmentName = environment.getString("name");
            String environmentGuid = environment.getString("environment_guid");

            try {
                if(StringUtils.isNotBlank(feature) && feature.equals("emm")) {
                    status = getEMMAppStatusPerEnvironment(environmentGuid, environment, sessionState, projectId);
                }
                else {
                    status = getAppStatusPerEnvironment(environmentGuid, environment, sessionState, projectId);
                }
            } catch(Exception e) {   
                // If there is issue in getting app status per environment use default status
                String appPublishStatus = "Unknown";
                // "Unknown" maps to display "Unknown" and result code -1. The status gets links
                // but an empty published date and no publish id or metadata.
                String publishStatusToBeShown = getPublishDisplayMessage(appPublishStatus, null);
                Map<String, Link> _links = getLinks(entry.getValue(),appPublishStatus, sessionState);
                int resultCode = getResultCode(appPublishStatus);
                status = new PublishOverallStatus(environmentName, environmentHostname, environmentGuid, accountsAPIHelper.getPlanName(environment), "", publishStatusToBeShown, resultCode, _links, null, null);
            }
            // The manual publish flag is set on every status, whichever path built it.
            status.setManualPublishEnabled(accountsAPIHelper.isManualPublishEnvironment(environment));
            statusList.add(status);
      }
      
        return statusList;    
    }
    
    /**
     * Reports an EMM app's status. When the environment has no "base_urls" or no EMM app is found
     * at its "emm" URL, the status is "notpublished" with an empty date. Otherwise it is
     * "published" with confirmed metadata, a platform map and the latest platform update time.
     * publishId is never set here, so the status carries null.
     */
    public PublishOverallStatus getEMMAppStatusPerEnvironment(String environmentGuid, JSONObject environment, SessionState sessionState, String projectId) throws Exception {
        
        String publishedAt = null;
        String publishId = null;
        String appPublishStatus = null;
        PublishMetadata publishMetadata = null;
        
        String emmUrl = null;
        JSONObject emmApp = null;
        Map<String, Boolean> platformsInfo = null;
        
        if(environment.has("base_urls")) {
            JSONObject baseUrls = environment.getJSONObject("base_urls");
            emmUrl = PublishOperationContext.getUrl(baseUrls, "emm");
            emmApp = emmAPIHelper.getEMMAppEx(emmUrl, projectId, null, sessionState);
        }
        
        if(emmApp == null) {
            appPublishStatus = "notpublished";
            publishedAt = "";
        }
        else {
            
                appPublishStatus = "published";

                // Starts at 0 and keeps the largest lastUpdatedEpochTimestamp. With an empty
                // platforms array the published date is the epoch instant.
                Long publishedAtLong = (long) 0;
                publishMetadata = new PublishMetadata(true);
                platformsInfo = new HashMap<String,Boolean>();
                try {
                    JSONArray platformInfo = emmApp.getJSONArray("platforms");
                    for (int iter = 0; iter < platformInfo.length(); iter++) {
					    JSONObject platform      = platformInfo.getJSONObject(iter);
						String emmPlatformName = platform.getJSONObject("platformType").getString("platformIdentifier");
						Long platformLastUpdatedEpochTimestamp = platform.getLong("lastUpdatedEpochTimestamp");
						if(platformLastUpdatedEpochTimestamp > publishedAtLong) publishedAtLong = platformLastUpdatedEpochTimestamp;
						
						// Each platform identifier maps to true. A duplicate identifier simply
						// overwrites the same key.
						platformsInfo.put(emmPlatformName, true);
					}
                    // Date.toString output matches the "EEE MMM dd HH:mm:ss z yyyy" pattern that
                    // convertDateFormat parses at the return.
                    publishedAt = new Date(publishedAtLong).toString();
                } catch (JSONException e) {
                }
        }
        
        String publishStatusToBeShown = getPublishDisplayMessage(appPublishStatus, publishMetadata);
        String environmentName = environment != null ? environment.getString("name") : null;
        String environmentHostname = environment != null ? environment.getString("host_name") : null;
        Map<String, Link> _links = environment != null ? getLinks(environment, appPublishStatus, sessionState) : null;
        int resultCode = getResultCode(appPublishStatus);
        
        return new PublishOverallStatus(environmentName, environmentHostname, environmentGuid, accountsAPIHelper.getPlanName(environment), convertDateFormat(publishedAt, "EEE MMM dd HH:mm:ss z yyyy", "dd MMM''yy HH:mm z", projectId, sessionState), publishStatusToBeShown, resultCode, _links, publishId, publishMetadata, platformsInfo);
    }
    
    /**
     * Reads the app's record from the auth service and corrects it when needed. A missing record
     * means "notpublished". An "inprogress" record older than 20 minutes is rewritten as "error".
     * A "published" record whose metadata is unconfirmed has its pending integration and sync
     * deployments checked, and is written back once any of them has finished.
     */
    public PublishOverallStatus getAppStatusPerEnvironment(String environmentGuid, JSONObject environment, SessionState sessionState, String projectId) throws Exception {

        String publishedAt = null;
        String publishId = null;
        String appPublishStatus = null;
        PublishMetadata publishMetadata = null;
        
        //Get App Config by ProjectId
        Appconfiguration app = authAPIHelper.getAppConfig(sessionState, environmentGuid, projectId);
        
        if(app==null) {
            appPublishStatus = "notpublished";
            publishedAt = "";
        }
        else {
            publishedAt = app.getUpdatedat();
            publishId = app.getPublishId();
            publishMetadata = PublishMetadata.fromString(app.getPublishMeta());
            appPublishStatus = app.getPublishStatus();
            // The stored publish status must be non-null, since equals is called on it.
            if(appPublishStatus.equals("inprogress")) {
                // updatedat is parsed as "yyyy-MM-dd HH:mm:ss" in UTC and moved 20 minutes later
                // to give the lock deadline. For example, an update at 10:00:00 UTC gives a
                // deadline of 10:20:00, so a check at 10:21 sees a positive diff.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date updatedAtDate = null;
                Calendar calendar = Calendar.getInstance();
                
                try {
                    updatedAtDate = format.parse(publishedAt);
                    calendar.setTime(updatedAtDate);
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calendar.add(Calendar.MINUTE, 20);
                    
                } catch(ParseException e) {
                    PortalLoggerUtil.log(projectId, "Error parsing last updated date ["+ app.getUpdatedat()+"] of App [" + app.getAppid() + "]", logger, Level.ERROR, sessionState);
                    updatedAtDate = new Date();
                }
                
                long currentTimeMilli = System.currentTimeMillis();
                long lockReleaseMilli = calendar.getTimeInMillis();
                long diff = currentTimeMilli - lockReleaseMilli;
                // A positive diff means the deadline has passed. The record is then stored as
                // "error" with the same publish id and unchanged metadata, and "error" is what
                // gets displayed.
                if(diff > 0) {
                    //lock for this app record has been released becz of a time out
                    appPublishStatus = "error";
                    authAPIHelper.updateAppStatus(app.getAppid(), app.getPublishId(), appPublishStatus, publishMetadata, sessionState);
                }
            } else if(appPublishStatus.equals("published") && publishMetadata!=null && !publishMetadata.isConfirm()) {
                boolean statusToBeModified = false;
                boolean isIntegDone = false;
                OperationInfo integInfo = publishMetadata.getIntegrationOperation();
                // A null or already-done integration operation needs no check.
                if(integInfo != null && !integInfo.isDone()) {
                    isIntegDone = getIntegrationServiceStatus(projectId, environmentGuid, sessionState, integInfo);
                    if(isIntegDone) {
                        statusToBeModified = true;
                        integInfo.setDone(isIntegDone);
                        publishMetadata.setIntegrationOperation(integInfo);
                    }
                }
                
                boolean isSyncDone = false;
                OperationInfo syncInfo = publishMetadata.getSyncOperation();
                if(syncInfo != null && !syncInfo.isDone()) {
                    // Sync completion is asked at project level; the null third argument is passed
                    // through unchanged.
                    isSyncDone = accountsAPIHelper.isSyncDeploymentDone(sessionState, projectId, null);
                    if(isSyncDone) {
                        statusToBeModified = true;
                        syncInfo.setDone(isSyncDone);
                        publishMetadata.setSyncOperation(syncInfo);
                    }
                }
                
                if(statusToBeModified) {
                    // An operation that is absent counts as done. If integration finishes now and
                    // there is no sync operation, overall is true and confirm becomes true. If
                    // sync is still pending, confirm stays false, and the write persists only the
                    // new done flags.
                    boolean overall = (integInfo == null || integInfo.isDone()) && (syncInfo == null || syncInfo.isDone());
                    publishMetadata.setConfirm(overall);
                    // In this branch the stored status is already "published", so both paths write
                    // "published"; the write mainly persists the done flags and confirm.
                    String publishStatus = app.getPublishStatus();
                    if(overall) {
                        publishStatus = "published";
                    }

                    authAPIHelper.updateAppStatus(app.getAppid(), app.getPublishId(), publishStatus, publishMetadata, sessionState);
                }
            }
        }

        // publishMetadata was updated in place above, so the message already reflects the new
        // confirm value. A published record that is still unconfirmed shows "In Progress".
        String publishStatusToBeShown = getPublishDisplayMessage(appPublishStatus, publishMetadata);
        String environmentName = environment != null ? environment.getString("name") : null;
        String environmentHostname = environment != null ? environment.getString("host_name") : null;
        Map<String, Link> _links = environment != null ? getLinks(environment, appPublishStatus, sessionState) : null;
        int resultCode = getResultCode(appPublishStatus);
        
        return new PublishOverallStatus(environmentName, environmentHostname, environmentGuid, accountsAPIHelper.getPlanName(environment), 
                convertDateFormat(publishedAt, "yyyy-MM-dd HH:mm:ss", "dd MMM''yy HH:mm z", projectId, sessionState), 
                publishStatusToBeShown, resultCode, _links, publishId, publishMetadata);
    }

    /**
     * Decides whether the integration deployment has finished. An operation without a service GUID
     * counts as finished at once; otherwise the accounts helper is asked about that service in
     * this environment.
     */
    private boolean getIntegrationServiceStatus(String projectId,
            String environmentGUID, SessionState sessionState,
            OperationInfo integInfo) throws Exception {
        String serviceGuid = integInfo.getServiceGuid();
        if(serviceGuid==null) {
            return true;
        }
        
        boolean isDone = accountsAPIHelper.isServiceDeploymentDone(projectId, sessionState, environmentGUID, serviceGuid);
        return isDone;
    }
    
    
    /**
     * Case-insensitive mapping from a status to a numeric code: published 0, notpublished 1, error
     * 2, inprogress 3, unpublished 4, anything else -1. A null status throws.
     */
    public static int getResultCode(String publishStatus) {
        if(publishStatus.equalsIgnoreCase("published"))
            return 0;
        else if(publishStatus.equalsIgnoreCase("notpublished"))
            return 1;
        else if(publishStatus.equalsIgnoreCase("error"))
            return 2;
        else if(publishStatus.equalsIgnoreCase("inprogress"))
            return 3;
        else if(publishStatus.equalsIgnoreCase("unpublished"))
            return 4;
        else
            return -1;
    }
    
    /**
     * Case-insensitive mapping from a status to UI text. "published" shows "In Progress" only when
     * metadata exists and is unconfirmed; without metadata it shows "Published". Unrecognised
     * statuses show "Unknown", and a null status throws.
     */
    public static String getPublishDisplayMessage( String publishStatus, PublishMetadata metadata) {
        if(publishStatus.equalsIgnoreCase("published")) {
            if(metadata != null && metadata.isConfirm())
                return "Published";
            else if(metadata!=null && !metadata.isConfirm())
                return "In Progress";
            else
                return "Published";
        }
        else if(publishStatus.equalsIgnoreCase("inprogress"))
            return "In Progress";
        else if(publishStatus.equalsIgnoreCase("error"))
            return "Error";
        else if(publishStatus.equalsIgnoreCase("unpublished"))
            return "Unpublished";
        else if(publishStatus.equalsIgnoreCase("notpublished"))
            return "Not Published";
        else 
            return "Unknown";
    }
    

    /**
     * Always returns the five keys orch, kms, sync, integ and emm. Every key without a console URL
     * shares the same empty Link object, so changing that object changes all of them.
     */
    public Map<String, Link> getLinks(JSONObject environment, String publishStatus, SessionState sessionState) {
        Map<String, Link> linkMap = new HashMap<String, Link>();
        String[] keys = {"orch", "kms", "sync", "integ", "emm"};
        Link emptyLink = new Link();
        emptyLink.setHref("");
        for (String key : keys) {
            String adminConsoleUrl = getAdminConsoleUrl(key, environment, sessionState);
            if (adminConsoleUrl == null) {
                linkMap.put(key, emptyLink);
            } else {
                try {
                    Link tenantSpecificLink = new Link();
                    tenantSpecificLink.setHref(adminConsoleUrl);
                    linkMap.put(key, tenantSpecificLink);

                } catch (Exception e) {
                    linkMap.put(key, emptyLink);
                }
            }
        }
        return linkMap;
    }
    
    /**
     * Builds a console URL for one key from the environment's "admin_consoles" object, or returns
     * null. integ and orch derive from "server" with trailing slashes stripped, and get a page
     * path plus "?view=runtime". For example, "base/" becomes
     * "base/console/apps/integrationservices.html?view=runtime". sync uses "sync" unstripped plus
     * the query, kms uses "kpns" plus "/console/home", and emm uses "emm" stripped.
     */
    public String getAdminConsoleUrl(String key, JSONObject environment, SessionState sessionState) {
        try {
            if(!environment.has("admin_consoles")) {
                return null;
            }
            
            JSONObject adminConsoles = environment.getJSONObject("admin_consoles");
            if (adminConsoles.has("server")) {
                String consoleUrl = (String) adminConsoles.get("server");
                consoleUrl = org.apache.commons.lang.StringUtils.stripEnd(consoleUrl, "/");
                // When "server" exists but the key is neither integ nor orch, the checks below
                // still run.
                if (key.equals("integ"))
                    return consoleUrl + "/console/apps/integrationservices.html" + "?" + RUNTIME_LINKS_QUERY_PARAM + "=" + RUNTIME_LINKS_QUERY_PARAM_VALUE;
                else if (key.equals("orch"))
                    return consoleUrl + "/console/apps/sharedservices.html" + "?" + RUNTIME_LINKS_QUERY_PARAM + "=" + RUNTIME_LINKS_QUERY_PARAM_VALUE;
            }
            if(key.equals("sync") && adminConsoles.has("sync")) {
                return ((String)adminConsoles.get("sync")) + "?" + RUNTIME_LINKS_QUERY_PARAM + "=" + RUNTIME_LINKS_QUERY_PARAM_VALUE;
            }
            
            if (key.equals("kms") && adminConsoles.has("kpns")) {
                String consoleUrl = (String) adminConsoles.get("kpns");
                consoleUrl = org.apache.commons.lang.StringUtils.stripEnd(consoleUrl, "/");
                return consoleUrl + "/console/home";
            }
            
            if (key.equals("emm") && adminConsoles.has("emm")) {
                String consoleUrl = (String) adminConsoles.get("emm");
                consoleUrl = org.apache.commons.lang.StringUtils.stripEnd(consoleUrl, "/");
                return consoleUrl;
            }
            
            return null;
        } catch (Exception e) {
            PortalLoggerUtil.log(StringUtils.EMPTY, "getAdminConsoleUrl: Failed to get the URL for " + key, logger, Level.ERROR, sessionState, e);
            return null;
        }
    }
    
    /**
     * Turns a step result into the client response. A hard failure returns the caller's
     * failureMessage. A lost lock returns a fixed error even when the step succeeded, and the
     * failure check runs first. Otherwise the message is the detailed message for an ignored
     * failure and "Success" for a success. The continue flag is false only on the last step with a
     * next type other than "poll", and that next type must be non-null on the last step.
     */
    public static PublishOperationResponse toPublishResponse(PublishOperationContext context, OperationResult<PublishMetadata> result, boolean lockContinued, String failureMessage) {
        int currentStep = context.getCurrentStep();
        boolean isUnpublish = context.isUnpublish();
        
        
        boolean success = result.getOperationResultState().isSuccess();
        boolean ignoreFailure = result.getOperationResultState().isIgnoreFailure();
        
        if(!success && !ignoreFailure) 
            return new PublishOperationResponse(context, false, failureMessage, isUnpublish);
        
        if(lockContinued == false) { 
            PortalLoggerUtil.log(context.getProjectId(),
                                 "Lock Lost, returning Error Response for Operation on Environment [" + context.getEnvironmentGuid() + "] ",
                                 logger,
                                 Level.ERROR,
                                 context.getSessionState()); 
            return new PublishOperationResponse(context, false, "Lock lost over operation", isUnpublish);
        }
        
        String nextStepDescription = getNextStepDescription(context, result.getNextStepType());
        
        return new PublishOperationResponse(context,
                                            success,
                                            ignoreFailure,
                                            result.getOperationResultState().isIgnoreFailure() ?
                                                    result.getOperationResultState().getDetailedMessage() : 
                                                        "Success",
                                            
                                            Boolean.valueOf(!context.isLastStep() || result.getNextStepType().equals("poll")),
                                            currentStep,
                                            isUnpublish,
                                            result.getNextStepType(),
                                            nextStepDescription);
    }
    
    /**
     * Server-side publishes read the description from this class's step list; client-side
     * publishes get it from ClientPublishManager.
     */
    private static String getNextStepDescription(PublishOperationContext context, String nextStepType) {
        boolean isServerSidePublish = context.isServerSidePublish();
        boolean isUnpublish = context.isUnpublish();
        int currentStep = context.getCurrentStep();

        if(isServerSidePublish) {
            return isUnpublish ? getNextUnpublishStepDescription(context, currentStep, nextStepType) :
                                 getNextPublishStepDescription(context, currentStep, nextStepType);
        } else {
            return ClientPublishManager.getNextStepDescription(context, nextStepType);
        }
    }
    /**
     * Same as getNextStepDescription but takes the step number explicitly, and returns null for
     * client-side publishes instead of delegating.
     */
    public static String getServerSidePublishNextStepDescription(PublishOperationContext context, int stepNumber, String nextStepType) {
        boolean isServerSidePublish = context.isServerSidePublish();
        boolean isUnpublish = context.isUnpublish();

        if(isServerSidePublish) {
            return isUnpublish ? getNextUnpublishStepDescription(context, stepNumber, nextStepType) :
                                 getNextPublishStepDescription(context, stepNumber, nextStepType);
        } else {
            return null;
        }
    }
    
    /**
     * Parses a JSON error body and returns its "message" value. A null body, a missing key,
     * unparsable text or a non-string message all give null; the last one fails on the
     * assignment's cast inside the try.
     */
    public static String getDetailedError(String response) {
        String message = null;
        if(response != null) {
            try {
            JSONDeserializer<Map<String, String>> deserializer = new JSONDeserializer();
            Map<String, String> responseObj = deserializer.deserialize(response);
            message = responseObj.get("message");
            if(message == null) {
                return null;
            }
            } catch (Exception e) {
                return null;
            }
        }
        
        return message;
    }
    
    
    /**
     * Instance form of getDetailedError for callers that hold a PublishHelper.
     */
    public String getDetailedErrorEx(String response) {
        return getDetailedError(response);
    }
    
    /**
     * One entry in a step list. It keeps the step class's public constructor that takes a
     * PublishOperationContext, so every getInstance call builds a fresh operation.
     */
    public static class Step {
        /**
         * Stays null when the lookup fails. getInstance then hits a NullPointerException, which
         * its catch logs before returning null.
         */
        Constructor<AbstractOperation<PublishMetadata>> constructor;
        String description;
        String className;
        byte flags;  
        
        public Step(Class<?> stepClass, String description, byte flags) {
            
            this.description = description;
            this.flags = flags;
            try {
                className = stepClass.getName();
                // getConstructor finds only public constructors, so each step class needs a public
                // constructor taking exactly a PublishOperationContext.
                constructor = (Constructor<AbstractOperation<PublishMetadata>>) stepClass.getConstructor(new Class[] {PublishOperationContext.class});
            } catch (NoSuchMethodException e) {
                // No request context exists when a Step is built, so the error is logged with a
                // new SessionState holding an empty TenantContext.
                SessionState sessionState = new SessionState();
                sessionState.setTenantContext(new TenantContext());
                PortalLoggerUtil.log(StringUtils.EMPTY,  //projectid
                                 "Exception while obtaining the ctor for class " + className, //msg
                                 logger, //log4j
                                 Level.ERROR, //log4j
                                 sessionState, //SessionState
                                 e);
            }
        }
        
        public Step(Class<?> stepClass, String description) {
            this(stepClass, description, (byte)0);
        }
        
        /**
         * Any reflection failure, or an exception thrown by the operation's constructor, is logged
         * with the context's project and session, and null is returned.
         */
        public AbstractOperation<PublishMetadata> getInstance(PublishOperationContext context)  {
            try {
                return constructor.newInstance(context);
            }
            catch (Exception e) {
                PortalLoggerUtil.log(context.getProjectId(),  //projectid
                                 "Exception while creating an instance of class " + className, //msg
                                 logger, //log4j
                                 Level.ERROR, //log4j
                                 context.getSessionState(), //SessionState
                                 e);
                return null;
            }
        }
        public String getDescription() {
            return description;
        }
        
        public byte getFlags() {
            return flags;
        }
    }
    
    /**
     * When publishSkipCleanup is true, sets the skip entry of every step flagged
     * PUBLISH_CLEANUP_STEP. It never clears entries, so false leaves the list as it was. With the
     * publish list, indexes 2, 3 and 4 become true while index 1 and index 11 stay as they were.
     * The skip list must not be longer than the step list.
     */
    public static void setStepsToSkip(PublishOperationContext context, boolean publishSkipCleanup) {
        List<Boolean> stepsToSkip = context.getStepsToSkip();
        for(int index=0; index < stepsToSkip.size(); index++) {
            
            if(publishSkipCleanup) {
                byte stepFlags = context.getSteps().get(index).getFlags();
                if((stepFlags & PUBLISH_CLEANUP_STEP) != 0) {
                    stepsToSkip.set(index, true);
                }
            }
        }
    }
    
    /**
     * Reformats a date string, treating both formats as UTC. Null or empty input is returned as it
     * is, and a parse failure is logged and returns the input unchanged. With "dd MMM''yy HH:mm
     * z", the doubled quote prints a literal apostrophe before the two-digit year, and the zone
     * prints as UTC.
     */
    private static String convertDateFormat(String date, String oldDateFormat, String newDateFormat, String projectId, SessionState sessionState) {
        
        if(StringUtils.isEmpty(date))
            return date;
        
        try {
            DateFormat olddf= new SimpleDateFormat(oldDateFormat);
            olddf.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateFormat df = new SimpleDateFormat(newDateFormat);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            return df.format(olddf.parse(date));
            
        } catch (Exception e) {
            PortalLoggerUtil.log(projectId,  //projectid
                    "Exception while parsing the date '" + date+"'. Converting from format '"+ oldDateFormat +"' to format '"+newDateFormat + "'", //msg
                    logger, //log4j
                    Level.ERROR, //log4j
                    sessionState, //SessionState
                    e);
            return date;
        }
    }
    

    /**
     * The name is upper-cased and looked up with ClientPlatform.valueOf. An unknown name gives
     * null, while a null name makes valueOf throw a NullPointerException that is not caught here.
     * The next three methods follow the same pattern for other payload names.
     */
    public static String getEMMClientPlatformZipRequestString(String clientPlatform){
        try{
            ClientPlatform cpObj = ClientPlatform.valueOf(StringUtils.upperCase(clientPlatform));
            if(cpObj == null)
                return null;
            return cpObj.getNameInZipRequestPayload();
        }
        catch(IllegalArgumentException e){
            return null;
        }
    }
    
    /**
     * Same lookup; returns the platform's name for JSON request payloads.
     */
    public static String getEMMClientPlatformJsonRequestString(String clientPlatform){
        try{
            ClientPlatform cpObj = ClientPlatform.valueOf(StringUtils.upperCase(clientPlatform));
            if(cpObj == null)
                return null;
            return cpObj.getNameInJsonRequestPayload();
        }
        catch(IllegalArgumentException e){
            return null;
        }
    }
    
    /**
     * Same lookup; returns the platform's name as it appears in responses.
     */
    public static String getEMMClientPlatformResponseString(String clientPlatform){
        try{
            ClientPlatform cpObj = ClientPlatform.valueOf(StringUtils.upperCase(clientPlatform));
            if(cpObj == null)
                return null;
            return cpObj.getNameInResponsePayload();
        }
        catch(IllegalArgumentException e){
            return null;
        }
    } 

    /**
     * Same lookup; returns the platform type string.
     */
    public static String getEMMClientPlatformType(String clientPlatform){
        try{
            ClientPlatform cpObj = ClientPlatform.valueOf(StringUtils.upperCase(clientPlatform));
            if(cpObj == null)
                return null;
            return cpObj.getPlatformType();
        }
        catch(IllegalArgumentException e){
            return null;
        }
    }
    
    /**
     * Same lookup, but an unknown name yields "" instead of null, so the result can go straight
     * into display text.
     */
    public static String getPlatformDisplayName(String clientPlatform){
        try{
            ClientPlatform cpObj = ClientPlatform.valueOf(StringUtils.upperCase(clientPlatform));
            if(cpObj == null)
                return "";
            return cpObj.getDisplayName();
        }
        catch(IllegalArgumentException e){
            return "";
        }
    } 
    
}

/*
 * Publishes an app's messaging configuration from the workspace to a remote messaging service over
 * HTTP, then associates that service with the app. execute copies the authorization token, service
 * URL, app instance id and project id from the context into fields, and the private helpers read
 * them, so the helpers depend on execute having set them first. When both a service URL and a
 * workspace configuration exist, the steps are: fetch the remote configuration, create or update
 * it, delete the certificates the old configuration named, upload certificates for the selected
 * mode, publish when needed, and associate the service. Each helper returns null on success or a
 * failed OperationResult, which execute returns unchanged; any thrown exception becomes an
 * internal-error result.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.entity.KmsAppConfiguration;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Operation run by the publish flow, typed to return PublishMetadata as its payload.
 */
public class MessagingPublishOperation extends AbstractOperation<PublishMetadata> {

    private static Logger logger = Logger.getLogger(MessagingPublishOperation.class);
    /**
     * Sent as the X-Kony-Authorization header on every request this class makes.
     */
    private String claimsToken;
    /**
     * Base URL of the messaging service; every request path is appended to it.
     */
    private String messagingUrl;
    /**
     * Identifies the app on the remote service and is also used as the associated service name.
     */
    private String appInstanceId;
    private String projectId;
    /**
     * Only createOrUpdateConfiguration uses this shared client; the other requests each build
     * their own client.
     */
    private DefaultHttpClient client;
    private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
    private ServicesHelper servicesHelper = new ServicesHelper();

    public MessagingPublishOperation(PublishOperationContext context) {
        super(context);
    }

    /**
     * Picks one of four outcomes from two inputs: whether the context carries a messaging URL, and
     * whether the workspace holds a messaging configuration.
     */
    @Override
    public OperationResult<PublishMetadata> execute() {
        String publishId = this.context.getPublishOperationId();
        String environmentId = this.context.getSessionState().getEnvironmentGuid();
        HttpSession httpSession = this.context.getHttpSession();
        OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();

        // These fields must be set before any helper runs, because the helpers read them and do
        // not take them as arguments.
        this.claimsToken = this.context.getSessionState().getClaimsToken();
        this.messagingUrl = this.context.getMessagingUrl();
        this.client = new DefaultHttpClient();
        this.appInstanceId = this.context.getAppInstanceId();
        this.projectId = this.context.getProjectId();

        try {
            KmsAppConfiguration messagingConfigurationInWorkspace = servicesHelper.getMessagingConfiguration(httpSession, projectId, appInstanceId);

            // With no service URL, the operation succeeds only when the workspace has nothing to
            // publish; a workspace configuration with no endpoint is reported as a failure that
            // carries the request tracking id.
            if (this.messagingUrl == null) {
                if (messagingConfigurationInWorkspace == null) {
                    result.setOperationResultState(APIHelper.getSuccessState("Engagement Services created successfully"));
                    result.setPayload(PublishHelper.getMetadata(false));
                    return result;
                }

                PortalLoggerUtil.log(publishId, projectId, "Engagement Services endpoint found as null", logger, Level.ERROR, this.context.getSessionState());
                result.setPayload(null);
                result.setOperationResultState(new OperationResultState(false, "Failure", String.format("Failed to publish Engagement Services for this app since Engagement Services is not configured. [ Tracking id - %s ]", HttpUtil.getRequestId()), null));
                return result;
            }

            // The service is reachable but the workspace has no configuration, so the remote app
            // is unpublished instead; the unpublish result is ignored and this operation reports
            // success.
            if (messagingConfigurationInWorkspace == null) {
                MessagingUnPublishOperation unPublishOperation = new MessagingUnPublishOperation(this.context);
                unPublishOperation.execute();

                result.setPayload(PublishHelper.getMetadata(false));
                result.setOperationResultState(APIHelper.getSuccessState("Creation of Engagement Services successful."));
                return result;
            } else {
                // Starts as true so that a missing remote configuration, which means a first
                // creation, is always published; an existing one is republished only when its
                // status is exactly "Unpublished", so "Published" or a missing status skips the
                // publish call.
                boolean doPublish = true;

                Map<String, Object> existingMessagingConfiguration = getExistingMessagingConfiguration(this.messagingUrl);
                if (existingMessagingConfiguration != null) {
                    doPublish = "Unpublished".equals((String) existingMessagingConfiguration.get("status"));
                }

                // Creation or update runs before the certificate upload because a successful
                // update sends DELETE calls for the certificates named in the old remote
                // configuration.
                OperationResult<PublishMetadata> errorResult = createOrUpdateConfiguration(existingMessagingConfiguration, messagingConfigurationInWorkspace, this.messagingUrl);
                if (errorResult != null) {
                    return errorResult;
                }

                errorResult = uploadAppleCertificates(messagingConfigurationInWorkspace);
                if (errorResult != null) {
                    return errorResult;
                }

                // Publishing comes after configuration and certificates so that the remote app is
                // published with both in place.
                if (doPublish) {
                    String requestUrl = this.messagingUrl + "/api/v1/applications/" + appInstanceId + "/publish";
                    errorResult = publishMessaging(requestUrl);
                    if (errorResult != null) {
                        return errorResult;
                    }
                }

                // The service config is serialized as a one-key JSON object, e.g. appInstanceId
                // "a1" gives {"KMSAppId":"a1"}, and is registered under the type "Messaging".
                String messagingServiceName = appInstanceId;
                HashMap<String, String> serviceConfig = new HashMap<String, String>();
                serviceConfig.put("KMSAppId", appInstanceId);
                JSONSerializer serializer = new JSONSerializer();
                String serviceConfigString = serializer.deepSerialize(serviceConfig);
                this.authAPIHelper.associateService(this.context, "Messaging", messagingServiceName, serviceConfigString);
                result.setOperationResultState(APIHelper.getSuccessState("Engagement Services created successfully"));
                result.setPayload(PublishHelper.getMetadata(false));

                return result;
            }

        } catch (Exception e) {
            // Reached by any exception from the remote calls, the JSON mapping or the service
            // association; the exception message is placed in the user-facing error text.
            PortalLoggerUtil.log(publishId, this.projectId, "Exception occured while creating Engagement Services for App [" + appInstanceId + "] in Environment [" + environmentId + "]", logger, Level.ERROR, this.context.getSessionState(), e);
            String errorMessage = "Failed to publish Engagement Services - " + e.getMessage();
            OperationResultState state = APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()));
            result.setPayload(null);
            result.setOperationResultState(state);
            return result;
        }
    }

    /**
     * POSTs an empty JSON object to the publish endpoint. A 200 or 201 returns null. A 400 builds
     * the message from the detailed error in the response body. Any other status builds an
     * internal error naming the URL and status.
     */
    private OperationResult<PublishMetadata> publishMessaging(String requestUrl) throws ClientProtocolException, IOException {
        String publishId = this.context.getPublishOperationId();
        // This uses a fresh client, not the shared field.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(requestUrl);
        postRequest.setHeader("X-Kony-Authorization", claimsToken);
        postRequest.setHeader("Content-Type", "application/json");
        postRequest.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
        HttpResponse response = RestUtil.httpExecute(client, postRequest, null, this.context.getSessionState());
        int statusCode = response.getStatusLine().getStatusCode();
        if ((statusCode != 200) && (statusCode != 201)) {
            // The body is read only on failure, for the log entry and for the detailed 400
            // message.
            String responseMessage = RestUtil.getContentAsStringSafe(response);
            PortalLoggerUtil.log(publishId, this.projectId, "Publish Engagement Services app. POST call to " + requestUrl + " failed with " + statusCode + ". " + responseMessage, logger, Level.ERROR, this.context.getSessionState());
            OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
            result.setPayload(null);
            if (statusCode == 400) {
                String errorMessage = PublishHelper.getDetailedError(responseMessage);
                result.setOperationResultState(APIHelper.getErrorState(String.format("Failed to publish Engagement Services for this app. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
            } else {
                String errorMessage = "Failed to publish Engagement Services. POST call to " + requestUrl + " failed with " + statusCode + ".";
                result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
            }
            return result;
        }
        return null;
    }

    /**
     * Builds a multipart request whose parts depend on the application mode: true selects the
     * production parts (appleCert, ipadCert) and false selects the development parts
     * (appleCertDev, ipadCertDev). Each certificate part is added together with its passphrase.
     */
    private OperationResult<PublishMetadata> uploadAppleCertificates(KmsAppConfiguration msgConfig) throws IllegalStateException, IOException {
        boolean isProdMode = msgConfig.getAppleApplicationMode();
        boolean certSpecified = false;
        MultipartEntity entity = new MultipartEntity();
        // The mode part is always added as "true" or "false", but it is sent only if at least one
        // certificate is also present.
        entity.addPart("appleApplicationMode", new StringBody(msgConfig.getAppleApplicationMode().toString()));

        if (isProdMode && msgConfig.getAppleCert() != null) {
            certSpecified = true;
            entity.addPart("appleCert", msgConfig.getAppleCert());
            entity.addPart("appleCertPassPhrase", new StringBody(msgConfig.getAppleCertPassPhrase()));
        }

        if (!isProdMode && msgConfig.getAppleCertDev() != null) {
            certSpecified = true;
            entity.addPart("appleCertDev", msgConfig.getAppleCertDev());
            entity.addPart("appleDevCertPassPhrase", new StringBody(msgConfig.getAppleDevCertPassPhrase()));
        }

        if (isProdMode && msgConfig.getIpadCert() != null) {
            certSpecified = true;
            entity.addPart("ipadCert", msgConfig.getIpadCert());
            entity.addPart("ipadCertPassPhrase", new StringBody(msgConfig.getIpadCertPassPhrase()));
        }

        if (!isProdMode && msgConfig.getIpadCertDev() != null) {
            certSpecified = true;
            entity.addPart("ipadCertDev", msgConfig.getIpadCertDev());
            entity.addPart("ipadDevCertPassPhrase", new StringBody(msgConfig.getIpadDevCertPassPhrase()));
        }

        // With no certificate for the chosen mode, no request is made and null is returned; e.g.
        // production mode with only appleCertDev set uploads nothing.
        if (certSpecified) {
            String requestUrl = this.messagingUrl + "/api/v1/applications/" + appInstanceId + "/apple";
            HttpPost postRequest = new HttpPost(requestUrl);
            postRequest.addHeader("X-Kony-Authorization", this.claimsToken);
            postRequest.setEntity(entity);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = RestUtil.httpExecute(httpClient, postRequest, null, this.context.getSessionState());
            int statusCode = response.getStatusLine().getStatusCode();
            // Unlike the other calls, only 200 counts as success here, so a 201 is treated as an
            // error.
            if (statusCode != 200) {
                String message = RestUtil.getContentAsStringSafe(response);
                PortalLoggerUtil.log(this.context.getPublishOperationId(), this.projectId, "Uploading Apple cert(s). POST call to " + requestUrl + " failed with " + statusCode + ". " + message, logger, Level.ERROR, this.context.getSessionState());
                OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
                result.setPayload(null);
                if (statusCode == 400) {
                    String errorMessage = PublishHelper.getDetailedError(message);
                    result.setOperationResultState(APIHelper.getErrorState(String.format("Failed to publish Engagement Services for this app. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
                } else {
                    String errorMessage = "Failed to upload Apple certificate(s). POST call to " + requestUrl + " failed with " + statusCode + ".";
                    result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Updates with PUT when a remote configuration was fetched, and creates with POST otherwise.
     * For app "a1" this gives PUT <base>/api/v1/applications/a1 or POST
     * <base>/api/v1/applications. The body is the map from fillMessagingConfigurationRequest,
     * written as JSON by Jackson.
     */
    private OperationResult<PublishMetadata> createOrUpdateConfiguration(Map<String, Object> existingMessagingConfiguration, KmsAppConfiguration messagingConfigurationInWorkspace, String messagingServiceBaseUrl) throws JsonGenerationException, JsonMappingException, IOException, CustomException {
        boolean isUpdate = (existingMessagingConfiguration != null);
        Map<String, Object> config = fillMessagingConfigurationRequest(messagingConfigurationInWorkspace);
        ObjectMapper mapper = new ObjectMapper();
        String messagingConfigString = mapper.writeValueAsString(config);
        String requestUrl = messagingServiceBaseUrl + "/api/v1/applications" + (isUpdate ? "/" + appInstanceId : "");
        // Both choices extend HttpEntityEnclosingRequestBase, so the casts below hold for either
        // branch.
        HttpRequestBase base = (isUpdate ? new HttpPut(requestUrl) : new HttpPost(requestUrl));
        ((HttpEntityEnclosingRequestBase) base).setHeader("X-Kony-Authorization", this.claimsToken);
        ((HttpEntityEnclosingRequestBase) base).setHeader("Content-Type", "application/json");
        ((HttpEntityEnclosingRequestBase) base).setEntity(new StringEntity(messagingConfigString, ContentType.APPLICATION_JSON));
        HttpResponse response = RestUtil.httpExecute(this.client, base, null, this.context.getSessionState());
        int statusCode = response.getStatusLine().getStatusCode();
        // The body is read before the status check so that it can be logged and parsed for the
        // detailed 400 message.
        String message = RestUtil.getContentAsStringSafe(response);
        if ((statusCode != 200) && (statusCode != 201)) {
            PortalLoggerUtil.log(this.context.getPublishOperationId(), this.projectId, "Updating Engagement Services. " + (isUpdate ? "PUT" : "POST") + " call to " + requestUrl + " failed with " + statusCode + ". " + message, logger, Level.ERROR, this.context.getSessionState());
            OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>();
            result.setPayload(null);
            if (statusCode == 400) {
                String errorMessage = PublishHelper.getDetailedError(message);
                result.setOperationResultState(APIHelper.getErrorState(String.format("Failed to publish Engagement Services for this app. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
            } else {
                String errorMessage = "Failed to " + (isUpdate ? "update" : "create") + " Engagement Services. " + (isUpdate ? "PUT" : "POST") + " to " + requestUrl + " failed with " + statusCode + ".";
                result.setOperationResultState(APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId())));
            }
            return result;
        }
        // Certificates named by the previous remote configuration are removed only after a
        // successful update. Their failures are only logged, so they never change this method's
        // null result.
        if (isUpdate) {
            this.deleteAppleCertificates(messagingServiceBaseUrl, existingMessagingConfiguration);
        }
        return null;
    }

    /**
     * Copies workspace fields into the key names the service expects. Null values are still put
     * into the map, so each key is always sent. The two jpush keys are added only when the app key
     * is non-blank, so the master secret is never sent without a key.
     */
    public Map<String, Object> fillMessagingConfigurationRequest(KmsAppConfiguration wsMsgConfig) {
        Map<String, Object> newConfigMap = new HashMap<String, Object>();
        newConfigMap.put("appId", wsMsgConfig.getAppId());
        newConfigMap.put("applicationName", wsMsgConfig.getApplicationName());
        newConfigMap.put("categoryName", wsMsgConfig.getCategoryName());
        newConfigMap.put("googleApiKey", wsMsgConfig.getGoogleApiKey());
        newConfigMap.put("windows8ClientSecret", wsMsgConfig.getWindows8ClientSecret());
        newConfigMap.put("windows8ClientId", wsMsgConfig.getWindows8ClientId());
        newConfigMap.put("windowsPhone7", wsMsgConfig.getWindowsPhone7());
        newConfigMap.put("windowsPhone8", wsMsgConfig.getWindowsPhone8());
        newConfigMap.put("blackBerryUrl", wsMsgConfig.getBlackBerryUrl());
        newConfigMap.put("blackBerryAppId", wsMsgConfig.getBlackBerryAppId());
        newConfigMap.put("blackBerryAppPwd", wsMsgConfig.getBlackBerryAppPwd());
        if (StringUtils.isNotBlank(wsMsgConfig.getJPushAppKey())) {
            newConfigMap.put("jpushAppKey", wsMsgConfig.getJPushAppKey());
            newConfigMap.put("jpushMasterSecret", wsMsgConfig.getJPushMasterSecret());
        }
        return newConfigMap;
    }

    /**
     * GETs the remote configuration for the app. Any status other than 200 or 201 returns null,
     * which execute treats as "not yet created": it leads to a POST and a publish. A 400 is not
     * logged, so it counts as the normal absent case.
     */
    private Map<String, Object> getExistingMessagingConfiguration(String messagingServiceUrl) throws URISyntaxException, ClientProtocolException, IOException {
        String URL = messagingServiceUrl + "/api/v1/applications/" + appInstanceId;
        HttpGet getRequest = new HttpGet(URL);
        getRequest.setHeader("X-Kony-Authorization", this.claimsToken);
        getRequest.setHeader("Content-Type", "application/json");
        DefaultHttpClient newClient = new DefaultHttpClient();
        HttpResponse response = RestUtil.httpExecute(newClient, getRequest, null, this.context.getSessionState());
        int statusCode = response.getStatusLine().getStatusCode();
        String responseBody = RestUtil.getContentAsStringSafe(response);
        if ((statusCode != 200) && (statusCode != 201)) {
            if (statusCode != 400) {
                PortalLoggerUtil.log(this.context.getPublishOperationId(), this.projectId, "Fetching Engagement Services. GET call to " + URL + " failed with " + statusCode + ". " + responseBody, logger, Level.ERROR, this.context.getSessionState());
            }
            return null;
        }
        // The body is parsed with flexjson into a plain map; execute reads "status" from it and
        // deleteAppleCertificates reads the certificate URL keys.
        JSONDeserializer<Map<String, Object>> deserializer = new JSONDeserializer<Map<String, Object>>();
        Map<String, Object> existingMessagingConfiguration = deserializer.deserialize(responseBody);
        return existingMessagingConfiguration;
    }

    /**
     * Sends one DELETE for each non-blank certificate URL in the old configuration. The flag pairs
     * (isDev, isIpad) are: appleCertUrl (false,false), appleCertDevUrl (true,false), ipadCertUrl
     * (false,true) and ipadCertDevUrl (true,true).
     */
    private void deleteAppleCertificates(String messagingServiceUrl, Map<String, Object> existingConfig) {
        if (StringUtils.isNotBlank((String) existingConfig.get("appleCertUrl"))) {
            deleteAppleCertificate(messagingServiceUrl, false, false);
        }
        if (StringUtils.isNotBlank((String) existingConfig.get("appleCertDevUrl"))) {
            deleteAppleCertificate(messagingServiceUrl, true, false);
        }
        if (StringUtils.isNotBlank((String) existingConfig.get("ipadCertUrl"))) {
            deleteAppleCertificate(messagingServiceUrl, false, true);
        }
        if (StringUtils.isNotBlank((String) existingConfig.get("ipadCertDevUrl"))) {
            deleteAppleCertificate(messagingServiceUrl, true, true);
        }
    }

    /**
     * Deletes one certificate selected by query flags, e.g. isDev true and isIpad false gives
     * <base>/api/v1/applications/a1/certificates?isDev=true&isIpad=false.
     */
    private void deleteAppleCertificate(String messagingServiceUrl, boolean isDev, boolean isIpad) {
        String URL = messagingServiceUrl + "/api/v1/applications/" + appInstanceId + "/certificates?isDev=" + isDev + "&isIpad=" + isIpad;
        HttpDelete request = new HttpDelete(URL);
        request.setHeader("X-Kony-Authorization", this.claimsToken);
        request.setHeader("Content-Type", "application/json");
        DefaultHttpClient newClient = new DefaultHttpClient();
        try {
            HttpResponse response = RestUtil.httpExecute(newClient, request, null, this.context.getSessionState());
            int statusCode = response.getStatusLine().getStatusCode();
            String responseBody = RestUtil.getContentAsStringSafe(response);
            // A 400 is not logged, just like a 200.
            if ((statusCode != 200) && (statusCode != 400)) {
                PortalLoggerUtil.log(this.context.getPublishOperationId(), this.projectId, "Failed to delete Apple certificate. DELETE call to " + URL + " failed with " + statusCode + ". " + responseBody, logger, Level.ERROR, this.context.getSessionState());
            }
        } catch (Exception e) {
            PortalLoggerUtil.log(this.context.getPublishOperationId(), this.projectId, "Failed to delete " + (isIpad ? "IPad " : "IPhone ") + (isDev ? "Development" : "Production") + " certificate", logger, Level.ERROR, this.context.getSessionState(), e);
        }
    }

    /**
     * Returns null and undoes nothing on the remote service.
     */
    @Override
    public OperationResult<PublishMetadata> rollback() {
        return null;
    }

    /**
     * Fixed text; it does not depend on which step failed.
     */
    @Override
    public String getErrorMessage() {
        return "Failed to publish Engagement Services for the application";
    }

    @Override
    public String getSuccessMessage() {
        return "Engagement Services published";
    }

}

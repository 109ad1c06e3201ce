/*
 * Wraps the auth service's REST API for the publish flow: each method builds a URL under the
 * session's auth URL, sends the request with the session's claims token as the Authorization
 * header, and turns unexpected statuses into a CustomException, a false result or a null result. A
 * typical publish path starts with getAppConfig to read the app record and isAppBusy to check its
 * publish state. checkAndUpdateLock then writes publish_meta and publish_status, guarded by the
 * publish id. fetchAssociatedServiceDetails and getServicesToDelete fill and filter the service
 * lists held in a PublishOperationContext, and associateServices/dissociateServices send bulk
 * payloads to the import endpoint. A context can be parked in the HttpSession under its publish id
 * and read back with fresh session state.
 */
package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;

/**
 * Holds no instance state, only a static logger and constants, so every instance behaves the same
 * and the static methods need none.
 */
public class AuthAPIHelper {

    /**
     * Used through PortalLoggerUtil to record app-lookup results and lock outcomes, tagged with
     * the project or base id.
     */
    private static Logger logger = Logger.getLogger(AuthAPIHelper.class);

    /**
     * SERVICE_TYPE and SERVICE_NAME are JSON keys in service payloads. The *_SERVICE and WEBAPP
     * values are type names matched with case-sensitive equals in getRunTimeURL,
     * getServicesToDelete and fetchAssociatedServiceDetails, but with equalsIgnoreCase in
     * getResourceNsId.
     */
    public static final String SERVICE_TYPE = "type";
    public static final String SERVICE_NAME = "name";
    public static final String INTEGRATION_SERVICE = "Integration";
    public static final String ORCHESTRATION_SERVICE = "Orchestration";
    public static final String IDENTITY_SERVICE = "Identity";
    public static final String OBJECT_SERVICE = "ObjectService";
    public static final String WEBAPP = "Webapp";
    public static final String SYNC_SERVICE = "Sync";
    public static final String MESSAGING_SERVICE = "Messaging";
    public static final String REPORTING_SERVICE = "Reporting";
    public static final String JAR_PUBLISH_STATUS = "isJarPublished";
    public static final String SERVICE_CONFIG = "serviceconfig";
    /**
     * associateService sends this version for every single-service association, whatever the
     * caller's service version is.
     */
    public static final String DEFAULT_SERVICE_VERSION = "1.0";
    /**
     * Key of the total read from apps-listing responses in getAppConfig and
     * getReferenceCountOfService.
     */
    public static final String COUNT = "count";
    /**
     * Top-level keys of the bulk import payload: associateServices wraps its app under "apps",
     * while dissociateServices uses "app_svcs".
     */
    private static final String APPS = "apps";
    private static final String APPSVCS = "app_svcs";
    /**
     * BASEID and ENVGUID serve both as query parameter names in getAppConfig and as keys of the
     * app entry in bulk payloads.
     */
    private static final String BASEID = "baseid";
    private static final String ENVGUID = "envguid";
    private static final String SVCS = "svcs";
    private static final String SERVICEURL = "serviceurl";
    public static final String VERSION = "version";

    /**
     * Returns services url
     */
    public static String getServicesURL ( SessionState sessionState, String appId ) {
        // With auth URL X and appId "a1" this yields X + "/api/v1/apps/a1/services". Unlike
        // getBulkImportUrl, a trailing slash on X is not stripped.
        StringBuffer servicesGetLocation = new StringBuffer ();
        servicesGetLocation.append ( sessionState.getAuthUrl () )
                           .append ( "/api/v1/apps/" )
                           .append ( appId )
                           .append ( "/services" );
        return servicesGetLocation.toString ();
    }

    /**
     * Returns integration service resource
     */
    public String buildIntegrationServiceResource ( String serviceName, boolean wildCard ) {
        String resourceName = "/api/services/" + serviceName;
        if ( wildCard ) {
            resourceName = resourceName + "/*";
        }
        return resourceName;
    }

    /**
     * Returns object service metadata resource
     */
    public String buildObjectServiceMetadataResource ( String serviceName, boolean wildCard ) {
        String resourceName = "/api/metadata/" + serviceName;
        if ( wildCard ) {
            resourceName = resourceName + "/*";
        }
        return resourceName;
    }

    /**
     * Returns sync service download resource
     */
    public String buildSyncServiceDownloadResource ( String serviceName, boolean wildCard ) {
        String resourceName = "/api/services/download/" + serviceName;
        if ( wildCard ) {
            resourceName = resourceName + "/*";
        }
        return resourceName;
    }

    /**
     * Returns sync service upload resource
     */
    public String buildSyncServiceUploadResource ( String serviceName, boolean wildCard ) {
        String resourceName = "/api/services/upload/" + serviceName;
        if ( wildCard ) {
            resourceName = resourceName + "/*";
        }
        return resourceName;
    }

    /**
     * Returns messaging service resource
     */
    public String buildMessagingServiceResource ( String serviceName, boolean wildCard ) {
        String resourceName = "/api/v1/" + serviceName;
        if ( wildCard ) {
            resourceName = resourceName + "/*";
        }
        return resourceName;
    }

    /**
     * Returns provider group id
     */
    public String buildProviderGroupId ( String providerGuid ) {
        // Wraps the provider guid in fixed text: "p1" gives "_sg_prov_p1_loggedinusers".
        return "_sg_prov_" + providerGuid + "_loggedinusers";
    }

    /**
     * Returns the body of a GET request
     * @throws CustomException
     */
    public static String getResponse ( String servicesGetLocation, String claimsToken, String responseType )
            throws ClientProtocolException, IOException, CustomException {
        // The claims token goes verbatim into the Authorization header. The Accept header is only
        // sent when responseType is non-null, so getServices and the other callers that pass null
        // take the server's default content type.
        HttpGet httpRequest = new HttpGet ( servicesGetLocation );
        httpRequest.addHeader ( "Authorization", claimsToken );
        if ( responseType != null ) {
            httpRequest.addHeader ( "Accept", responseType );
        }

        HttpContext context = new BasicHttpContext ();
        // A fresh client and context are created on every call, so no connection or cookie state
        // carries over between requests.
        DefaultHttpClient httpClient = new DefaultHttpClient ();

        // This overload of httpExecute gets no session state, unlike the calls in the instance
        // methods below.
        HttpResponse httpResponse = RestUtil.httpExecute ( httpClient, httpRequest, context );
        int status = httpResponse.getStatusLine ().getStatusCode ();
        // Only 200 counts as success; any other status, including other 2xx codes, throws a
        // CustomException that carries the status so callers can branch on it.
        if ( status != 200 ) {
            throw new CustomException ( "GET on " + servicesGetLocation + " failed with " + status, status );
        }
        return RestUtil.getContentAsStringSafe ( httpResponse );
    }

    /**
     * Returns services of the app
     * @throws CustomException
     */
    public JSONArray getServices ( SessionState sessionState, String appId, String serviceType )
            throws ClientProtocolException, IOException, CustomException {
        // The type filter is appended only when serviceType is non-null; for example "Sync" adds
        // "?type=Sync". Null lists all service types.
        String serviceGetLocation = getServicesURL ( sessionState, appId )
                + ( serviceType != null ? "?type=" + serviceType : "" );
        String response = getResponse ( serviceGetLocation, sessionState.getClaimsToken (), null );
        // The body must be a JSON array; otherwise the org.json constructor throws a runtime
        // JSONException.
        JSONArray services = new JSONArray ( response );
        return services;
    }

    /**
     * Dissociates a service from the app
     */
    public void dissociateService ( String serviceType, SessionState sessionState, String serviceName, String appId )
            throws ClientProtocolException, IOException, IllegalStateException, CustomException {

        // For name "s1" and type "Integration" the target is the services URL +
        // "/s1?type=Integration", so the server removes only that type's association.
        StringBuffer servicesDeleteLocation = new StringBuffer ();
        servicesDeleteLocation.append ( getServicesURL ( sessionState, appId ) )
                              .append ( "/" + serviceName )
                              .append ( "?type=" )
                              .append ( serviceType );

        HttpDelete httpRequest = new HttpDelete ( servicesDeleteLocation.toString () );
        httpRequest.addHeader ( "Authorization", sessionState.getClaimsToken () );

        HttpContext context = new BasicHttpContext ();
        DefaultHttpClient httpClient = new DefaultHttpClient ();

        HttpResponse httpResponse = RestUtil.httpExecute ( httpClient, httpRequest, context, sessionState );
        int responseCode = httpResponse.getStatusLine ().getStatusCode ();
        // The response body becomes the exception message, so the server's error text reaches the
        // caller.
        if ( responseCode != 200 ) {
            String response = RestUtil.getContentAsStringSafe ( httpResponse );
            throw new CustomException ( response, responseCode );
        }
    }

    /**
     * Get app configs
     * Get app configs for given base id and env guid.
     * This fetches publish details stored for the key app_baseid and app_envguid
     * and uses the first record returned.
     * @param sessionState
     * @param environmentGUID - env_envguid
     * @param baseId - app_baseid
     * @return AppConfiguration of the record, or null if none was found
     */
    public Appconfiguration getAppConfig ( SessionState sessionState, String environmentGUID, String baseId ) {

        // A null environment guid short-circuits with an error log and a null result, and no
        // request is sent.
        if ( environmentGUID == null ) {
            PortalLoggerUtil.log ( baseId, "Environment GUID is null while fetching Environment Name", logger, Level.ERROR,
                    sessionState );
            return null;
        }
        try {

            StringBuffer servicesGetLocation = new StringBuffer ();

            // Base id and env guid go into the query unencoded, matching the app record by both
            // keys.
            servicesGetLocation.append ( sessionState.getAuthUrl () )
                               .append ( "/api/v1/apps" )
                               .append ( "?" + BASEID + "=" + baseId )
                               .append ( "&" + ENVGUID + "=" + environmentGUID );

            HttpGet httpRequest = new HttpGet ( servicesGetLocation.toString () );

            httpRequest.addHeader ( "Authorization", sessionState.getClaimsToken () );
            httpRequest.addHeader ( "Accept", "application/json" );

            HttpContext httpContext = new BasicHttpContext ();
            DefaultHttpClient httpClient = new DefaultHttpClient ();
            HttpResponse httpResponse = RestUtil.httpExecute ( httpClient, httpRequest, httpContext, sessionState );
            int responseCode = httpResponse.getStatusLine ().getStatusCode ();
            // A 404 returns null quietly; any other non-200 status is logged at error level first.
            // Both cases give the same null a missing app gives.
            if ( responseCode != 200 ) {
                if(responseCode != 404)
                	PortalLoggerUtil.log ( baseId, "getAppConfig: GET on " + servicesGetLocation.toString ()
                        + " failed with " + responseCode, logger, Level.ERROR, sessionState );
                return null;
            }

            String response = RestUtil.getContentAsStringSafe ( httpResponse );
            JSONObject appsResponse = new JSONObject ( response );
            // A zero count means no matching record; this is logged at debug level only and yields
            // null.
            if ( appsResponse.getInt ( COUNT ) == 0 ) {
                PortalLoggerUtil.log ( baseId,
                        "No app found with baseid [" + baseId + "]" + " and envGuid [" + environmentGUID + "]",
                        logger, Level.DEBUG, sessionState );
                return null;
            }

            Appconfiguration appConfiguration = new Appconfiguration ();
            // Only the first element of "content" is read; any further matches are ignored.
            JSONArray appsList = appsResponse.getJSONArray ( "content" );

            JSONObject app = appsList.getJSONObject ( 0 );
            // get throws if a key is missing, and the String casts fail if a value is not a
            // string, for example JSON null. Both failures land in the catch below and become a
            // null result.
            appConfiguration.setAppid ( ( String ) app.get ( "appid" ) );

            String appStatus = ( String ) app.get ( "publish_status" );
            appConfiguration.setPublishStatus ( appStatus );

            String publishMeta = ( String ) app.get ( "publish_meta" );
            appConfiguration.setPublishMeta ( publishMeta );

            String publishId = ( String ) app.get ( "publish_id" );
            appConfiguration.setPublishId ( publishId );

            String updatedAt = ( String ) app.get ( "updatedat" );
            appConfiguration.setUpdatedat ( updatedAt );

            // appkey and appsecret may be absent from the record
            appConfiguration.setAppkey ( app.has ( "appkey" ) ? app.getString ( "appkey" )
                    : null );

            appConfiguration.setAppsecret ( app.has ( "appsecret" )
                    ? app.getString ( "appsecret" ) : null );

            // displayname is required: getString throws when it is absent, and that also leads to
            // a null return.
            appConfiguration.setDisplayname ( app.getString ( "displayname" ) );

            return appConfiguration;

        } catch ( Exception e ) {
            // Any network, parsing or casting failure is logged at error level and turned into
            // null, so callers cannot tell a failed lookup from a missing app.
            PortalLoggerUtil.log ( baseId,
                    "No app found with baseid [" + baseId + "]" + " and envGuid [" + environmentGUID + "]",
                    logger, Level.ERROR, sessionState, e );
        }
        return null;
    }

    /**
     * Check app's publish state
     * If app's current publish status is inprogress, or it is published or unpublished
     * without being confirmed, then it is considered to be busy.
     * @param app
     * @return
     */
    @SuppressWarnings ( "unchecked" )
    public boolean isAppBusy ( Appconfiguration app ) {

        // A missing app record counts as not busy, so a first publish can proceed.
        if ( app == null )
            return false;

        String appPublishStatus = app.getPublishStatus ();
        // Status is compared case-insensitively, and "inprogress" is busy no matter what the
        // metadata says.
        if ( appPublishStatus.equalsIgnoreCase ( "inprogress" ) ) {
            return true;
        } else if ( appPublishStatus.equalsIgnoreCase ( "published" )
                || appPublishStatus.equalsIgnoreCase ( "unpublished" ) ) {
            // For a published or unpublished app, busyness depends on the "confirm" flag in
            // publish_meta. Status "published" with meta {"confirm":false} gives true, and
            // {"confirm":true} gives false. Any other status, such as "error", falls through to
            // false.
            String appPublishMeta = app.getPublishMeta ();

            JSONDeserializer<Map<String, Object>> deserializer = new JSONDeserializer<Map<String, Object>> ();
            // flexjson parses the metadata string into a plain map, so "confirm" arrives as a
            // Boolean.
            Map<String, Object> appPublishMetaObj = deserializer.deserialize ( appPublishMeta );
            Boolean confirmed = ( Boolean ) appPublishMetaObj.get ( "confirm" );

            if ( !confirmed ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Associate bulk of services
     * @throws IOException
     * @throws CustomException
     * @throws URISyntaxException
     */
    @SuppressWarnings ( "unchecked" )
    public void associateServices ( PublishOperationContext publishContext,
                                    HashMap<String, List<JSONObject>> servicesMapByType )
            throws IOException, CustomException, URISyntaxException {
        // Builds one app entry keyed by project id and environment guid. Every service of every
        // type goes into its single "svcs" array, so the whole set is sent in one POST.
        SessionState sessionState = publishContext.getSessionState ();
        // Base structure
        JSONObject payload = new JSONObject ();
        JSONArray apps = new JSONArray ();
        payload.put ( APPS, apps );
        JSONObject app = new JSONObject ();
        apps.put ( app );
        app.put ( BASEID, publishContext.getProjectId () );
        app.put ( ENVGUID, publishContext.getEnvironmentGuid () );
        JSONArray services = new JSONArray ();
        app.put ( SVCS, services );

        // Each map key is a service type. Each JSONObject in its list must carry "name" and
        // "version", or getString throws before any request is sent.
        for ( Map.Entry<String, List<JSONObject>> entry : servicesMapByType.entrySet () ) {
            String serviceType = entry.getKey ();
            for ( JSONObject serviceEntry : entry.getValue () ) {
                String serviceName = serviceEntry.getString ( "name" );
                String serviceVersion = serviceEntry.getString ( VERSION );
                // Types getRunTimeURL does not handle yield null, and org.json's put with a null
                // value leaves the "serviceurl" key out of that service entry.
                String runtimeUrl = getRunTimeURL ( publishContext, serviceName, serviceType );
                JSONObject service = new JSONObject ();
                service.put ( SERVICE_NAME, serviceName );
                service.put ( SERVICE_TYPE, serviceType );
                service.put ( SERVICEURL, runtimeUrl );
                service.put ( VERSION, serviceVersion );
                service.put ( SERVICE_CONFIG, "{}" );
                service.put ( "userid", "user1" );
                // Adding services to array
                services.put ( service );
            }
        }

        // Posts to the import endpoint derived from the auth URL; success is exactly 200.
        String url = getBulkImportUrl ( sessionState );
        HttpPost httppost = new HttpPost ( url );
        httppost.addHeader ( "Authorization", sessionState.getClaimsToken () );
        httppost.addHeader ( "Content-Type", "application/json" );
        StringEntity entity = new StringEntity ( payload.toString (), ContentType.APPLICATION_JSON );
        httppost.setEntity ( entity );
        HttpContext context = new BasicHttpContext ();
        DefaultHttpClient httpClient = new DefaultHttpClient ();
        HttpResponse httpResponse = RestUtil.httpExecute ( httpClient, httppost, context, sessionState );
        int status = httpResponse.getStatusLine ().getStatusCode ();
        if ( status != 200 ) {
            // The failure message includes the target URL, the status and the response body.
            String message = "Failed to associate services. POST to " + url + " failed with " + status + ". Details - "
                    + RestUtil.getContentAsStringSafe ( httpResponse );
            throw new CustomException ( message, status );
        }
    }

    /**
     * Dissociate bulk of services
     * @throws IOException
     * @throws CustomException
     * @throws URISyntaxException
     */
    @SuppressWarnings ( "unchecked" )
    public void dissociateServices ( PublishOperationContext publishContext,
                                     HashMap<String, List<String>> serviceTypeToNameVersionsMap )
            throws IOException, CustomException, URISyntaxException {
        // Mirrors associateServices but wraps the app under "app_svcs" and sends only the name and
        // type of each service.
        SessionState sessionState = publishContext.getSessionState ();
        // Base structure
        JSONObject payload = new JSONObject ();
        JSONArray apps = new JSONArray ();
        payload.put ( APPSVCS, apps );
        JSONObject app = new JSONObject ();
        apps.put ( app );
        app.put ( BASEID, publishContext.getProjectId () );
        app.put ( ENVGUID, publishContext.getEnvironmentGuid () );
        JSONArray services = new JSONArray ();
        app.put ( SVCS, services );

        for ( Map.Entry<String, List<String>> entry : serviceTypeToNameVersionsMap.entrySet () ) {
            String serviceType = entry.getKey ();
            for ( String nameVersion : entry.getValue () ) {
                // Keeps only the name part of each version-qualified key, so two versions of one
                // service produce two identical entries.
                String serviceName = ServicesHelper.splitVersionQualifiedName ( nameVersion )[0];
                JSONObject service = new JSONObject ();
                service.put ( SERVICE_NAME, serviceName );
                service.put ( SERVICE_TYPE, serviceType );
                // Adding services
                services.put ( service );
            }
        }

        String url = getBulkImportUrl ( sessionState );
        HttpPost httppost = new HttpPost ( url );
        httppost.addHeader ( "Authorization", sessionState.getClaimsToken () );
        httppost.addHeader ( "Content-Type", "application/json" );
        // Sent as a POST carrying an override header naming DELETE, which lets the removal request
        // carry a JSON body to the same import URL used for association.
        httppost.addHeader ( "X-HTTP-Method-Override", HttpMethod.DELETE.toString () );

        StringEntity entity = new StringEntity ( payload.toString (), ContentType.APPLICATION_JSON );
        httppost.setEntity ( entity );
        DefaultHttpClient client = new DefaultHttpClient ();
        // No HttpContext is passed here, unlike associateServices.
        HttpResponse httpResponse = RestUtil.httpExecute ( client, httppost, null, sessionState );
        int status = httpResponse.getStatusLine ().getStatusCode ();
        if ( status != 200 ) {
            String message = "Failed to dissociate services. POST to " + url + " failed with " + status + ". Details - "
                    + RestUtil.getContentAsStringSafe ( httpResponse );
            throw new CustomException ( message, status );
        }
    }

    /**
     * Associate single service on the given app
     * @throws IOException
     * @throws CustomException
     * @throws URISyntaxException
     */
    public void associateService ( PublishOperationContext publishContext, String serviceType, String serviceName,
                                   String serviceConfig ) throws IOException, CustomException, URISyntaxException {

        // Associates one service with the app instance through its services URL, rather than
        // through the bulk import endpoint.
        SessionState sessionState = publishContext.getSessionState ();
        String appId = publishContext.getAppInstanceId ();
        // Version is always DEFAULT_SERVICE_VERSION here, and it appears in both the payload and
        // the log messages.
        String version = DEFAULT_SERVICE_VERSION;
        DesignerLoggerUtil.logDebug ( sessionState.getHostname (), appId, "AuthAPIHelper", "associateService",
                "Associating service " + serviceName + " of version " + version + " to application " + appId );

        String servicesPostLocation = getServicesURL ( sessionState, appId );

        String runtimeUrl = getRunTimeURL ( publishContext, serviceName, serviceType );
        String claims = sessionState.getClaimsToken ();

        org.json.JSONObject body = new org.json.JSONObject ();
        body.put ( SERVICE_CONFIG, serviceConfig );
        body.put ( SERVICE_NAME, serviceName );
        body.put ( "userid", "user1" );
        body.put ( "path", "/as/asasas" );
        body.put ( SERVICEURL, runtimeUrl );
        body.put ( SERVICE_TYPE, serviceType );
        body.put ( VERSION, version );

        // The body is encoded as UTF-8; the JSON content type is set through the header below.
        StringEntity entity = new StringEntity ( body.toString (), "UTF-8" );

        HttpPost httppost = new HttpPost ( servicesPostLocation );
        httppost.addHeader ( "Authorization", claims );
        httppost.addHeader ( "Content-Type", "application/json" );
        httppost.setEntity ( entity );

        HttpContext context = new BasicHttpContext ();
        DefaultHttpClient httpClient = new DefaultHttpClient ();
        HttpResponse httpResponse = RestUtil.httpExecute ( httpClient, httppost, context, sessionState );
        int status = httpResponse.getStatusLine ().getStatusCode ();
        // Success for this create call is 201, not 200; any other status is logged and thrown with
        // the status attached.
        if ( status != 201 ) {
            DesignerLoggerUtil.logError ( runtimeUrl, appId, "AuthAPIHelper", "associateService",
                    "Failed to associate service '" + serviceName + "' of version " + version + "with application '"
                            + appId + "'. Error code - " + status );
            throw new CustomException ( "Failed to associate service '" + serviceName + "'" + "of version " + version
                    + " - " + status, status );
        }
    }

    /**
     * Returns runtime url of the service
     * @throws URISyntaxException
     */
    public String getRunTimeURL ( PublishOperationContext context, String serviceName, String serviceType )
            throws URISyntaxException {
        // A null type or name yields null, and so does any type not matched below, for example
        // Identity.
        if ( serviceType == null || serviceName == null )
            return null;

        String runTimeURL = null;
        // Integration gives integrationUrl + "/services/" + name, and ObjectService adds
        // "/services/data/v1/" before the name. Sync builds on the sync URL. Messaging ignores the
        // name and always gives messagingUrl + "/api/v1".
        if ( serviceType.equals ( INTEGRATION_SERVICE ) ) {
            runTimeURL = context.getIntegrationUrl () + "/services/" + serviceName;
        } else if ( serviceType.equals ( OBJECT_SERVICE ) )
            runTimeURL = context.getIntegrationUrl () + "/services/data/v1/" + serviceName;
        else if ( serviceType.equals ( SYNC_SERVICE ) )
            runTimeURL = context.getSyncUrl () + "/syncservice/api/v1/" + serviceName;
        else if ( serviceType.equals ( MESSAGING_SERVICE ) )
            runTimeURL = context.getMessagingUrl () + "/api/v1";
        else if ( serviceType.equals ( REPORTING_SERVICE ) ) {
            // Reporting maps "custom" to suffix "CMS" and "session" to "IST". Any other name
            // leaves the suffix empty, giving integrationUrl + "/services/".
            String urlSuffix = "";
            if ( serviceName.equals ( "custom" ) ) {
                urlSuffix = "CMS";
            } else if ( serviceName.equals ( "session" ) ) {
                urlSuffix = "IST";
            }
            runTimeURL = context.getIntegrationUrl () + "/services/" + urlSuffix;
        } else if ( serviceType.equals ( WEBAPP ) ) {
            // The web app is served under the integration host with the service name as path
            URIBuilder uriBuilder = new URIBuilder ( context.getIntegrationUrl () );
            uriBuilder.setPath ( "/" + serviceName );
            runTimeURL = uriBuilder.toString ();
        }
        return runTimeURL;
    }

    /**
     * Returns reference count of service
     * @throws Exception
     */
    public int getReferenceCountOfService ( String authUrl, String claimsToken, String tenantId,
                                            String serviceName, String serviceType ) throws Exception {
        // Lists apps filtered by service type, name and environment, with tenantId used as the
        // envguid value. The listing's count field is returned, and non-200 statuses surface as
        // CustomException from getResponse.
        StringBuffer servicesGetLocation = new StringBuffer ();
        servicesGetLocation.append ( authUrl )
                           .append ( "/api/v1/apps/" )
                           .append ( "?type=" + serviceType )
                           .append ( "&name=" + serviceName )
                           .append ( "&envguid=" + tenantId );
        String response = getResponse ( servicesGetLocation.toString (), claimsToken, null );
        JSONObject referenceObject = new JSONObject ( response );

        return referenceObject.getInt ( COUNT );
    }

    /**
     * Writes publish_meta and publish_status for the app, guarded by the publish_id query
     * parameter. Returns true only on 200; other statuses return false without an exception or a
     * log entry.
     */
    public boolean updateAppStatus ( String appInstanceId, String publishId, String publishStatus,
                                     PublishMetadata publishMetadata, SessionState sessionState )
            throws ClientProtocolException, IOException {

        StringBuilder builder = new StringBuilder ( sessionState.getAuthUrl () );
        String appUpdateUrl = builder.append ( "/api/v1/apps/" ).append ( appInstanceId ).append ( "?publish_id=" )
                .append ( publishId ).toString ();

        DefaultHttpClient client = new DefaultHttpClient ();
        HttpPut updateRequest = new HttpPut ( appUpdateUrl );

        updateRequest.addHeader ( "Authorization", sessionState.getClaimsToken () );
        updateRequest.addHeader ( "Content-Type", "application/json" );
        Map<String, String> requestBody = new HashMap<String, String> ();
        requestBody.put ( "publish_meta", publishMetadata.toString () );
        requestBody.put ( "publish_status", publishStatus );

        JSONSerializer serializer = new JSONSerializer ();
        // deepSerialize turns the two-entry map into a JSON object with string values, which is
        // the shape the lock update also sends.
        String updateRequestString = serializer.deepSerialize ( requestBody );

        updateRequest.setEntity ( new StringEntity ( updateRequestString ) );

        HttpResponse response = RestUtil.httpExecute ( client, updateRequest, null, sessionState );

        int statusCode = response.getStatusLine ().getStatusCode ();
        if ( statusCode == 200 ) {
            return true;
        }
        return false;
    }

    /**
     * Updates App's Publish Meta Information. This also checks with App's Publish ID. If both match then only the information
     * is updated. Else, lock is considered to be lost.
     * @param context Publish context for this app
     * @param publishConfirmed Confirm flag for publish
     * @param releaseLock Flag to indicate if we want to keep lock or release it
     * @param isSuccess Whether the operation succeeded; if not, the status is set to error
     * @return <b>true</b> if the lock was updated successfully <br>
     *         <b>false</b> if the lock could not be updated successfully <br>
     * @throws ClientProtocolException
     * @throws IOException
     * @throws IllegalStateException This exception is thrown when APP's Publish ID is not same as Publish ID in current context.
     *             Thus indicating that lock is lost.
     */
    public static boolean checkAndUpdateLock ( PublishOperationContext context, boolean publishConfirmed,
                                               boolean releaseLock, boolean isSuccess )
            throws ClientProtocolException, IOException, IllegalStateException {

        // The context's publish operation id goes into the query, so the update is tied to the
        // publish that holds the lock.
        StringBuilder builder = new StringBuilder ( context.getSessionState ().getAuthUrl () );
        String appUpdateUrl = builder.append ( "/api/v1/apps/" ).append ( context.getAppInstanceId () )
                .append ( "?publish_id=" ).append ( context.getPublishOperationId () ).toString ();

        DefaultHttpClient client = new DefaultHttpClient ();
        HttpPut updateRequest = new HttpPut ( appUpdateUrl );

        updateRequest.addHeader ( "Authorization", context.getSessionState ().getClaimsToken () );
        updateRequest.addHeader ( "Content-Type", "application/json" );
        Map<String, String> requestBody = new HashMap<String, String> ();
        PublishMetadata metadata = context.getPublishMetadata ();
        // Sets confirm on the context's own metadata object before serializing, so the flag stays
        // changed in the context even if the request fails.
        metadata.setConfirm ( publishConfirmed );
        requestBody.put ( "publish_meta", metadata.toString () );

        // Status choice: isSuccess false gives "error" whatever releaseLock is. On success,
        // releaseLock true gives "unpublished" or "published" depending on context.isUnpublish(),
        // and releaseLock false gives "inprogress", which isAppBusy reports as busy.
        if ( !isSuccess ) {
            requestBody.put ( "publish_status", "error" );
        } else {
            if ( releaseLock ) {
                String status = context.isUnpublish () ? "unpublished" : "published";
                requestBody.put ( "publish_status", status );
            } else {
                requestBody.put ( "publish_status", "inprogress" );
            }
        }

        JSONSerializer serializer = new JSONSerializer ();
        String updateRequestString = serializer.deepSerialize ( requestBody );

        updateRequest.setEntity ( new StringEntity ( updateRequestString ) );

        // No HttpContext is passed; the session state supplies whatever httpExecute needs for this
        // call.
        HttpResponse response = RestUtil.httpExecute ( client, updateRequest, null, context.getSessionState () );

        int statusCode = response.getStatusLine ().getStatusCode ();

        // The lock has been lost. Throwing an illegal state exception
        if ( statusCode == 400 ) {
            PortalLoggerUtil.log ( context.getProjectId (), "Lock Lost for App [" + context.getAppInstanceId ()
                    + "] with Publish Id [" + context.getPublishOperationId () + "]", logger, Level.ERROR, context
                    .getSessionState () );
            throw new IllegalStateException ();
        }
        if ( statusCode == 200 ) {
            PortalLoggerUtil.log ( context.getProjectId (), "Lock Updated Successfully for App ["
                    + context.getAppInstanceId () + "] with Publish Id [" + context.getPublishOperationId () + "]",
                    logger, Level.DEBUG, context.getSessionState () );
            return true; // lock has been updated successfully
        }
        // Any status other than 200 or 400 is logged with the response body and reported as false,
        // which leaves the lock state unknown to the caller.
        PortalLoggerUtil.log ( context.getProjectId (),
                "Error while Updating App [" + context.getAppInstanceId () + "] Publish Meta Info  with Publish Id ["
                        + context.getPublishOperationId () + "]" + " Authservice returned [" + statusCode + "] "
                        + RestUtil.getContentAsStringSafe ( response ), logger, Level.ERROR, context.getSessionState () );
        return false;

    }

    /**
     * Instance entry point that delegates unchanged to the static checkAndUpdateLock.
     */
    public boolean checkAndUpdateLockEx ( PublishOperationContext context, boolean publishConfirmed, boolean releaseLock,
                                          boolean isSuccess ) throws ClientProtocolException, IOException, IllegalStateException {
        return checkAndUpdateLock ( context, publishConfirmed, releaseLock, isSuccess );
    }

    /**
     * Stores the context under its publish id, replacing any context already stored under that
     * key.
     */
    public void updateProgressInSession ( HttpSession httpSession, String publishId, PublishOperationContext context ) {
        httpSession.setAttribute ( publishId, context );
    }

    public PublishOperationContext getContextFromSession ( HttpSession httpSession, String publishId ) {
        // Returns null when nothing is stored under the id. Otherwise it replaces the stored
        // SessionState with one rebuilt from the current HttpSession, so later calls use the
        // current session's values.
        PublishOperationContext currentPublishOperationContext = ( PublishOperationContext ) httpSession
                .getAttribute ( publishId );
        if ( currentPublishOperationContext == null ) {
            return null;
        }
        SessionState newSessionState = ServicesHelper.fillSessionState ( httpSession );
        currentPublishOperationContext.setSessionState ( newSessionState );

        return currentPublishOperationContext;
    }

    /**
     * Fetch the services that needs to be deleted.
     * @param context
     * @param serviceType
     * @return
     * @throws Exception
     */
    public ArrayList<String> getServicesToDelete ( PublishOperationContext context, String serviceType )
            throws Exception {

        // Messaging, Sync and Webapp return their candidates straight from the context without
        // asking the auth service. Integration and ObjectService go through the shared-usage check
        // below. Any other type leaves the list null and returns an empty list.
        ArrayList<String> associatedServices = null;
        if ( serviceType.equals ( AuthAPIHelper.INTEGRATION_SERVICE ) ) {
            associatedServices = context.getIntegrationServices ();
        } else if ( serviceType.equals ( AuthAPIHelper.OBJECT_SERVICE ) ) {
            associatedServices = context.getObjectServices ();
        } else if ( serviceType.equals ( AuthAPIHelper.MESSAGING_SERVICE ) ) {
            associatedServices = context.getMessagingServices ();
            return associatedServices;
        } else if ( serviceType.equals ( AuthAPIHelper.SYNC_SERVICE ) ) {
            JSONObject syncServiceObject = context.getSyncService ();
            associatedServices = new ArrayList<String> ();
            if ( syncServiceObject != null ) {
                // At most one sync service is held in the context, so this list has zero or one
                // name.
                associatedServices.add ( syncServiceObject.getString ( "name" ) );
            }
            return associatedServices;
        } else if ( serviceType.equals ( AuthAPIHelper.WEBAPP ) ) {
            JSONObject webAppService = context.getWebAppService ();
            associatedServices = new ArrayList<String> ();
            if ( webAppService != null ) {
                associatedServices.add ( webAppService.getString ( "name" ) );
            }
            return associatedServices;
        }

        // No candidates means no query is sent and an empty list comes back.
        if ( associatedServices == null || associatedServices.size () == 0 ) {
            // If there are no services of given type, don't query the auth
            // service for them
            return new ArrayList<String> ();
        }
        // Using hashset because we will be removing the services that might
        // not get deleted
        HashSet<String> servicesToDeleteSet = new HashSet<String> ();

        SessionState sessionState = context.getSessionState ();
        String environmentGuid = context.getEnvironmentGuid ();

        // Construct the service-names query string so the the appserver api
        // can fetch all
        // services for the given names in one network call
        StringBuffer services = new StringBuffer ();
        // Collects the name part of each key for a comma-joined query value. Keys with names "a"
        // and "b" give "a,b,", and stripEnd trims it to "a,b". Two versions of one name put that
        // name in twice.
        for ( int i = 0; i < associatedServices.size (); i++ ) {
            String nameVersionKey = associatedServices.get ( i );
            String nameVersionArray[] = ServicesHelper.splitVersionQualifiedName ( nameVersionKey );
            String serviceName = nameVersionArray[0];

            services.append ( serviceName + "," );
            servicesToDeleteSet.add ( nameVersionKey );
        }

        String serviceNames = StringUtils.stripEnd ( services.toString (), "," );
        // End of construction for service-names query string

        // Construct Query string for authservice API Call
        StringBuffer servicesGetLocation = new StringBuffer ();
        // Queries app-service records of this type and environment for all names in one call;
        // "$expand=apps" asks for the apps using each service.
        servicesGetLocation.append ( sessionState.getAuthUrl () )
                           .append ( "/api/v1/appservices" )
                           .append ( "?svctype=" + serviceType )
                           .append ( "&svcname=" + serviceNames )
                           .append ( "&envguid=" + environmentGuid )
                           .append ( "&$expand=apps" );
        // Fetch the services for the given names in one network call
        String authResponse = getResponse ( servicesGetLocation.toString (), sessionState.getClaimsToken (), null );
        JSONArray response = new JSONArray ( authResponse );
        // Iterate through all the services(which will have same serviceType
        // and environment guid), to check whether any other app is using it
        for ( int i = 0; i < response.length (); i++ ) {

            JSONObject service = response.getJSONObject ( i );
            JSONArray apps = service.getJSONArray ( "apps" );
            // Rebuilds the name-version key from each returned record. Records for versions not in
            // the candidate set are ignored.
            String serviceKeyToDelete = ServicesHelper
                    .createVersionQualifiedName ( service.getString ( "name" ), service.getString ( "version" ) );

            if ( servicesToDeleteSet.contains ( serviceKeyToDelete ) && apps != null ) {

                // More than one app keeps the service. Exactly one app keeps it unless that app is
                // this one. Zero apps, or a candidate missing from the response, leaves it marked
                // for deletion. Example: apps [this] deletes it; apps [other] keeps it; apps
                // [this, other] keeps it.
                if ( apps.length () > 1 ) {
                    // It is used in more than 1 app, so do not delete it
                    servicesToDeleteSet.remove ( serviceKeyToDelete );
                }
                else if ( apps.length () == 1 ) {
                    // Keep it if the only app using it is another app
                    String appInstanceId = apps.getJSONObject ( 0 ).getString ( "appid" );
                    if ( !context.getAppInstanceId ().equals ( appInstanceId ) ) {
                        servicesToDeleteSet.remove ( serviceKeyToDelete );
                    }

                }

            }

        }
        // HashSet order is not defined, so the returned list has no guaranteed order.
        return new ArrayList<String> ( servicesToDeleteSet );
    }

    /**
     * Returns resource ns id for the given service type
     */
    public String getResourceNsId ( String environmentName, String serviceType ) {
        // Matches case-insensitively. Integration and ObjectService share "<env>.integration", so
        // "dev" with "Sync" gives "dev.sync". Other types, and a null type, return null.
        if ( serviceType == null )
            return null;
        if ( serviceType.equalsIgnoreCase ( INTEGRATION_SERVICE )
                || serviceType.equalsIgnoreCase ( OBJECT_SERVICE ) ) {
            return environmentName + "." + "integration";
        } else if ( serviceType.equalsIgnoreCase ( MESSAGING_SERVICE ) ) {
            return environmentName + "." + "messaging";
        } else if ( serviceType.equalsIgnoreCase ( SYNC_SERVICE ) ) {
            return environmentName + "." + "sync";
        }

        return null;
    }

    /**
     * Returns bulk import url
     */

    public static String getBulkImportUrl ( SessionState sessionState ) {
        // stripEnd removes all trailing slashes, so an auth URL X ending in "/" or "//" still
        // yields X without them + "/api/v1/import".
        String authUrl = sessionState.getAuthUrl ();
        authUrl = StringUtils.stripEnd ( authUrl, "/" );
        return authUrl + "/api/v1/import";
    }

    /**
     * Fills the context with the services associated to the app
     * @throws CustomException
     */
    public void fetchAssociatedServiceDetails ( PublishOperationContext context )
            throws CustomException, IOException {

        // Loads every service of the app with no type filter and appends the results to the
        // context's lists without clearing them, so each context should be filled once.
        JSONArray services = getServices ( context.getSessionState (), context.getAppInstanceId (), null );

        for ( int index = 0; index < services.length (); index++ ) {
            JSONObject service = services.getJSONObject ( index );
            String type = service.getString ( "type" );

            // Messaging and Identity are stored by plain name. Integration and ObjectService are
            // stored as version-qualified keys, the form getServicesToDelete splits and matches.
            // Sync and Webapp keep the whole JSON object, with a later one replacing an earlier
            // one. Other types are skipped.
            if ( type.equals ( AuthAPIHelper.MESSAGING_SERVICE ) ) {
                context.getMessagingServices ().add ( service.getString ( "name" ) );
            } else if ( type.equals ( AuthAPIHelper.IDENTITY_SERVICE ) ) {
                context.getIdentityServices ().add ( service.getString ( "name" ) );
            } else if ( type.equals ( AuthAPIHelper.INTEGRATION_SERVICE ) ) {
                context.getIntegrationServices ().add (
                        ServicesHelper.createVersionQualifiedName ( service.getString ( "name" ), service
                                .getString ( "version" ) ) );
            } else if ( type.equals ( AuthAPIHelper.OBJECT_SERVICE ) ) {
                context.getObjectServices ().add (
                        ServicesHelper.createVersionQualifiedName ( service.getString ( "name" ), service
                                .getString ( "version" ) ) );
            } else if ( type.equals ( AuthAPIHelper.SYNC_SERVICE ) ) {
                context.setSyncService ( service );
            } else if ( type.equals ( AuthAPIHelper.WEBAPP ) ) {
                context.setWebAppService ( service );
            }
        }
    }
}

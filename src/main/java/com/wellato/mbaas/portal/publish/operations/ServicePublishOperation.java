/*
 * Collects the project's services from five source folders, packs their definitions into one
 * in-memory zip and the JARs they link into a second zip, then publishes both to the target
 * environment and associates the services with apps. processServices fills the shared instance
 * maps (service versions, linked JAR ids and metadata, services grouped by auth type). processJARs
 * must run after it, because it turns those ids into the JAR zip and into the per-service JAR name
 * lists. execute times each remote phase, only logs a warning when a limit is passed, and stores
 * the returned service GUID in the context for the poll step.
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
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.helper.ReconfigurationHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePublishOperation extends AbstractOperation<PublishMetadata> {

    
    private static final Logger logger = Logger.getLogger(ServicePublishOperation.class);
    
    private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
    private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
    private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
    private ReconfigurationHelper reconfigurationHelper = new ReconfigurationHelper();
    
    /**
     * Warning limits in milliseconds: 15000 for packaging, 15000 for publishing and 10000 for the
     * association call. Crossing one only logs a WARN, and the operation carries on.
     */
    private static long PACKAGE_CREATION_THRESHOLD = 15 * 1000;
    private static long PUBLISH_CALL_THRESHOLD = 15 * 1000;
    private static long ASSOCIATE_CALL_THRESHOLD = 10 * 1000;
    
    /**
     * JAR metadata keyed by artifact id, merged from every service's linked JARs; processJARs
     * reads each JAR's "name" from it.
     */
    private HashMap<Integer, JSONObject> jarIdMetaMap = new HashMap<Integer, JSONObject>();
    
    /**
     * Union of all linked JAR ids. Being a TreeSet, it holds a JAR shared by several services
     * once, and the JAR zip is written in ascending id order.
     */
    private TreeSet<Integer> associatedJARs = new TreeSet<Integer>();
    
    /**
     * Per service name, the ids of its linked JARs. A name seen again in a later folder replaces
     * the earlier set.
     */
    private HashMap<String, Set<Integer>> serviceNameJARIdsMap = new HashMap<String, Set<Integer>>();
    
    /**
     * Per service name, the JAR names. processServices seeds an empty list for every service found
     * and processJARs fills it, so an empty map means no folder returned any service.
     */
    private HashMap<String, List<String>> serviceNameJARNamesMap = new HashMap<String, List<String>>();
    
    /**
     * Services grouped by auth type. The four integration and orchestration folders all append to
     * the same "Integration" list, which execute hands to associateServices.
     */
    private HashMap<String, List<JSONObject>> servicesMapByType = new HashMap<String, List<JSONObject>>();
    
    /**
     * Service name to the "version" field of its record; a repeated name keeps the value from the
     * last folder processed.
     */
    private HashMap<String, String> serviceNameToVersionMap = new HashMap<String, String>();
    
    /**
     * Definitions zip built by execute; it stays null after generateArtifactsForExportServerWar,
     * which writes no definitions.
     */
    ByteArrayOutputStream serviceConfigStream = null;
    
    /**
     * JAR zip, left null unless at least one linked JAR was found; execute passes it to
     * publishServices either way.
     */
    ByteArrayOutputStream customLibStream = null;
    
    private String environmentGuid;

    private SessionState sessionState;
    
    private String projectId;

    public ServicePublishOperation(PublishOperationContext context) {
        super(context);
    }
    
    public ByteArrayOutputStream getCustomLib() {
        return customLibStream;
    }

    /**
     * Returns the live map, so the JAR name lists are filled only once processJARs has run.
     */
    public HashMap<String, List<String>> getServiceJARMapping() {
        return serviceNameJARNamesMap;
    }

    public HashMap<String, String> getServiceNameToVersionMap() {
        return serviceNameToVersionMap;
    }
    

    @Override
    public OperationResult<PublishMetadata> execute() {
        try {
            environmentGuid = context.getEnvironmentGuid();
            sessionState = context.getSessionState();
            projectId = context.getProjectId();

            // generate Service package and obtain stream
            long startTime = System.currentTimeMillis();

            // The zip wraps serviceConfigStream, so the bytes handed to publishServices are
            // complete only after the close below writes the zip's trailing directory.
            serviceConfigStream = new ByteArrayOutputStream();
            ZipOutputStream zipStream = new ZipOutputStream(serviceConfigStream);

            // Services under 'integration' folder
            processServices(zipStream, "integration", "Integration");

            // Services under 'integration/ide' folder
            processServices(zipStream, "integration/ide", "Integration");

            // Services under 'orchestration' folder are the orchestration services
            processServices(zipStream, "orchestration", "Integration");

            // Services under 'orchestration/ide' folder
            processServices(zipStream, "orchestration/ide", "Integration");

            // Object services
            processServices(zipStream, "objectsvcs", "ObjectService");

            // since we have no services to publish, we can end
            // this operation here
            if (serviceNameJARNamesMap.isEmpty()) {
                // Reached only when all five folders returned no services, so publishServices and
                // associateServices are never called in that case.
                String successMessage = "No services to publish";
                OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(
                        context.getPublishMetadata(), new OperationResultState(true, "Success", successMessage, null));
                return result;

            }

            zipStream.close();

            // When no service links a JAR, customLibStream stays null and every per-service JAR
            // name list stays empty.
            if (associatedJARs.size() > 0) {
                processJARs();
            }

            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - startTime;

            // Example: fetching and zipping took 16000 ms, which is over 15000, so a WARN is
            // logged and publishing still goes ahead.
            if (elapsedTime > PACKAGE_CREATION_THRESHOLD) {
                PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(),
                        "Retrieval of services and JARs to publish took too long " + elapsedTime + " msecs.", logger,
                        Level.WARN, context.getSessionState());
            }

            // Each phase is timed from the last clock read of the previous one, so the three
            // warnings measure separate calls.
            startTime = currentTime;

            // Publish to environment
            String serviceGuid = accountsAPIHelper.publishServices(serviceConfigStream, customLibStream,
                    serviceNameJARNamesMap, serviceNameToVersionMap, sessionState, environmentGuid, projectId, !context.isManualPublishEnvironment());

            currentTime = System.currentTimeMillis();
            elapsedTime = currentTime - startTime;

            if (elapsedTime > PUBLISH_CALL_THRESHOLD) {
                PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(),
                        "Publish call to environment " + environmentGuid + " took too long " + elapsedTime + " msecs.",
                        logger, Level.WARN, context.getSessionState());
            }
            
            startTime = currentTime;
            
            // Associate the published services with existing apps
            authAPIHelper.associateServices(context, servicesMapByType);
            
            currentTime = System.currentTimeMillis();
            elapsedTime = currentTime - startTime;
            
            if (elapsedTime > ASSOCIATE_CALL_THRESHOLD) {
                PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(),
                        "Auth call to associate services took too long " + elapsedTime + " msecs.",
                        logger, Level.WARN, context.getSessionState());
            }

            String successMessage = "Services published successfully";

            // ServicePublishPollOperation later reads this GUID, marked not done, to ask whether
            // the deployment has finished.
            OperationInfo operation = new OperationInfo(serviceGuid, false);
            
            context.setServiceGuid(serviceGuid);
            context.getPublishMetadata().setIntegrationOperation(operation);

            OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(
                    context.getPublishMetadata(), new OperationResultState(true, "Success", successMessage, null));

            return result;
        } catch (CustomException e) {
            // A CustomException is turned into the result by handleCustomException. Any other
            // exception falls to the next branch.
            PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "execute: Failed to publish. ", logger, Level.ERROR, context.getSessionState(), e);
            String failureMessage = "Failed to publish Integration/Orchestration services - " + e.getMessage();
            return accountsAPIHelper.handleCustomException(e, "server", failureMessage, context);
        } catch (Exception e) {
            PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "execute: Failed to publish. ", logger, Level.ERROR, context.getSessionState(), e);

            String failureMessage = "Failed to publish Integration/Orchestration services - "
                    + e.getMessage();
            
            // Unlike the success path, the payload here is fresh metadata from
            // PublishHelper.getMetadata(false), not the context's metadata, and the message
            // carries the request tracking id.
            OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(
                    PublishHelper.getMetadata(false), new OperationResultState(false, "Failure",
                            String.format("Internal Error. %s [ Tracking id - %s ]", failureMessage, HttpUtil.getRequestId()), null));

            return result;
        }
    }

    @Override
    public OperationResult<PublishMetadata> rollback() {
        // TODO need to implement rollback for the
        // publish API
        return null;
    }
    
    /**
     * Fetches the services of one folder type and records each in the shared maps, together with
     * its linked JARs. When zipStream is non-null it also writes the service's files and
     * definition under "<name>/services/". authServiceType picks the servicesMapByType list the
     * service joins. A failure on any one service is logged with its name and id and rethrown,
     * which stops the whole run.
     */
    private void processServices(ZipOutputStream zipStream, String serviceType,
            String authServiceType) throws Exception {
        SessionState sessionState = context.getSessionState();
        JSONArray services = null;
        services = waasAPIHelper.getServices(sessionState, context.getProjectId(), serviceType);

        List<JSONObject> associatedServices = servicesMapByType.get(authServiceType);

        if (associatedServices == null) {
            associatedServices = new ArrayList<JSONObject>();
            servicesMapByType.put(authServiceType, associatedServices);
        }

        for (int index = 0; index < services.length(); index++) {
            JSONObject service = services.getJSONObject(index);

            String serviceName = service.getString("name");
            String serviceId = service.getString("id");

            // Seeding the list before the JARs are fetched ensures processJARs finds a list for
            // every name in serviceNameJARIdsMap.
            serviceNameJARNamesMap.put(serviceName, new ArrayList<String>());
            serviceNameToVersionMap.put(serviceName, service.getString("version"));

            associatedServices.add(service);

            InputStream serviceDef = null;
            try {
                // Get the JAR meta for linked jars
                HashMap<Integer, JSONObject> jars = waasAPIHelper.getLinkedJarsByType(context.getHttpSession(),
                        serviceId, null);
                // A JAR linked by several services keeps one metadata entry, since each later put
                // uses the same id key.
                jarIdMetaMap.putAll(jars);

                serviceNameJARIdsMap.put(serviceName, jars.keySet());

                associatedJARs.addAll(jars.keySet());
                if (zipStream != null) {
                    // fetch all files associated with the service and store them in the zip under
                    // SvcName/services/ directory
                    if ("integration/ide".equals(serviceType)) {

                        // Only integration/ide services get their linked files copied. The
                        // download is itself a zip whose entries are re-rooted under the service
                        // name: entry "a/b.js" of service "Svc" becomes "Svc/services/a/b.js".
                        byte[] fileZipStream = waasAPIHelper.getFilesLinkedToService(context.getHttpSession(), serviceId);

                        ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(fileZipStream));

                        ZipEntry entry = null;
                        while ((entry = zipInputStream.getNextEntry()) != null) {

                            zipStream.putNextEntry(new ZipEntry(serviceName + "/services/" + entry.getName()));

                            // Entries are copied in 2048-byte chunks. read returns -1 at the end
                            // of the current entry, which ends the inner loop.
                            byte[] buffer = new byte[2048];
                            int length = 0;
                            while ((length = zipInputStream.read(buffer)) > 0) {
                                zipStream.write(buffer, 0, length);
                            }
                            zipStream.closeEntry();
                        }

                        zipInputStream.close();
                    }

                    serviceDef = waasAPIHelper.getServiceDefinition(context.getHttpSession(), serviceId, serviceType);

                    // a service may have no definition
                    if (serviceDef != null) {

                        // putNextEntry closes any open entry, so these two directory entries are
                        // written empty and only the .xml entry receives bytes. If a service name
                        // came with a definition from two folders, these entry names would repeat,
                        // and ZipOutputStream rejects a repeat with a ZipException.
                        zipStream.putNextEntry(new ZipEntry(serviceName + "/"));
                        zipStream.putNextEntry(new ZipEntry(serviceName + "/services/"));

                        zipStream.putNextEntry(new ZipEntry(serviceName + "/services/" + serviceName + ".xml"));

                        // Replace BE Svcs URLs with Environment specific URLs
                        JSONObject serviceProfiles = reconfigurationHelper.getProfile(context.getProfile(), "integration").
                                getJSONObject("services");
                        // Will make sure to apply transformation only is the services being published are
                        // of type integration. We don't want to do this for orchestration services
                        if ("integration".equals(serviceType) && serviceProfiles != null && 
                                serviceProfiles.has(serviceId)) {
                            // overrideServiceDef rewrites the definition using this service id's
                            // profile entry; in every other case the definition is copied byte for
                            // byte.
                            zipStream.write(
                                    reconfigurationHelper.overrideServiceDef(serviceDef, serviceProfiles.getJSONObject(serviceId), context.getHttpSession(), context.getProjectId()).toByteArray());
                        }else {
                            zipStream.write(IOUtils.toByteArray(serviceDef));
                        }

                        zipStream.closeEntry();
                    }
                }
            } catch (Exception e) {
                PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "processServices: Failed to process service '" + serviceName
                        + "', service id - " + serviceId + ". ", logger, Level.ERROR, sessionState, e);
                throw e;
            } finally {
                // Runs whether the service succeeded or failed, and closeQuietly ignores a null
                // definition.
                IOUtils.closeQuietly(serviceDef);
            }
        }
    }

    /**
     * Builds customLibStream with one zip entry per linked JAR, named by its metadata, then fills
     * each service's JAR name list from its id set. Example: service A links ids {3, 7} and B
     * links {7}. The zip gets two entries, A's list becomes [name of 3, name of 7] and B's becomes
     * [name of 7].
     */
    private void processJARs() throws Exception {
        customLibStream = new ByteArrayOutputStream();

        ZipOutputStream zipStream = new ZipOutputStream(customLibStream);

        // write all JAR contents to the zip
        for (int artifactId : associatedJARs) {
            JSONObject jarMeta = jarIdMetaMap.get(artifactId);

            String jarName = jarMeta.getString("name");

            byte[] jarContent = waasAPIHelper.getJarContent(context.getHttpSession(), String.valueOf(artifactId));

            zipStream.putNextEntry(new ZipEntry(jarName));

            zipStream.write(jarContent, 0, jarContent.length);

            zipStream.closeEntry();
        }

        // map each service to the names of its linked JARs
        for (Map.Entry<String, Set<Integer>> entry : serviceNameJARIdsMap.entrySet()) {

            List<String> jarNames = serviceNameJARNamesMap.get(entry.getKey());

            for (int jarId : entry.getValue()) {
                JSONObject jarMeta = jarIdMetaMap.get(jarId);
                String jarName = jarMeta.getString("name");
                jarNames.add(jarName);
            }

        }
        zipStream.close();
    }

    /**
     * Runs the collection for three folders with no zip, so only the maps and, when JARs are
     * linked, customLibStream are produced; callers read them through the getters. Repeated calls
     * on one instance add to the maps already filled.
     */
    public void generateArtifactsForExportServerWar() throws Exception {
        try {
            // Used for exporting the server WAR - integration/ide and orchestration/ide are not processed.
            // Services under 'integration' folder
            processServices(null, "integration", "Integration");

            // Services under 'orchestration' folder are the orchestration services
            processServices(null, "orchestration", "Integration");

            processServices(null, "objectsvcs", "ObjectService");

            if (associatedJARs.size() > 0) {
                processJARs();
            }
        } catch (Exception e) {
            PortalLoggerUtil.log(context.getPublishOperationId(), context.getProjectId(), "processServices: Failed to export server WAR ", logger, Level.ERROR, sessionState, e);
            throw e;
        }
    }

    @Override
    public String getErrorMessage() {
        return "Failed to publish Integration Services of the app";
    }

    @Override
    public String getSuccessMessage() {
        return "Integration and Orchestration Services published";
    }

}

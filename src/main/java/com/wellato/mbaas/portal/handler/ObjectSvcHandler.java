/*
 * Turns caller-supplied JSON into object-service calls: importing objects, adding a verb to an
 * object, testing a verb, checking a service name and checking identity-provider references. Each
 * public method builds its own OperationResultState and calls the backend through the helper
 * fields. None of them throws: failures are logged through PortalLoggerUtil and reported in that
 * state. Imported objects come either from metadata fetched through an EndpointForm built from the
 * request's endpoint, or from service operations that createObject and populateFields turn into
 * Entity objects.
 */
package com.wellato.mbaas.portal.handler;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.InputParam;
import com.wellato.mbaas.designer.helper.IdentityProviderHelper;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.controller.SyncController;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.ServiceOperation;
import com.wellato.mbaas.portal.entity.ServiceParameter;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Entity;
import com.wellato.sd.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class ObjectSvcHandler {
    private static Logger logger = Logger.getLogger(ObjectSvcHandler.class);
    /**
     * The helpers are created with the handler rather than injected, so every call on this
     * component instance uses the same helper objects.
     */
    private ServicesHelper servicesHelper = new ServicesHelper();
    private WaasAPIHelper  waasAPIHelper  = new WaasAPIHelper();
    private IdentityProviderHelper identityProviderHelper = new IdentityProviderHelper();

    /**
     * Accepts a JSON body in one of two shapes and sends the resulting object array to the object
     * service. On success the payload is the import response as text, with "partial" and
     * "partial_msg" added when some objects were skipped. On any exception no payload is set and
     * the state carries a message instead.
     */
    public OperationResult<String> importObjects(String appId, String serviceId, String object, HttpSession httpSession) {
        OperationResult<String> response = new OperationResult<String>();

        OperationResultState state = new OperationResultState();
        response.setOperationResultState(state);

        try {
            JSONObject serviceObj = new JSONObject(object);
            JSONArray objects = new JSONArray();
            // With an "endpoint" key, a form built from the endpoint's type, name, url and config
            // fetches metadata for the request's "metadata" object, and its "objects" array is
            // used as is. An unknown type name makes EndpointType.valueOf throw, which the generic
            // catch reports.
            if (serviceObj.has("endpoint")) {
                JSONObject endpointObj = serviceObj.getJSONObject("endpoint");
                JSONObject config = endpointObj.getJSONObject("config");
                String serviceName = endpointObj.getString("name");
                EndpointType endpointType = EndpointType.valueOf(endpointObj.getString("type"));
                String baseUrl = endpointObj.getString("url");
                EndpointForm endpointForm = servicesHelper.createForm(endpointType, serviceName, baseUrl, config, null);
                JSONObject metadata = endpointForm.fetchMetadata(serviceObj.getJSONObject("metadata"), httpSession, serviceId);
                objects = metadata.getJSONArray("objects");
            } else {
                List<Entity> entities = new ArrayList<Entity>();
                JSONArray metadata = serviceObj.getJSONArray("metadata");
                for (int i = 0; i < metadata.length(); i++) {
                    JSONObject objectMeta = metadata.getJSONObject(i);
                    String svcId = objectMeta.getString("serviceId");
                    String svcType = objectMeta.getString("type");
                    String operationId = objectMeta.getString("operationId");
                    String objectName = objectMeta.getString("objectName");
                    Entity entity = createObject(svcId, svcType, operationId, objectName, httpSession);
                    entities.add(entity);
                }

                // The entities are written with Jackson and parsed back into org.json, so both
                // branches pass the same JSONArray type to the import call; an empty metadata
                // array yields an empty array.
                objects = new JSONArray(new ObjectMapper().writeValueAsString(entities));
            }

            int objectsCount = objects.length();
            JSONObject importResponse = waasAPIHelper.importObjectsToObjectService(serviceId, objects, httpSession);
            JSONArray objectsImported = importResponse.getJSONArray("content");
            // Fewer objects came back than were sent: report the ones that were skipped
            if (objectsImported.length() < objectsCount) {
                // Both arrays are read back as Entity lists only to compare names; this works for
                // either branch because both produce Entity-shaped JSON.
                List<Entity> requestObjectList = new ObjectMapper().readValue(objects.toString(), new TypeReference<List<Entity>>() {
                });
                List<String> requestObjectNamesList = Lists.transform(requestObjectList, new Function<Entity, String>() {
                    @Override
                    public String apply(Entity from) {
                        return from.getName();
                    }
                });

                List<Entity> responseObjectList = new ObjectMapper().readValue(objectsImported.toString(), new TypeReference<List<Entity>>() {
                });
                List<String> responseObjectNamesList = Lists.transform(responseObjectList, new Function<Entity, String>() {
                    @Override
                    public String apply(Entity from) {
                        return from.getName();
                    }
                });

                // Removing every returned name leaves the names that were sent but not returned,
                // and removeAll drops every copy of a name. Example: sending A, B and C and
                // getting back only A leaves [B, C], so partial_msg reads "Object(s) - [B, C]
                // which are already part of this Object Service are not imported again".
                requestObjectNamesList.removeAll(responseObjectNamesList);

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Object(s) - " + requestObjectNamesList);
                stringBuilder.append(" which are already part of this Object Service are not imported again");
                importResponse.put("partial", true);
                importResponse.put("partial_msg", stringBuilder.toString());
            }
            state.setSuccess(true);
            response.setPayload(importResponse.toString());
        } catch (DataAdapterException e) {
            PortalLoggerUtil.log(appId, "Failed to import objects. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            // A "407" error code gets a proxy-credentials message; the blank check keeps equals
            // from being called on a null code.
            if (StringUtils.isNotBlank(e.getErrorCode()) && e.getErrorCode().equals("407")) {
                state.setDetailedMessage("Failed to import objects. Proxy authentication failed. Please check proxy credentials");
            } else {
                state.setDetailedMessage("Failed to import objects. " + e.getMessage());
            }
        } catch (Exception e) {
            PortalLoggerUtil.log(appId, "Failed to import objects. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            state.setDetailedMessage("Failed to import objects. " + e.getMessage());
        }
        return response;
    }

    /**
     * Success means the name may be used. The helper is asked only when there is no old name or
     * the name has changed, so keeping a service's current name always passes. A non-null message
     * from the helper marks failure with that message; an exception gives a generic message.
     */
    public OperationResult<String> validateServiceName(String oldName, String newName, String appId, HttpSession httpSession) {
        OperationResult<String> response = new OperationResult<String>();
        OperationResultState state = new OperationResultState();

        String errorMsg = null;

        try {
            if (StringUtils.isBlank(oldName) || (!oldName.equals(newName))) {
                errorMsg = servicesHelper.validateServiceName(httpSession, oldName, newName, "ObjectService");
            }
            if (errorMsg != null) {
                state.setSuccess(false);
                state.setDetailedMessage(errorMsg);
            } else {
                state.setSuccess(true);
            }
        } catch (Exception e) {
            PortalLoggerUtil.log(appId, "Failed to validate object service name. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            state.setDetailedMessage("Failed to validate object service name");
        }
        response.setOperationResultState(state);
        return response;
    }

    /**
     * Fetches a verb definition from the backend described by the request's endpoint, then adds it
     * as verbName to the given object and returns the creation response as the payload. Here the
     * "endpoint" key is required; without it getJSONObject throws and the generic catch reports
     * the failure.
     */
    public OperationResult<String> createObjectVerb(String appId, String serviceId, String objectId, String verbName, String requestPayload, HttpSession httpSession) {
        OperationResult<String> response = new OperationResult<String>();
        OperationResultState state = new OperationResultState();
        response.setOperationResultState(state);

        try {
            JSONObject serviceObj = new JSONObject(requestPayload);
            JSONObject endpointObj = serviceObj.getJSONObject("endpoint");
            JSONObject config = endpointObj.getJSONObject("config");
            String serviceName = endpointObj.getString("name");
            EndpointType endpointType = EndpointType.valueOf(endpointObj.getString("type"));
            String baseUrl = endpointObj.getString("url");
            String endpointId = endpointObj.getString("id");
            JSONObject metadataObject = serviceObj.getJSONObject("metadata");
            // The endpoint id is written into the request's metadata before the fetch, so the form
            // receives it along with the rest of the verb metadata.
            metadataObject.put("endpointId", endpointId);
            EndpointForm endpointForm = servicesHelper.createForm(endpointType, serviceName, baseUrl, config, null);
            JSONObject metadata = endpointForm.fetchMetadata(metadataObject, httpSession, serviceId);
            JSONObject verbDefinition = metadata.getJSONObject("verbDefinition");

            JSONObject verbCreateResponse = waasAPIHelper.createObjectVerbInObjectService(serviceId, objectId, verbName, verbDefinition, httpSession);
            state.setSuccess(true);
            response.setPayload(verbCreateResponse.toString());
        } catch (DataAdapterException e) {
            PortalLoggerUtil.log(appId, "Failed to create verb definition for verb [" + verbName + "] for object ["
                    + objectId + "]. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            if (StringUtils.isNotBlank(e.getErrorCode()) && e.getErrorCode().equals("407")) {
                state.setDetailedMessage("Failed to import objects. Proxy authentication failed. Please check proxy credentials");
            } else {
                state.setDetailedMessage("Failed to create verb definition for verb [" + verbName + "] " + e.getMessage());
            }
        } catch (Exception e) {
            PortalLoggerUtil.log(appId, "Failed to create verb definition for verb [" + verbName + "] for object ["
                    + objectId + "]. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            state.setDetailedMessage("Failed to create verb definition for verb [" + verbName + "] " + e.getMessage());
        }
        return response;
    }

    /**
     * Runs a test call with the parsed test payload and writes the result into the caller's
     * response; the returned status is meant for the HTTP reply. Only serviceId and the payload
     * reach the helper, while objectId and verbName appear only in log and error text.
     */
    public HttpStatus testObjectService(String serviceId, String objectId, String verbName, String testPayload, HttpSession httpSession, OperationResult<String> response) {
        OperationResultState state = new OperationResultState();
        response.setOperationResultState(state);
        HttpStatus httpStatus = HttpStatus.OK;
        try {
            JSONObject jsonTestData = new JSONObject(testPayload);
            String testResponse = servicesHelper.getTestServiceResponse(httpSession, serviceId, jsonTestData);
            state.setSuccess(true);
            response.setPayload(testResponse);
        } catch (CustomException e) {
            PortalLoggerUtil.log(serviceId, "Failed to test object for verb [" + verbName + "] for object ["
                    + objectId + "]. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            state.setDetailedMessage("Failed to test object for verb [" + verbName + "]. " + e.getMessage());
            // A CustomException supplies its own error code as the status, so a helper failure can
            // surface with that status; any other exception gives 500.
            httpStatus = HttpStatus.valueOf(e.getErrorCode());
        } catch (Exception e) {
            PortalLoggerUtil.log(serviceId, "Failed to test object for verb [" + verbName + "] for object ["
                    + objectId + "]. Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            state.setDetailedMessage("Failed to test object for verb [" + verbName + "]. " + e.getMessage());
            httpStatus = HttpStatus.valueOf(500);
        }
        return httpStatus;
    }

    /**
     * Looks up the object service's endpoint and runs a check only when the endpoint config names
     * an identityProvider; the endpoint's form then checks serviceName against the app's identity
     * providers. A non-blank message from that check is a warning, not a failure: success stays
     * true and newFlag becomes "warning". A missing endpoint or config skips the check and returns
     * success with the flag "success".
     */
    public OperationResult<String> validateReferences(String appId, String objectSvcId, String serviceName, HttpSession httpSession) {
        OperationResult<String> response = new OperationResult<String>();
        OperationResultState state = new OperationResultState();
        state.setNewFlag("success");

        try {
            Endpoint endpoint = waasAPIHelper.getObjectServiceEndpoint(httpSession, objectSvcId);
            if (endpoint != null) {
                Map<String, String> endpointConfig = endpoint.getConfig();
                if (endpointConfig != null && StringUtils.isNotBlank(endpointConfig.get("identityProvider"))) {
                    JSONArray identityProviders = identityProviderHelper.getIdentityProviders(httpSession, "", appId, true);
                    EndpointForm endpointForm = servicesHelper.createForm(endpoint);
                    String errorMessage = endpointForm.validateReference(identityProviders, serviceName);
                    if (StringUtils.isNotBlank(errorMessage)) {
                        state.setNewFlag("warning");
                        state.setDetailedMessage(errorMessage);
                    }
                }
            }
            state.setSuccess(true);
        } catch (Exception e) {
            // On an exception newFlag keeps its initial "success" value, so only the success field
            // marks the failure.
            PortalLoggerUtil.log(appId, "Failed to validate references of object service : " + objectSvcId + " . Exception -", logger, Level.ERROR, httpSession, e);
            state.setSuccess(false);
            state.setDetailedMessage("Failed to validate references of object service");
        }
        response.setOperationResultState(state);
        return response;
    }

    /**
     * Builds a service-driven Entity named objectName whose backendMeta property records the
     * service and operation it maps to. serviceType is used only to look up the operation and is
     * not stored.
     */
    private Entity createObject(String serviceId, String serviceType, String operationId, String objectName,
                               HttpSession httpSession) throws Exception {
        HashMap<String, String> backendMeta = new HashMap<String, String>();
        backendMeta.put("serviceId", serviceId);
        backendMeta.put("operationId", operationId);

        Entity entity = new Entity();
        entity.setName(objectName);
        entity.setType("svcdriven");
        entity.getEntityProperties().put("backendMeta", backendMeta);

        populateFields(serviceId, serviceType, operationId, entity.getFields(), httpSession);

        return entity;
    }

    /**
     * Appends one Field per attribute collected from the operation's inputs and then from its
     * outputs. The map compares keys ignoring case, so keys that differ only in case share one
     * entry, and fields are added in case-insensitive alphabetical order rather than in operation
     * order.
     */
    private void populateFields(String serviceId, String serviceType, String operationId, List<Field> fields,
                                HttpSession httpSession) throws Exception {
        ServiceOperation operation = servicesHelper.getServiceOperation(httpSession, serviceId, operationId, serviceType, false);

        TreeMap<String, JSONObject> fieldsMap = new TreeMap<String, JSONObject>(String.CASE_INSENSITIVE_ORDER);
        for (ServiceParameter param : operation.getInputs()) {
            SyncController.addAttribute(fieldsMap, param);
        }
        for (ServiceParameter param : operation.getOutputs()) {
            SyncController.addAttribute(fieldsMap, param);
        }
        for (JSONObject fieldObj : fieldsMap.values()) {
            String name = fieldObj.getString("name");
            String type = fieldObj.getString("type");
            // A type of exactly "int" is replaced by entry 3 of InputParam.dataTypes; every other
            // type is copied unchanged.
            if (type.equals("int")) {
                type = InputParam.dataTypes[3];
            }
            Field field = new Field();
            field.setName(name);
            field.setSourceFieldname(name);
            field.setDescription(name);
            field.setDataType(type);
            field.getFieldProperties().put("autoGenerated", String.valueOf(false));
            fields.add(field);
        }
    }

}

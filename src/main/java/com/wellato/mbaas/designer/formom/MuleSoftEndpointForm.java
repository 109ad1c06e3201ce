/*
 * Holds the settings of a MuleSoft endpoint in one of two discovery modes: "anypoint", which keeps
 * a user name and password in connectionProperties, or "file", which keeps a RAML file name and
 * its bytes in content. createEndpoint and both populate methods copy these settings between the
 * form, the Endpoint config and JSON, each after the RESTEndpointForm base has done its part.
 * isValid, login, fetchMetadata and addOperation each build a new MuleSoftConnector from
 * connectionProperties, content and the proxy flag. In file mode, fetchMetadata and addOperation
 * first reload content from the project file stored under "ramlfile", which handleSave writes or
 * deletes. addOperation turns a chosen group, version, resource and list of HTTP methods into REST
 * operations, filling their inputs, headers, outputs and request template, then returns them as
 * JSON.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.mbaas.designer.connector.DataAdapterWrapper;
import com.wellato.mbaas.designer.connector.MuleSoftConnector;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mule.metadata.model.MuleEntityMetadata;
import com.wellato.mule.metadata.model.MuleFieldMetadata;
import com.wellato.mule.metadata.model.MuleHttpHeaderMetadata;
import com.wellato.mule.metadata.model.MuleQueryParameterMetadata;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MuleSoftEndpointForm extends RESTEndpointForm {

    /**
     * These keys name the credentials both in connectionProperties and in the endpoint config, so
     * values keep their names as they move between the two.
     */
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";

    /**
     * Keys read from the JSON sent to fetchMetadata and addOperation to pick an API group, version
     * and resource.
     */
    public static final String GROUP = "apiGroup";
    public static final String VERSION = "apiVersion";
    public static final String RESOURCE = "apiResource";

    /**
     * The two values apiDiscoveryType is compared against; createEndpoint, both populate methods
     * and isValid treat every value other than "anypoint" as the file branch.
     */
    private static final String API_DISCOVERY_TYPE_ANYPOINT = "anypoint";
    private static final String API_DISCOVERY_TYPE_FILE = "file";

    /**
     * Used only in file mode; stored as "ramlFileName" in config and used as the upload name in
     * handleSave.
     */
    private String ramlFileName = null;

    private String apiDiscoveryType = API_DISCOVERY_TYPE_ANYPOINT;

    /**
     * RAML bytes handed to every connector; set by the byte-array constructor or reloaded from the
     * stored project file before metadata is fetched in file mode.
     */
    private byte[] content = null;

    /**
     * Passed whole to each MuleSoftConnector; populateJSON writes every entry of it into the
     * endpoint config.
     */
    private HashMap<String, String> connectionProperties;

    public MuleSoftEndpointForm() {
        setType(EndpointType.MuleSoft);
        connectionProperties = new HashMap<String, String>();
    }

    public MuleSoftEndpointForm(byte[] content) {
        this();
        this.content = content;
    }

    /**
     * Returns the field itself, so callers fill in credentials by writing into this map.
     */
    public HashMap<String, String> getConnectionProperties() {
        return connectionProperties;
    }

    @Override
    public Endpoint createEndpoint() {
        Endpoint endpoint = super.createEndpoint();

        Map<String, String> config = endpoint.getConfig();
        // Only the settings of the current mode are written, but the mode itself is always written
        // so populate can later choose the same branch.
        if (apiDiscoveryType.equals(API_DISCOVERY_TYPE_ANYPOINT)) {
            config.put(USERNAME, connectionProperties.get(USERNAME));
            config.put(PASSWORD, connectionProperties.get(PASSWORD));
        } else {
            config.put("ramlFileName", ramlFileName);
        }

        config.put("apiDiscoveryType", apiDiscoveryType);

        return endpoint;
    }

    @Override
    public void populate(Endpoint endpoint) {
        super.populate(endpoint);

        Map<String, String> config = endpoint.getConfig();

        // The mode must be read first because it decides which of the other keys are read.
        apiDiscoveryType = config.get("apiDiscoveryType");
        if (apiDiscoveryType.equals(API_DISCOVERY_TYPE_ANYPOINT)) {
            connectionProperties.put(USERNAME, config.get(USERNAME));
            connectionProperties.put(PASSWORD, config.get(PASSWORD));
        } else {
            ramlFileName = config.get("ramlFileName");
        }

    }

    @Override
    public void populate(String serviceName, EndpointType endpointType, String baseUrl, JSONObject endpointConfig) {
        super.populate(serviceName, endpointType, baseUrl, endpointConfig);

        // getString throws a JSONException when the key is missing, so this JSON must always carry
        // a mode; ramlFileName below is required the same way in file mode.
        apiDiscoveryType = endpointConfig.getString("apiDiscoveryType");
        if (apiDiscoveryType.equals(API_DISCOVERY_TYPE_ANYPOINT)) {
            String val = null;
            // isNull is true for an absent key or a JSON null; the map then gets null, which
            // isValid reports as a missing user name or password.
            if (!endpointConfig.isNull(USERNAME)) {
                val = endpointConfig.getString(USERNAME);
            }
            connectionProperties.put(USERNAME, val);
            String passwordVal = null;
            if (!endpointConfig.isNull(PASSWORD)) {
                passwordVal = endpointConfig.getString(PASSWORD);
            }
            connectionProperties.put(PASSWORD, passwordVal);
        } else {
            ramlFileName = endpointConfig.getString("ramlFileName");
        }
    }

    @Override
    public void populateJSON(String serviceID, JSONObject obj, HttpSession session) throws Exception {
        super.populateJSON(serviceID, obj, session);

        // Expects the base class to have already put a "config" object into obj; getJSONObject
        // throws if it is not there.
        JSONObject endpointConfig = obj.getJSONObject("config");

        if (apiDiscoveryType.equals(API_DISCOVERY_TYPE_ANYPOINT)) {
            // Copies every map entry, so any extra property a caller put through
            // getConnectionProperties is saved too.
            for (Map.Entry<String, String> property : connectionProperties.entrySet()) {
                endpointConfig.put(property.getKey(), property.getValue());
            }
        } else {
            endpointConfig.put("ramlFileName", ramlFileName);
        }

        endpointConfig.put("apiDiscoveryType", apiDiscoveryType);
    }

    @Override
    public void updateEndpointAddressAndOperationPath(String endpointAddress, OperationForm curOpForm) {
        // Stores the address as given, without splitting off an operation path.
        curOpForm.setEndpointAddress(endpointAddress);
    }

    /**
     * Empty override, so this step changes nothing for MuleSoft operations; addresses come from
     * the fetched metadata instead.
     */
    @Override
    public void updateEndpointInfo(String endpointAddress, OperationForm curOp) {
    }

    @Override
    public void updateOperation(Service newService, OperationForm curOpForm) {
        super.updateOperation(newService, curOpForm);

        // Appends libraryName and version after the base class has filled the config list; the
        // casts below throw ClassCastException if the operation is not a RESTOperationForm.
        ArrayList<ConfigParam> configParams = newService.getServiceConfig().getServiceConfig();

        ConfigParam libCP = new ConfigParam();
        libCP.setName("libraryName");
        libCP.setValue(((RESTOperationForm) curOpForm).getLibraryName());
        configParams.add(libCP);

        ConfigParam versionCP = new ConfigParam();
        versionCP.setName("version");
        versionCP.setValue(((RESTOperationForm) curOpForm).getVersion());
        configParams.add(versionCP);

    }

    @Override
    public void updateOperation(JSONObject serviceObj, OperationForm curOp) throws URISyntaxException {
        super.updateOperation(serviceObj, curOp);

        // Same two values as the Service overload above, written here into the JSON
        // "operationconfig" object.
        JSONObject configObj = serviceObj.getJSONObject("operationconfig");
        configObj.put("libraryName", ((RESTOperationForm) curOp).getLibraryName());

        configObj.put("version", ((RESTOperationForm) curOp).getVersion());
    }

    @Override
    public String isValid(SessionState session) {

        // In anypoint mode both credentials must be non-empty before a login is tried; a non-null
        // return is the first error message, null means valid.
        if (this.apiDiscoveryType.equals(API_DISCOVERY_TYPE_ANYPOINT)) {
            String username = connectionProperties.get(USERNAME);
            if (StringUtils.isEmpty(username)) {
                return "User name needs to be specified";
            }

            String password = connectionProperties.get(PASSWORD);
            if (StringUtils.isEmpty(password)) {
                return "Password needs to be specified";
            }

            // in case of authentication, at least need to login
            try {
                MuleSoftConnector analyticsConnector = new MuleSoftConnector(connectionProperties, this.content, isUseHttpProxy());
                // Passes false here, while login passes true only in file mode.
                analyticsConnector.authenticate(false);

            } catch (Exception e) {
                // Any failure during connector creation or login is logged at debug level and
                // returned as a message that ends with the exception's own message.
                DesignerLoggerUtil.logDebug(session, null, MuleSoftEndpointForm.class.getSimpleName(), "isValid", "Failed to do login to Anypoint", e);

                return "Failed to do login to Anypoint with given credentials. " + e.getMessage();
            }
        } else {

            // File mode checks only that a name is present; the bytes in content are not checked
            // here.
            if (StringUtils.isBlank(this.ramlFileName)) {
                return ("Please upload a valid RAML file");
            }
        }

        return null;
    }

    @Override
    public boolean login() throws DataAdapterException, Exception {
        MuleSoftConnector muleConnector = new MuleSoftConnector(connectionProperties, this.content, isUseHttpProxy());
        // The result is always true; a failed login shows up only as an exception.
        muleConnector.authenticate(this.apiDiscoveryType.equals(API_DISCOVERY_TYPE_FILE) ? true : false);
        return true;
    }

    @Override
    public JSONObject fetchMetadata(JSONObject metaObj, HttpSession httpSession, String projectId) throws DataAdapterException, Exception {
        // Refreshes content from the project file under "ramlfile", the same key handleSave
        // uploads to, so the connector reads the saved RAML.
        if (this.apiDiscoveryType.equals(API_DISCOVERY_TYPE_FILE)) {

            WaasAPIHelper helper = new WaasAPIHelper();
            this.content = helper.getFileContent(httpSession, projectId, "ramlfile");


        }
        MuleSoftConnector muleConnector = new MuleSoftConnector(connectionProperties, this.content, isUseHttpProxy());

        // Dispatches on requireObject without regard to case; each level needs the keys of the
        // levels above it, so versions need a group, resources need group and version, and
        // operations need all three. An unmatched value returns an empty object.
        String requiredObj = metaObj.getString("requireObject");
        if (requiredObj.equalsIgnoreCase(MuleSoftConnector.GROUPS)) {
            return muleConnector.fetchAPIGroups();
        } else if (requiredObj.equalsIgnoreCase(MuleSoftConnector.VERSIONS)) {
            String group = metaObj.getString(GROUP);
            return muleConnector.fetchAPIVersions(group);
        } else if (requiredObj.equalsIgnoreCase(MuleSoftConnector.RESOURCES)) {
            String group = metaObj.getString(GROUP);
            String version = metaObj.getString(VERSION);
            return muleConnector.fetchAPIResources(group, version);
        } else if (requiredObj.equalsIgnoreCase("operations")) {
            String group = metaObj.getString(GROUP);
            String version = metaObj.getString(VERSION);
            String resource = metaObj.getString(RESOURCE);
            return muleConnector.fetchOperations(group, version, resource);
        }

        return new JSONObject();
    }

    @Override
    public JSONArray addOperation(Object object, String projectId, HttpSession httpSession) throws Exception {
        JSONArray jsonOperationList = new JSONArray();
        JSONObject jsonObj = (JSONObject) object;

        // getJSONArray and getString throw if any of these four keys is missing.
        JSONArray selectedMethods = jsonObj.getJSONArray("selectedMethods");
        String apiGroup = jsonObj.getString(GROUP);
        String apiVersion = jsonObj.getString(VERSION);
        String apiResource = jsonObj.getString(RESOURCE);


        if (this.apiDiscoveryType.equals(API_DISCOVERY_TYPE_FILE)) {
            WaasAPIHelper helper = new WaasAPIHelper();
            this.content = helper.getFileContent(httpSession, projectId, "ramlfile");
        }

        MuleSoftConnector muleConnector = new MuleSoftConnector(connectionProperties, this.content, isUseHttpProxy());

        // Fetched once and shared by every selected method below.
        MuleEntityMetadata metadata = muleConnector.fetchEntityByGroupVersionAndResource(apiGroup, apiVersion, apiResource);

        for (int index = 0; index < selectedMethods.length(); index++) {
            OperationForm operation = OperationForm.createForm(this, null);

            // updating operation
            String selectedMethod = selectedMethods.getString(index);
            // Strips non-word characters, whitespace and underscores, e.g. method "GET" on
            // resource "/users/{id}" gives "usersid" and the name "getusersid"; methods on one
            // resource differ only by that prefix.
            String selectedMethodName = apiResource.replaceAll("[\\W\\s_]", "");
            String operationName = selectedMethod.toLowerCase() + selectedMethodName;
            operation.setName(operationName);

            updateOperation(operation, selectedMethod, jsonObj, metadata);

            // JSON object to save operation details
            JSONObject serviceJson = new JSONObject();
            // The empty object is added to the array first and filled afterwards; JSONArray.put
            // keeps the object itself, so the filled details appear in the returned list.
            jsonOperationList.put(serviceJson);

            // fill details
            operation.populateOperationJSON(serviceJson);

        }
        return jsonOperationList;
    }

    @Override
    public JSONObject populateOperationMeta(OperationForm curOp) {
        JSONObject serviceMeta = super.populateOperationMeta(curOp);
        // A blank address is sent as "" so "url" is always a string.
        String endpointAddress = StringUtils.isBlank(curOp.getEndpointAddress()) ? "" : curOp.getEndpointAddress();
        serviceMeta.put("url", endpointAddress);
        return serviceMeta;
    }

    private void updateOperation(OperationForm newOp, String selectedMethod, JSONObject jsObj, MuleEntityMetadata metadata)
            throws CustomException, DataAdapterException, InterruptedException, URISyntaxException {

        RESTOperationForm restOperation = (RESTOperationForm) newOp;

        String group = jsObj.getString(GROUP);
        String version = jsObj.getString(VERSION);
        String dataObjectName = jsObj.getString(RESOURCE);

        // The address is set before addInputParams because that method reads it and appends the
        // query string.
        restOperation.setEndpointAddress(metadata.getUrl());
        restOperation.setHttpMethod(selectedMethod);
        restOperation.setLibraryName(group);
        restOperation.setDataObjectName(dataObjectName);
        restOperation.setVersion(version);

        // Inputs, headers, outputs and template are each chosen by the HTTP method, with the same
        // verb checks in every helper.
        addInputParams(restOperation, selectedMethod, metadata);
        addHttpHeaders(restOperation.getHttpHeaders(), selectedMethod, metadata);
        addOutputParams(restOperation.getOutputs(), selectedMethod, metadata);
        populateRequestTemplate(restOperation, selectedMethod, metadata);

    }

    @Override
    public void handleSave(HttpSession session, String projectId) throws Exception {
        // Anypoint mode deletes any stored RAML file; file mode uploads only when bytes are held,
        // so with no bytes the stored file is left as it is.
        if (this.apiDiscoveryType.equals(API_DISCOVERY_TYPE_ANYPOINT)) {
            WaasAPIHelper.deleteFile(session, projectId, "ramlfile");
        } else if (this.content != null) {
            WaasAPIHelper.uploadFile(session, projectId, this.content, this.ramlFileName, "ramlfile");
        }
    }

    private void populateRequestTemplate(RESTOperationForm restOperationForm, String selectedMethod, MuleEntityMetadata metadata) {
        // Picks which field list becomes the request body template; a method matching none of
        // these checks gets no template.
        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[2])) { // if post
            createRequestTemplate(restOperationForm, metadata.getCreatableFields());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[1]) ||
            selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[4])) { // if put or patch
            createRequestTemplate(restOperationForm, metadata.getUpdatableFields());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[3])) { // if delete

            createRequestTemplate(restOperationForm, metadata.getDeletableFields());
        }
    }


    /**
     * Builds a body with one placeholder per field, e.g. fields "name" and "age" give {"name":
     * "$name", "age": "$age"} indented by 4; a null list leaves the template unchanged and an
     * empty list gives "{}".
     */
    private void createRequestTemplate(RESTOperationForm object, List<MuleFieldMetadata> muleFieldMetadataList) {

        if (muleFieldMetadataList == null) {
            return;
        }

        JSONObject requestTemplate = new JSONObject();

        for (MuleFieldMetadata row : muleFieldMetadataList) {
            String valueStr = "$" + row.getName();
            requestTemplate.put(row.getName(), valueStr);
        }

        object.setRequestTemplateParam(requestTemplate.toString(4));

    }

    /**
     * Adds one parameter for the record itself and one per readable field; nothing is added when
     * readable fields or the schema for this method are null.
     */
    private void addOutputParams(OutputsForm outputs, String selectedMethod, MuleEntityMetadata metadata) throws CustomException {


        OutputParam outputParam = null;
        if (metadata.getReadableFields() == null) {
            return;
        }

        // Strips non-word characters and whitespace, keeping underscores, e.g. "Order Item"
        // becomes "OrderItem".
        String recordID = metadata.getName().replaceAll("[\\W\\s]", "");

        JSONObject schema = (JSONObject) metadata.getSchema(selectedMethod.toLowerCase());

        if (schema == null) {
            return;
        }

        // getString throws if "type" is absent, so this check only catches a present but blank
        // value.
        if (StringUtils.isBlank(schema.getString("type"))) {
            throw new CustomException("Error extracting type key from JSON schema of " + metadata.getName(), 404);
        }

        String type = schema.getString("type");

        // An array response gets root path "$" and its fields are tied to it as a collection; any
        // other type gets path "." and its fields are tied to it as a record.
        boolean isArray = type.equals("array");

        outputParam = new OutputParam();
        outputParam.setId(recordID);
        outputParam.setPath(isArray ? "$" : ".");
        outputs.addParam(outputParam);


        for (MuleFieldMetadata row : metadata.getReadableFields()) {
            outputParam = new OutputParam();
            outputParam.setId(row.getName());
            outputParam.setDescription(row.getDescription());
            outputParam.setDataType(DataAdapterWrapper.getDataType(row.getType()));
            outputParam.setPath(row.getName());

            if (isArray) {
                outputParam.setCollectionID(recordID);
            } else {
                outputParam.setRecordID(recordID);
            }

            outputs.addParam(outputParam);
        }

    }

    /**
     * Adds the header list from the metadata that belongs to the method; a method matching none of
     * the checks gets no headers.
     */
    private void addHttpHeaders(HttpHeadersForm httpHeaders, String selectedMethod, MuleEntityMetadata metadata) throws CustomException {


        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[0])) { // if get
            addHeaders(httpHeaders, metadata.getReadableHeaders());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[1]) ||
            selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[4])) { // if put or patch
            addHeaders(httpHeaders, metadata.getUpdatableHeaders());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[2])) { // if post
            addHeaders(httpHeaders, metadata.getCreatableHeaders());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[3])) { // if delete
            addHeaders(httpHeaders, metadata.getDeletableHeaders());
        }
    }


    /**
     * Query parameters are added for every method; the body fields below are added only for the
     * method's own field list.
     */
    private void addInputParams(RESTOperationForm restOperationForm, String selectedMethod, MuleEntityMetadata metadata) throws CustomException, URISyntaxException {

        InputsForm inputs = restOperationForm.getInputs();

        if (metadata.getQueryParameters() != null) {
            String endpointAddressVal = restOperationForm.getEndpointAddress();
            boolean isFirst = true;
            for (MuleQueryParameterMetadata row : metadata.getQueryParameters()) {
                String queryParamName = row.getName();
                InputParam inputParam = new InputParam();
                inputParam.setId(queryParamName);
                inputParam.setEncode(true);
                inputParam.setDescription(row.getDescription());
                inputParam.setDefaultValue(row.getDefaultValue());
                // FieldType.valueOf throws IllegalArgumentException when the metadata type string
                // is not a FieldType constant name.
                inputParam.setDataType(DataAdapterWrapper.getDataType(FieldType.valueOf(row.getType())));
                inputs.addParam(inputParam);

                if (isFirst) {
                    endpointAddressVal = endpointAddressVal + "?" + queryParamName + "=$" + queryParamName;
                    isFirst = false;
                } else {
                    endpointAddressVal = endpointAddressVal + "&" + queryParamName + "=$" + queryParamName;
                }
            }
            restOperationForm.setEndpointAddress(endpointAddressVal);
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[2])) { // if post
            addInputs(inputs, metadata.getCreatableFields());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[1]) ||
            selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[4])) { // if put or patch
            addInputs(inputs, metadata.getUpdatableFields());
        }

        if (selectedMethod.equalsIgnoreCase(RESTOperationForm.httpVerbList[3])) { // if delete
            addInputs(inputs, metadata.getDeletableFields());
        }
    }

    /**
     * Body fields get no default value, unlike query parameters; a null list adds nothing.
     */
    private void addInputs(InputsForm inputs, List<MuleFieldMetadata> fields)
            throws CustomException {
        if (fields == null) {
            return;
        }

        for (MuleFieldMetadata row : fields) {
            InputParam inputParam = new InputParam();
            inputParam.setId(row.getName());
            inputParam.setEncode(true);
            inputParam.setDescription(row.getDescription());
            inputParam.setDataType(DataAdapterWrapper.getDataType(row.getType()));
            inputs.addParam(inputParam);
        }
    }

    /**
     * Copies name, default value and description of each header; a null list adds nothing.
     */
    private void addHeaders(HttpHeadersForm httpHeaders, List<MuleHttpHeaderMetadata> muleHeaders) throws CustomException {

        if (muleHeaders == null) {
            return;
        }

        HttpHeader httpHeader = null;
        for (MuleHttpHeaderMetadata metadata : muleHeaders) {
            httpHeader = new HttpHeader();
            httpHeader.setId(metadata.getName());
            httpHeader.setDefaultValue(metadata.getDefaultValue());
            httpHeader.setDescription(metadata.getDescription());
            httpHeaders.addHeader(httpHeader);
        }
    }

}

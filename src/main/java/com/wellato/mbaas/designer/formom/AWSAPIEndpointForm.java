/*
 * Edits an AWS API Gateway endpoint in the designer. The region, gateway URL, access key id and
 * secret key live in the connectionProperties map, and the proxy choice lives in a boolean that
 * saved configs keep inverted as "ignorehttpproxy". The two populate methods fill these from a
 * saved Endpoint or from request JSON, and populateJSON and createEndpoint write them back out.
 * Connection tests, metadata lookups and addOperation each build a new AWSAPIConnector from the
 * same map. addOperation turns every selected HTTP method of one resource into an operation whose
 * inputs, headers and outputs mirror the fetched metadata, including nested records and
 * collections.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.meta.GenericMetadata;
import com.wellato.adapter.service.meta.ServiceHeaderMetadata;
import com.wellato.adapter.service.meta.ServiceHeadersMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIGatewayServiceInputMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIGatewayServiceMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIGatewayServiceOutputMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIResourceMetadata;
import com.wellato.mbaas.designer.connector.AWSAPIConnector;
import com.wellato.mbaas.designer.connector.DataAdapterWrapper;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AWSAPIEndpointForm extends EndpointForm {
    public static final String AWSAPI_Gateway_Region = "AWSAPIGatewayRegion";
    public static final String AWSAPI_Gateway_AccessKey_Id = "AWSAPIGatewayAccessKeyId";
    public static final String AWSAPI_Gateway_SecretKey = "AWSAPIGatewaySecretKey";
    public static final String AWSAPI_Gateway_URL = "AWSAPIGatewayURL";
    public static final String AWSAPI_Gateway_APIKEY = "AWSAPIGatewayAPIKey";
    
    public static final String API_NAME ="apiName";
    public static final String RESOURCE_ID = "resourceId";
    public static final String RESOURCE_PATH = "resourcePath";
    public static final String STAGE_NAME="stageName";
    
    /**
     * The populate methods fill this with the region, URL, access key id and secret key. The same
     * map is passed to each AWSAPIConnector, checked by isValid, and copied into JSON and endpoint
     * configs, so its keys double as the stored config keys.
     */
    public HashMap<String, String> connectionProperties;
    
    /**
     * Defaults to false. Saved configs hold the opposite value under "ignorehttpproxy", while
     * designer JSON holds it unchanged under "use_proxy".
     */
    private boolean useHttpProxy;

    public AWSAPIEndpointForm() {
        super();
        connectionProperties = new HashMap<String, String>();
        useHttpProxy = false;
        setType(EndpointType.AWSAPIGateway);
    }

    public HashMap<String, String> getConnectionProperties() {
        return connectionProperties;
    }

    public boolean isUseHttpProxy() {
        return useHttpProxy;
    }

    public void setUseHttpProxy(boolean useHttpProxy) {
        this.useHttpProxy = useHttpProxy;
    }
    
    @Override
    public void populate(Endpoint endpoint) {
        super.populate(endpoint);
        // A missing or empty "ignorehttpproxy" leaves the current flag as it is. Otherwise the
        // value is inverted, so "true" gives useHttpProxy false and any other text, including
        // "false", gives true.
        String ignoreProxyStr = (String) endpoint.getConfig().get("ignorehttpproxy");
        if(StringUtils.isNotEmpty(ignoreProxyStr)) {
            setUseHttpProxy(!Boolean.parseBoolean(ignoreProxyStr));
        }
        Map<String, String> config = endpoint.getConfig();
        
        // Each key is put even when it is absent from the config; the map then holds null for it,
        // and isValid reports that field.
        connectionProperties.put(AWSAPI_Gateway_Region, config.get(AWSAPI_Gateway_Region));
        connectionProperties.put(AWSAPI_Gateway_URL, config.get(AWSAPI_Gateway_URL));
        connectionProperties.put(AWSAPI_Gateway_AccessKey_Id, config.get(AWSAPI_Gateway_AccessKey_Id));
        connectionProperties.put(AWSAPI_Gateway_SecretKey, config.get(AWSAPI_Gateway_SecretKey));
    }
    
    public void populate(String name, EndpointType type, String desc, JSONObject data) {
        super.populate(name, type, desc);
        // has() is also true for a JSON null, and getBoolean then throws a JSONException.
        if (data.has("use_proxy")) {
           this.useHttpProxy = data.getBoolean("use_proxy");
        }
        // isNull is true both for an absent key and for a JSON null, so either case leaves any
        // value already in the map untouched. Partial JSON only overwrites the fields it carries.
        if(!data.isNull(AWSAPI_Gateway_Region)) {
            connectionProperties.put(AWSAPI_Gateway_Region, data.getString(AWSAPI_Gateway_Region));
        }
        if(!data.isNull(AWSAPI_Gateway_URL)) {
            connectionProperties.put(AWSAPI_Gateway_URL, data.getString(AWSAPI_Gateway_URL));
        }
        if(!data.isNull(AWSAPI_Gateway_AccessKey_Id)) {
            connectionProperties.put(AWSAPI_Gateway_AccessKey_Id, data.getString(AWSAPI_Gateway_AccessKey_Id));
        }
        if(!data.isNull(AWSAPI_Gateway_SecretKey)) {
            connectionProperties.put(AWSAPI_Gateway_SecretKey, data.getString(AWSAPI_Gateway_SecretKey));
        }
    }

    @Override
    public void populateJSON(String projectId, JSONObject jsonObject, HttpSession session) throws Exception {
        super.populateJSON(projectId, jsonObject, session);
        // Relies on super.populateJSON having put a "config" object into jsonObject; getJSONObject
        // throws otherwise.
        JSONObject config = jsonObject.getJSONObject("config");
        // The flag goes out uninverted under the same "use_proxy" key that the JSON populate
        // reads. The properties follow under their own constant names, so a form survives a round
        // trip through JSON, secret key included.
        config.put("use_proxy", isUseHttpProxy());
        for (Map.Entry<String, String> property : connectionProperties.entrySet()) {
            config.put(property.getKey(), property.getValue());
        }
    }

    @Override
    public Endpoint createEndpoint() {
        Endpoint endpoint = super.createEndpoint();
        // The config map is created here, so it holds only the inverted proxy flag and the
        // connection properties. With useHttpProxy true, the flag is written as "false".
        Map<String, String> config = new HashMap<String, String>();
        endpoint.setConfig(config);
        config.put("ignorehttpproxy", Boolean.toString(!isUseHttpProxy()));
        config.putAll(this.connectionProperties);
        return endpoint;
    }

    @Override
    public void updateOperation(Service mwService, OperationForm op) {
        super.updateOperation(mwService, op);
        
        // The flag is appended to the service's config list without checking for an existing
        // "ignorehttpproxy" entry, so calling this twice on the same service leaves two entries.
        ArrayList<ConfigParam> serviceConfig = mwService.getServiceConfig().getServiceConfig();
        
        ConfigParam ignorehttpproxy = new ConfigParam();
        ignorehttpproxy.setName("ignorehttpproxy");
        ignorehttpproxy.setValue(Boolean.toString(!this.useHttpProxy));

        serviceConfig.add(ignorehttpproxy);
    }

    @Override
    public boolean testConnection(SessionState cfg) throws DataAdapterException, Exception {
        // The session state is not used. The test runs on the stored connection properties and
        // proxy flag through a new connector.
        AWSAPIConnector awsAPIConnector = new AWSAPIConnector(connectionProperties, isUseHttpProxy());
        return awsAPIConnector.testConnection();
    }

    @Override
    public JSONObject fetchMetadata(JSONObject dataObj, HttpSession session, String sessionId)
        throws DataAdapterException, Exception {
        AWSAPIConnector awsAPIConnector = new AWSAPIConnector(connectionProperties, isUseHttpProxy());

        // requireObject is matched case-insensitively. The connector's AWS_APIS value returns
        // fetchAWSAPIS(), "apiInfo" returns fetchAWSAPIInfo for the required apiName, and any
        // other value yields an empty object rather than an error. A missing requireObject makes
        // getString throw.
        String reqObjectName = dataObj.getString("requireObject");
        if(reqObjectName.equalsIgnoreCase(AWSAPIConnector.AWS_APIS)) {
            return awsAPIConnector.fetchAWSAPIS();
        } else if(reqObjectName.equalsIgnoreCase("apiInfo")) {
            String apiName = dataObj.getString(API_NAME);
            return awsAPIConnector.fetchAWSAPIInfo(apiName);
        } else {
            return new JSONObject();
        }
    }

    @Override
    public JSONArray addOperation(Object operationData, String parentId, HttpSession session) throws Exception {
        // Expects operationData to be a JSONObject with selectedMethods, apiName and resourcePath;
        // stageName is read later for each operation. One connector and one resource lookup serve
        // all selected methods, and an empty selectedMethods array returns an empty array.
        JSONArray operationsArray = new JSONArray();  
        JSONObject obj = (JSONObject) operationData;
        JSONArray methods = obj.getJSONArray("selectedMethods");
        String apiName = obj.getString(API_NAME);
        String resourcePath = obj.getString(RESOURCE_PATH);
        AWSAPIConnector awsApiConnector = new AWSAPIConnector(connectionProperties, isUseHttpProxy());
        AWSAPIResourceMetadata resourceMetadata = awsApiConnector.fetchResourceMetaData(apiName,resourcePath);
                
        for (int index = 0; index < methods.length(); index++) {
            String methodType = methods.getString(index);
            // updateOperation casts this form to AWSAPIOperationForm, so createForm must return
            // that type for this endpoint or a ClassCastException follows.
            OperationForm operationForm = OperationForm.createForm(this, null);  
            // Strips every non-word character and each underscore from the path. For example,
            // method "GET", apiName "Pets" and path "/items/{id}" give the name "getPetsitemsid";
            // apiName itself is not stripped.
            String objectName = resourcePath.replaceAll("[\\W\\s_]", "");
            operationForm.setName(methodType.toLowerCase() + apiName + objectName);
            
            // The method metadata is picked from the single resource lookup made before the loop,
            // using the method string as given.
            AWSAPIGatewayServiceMetadata serviceMetadata = awsApiConnector.fetchServiceMetaData(resourceMetadata.getMethodMetadataList(),
                methodType);

            // Calls the private five-argument overload below, not updateOperation(Service,
            // OperationForm).
            updateOperation(operationForm, methodType, obj, awsApiConnector, serviceMetadata);
            JSONObject operationSec = new JSONObject();
            // The object is added to the array before it is filled. The array keeps the reference,
            // so the populated content is what gets returned.
            operationsArray.put(operationSec);
            operationForm.populateOperationJSON(operationSec);
 
        }
        return operationsArray;
    }

    @Override
    public String isValid(SessionState sessionState) {
        // Fields are checked in the order URL, region, access key id, secret key, and only the
        // first blank one is reported. Null means the settings are complete. isBlank also catches
        // the null entries left by populate(Endpoint).
        String url = connectionProperties.get(AWSAPI_Gateway_URL);
        if (StringUtils.isBlank(url)) {
            return "AWS URL needs to be specified.";
        }

        String region = connectionProperties.get(AWSAPI_Gateway_Region);
        if (StringUtils.isBlank(region)) {
            return "Region needs to be specified.";
        }

        String accessId = connectionProperties.get(AWSAPI_Gateway_AccessKey_Id);
        if (StringUtils.isBlank(accessId)) {
            return "Access Key ID needs to be specified.";
        }
        String secretkey = connectionProperties.get(AWSAPI_Gateway_SecretKey);
        if (StringUtils.isBlank(secretkey)) {
            return "Secret Access Key needs to be specified.";
        }

        return null;
    }
    
    /**
     * @param operation
     * @param methodType
     * @param obj
     * @param awsApiConnector
     * @param serviceMetaData
     * @throws Exception
     */
    private void updateOperation(OperationForm operation, String methodType, JSONObject obj,
        AWSAPIConnector awsApiConnector, AWSAPIGatewayServiceMetadata serviceMetaData) throws Exception {
        
        AWSAPIOperationForm awsOps = (AWSAPIOperationForm) operation;
        
        // apiName and resourcePath are read again from the same request object. stageName must be
        // present there, or getString throws.
        String apiName = obj.getString(API_NAME);
        String resourcePath = obj.getString(RESOURCE_PATH);
        String stageName = obj.getString(STAGE_NAME);
        
        awsOps.setApiName(apiName);
        awsOps.setResourcePath(resourcePath);
        awsOps.setStageName(stageName);
        
        // The stage name is set on the metadata object before that object is turned into the
        // entity metadata JSON.
        serviceMetaData.setStageName(stageName);
        awsOps.setEntityMetaData(awsApiConnector.getFullJSONForMetadata(serviceMetaData));
        awsOps.setAuthorizationType(serviceMetaData.getAuthorizationType());
        // Inputs and headers are both built from the input metadata, which carries the header list
        // alongside the parameters.
        addInputParams(awsOps.getInputs(), serviceMetaData.getInputParamMetadata());
        addHttpHeaders(awsOps.getHttpHeaders(), serviceMetaData.getInputParamMetadata());
        addOutputParams(awsOps.getOutputs(), serviceMetaData.getOutputParamMetadata());        
    }

    /**
     * @param inputs
     * @param serviceInputMetadata
     * @throws Exception 
     */
    private void addInputParams(InputsForm inputs, AWSAPIGatewayServiceInputMetadata serviceInputMetadata) throws Exception {
        // Top-level primitive parameters are added first with no record or collection id, then the
        // nested structures. Outputs follow the same order.
        addPrimitiveInputParams(serviceInputMetadata.getParamMetadataList(), inputs, null, null);
        addComplexInputsParams(inputs, serviceInputMetadata.getGenericMetadata(), null, null);
    }

    /**
     * @param httpHeaders
     * @param serviceInputMetadata
     * @throws CustomException
     */
    private void addHttpHeaders(HttpHeadersForm httpHeaders, AWSAPIGatewayServiceInputMetadata serviceInputMetadata)
        throws CustomException {
        // Only each header's name, used as the id, and its description are copied. An empty header
        // list adds nothing.
        ServiceHeadersMetadata serviceInputHeaders = serviceInputMetadata.getServiceInputHeaders();
        List<ServiceHeaderMetadata> serviceHeaders = serviceInputHeaders.getServiceHeaders();
        
        for (ServiceHeaderMetadata serviceHeaderMetadata : serviceHeaders) {
            HttpHeader httpHeader = new HttpHeader();
            httpHeader.setId(serviceHeaderMetadata.getName());
            httpHeader.setDescription(serviceHeaderMetadata.getDescription());
            httpHeaders.addHeader(httpHeader);
        }
    }

    /**
     * @param outputs
     * @param serviceOutputMetadata
     * @throws CustomException
     */
    private void addOutputParams(OutputsForm outputs, AWSAPIGatewayServiceOutputMetadata serviceOutputMetadata)
        throws CustomException {
        addPrimitiveOutputParams(serviceOutputMetadata.getParamMetadataList(), outputs, null, null);
        addComplexOutputParams(outputs, serviceOutputMetadata.getGenericMetadata(), null, null);
    }

    /**
     * @param inputForm
     * @param recordID
     * @param collectionID
     * @param genericMetadatas
     * @throws CustomException
     */
    private void addComplexInputsParams(InputsForm inputForm, List<GenericMetadata> genericMetadatas, String recordID,
        String collectionID) throws CustomException {

        // Walks the tree depth first, and each entry becomes a parameter tagged with its parent's
        // ids. A DATASET gets the type "collection" and its children get its name as collectionID;
        // a RECORD gets "record" and its children get its name as recordID. For example,
        // collection "items" holding record "item" with primitive "sku" yields items with no ids,
        // item with collectionID items, and sku with recordID item.
        for (GenericMetadata genericMetadata : genericMetadatas) {
            InputParam inputParam = new InputParam();
            inputParam.setId(genericMetadata.getName());
            inputParam.setDescription(genericMetadata.getDescription());
            // Input parameters are marked for encoding here, as in addPrimitiveInputParams; output
            // parameters get no such flag.
            inputParam.setEncode(true);
            
            inputParam.setRecordID(recordID);
            inputParam.setCollectionID(collectionID);
            inputForm.addParam(inputParam);
            String paramCollectionId = null;
            String paramRecordId = null;
            
            if (genericMetadata.getType() == CollectionType.DATASET) {
                inputParam.setDataType("collection");
                paramCollectionId = genericMetadata.getName();
                addComplexInputsParams(inputForm, genericMetadata.getGenericMetadata(),
                    null, paramCollectionId);
                
            } else if (genericMetadata.getType() == CollectionType.RECORD) {
                inputParam.setDataType("record");
                paramRecordId = genericMetadata.getName();
                addComplexInputsParams(inputForm, genericMetadata.getGenericMetadata(),
                    paramRecordId, null);
               
            }
            
            // Entries that are neither a record nor a collection get no data type here and pass
            // null ids, so their primitives are added untagged. An entry's primitives come after
            // all of its nested entries.
            addPrimitiveInputParams(genericMetadata.getParamMetadataList(), inputForm,
                paramRecordId, paramCollectionId);

        }
    }

    /**
     * @param outputForm
     * @param genericMetadatas
     * @param recordID
     * @param collectionID
     * @throws CustomException
     */
    private void addComplexOutputParams(OutputsForm outputForm, List<GenericMetadata> genericMetadatas, String recordID,
        String collectionID) throws CustomException {
        
        // Mirrors addComplexInputsParams for outputs, with the same record and collection tagging
        // and the same depth-first order, but without the encode flag.
        for (GenericMetadata genericMetadata : genericMetadatas) {
            OutputParam outputParam = new OutputParam();
            outputParam.setId(genericMetadata.getName());
            outputParam.setDescription(genericMetadata.getDescription());
            
            outputParam.setRecordID(recordID);
            outputParam.setCollectionID(collectionID);
            outputForm.addParam(outputParam);
            String paramCollectionId = null;
            String paramRecordId = null;
            
            if (genericMetadata.getType() == CollectionType.DATASET) {
                outputParam.setDataType("collection");
                paramCollectionId = genericMetadata.getName();               
                addComplexOutputParams(outputForm, genericMetadata.getGenericMetadata(),
                    null, paramCollectionId);
                
            } else if (genericMetadata.getType() == CollectionType.RECORD) {
                outputParam.setDataType("record");
                paramRecordId = genericMetadata.getName();               
                addComplexOutputParams(outputForm, genericMetadata.getGenericMetadata(),
                    paramRecordId, null);              
               
            }
            addPrimitiveOutputParams(genericMetadata.getParamMetadataList(), outputForm, paramRecordId,
                paramCollectionId);            
        }
    }

    /**
     * @param inputParamMetadataList
     * @param inputForm
     * @throws CustomException
     */
    private void addPrimitiveInputParams(List<ServiceParamMetadata> inputParamMetadataList, InputsForm inputForm,
        String recordId, String collectionId) throws CustomException {
        
        for (ServiceParamMetadata inputParamMetadata : inputParamMetadataList) {
            InputParam serviceInputParam = new InputParam();
            serviceInputParam.setId(inputParamMetadata.getName());
            serviceInputParam.setDescription(inputParamMetadata.getDescription());
            serviceInputParam.setEncode(true);
            // The metadata type is mapped to the form's data type name through
            // DataAdapterWrapper.getDataType. The record and collection ids are the caller's and
            // are null at top level.
            serviceInputParam.setDataType(DataAdapterWrapper.getDataType(inputParamMetadata.getType()));
            serviceInputParam.setRecordID(recordId);
            serviceInputParam.setCollectionID(collectionId);
            inputForm.addParam(serviceInputParam);
        }
        
    }

    /**
     * @param outputParamMetadataList
     * @param outputForm
     * @throws CustomException
     */
    private void addPrimitiveOutputParams(List<ServiceParamMetadata> outputParamMetadataList,
        OutputsForm outputForm, String recordId, String collectionId) throws CustomException {
        
        for (ServiceParamMetadata outputParamMetadata : outputParamMetadataList) {
            OutputParam serviceOutputParam = new OutputParam();
            serviceOutputParam.setId(outputParamMetadata.getName());
            serviceOutputParam.setDescription(outputParamMetadata.getDescription());
            serviceOutputParam.setDataType(DataAdapterWrapper.getDataType(outputParamMetadata.getType()));
            serviceOutputParam.setRecordID(recordId);
            serviceOutputParam.setCollectionID(collectionId);
            outputForm.addParam(serviceOutputParam);            
        }
        
    }
}

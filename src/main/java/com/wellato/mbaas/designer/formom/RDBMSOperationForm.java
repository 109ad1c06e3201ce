/*
 * Holds the designer state of one database operation (operation type, socket timeout, input and
 * output rows, OData rows, and table or stored-procedure metadata) and converts it between a saved
 * Service, the operation JSON used by the editor, and back into a Service. populate(Service) reads
 * the config params, fetches full metadata through the connector, and builds
 * preferredEnitityMetadata, a JSON copy annotated with data type and format. populateOperationJSON
 * sends that copy when present and annotates each input and output row whose id matches a field or
 * parameter name. populate(JSONObject) strips those annotations before rebuilding the metadata,
 * and createService trims unused table fields before saving it. In most methods the branch taken
 * depends on whether the metadata is a stored procedure or a table.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.mbaas.designer.connector.RDBMSConnector;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.test.RDBMSTestOperation;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.ODataOptions;
import com.wellato.sd.entity.OperationType;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.ServiceInput;
import com.wellato.sd.entity.ServiceOutput;
import com.wellato.sd.entity.TemplateParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RDBMSOperationForm extends OperationForm {

    /**
     * Name of the one template parameter that carries OData criteria for query operations;
     * populateServiceInputs writes it, and populate(Service) reads back only the first template
     * param.
     */
    public final static String CRITERIA_TEMPLATE_PARAM = "criteria";
    // Mapping from FieldType to  dataType  and format
    private final static String DATA_TYPE = "dataType";
    private final static String DATA_FORMAT = "format";

    /**
     * SCHEMA and TABLE let populate(JSONObject) fetch table metadata when no full metadata JSON is
     * sent; the other keys walk the nested metadata JSON produced by the connector.
     */
    public final static String SCHEMA = "schema";
    public final static String TABLE = "table";
    public final static String TABLE_META_DATA = "tablemetadata";
    public final static String STORED_PROC_META_DATA = "storedProcMetadata";

    public final static String FIELD_META_DATA_LIST = "fieldmetadatalist";
    public final static String ODATA_OPTIONS = "odataOptions";
    public final static String PARAM_METADATA_LIST = "paramMetadataList";
    public final static String INPUT_PARAM_METADATA = "inputParamMetadata";
    public final static String OUTPUT_PARAM_METADATA = "outputParamMetadata";
    /**
     * Metadata as stored in the service's entitymetadata param; fetchFullEntityMetadata uses only
     * its kind, schema and name to load the full version.
     */
    private Metadata existingEntityMetadata;
    /**
     * Full table or stored-procedure metadata; createService serialises it as entitymetadata after
     * removeUnusedFieldMetadata trims the field list.
     */
    private Metadata fullEntityMetadata;
    private OperationType rdbmsOperationType;
    private String socketTimeOut;
    private InputsForm inputs = new InputsForm();
    private ODataForm odataForm;
    private OutputsForm outputs = new OutputsForm();

    /**
     * Set only by addAdditionalFieldsMetadata; when non-null it replaces fullEntitymetadata in
     * populateOperationJSON. populate(JSONObject) does not reset it.
     */
    private JSONObject preferredEnitityMetadata;

    public RDBMSOperationForm( EndpointForm endpointForm) {
        super( endpointForm);
        odataForm = new ODataForm();
    }

    public Metadata getFullEntityMetadata() {
        return fullEntityMetadata;
    }

    public void setFullEntityMetadata(Metadata fullEntityMetadata) {
        this.fullEntityMetadata = fullEntityMetadata;
    }

    public OperationType getRdbmsOperationType() {
        return rdbmsOperationType;
    }

    protected void setRdbmOperationType(OperationType operationType) {
        this.rdbmsOperationType = operationType;
    }

    public String getSocketTimeOut() {
        return socketTimeOut;
    }

    protected void setSocketTimeout(String socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    @Override
    public InputsForm getInputs() {
        return inputs;
    }

    public ODataForm getOdataForm() {
        return odataForm;
    }

    @Override
    public OutputsForm getOutputs() {
        return outputs;
    }

    @Override
    public String validate() {
        // Checks run in a fixed order and the first non-empty message is returned: base checks,
        // timeout, operation type, input rows, then output rows.
        String message = super.validate();
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }

        //Validate Socket Timeout
        if ((getSocketTimeOut() != null) && (StringUtils.isNotEmpty(getSocketTimeOut().trim()))) {
            // A blank or null timeout is accepted; otherwise the trimmed text must parse as a
            // long, so " 30000 " passes and "30s" fails. The stored value itself stays untrimmed.
            try {
                Long.parseLong(getSocketTimeOut().trim());
            } catch (NumberFormatException e) {
                message = "Timeout specified is not a valid value";
                return message;
            }
        }

        if (this.getRdbmsOperationType() == null) {
            message = "No operation type is set";
            return message;
        }

        message = this.getInputs().validateRows();
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }

        message = this.getOutputs().validateRows();
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }

        // Reached only when every check passed, so this is the empty or null result of
        // outputs.validateRows.
        return message;
    }

    @Override
    public void populate(Service service) throws CustomException, Exception {
        // Config params are matched by exact name; names other than the three below are ignored
        // here.
        super.populate(service);
        ArrayList<ConfigParam> params = service.getServiceConfig().getServiceConfig();
        for (ConfigParam param : params) {
            String paramName = param.getName();
            if (paramName.equals("sockettimeout")) {
                socketTimeOut = param.getValue();
            } else if (paramName.equals("opcode")) {
                // The stored name goes straight to valueOf, which throws IllegalArgumentException
                // for an unknown name and ends populate.
                rdbmsOperationType = OperationType.valueOf(param.getValue());
            } else if (paramName.equals("entitymetadata")) {
                RDBMSConnector rdbmsConnector = new RDBMSConnector();
                // The saved metadata may be reduced by removeUnusedFieldMetadata, so the full
                // version is loaded again from the database through the endpoint.
                // addAdditionalFieldsMetadata must run second because it reads fullEntityMetadata.
                existingEntityMetadata = rdbmsConnector.getEntityMetadataFromJSON(param.getValue());
                fetchFullEntityMetadata();
                addAdditionalFieldsMetadata();
            }
        }
        ServiceInput serviceInput = service.getServiceInput();
        inputs.populateForm(serviceInput);
        outputs.populateForm(service.getServiceOutput());

        // Only query operations carry the OData template param. If no opcode param was present,
        // the type stays null and this step is skipped.
        if (getRdbmsOperationType() == OperationType.query) {
            List<TemplateParam> templateParamList = service.getServiceInput().getTparams(); //there should be only one template param
            if (templateParamList.size() > 0) {
                TemplateParam templateParam = templateParamList.get(0);
                odataForm.populateForm(templateParam.getParam());
            }
        }
    }

    /*
     * Populating Operation Definition Node
     */
    @Override
    public void populateOperationJSON(JSONObject operation) throws Exception {
        super.populateOperationJSON(operation);
        // Relies on the base class having added operationconfig; getJSONObject throws if it is
        // missing.
        JSONObject operationConfig = operation.getJSONObject("operationconfig");
        // query is sent as "read", which populate(JSONObject) maps back to query; other types are
        // sent by toString, which throws NullPointerException when no type is set.
        if (getRdbmsOperationType() == OperationType.query) {
            operationConfig.put("opcode", "read");
            operation.put(ODATA_OPTIONS, ODataOptions.values());
        } else {
            operationConfig.put("opcode", getRdbmsOperationType().toString());
        }
        operationConfig.put("sockettimeout", getSocketTimeOut());
        RDBMSConnector rdbmsConnector = new RDBMSConnector();
        // Full metadata is written first and then replaced by the annotated copy whenever
        // populate(Service) built one.
        operationConfig.put("fullEntitymetadata", new JSONObject(rdbmsConnector.getFullJSONForMetadata(getFullEntityMetadata())));

        if (preferredEnitityMetadata != null) {

            //Populate the format from server side
            operationConfig.put("fullEntitymetadata", preferredEnitityMetadata);
        }

        JSONArray serviceInput = new JSONArray();
        operation.put("inputs", serviceInput);
        // The input rows also receive operationConfig, so they can read the config just written
        // above.
        inputs.populateInputsJSON(serviceInput, operationConfig);

        JSONArray serviceOutput = new JSONArray();
        operation.put("outputs", serviceOutput);
        outputs.populateOutputsJSON(serviceOutput);

        JSONArray serviceOData = new JSONArray();
        operation.put("odata", serviceOData);
        odataForm.populateODataJSON(serviceOData);

        // Annotation pass: each row's "id" is compared with every field or parameter name, and on
        // a match dataType and format are written. Rows with no match get neither. Null metadata
        // is not a stored procedure, so it takes the table branch.
        Metadata metadata = getFullEntityMetadata();

        Boolean isStoredProcType = isStoredProc(metadata);
        if (!isStoredProcType) {
            List<FieldMetadata> fieldMetadataList = ((RDBMSTableMetadata) metadata).getFieldMetaData();
            for (int index = 0; index < serviceInput.length(); index++) {
                JSONObject input = serviceInput.getJSONObject(index);
                for (FieldMetadata fieldMetadata : fieldMetadataList) {
                    // get("id") throws if a row has no id, and the cast expects a string.
                    if (((String) input.get("id")).
                            equals(fieldMetadata.getName())) {
                        //populate dataType and format
                        if (getRdbmsOperationType() == OperationType.update && (((RDBMSFieldMetadata) fieldMetadata).isPrimaryKey())) {
                            input.put("isDeletable", false);
                        } else if (getRdbmsOperationType() == OperationType.delete) {
                            input.put("isDeletable", false);
                        }

                        mapDBTypeToServiceType(fieldMetadata.getType(), input);
                    }
                }
            }

            for (int index = 0; index < serviceOutput.length(); index++) {
                JSONObject output = serviceOutput.getJSONObject(index);
                for (FieldMetadata fieldMetadata : fieldMetadataList) {
                    if (((String) output.get("id")).
                            equals(fieldMetadata.getName())) {
                        //populate dataType and format
                        mapDBTypeToServiceType(fieldMetadata.getType(), output);
                    }
                }
            }
        } else {
            RDBMSStoredProcMetaData storedProcMeta = (RDBMSStoredProcMetaData) metadata;

            for (int index = 0; index < serviceInput.length(); index++) {
                JSONObject input = serviceInput.getJSONObject(index);
                // Input rows match only input parameters and output rows only output parameters,
                // so a name shared by both lists is typed from the side the row belongs to.
                List<ServiceParamMetadata> inputParamMetadataList = storedProcMeta.getInputParamMetadata().getParamMetadataList();
                for (ServiceParamMetadata paramMetadata : inputParamMetadataList) {
                    // Inputs match parameters by name, as table inputs match fields.
                    if (((String) input.get("id")).equals(paramMetadata.getName())) {
                        mapDBTypeToServiceType(paramMetadata.getType(), input);
                    }
                }
            }

            for (int index = 0; index < serviceOutput.length(); index++) {
                JSONObject output = serviceOutput.getJSONObject(index);
                List<ServiceParamMetadata> outputParamMetadataList = storedProcMeta.getOutputParamMetadata().getParamMetadataList();
                for (ServiceParamMetadata paramMetadata : outputParamMetadataList) {
                    if (((String) output.get("id")).equals(paramMetadata.getName())) {
                        mapDBTypeToServiceType(paramMetadata.getType(), output);
                    }
                }
            }
        }
    }

    @Override
    public void populate(JSONObject operation) {
        super.populate(operation);
        // Reverse of populateOperationJSON; every key is read null-safely, so a missing
        // operationconfig leaves type, timeout and metadata unchanged.
        JSONObject operationConfig = operation.isNull("operationconfig") ? null : operation.getJSONObject("operationconfig");

        if (operationConfig != null) {
            socketTimeOut = operationConfig.isNull("sockettimeout") ? null : operationConfig.getString("sockettimeout");
            String opCode = operationConfig.isNull("opcode") ? null : operationConfig.getString("opcode");
            // "read" maps back to query. Any other non-null code goes to valueOf and throws for an
            // unknown name, and null clears the type.
            if ((opCode != null) && (opCode.equals("read"))) {
                rdbmsOperationType = OperationType.query;
            } else {
                rdbmsOperationType = (opCode == null) ? null : OperationType.valueOf(opCode);
            }

            //Remove any additional property and save an entry in the User OM for getMetadata
            JSONObject fullEntityMetadataJson = operationConfig.isNull("fullEntitymetadata") ? null : operationConfig.getJSONObject("fullEntitymetadata");

            // A null opcode or the service code selects stored-procedure stripping; every other
            // code expects table JSON, and getJSONObject throws if the expected nested key is
            // absent.
            if ((opCode == null) || (opCode.equals(OperationType.service.getValue()))) {
                removeAdditionalFieldsStoredProcMetadata(fullEntityMetadataJson);
            } else {
                removeAdditionalFieldsTableMetadata(fullEntityMetadataJson);
            }

            try {

                // The connector uses the endpoint's properties. Any failure here, including the
                // cast, is wrapped in RuntimeException because this method declares no checked
                // exceptions.
                RDBMSConnector rdbmsConnector = new RDBMSConnector(((RDBMSEndpointForm) getEndpoint()).getConnectorSpecificProperties());

                // Without metadata JSON the held metadata is kept. The database is queried only
                // when none is held and both schema and table are given.
                if (fullEntityMetadataJson == null) {
                    if ((fullEntityMetadata == null) && (!operationConfig.isNull(SCHEMA)) && (!operationConfig.isNull(TABLE))) {
                        fullEntityMetadata = rdbmsConnector.getDetailedTableMeta(operationConfig.getString(SCHEMA), operationConfig.getString(TABLE));
                    }
                } else {
                    // The JSON was stripped above, so the rebuilt metadata carries no display-only
                    // dataType or format keys.
                    fullEntityMetadata = rdbmsConnector.getEntityMetadataFromJSON(fullEntityMetadataJson.toString());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Input and output rows load even when operationconfig is absent; OData rows load only for
        // query, so they are dropped for other types.
        if (!operation.isNull("inputs")) {
            inputs.populateOM(operation.getJSONArray("inputs"));
        }
        if (!operation.isNull("outputs")) {
            outputs.populateOM(operation.getJSONArray("outputs"));
        }
        if (!operation.isNull("odata") && (rdbmsOperationType == OperationType.query)) {
            odataForm.populateOM(operation.getJSONArray("odata"));
        }

    }

    /*
     * populate the service object from the Form
     */
    @Override
    public Service createService() {
        Service service = null;
        try {
            // Appends opcode, adaptertype, sockettimeout and entitymetadata to the config params
            // the base class built. Any exception in this block, such as a null operation type,
            // makes the method return null.
            service = super.createService();
            ArrayList<ConfigParam> params = service.getServiceConfig().getServiceConfig();
            ConfigParam opCodeParam = new ConfigParam();
            opCodeParam.setName("opcode");
            // Written with toString and read back by valueOf in populate(Service), unlike the
            // "read" code used in the operation JSON.
            opCodeParam.setValue(getRdbmsOperationType().toString());
            params.add(opCodeParam);

            ConfigParam adapterTypeParam = new ConfigParam();
            adapterTypeParam.setName("adaptertype");
            adapterTypeParam.setValue(DataAdapterFactory.DataAdapterType.KONY_DATABASE.toString());
            params.add(adapterTypeParam);

            ConfigParam socketTimeout = new ConfigParam();
            socketTimeout.setName("sockettimeout");
            socketTimeout.setValue(getSocketTimeOut());
            params.add(socketTimeout);

            populateServiceInputs(service);
            populateServiceOutputs(service);
            // Must follow populateServiceInputs and populateServiceOutputs and precede
            // serialisation, so the saved entitymetadata lists only fields that some row uses.
            removeUnusedFieldMetadata();  //do this before saving metadata
            RDBMSConnector rdbmsConnector = new RDBMSConnector();
            String entityMetadata = rdbmsConnector.getJSONForMetadata(getFullEntityMetadata());

            ConfigParam entityMetadataParam = new ConfigParam();
            entityMetadataParam.setName("entitymetadata");
            entityMetadataParam.setValue(entityMetadata);
            params.add(entityMetadataParam);

            return service;
        } catch (Exception e) {
            return null;
        }

    }

    //Remove any field that is not used for input or output.
    public void removeUnusedFieldMetadata() {
        // Stored-procedure metadata is never trimmed, and delete and service remove nothing. query
        // keeps fields named by output rows, and create and update keep fields named by input
        // rows. Example: with fields a, b, c and query outputs a and c, field b is removed.
        if (isStoredProc(getFullEntityMetadata())) {
            return;
        }
        List<FieldMetadata> deleteFieldList = new ArrayList<FieldMetadata>();
        List<FieldMetadata> fieldMetadataList = ((RDBMSTableMetadata) getFullEntityMetadata()).getFieldMetadata();
        if (getRdbmsOperationType() == OperationType.query) {
            for (FieldMetadata fieldMetadata : fieldMetadataList) {
                boolean fieldSpecifiedByUser = false;
                List<OutputParam> outputParamList = outputs.getParams();
                for (OutputParam outputParam : outputParamList) {
                    if (fieldMetadata.getName().equals(outputParam.getId())) {
                        fieldSpecifiedByUser = true;
                        break;
                    }
                }
                if (!fieldSpecifiedByUser) {
                    deleteFieldList.add(fieldMetadata);
                }
            }
        } else if (getRdbmsOperationType() == OperationType.create || getRdbmsOperationType() == OperationType.update) {
            for (FieldMetadata fieldMetadata : fieldMetadataList) {
                boolean fieldSpecifiedByUser = false;
                List<InputParam> inputParamList = inputs.getParams();
                for (InputParam inputParam : inputParamList) {
                    if (fieldMetadata.getName().equals(inputParam.getId())) {
                        fieldSpecifiedByUser = true;
                        break;
                    }
                }
                if (!fieldSpecifiedByUser) {
                    deleteFieldList.add(fieldMetadata);
                }
            }
        }
        // Removal is from the list the table metadata returns; the empty deleteFieldList for other
        // types leaves it unchanged.
        fieldMetadataList.removeAll(deleteFieldList);
    }

    @Override
    public JSONObject test(SessionState sessionState) throws Exception {
        JSONObject responseObject = null;
        // Testing is delegated to RDBMSTestOperation, which receives this whole form, and its
        // response is returned unchanged.
        RDBMSTestOperation rdbmsTestOperation = new RDBMSTestOperation(this);
        responseObject = rdbmsTestOperation.invoke(sessionState);
        return responseObject;
    }

    /*
     * Fill up the input params, output params and template params from
     * field metadata.
     */
    public void prepopulateIOParams(Metadata metaData) {
        // Rows are added to the lists returned by getParams and nothing clears them first, so
        // calling this twice adds duplicate rows.
        List<InputParam>  inputParamList = this.inputs.getParams();
        List<OutputParam> outputParamList = this.outputs.getParams();
        List<ODataParam>  odataParamList = this.odataForm.getParams();

        Boolean isStoredProcType = isStoredProc(metaData);
        if (!isStoredProcType) {
            prepopulateIOParamsTable( (RDBMSTableMetadata)metaData, inputParamList, outputParamList, odataParamList);
        } else {
            prepopulateIOParamStoredProc( (RDBMSStoredProcMetaData) metaData, inputParamList, outputParamList);
        }
    }

    private void prepopulateIOParamsTable( RDBMSTableMetadata metaData, List<InputParam> inputParamList, List<OutputParam> outputParamList, List<ODataParam> odataParamList ) {
        List<FieldMetadata> fieldMetadataList = metaData.getFieldMetadata();
        // A null or empty field list adds nothing, for every operation type.
        if ((fieldMetadataList == null) || (fieldMetadataList.size() == 0)) {
            return;
        }
        //create prepopulate the input based on the operation
        if (getRdbmsOperationType() == OperationType.create) {
            for (FieldMetadata fieldMetadata : fieldMetadataList) {
                RDBMSFieldMetadata rdbmsFieldMetadata = (RDBMSFieldMetadata) fieldMetadata;
                if (rdbmsFieldMetadata.isCreatable()) {
                    InputParam inputParam = new InputParam();
                    inputParam.setId(rdbmsFieldMetadata.getName());
                    inputParamList.add(inputParam);
                }
            }
        } else if (getRdbmsOperationType() == OperationType.query) {
            for (FieldMetadata fieldMetadata : fieldMetadataList) {
                RDBMSFieldMetadata rdbmsFieldMetadata = (RDBMSFieldMetadata) fieldMetadata;
                OutputParam outputParam = new OutputParam();
                outputParam.setId(rdbmsFieldMetadata.getName());
                outputParamList.add(outputParam);
            }
            for (ODataOptions odataOption : ODataOptions.values()) {
                ODataParam oDataParam = new ODataParam();
                oDataParam.setId(odataOption);
                odataParamList.add(oDataParam);
            }
        } else if (getRdbmsOperationType() == OperationType.update) {
            for (FieldMetadata fieldMetadata : fieldMetadataList) {
                RDBMSFieldMetadata rdbmsFieldMetadata = (RDBMSFieldMetadata) fieldMetadata;
                if (rdbmsFieldMetadata.isPrimaryKey() || rdbmsFieldMetadata.isUpdatable()) {
                    InputParam inputParam = new InputParam();
                    inputParam.setId(rdbmsFieldMetadata.getName());
                    inputParamList.add(inputParam);
                }
            }
        } else if (getRdbmsOperationType() == OperationType.delete) {
            for (FieldMetadata fieldMetadata : fieldMetadataList) {
                RDBMSFieldMetadata rdbmsFieldMetadata = (RDBMSFieldMetadata) fieldMetadata;
                if (rdbmsFieldMetadata.isPrimaryKey()) {
                    InputParam inputParam = new InputParam();
                    inputParam.setId(rdbmsFieldMetadata.getName());
                    inputParamList.add(inputParam);
                }
            }
        }
    }


    private void prepopulateIOParamStoredProc( RDBMSStoredProcMetaData storedProcMetadata, List<InputParam> inputParamList, List<OutputParam> outputParamList) {
        // Every stored-procedure parameter becomes a row regardless of operation type, and its
        // data type is the type's toString. Table rows get no data type here.
        List<ServiceParamMetadata> inputParamMetadataList = storedProcMetadata.getInputParamMetadata().getParamMetadataList();
        for (ServiceParamMetadata paramMetadata : inputParamMetadataList) {
            InputParam inputParam = new InputParam();
            inputParam.setId(paramMetadata.getName());
            inputParam.setDataType(paramMetadata.getType().toString());
            inputParamList.add(inputParam);
        }
        List<ServiceParamMetadata> outputParamMetadataList = storedProcMetadata.getOutputParamMetadata().getParamMetadataList();
        for (ServiceParamMetadata paramMetadata : outputParamMetadataList) {
            OutputParam ouptutParam = new OutputParam();
            ouptutParam.setId(paramMetadata.getName());
            ouptutParam.setDataType(paramMetadata.getType().toString());
            outputParamList.add(ouptutParam);
        }
    }


    private void populateServiceOutputs(Service service) {
        // Output is built only for the five listed types; with a null type the service keeps
        // whatever output the base class set.
        if (getRdbmsOperationType() == OperationType.create
                || getRdbmsOperationType() == OperationType.update
                || getRdbmsOperationType() == OperationType.delete
                || getRdbmsOperationType() == OperationType.query
                || getRdbmsOperationType() == OperationType.service) {
            ServiceOutput serviceOutput = new ServiceOutput();
            service.setServiceOutput(serviceOutput);
            this.outputs.populateOM(serviceOutput);
        }

    }

    private void populateServiceInputs(Service service) {
        // A fresh ServiceInput always replaces the old one, so a null operation type leaves the
        // service with an empty input.
        ServiceInput serviceInput = new ServiceInput();
        service.setServiceInput(serviceInput);
        if (getRdbmsOperationType() == OperationType.query) {
            // only odata params
            ArrayList<TemplateParam> tParams = serviceInput.getTparams();
            TemplateParam templateParam = new TemplateParam();
            tParams.add(templateParam);
            templateParam.setName(CRITERIA_TEMPLATE_PARAM);
            odataForm.createODataTemplateParamValue(templateParam);
            //add an empty entry for params
            ArrayList<Param> inputParams = new ArrayList<Param>();
            serviceInput.setParams(inputParams);
        } else if ((getRdbmsOperationType() == OperationType.create
                || getRdbmsOperationType() == OperationType.update
                || getRdbmsOperationType() == OperationType.delete
                || getRdbmsOperationType() == OperationType.service)) {
            this.inputs.populateOM(serviceInput);
        }
    }

    private void fetchFullEntityMetadata() throws CustomException, DataAdapterException, Exception {
        // The endpoint must be an RDBMSEndpointForm. existingEntityMetadata must be set first, as
        // populate(Service) does, and its kind decides which cast reads the schema.
        RDBMSConnector rdbmsConnector = new RDBMSConnector(((RDBMSEndpointForm) this.getEndpoint()).getConnectorSpecificProperties());
        boolean isStoredProcType = isStoredProc(existingEntityMetadata);
        String schema = (isStoredProcType) ? ((RDBMSStoredProcMetaData) existingEntityMetadata).getSchema() : ((RDBMSTableMetadata) existingEntityMetadata).getSchema();
        // The same getDetailedTableMeta call loads both tables and stored procedures, keyed by
        // schema and name.
        fullEntityMetadata = rdbmsConnector.getDetailedTableMeta(schema, existingEntityMetadata.getName());
        if (!isStoredProcType) {
            if ((((RDBMSTableMetadata) fullEntityMetadata).getFieldMetaData() != null) && (((RDBMSTableMetadata) fullEntityMetadata).getFieldMetaData().size() <= 0)) {

            }
        }
    }

    /**
     * Maps a field type to a dataType entry and, for numeric and temporal types, a format. BOOLEAN
     * and unlisted types write no format, so a format already on the object stays. INT and DOUBLE
     * share one dataType and differ only by format.
     */
    private static void mapDBTypeToServiceType(FieldType fieldType, JSONObject fieldObject) {
        if (fieldType == FieldType.BOOLEAN) {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[2]);
        } else if (fieldType == FieldType.INT) {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[3]);
            fieldObject.put(DATA_FORMAT, "Integer");
        } else if (fieldType == FieldType.DOUBLE) {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[3]);
            fieldObject.put(DATA_FORMAT, "Decimal Number");
        } else if (fieldType == FieldType.DATE) {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[1]);
            fieldObject.put(DATA_FORMAT, "yyyy-mm-dd");
        } else if (fieldType == FieldType.TIME) {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[1]);
            fieldObject.put(DATA_FORMAT, "hh:mm:ss");
        } else if (fieldType == FieldType.DATETIME) {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[1]);
            fieldObject.put(DATA_FORMAT, "yyyy-mm-ddThh:mm:ss");
        } else {
            fieldObject.put(DATA_TYPE, InputParam.dataTypes[0]);
        }
    }

    private void removeAdditionalFieldsTableMetadata(JSONObject fullEntityMetadata) {
        // A null JSON is left alone; otherwise both dataType and format are removed from each
        // nested fieldmetadata object.
        if (fullEntityMetadata == null) {
            return;
        }
        //Remove the data type from User OM
        JSONObject tablemetadata = fullEntityMetadata.getJSONObject(TABLE_META_DATA);
        JSONArray fieldMetadataArray = tablemetadata.getJSONArray(FIELD_META_DATA_LIST);
        for (int i = 0; i < fieldMetadataArray.length(); i++) {
            JSONObject fieldMetadataJSON = (JSONObject) fieldMetadataArray.get(i);
            JSONObject fieldMetadataInfo = (JSONObject) fieldMetadataJSON.get("fieldmetadata");
            fieldMetadataInfo.remove(DATA_TYPE);
            fieldMetadataInfo.remove(DATA_FORMAT);
        }
    }

    private void removeAdditionalFieldsStoredProcMetadata(JSONObject fullEntityMetadata) {
        // Only dataType is removed from each stored-procedure input and output param; format is
        // left as received.
        if (fullEntityMetadata == null) {
            return;
        }
        //Remove the data type from User OM
        JSONObject storeProcMetadata = fullEntityMetadata.getJSONObject(STORED_PROC_META_DATA);
        JSONArray inputParamList = storeProcMetadata.getJSONObject(INPUT_PARAM_METADATA).getJSONArray(PARAM_METADATA_LIST);
        for (int i = 0; i < inputParamList.length(); i++) {
            JSONObject inputParam = (JSONObject) inputParamList.get(i);
            inputParam.remove(DATA_TYPE);
        }
        JSONArray ouptutParamList = storeProcMetadata.getJSONObject(OUTPUT_PARAM_METADATA).getJSONArray(PARAM_METADATA_LIST);
        for (int i = 0; i < ouptutParamList.length(); i++) {
            JSONObject outputParam = (JSONObject) ouptutParamList.get(i);
            outputParam.remove(DATA_TYPE);
        }
    }

    /**
     * Builds a JSON copy of the full metadata with data type and format added per field, for
     * display. Table metadata uses getJSONForMetadata while stored procedures use
     * getFullJSONForMetadata. An unknown "type" string makes FieldType.valueOf throw, which
     * populate passes on to its caller.
     */
    private void addAdditionalFieldsMetadata() throws Exception {
        RDBMSConnector rdbmsConnector = new RDBMSConnector(((RDBMSEndpointForm) this.getEndpoint()).getConnectorSpecificProperties());
        Metadata rdbmsMetadata = getFullEntityMetadata();
        Boolean isStoredProcType = isStoredProc(rdbmsMetadata);
        if (!isStoredProcType) {
            // Requires fullEntityMetadata, so it runs only after fetchFullEntityMetadata. Table
            // annotations go into each entry's nested fieldmetadata object, while stored-procedure
            // annotations go directly onto each param object.
            preferredEnitityMetadata = new JSONObject(rdbmsConnector.getJSONForMetadata(rdbmsMetadata));
            JSONObject tablemetadata = preferredEnitityMetadata.getJSONObject(TABLE_META_DATA);
            JSONArray fieldMetadataArray = tablemetadata.getJSONArray(FIELD_META_DATA_LIST);
            for (int i = 0; i < fieldMetadataArray.length(); i++) {
                JSONObject fieldMetadataJSON = (JSONObject) fieldMetadataArray.get(i);
                JSONObject fieldMetadataInfo = (JSONObject) fieldMetadataJSON.get("fieldmetadata");
                FieldType fieldType = FieldType.valueOf((String) fieldMetadataInfo.get("type"));
                mapDBTypeToServiceType(fieldType, fieldMetadataInfo);
            }
        } else {

            preferredEnitityMetadata = new JSONObject(rdbmsConnector.getFullJSONForMetadata(rdbmsMetadata));
            JSONObject storedProcMetadata = preferredEnitityMetadata.getJSONObject(STORED_PROC_META_DATA);
            JSONArray inputParamMetadataList = storedProcMetadata.getJSONObject(INPUT_PARAM_METADATA).getJSONArray(PARAM_METADATA_LIST);
            for (int i = 0; i < inputParamMetadataList.length(); i++) {
                JSONObject inputParam = (JSONObject) inputParamMetadataList.get(i);
                FieldType fieldType = FieldType.valueOf((String) inputParam.get("type"));
                mapDBTypeToServiceType(fieldType, inputParam);
            }
            JSONArray outputParamMetadataList = storedProcMetadata.getJSONObject(OUTPUT_PARAM_METADATA).getJSONArray(PARAM_METADATA_LIST);
            for (int i = 0; i < outputParamMetadataList.length(); i++) {
                JSONObject outputParam = (JSONObject) outputParamMetadataList.get(i);
                FieldType fieldType = FieldType.valueOf((String) outputParam.get("type"));
                mapDBTypeToServiceType(fieldType, outputParam);
            }
        }
    }

    private static boolean isStoredProc(Metadata metadata) {
        // instanceof is false for null, so null metadata is treated as table metadata by every
        // caller.
        return ((metadata instanceof RDBMSStoredProcMetaData));
    }

}

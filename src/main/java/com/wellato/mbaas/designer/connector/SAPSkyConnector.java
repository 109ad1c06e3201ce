/*
 * Builds design-time descriptions of a gateway's libraries, data objects and business objects, and
 * turns them into JSON and entity models for a designer. Each public fetch method goes through the
 * same chain: fetchSkyLibraries authenticates and explores the root, fetchDataObjectsByLibrary
 * explores one library, fetchRelatedTablesByLibraryAndDataObject explores one data object, and
 * fetchRelatedTables loads full table metadata for each entry. Every step reads and overwrites one
 * shared DataAdapterContext, so each call's results must be used before the next explore call. The
 * gathered SkyEntityMetaData then feeds the field, relationship, verb, input and output builders,
 * or the hierarchy builders.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.BinaryFieldMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.LastModifiedTimestampFieldMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.metadata.model.SoftDeleteMetadata;
import com.wellato.adapter.metadata.model.UniqueKeyMetaData;
import com.wellato.sd.entity.Entity;
import com.wellato.sd.entity.Field;
import com.wellato.sd.entity.HttpHeader;
import com.wellato.sd.entity.Input;
import com.wellato.sd.entity.OData;
import com.wellato.sd.entity.ODataOptions;
import com.wellato.sd.entity.OperationConfig;
import com.wellato.sd.entity.OperationType;
import com.wellato.sd.entity.Output;
import com.wellato.sd.entity.RelationKeys;
import com.wellato.sd.entity.Relationship;
import com.wellato.sd.entity.VerbDefinition;
import com.wellato.skyrest.adapter.SkyDataAdapter;
import com.wellato.skyrest.meta.impl.SkyEntityMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connector that holds one instance URL and one context, and serves every designer request through
 * the inherited explore, fetchDetails and authenticate calls.
 */
public class SAPSkyConnector extends DataAdapterWrapper {

    /**
     * Key under which the instance URL goes into both the property map and the context.
     */
    public final static String INSTANCE_URL = "INSTANCE_URL";

    /**
     * Key shared by several JSON responses: it holds the XML metadata in fetchOperations, the data
     * object array in fetchDOBsWithObjectHierarchy and the root hierarchy in
     * fetchBusinessObjectHierarchy.
     */
    public static final String DOB_META = "metadata";
    public static final String DATA_OBJECTS = "dataObjects";
    public static final String LIBRARIES = "libraries";

    private String instanceURL;

    /**
     * Shared by every explore and fetchDetails call in this class, and each such call replaces the
     * metadata it exposes, so results must be read straight after the call that made them.
     */
    private DataAdapterContext context = new DataAdapterContext();

    /**
     * The connection parameters have to be filled first, because createInstanceURL reads Scheme,
     * Gatewayaddress and Port from them.
     */
    public SAPSkyConnector(HashMap<String, String> connectionProperties, boolean useHttpProxy) throws Exception {
        populateConnectionParams(connectionProperties);
        instanceURL = createInstanceURL(connectionParams);
        addProxySettings(useHttpProxy);
        dataAdapter = new SkyDataAdapter();
    }

    /**
     * Puts a fixed "Login" library first, followed by one name and description entry per library
     * the gateway reports, under the "libraries" key.
     */
    public JSONObject fetchLibraries() throws DataAdapterException, Exception {

        JSONObject libraries = new JSONObject();
        JSONArray libraryObjects = new JSONArray();
        JSONObject libraryObj = new JSONObject();

        libraryObj.put("name", "Login");
        libraryObj.put("description", "Library to login to SAP Sky Gateway");
        libraryObjects.put(libraryObj);

        // Authenticates as a side effect, because fetchSkyLibraries calls authenticate before it
        // explores.
        List<Metadata> libraryList = fetchSkyLibraries();

        for (Metadata library : libraryList) {
            libraryObj = new JSONObject();
            libraryObj.put("name", library.getName());
            libraryObj.put("description", library.getDescription());
            libraryObjects.put(libraryObj);
        }
        libraries.put(LIBRARIES, libraryObjects);

        return libraries;
    }

    /**
     * Returns one fixed "login" data object for the "Login" library and skips the gateway
     * entirely. For any other name it lists the library's data objects. An unknown library gives
     * an empty array.
     */
    public JSONObject fetchDataObjects(String libraryName) throws DataAdapterException, Exception {
        JSONObject dataObjects = new JSONObject();
        JSONArray dataObjectList = new JSONArray();

        // Throws NullPointerException when libraryName is null, since the comparison runs on the
        // argument.
        if (libraryName.equals("Login")) {
            JSONObject dataObjectObj = new JSONObject();
            dataObjectObj.put("name", "login");
            dataObjectObj.put("description", "Login service to login to SAP Sky Gateway");
            dataObjectList.put(dataObjectObj);
        } else {
            List<Metadata> dataObjectlist = fetchDataObjectsByLibrary(libraryName);

            for (Metadata dataObject : dataObjectlist) {
                JSONObject dataObjectObj = new JSONObject();
                dataObjectObj.put("name", dataObject.getName());
                dataObjectObj.put("description", dataObject.getDescription());
                dataObjectList.put(dataObjectObj);
            }
        }

        dataObjects.put(DATA_OBJECTS, dataObjectList);

        return dataObjects;
    }

    /**
     * Turns the first explored table's permissions into HTTP methods, in the order POST, PUT and
     * PATCH, DELETE, GET. For example, a readable and updatable table gives ["PUT","PATCH","GET"].
     * The login pseudo object always gives ["GET"] and an empty metadata string.
     */
    public JSONObject fetchOperations(String libraryName, String dataObjectName) throws DataAdapterException, Exception {
        JSONObject operations = new JSONObject();
        JSONArray supportedMethods = new JSONArray();

        if (libraryName.equals("Login") && dataObjectName.equals("login")) {
            supportedMethods.put("GET");
            operations.put(DOB_META, "");
        } else {
            // Precondition: the data object must exist and have at least one related table.
            // Otherwise the list is empty and get(0) throws IndexOutOfBoundsException.
            SkyEntityMetaData exploredDOB = (SkyEntityMetaData) fetchRelatedTablesByLibraryAndDataObject(libraryName, dataObjectName).get(0);
            EntityPermissions permissions = exploredDOB.getPermission();
            if (permissions.isCreatable())
                supportedMethods.put("POST");
            if (permissions.isUpdatable()) {
                supportedMethods.put("PUT");
                supportedMethods.put("PATCH");
            }
            if (permissions.isDeletable())
                supportedMethods.put("DELETE");
            if (permissions.isReadable())
                supportedMethods.put("GET");
            operations.put(DOB_META, exploredDOB.toXML());
        }

        operations.put("supportedMethods", supportedMethods);
        return operations;
    }

    /**
     * Builds one Entity per business object in each requested data object. It maps the gateway
     * table's fields, relationships, permissions and binary support into fields, relationships and
     * verbs, then serializes the list with Jackson and parses it back into an org.json array.
     */
    public JSONObject fetchObjectDefinitions(String libraryName, JSONArray dataObjects, String endpointId) throws DataAdapterException, Exception {

        ArrayList<Entity> entities = new ArrayList<Entity>();
        for (int index = 0; index < dataObjects.length(); index++) {
            JSONObject dataObject = dataObjects.getJSONObject(index);
            String dataObjectName = dataObject.getString("name");
            // Each business object pairs an app model name with the gateway table it comes from.
            // This pairing drives the loop below and filters relationships.
            JSONArray businessObjects = dataObject.getJSONArray("businessObjects");

            // Create Map for source Entity Name and Application Model Object Names
            HashMap<String, String> businessObjectMap = new HashMap<String, String>();

            for (int i = 0; i < businessObjects.length(); i++) {
                JSONObject businessObject = businessObjects.getJSONObject(i);
                String appModelObjectName = businessObject.getString("name");
                String sourceEntityName = businessObject.getString("sourceEntityName");
                // Keyed by source table, so if two business objects share a source table the later
                // one wins and only one entity is built for that table.
                businessObjectMap.put(sourceEntityName, appModelObjectName);
            }

            // Fetch Backend Table Definitions
            HashMap<String, SkyEntityMetaData> relatedTablesMap = fetchRelatedTables(libraryName, dataObjectName);

            // Process the Business Objects
            for (Map.Entry<String, String> entry : businessObjectMap.entrySet()) {

                // Entities come out in HashMap iteration order, not in input order.
                String sourceEntityName = entry.getKey();
                String appModelObjectName = entry.getValue();

                // Fetch Source Entity
                SkyEntityMetaData skyEntity = relatedTablesMap.get(sourceEntityName);

                // Create Entity Object
                Entity entity = new Entity();
                entity.setName(appModelObjectName);
                entity.setType("lob");

                // Create Object Properties
                HashMap<String, Object> entityProperties = entity.getEntityProperties();
                // The same map instance is stored under both keys, so changing one entry also
                // changes the other.
                HashMap<String, String> backendMeta = new HashMap<String, String>();
                backendMeta.put("libraryName", libraryName);
                backendMeta.put("dataObjectName", dataObjectName);
                backendMeta.put("businessObjectName", sourceEntityName);
                entityProperties.put("backendMeta", backendMeta);
                entityProperties.put("designTimeBackendMeta", backendMeta);

                // Create Timestampfield Object
                LastModifiedTimestampFieldMetadata updatedTimeStampField = skyEntity.getLastModifiedTimestampFieldMetadata();
                if (updatedTimeStampField != null) {
                    HashMap<String, String> updateTimeStampFieldObject = new HashMap<String, String>();
                    updateTimeStampFieldObject.put("Name", updatedTimeStampField.getName());
                    updateTimeStampFieldObject.put("DateFormat", updatedTimeStampField.getTimeStampFormat());
                    entityProperties.put("UpdateTimeStampField", updateTimeStampFieldObject);
                }

                // Create SoftDeleteFlag Object
                SoftDeleteMetadata softDeleteField = skyEntity.getSoftDeleteFieldMetadata();
                if (softDeleteField != null) {
                    HashMap<String, Object> softDeleteFlagField = new HashMap<String, Object>();
                    softDeleteFlagField.put("Name", softDeleteField.getName());
                    softDeleteFlagField.put("ActiveValue", softDeleteField.getActiveValue());
                    softDeleteFlagField.put("InactiveValue", softDeleteField.getInactiveValue());
                    entityProperties.put("SoftDeleteFlagField", softDeleteFlagField);
                }

                // Populate Fields and Relations
                populateFields(skyEntity, entity.getFields());
                // Gets the full map so that only relationships between two business objects
                // present in this request are kept.
                populateRelationShips(skyEntity, entity.getRelationships(), businessObjectMap);

                // Populate Verbs
                ArrayList<OperationType> operationTypes = new ArrayList<OperationType>();
                EntityPermissions permissions = skyEntity.getPermission();
                if (permissions.isCreatable())
                    operationTypes.add(OperationType.create);
                if (permissions.isDeletable())
                    operationTypes.add(OperationType.delete);
                if (permissions.isReadable())
                    operationTypes.add(OperationType.query);
                if (permissions.isUpdatable())
                    operationTypes.add(OperationType.update);
                if (permissions.isPartialUpdatable())
                    operationTypes.add(OperationType.partialupdate);
                // Binary tables get all four binary verbs on top of whatever their permissions
                // allow.
                if (skyEntity.isBinary()) {
                    operationTypes.add(OperationType.createBinary);
                    operationTypes.add(OperationType.queryBinary);
                    operationTypes.add(OperationType.updateBinary);
                    operationTypes.add(OperationType.deleteBinary);
                }

                populateVerbs(libraryName, dataObjectName, sourceEntityName, appModelObjectName, endpointId, skyEntity, operationTypes, relatedTablesMap,
                        entity.getVerbs());

                // Adding to final Entity List
                entities.add(entity);
            }
        }

        // Round-trips through a JSON string because the entities are Jackson beans and the
        // response is an org.json object.
        JSONArray objectsArray = new JSONArray(new ObjectMapper().writeValueAsString(entities));
        JSONObject objects = new JSONObject();
        objects.put("objects", objectsArray);

        return objects;
    }

    /**
     * Lists every data object of a library, each with its table hierarchy but without field or
     * verb names, under the "metadata" key.
     */
    public JSONObject fetchDOBsWithObjectHierarchy(String libraryName) throws Exception {

        JSONObject metadataObj = new JSONObject();
        JSONArray dobs = new JSONArray();
        metadataObj.put(DOB_META, dobs);

        List<Metadata> dataObjList = fetchDataObjectsByLibrary(libraryName);

        for (Metadata metadata : dataObjList) {
            String dataObjectName = metadata.getName();
            JSONObject dob = populateDataObjectDetails(libraryName, dataObjectName, false);
            dobs.put(dob);
        }
        return metadataObj;
    }

    /**
     * Builds the subtree rooted at one named business object. The name does not have to be a root
     * table, and a name missing from the map still yields a node with empty children.
     */
    public JSONObject fetchBusinessObjectHierarchy(String libraryName, String dataObjectName, String businessObjectName, boolean populateFieldsAndVerbNames)
            throws Exception {
        JSONObject metadataObj = new JSONObject();
        HashMap<String, SkyEntityMetaData> tableEntityMap = fetchRelatedTables(libraryName, dataObjectName);

        HashMap<String, HashSet<String>> relationMap = createRelationMap(tableEntityMap);

        JSONObject rootTableHierarchyObj = new JSONObject();

        populateHierarchyJSON(businessObjectName, relationMap, tableEntityMap, rootTableHierarchyObj, populateFieldsAndVerbNames);

        metadataObj.put(DOB_META, rootTableHierarchyObj);

        return metadataObj;

    }

    /**
     * Finds the tables that no other table lists as a child and builds one hierarchy tree per such
     * root. With relations A→{B}, B→{C}, C→{} the result is one tree A>B>C.
     */
    public JSONObject populateDataObjectDetails(String libraryName, String dataObjectName, boolean populateFieldsAndVerbNames) throws DataAdapterException,
            Exception {
        HashMap<String, SkyEntityMetaData> tableEntityMap = fetchRelatedTables(libraryName, dataObjectName);
        HashMap<String, HashSet<String>> relationMap = createRelationMap(tableEntityMap);
        HashSet<String> rootEntitynames = fetchRootTableNames(relationMap);

        JSONObject dob = new JSONObject();
        dob.put("name", dataObjectName);

        JSONArray dobHierarchyObject = new JSONArray();

        dob.put("hierarchy", dobHierarchyObject);

        for (String rootEntityname : rootEntitynames) {
            JSONObject rootTableHierarchyObj = new JSONObject();

            populateHierarchyJSON(rootEntityname, relationMap, tableEntityMap, rootTableHierarchyObj, populateFieldsAndVerbNames);

            dobHierarchyObject.put(rootTableHierarchyObj);
        }

        return dob;
    }

    /**
     * Returns the runtime part of the table's full metadata JSON, plus a "primaryKeys" name array
     * and an "isTrackFieldPresent" flag. The flag is true only when the table has a last-modified
     * timestamp field.
     */
    public JSONObject fetchBussinessObjectMeta(String libraryName, String dataObjectName, String businessObjectName) throws Exception {
        HashMap<String, SkyEntityMetaData> tableEntityMap = fetchRelatedTables(libraryName, dataObjectName);
        SkyEntityMetaData businessObjectEntity = tableEntityMap.get(businessObjectName);
        JSONObject metadataObj = new JSONObject(getFullJSONForMetadata(businessObjectEntity));

        // The full metadata JSON wraps the useful object under this key, so the unwrapped object
        // becomes the response.
        metadataObj = metadataObj.getJSONObject("skyEntityMetadataRuntime");
        JSONArray primaryKeys = new JSONArray();
        // The array is added before it is filled. Since it is stored by reference, the names put
        // in below still show up in the response.
        metadataObj.put("primaryKeys", primaryKeys);

        if (businessObjectEntity.getPrimaryKeyMetaData() != null) {
            for (FieldMetadata field : businessObjectEntity.getPrimaryKeyMetaData()) {
                primaryKeys.put(field.getName());
            }
        }
        // Defaults to false, so the key is always present even without a timestamp field.
        metadataObj.put("isTrackFieldPresent", false);
        if (businessObjectEntity.getLastModifiedTimestampFieldMetadata() != null) {
            metadataObj.put("isTrackFieldPresent", true);
        }
        return metadataObj;
    }

    /**
     * A new single-count latch goes into the shared context on every call, so each test waits on
     * its own latch and not on one already counted down.
     */
    public boolean testConnection() throws DataAdapterException, Exception {
        HashMap<String, String> requiredProperties = new HashMap<String, String>();
        requiredProperties.put(INSTANCE_URL, instanceURL);
        context.setCountDownLatch(new CountDownLatch(1));
        context.put(INSTANCE_URL, instanceURL);
        return super.testConnection(requiredProperties, context);
    }

    /**
     * Also called at the start of every library lookup, so all gateway browsing re-authenticates
     * using the shared context.
     */
    public DataAdapterContext authenticate() throws DataAdapterException, Exception {
        HashMap<String, String> requiredProperties = new HashMap<String, String>();
        requiredProperties.put(INSTANCE_URL, instanceURL);
        context.setCountDownLatch(new CountDownLatch(1));
        context.put(INSTANCE_URL, instanceURL);
        return super.authenticate(new HashMap<String, String>(), context);
    }

    public static String createInstanceURL(HashMap<String, String> connectionParams) throws NumberFormatException {
        URIBuilder instanceURI = new URIBuilder();
        instanceURI.setScheme(connectionParams.get("Scheme"));
        String gatewayAddress = connectionParams.get("Gatewayaddress");
        gatewayAddress = StringUtils.chomp(gatewayAddress, "/");
        instanceURI.setHost(gatewayAddress);
        instanceURI.setPort(Integer.parseInt(connectionParams.get("Port")));
        instanceURI.setPath("/v1");
        return instanceURI.toString();
    }

    // private and Helper functions
    private List<Metadata> fetchRelatedTablesByLibraryAndDataObject(String libraryName, String dataObjectName) throws Exception {

        // fetch data objects
        List<Metadata> dataObjects = fetchDataObjectsByLibrary(libraryName);

        // Only the first data object with a matching name is explored. When none matches, an empty
        // list is returned and the context keeps whatever the library lookup left in it.
        for (Metadata dataObject : dataObjects) {
            if (dataObject.getName().equals(dataObjectName)) {
                explore(context, null, dataObject);
                // The returned list belongs to the shared context. Callers that make further
                // gateway calls while iterating must copy it first, as fetchRelatedTables does.
                return context.getMetadataList();
            }
        }
        return new ArrayList<Metadata>();
    }

    /**
     * Fetches all libraries, then explores the first one whose name matches exactly, so the lookup
     * is case-sensitive.
     */
    private List<Metadata> fetchDataObjectsByLibrary(String libraryName) throws Exception {
        // fetch libraries
        List<Metadata> libraries = fetchSkyLibraries();
        for (Metadata library : libraries) {
            if (library.getName().equals(libraryName)) {
                explore(context, null, library);
                return context.getMetadataList();
            }
        }
        return new ArrayList<Metadata>();

    }

    private List<Metadata> fetchSkyLibraries() throws Exception {
        authenticate();
        explore(context, null);
        return context.getMetadataList();
    }

    /**
     * Copies the four plain settings, then stores the credentials and caller id under header names
     * built from the prefix. With prefix "P" the keys become "P-Request-User",
     * "P-Request-Password" and "P-Caller-Id". A caller group header is added only when the key is
     * present.
     */
    private void populateConnectionParams(HashMap<String, String> connectionProperties) {
        connectionParams = new HashMap<String, String>();
        connectionParams.put("Scheme", connectionProperties.get("Scheme"));
        connectionParams.put("Gatewayaddress", connectionProperties.get("Gatewayaddress"));
        connectionParams.put("Port", connectionProperties.get("Port"));
        connectionParams.put("HeaderPrefix", connectionProperties.get("HeaderPrefix"));
        // Concatenated as is, so a missing prefix gives keys that begin with "null-".
        String headerPrefix = connectionProperties.get("HeaderPrefix");

        String userNameHeader = headerPrefix + "-" + "Request-User";
        connectionParams.put(userNameHeader, connectionProperties.get("UserName"));

        String passwordHeader = headerPrefix + "-" + "Request-Password";
        connectionParams.put(passwordHeader, connectionProperties.get("Password"));

        String callerIdHeader = headerPrefix + "-" + "Caller-Id";
        connectionParams.put(callerIdHeader, connectionProperties.get("CallerId"));

        if (connectionProperties.containsKey("CallerGroup")) {
            String callerGroup = headerPrefix + "-" + "Caller-Group";
            connectionParams.put(callerGroup, connectionProperties.get("CallerGroup"));
        }
    }

    /**
     * Loads full details for each related table and indexes them by table name. A duplicate name
     * keeps the last table loaded.
     */
    private HashMap<String, SkyEntityMetaData> fetchRelatedTables(String libraryName, String dataObjectName) throws DataAdapterException, Exception {
        // Copied because fetchDetails below writes into the same shared context that owns the
        // original list.
        ArrayList<Metadata> relationShips = new ArrayList<Metadata>(fetchRelatedTablesByLibraryAndDataObject(libraryName, dataObjectName));

        HashMap<String, SkyEntityMetaData> relatedTablesMap = new HashMap<String, SkyEntityMetaData>();

        for (Metadata relationShip : relationShips) {
            this.fetchDetails(context, relationShip);
            // fetchDetails leaves its result in the context, so it has to be read before the next
            // iteration overwrites it.
            SkyEntityMetaData table = (SkyEntityMetaData) context.getMetadata();
            relatedTablesMap.put(table.getName(), table);
        }

        return relatedTablesMap;
    }

    /**
     * Creates one VerbDefinition per supported operation, keyed by its public verb name, so a
     * repeated operation type would replace the earlier entry.
     */
    private void populateVerbs(String libraryName, String dataObjectName, String sourceEntityName, String appModelObjectName, String endpointId,
            SkyEntityMetaData skyEntity, ArrayList<OperationType> supportedVerbs, HashMap<String, SkyEntityMetaData> relatedTablesMap, HashMap<String, VerbDefinition> verbs)
            throws Exception {

        for (OperationType operationType : supportedVerbs) {
            String operationTypeString = operationType.toString();
            String verbName = operationTypeString;
            // The query and queryBinary verbs are exposed as "get" and "getBinary". All other
            // verbs keep their opcode name, and fetchVerbDefnition maps "get" and "getBinary" back.
            if (operationTypeString.equals(OperationType.query.toString())) {
                verbName = "get";
            } else if (operationTypeString.equals(OperationType.queryBinary.toString())) {
                verbName = "getBinary";
            }
            VerbDefinition verbDefinition = new VerbDefinition();
            OperationConfig operationConfig = populateOperationConfig(libraryName, dataObjectName, sourceEntityName, appModelObjectName, endpointId, skyEntity,
                    operationType, relatedTablesMap);
            verbDefinition.setOperationConfig(operationConfig);
            verbs.put(verbName, verbDefinition);
        }
    }

    private OperationConfig populateOperationConfig(String libraryName, String dataObjectName, String sourceEntityName, String appModelObjectName,
            String endpointId, SkyEntityMetaData skyEntity, OperationType operationType, HashMap<String, SkyEntityMetaData> relatedTablesMap) throws Exception {

        // No security level is passed, so the generated config leaves security unset.
        return populateOperationConfig(libraryName, dataObjectName, sourceEntityName, appModelObjectName, null, endpointId, skyEntity, operationType,
                relatedTablesMap);
    }

    /**
     * Builds one operation config: a name with a random suffix, backend metadata, optional
     * security, entity metadata, headers, inputs and outputs. The inputs and outputs start at the
     * table itself with an empty collection id, which marks the top level.
     */
    private OperationConfig populateOperationConfig(String libraryName, String dataObjectName, String sourceEntityName, String appModelObjectName,
            String verbSecurityLevel, String endpointId, SkyEntityMetaData skyEntity, OperationType operationType, HashMap<String, SkyEntityMetaData> relatedTablesMap)
            throws Exception {
        OperationConfig operationConfig = new OperationConfig();
        Random random = new Random();
        int minimum = 1000;
        int maximum = 9999;
        int range = maximum - minimum + 1;
        // nextInt(9000) gives 0 to 8999, so the suffix is always four digits from 1000 to 9999.
        // The names only differ with high probability; they are not guaranteed unique.
        int randomNum = random.nextInt(range) + minimum;
        String operationTypeString = operationType.toString();

        StringBuffer operationNameBuffer = new StringBuffer();
        operationNameBuffer = operationNameBuffer.append(operationTypeString).append(appModelObjectName.replaceAll("[\\W\\s_]", "")).append(randomNum);

        operationConfig.setName(operationNameBuffer.toString());

        operationConfig.getBackendMeta().put("businessObjectName", sourceEntityName);
        operationConfig.getBackendMeta().put("dataObjectName", dataObjectName);
        operationConfig.getBackendMeta().put("libraryName", libraryName);

        // Blank or null levels are ignored, so the config keeps its default security.
        if (StringUtils.isNotBlank(verbSecurityLevel)) {
            operationConfig.setSecurity(verbSecurityLevel);
        }

        operationConfig.setReferencingEndpoint(endpointId);
        operationConfig.setOpcode(operationTypeString);
        operationConfig.setEntityMetadata(getJSONForMetadata(skyEntity));
        populateHeaders(skyEntity, operationConfig, operationType);
        populateInputParams(operationTypeString, skyEntity.getName(), skyEntity, relatedTablesMap, operationConfig, "");
        populateOuputParams(skyEntity, relatedTablesMap, operationType, operationConfig.getOutputs(), "");
        return operationConfig;
    }

    /**
     * Query verbs accept these eight options in this fixed order: filter, top, skip, orderby,
     * select, expand, batchsize and batchid.
     */
    private void populateODataParams(ArrayList<OData> odata) {

        OData odataparam = new OData();
        odataparam.setId(ODataOptions.$filter.toString());
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId(ODataOptions.$top.toString());
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId(ODataOptions.$skip.toString());
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId(ODataOptions.$orderby.toString());
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId("$select");
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId("$expand");
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId("$batchsize");
        odata.add(odataparam);

        odataparam = new OData();
        odataparam.setId("$batchid");
        odata.add(odataparam);
    }

    /**
     * Every operation gets the session key header. Binary create and update also get the two media
     * size headers.
     */
    private void populateHeaders(SkyEntityMetaData skyEntity, OperationConfig operationConfig, OperationType operationType) {
        List<HttpHeader> headers = operationConfig.getHeaders();
        HttpHeader httpHeader = new HttpHeader();
        httpHeader.setId("KonySAP-Session-Key");
        headers.add(httpHeader);

        if (OperationType.createBinary.equals(operationType) || OperationType.updateBinary.equals(operationType)) {
            httpHeader = new HttpHeader();
            httpHeader.setId("KonySAP-Request-Media-Size-Bytes");
            headers.add(httpHeader);

            httpHeader = new HttpHeader();
            httpHeader.setId("KonySAP-Request-Media-Length");
            headers.add(httpHeader);
        }
    }

    /**
     * Adds output parameters by verb. Binary create and update return only primary keys, binary
     * query returns one base64 "data" field, and delete verbs return nothing. All other verbs
     * return the table and its fields, then recurse into child tables, using each parent's name as
     * the children's collection id.
     */
    private void populateOuputParams(SkyEntityMetaData skyEntity, HashMap<String, SkyEntityMetaData> relatedTablesMap, OperationType verb, List<Output> outputs,
            String collectionId) throws DataAdapterException {

        if (verb.equals(OperationType.createBinary) || verb.equals(OperationType.updateBinary)) {
            // Adding primary key fields
            if (skyEntity.getPrimaryKeyMetaData() != null) {
                for (FieldMetadata field : skyEntity.getPrimaryKeyMetaData()) {
                    Output output = new Output();
                    output.setId(field.getName());
                    output.setDataType(DataAdapterWrapper.getDataType(field.getType()));
                    outputs.add(output);
                }
            }
        } else if (verb.equals(OperationType.queryBinary)) {

            // adding data
            Output output = new Output();
            output.setId("data");
            output.setDataType(DataAdapterWrapper.getDataType(FieldType.BINARY));
            output.setFormatType("BASE64");
            outputs.add(output);

        } else if (!(OperationType.delete == verb) && !(OperationType.deleteBinary == verb)) {
            // With root Order (fields id, date) and child Item (field qty), the outputs are Order,
            // id and date in collection Order, the paging outputs, then Item in collection Order
            // and qty in collection Item.
            List<FieldMetadata> fields = skyEntity.getFieldMetaData();
            if (fields != null) {
                Output output = new Output();
                output.setId(skyEntity.getName());
                output.setCollectionID(collectionId);
                outputs.add(output);

                for (FieldMetadata field : fields) {
                    output = new Output();
                    output.setId(field.getName());
                    output.setDataType(DataAdapterWrapper.getDataType(field.getType()));
                    output.setCollectionID(skyEntity.getName());
                    outputs.add(output);
                }
            }

            // Tables without related entity metadata stop here, so neither paging outputs nor
            // children are added for them.
            if (skyEntity.getRelatedEntityMetaData() == null) {
                return;
            }

            // An empty collection id means the top-level call, so paging outputs are added once
            // per query and never for child tables.
            if (StringUtils.isEmpty(collectionId) && OperationType.query == verb) {
                Output output = new Output();
                output.setId("nextBatchId");
                outputs.add(output);

                output = new Output();
                output.setId("hasMoreRecords");
                outputs.add(output);
            }

            for (EntityMetadata entity : skyEntity.getRelatedEntityMetaData()) {
                // Precondition: every child name must be in relatedTablesMap, or the recursive
                // call gets a null table and fails on its first dereference.
                populateOuputParams(relatedTablesMap.get(entity.getName()), relatedTablesMap, verb, outputs, skyEntity.getName());
            }
        }
    }

    /**
     * Picks inputs by opcode string. Query takes OData options, delete takes the root table's
     * primary keys, binary verbs take data, fieldName and the primary keys. Create, update and
     * partial update take all fields and recurse through child tables.
     */
    private void populateInputParams(String operationTypeString, String rootEntityName, SkyEntityMetaData skyEntity, HashMap<String, SkyEntityMetaData> relatedTablesMap,
            OperationConfig operationConfig, String collectionId) throws DataAdapterException {
        if (operationTypeString.equals(OperationType.query.toString())) {
            populateODataParams(operationConfig.getOdata());
        } else if (operationTypeString.equals(OperationType.delete.toString())) {
            // Delete does not recurse, so only the table the verb was built for contributes key
            // inputs.
            addInputFieldMapping(rootEntityName, skyEntity, operationConfig, collectionId, skyEntity.getPrimaryKeyMetaData());
        } else if (operationTypeString.equals(OperationType.createBinary.toString()) || operationTypeString.equals(OperationType.queryBinary.toString())
                || operationTypeString.equals(OperationType.deleteBinary.toString()) || operationTypeString.equals(OperationType.updateBinary.toString())) {
            List<Input> inputs = operationConfig.getInputs();

            // adding bytes array
            Input input = new Input();
            input.setId("data");
            input.setDataType("string");
            inputs.add(input);

            // adding fieldname
            input = new Input();
            input.setId("fieldName");
            input.setDataType("string");
            inputs.add(input);

            // Adding primary key fields
            if (skyEntity.getPrimaryKeyMetaData() != null) {
                for (FieldMetadata field : skyEntity.getPrimaryKeyMetaData()) {
                    input = new Input();
                    input.setId(field.getName());
                    input.setDataType(DataAdapterWrapper.getDataType(field.getType()));
                    inputs.add(input);
                }
            }
        } else {
            // For the root table the fields are added flat. For a child table they are grouped
            // under a container input named after the child.
            addInputFieldMapping(rootEntityName, skyEntity, operationConfig, collectionId, skyEntity.getFieldMetaData());

            if (skyEntity.getRelatedEntityMetaData() == null) {
                return;
            }

            for (EntityMetadata entity : skyEntity.getRelatedEntityMetaData()) {
                populateInputParams(operationTypeString, rootEntityName, relatedTablesMap.get(entity.getName()), relatedTablesMap, operationConfig, skyEntity.getName());
            }
        }
    }

    /**
     * Adds one input per field, with a container input first for non-root tables. Tables are
     * compared case-insensitively by name, and a null field list adds nothing, not even the
     * container.
     */
    private void addInputFieldMapping(String rootEntityName, SkyEntityMetaData skyEntity, OperationConfig operationConfig, String collectionId, List<FieldMetadata> fields) {
        List<Input> inputs = operationConfig.getInputs();
        if (fields != null) {
            Input input = new Input();
            boolean isRootTable = rootEntityName.equalsIgnoreCase(skyEntity.getName());
            if (!isRootTable) {
                input.setId(skyEntity.getName());
                // Direct children of the root get a container with no collection id. Deeper tables
                // point to their parent. For Order>Item>Tax, Item has no collection id and Tax has
                // collection id Item.
                if (!collectionId.equalsIgnoreCase(rootEntityName)) {
                    input.setCollectionId(collectionId);
                }
                inputs.add(input);
            }
            for (FieldMetadata field : fields) {
                input = new Input();
                input.setId(field.getName());
                input.setDataType(DataAdapterWrapper.getDataType(field.getType()));
                if (!isRootTable) {
                    // Fields of a child table always point to their own table's container,
                    // whatever its depth.
                    input.setCollectionId(skyEntity.getName());
                }
                inputs.add(input);
            }
        }
    }

    /**
     * Turns the gateway relationships into model relationships between app model object names. It
     * skips any relationship whose ends are not both mapped or that has no key pairs. Each
     * relationship is named "Source_Target" from the app model names.
     */
    private void populateRelationShips(SkyEntityMetaData entity, List<Relationship> relationships, HashMap<String, String> businessObjectMap) {
        if (entity.getRelationships() != null) {
            for (RelationshipMetadata relation : entity.getRelationships()) {
                String sourceTableName = relation.getCurrentEntityMetaData().getName();
                String targetTableName = relation.getRelatedEntityMetaData().getName();
                String currentSourceTableName = businessObjectMap.get(sourceTableName);
                String currentTargetTableName = businessObjectMap.get(targetTableName);

                // skip creating relationships for backend relationships which has objects that are not in AMO
                if(StringUtils.isBlank(currentSourceTableName) || StringUtils.isBlank(currentTargetTableName)) {
                    continue;
                }

                // skip creating relationships that has no related fields
                if (relation.getRelatedFieldMetadata() == null || relation.getRelatedFieldMetadata().size() <= 0) {
                    continue;
                }

                // Stays null for any relation type other than the three handled below.
                String relationshipType = null;
                RelationType relationType = relation.getRelationType();

                if (relationType == RelationType.ONE_TO_ONE) {
                    relationshipType = "OneToOne";
                } else if (relationType == RelationType.ONE_TO_MANY) {
                    relationshipType = "OneToMany";
                } else if (relationType == RelationType.MANY_TO_ONE) {
                    relationshipType = "ManyToOne";
                }
                List<RelationKeys> relationKeysList = new ArrayList<RelationKeys>();

                // Each key pair joins a field of the current table to a field of the related
                // table, in the backend order.
                for (RelatedFieldMetadata relationMetadata : relation.getRelatedFieldMetadata()) {
                    RelationKeys relationKeys = new RelationKeys();
                    relationKeysList.add(relationKeys);
                    relationKeys.setSourceField(relationMetadata.getCurrentFieldMetadata().getName());
                    relationKeys.setTargetField(relationMetadata.getRelatedFieldMetadata().getName());

                }
                Relationship relationship = new Relationship(currentSourceTableName, currentTargetTableName, relationKeysList, currentSourceTableName + "_"
                        + currentTargetTableName, relationshipType, null, false, relation.isCascadeDelete());
                relationships.add(relationship);
            }
        }
    }

    /**
     * Copies every field's metadata into a model Field, marking primary and unique keys by name. A
     * table with null field metadata adds no fields at all.
     */
    private void populateFields(SkyEntityMetaData entity, List<Field> fields) {
        if (entity.getFieldMetaData() != null) {
            HashSet<String> primaryKeySet = new HashSet<String>();
            if (entity.getPrimaryKeyMetaData() != null) {
                for (FieldMetadata primaryFieldMetadata : entity.getPrimaryKeyMetaData()) {
                    primaryKeySet.add(primaryFieldMetadata.getName());
                }
            }
            HashSet<String> uniqueKeySet = new HashSet<String>();
            if (entity.getUniqueKeyMetaData() != null) {
                for (UniqueKeyMetaData uniqueKeyMetadata : entity.getUniqueKeyMetaData()) {
                    uniqueKeySet.add(uniqueKeyMetadata.getUniqueKey().getName());
                }
            }

            for (FieldMetadata fieldMetadata : entity.getFieldMetaData()) {
                Field field = new Field();
                field.setName(fieldMetadata.getName());
                field.setSourceFieldname(fieldMetadata.getName());
                field.setDescription(fieldMetadata.getDescription());
                field.setDataType(DataAdapterWrapper.getDataType(fieldMetadata.getType()));
                field.setNullable(fieldMetadata.isNullable());
                field.setCreateable(fieldMetadata.isCreatable());
                field.setUpdateable(fieldMetadata.isUpdatable());
                // The length is cast to int, so the stored value is its int conversion.
                field.setFieldLength((int) fieldMetadata.getLength());

                if (primaryKeySet.contains(field.getName())) {
                    field.setPrimarykey(true);
                }

                if (uniqueKeySet.contains(field.getName())) {
                    field.setUnique(true);
                }

                if (fieldMetadata.getType() == FieldType.BINARY) {
                    BinaryFieldMetadata binaryField = (BinaryFieldMetadata) fieldMetadata;
                    field.getFieldProperties().putAll(binaryField.getBinaryFieldAttributes());
                }

                // Stored as the string "true" or "false", because the properties hold strings.
                field.getFieldProperties().put("autoGenerated", String.valueOf(fieldMetadata.isAutoGenerated()));
                fields.add(field);
            }
        }
    }

    /**
     * Maps each table name to the names of its child tables. Tables without children get an empty
     * set, so every table is a key and later lookups never return null for a known table.
     */
    private HashMap<String, HashSet<String>> createRelationMap(HashMap<String, SkyEntityMetaData> tableEntityMap) throws DataAdapterException {
        HashMap<String, HashSet<String>> relatedTablesMap = new HashMap<String, HashSet<String>>();
        for (SkyEntityMetaData entity : tableEntityMap.values()) {
            HashSet<String> relatedTables = new HashSet<String>();
            if (entity.getRelatedEntityMetaData() != null) {
                for (EntityMetadata childEntity : entity.getRelatedEntityMetaData()) {
                    relatedTables.add(childEntity.getName());
                }
            }
            relatedTablesMap.put(entity.getName(), relatedTables);
        }
        return relatedTablesMap;
    }

    /**
     * Keeps each table that appears in no other table's child set. This compares every table
     * against every set, so it takes time quadratic in the table count. If every table is
     * someone's child, the result is empty.
     */
    private HashSet<String> fetchRootTableNames(HashMap<String, HashSet<String>> relatedTablesMap) {
        HashSet<String> rootTables = new HashSet<String>(relatedTablesMap.keySet());

        HashSet<String> allTables = new HashSet<String>(relatedTablesMap.keySet());

        for (String table : allTables) {
            for (Map.Entry<String, HashSet<String>> node : relatedTablesMap.entrySet()) {
                if (node.getValue().contains(table)) {
                    rootTables.remove(table);
                }
            }
        }
        return rootTables;
    }

    /**
     * Fills the given node with the table's name and a children array, optionally adds field and
     * verb names, then recurses into each child. The children array is attached before it is
     * filled, and since it is held by reference the results appear in it.
     */
    private void populateHierarchyJSON(String rootEntityname, HashMap<String, HashSet<String>> relatedTablesMap, HashMap<String, SkyEntityMetaData> tableEntityMap,
            JSONObject hierarchyObject, boolean populateFieldsAndVerbNames) {

        hierarchyObject.put("name", rootEntityname);
        JSONArray Children = new JSONArray();
        hierarchyObject.put("children", Children);
        if (populateFieldsAndVerbNames) {
            JSONArray fields = new JSONArray();
            hierarchyObject.put("fields", fields);
            // Precondition when names are requested: rootEntityname must be in tableEntityMap, or
            // the permission and field lookups fail on null.
            SkyEntityMetaData rootEntity = tableEntityMap.get(rootEntityname);
            List<FieldMetadata> fieldMetadata = rootEntity.getFieldMetaData();
            if (fieldMetadata != null) {
                for (FieldMetadata field : fieldMetadata) {
                    fields.put(field.getName());
                }
            }

            EntityPermissions permissions = rootEntity.getPermission();
            JSONArray verbs = new JSONArray();
            hierarchyObject.put("verbs", verbs);
            if (permissions != null) {
                if (permissions.isCreatable())
                    verbs.put(OperationType.create.toString());
                if (permissions.isDeletable())
                    verbs.put(OperationType.delete.toString());
                // Readable tables use "get" instead of the query opcode name, matching the verb
                // names that populateVerbs and fetchVerbDefnition use.
                if (permissions.isReadable())
                    verbs.put("get");

                if (permissions.isUpdatable())
                    verbs.put(OperationType.update.toString());
                if (permissions.isPartialUpdatable())
                    verbs.put(OperationType.partialupdate.toString());
                // The binary verbs are added only inside the permissions check, so a binary table
                // with null permissions lists no verbs.
                if (rootEntity.isBinary()) {
                    verbs.put(OperationType.createBinary.toString());
                    verbs.put(OperationType.updateBinary.toString());
                    verbs.put(OperationType.deleteBinary.toString());
                    verbs.put("getBinary");
                }

            }
        }

        HashSet<String> children = relatedTablesMap.get(rootEntityname);

        // A name that is not in the relation map gets an empty children array and ends the
        // recursion.
        if (children != null) {
            for (String child : children) {
                JSONObject ch = new JSONObject();
                Children.put(ch);
                populateHierarchyJSON(child, relatedTablesMap, tableEntityMap, ch, populateFieldsAndVerbNames);
            }
        }
    }

    /**
     * Builds a single verb's definition on demand. It maps the public verb name back to its opcode
     * and builds the config with the given security level. The result is returned as JSON under
     * "verbDefinition".
     */
    public JSONObject fetchVerbDefnition(String libraryName, String dataObjectName, String businessObjectName, String appModelObjectName, String backendVerbName,
            String verbSecurityLevel, String endpointId) throws DataAdapterException, Exception {
        JSONObject metadataObj = new JSONObject();
        HashMap<String, SkyEntityMetaData> tableEntityMap = fetchRelatedTables(libraryName, dataObjectName);
        SkyEntityMetaData businessObjectEntity = tableEntityMap.get(businessObjectName);

        OperationType operationType = null;
        // "get" and "getBinary" are the public names of query and queryBinary. Any other name must
        // match an OperationType constant exactly, including case.
        if (backendVerbName.equals("get")) {
            operationType = OperationType.query;
        } else if (backendVerbName.equals("getBinary")) {
            operationType = OperationType.queryBinary;
        } else {
            try {
                operationType = OperationType.valueOf(backendVerbName);
            } catch (IllegalArgumentException e) {
                // valueOf rejects unknown names, and that failure is turned into an Exception that
                // carries the name it was given.
                throw new Exception("Invalid Backend Object Verb Name -" + backendVerbName + " provided");
            }
        }

        OperationConfig operationConfig = populateOperationConfig(libraryName, dataObjectName, businessObjectName, appModelObjectName, verbSecurityLevel, endpointId,
                businessObjectEntity, operationType, tableEntityMap);
        VerbDefinition verbDefinition = new VerbDefinition();
        verbDefinition.setOperationConfig(operationConfig);

        String verbDefinitionString = new ObjectMapper().writeValueAsString(verbDefinition);
        metadataObj.put("verbDefinition", new JSONObject(verbDefinitionString));
        return metadataObj;
    }
}

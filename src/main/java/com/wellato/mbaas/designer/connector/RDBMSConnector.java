package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Specialized instance of DataAdapterWrapper for SQL database metadata
 * retrieval
 * </p>
 * 
 */
public class RDBMSConnector extends DataAdapterWrapper {

    public static final String TABLES = "tables";
    public static final String SCHEMAS = "schemas";

    public RDBMSConnector() throws InstantiationException, IllegalAccessException {
        // Every instance registers the same type name again, so the latest registration of
        // RDBMSDataAdapter is the one the factory uses.
        DataAdapterFactory.getInstance().registerDataAdapter(DataAdapterFactory.DataAdapterType.KONY_DATABASE.toString(),
                RDBMSDataAdapter.class);
        // The registration above must come first, because the factory can only build an adapter
        // for a type name already registered to a class.
        this.dataAdapter = DataAdapterFactory.getInstance()
                .getDataAdapterInstance(DataAdapterFactory.DataAdapterType.KONY_DATABASE.toString());
    }

    /**
     * The no-argument constructor runs first, so the adapter exists before the connection
     * parameters are stored; without this constructor connectionParams stays unset and getContext
     * cannot read from it.
     */
    public RDBMSConnector(HashMap<String, String> connectionProperties) throws InstantiationException, IllegalAccessException {
        this();
        this.connectionParams = connectionProperties;
    }

    /**
     * <p>
     * Tests connection to SQL database
     * </p>
     * @return boolean True/False based on successful connection
     */
    public boolean testConnection() throws DataAdapterException, Exception {
        // Each call builds a new context, so no latch or metadata is carried over from an earlier
        // request.
        DataAdapterContext context = getContext();

        // A new latch with a count of one is set before each adapter call, so the context always
        // has a single pending wait to release.
        context.setCountDownLatch(new CountDownLatch(1));

        return super.testConnection(new HashMap<String, String>(), context);
    }

    /**
     * <p>
     * Returns context with authentication parameters
     * </p>
     * @return DataAdapterContext - External application context
     */
    public DataAdapterContext authenticate() throws DataAdapterException, Exception {
        DataAdapterContext rdbmsContext = getContext();

        // As in testConnection, the latch must be set before authenticate is called so the call
        // can count it down.
        rdbmsContext.setCountDownLatch(new CountDownLatch(1));

        return super.authenticate(new HashMap<String, String>(), rdbmsContext);
    }

    /**
     * <p>
     * Returns list of all schemas in database
     * </p>
     * @param schemaCriteria - Criteria object to filter results
     * @return JSONObject
     */
    public JSONObject getSchemasMeta(Criteria schemaCriteria) throws Exception {
        JSONObject schemas = new JSONObject();
        JSONArray schemaObjects = new JSONArray();

        // Get authenticated request context
        DataAdapterContext rdbmsContext = authenticate();

        // Get schema names
        super.explore(rdbmsContext, schemaCriteria);
        // The explore call just above fills this list, and an empty result gives an empty
        // "schemas" array instead of an error.
        List<Metadata> schemasList = rdbmsContext.getMetadataList();

        for (Metadata schema : schemasList) {
            JSONObject schemaObj = new JSONObject();

            schemaObj.put("name", schema.getName());
            schemaObj.put("description", schema.getDescription());

            schemaObjects.put(schemaObj);
        }

        schemas.put(SCHEMAS, schemaObjects);

        return schemas;
    }

    /**
     * <p>
     * Returns list of all tables in Schema
     * </p>
     * @param schemaName - Name of the schema from getSchemasMeta
     * @param tableCriteria - Criteria object to filter results
     * @return JSONObject
     */
    public JSONObject getTablesMeta(String schemaName, Criteria tableCriteria) throws Exception {
        // Get authenticated request context
        DataAdapterContext rdbmsContext = authenticate();

        // Get schema metadata
        Metadata schemaMeta = getSchemaMeta(schemaName, rdbmsContext);

        // Get table names
        Map<String, Metadata> fetchedTables = getTablesMeta(schemaMeta, tableCriteria, rdbmsContext);

        JSONArray tablesJson = new JSONArray();
        // The order follows the HashMap's keys, not the adapter's order, so the tables come back
        // unsorted.
        for (String tableName : fetchedTables.keySet()) {
            JSONObject tableJson = new JSONObject();

            tableJson.put("name", fetchedTables.get(tableName).getName());
            tableJson.put("description", fetchedTables.get(tableName).getDescription());

            tablesJson.put(tableJson);
        }

        JSONObject tableResponse = new JSONObject();
        tableResponse.put(TABLES, tablesJson);
        return tableResponse;
    }

    /**
     * <p>
     * Returns specified table metadata including fields and associations
     * </p>
     * @param schemaName - Name of the schema from getSchemasMeta
     * @param tableName - Name of the table from getTablesMeta
     * @return Metadata of the specified table
     */
    public Metadata getDetailedTableMeta(String schemaName, String tableName) throws CustomException, Exception {
        JSONArray tableNames = new JSONArray();
        tableNames.put(tableName);

        Map<String, Metadata> fetchedTablesMeta = getDetailedTablesMeta(schemaName, tableNames);

        // Returns null if the map has no entry under this exact name.
        return fetchedTablesMeta.get(tableName);
    }

    /**
     * <p>
     * Returns list of specified tables metadata including fields and
     * associations of each
     * </p>
     * @param schemaName - Name of the schema from getSchemasMeta
     * @param tablesToFetch - JSONArray of List of table names from getTablesMeta
     * @return Map of table names along with their detailed metadata
     */
    public Map<String, Metadata> getDetailedTablesMeta(String schemaName, JSONArray tablesToFetch) throws CustomException, Exception {
        String tableName;
        Map<String, Metadata> tableResponse = new HashMap<String, Metadata>();

        // Get authenticated request context
        DataAdapterContext rdbmsContext = authenticate();

        // Get schema metadata
        Metadata schemaMeta = getSchemaMeta(schemaName, rdbmsContext);

        // Get tables metadata
        Map<String, Metadata> fetchedTables = getTablesMeta(schemaMeta, null, rdbmsContext);

        // Each name is looked up in a map keyed by the exact name the adapter returned, so the
        // lookup here is case-sensitive, unlike the schema match; a name not in the map passes
        // null to fetchDetails.
        for (int index = 0; index < tablesToFetch.length(); index++) {
            tableName = tablesToFetch.getString(index);

            super.fetchDetails(rdbmsContext, fetchedTables.get(tableName));

            // The context is reused for every table, so the detail metadata must be copied out
            // right after each fetchDetails call before the next one overwrites it.
            tableResponse.put(tableName, rdbmsContext.getMetadata());
        }

        return tableResponse;
    }

    /**
     * <p>
     * Returns context with database connection parameters
     * </p>
     * @return DataAdapterContext - External application context
     */
    private DataAdapterContext getContext() {
        DataAdapterContext rdbmsContext = new DataAdapterContext();

        // Populate connection parameters
        rdbmsContext.put("jdbc_address", this.connectionParams.get("jdbc_address"));
        rdbmsContext.put("jdbc_driver", this.connectionParams.get("jdbc_driver"));
        rdbmsContext.put("user", this.connectionParams.get("user"));
        rdbmsContext.put("password", this.connectionParams.get("password"));

        return rdbmsContext;
    }

    /**
     * <p>
     * Returns metadata of specified schema in request context
     * </p>
     * @param schemaName - Name of schema
     * @param rdbmsContext - Authenticated request context
     * @return Metadata Model containing specified schema's metadata
     * @throws CustomException - if no schema with the given name exists
     */
    private Metadata getSchemaMeta(String schemaName, DataAdapterContext rdbmsContext) throws CustomException, Exception {
        // Explore with no criteria and no parent metadata lists every schema, leaving the results
        // in the context's metadata list.
        super.explore(rdbmsContext, null);
        List<Metadata> fetchedSchemas = rdbmsContext.getMetadataList();

        for (Metadata schemaMeta : fetchedSchemas) {
            // The schema name matches without regard to case, and the first match in the adapter's
            // order wins when two schemas differ only by case.
            if (schemaMeta.getName().equalsIgnoreCase(schemaName)) {
                return schemaMeta;
            }
        }

        // Reached when no schema matches, including when the adapter returns an empty list; 400 is
        // passed as the code for this error.
        throw new CustomException("Schema with name " + schemaName + " doesn't exist in database.", 400);
    }

    /**
     * <p>
     * Returns metadata of tables of specified schema
     * </p>
     * @param schemaMetaData - Metadata of parent schema
     * @param tableCriteria - Criteria object to filter results
     * @param rdbmsContext - Authenticated request context
     * @return Map of table names along with their metadata
     */
    private Map<String, Metadata> getTablesMeta(Metadata schemaMetaData, Criteria tableCriteria, DataAdapterContext rdbmsContext)
            throws CustomException, Exception {
        // The criteria and the schema given here control which tables the context's metadata list
        // holds when this returns.
        super.explore(rdbmsContext, tableCriteria, schemaMetaData);
        Map<String, Metadata> tableResponse = new HashMap<String, Metadata>();

        List<Metadata> fetchedTables = rdbmsContext.getMetadataList();

        for (Metadata tableMetaData : fetchedTables) {
            // Tables that share a name overwrite each other, so only the last one in the adapter's
            // order remains in the map.
            tableResponse.put(tableMetaData.getName(), tableMetaData);
        }

        return tableResponse;
    }
}

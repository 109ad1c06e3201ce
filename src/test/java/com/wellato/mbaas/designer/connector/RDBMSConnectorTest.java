/*
 * Runs the same connector checks once for each database row that databases() returns; for every
 * test JUnit builds a fresh instance from one row, so changes a test makes to the connection map
 * stay within that test. Before each test, createSchemaObjects rebuilds the orders table and the
 * order_total procedure and records the schema name that the listing and detail lookups then use.
 * The tests cover connection checks through RDBMSConnector and through the RDBMS endpoint form,
 * table and procedure metadata with its JSON round trip, and the error for an unknown schema.
 * names() indexes a JSON listing by each item's name.
 */
package com.wellato.mbaas.designer.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.mock.web.MockHttpSession;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.sd.entity.EndpointType;

/**
 * The RDBMS connector against the MariaDB and PostgreSQL servers that .ci/databases sets up. The
 * system properties (or environment variables) mariadb.url, mariadb.user, mariadb.password and
 * postgresql.url, ... (MARIADB_URL, ...) point it at other servers.
 */
@RunWith(Parameterized.class)
public class RDBMSConnectorTest {

    /**
     * The name pattern labels each run with the row's first value, e.g. "mariadb".
     */
    @Parameters(name = "{0}")
    public static Object[][] databases() {
        // Each row holds the settings prefix, the JDBC driver class, the default URL and a CREATE
        // PROCEDURE statement. The statement differs per row because the two dialects differ: one
        // uses SELECT INTO, the other needs LANGUAGE SQL and a dollar-quoted body. Each has
        // exactly one IN and one OUT parameter, which the metadata test checks.
        return new Object[][] {
                { "mariadb", "com.mysql.jdbc.Driver", "jdbc:mysql://localhost:3306/consoletest",
                        "CREATE PROCEDURE order_total(IN customer_name VARCHAR(40), OUT total DECIMAL(12,2))"
                                + " SELECT SUM(amount) INTO total FROM orders WHERE customer = customer_name" },
                { "postgresql", "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/consoletest",
                        "CREATE PROCEDURE order_total(IN customer_name VARCHAR, OUT total NUMERIC) LANGUAGE SQL"
                                + " AS $$ SELECT SUM(amount) FROM orders WHERE customer = customer_name $$" } };
    }

    /**
     * Holds the keys jdbc_driver, jdbc_address, user and password that RDBMSConnector is built
     * from; a test may overwrite password in place.
     */
    private final HashMap<String, String> connection = new HashMap<String, String>();
    private final String createProcedure;
    /**
     * Null until createSchemaObjects runs.
     */
    private String schema;

    public RDBMSConnectorTest(String database, String driver, String defaultUrl, String createProcedure) {
        connection.put("jdbc_driver", driver);
        connection.put("jdbc_address", setting(database, "url", defaultUrl));
        connection.put("user", setting(database, "user", "consoletest"));
        connection.put("password", setting(database, "password", "consoletest"));
        this.createProcedure = createProcedure;
    }

    /**
     * Looks up one setting in this order: the system property database.name, then the environment
     * variable named by upper-casing database_name, then the default. For database "mariadb" and
     * name "url", mariadb.url wins over MARIADB_URL, which wins over defaultUrl.
     */
    private static String setting(String database, String name, String defaultValue) {
        String fromEnvironment = System.getenv((database + "_" + name).toUpperCase());
        return System.getProperty(database + "." + name, fromEnvironment == null ? defaultValue : fromEnvironment);
    }

    /**
     * Runs before every test so each test sees the same objects whatever an earlier test or run
     * left behind.
     */
    @Before
    public void createSchemaObjects() throws Exception {
        try (Connection db = DriverManager.getConnection(connection.get("jdbc_address"), connection.get("user"),
                connection.get("password")); Statement statement = db.createStatement()) {
            // Where the driver reports no schema support in table definitions, the catalog name is
            // used as the schema, so the same field works for both databases.
            schema = db.getMetaData().supportsSchemasInTableDefinitions() ? db.getSchema() : db.getCatalog();
            // IF EXISTS keeps the first run on an empty database from failing; the procedure is
            // dropped before the table it reads from.
            statement.execute("DROP PROCEDURE IF EXISTS order_total");
            statement.execute("DROP TABLE IF EXISTS orders");
            // The table is created before the procedure because the procedure's body refers to
            // orders. The metadata test relies on these four columns: the primary key id, customer
            // as NOT NULL VARCHAR(40), amount as DECIMAL and placed as a nullable TIMESTAMP.
            statement.execute("CREATE TABLE orders (id INT NOT NULL PRIMARY KEY, customer VARCHAR(40) NOT NULL,"
                    + " amount DECIMAL(10,2), placed TIMESTAMP NULL)");
            statement.execute(createProcedure);
        }
    }

    @Test
    public void testConnectionSucceedsWithTheRightPasswordAndFailsWithAWrongOne() throws Exception {
        // A new connector reads the map as it stands, so the change to password below affects only
        // the second connector.
        assertTrue(new RDBMSConnector(connection).testConnection());

        connection.put("password", "wrong");
        // The failure must come out as a DataAdapterException whose error code carries the SQL
        // state.
        try {
            new RDBMSConnector(connection).testConnection();
            fail("connected with a wrong password");
        } catch (DataAdapterException e) {
            // SQL state class 28: invalid authorization
            assertTrue(e.getErrorCode(), e.getErrorCode().startsWith("28"));
        }
    }

    @Test
    public void theEndpointFormTestsTheConnectionAndListsTheTables() throws Exception {
        // the RDBMS endpoint form offers the MySQL database type, which MariaDB serves
        Assume.assumeTrue(connection.get("jdbc_driver").equals("com.mysql.jdbc.Driver"));
        // These are the form's config keys, filled from the same settings the connector tests use.
        JSONObject config = new JSONObject().put("rdbmsType", "MYSQL").put("rdbmsConnectionUrl",
                connection.get("jdbc_address")).put("rdbmsUserId", connection.get("user"))
                .put("Password", connection.get("password"));
        SessionState session = ServicesHelper.fillSessionState(new MockHttpSession());
        EndpointForm form = new ServicesHelper().createForm(EndpointType.RDBMS, "orders", null, config, null);
        assertTrue(form.testConnection(session));
        // Asks the form for the table listing of the schema found in createSchemaObjects.
        JSONObject tables = form.fetchMetadata(new JSONObject().put("requireObject", RDBMSConnector.TABLES)
                .put("schemaName", schema), null, "app1");
        assertTrue(names(tables, RDBMSConnector.TABLES).containsKey("orders"));

        // JSONObject.put changes config and returns it, so this second form gets the same settings
        // except for the wrong password.
        form = new ServicesHelper().createForm(EndpointType.RDBMS, "orders", null, config.put("Password", "wrong"), null);
        try {
            form.testConnection(session);
            fail("connected with a wrong password");
        } catch (DataAdapterException e) {
            assertTrue(e.getErrorCode(), e.getErrorCode().startsWith("28"));
        }
    }

    @Test
    public void metadataListsTablesAndStoredProceduresWithColumnAndParameterNamesAndTypes() throws Exception {
        RDBMSConnector connector = new RDBMSConnector(connection);
        // The schema recorded before the test must be among the schemas that the connector lists.
        assertTrue(names(connector.getSchemasMeta(null), RDBMSConnector.SCHEMAS).containsKey(schema));
        // With no criteria, the listing holds both tables and stored procedures.
        Map<String, JSONObject> all = names(connector.getTablesMeta(schema, null), RDBMSConnector.TABLES);
        assertTrue(all.containsKey("orders") && all.containsKey("order_total"));
        Criteria tablesOnly = new Criteria();
        // An EQ filter on FILTERED_ARTIFACTS with the TABLES value narrows the listing to tables,
        // so order_total drops out.
        tablesOnly.addFilter(new Filter("FILTERED_ARTIFACTS", RDBMSConnector.TABLES, Filter.FilterType.EQ));
        Map<String, JSONObject> tables = names(connector.getTablesMeta(schema, tablesOnly), RDBMSConnector.TABLES);
        assertTrue(tables.containsKey("orders"));
        assertFalse(tables.containsKey("order_total"));

        // Detail lookup by name returns table metadata for orders and stored-procedure metadata
        // for order_total in the same map.
        Map<String, Metadata> details = connector.getDetailedTablesMeta(schema,
                new JSONArray().put("orders").put("order_total"));
        RDBMSTableMetadata orders = (RDBMSTableMetadata) details.get("orders");
        assertEquals(schema, orders.getSchema());
        Map<String, RDBMSFieldMetadata> columns = new HashMap<String, RDBMSFieldMetadata>();
        for (FieldMetadata field : orders.getFieldMetadata()) {
            columns.put(field.getName(), (RDBMSFieldMetadata) field);
        }
        // Four columns, as created in createSchemaObjects.
        assertEquals(4, columns.size());
        assertEquals(FieldType.INT, columns.get("id").getType());
        // The primary key column is reported as not updatable.
        assertTrue(columns.get("id").isPrimaryKey() && !columns.get("id").isUpdatable());
        assertEquals(FieldType.STRING, columns.get("customer").getType());
        assertEquals(40, columns.get("customer").getLength());
        assertFalse(columns.get("customer").isNullable() || columns.get("customer").isPrimaryKey());
        // DECIMAL maps to DOUBLE and TIMESTAMP maps to DATETIME.
        assertEquals(FieldType.DOUBLE, columns.get("amount").getType());
        assertEquals(FieldType.DATETIME, columns.get("placed").getType());

        RDBMSStoredProcMetaData procedure = (RDBMSStoredProcMetaData) details.get("order_total");
        ServiceParamMetadata input = procedure.getInputParamMetadata().getParamMetadataList().get(0);
        ServiceParamMetadata output = procedure.getOutputParamMetadata().getParamMetadataList().get(0);
        assertEquals(1, procedure.getInputParamMetadata().getParamMetadataList().size());
        assertEquals("customer_name", input.getName());
        assertEquals(FieldType.STRING, input.getType());
        assertEquals("total", output.getName());
        // The DECIMAL or NUMERIC OUT parameter also maps to DOUBLE.
        assertEquals(FieldType.DOUBLE, output.getType());

        // The forms store metadata as this JSON and read it back.
        String json = connector.getJSONForMetadata(procedure);
        assertEquals("DOUBLE", new JSONObject(json).getJSONObject("storedProcMetadata").getJSONObject("outputParamMetadata")
                .getJSONArray("paramMetadataList").getJSONObject(0).getString("type"));
        // Parsing the JSON and serialising it again must give the identical string, so no field is
        // lost or reordered.
        assertEquals(json, connector.getJSONForMetadata(connector.getEntityMetadataFromJSON(json)));
        // The full JSON form of the table lists all four columns under
        // tablemetadata.fieldmetadatalist and must round-trip the same way.
        json = connector.getFullJSONForMetadata(orders);
        assertEquals(4, new JSONObject(json).getJSONObject("tablemetadata").getJSONArray("fieldmetadatalist").length());
        assertEquals(json, connector.getFullJSONForMetadata(connector.getEntityMetadataFromJSON(json)));
    }

    @Test
    public void anUnknownSchemaIsReportedAsABadRequest() throws Exception {
        try {
            new RDBMSConnector(connection).getTablesMeta("no_such_schema", null);
            fail("listed the tables of a schema that does not exist");
        } catch (CustomException e) {
            // The connector reports a schema that does not exist as a client error (400), not as a
            // database failure.
            assertEquals(400, e.getErrorCode());
        }
    }

    /**
     * Indexes the array under key by each item's name; a duplicate name keeps the last item.
     */
    private static Map<String, JSONObject> names(JSONObject response, String key) {
        Map<String, JSONObject> byName = new HashMap<String, JSONObject>();
        JSONArray items = response.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            byName.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i));
        }
        return byName;
    }
}

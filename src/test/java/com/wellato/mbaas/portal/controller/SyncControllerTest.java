/*
 * Tests the console's sync design endpoints against a MySQL-compatible database reached by JDBC.
 * It covers schema validation of an app's sync configuration, attributes and operation mappings
 * from an RDBMS integration service, and sync objects generated from a schema's tables. One
 * session, workspace client and app are set up once and shared, and start recreates the table
 * sync_people that every database test reads. Connection settings come from system properties with
 * local defaults and are used both by JDBC here and in request bodies sent to the console.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Sync design at /projects/{p}/sync, from the MariaDB server of .ci/databases (system properties
 * mariadb.url, mariadb.user, mariadb.password).
 */
public class SyncControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    private static WorkspaceCalls workspace;
    private static String appId;
    /**
     * Used by the test's own connections and also sent inside the endpoint and database bodies.
     */
    private static final String URL = System.getProperty("mariadb.url", "jdbc:mysql://localhost:3306/consoletest");
    private static final String USER = System.getProperty("mariadb.user", "consoletest");
    private static final String PASSWORD = System.getProperty("mariadb.password", "consoletest");

    /**
     * Dropping and recreating sync_people gives every run the same three columns: an
     * auto-increment key id, a required name and a nullable born date.
     */
    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        workspace = new WorkspaceCalls(session);
        appId = workspace.multipart("POST", "apps", "name", "Field").getString("id");
        try (Connection db = DriverManager.getConnection(URL, USER, PASSWORD); Statement statement = db.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS sync_people");
            statement.execute("CREATE TABLE sync_people (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40) NOT NULL, born DATE)");
        }
    }

    /**
     * Runs a console request with the shared session; the sync calls go through sync instead.
     */
    private static JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return app.call(session, request);
    }

    @Test
    public void theWorkspacesSyncConfigurationIsValidatedAgainstItsSchema() throws Exception {
        // The three checks below run in order on the same app: not yet configured, then the
        // bundled valid configuration, then an empty Scopes element that the schema rejects.
        String validate = "/console/projects/" + appId + "/sync/validate";
        assertEquals("Sync has not been configured", call(get(validate)).getJSONObject("operationResultState").getString("detailedMessage"));

        workspace.send("PUT", "apps/" + appId + "/sync/content",
                IOUtils.toByteArray(getClass().getResourceAsStream("/com/wellato/mbaas/portal/helper/syncconfig.xml")));
        assertEquals("Sync Configuration is Valid", call(get(validate)).getJSONObject("operationResultState").getString("detailedMessage"));

        workspace.send("PUT", "apps/" + appId + "/sync/content", "<SyncConfiguration><Scopes/></SyncConfiguration>".getBytes("UTF-8"));
        JSONObject invalid = call(get(validate)).getJSONObject("operationResultState");
        assertFalse(invalid.getBoolean("success"));
        // The schema error names the offending element, Scopes.
        assertTrue(invalid.getString("detailedMessage"), invalid.getString("detailedMessage").contains("'Scopes'"));
    }

    @Test
    public void attributesAndOperationMappingsComeFromTheOperationsOfAService() throws Exception {
        JSONObject endpoint = new JSONObject().put("name", "People").put("type", "RDBMS").put("url", URL.substring(5))
                .put("config", new JSONObject().put("rdbmsType", "MYSQL").put("rdbmsConnectionUrl", URL)
                        .put("rdbmsUserId", USER).put("Password", PASSWORD));
        String integration = "/console/projects/" + appId + "/integration";
        // fileUpload sends a multipart form with no file attached; the payload is itself a JSON
        // string that holds the new serviceId.
        String service = new JSONObject(call(fileUpload(integration).param("endpoint_info", endpoint.toString())
                .param("is_update", "false")).getString("payload")).getString("serviceId");
        String schema;
        // The connection's catalog is sent as the schema name: consoletest with the default URL.
        try (Connection db = DriverManager.getConnection(URL, USER, PASSWORD)) {
            schema = db.getCatalog();
        }
        // Adding read and create on sync_people returns the new operations; the test takes index 0
        // as the read and index 1 as the create.
        JSONArray operations = new JSONArray(call(post(integration + "/" + service + "/addOperations").content(new JSONObject()
                .put("endpoint", endpoint).put("schemaName", schema).put("selectedTables", new JSONArray().put("sync_people"))
                .put("selectedOperations", new JSONArray("[read,create]")).toString())).getString("payload"));

        // Attributes generated from the read operation; only id, the table's primary key, comes
        // back with key true.
        JSONArray attributes = new JSONArray(call(get("/console/projects/" + appId + "/sync/generateattributes?type=integration&serviceId="
                + service + "&operationId=" + operations.getJSONObject(0).getString("id"))).getString("payload"));
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            found.add(attribute.get("name") + " " + attribute.get("type") + " " + attribute.get("key"));
        }
        // the read's inputs are its read options, the table's columns its outputs
        assertEquals("[$filter string false, $orderby string false, $skip string false, $top string false, born date false,"
                + " id int true, name string false]", found.toString());

        // Mapping the create operation to the sync attributes Name and Born yields inputs that
        // take each column's value from the attribute of the same name: Born feeds born, Name
        // feeds name.
        JSONObject mappings = new JSONObject(call(put("/console/projects/" + appId + "/sync/operationmap?type=integration")
                .content(new JSONObject().put("service_id", service).put("operation_id", operations.getJSONObject(1).getString("id"))
                        .put("attributes", new JSONArray("[{name: Name, type: string}, {name: Born, type: date}]")).toString()))
                .getString("payload"));
        // similar compares the arrays element by element, so the inputs must come back in the
        // order born, name.
        assertTrue(mappings.toString(), mappings.getJSONArray("inputs").similar(new JSONArray(
                "[{Source: ATTRIBUTE, SourceValue: Born, Name: born}, {Source: ATTRIBUTE, SourceValue: Name, Name: name}]")));
    }

    @Test
    public void syncObjectsAreGeneratedFromTheTablesOfADatabaseSchema() throws Exception {
        String schema;
        try (Connection db = DriverManager.getConnection(URL, USER, PASSWORD)) {
            schema = db.getCatalog();
        }
        // This one object carries the connection for every sync call below. The later puts change
        // it in place, so it gains type, schema and tables before generatesyncobjects and keeps
        // them for the last call.
        JSONObject database = new JSONObject().put("driver", "com.mysql.jdbc.Driver").put("connectionUrl", URL)
                .put("user", USER).put("password", PASSWORD);

        // The schema list includes this schema, and its table list includes sync_people.
        assertTrue(sync("/fetchschemas", database).getString("payload").contains("{\"name\":\"" + schema + "\"}"));
        assertTrue(sync("/fetchschemas/" + schema, database).getString("payload").contains("{\"name\":\"sync_people\","));
        JSONObject object = new JSONArray(sync("/generatesyncobjects", database.put("type", "MYSQL").put("schema", schema)
                .put("tables", new JSONArray().put("sync_people"))).getString("payload")).getJSONObject(0);
        // The generated object's name is the table name with its underscore removed.
        assertEquals("syncpeople", object.getString("GlobalName"));
        JSONArray attributes = object.getJSONObject("SyncAttributes").getJSONArray("SyncAttribute");
        assertEquals("id integer true true false", summary(attributes.getJSONObject(0)));
        assertEquals("name string false false false", summary(attributes.getJSONObject(1)));
        assertEquals("born date false false true", summary(attributes.getJSONObject(2)));

        // The same body with a wrong password must come back unsuccessful; the password changes
        // last because this put mutates database.
        JSONObject refused = sync("/fetchschemas", database.put("password", "wrong"));
        assertFalse(refused.getJSONObject("operationResultState").getBoolean("success"));
    }

    /** Name, type, auto-generated, key and nullable of a sync attribute. */
    private static String summary(JSONObject attribute) {
        return attribute.get("GlobalName") + " " + attribute.get("Type") + " " + attribute.get("Autogenerated") + " "
                + attribute.get("isKey") + " " + attribute.get("IsNullable");
    }

    /**
     * Posts a JSON body under the project path shop and parses the reply without checking the HTTP
     * status, so refused calls can still be inspected.
     */
    private static JSONObject sync(String path, JSONObject body) throws Exception {
        return new JSONObject(app.mockMvc.perform(post("/console/projects/shop/sync" + path).contextPath("/console")
                .session(session).contentType(MediaType.APPLICATION_JSON).content(body.toString())).andReturn()
                .getResponse().getContentAsString());
    }
}

/*
 * Tests the integration designer endpoints that keep services in the workspace. It covers saving a
 * SOAP service with its WSDL file, renaming and updating services, and adding operations one at a
 * time or from database tables. It also covers associating and cloning a service, converting
 * outputs between flat and tree form, and listing identity providers. Each helper sends a request
 * in the shared session. payload asserts success and returns the payload, message asserts failure
 * and returns the detailed message. Saves to the app "null" keep a service in the workspace only,
 * while the designer path belongs to one app created once for the class.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/** Designing integration services under /projects/{app_id}/integration, kept in the workspace. */
public class IntegrationDesignTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    private static WorkspaceCalls workspace;
    /**
     * The path "/console/projects/{appId}/integration" of the app created in start, shared by all
     * tests.
     */
    private static String designer;

    /**
     * A minimal WSDL 1.1 document with one Add operation, used as the uploaded file; it is also
     * compared byte for byte with what the workspace stored.
     */
    static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
            + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xs='http://www.w3.org/2001/XMLSchema'"
            + " xmlns:tns='urn:calc' targetNamespace='urn:calc'><types><xs:schema targetNamespace='urn:calc'>"
            + "<xs:element name='Add'><xs:complexType><xs:sequence><xs:element name='a' type='xs:int'/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:schema></types>"
            + "<message name='AddIn'><part name='parameters' element='tns:Add'/></message>"
            + "<portType name='Calc'><operation name='Add'><input message='tns:AddIn'/></operation></portType>"
            + "<binding name='Calc11' type='tns:Calc'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='Add'><soap:operation soapAction='urn:calc#Add'/><input><soap:body use='literal'/></input>"
            + "</operation></binding><service name='CalcService'><port name='Calc11' binding='tns:Calc11'>"
            + "<soap:address location='http://localhost/calc'/></port></service></definitions>";

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        workspace = new WorkspaceCalls(session);
        // Creates the app through the workspace and builds the designer path from its id.
        designer = "/console/projects/" + workspace.multipart("POST", "apps", "name", "DesignApp").getString("id")
                + "/integration";
    }

    private static JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return app.call(session, request);
    }

    private static String payload(MockHttpServletRequestBuilder request) throws Exception {
        JSONObject result = call(request);
        assertTrue(result.toString(), result.getJSONObject("operationResultState").getBoolean("success"));
        // A success with no payload returns null instead of failing.
        return result.optString("payload", null);
    }

    private static String message(MockHttpServletRequestBuilder request) throws Exception {
        JSONObject state = call(request).getJSONObject("operationResultState");
        // Fails the test unless the console reported failure, so callers only ever see error text.
        assertFalse(state.getBoolean("success"));
        return state.getString("detailedMessage");
    }

    /** The console's save of a service into an app (the designer's, or "null" for none), with an optional WSDL file. */
    private static MockMultipartHttpServletRequestBuilder save(String app, JSONObject endpoint, boolean isUpdate) {
        MockMultipartHttpServletRequestBuilder save = fileUpload("/console/projects/" + app + "/integration");
        // When is_update is true, the endpoint JSON is expected to carry serviceId and currentName
        // to say which service changes.
        save.param("endpoint_info", endpoint.toString()).param("is_update", String.valueOf(isUpdate));
        return save;
    }

    /**
     * A JSON-type endpoint whose URL ends in its name on a port where nothing is expected to
     * answer.
     */
    private static JSONObject json(String name) {
        return new JSONObject().put("name", name).put("type", "JSON").put("url", "http://localhost:9/" + name)
                .put("config", new JSONObject());
    }

    /**
     * Saves and returns the new or updated service's id from the payload.
     */
    private static String id(MockHttpServletRequestBuilder save) throws Exception {
        return new JSONObject(payload(save)).getString("serviceId");
    }

    private static JSONArray list(String url) throws Exception {
        return new JSONArray(payload(get(url)));
    }

    @Test
    public void aSoapServiceIsSavedWithItsWsdlFileThenUpdated() throws Exception {
        JSONObject calculator = new JSONObject().put("name", "Calculator").put("type", "SOAP").put("url", "http://localhost:9/calc")
                .put("config", new JSONObject().put("wsdlType", "file").put("wsdlFileName", "calc.wsdl"));
        String id = id(save("null", calculator, false)
                .file(new MockMultipartFile("file", "calc.wsdl", "text/xml", WSDL.getBytes("UTF-8"))));
        // The workspace returns the service's files as a zip; its first entry must be the uploaded
        // WSDL under its original name.
        ZipInputStream files = new ZipInputStream(new ByteArrayInputStream(workspace.send("GET", "service/" + id + "/files", null)));
        assertEquals("calc.wsdl", files.getNextEntry().getName());
        assertEquals(WSDL, IOUtils.toString(files, "UTF-8"));

        // put() changes calculator in place, so the update sends the same endpoint plus serviceId,
        // currentName and description.
        payload(save("null", calculator.put("serviceId", id).put("currentName", "Calculator").put("description", "Adds"), true));
        JSONObject saved = new JSONObject(payload(get(designer + "/service/" + id)));
        assertEquals("Adds", saved.getString("description"));
        assertEquals("file", saved.getJSONObject("config").getString("wsdlType"));
        JSONArray all = list(designer + "/services");
        for (int i = 0; i < all.length(); i++) {
            // Any listed entry with this id must still be of type SOAP after the update.
            assertTrue(!all.getJSONObject(i).getString("id").equals(id) || all.getJSONObject(i).getString("type").equals("SOAP"));
        }
        assertTrue(all.toString().contains("\"name\":\"Calculator\""));
    }

    @Test
    public void operationsAreSavedFetchedAndTheirNamesAreUnique() throws Exception {
        String id = id(save("null", json("Orders"), false));
        JSONObject operation = new JSONObject().put("operation_info", new JSONObject("{name:getOrder,operationconfig:{httpMethod:GET,"
                + "endpointUrl:'http://localhost:9/Orders',operationPath:'/orders/$id'},inputs:[{id:id,testValue:'7'}]}"));

        // The operation is wrapped in operation_info; the payload holds the id it was stored
        // under.
        String opId = new JSONObject(payload(post(designer + "/" + id + "/operations").content(operation.toString()))).getString("id");
        JSONObject fetched = new JSONObject(payload(get(designer + "/" + id + "/operations/" + opId)));
        assertEquals("/orders/$id", fetched.getJSONObject("operationconfig").getString("operationPath"));
        // Posting the same operation again is refused because its name is already taken within the
        // service.
        assertEquals("Failed to create operation as another operation with same name already exists",
                message(post(designer + "/" + id + "/operations").content(operation.toString())));
    }

    @Test
    public void aServiceIsAssociatedWithTheAppAndCloned() throws Exception {
        String id = id(save("null", json("Payments"), false));
        // A saved service belongs to no app until it is associated.
        assertEquals(0, list(designer).length());

        payload(get(designer + "/" + id + "/associate"));
        String clone = payload(post(designer + "/" + id + "/clone"));
        JSONArray services = list(designer);
        assertEquals("Payments", services.getJSONObject(0).getString("name"));
        // Listed in order: the associated original first, then the clone, which gets the
        // original's name with "Copy" appended.
        assertEquals(clone, services.getJSONObject(1).getString("id"));
        assertEquals("PaymentsCopy", services.getJSONObject(1).getString("name"));
    }

    /** Against the MariaDB server of .ci/databases (system properties mariadb.url, mariadb.user, mariadb.password). */
    @Test
    public void operationsAreAddedFromTheBackEndsTables() throws Exception {
        String url = System.getProperty("mariadb.url", "jdbc:mysql://localhost:3306/consoletest");
        String user = System.getProperty("mariadb.user", "consoletest");
        String password = System.getProperty("mariadb.password", "consoletest");
        Connection db = DriverManager.getConnection(url, user, password);
        Statement statement = db.createStatement();
        // IF NOT EXISTS keeps the table, and any rows, from earlier runs; operations only need its
        // columns.
        statement.execute("CREATE TABLE IF NOT EXISTS parcels (id INT PRIMARY KEY, weight INT)");
        String schema = db.getCatalog();
        db.close();
        JSONObject endpoint = new JSONObject().put("name", "Parcels").put("type", "RDBMS").put("url", url.substring(5))
                .put("config", new JSONObject().put("rdbmsType", "MYSQL").put("rdbmsConnectionUrl", url)
                        .put("rdbmsUserId", user).put("Password", password));
        String id = id(save("null", endpoint, false));
        String request = new JSONObject().put("endpoint", endpoint).put("schemaName", schema)
                .put("selectedTables", new JSONArray().put("parcels")).put("selectedOperations", new JSONArray("[read,create]")).toString();

        JSONArray added = new JSONArray(payload(post(designer + "/" + id + "/addOperations").content(request)));
        // One operation per selected table and operation, named schema_table_operation; read comes
        // first, so create is at index 1.
        assertEquals(schema + "_parcels_create", added.getJSONObject(1).getString("name"));
        assertEquals(2, new JSONObject(payload(get(designer + "/service/" + id))).getJSONArray("operation_list").length());
        // no service to add them to
        assertEquals("Failed to create operation " + schema + "_parcels_create",
                message(post(designer + "/404/addOperations").content(request)));
    }

    @Test
    public void outputsTurnIntoATreeAndBack() throws Exception {
        // Flat form links items by id. The record order sits in the collection orders, total sits
        // in order, and count sits directly in orders.
        String flat = "[{id:orders,dataType:collection,recordID:'',collectionID:''},"
                + "{id:order,dataType:record,recordID:'',collectionID:orders},{id:total,dataType:number,recordID:order,collectionID:''},"
                + "{id:count,dataType:number,recordID:'',collectionID:orders}]";
        JSONArray outputs = new JSONArray(flat);
        for (int i = 0; i < outputs.length(); i++) {
            outputs.getJSONObject(i).put("scope", "response").put("formatType", "").put("formatValue", "");
        }

        JSONArray tree = new JSONArray(payload(post(designer + "/hierarchicalOutputs").content(outputs.toString())));
        assertEquals("total", tree.getJSONObject(0).getJSONArray("childnodes").getJSONObject(0).getJSONArray("childnodes")
                .getJSONObject(0).getString("id"));
        // Traced: the tree has one root, orders. Its children are order, which holds total, and
        // then count.
        assertEquals("a leaf of the collection stays in it", "1 count", tree.length() + " "
                + tree.getJSONObject(0).getJSONArray("childnodes").getJSONObject(1).getString("id"));
        JSONArray back = new JSONArray(payload(post(designer + "/outputs").content(tree.toString())));
        // Converting back restores the flat links: the third item, total, again names order as its
        // recordID.
        assertEquals("order", back.getJSONObject(2).getString("recordID"));
        assertEquals("[{\"id\":\"MYSQL\",\"desc\":\"MYSQL\"},{\"id\":\"MSSQLSERVER\",\"desc\":\"MSSQL\"},{\"id\":\"ORACLE\",\"desc\":\"ORACLE\"}]",
                payload(get(designer + "/databasetypes")));
    }

    @Test
    public void identityProvidersOfATypeComeFromTheAuthServiceAndTheAppsFromItsLinks() throws Exception {
        String staff = AuthRegistry.provider(session, "staffLogin", "ldap");
        AuthRegistry.provider(session, "fanLogin", "facebook");
        // Listing under the app "null" gives every provider of the requested type from the auth
        // service, so the facebook one is left out.
        JSONArray ldap = list("/console/projects/null/integration/providers?iptype=ldap");
        assertEquals("staffLogin", ldap.getJSONObject(0).getString("name"));
        assertEquals(1, ldap.length());

        assertEquals(0, list(designer + "/providers?iptype=ldap").length());
        // Splitting "/console/projects/{id}/integration" on "/" gives "", console, projects, id,
        // integration, so index 3 is the app id.
        workspace.send("POST", "apps/" + designer.split("/")[3] + "/idproviders",
                new JSONObject().put("name", "staffLogin").put("service", staff).toString().getBytes("UTF-8"));
        JSONObject linked = list(designer + "/providers?iptype=ldap").getJSONObject(0);
        // Once linked to the app, the provider is listed for it with the config "{}".
        assertEquals("staffLogin {}", linked.getString("name") + " " + linked.getString("config"));
    }

    @Test
    public void aServiceIsSavedUnderANewName() throws Exception {
        String id = id(save("null", json("Ledger"), false));
        // The update renames Ledger to Journal; currentName names the service as it was stored
        // before.
        payload(save("null", json("Journal").put("serviceId", id).put("currentName", "Ledger").put("description", "Bestell\u00fcbersicht"),
                true));
        // the answer is JSON, in UTF-8 with no charset named
        JSONObject saved = new JSONObject(new JSONObject(new String(app.perform(session, get(designer + "/service/" + id))
                .getContentAsByteArray(), "UTF-8")).getString("payload"));
        // ü survives only if the body is read as UTF-8, which is why it is decoded explicitly
        // above.
        assertEquals("Journal Bestell\u00fcbersicht", saved.getString("name") + " " + saved.getString("description"));
    }

    @Test
    public void aTakenNameAndAnUnknownServiceAreReported() throws Exception {
        id(save("null", json("Stock"), false));
        // Saving a second new service named Stock is refused; the workspace scope of the name
        // check shows in the message.
        assertEquals("A service with the name Stock already exists in this workspace", message(save("null", json("Stock"), false)));
        // An unknown service id gives a generic fetch failure rather than an empty payload.
        assertEquals("Failed to fetch details of Integration Service", message(get(designer + "/service/404")));
    }
}

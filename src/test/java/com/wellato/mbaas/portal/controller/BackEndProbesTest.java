/*
 * Drives the integration designer's probes for several endpoint types through MockMvc with one
 * signed-in session, building an endpoint description in each test and reading back the
 * operationResultState of each probe. The Salesforce, SAP, Anypoint and API gateway tests run
 * against servers that BackEndStandIns builds from the matching entry of
 * stubs/backends/settings.json, each opened in try-with-resources so it closes when its test ends.
 * The database test reads its connection from system properties, and the SOAP test uses a JDK
 * HttpServer that start opens and stop closes. Beyond the probes, operations creates a service,
 * adds operations from metadata and fetches them back, and testOperation runs one with test
 * values.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mule.adapter.MuleDataAdapter;
import com.wellato.standin.BackEndStandIns;
import com.wellato.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The designer's probes of each endpoint type's back end (POST /projects/{app_id}/integration/testConnection,
 * /login, /metadata and /testOperation), signed in, on-premise as the start runs, against the back-end
 * stand-ins of stubs/backends/settings.json, MariaDB, or a back end the test serves.
 */
public class BackEndProbesTest {

    /**
     * One console instance serves start, all tests and stop.
     */
    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    private static JSONObject settings;
    /**
     * Answers only the WSDL path; every other path gets a 404.
     */
    private static HttpServer backEnd;

    /**
     * A document with two operations, Add and Sub, each with its own soapAction; the SOAP test
     * expects both back, in this order.
     */
    private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:calc' targetNamespace='urn:calc'><types>"
            + "<xs:schema targetNamespace='urn:calc' elementFormDefault='qualified'><xs:complexType name='Pair'><xs:sequence>"
            + "<xs:element name='a' type='xs:int'/><xs:element name='b' type='xs:int'/></xs:sequence></xs:complexType>"
            + "<xs:element name='Add' type='tns:Pair'/><xs:element name='Sub' type='tns:Pair'/></xs:schema></types>"
            + "<message name='AddIn'><part name='p' element='tns:Add'/></message><message name='SubIn'><part name='p' element='tns:Sub'/></message>"
            + "<portType name='Calc'><operation name='Add'><input message='tns:AddIn'/></operation>"
            + "<operation name='Sub'><input message='tns:SubIn'/></operation></portType>"
            + "<binding name='Calc11' type='tns:Calc'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='Add'><soap:operation soapAction='urn:calc#Add'/><input><soap:body use='literal'/></input></operation>"
            + "<operation name='Sub'><soap:operation soapAction='urn:calc#Sub'/><input><soap:body use='literal'/></input></operation></binding>"
            + "<service name='CalcService'><port name='Calc11' binding='tns:Calc11'><soap:address location='http://localhost/calc'/></port>"
            + "</service></definitions>";

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        settings = new JSONObject(FileUtils.readFileToString(new File("stubs/backends/settings.json"), "UTF-8"));
        // Port 0 takes a free port; a backlog of 0 leaves the system default.
        backEnd = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backEnd.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Only the exact path /calc.wsdl gets 200 and the document; any other path, such
                // as /missing.wsdl, gets 404 with Not found.
                boolean wsdl = exchange.getRequestURI().getPath().equals("/calc.wsdl");
                byte[] bytes = (wsdl ? WSDL : "Not found").getBytes("UTF-8");
                // The length is sent up front and matches the bytes written, and close ends the
                // exchange.
                exchange.sendResponseHeaders(wsdl ? 200 : 404, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        backEnd.start();
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        backEnd.stop(0);
    }

    /** The stand-in of stubs/backends/settings.json, with its users and data, on a free port. */
    private static StandInServer standIn(String name) throws IOException {
        // Returns the started server, which the caller closes.
        return BackEndStandIns.create(name, settings.getJSONObject(name)).start();
    }

    private static JSONObject endpoint(String type, String url, JSONObject config) {
        // A null url becomes JSONObject.NULL so the key stays present with a JSON null; putting a
        // plain null would remove the key.
        return new JSONObject().put("name", type + "Service").put("type", type).put("url", url == null ? JSONObject.NULL : url)
                .put("config", config);
    }

    /** The operation result of the probe: its state, with the payload as JSON under "payload" when there is one. */
    private static JSONObject probe(String probe, JSONObject body) throws Exception {
        // Every probe goes to the app1 project path with the body as its JSON.
        JSONObject response = new JSONObject(app.mockMvc.perform(post("/console/projects/app1/integration/" + probe)
                .contextPath("/console").session(session).content(body.toString())).andReturn().getResponse().getContentAsString());
        JSONObject state = response.getJSONObject("operationResultState");
        // The payload arrives as a string holding JSON; nextValue parses it whether it is an
        // object or an array and adds it to the state, and without a payload the state alone is
        // returned.
        return response.isNull("payload") ? state : state.put("payload", new JSONTokener(response.getString("payload")).nextValue());
    }

    private static JSONObject metadata(JSONObject endpoint, String metadata) throws Exception {
        // The metadata request strings use single quotes, which the org.json parser accepts.
        return probe("metadata", new JSONObject().put("endpoint", endpoint).put("metadata", new JSONObject(metadata)));
    }

    /** The records' values of the fields, a record's values joined by spaces, the records by commas. */
    private static String rows(JSONArray records, String... fields) {
        // For records Acme with 10 and Globex with 20 and fields Name and NumberOfEmployees this
        // gives Acme 10, Globex 20; a field missing from a record throws.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < records.length(); i++) {
            List<String> values = new ArrayList<String>();
            for (String field : fields) {
                values.add(records.getJSONObject(i).get(field).toString());
            }
            rows.add(String.join(" ", values));
        }
        return String.join(", ", rows);
    }

    /**
     * The operations that the designer adds to a new service of the endpoint from the back end's metadata (one
     * request a JSON object of what to add), by name, as the designer fetches them; the endpoint takes the service's id.
     */
    private static Map<String, JSONObject> operations(JSONObject endpoint, String... requests) throws Exception {
        // The designer path carries null as its app id, so the service is made outside any app.
        String designer = "/console/projects/null/integration";
        // Creates the service with is_update false; the payload is a JSON string whose serviceId
        // is stored on the endpoint so the addOperations requests and the fetches below carry it.
        endpoint.put("id", new JSONObject(new JSONObject(app.mockMvc.perform(fileUpload(designer).param("endpoint_info", endpoint.toString())
                .param("is_update", "false").contextPath("/console").session(session)).andReturn().getResponse()
                .getContentAsString()).getString("payload")).getString("serviceId"));
        for (String request : requests) {
            // Each add request must report success before the service is read back.
            assertTrue(probe(endpoint.getString("id") + "/addOperations", new JSONObject(request).put("endpoint", endpoint)).getBoolean("success"));
        }
        Map<String, JSONObject> operations = new HashMap<String, JSONObject>();
        // operation_list yields only ids, so each operation is fetched on its own for the full
        // definition with inputs and headers that testOperation edits; a repeated name keeps the
        // last.
        JSONObject service = new JSONObject(new JSONObject(app.mockMvc.perform(get(designer + "/service/" + endpoint.getString("id"))
                .contextPath("/console").session(session)).andReturn().getResponse().getContentAsString()).getString("payload"));
        for (Object listed : service.getJSONArray("operation_list")) {
            JSONObject operation = new JSONObject(new JSONObject(app.mockMvc.perform(get(designer + "/" + endpoint.getString("id")
                    + "/operations/" + ((JSONObject) listed).getString("id")).contextPath("/console").session(session)).andReturn()
                    .getResponse().getContentAsString()).getString("payload"));
            operations.put(operation.getString("name"), operation);
        }
        return operations;
    }

    /** The result of testing the operation with these test values of its inputs and headers (name, value, ...), or the failure's state. */
    private static JSONObject testOperation(JSONObject endpoint, JSONObject operation, String... values) throws Exception {
        // Values come in name and value pairs, so the count must be even; every input or header
        // row whose id equals a name gets its testValue, and a name matching no row is ignored.
        for (int i = 0; i < values.length; i += 2) {
            for (String rows : new String[] { "inputs", "headers" }) {
                // An operation without inputs or headers is walked as an empty array.
                for (Object row : operation.optJSONArray(rows) == null ? new JSONArray() : operation.getJSONArray(rows)) {
                    if (((JSONObject) row).getString("id").equals(values[i])) {
                        ((JSONObject) row).put("testValue", values[i + 1]);
                    }
                }
            }
        }
        JSONObject state = probe("testOperation", new JSONObject().put("endpoint", endpoint).put("operation", operation));
        // On success the payload's result string is parsed as the answer; on failure the state
        // itself is returned, so callers read message and errorCode from it.
        return state.getBoolean("success") ? new JSONObject(state.getJSONObject("payload").getString("result")) : state;
    }

    @Test
    public void salesforceListsObjectsAndTheOperationsEachAllowsAndReportsAWrongPassword() throws Exception {
        JSONObject user = settings.getJSONObject("salesforce");
        try (StandInServer salesforce = standIn("salesforce")) {
            // Starts with a wrong password and no url, for the login failure below.
            JSONObject endpoint = endpoint("Salesforce", null, new JSONObject().put("authservicetype", "login")
                    .put("loginUrl", salesforce.getUrl() + "/services/oauth2/token").put("client_id", user.getString("client_id"))
                    .put("client_secret", user.getString("client_secret")).put("username", user.getString("username"))
                    .put("password", "wrong"));

            assertEquals("Failed to do login to Salesforce with given credentials. "
                    + "{\"error_description\":\"authentication failure\",\"error\":\"invalid_grant\"}",
                    probe("login", endpoint).getString("detailedMessage"));

            // With the password from settings and the url set to the login URL, the metadata
            // probes below succeed.
            endpoint.getJSONObject("config").put("password", user.getString("password"));
            endpoint.put("url", endpoint.getJSONObject("config").getString("loginUrl"));
            assertEquals("[\"_Login\",\"Account\",\"Contact\",\"Case\"]",
                    metadata(endpoint, "{'requireObject': 'sfObjects'}").getJSONObject("payload").getJSONArray("sfObjects").toString());
            // Account lists six methods while Case lists four, without update and delete.
            assertEquals("[\"createAccount\",\"getAccount\",\"queryAllAccount\",\"queryMoreAccount\",\"updateAccount\",\"deleteAccount\"]",
                    metadata(endpoint, "{'requireObject': 'operations', 'dataObjectName': 'Account'}").getJSONObject("payload")
                    .getJSONArray("supportedMethods").toString());
            assertEquals("[\"createCase\",\"getCase\",\"queryAllCase\",\"queryMoreCase\"]",
                    metadata(endpoint, "{'requireObject': 'operations', 'dataObjectName': 'Case'}").getJSONObject("payload")
                    .getJSONArray("supportedMethods").toString());

            // the operations that the designer makes for them, on records the stand-in keeps
            Map<String, JSONObject> operations = operations(endpoint, "{'dataObjectName': '_Login', 'selectedMethods': ['login']}",
                    "{'dataObjectName': 'Account', 'selectedMethods': ['createAccount', 'getAccount', 'queryMoreAccount', 'updateAccount',"
                    + " 'deleteAccount']}");
            // The login operation's result carries the Authorization value passed as an input to
            // every later call.
            String authorization = testOperation(endpoint, operations.get("login")).getString("Authorization");
            String[] ids = new String[3];
            // Creates three accounts, Acme, Globex and Initech, with 10, 20 and 30 employees from
            // (i + 1) * 10, keeping their ids.
            for (int i = 0; i < 3; i++) {
                ids[i] = testOperation(endpoint, operations.get("createAccount"), "Authorization", authorization,
                        "Name", new String[] { "Acme", "Globex", "Initech" }[i], "NumberOfEmployees", String.valueOf((i + 1) * 10)).getString("id");
            }
            // query is one JSONObject that each call below edits, so test values set once stay on
            // it for later calls.
            JSONObject query = operations.get("getAccount");
            // Sets encode on the first input row of the getAccount operation before it is run.
            query.getJSONArray("inputs").getJSONObject(0).put("encode", true);
            JSONObject page = testOperation(endpoint, query, "Authorization", authorization, "queryString", "SELECT Name, NumberOfEmployees FROM Account");
            // Of the three accounts the first page holds Acme and Globex with moreRecordsAvailable
            // true; queryMore with its queryIdentifier then returns Initech and false.
            assertEquals("Acme 10, Globex 20; true", rows(page.getJSONArray("Account"), "Name", "NumberOfEmployees") + "; "
                    + page.getString("moreRecordsAvailable"));
            JSONObject more = testOperation(endpoint, operations.get("queryMoreAccount"), "Authorization", authorization,
                    "queryIdentifier", page.getString("queryIdentifier"));
            assertEquals("Initech 30; false", rows(more.getJSONArray("Account"), "Name", "NumberOfEmployees") + "; "
                    + more.getString("moreRecordsAvailable"));

            // Renames the first account and deletes the second.
            testOperation(endpoint, operations.get("updateAccount"), "Authorization", authorization, "id", ids[0], "Name", "Acme Corp");
            testOperation(endpoint, operations.get("deleteAccount"), "Authorization", authorization, "id", ids[1]);
            // Run with no values, query reuses the Authorization and queryString left on it, so
            // the remaining rows are Acme Corp 10 and Initech 30.
            assertEquals("Acme Corp 10, Initech 30", rows(testOperation(endpoint, query).getJSONArray("Account"), "Name", "NumberOfEmployees"));
            // Only queryString changes; the carried Authorization still applies, and the failure's
            // state supplies message and errorCode.
            JSONObject unknown = testOperation(endpoint, query, "queryString", "SELECT Phone FROM Account");
            assertEquals("No such column 'Phone' on entity 'Account'. INVALID_FIELD", unknown.getString("message") + " " + unknown.getString("errorCode"));
        }
    }

    @Test
    public void anSAPGatewayConnectsLogsOnAndListsLibrariesDataObjectsAndOperations() throws Exception {
        JSONObject user = settings.getJSONObject("sap");
        try (StandInServer gateway = standIn("sap")) {
            URI address = URI.create(gateway.getUrl());
            JSONObject endpoint = endpoint("sky", null, new JSONObject().put("Scheme", address.getScheme())
                    .put("Gatewayaddress", address.getHost()).put("Port", String.valueOf(address.getPort()))
                    .put("HeaderPrefix", user.getString("header_prefix")).put("UserName", user.getString("user"))
                    .put("Password", user.getString("password")).put("CallerId", user.getString("caller_id")));

            assertTrue(probe("testConnection", endpoint).getBoolean("success"));
            assertTrue(probe("login", endpoint).getBoolean("success"));
            // The libraries probe is made twice, once for each of the first two names, Login and
            // Sales.
            assertEquals("Login Sales", metadata(endpoint, "{'requireObject': 'libraries'}").getJSONObject("payload")
                    .getJSONArray("libraries").getJSONObject(0).getString("name") + " " + metadata(endpoint, "{'requireObject': 'libraries'}")
                    .getJSONObject("payload").getJSONArray("libraries").getJSONObject(1).getString("name"));
            assertEquals("Orders", metadata(endpoint, "{'requireObject': 'dataObjects', 'libraryName': 'Sales'}").getJSONObject("payload")
                    .getJSONArray("dataObjects").getJSONObject(0).getString("name"));
            assertEquals("[\"POST\",\"PUT\",\"PATCH\",\"DELETE\",\"GET\"]", metadata(endpoint,
                    "{'requireObject': 'operations', 'libraryName': 'Sales', 'dataObjectName': 'Orders'}").getJSONObject("payload")
                    .getJSONArray("supportedMethods").toString());
        }
    }

    @Test
    public void muleSoftLogsOnToAnypointAndListsAPIsVersionsResourcesAndOperations() throws Exception {
        JSONObject user = settings.getJSONObject("anypoint");
        try (StandInServer anypoint = standIn("anypoint")) {
            // The adapter reads the Anypoint address from this system property; finally clears it
            // so later tests in the same JVM do not see it.
            System.setProperty(MuleDataAdapter.ANYPOINT_URL, anypoint.getUrl());
            JSONObject endpoint = endpoint("MuleSoft", null, new JSONObject().put("apiDiscoveryType", "anypoint")
                    .put("UserName", user.getString("username")).put("Password", user.getString("password")));

            assertTrue(probe("login", endpoint).getBoolean("success"));
            assertEquals("Users", metadata(endpoint, "{'requireObject': 'apiGroups'}").getJSONObject("payload")
                    .getJSONArray("apiGroups").getJSONObject(0).getString("name"));
            assertEquals("v1", metadata(endpoint, "{'requireObject': 'apiVersions', 'apiGroup': 'Users'}").getJSONObject("payload")
                    .getJSONArray("apiVersions").getJSONObject(0).getString("name"));
            JSONArray resources = metadata(endpoint, "{'requireObject': 'apiResources', 'apiGroup': 'Users', 'apiVersion': 'v1'}")
                    .getJSONObject("payload").getJSONArray("apiResources");
            assertEquals("/users /users/{id}", resources.getJSONObject(0).getString("name") + " " + resources.getJSONObject(1).getString("name"));
            assertEquals("[\"POST\",\"GET\"]", metadata(endpoint, "{'requireObject': 'operations', 'apiGroup': 'Users', 'apiVersion': 'v1',"
                    + " 'apiResource': '/users'}").getJSONObject("payload").getJSONArray("supportedMethods").toString());
        } finally {
            System.clearProperty(MuleDataAdapter.ANYPOINT_URL);
        }
    }

    @Test
    public void anAPIGatewayConnectsAndListsAPIsStagesAndResourcesAndAnEmptyRegionIsReported() throws Exception {
        JSONObject keys = settings.getJSONObject("apigateway");
        try (StandInServer gateway = standIn("apigateway")) {
            // The region starts empty so the first probe fails.
            JSONObject endpoint = endpoint("AWSAPIGateway", gateway.getUrl(), new JSONObject().put("AWSAPIGatewayURL", gateway.getUrl())
                    .put("AWSAPIGatewayRegion", "").put("AWSAPIGatewayAccessKeyId", keys.getString("access_key_id"))
                    .put("AWSAPIGatewaySecretKey", keys.getString("secret_key")));

            // With an empty region the login probe reports that a region is needed.
            assertEquals("Region needs to be specified.", probe("login", endpoint).getString("detailedMessage"));

            endpoint.getJSONObject("config").put("AWSAPIGatewayRegion", "us-east-1");
            assertTrue(probe("testConnection", endpoint).getBoolean("success"));
            assertEquals("Pets", metadata(endpoint, "{'requireObject': 'awsApis'}").getJSONObject("payload")
                    .getJSONArray("awsApis").getJSONObject(0).getString("name"));
            JSONObject info = metadata(endpoint, "{'requireObject': 'apiInfo', 'apiName': 'Pets'}").getJSONObject("payload");
            assertEquals("prod", info.getJSONArray("apiStages").getJSONObject(0).getString("name"));
            assertEquals("/pets", info.getJSONArray("apiResources").getJSONObject(0).getString("resourcePath"));
            // toList turns the methods into a list so contains can check POST among them.
            assertTrue(info.getJSONArray("apiResources").getJSONObject(0).getJSONArray("supportedMethods").toList().contains("POST"));

            // the operation that the designer makes from the method's metadata: the response model PetList, a list of pets
            JSONObject pets = testOperation(endpoint, operations(endpoint, "{'apiName': 'Pets', 'resourcePath': '/pets', 'stageName': 'prod',"
                    + " 'selectedMethods': ['GET']}").get("getPetspets"), "page", "1");
            // The owner column is a nested object, so toString prints its JSON, as in 1
            // {"name":"Ann"}; the page input is set to 1.
            assertEquals("1 {\"name\":\"Ann\"}, 2 {\"name\":\"Bob\"}", rows(pets.getJSONArray("PetList"), "id", "owner"));
        }
    }

    /** Against the MariaDB server of .ci/databases (system properties mariadb.url, mariadb.user, mariadb.password). */
    @Test
    public void aDatabaseConnectsAndListsSchemasAndTables() throws Exception {
        // Each setting falls back to a default when its property is unset.
        String url = System.getProperty("mariadb.url", "jdbc:mysql://localhost:3306/consoletest");
        JSONObject endpoint = endpoint("RDBMS", url.substring(5), new JSONObject().put("rdbmsType", "MYSQL")
                .put("rdbmsConnectionUrl", url).put("rdbmsUserId", System.getProperty("mariadb.user", "consoletest"))
                .put("Password", System.getProperty("mariadb.password", "consoletest")));

        assertTrue(probe("testConnection", endpoint).getBoolean("success"));
        // The schema name is the URL path without its leading slash, consoletest for the default.
        String schema = URI.create(url.substring(5)).getPath().substring(1);
        // The check matches the name's JSON text within the serialized schemas array.
        assertTrue(metadata(endpoint, "{'requireObject': 'schemas'}").getJSONObject("payload").getJSONArray("schemas")
                .toString().contains("{\"name\":\"" + schema + "\"}"));
        assertTrue(metadata(endpoint, "{'requireObject': 'tables', 'schemaName': '" + schema + "'}").getJSONObject("payload")
                .getJSONArray("tables").length() > 0);
    }

    @Test
    public void aSOAPServiceListsTheOperationsOfItsWSDL() throws Exception {
        // The origin of the HttpServer that start opened.
        String origin = "http://localhost:" + backEnd.getAddress().getPort();
        JSONObject endpoint = endpoint("SOAP", origin + "/calc", new JSONObject().put("wsdlType", "url")
                .put("wsdlurl", origin + "/calc.wsdl"));

        // An empty metadata request lists the WSDL's operations with their soapAction values.
        JSONArray operations = metadata(endpoint, "{}").getJSONObject("payload").getJSONArray("operations");
        assertEquals("Add urn:calc#Add Sub urn:calc#Sub", operations.getJSONObject(0).getString("name") + " "
                + operations.getJSONObject(0).getJSONObject("operationconfig").getString("soapAction") + " "
                + operations.getJSONObject(1).getString("name") + " "
                + operations.getJSONObject(1).getJSONObject("operationconfig").getString("soapAction"));
        // This path gets a 404, and the login probe turns it into the message below.
        endpoint.getJSONObject("config").put("wsdlurl", origin + "/missing.wsdl");
        assertEquals("Failed to retrieve the operations from " + origin + "/missing.wsdl. Please ensure the WSDL endpoint is valid"
                + " and accessible.", probe("login", endpoint).getString("detailedMessage"));
    }
}

/*
 * Tests the designer's "test operation" call against real back ends. A local HTTP server plays the
 * JSON and SOAP back end: it records each request as one line and answers with fixed JSON or a
 * SOAP envelope, chosen by path. The tests then compare both the console's result and the recorded
 * request. Other tests point the same call at a closed port, at a class in a jar compiled during
 * the test, and at a MariaDB table. The requests list is shared state, cleared before each test,
 * so index 0 is always the current test's first back-end call.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.mbaas.designer.test.MiddlewareInit;
import com.wellato.mbaas.portal.ConsoleWebApp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Testing an operation in the designer: POST /projects/{app_id}/integration/testOperation. */
public class IntegrationControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    /**
     * The fake back end listens on a port the system chose; the tests read that port from its
     * address.
     */
    private static HttpServer backEnd;
    /**
     * One line per back-end request, in arrival order. The handler thread writes to it and the
     * test thread reads it.
     */
    private static final List<String> requests = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        // a cloud set-up: the linked jars of an on-premise one come from the workspace service
        System.setProperty("AUTHSVC_TENANTS_BASE_URL", "http://localhost/");
        session = app.signIn();
        // Port 0 makes the server bind any free port, so parallel runs do not collide.
        backEnd = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backEnd.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Example record: "GET /users/7?expand=tags secret null ". A header that was not
                // sent shows as "null", and an empty body leaves a trailing space.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("X-Key") + " "
                        + exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                        + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
                // Paths under /users/ get the user JSON; every other path gets the SOAP
                // AddResponse with sum 5.
                String answer = exchange.getRequestURI().getPath().startsWith("/users/")
                        ? "{\"user\":{\"name\":\"Ann\",\"tags\":[{\"label\":\"red\"},{\"label\":\"blue\"}]}}"
                        : "<Envelope><Body><AddResponse><sum>5</sum></AddResponse></Body></Envelope>";
                byte[] bytes = answer.getBytes("UTF-8");
                // The content length is the byte count, not the character count, so it matches
                // what is written next.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        backEnd.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        backEnd.stop(0);
        // The property is cleared so that later test classes in the same JVM do not run in the
        // cloud set-up.
        System.clearProperty("AUTHSVC_TENANTS_BASE_URL");
    }

    @Before
    public void clearRequests() {
        // Without this, requests.get(0) could return a call left over from an earlier test.
        requests.clear();
    }

    /**
     * Tests the operation against the local fake back end.
     */
    private static JSONObject testOperation(String type, String operation) throws Exception {
        return testOperation(type, operation, "http://localhost:" + backEnd.getAddress().getPort());
    }

    /** The operation result state and payload of testing the operation against an endpoint at the URL. */
    private static JSONObject testOperation(String type, String operation, String url) throws Exception {
        // The operation's endpointUrl is replaced with the given URL, so the operation and the
        // endpoint always name the same back end.
        JSONObject json = new JSONObject(operation);
        json.getJSONObject("operationconfig").put("endpointUrl", url);
        return testOperation(new JSONObject().put("name", "backend").put("type", type).put("url", url)
                .put("config", new JSONObject()), json);
    }

    /**
     * Every test uses the app id app1, and the response is parsed without a status check, so
     * failures are read from operationResultState.
     */
    private static JSONObject testOperation(JSONObject endpoint, JSONObject operation) throws Exception {
        String response = app.mockMvc.perform(post("/console/projects/app1/integration/testOperation")
                .contextPath("/console").session(session)
                .content(new JSONObject().put("endpoint", endpoint).put("operation", operation).toString()))
                .andReturn().getResponse().getContentAsString();
        return new JSONObject(response);
    }

    /**
     * Shared user lookup. The id input fills the $id placeholder in the path, while expand, which
     * has no placeholder, ends up in the query string. The label output is read from each element
     * of the tags collection.
     */
    private static final String USER_OPERATION = "{'name':'getUser','operationconfig':{'httpMethod':'GET',"
            + "'operationPath':'/users/$id'},"
            + "'inputs':[{'id':'id','testValue':'7'},{'id':'expand','testValue':'tags'}],"
            + "'headers':[{'id':'X-Key','testValue':'secret'}],"
            + "'outputs':[{'id':'name','path':'user.name'},{'id':'tags','path':'user.tags','dataType':'collection'},"
            + "{'id':'label','path':'label','collectionID':'tags'}]}";

    @Test
    public void aJsonOperationGivesTheBackEndsValuesInItsOutputs() throws Exception {
        JSONObject response = testOperation("JSON", USER_OPERATION);

        assertTrue(response.getJSONObject("operationResultState").getBoolean("success"));
        // The result is JSON text inside the payload, which is itself JSON text, so it is parsed
        // twice.
        JSONObject result = new JSONObject(new JSONObject(response.getString("payload")).getString("result"));
        assertEquals("{\"name\":\"Ann\",\"tags\":[{\"label\":\"red\"},{\"label\":\"blue\"}]}", result.toString());
        assertEquals("GET /users/7?expand=tags secret null ", requests.get(0));

        // The extra header row has no id. The recorded request must still carry X-Key, and nothing
        // is added for the nameless row.
        testOperation("JSON", USER_OPERATION.replace("'headers':[", "'headers':[{'testValue':'x'},"));
        assertEquals("a header row without a name loses no other header", "GET /users/7?expand=tags secret null ", requests.get(1));
    }

    @Test
    public void anApiProxyOperationPassesTheBackEndsAnswerOn() throws Exception {
        JSONObject payload = new JSONObject(testOperation("APIProxy", USER_OPERATION).getString("payload"));

        // Unlike the JSON type, the APIProxy payload holds the back end's raw body as "response"
        // next to the mapped result.
        assertEquals("Ann", new JSONObject(payload.getString("result")).getString("name"));
        assertTrue(payload.getString("response"), payload.getString("response").startsWith("{\"user\":{\"name\":\"Ann\""));
        assertEquals("GET /users/7?expand=tags secret null ", requests.get(0));
    }

    @Test
    public void anOperationWhoseBackEndIsDownReportsWhereItCouldNotConnect() throws Exception {
        // Binding to port 0 and closing at once yields a port that was just free and now has no
        // listener, so the connection is refused.
        ServerSocket down = new ServerSocket(0);
        String url = "http://localhost:" + down.getLocalPort();
        down.close();

        JSONObject state = testOperation("JSON", USER_OPERATION, url).getJSONObject("operationResultState");
        assertFalse(state.getBoolean("success"));
        // The message names the full URL that was tried, here the base URL plus
        // "/users/7?expand=tags".
        assertTrue(state.getString("detailedMessage"), state.getString("detailedMessage")
                .startsWith("Failed to test the Operation - Could not reach the back end at " + url + "/users/7?expand=tags: "));
    }

    @Test
    public void aSoapOperationPostsItsEnvelopeAndReadsTheResponseByXPath() throws Exception {
        // $a in the message is replaced by the input's test value 3. The output is read from the
        // response with the XPath //AddResponse/sum.
        JSONObject response = testOperation("SOAP", "{'name':'Add','operationconfig':{'httpMethod':'POST',"
                + "'operationPath':'/calc','soapAction':'urn:calc#Add','soapVersion':'1.1',"
                + "'message':'<Envelope><Body><Add><a>$a</a><b>2</b></Add></Body></Envelope>'},"
                + "'inputs':[{'id':'a','testValue':'3'}],'outputs':[{'id':'sum','path':'//AddResponse/sum'}]}");

        assertEquals("{\"sum\":\"5\"}", new JSONObject(response.getString("payload")).getString("result"));
        // The SOAPAction header arrives in double quotes, and the POST body is the filled-in
        // envelope.
        assertEquals("POST /calc null \"urn:calc#Add\" <Envelope><Body><Add><a>3</a><b>2</b></Add></Body></Envelope>",
                requests.get(0));
    }

    @Test
    public void aJavaOperationRunsItsClassFromACustomJarAndAMissingClassIsReported() throws Exception {
        File dir = Files.createTempDirectory("customlib").toFile();
        File source = new File(dir, "Greeter.java");
        Files.write(source.toPath(), ("package demo; import java.util.*; public class Greeter {"
                + " public Map<String, Object> greet(Map<String, Object> in) {"
                + " return Collections.<String, Object>singletonMap(\"message\", \"Hello \" + in.get(\"who\")); } }")
                .getBytes("UTF-8"));
        // Compiles to Java 8 bytecode so that an older runtime loading the jar can read the class.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), source.getPath());
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "greeter.jar")));
        jar.putNextEntry(new JarEntry("demo/Greeter.class"));
        jar.write(Files.readAllBytes(new File(dir, "demo/Greeter.class").toPath()));
        jar.close();
        // The loose class file is deleted, so demo.Greeter can only come from greeter.jar in the
        // loaded directory.
        new File(dir, "demo/Greeter.class").delete();
        // The directory is loaded into the designer's class loader before the operation runs; the
        // Java connector finds the class there by name.
        MiddlewareInit.getClassLoader().load(dir.getPath());
        String operation = "{'name':'greet','operationconfig':{'className':'demo.Greeter'},"
                + "'inputs':[{'id':'who','testValue':'World'}],'outputs':[{'id':'message','path':'message'}]}";

        JSONObject response = testOperation("Java", operation);
        // The input who=World reaches greet(), and its map entry "message" becomes the output of
        // the same name.
        assertEquals("{\"message\":\"Hello World\"}", new JSONObject(response.getString("payload")).getString("result"));

        JSONObject state = testOperation("Java", operation.replace("demo.Greeter", "demo.Missing"))
                .getJSONObject("operationResultState");
        assertFalse(state.getBoolean("success"));
        assertEquals("Failed to test the Operation - Unable to load the class required for javaConnector",
                state.getString("detailedMessage"));
    }

    /** Against the MariaDB server of .ci/databases (system properties mariadb.url, mariadb.user, mariadb.password). */
    @Test
    public void aDatabaseQueryGivesTheRowsItsODataOptionsSelect() throws Exception {
        // The defaults apply when the system properties are not set.
        String url = System.getProperty("mariadb.url", "jdbc:mysql://localhost:3306/consoletest");
        String user = System.getProperty("mariadb.user", "consoletest");
        String password = System.getProperty("mariadb.password", "consoletest");
        Connection db = DriverManager.getConnection(url, user, password);
        Statement statement = db.createStatement();
        // Dropping and re-creating the table leaves exactly the three inserted rows, whatever
        // earlier runs left behind.
        statement.execute("DROP TABLE IF EXISTS people");
        statement.execute("CREATE TABLE people (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), age INT)");
        statement.execute("INSERT INTO people (name, age) VALUES ('Ann', 30), ('Bob', 40), ('Cid', 50)");
        // The catalog is the database name from the JDBC URL, used as the operation's schema.
        String schema = db.getCatalog();
        db.close();
        // the address the designer checks for a private host
        JSONObject endpoint = new JSONObject().put("name", "people").put("type", "RDBMS").put("url", url.substring(5))
                .put("config", new JSONObject()
                .put("rdbmsType", "MYSQL").put("rdbmsConnectionUrl", url).put("rdbmsUserId", user).put("Password", password));

        JSONObject response = testOperation(endpoint, new JSONObject("{'name':'people_read','operationconfig':{'opcode':'read',"
                + "'schema':'" + schema + "','table':'people'},'outputs':[{'id':'name'},{'id':'age'}],"
                + "'odata':[{'id':'$filter','testValue':'age gt 35'},{'id':'$orderby','testValue':'age desc'}]}"));

        // Traced: $filter "age gt 35" keeps Bob (40) and Cid (50), and $orderby "age desc" puts
        // Cid first. The ages come back as strings under a key named after the table.
        assertEquals("{\"people\":[{\"name\":\"Cid\",\"age\":\"50\"},{\"name\":\"Bob\",\"age\":\"40\"}]}",
                new JSONObject(response.getString("payload")).getString("result"));
    }
}

/*
 * Runs the library's integration-service, orchestration and jar helpers against a console started
 * once by a class rule. start points RequestUtils at the console's MockMvc and a signed-in
 * session, sets UseMockMvc, makes a workspace app whose id goes in RequestUtils.appIdInWaas, and
 * starts a local JSON back end; stop undoes each of these. weatherService builds the service
 * config that most tests create, with its operation today aimed at that back end. newName gives
 * each service, orchestration and jar a time-based suffix, because the console looks many of them
 * up by name.
 */
package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;
import com.wellato.mbaas.test.designer.Config;
import com.wellato.mbaas.test.designer.Endpoint;
import com.wellato.mbaas.test.designer.GsonHelper;
import com.wellato.mbaas.test.designer.Output;
import com.wellato.sd.entity.EndpointType;
import com.wellato.standin.BackEndStandIns;
import com.wellato.standin.StandInServer;
import com.wellato.test.util.JarUtils;
import com.wellato.test.util.OrchestrationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The test-automation library's design jobs (integration services, orchestration, jars) through its
 * own entry points, with the settings of src/test/resources: the console in-process through
 * RequestUtils.mockMvc where the library goes that way, the stand-ins and the console over HTTP
 * elsewhere, and a JSON back end that answers the weather of the city it is asked for.
 */
public class LibraryServicesTest {

    /**
     * One console for all tests; the rule starts it before start and stops it after stop.
     */
    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * The local back end and its base URL are set in start and used by every service config of the
     * class.
     */
    private static HttpServer backEnd;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepareCloud(app);
        // These statics are read by the library's helpers for the whole class and are cleared in
        // stop.
        RequestUtils.mockMvc = app.mockMvc;
        RequestUtils.mockHttpSession = app.signIn();
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        RequestUtils.appIdInWaas = WorkSpaceUtils.createAPP();
        // Port 0 lets the system pick a free port, so url is built from the port actually bound.
        backEnd = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backEnd.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The answer echoes the raw query string as the city, so a request with the query
                // city=Oslo gets {"city":"city=Oslo","temp":21}.
                byte[] bytes = ("{\"city\":\"" + exchange.getRequestURI().getQuery() + "\",\"temp\":21}").getBytes("UTF-8");
                // The length given is the byte length of the UTF-8 body, which must be known
                // before the body is written.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                // Closing the exchange ends the response, so the caller does not wait for more
                // bytes.
                exchange.close();
            }
        });
        backEnd.start();
        url = "http://localhost:" + backEnd.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        // stop(0) shuts the back end at once; the statics are then reset so no later class
        // inherits them.
        backEnd.stop(0);
        EnvConfigMgr.props.remove("UseMockMvc");
        RequestUtils.mockMvc = null;
        RequestUtils.mockHttpSession = null;
    }

    private static String newName(String prefix) {
        // Only the last six digits of nanoTime are kept, e.g. 123456789012 % 1000000 = 789012,
        // giving Weather789012.
        return prefix + System.nanoTime() % 1000000;
    }

    /** The config of a JSON service whose operation "today" reads the city and temperature the back end answers. */
    private static String weatherService(String name) throws Exception {
        Output temp = new Output();
        temp.setId("temp");
        temp.setPath("temp");
        // The operation config targets the back end's /weather path, with temp as its one output
        // and PUBLIC security; its info part is taken out so that more can be added to it.
        JSONObject operation = new JSONObject(IntegrationServiceUtils.getOperationConfig(url + "/weather", "today",
                new Output[] { temp }, SecurityLevel.PUBLIC)).getJSONObject(IntegrationServiceUtils.OPERATION_INFO_TAG);
        // The city input, the X-Units request header and the city output are each turned into JSON
        // from the library's payload objects.
        operation.put("inputs", new JSONArray().put(GsonHelper.toJsonObject(ServiceUtils.addInput("city", "string", "Oslo", "Bergen"))));
        operation.put("headers", new JSONArray().put(GsonHelper.toJsonObject(ServiceUtils.addHeader("X-Units", "request", "metric"))));
        operation.getJSONArray("outputs").put(GsonHelper.toJsonObject(ServiceUtils.addOutput("city", "string", "city", null, null)));
        // The one operation is attached to a JSON-type endpoint config with the given name at the
        // back end's URL, and the result is the config text the tests create services from.
        return IntegrationServiceUtils.addOperation(new JSONArray().put(operation).toString(),
                IntegrationServiceUtils.createEndPointConfig(name, url, EndpointType.JSON.name()));
    }

    /** A service made from the configs the library builds keeps them, and its operation answers from the back end. */
    @Test
    public void integrationServiceConfigsAndOperations() throws Exception {
        String config = weatherService(newName("Weather"));
        // An empty expected message means the create must succeed, and createService then answers
        // the new id.
        String id = IntegrationServiceUtils.createService(config, "");
        IntegrationServiceUtils.validateService(config, null, null, id);
        String operation = IntegrationServiceUtils.getOperationIdByName(id, "TODAY");
        // The operation as sent is compared with the stored one, leaving out the listed keys.
        IntegrationServiceUtils.validateOperation(new JSONObject(config).getJSONArray("operations").get(0).toString(), id, operation,
                Arrays.asList("endpointUrl", "operationPath", "jarId", "retrycount", "includecookies", "smsEnabled", "cachable"));

        // The test call takes the endpoint with its id and without its operations, together with
        // the operation as the console stores it.
        JSONObject endpoint = new JSONObject(config).put("id", id);
        endpoint.remove("operations");
        String tested = IntegrationServiceUtils.testService(new JSONObject().put("endpoint", endpoint)
                .put("operation", IntegrationServiceUtils.fetchOperation(id, operation)).toString(), "");
        // Outputs come back as strings: temp 21 from the back end, and city as the echoed query
        // city=Oslo, which shows the value Oslo was sent as the city parameter.
        assertEquals("{\"temp\":\"21\",\"city\":\"city=Oslo\"}", new JSONObject(tested).getString("result"));
    }

    /** Update, upgrade, clone, unlink and link, export and delete, each seen by the workspace or the console. */
    @Test
    public void integrationServiceLifecycle() throws Exception {
        String name = newName("Weather");
        String id = IntegrationServiceUtils.createService(weatherService(name), "");
        // Workspace calls with the class's session read the app's linked services directly, apart
        // from the library.
        WorkspaceCalls workspace = new WorkspaceCalls(RequestUtils.mockHttpSession);

        // The update changes the endpoint URL to the back end's /v2 path, using a manage token.
        IntegrationServiceUtils.updateService(name, id, url + "/v2", AuthUtil.getManageToken());
        assertEquals(url + "/v2", new JSONObject(IntegrationServiceUtils.fetchService(id).getString("payload")).getString("url"));
        // The upgrade answers the new version's id, whose payload keeps the name and carries
        // version 2.0 and the description given.
        String version = IntegrationServiceUtils.upgradeServiceWithNewVersion(id, "2.0", "with rain");
        JSONObject upgraded = new JSONObject(IntegrationServiceUtils.fetchService(version).getString("payload"));
        assertEquals(name + " 2.0 with rain", upgraded.getString("name") + " " + upgraded.getString("version") + " "
                + upgraded.getString("description"));
        // The clone's payload is its id, and the clone is named after its source with Copy
        // appended.
        String clone = IntegrationServiceUtils.cloneService(null, id).getString("payload");
        assertEquals(name + "Copy", new JSONObject(IntegrationServiceUtils.fetchService(clone).getString("payload")).getString("name"));

        String services = "apps/" + RequestUtils.appIdInWaas + "/integration";
        IntegrationServiceUtils.unlinkService(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(), id, RequestUtils.appIdInWaas,
                AuthUtil.getManageToken());
        // Once unlinked, the service's id must be absent from the app's integration list; linking
        // must put it back.
        assertTrue(!workspace.multipart("GET", services).toString().contains("\"id\":\"" + id + "\""));
        IntegrationServiceUtils.linkService(id);
        assertTrue(workspace.multipart("GET", services).toString().contains("\"id\":\"" + id + "\""));

        File exported = new File("target", name + ".xml");
        // The definition is exported to target, and it must mention the operation today.
        IntegrationServiceUtils.exportServiceDef(name, true, exported.getPath());
        assertTrue(FileUtils.readFileToString(exported, "UTF-8").contains("today"));

        // The clone is deleted by id and the source by name; fetching either afterwards must throw
        // TestException.
        ServiceUtils.deleteServiceById(clone);
        IntegrationServiceUtils.deleteServiceByName(name);
        for (String gone : new String[] { clone, id }) {
            try {
                IntegrationServiceUtils.fetchService(gone);
                fail("service " + gone + " is still there");
            } catch (TestException e) {
                // deleted
            }
        }
    }

    /** The services of a property of the settings are made under the name given, replacing one of that name. */
    @Test
    public void servicesFromProperty() throws Exception {
        String name = newName("Forecast");
        // The property holds an object whose services array has one weatherService config; the
        // service is made under the name passed to createServiceFromProperty, not under the name
        // in that config.
        EnvConfigMgr.props.setProperty("WeatherServiceData", new JSONObject().put("services", new JSONArray()
                .put(new JSONObject(weatherService("Placeholder")))).toString());
        String first = ServiceUtils.createServiceFromProperty(name, EndpointType.JSON.name(), "WeatherServiceData", null, null)[0];
        assertEquals(first, ServiceUtils.getServiceIdByName(name));
        // A second call with the same name replaces the first service, so the id changes and the
        // name resolves to the new one.
        String second = ServiceUtils.createServiceFromProperty(name, EndpointType.JSON.name(), "WeatherServiceData", null, null)[0];
        assertNotEquals(first, second);
        assertEquals(second, ServiceUtils.getServiceIdByName(name));
    }

    /** The design-time checks of an SAP gateway's endpoint, right and with a wrong password. */
    @Test
    public void designTimeChecksOnAnSAPGateway() throws Exception {
        // The gateway's user settings come from stubs/backends/settings.json, and the same
        // settings configure the gateway that BackEndStandIns starts.
        JSONObject user = new JSONObject(FileUtils.readFileToString(new File("stubs/backends/settings.json"), "UTF-8"))
                .getJSONObject("sap");
        // The endpoint is made without an address; scheme, host and port are filled in from the
        // gateway's URL once it runs.
        Endpoint endpoint = IntegrationServiceUtils.createEndPoint(newName("Orders"), null, EndpointType.sky.name());
        Config config = new Config();
        endpoint.setConfig(config);
        config.setHeaderPrefix(user.getString("header_prefix"));
        config.setUserName(user.getString("user"));
        config.setPassWord(user.getString("password"));
        config.setCallerId(user.getString("caller_id"));
        JSONObject dataObjects = new JSONObject().put("requireObject", "dataObjects").put("libraryName", "Sales");
        // try-with-resources closes the gateway at the end of the block, so the connection check
        // after the block finds nothing at that address.
        try (StandInServer gateway = BackEndStandIns.create("sap", user).start()) {
            URI address = URI.create(gateway.getUrl());
            config.setScheme(address.getScheme());
            config.setGatewayaddress(address.getHost());
            config.setPort(String.valueOf(address.getPort()));
            IntegrationServiceUtils.testConnection(GsonHelper.toJson(endpoint), RequestUtils.appIdInWaas);
            // testLogin answers null both when the expected message is empty, meaning success, and
            // below, when the expected refusal matches.
            assertNull(IntegrationServiceUtils.testLogin(GsonHelper.toJson(endpoint), null, "", false));
            // The request asks for the dataObjects of the library Sales, and the answer expected
            // lists one object, Orders.
            IntegrationServiceUtils.compareMetadata(new JSONObject().put("endpoint", GsonHelper.toJsonObject(endpoint))
                    .put("metadata", dataObjects).toString(), "{\"dataObjects\":[{\"name\":\"Orders\"}]}");

            // Only the password changes; the endpoint is serialized again for each call, so the
            // calls after this see the wrong password.
            config.setPassWord("wrong");
            String refused = "The SAP gateway answered 401 Unauthorized: {\"message\":\"Logon failed: wrong user, password or caller id\"}";
            assertNull(IntegrationServiceUtils.testLogin(GsonHelper.toJson(endpoint), null, refused, false));
            // With the wrong password, the metadata comparison expects an empty answer.
            IntegrationServiceUtils.compareMetadata(new JSONObject().put("endpoint", GsonHelper.toJsonObject(endpoint))
                    .put("metadata", dataObjects).toString(), "");
        }
        // The gateway is closed by now, so this check expects the connection to fail.
        IntegrationServiceUtils.testConnectionNegative(GsonHelper.toJson(endpoint), RequestUtils.appIdInWaas);
    }

    /** A second service of a name is refused with the message expected; another message than the one expected fails. */
    @Test
    public void aDuplicateServiceAndAnUnexpectedMessage() throws Exception {
        String name = newName("Weather");
        String config = IntegrationServiceUtils.createEndPointConfig(name, url, EndpointType.JSON.name());
        IntegrationServiceUtils.createService(config, "");
        // When the exact duplicate message is expected, createService answers null instead of an
        // id.
        assertNull(IntegrationServiceUtils.createService(config, "A service with the name " + name + " already exists in this workspace"));
        try {
            IntegrationServiceUtils.createService(config, "Service saved");
            fail("a message that was not expected passed");
        } catch (TestException e) {
            // The failure message names the expected and the actual message; only its start is
            // checked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Expected error message did not match with resulted message, Expected: "
                    + "Service saved but got: A service with the name"));
        }
    }

    /** An orchestration made from a sequential payload, with concurrent and looping operations added, updated and verified. */
    @Test
    public void orchestrations() throws Exception {
        String service = newName("Weather");
        String[] services = { IntegrationServiceUtils.createService(weatherService(service), "") };
        String name = newName("Trip");
        // Operations are named as service/version/operation, and a new service is at version 1.0.
        String today = service + "/1.0/today";
        String sequential = OrchestrationUtil.getCompositePayload(name, OrchestrationUtil.SEQUENTIAL, today, null, "", services,
                new String[0]);
        String id = OrchestrationUtil.createOrchestration(RequestUtils.appIdInWaas, name, sequential);
        assertEquals(id, OrchestrationUtil.getOrchestrationId(RequestUtils.appIdInWaas, name));
        // The concurrent operation, named both, names today in each of its two slots.
        OrchestrationUtil.addOrchOperation(RequestUtils.appIdInWaas, OrchestrationUtil.getCompositePayload("both",
                OrchestrationUtil.CONCURRENT, today, today, "", services, new String[0]), id);
        String looping = OrchestrationUtil.getLoopingPayLoad("each", today, "", "", ",", "temp", "30", 5, services, new String[0]);
        OrchestrationUtil.addOrchOperation(RequestUtils.appIdInWaas, looping, id);
        // The update resends the sequential payload with a description added; the orchestration
        // read from the workspace must then carry that description.
        OrchestrationUtil.updateOrchestration(RequestUtils.appIdInWaas, id, new JSONObject(sequential).put("description", "to the coast")
                .toString());

        assertEquals("to the coast", new JSONObject(new String(new WorkspaceCalls(RequestUtils.mockHttpSession)
                .send("GET", "orchestration/" + id, null), "UTF-8")).getString("description"));
        // The sequential operation, named as the orchestration, and the looping one named each are
        // each checked against the payload they were built from, ignoring integration_service_ids.
        for (String[] operation : new String[][] { { name, sequential }, { "each", looping } }) {
            OrchestrationUtil.verifyOrchOperation(new JSONObject(operation[1]), id,
                    OrchestrationUtil.getOperationIdByName(id, operation[0]), Arrays.asList("integration_service_ids"));
        }
        // For the concurrent operation, only the type in its stored payload is checked.
        assertEquals("concurrent", new JSONObject(OrchestrationUtil.fetchOperation(id, OrchestrationUtil.getOperationIdByName(id, "both"))
                .getString("payload")).getString("type"));
    }

    /** A jar put in the workspace is listed, answers its details and content, and is deleted. */
    @Test
    public void jars() throws Exception {
        File jar = new File("target", newName("weather") + ".jar");
        // The jar holds one empty entry. It is closed before the upload so the file's bytes are
        // complete.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("weather/Forecast.class"));
        out.close();
        String id = JarUtils.putJarOperation(jar.getPath());
        assertEquals(id, JarUtils.getJarIdByName(jar.getName()));
        assertEquals(jar.getName(), new JSONObject(EntityUtils.toString(JarUtils.getJarDetails(id).getEntity())).getString("name"));
        // The downloaded content must equal the uploaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), EntityUtils.toByteArray(JarUtils.getJarContent(id).getEntity()));
        assertEquals(200, JarUtils.deleteJar(id).getStatusLine().getStatusCode());
        // After deletion, the lookup by the file's name gives null.
        assertNull(JarUtils.getJarIdByName(jar.getName()));
    }
}

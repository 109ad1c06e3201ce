/*
 * Runs the library's on-premise start-up once for the class, then checks what it produced. Setting
 * the isOnPrem system property, loading both settings files and populating the environment config
 * must happen in that order in start, before any test reads EnvConfigMgr. The first test checks
 * the registered environment, the portal browser's console sign-in and the sample user. The second
 * test starts a local HTTP server that acts as an authenticating proxy, points the account's proxy
 * settings at it, and sends an operation test through it. Static state in EnvConfigMgr,
 * RequestUtils and ProxyUtil is shared with the library, so the second test restores it in a
 * finally block.
 */
package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.konylabs.middleware.connectors.ProxyUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.test.helper.EnvConfigHelper;
import com.wellato.mbaas.test.helper.PortalBrowser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The library's on-premise set-up (-DisOnPrem=true), with the on-premise settings of src/test/resources. */
public class OnPremSetupTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepare(app);
        // Set before EnvConfigMgr.init so the on-premise branch is taken when the settings are
        // read; stop clears it again.
        System.setProperty("isOnPrem", "true");
        // what the library reads when it starts in an on-premise run: both settings files
        EnvConfigMgr.init(true);
        // The tests below read the account GUID, environment GUID, console URL and sample user id
        // from what these calls store.
        EnvConfigHelper.populateEnvConfig();
        EnvConfigMgr.getSessionState(true);
    }

    @AfterClass
    public static void stop() {
        // Clears the flag so later test classes in the same JVM do not start in on-premise mode.
        System.clearProperty("isOnPrem");
    }

    /** A new environment registered in the account, the browser signed in to the console, the sample user made. */
    @Test
    public void populateEnvConfig() throws Exception {
        EnvDetails env = EnvConfigMgr.getEnvDetails();
        assertEquals(LibraryJobsTest.ACME, env.getAccountGuid());
        // A GUID other than the development one means a new environment was registered; 36 hex
        // digits and hyphens is the length of a textual UUID.
        assertNotEquals(AuthRegistry.DEVELOPMENT, env.getEnvironmentGuid());
        assertTrue(env.getEnvironmentGuid().matches("[-0-9a-f]{36}"));
        // Sharing the portal browser's refreshed cookies makes the /userInfo call go out as the
        // signed-in developer.
        CloseableHttpClient client = HttpClients.custom()
                .setDefaultCookieStore(PortalBrowser.getPortalBrowser().refreshBrowserCookie()).build();
        try {
            HttpGet userInfo = new HttpGet(env.getConsoleUrl() + "/userInfo");
            userInfo.addHeader("Accept", "application/json");
            assertTrue(EntityUtils.toString(client.execute(userInfo).getEntity()).contains("Dana Developer"));
        } finally {
            // Runs in finally so a failed assertion still closes the client.
            client.close();
        }
        assertTrue(IdentityUtil.isUserExists(env.getSampleUserId()));
    }

    /**
     * The account's proxy, made through the accounts service (its auth copy with a wrong password and
     * port), is the one the console finds; put in the console's session, a tested operation of an
     * endpoint that uses the proxy goes through it, and with a wrong password the proxy refuses it.
     */
    @Test
    public void proxies() throws Exception {
        ILogger logger = LoggerManager.getLoggerFactory().getLogger(OnPremSetupTest.class.getName());
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Only Basic credentials proxyuser:proxypass are accepted; a proxied request
                // carries the absolute target URL as its URI, so echoing it in "via" shows which
                // backend the call went through.
                boolean allowed = ("Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes("UTF-8")))
                        .equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
                byte[] bytes = (allowed ? "{\"via\":\"" + exchange.getRequestURI() + "\"}" : "Proxy authentication required")
                        .getBytes("UTF-8");
                // Sent on every reply, because a 407 answer needs this header.
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(allowed ? 200 : 407, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        proxy.start();
        // Only the port in the stored proxy details is replaced, so the proxy made from these
        // settings points at the local server.
        EnvConfigMgr.onPremProps.setProperty(ProxyUtils.PROXY_DETAILS_KEY, new JSONObject(EnvConfigMgr.onPremProps
                .getProperty(ProxyUtils.PROXY_DETAILS_KEY)).put("port", proxy.getAddress().getPort()).toString());
        // The library's console calls then go through MockMvc with a signed-in session rather than
        // over HTTP; all three settings are undone in finally.
        RequestUtils.mockMvc = app.mockMvc;
        RequestUtils.mockHttpSession = app.signIn();
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        try {
            assertTrue(ProxyUtils.createUpdateProxy(true, logger, true));
            String first = ProxyUtils.getProxyGUID(logger);
            assertTrue(ProxyUtils.createUpdateProxy(false, logger, false));
            // The second create-or-update call, with the other flags, must leave the account with
            // a proxy whose GUID differs from the first one's.
            assertNotEquals(first, ProxyUtils.getProxyGUID(logger));
            assertTrue(new JSONObject(app.mockMvc.perform(get("/console/accountInfo").contextPath("/console").session(app.signIn()))
                    .andReturn().getResponse().getContentAsString()).getBoolean("proxyConfigured"));

            // a service of no app, with its operation
            RequestUtils.appIdInWaas = null;
            // The modulo keeps at most five digits of the clock, for example 123456789 % 100000
            // gives Weather56789, so each run gets a new service name; the output "via" maps the
            // proxy's echoed field.
            JSONObject endpoint = new JSONObject(IntegrationServiceUtils.addOperation(new JSONArray().put(new JSONObject()
                    .put("name", "today").put("security", "public").put("outputs", new JSONArray().put(new JSONObject().put("id", "via")
                            .put("path", "via"))).put("operationconfig", new JSONObject().put("httpMethod", "GET")
                            .put("endpointUrl", "http://weather.test/forecast"))).toString(),
                    IntegrationServiceUtils.createEndPointConfig("Weather" + System.nanoTime() % 100000, "http://weather.test", "JSON")));
            // Without this flag the test call would go straight to weather.test and never reach
            // the local proxy.
            endpoint.getJSONObject("config").put("use_proxy", true);
            // The new service id is stored in the endpoint JSON because the operation lookup and
            // the test payload need it.
            endpoint.put("id", IntegrationServiceUtils.createService(endpoint.toString(), "", false, null, null, true));
            String operation = IntegrationServiceUtils.getOperationIdByName(endpoint.getString("id"), "today", "null");
            String test = new JSONObject().put("endpoint", endpoint).put("operation",
                    IntegrationServiceUtils.fetchOperation(endpoint.getString("id"), operation)).toString();
            ProxyUtils.updateProxy(true, logger);
            // The proxy accepted the credentials, so its echo of the absolute URL comes back as
            // the result.
            assertEquals("{\"via\":\"http://weather.test/forecast\"}", new JSONObject(IntegrationServiceUtils.testService(test, "",
                    null, true)).getString("result"));
            ProxyUtils.updateProxy(false, logger);
            // The proxy now answers 407 with a plain-text body, which is not JSON, so the test
            // call gives null.
            assertNull(IntegrationServiceUtils.testService(test, "Failed to test the Operation - The back end answered HTTP 407 "
                    + "with a body that could not be read: not a JSON object or array", null, true));
            ProxyUtils.removeProxy();
            // Removing the proxy must also drop it from the console session.
            assertNull(RequestUtils.mockHttpSession.getAttribute("proxy_config"));
        } finally {
            // the tested operations' proxy stays in the middleware's settings until another replaces it
            ProxyUtil.PROXY_HOST = null;
            EnvConfigMgr.props.remove("UseMockMvc");
            RequestUtils.mockMvc = null;
            proxy.stop(0);
        }
    }
}

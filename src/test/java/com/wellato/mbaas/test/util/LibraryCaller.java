package com.wellato.mbaas.test.util;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.PublishableApp;
import com.wellato.mbaas.test.helper.EnvConfigHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpSession;

/**
 * What a caller of the test-automation library sets up beside ConsoleWebApp: the console set up and
 * served over HTTP on the stand-ins' origin too (the library's browser signs in there), and the
 * library's settings of src/test/resources pointing at that origin instead of the start's; and a
 * back end of quotes with an integration service over it, for the published services' jobs.
 */
final class LibraryCaller {

    private LibraryCaller() {
    }

    /**
     * Order matters: the platform is set up, the console is served on its origin, and only then do
     * the settings point there.
     */
    static void prepare(ConsoleWebApp app) throws Exception {
        app.setUp();
        WebAppContext console = new WebAppContext("src/main/webapp", ConsoleWebApp.CONTEXT_PATH);
        // Parent-first class loading, so the served console uses the classes on the test's
        // classpath in preference to its own.
        console.setParentLoaderPriority(true);
        ((ContextHandlerCollection) app.platform.server.getHandler()).addHandler(console);
        // Started after being added to the server's handlers, so it answers on the platform's
        // origin.
        console.start();
        // Both properties point at the rewritten copies in target, which leaves src/test/resources
        // untouched.
        System.setProperty("TESTENV", settings(app, "testProperties.properties"));
        System.setProperty("ENVConfig", settings(app, "on-prem-env.properties"));
        // Drops the cached manage token, so the next getManageToken asks this platform and does
        // not reuse a token from an earlier class.
        AuthUtil.manageToken = null;
    }

    /** prepare, then the library's cloud set-up as its caller runs it: settings, sign-in, session state. */
    static void prepareCloud(ConsoleWebApp app) throws Exception {
        prepare(app);
        // Cleared so that this is the cloud set-up, whatever an earlier caller set.
        System.clearProperty("isOnPrem");
        EnvConfigHelper.populateEnvConfig();
        // Runs after populateEnvConfig, so the session state is built from the settings just
        // loaded.
        EnvConfigMgr.getSessionState(true);
    }

    /** A back end of quotes on a free port: GET /quote?symbol={symbol} answers {quote: {price: "12.5", symbol}}. */
    static HttpServer quotesBackEnd() throws IOException {
        // Port 0 lets the system choose a free port, which callers read from
        // getAddress().getPort(). A backlog of 0 takes the system default.
        HttpServer backEnd = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backEnd.createContext("/", exchange -> {
            // Every path is answered, and only the query is used. For example, /quote?symbol=WLT
            // gives {"quote": {"price": "12.5", "symbol": "WLT"}}. With no query, getQuery is null
            // and the handler throws.
            byte[] quote = ("{\"quote\": {\"price\": \"12.5\", \"symbol\": \"" + exchange.getRequestURI().getQuery()
                    .replace("symbol=", "") + "\"}}").getBytes("UTF-8");
            // The byte length, not the character length, is the declared length.
            exchange.sendResponseHeaders(200, quote.length);
            exchange.getResponseBody().write(quote);
            exchange.close();
        });
        backEnd.start();
        return backEnd;
    }

    /**
     * An integration service of the app, made in the console, with the operation getQuote of the
     * quotes back end at the URL (its input symbol, ACME by default; its outputs price and symbol);
     * answers the service's name, id and the operation's id.
     */
    static String[] quotes(ConsoleWebApp app, MockHttpSession session, String appId, String url) throws Exception {
        PublishableApp builder = new PublishableApp(app, session);
        // nanoTime keeps names distinct across calls within one run.
        String name = "Quotes" + System.nanoTime();
        JSONObject endpoint = new JSONObject().put("name", name).put("type", "JSON").put("url", url).put("config", new JSONObject());
        // The answer's payload is itself a JSON string, so it is parsed a second time to reach
        // serviceId.
        String service = new JSONObject(builder.console(fileUpload("/console/projects/" + appId + "/integration")
                .param("is_update", "false").param("endpoint_info", endpoint.toString())).getString("payload")).getString("serviceId");
        JSONObject operation = builder.console(post("/console/projects/" + appId + "/integration/" + service + "/operations")
                .content(new JSONObject("{operation_info: {name: getQuote, operationconfig: {httpMethod: GET, endpointUrl: '" + url
                        + "', operationPath: '/quote'}, inputs: [{id: symbol, testValue: TEST, defaultValue: ACME}],"
                        + " outputs: [{id: price, path: quote.price}, {id: symbol, path: quote.symbol}]}}").toString()));
        // Callers rely on this order: [1] is the service id and [2] is the operation id.
        return new String[] { name, service, new JSONObject(operation.getString("payload")).getString("id") };
    }

    private static String settings(ConsoleWebApp app, String name) throws IOException {
        File file = new File("target", name);
        FileUtils.writeStringToFile(file, FileUtils.readFileToString(new File("src/test/resources", name), "UTF-8")
                .replace("http://localhost:8080", app.platform.origin), "UTF-8");
        return file.getPath();
    }
}

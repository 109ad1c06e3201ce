package com.wellato.mbaas.portal;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * An app built to be published, as a user builds one through the console and the workspace of a
 * signed-in session: an integration service with an operation and a custom library, an object
 * service, a sync configuration over the integration service, an identity provider, messaging
 * settings with a certificate, and an Android client binary; and the console's publish and
 * unpublish of it, step by step.
 */
public final class PublishableApp {

    private final ConsoleWebApp app;
    private final MockHttpSession session;

    public PublishableApp(ConsoleWebApp app, MockHttpSession session) {
        this.app = app;
        this.session = session;
    }

    /** Builds the app named so, its services named after it (name + Stock, Catalog, Users); answers its id. */
    public String build(String name) throws Exception {
        // WorkspaceCalls reads workspace_url and accounts_token from the session when it is built,
        // so the session must be signed in already.
        WorkspaceCalls workspace = new WorkspaceCalls(session);
        String appId = workspace.multipart("POST", "apps", "name", name, "description", name + " app").getString("id");
        // The jar's id is what links it to the endpoint below as its custom library
        // (linkedJarInfo, type jar).
        String jar = workspace.multipart("PUT", "jars", "name", name + "-rules.jar", "content", "jar".getBytes("UTF-8")).getString("id");
        JSONObject endpoint = new JSONObject().put("name", name + "Stock").put("type", "JSON").put("url", "http://localhost:9/stock")
                .put("config", new JSONObject()).put("linkedJarInfo", new JSONArray().put(new JSONObject().put("id", jar).put("type", "jar")));
        // The console answers the new service as a JSON string under "payload", hence the second
        // parse; its serviceId is reused by the operation and by the sync datasource.
        String stock = new JSONObject(console(fileUpload("/console/projects/" + appId + "/integration").param("is_update", "false")
                .param("endpoint_info", endpoint.toString())).getString("payload")).getString("serviceId");
        // The operation's name and its output "total" must agree with the sync configuration
        // below: its service ID is name + "Stock.getStock" and its attribute is total.
        console(post("/console/projects/" + appId + "/integration/" + stock + "/operations").content(new JSONObject("{operation_info:"
                + "{name: getStock, operationconfig: {httpMethod: GET, endpointUrl: 'http://localhost:9/stock', operationPath: '/items'},"
                + " inputs: [], outputs: [{id: total, path: total}]}}").toString()));
        String catalog = workspace.multipart("POST", "objectsvcs", "name", name + "Catalog").getString("id");
        workspace.send("POST", "apps/" + appId + "/service/" + catalog + "?integration=false", null);
        workspace.send("POST", "objectsvcs/" + catalog + "/objects", "[{name: Product, fields: [{name: sku, primarykey: true}]}]".getBytes("UTF-8"));
        workspace.send("POST", "objectsvcs/" + catalog + "/objects/Product/verbs/get", "{}".getBytes("UTF-8"));
        // The scope's Datasource is the service's id, while the Service ID joins the service's
        // name and the operation's name, e.g. "ShopStock.getStock" for the name "Shop".
        workspace.send("PUT", "apps/" + appId + "/sync/content", ("<SyncConfiguration><AppID>" + appId + "</AppID><SyncScopes><SyncScope>"
                + "<Name>StockScope</Name><Datasource>" + stock + "</Datasource><IdentityProvider/><SyncObject><GlobalName>Stock</GlobalName>"
                + "<SyncAttributes><SyncAttribute><GlobalName>total</GlobalName></SyncAttribute></SyncAttributes></SyncObject></SyncScope>"
                + "</SyncScopes><DataSources><DataSource><Services><Service><ID>" + name + "Stock.getStock</ID></Service></Services>"
                + "</DataSource></DataSources></SyncConfiguration>").getBytes("UTF-8"));
        workspace.send("POST", "apps/" + appId + "/idproviders", new JSONObject().put("name", name + "Users")
                .put("service", AuthRegistry.provider(session, name + "Users", "basic")).toString().getBytes("UTF-8"));
        // The settings name the certificate dev.p12 under iphonecertdev; its content goes to that
        // entry in a second call, so the settings are sent first.
        workspace.send("PUT", "apps/" + appId + "/messaging", ("{appleprodmode: 'false', android: {key: 'AIza-key'},"
                + " iphonecertdev: {name: dev.p12, passwd: secret}}").getBytes("UTF-8"));
        workspace.send("PUT", "apps/" + appId + "/messaging/iphonecertdev/content", "certificate".getBytes("UTF-8"));
        // The byte[] value goes as a file part; the other fields go as text.
        workspace.multipart("POST", "apps/" + appId + "/clientbins", "name", name + ".apk", "platform", "android_phone",
                "version", "1.0", "description", name + " for Android", "content", "apk".getBytes("UTF-8"));
        return appId;
    }

    /** The start of a publish of the app to the environment with its consolidated profile (query: more parameters). */
    public JSONObject publish(String appId, String environment, String query) throws Exception {
        // The consolidated profile for this environment is sent back unchanged as the publish
        // body.
        String profile = console(get("/console/profiles/apps/" + appId + "?envguid=" + environment)).getString("payload");
        // The query is appended as it is, so a non-empty one must start with "&", e.g.
        // "&force=true".
        return console(post("/console/projects/" + appId + "/environments/host/publish?environmentId=" + environment + query)
                .content(profile));
    }

    /** The start of an unpublish of the app from the environment. */
    public JSONObject unpublish(String appId, String environment) throws Exception {
        return console(get("/console/projects/" + appId + "/environments/host/unpublish?environmentId=" + environment));
    }

    /** Continues from a step's answer, each step with the answer before it, while there is a next step; answers every answer. */
    public List<JSONObject> steps(JSONObject answer) throws Exception {
        List<JSONObject> steps = new ArrayList<JSONObject>();
        // The first answer is always in the list, even when it has no next step. Status is
        // asserted only on answers that have a next step, so the last answer's status is left to
        // the caller.
        for (steps.add(answer); answer.getBoolean("nextStep"); steps.add(answer)) {
            assertTrue(answer.toString(), answer.getBoolean("status"));
            answer = next(answer, "");
        }
        return steps;
    }

    /** The next step from a step's answer, at its next_step link (query: more parameters). */
    public JSONObject next(JSONObject answer, String query) throws Exception {
        // The href is relative to the console's context, hence the "/console" prefix; the whole
        // previous answer is the body, and the query is appended as it is.
        return console(post("/console" + answer.getJSONObject("_links").getJSONObject("next_step").getString("href") + query)
                .contentType(MediaType.APPLICATION_JSON).content(answer.toString()));
    }

    public JSONObject console(MockHttpServletRequestBuilder request) throws Exception {
        return app.call(session, request);
    }

    public MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
        return app.perform(session, request);
    }

    /** The files of a zip with their text. */
    public static Map<String, String> unzip(byte[] zip) throws Exception {
        // A TreeMap keeps the entries sorted by name, so their order is the same on every run.
        // Each entry is read to its end before the next one.
        Map<String, String> entries = new TreeMap<String, String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            entries.put(entry.getName(), IOUtils.toString(in, "UTF-8"));
        }
        return entries;
    }

    /** A GET of a platform server with the session's claims token; answers the status and the body. */
    public String[] platform(String url) throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(url);
            // The same claims token goes in both headers.
            get.addHeader("X-Kony-Authorization", (String) session.getAttribute("accounts_token"));
            get.addHeader("Authorization", (String) session.getAttribute("accounts_token"));
            HttpResponse response = client.execute(get);
            // The status is answered, not checked, so a non-200 answer reaches the caller too.
            return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), EntityUtils.toString(response.getEntity()) };
        }
    }
}

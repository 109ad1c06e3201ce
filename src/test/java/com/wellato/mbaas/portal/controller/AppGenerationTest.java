/*
 * Signs in once, builds through the workspace an app named Store with one object service, Catalog,
 * holding a Product object and its get verb, tests that verb against the development environment's
 * server through the console, and registers the app with that environment's auth service. The two
 * tests then only download from the console and read what comes back, so they share the static
 * state that start leaves and depend on every step of it having run. The generated zip is checked
 * against the registration's app key and the session's authService_url, and the metadata script
 * against the Catalog object service.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * App generation and the SDK's object-service metadata, for an app whose object service was tested on
 * an environment's runtime and which is registered in the auth service of that environment.
 */
public class AppGenerationTest {

    /**
     * A class rule wraps the whole class, so one console instance serves start and both tests and
     * supplies mockMvc and the platform origin.
     */
    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    private static String appId;
    /**
     * The auth service's answer to the registration; its appkey is the value appconfig.json must
     * carry.
     */
    private static JSONObject registered;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        WorkspaceCalls workspace = new WorkspaceCalls(session);
        appId = workspace.multipart("POST", "apps", "name", "Store").getString("id");
        String catalog = workspace.multipart("POST", "objectsvcs", "name", "Catalog").getString("id");
        // The object service is attached to the app with integration=false, which links it as an
        // object service rather than an integration one; the later type check expects objectsvc.
        workspace.send("POST", "apps/" + appId + "/service/" + catalog + "?integration=false", null);
        workspace.send("POST", "objectsvcs/" + catalog + "/objects",
                "[{name: Product, fields: [{name: sku, dataType: string, primarykey: true}]}]".getBytes("UTF-8"));
        workspace.send("POST", "objectsvcs/" + catalog + "/objects/Product/verbs/get", "{}".getBytes("UTF-8"));
        // The test request targets the development environment's server under the platform origin,
        // with the get verb of Product and empty payload, query and headers.
        JSONObject test = new JSONObject().put("testServiceURL", app.platform.origin + "/env/" + AuthRegistry.DEVELOPMENT + "/server")
                .put("testOperationName", "get").put("testObjectId", "Product").put("testPayLoad", "").put("testQueryParams", "")
                .put("testHeaders", new JSONArray());
        // The response is not checked; the call is made only so the object service has been tested
        // on that environment before app generation.
        app.mockMvc.perform(post("/console/projects/" + appId + "/objectSvc/" + catalog + "/objects/Product/verbs/get/test")
                .contextPath("/console").session(session).contentType(MediaType.APPLICATION_JSON).content(test.toString()));
        // Registers the app on the development environment with a single service entry that
        // describes Catalog as an ObjectService.
        registered = AuthRegistry.register(session, appId, AuthRegistry.DEVELOPMENT,
                new JSONArray().put(AuthRegistry.service(app, "Catalog", "ObjectService", AuthRegistry.DEVELOPMENT)));
    }

    /**
     * Returns the body whatever the status, which the failure case relies on, since its error text
     * arrives as the body.
     */
    private static byte[] download(String uri) throws Exception {
        return app.mockMvc.perform(get(uri).contextPath("/console").session(session)).andReturn().getResponse().getContentAsByteArray();
    }

    /**
     * Entries are keyed by name, so a repeated name keeps its last text; each toString stops at
     * the current entry's end because ZipInputStream reports end of stream there.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream entry = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry next = entry.getNextEntry(); next != null; next = entry.getNextEntry()) {
            entries.put(next.getName(), IOUtils.toString(entry, "UTF-8"));
        }
        return entries;
    }

    @Test
    public void theAppIsGeneratedWithItsModelsAndItsKeys() throws Exception {
        Map<String, String> generated = unzip(download("/console/apps/" + appId + "/appgen?envguid=" + AuthRegistry.DEVELOPMENT));
        assertTrue(generated.get("Catalog.xml").contains("<name>Product</name>"));
        // The first column of Product's metadata must be sku, the only field start defined.
        assertEquals("sku", new JSONObject(generated.get("models/Catalog/Product.json")).getJSONObject("metadata")
                .getJSONArray("columns").getJSONObject(0).getString("name"));
        JSONObject config = new JSONObject(generated.get("appconfig.json"));
        assertEquals(registered.getString("appkey"), config.getString("appKey"));
        // The expected serviceUrl is the session's authService_url with /appconfig appended.
        assertEquals(session.getAttribute("authService_url") + "/appconfig", config.getString("serviceUrl"));
        assertEquals("objectsvc", config.getJSONObject("serviceDoc").getJSONObject("services_meta").getJSONObject("Catalog")
                .getString("type"));

        // With generatemodels=true the zip holds the model files only, without appconfig.json.
        Map<String, String> models = unzip(download("/console/apps/" + appId + "/appgen?envguid=" + AuthRegistry.DEVELOPMENT
                + "&generatemodels=true"));
        assertTrue(models.containsKey("models/Catalog/Product.json"));
        assertFalse(models.containsKey("appconfig.json"));
    }

    @Test
    public void theObjectServiceMetadataIsExportedForAnEnvironmentTheAppIsIn() throws Exception {
        // The export is a script assignment; everything after its first '=' is parsed as JSON.
        String script = new String(download("/console/projects/" + appId + "/environments/" + AuthRegistry.DEVELOPMENT
                + "/objectSvcMeta"), "UTF-8");
        assertTrue(script, script.startsWith("kony.sdk.APP_META="));
        assertEquals("Catalog", new JSONObject(script.substring(script.indexOf('=') + 1)).getJSONObject("objectsvc_meta")
                .getJSONObject("Catalog").getJSONObject("Product").getString("appId"));

        // For this other environment guid the console answers with the plain failure text instead
        // of a script.
        assertEquals("Failed to fetch the app config.", new String(download("/console/projects/" + appId
                + "/environments/e0000000-0000-4000-8000-000000000002/objectSvcMeta"), "UTF-8"));
    }
}

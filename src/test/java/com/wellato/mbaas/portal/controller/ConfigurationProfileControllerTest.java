/*
 * Checks the publish profile the console builds for an app in one environment. The test creates an
 * app, saves a JSON service into it, uploads a sync configuration, and registers Sync as published
 * in the development environment only. It then reads the profile for development and for a second
 * environment. The service appears in development, and the sync backup flag is present there but
 * absent from the other environment.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The consolidated publish profile of an app for an environment, at /profiles/apps/{app_id}. */
public class ConfigurationProfileControllerTest {

    /**
     * A single console instance serves the whole class, and every request in the test goes through
     * it.
     */
    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    /**
     * Returns the console's JSON envelope for the request, sent in the signed-in session. Its
     * "payload" is itself JSON text, so callers parse it a second time.
     */
    private static JSONObject call(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        return app.call(session, request);
    }

    @Test
    public void theProfileHoldsTheAppsServicesAndTheSyncBackupWhereSyncIsPublished() throws Exception {
        MockHttpSession session = app.signIn();
        WorkspaceCalls workspace = new WorkspaceCalls(session);
        // The steps run in a fixed order: the app must exist before a service is saved into it or
        // sync content is uploaded, and both must exist before the profile is read.
        String appId = workspace.multipart("POST", "apps", "name", "Depot").getString("id");
        JSONObject endpoint = new JSONObject("{name: Stock, type: JSON, url: 'http://localhost:9/stock', config: {}}");
        String service = new JSONObject(call(session, fileUpload("/console/projects/" + appId + "/integration")
                .param("endpoint_info", endpoint.toString()).param("is_update", "false")).getString("payload")).getString("serviceId");
        workspace.send("PUT", "apps/" + appId + "/sync/content",
                IOUtils.toByteArray(getClass().getResourceAsStream("/com/wellato/mbaas/portal/helper/syncconfig.xml")));
        // Sync is registered for the development environment only, and that is what makes the two
        // profiles below differ.
        AuthRegistry.register(session, appId, AuthRegistry.DEVELOPMENT,
                new JSONArray().put(AuthRegistry.service(app, "Depot", "Sync", AuthRegistry.DEVELOPMENT)));

        JSONObject development = new JSONObject(call(session, get("/console/profiles/apps/" + appId + "?envguid="
                + AuthRegistry.DEVELOPMENT)).getString("payload"));
        // The profile's integration services are keyed by service id, so the id returned by the
        // save finds the Stock service.
        JSONObject stock = development.getJSONObject("integration").getJSONObject("services").getJSONObject(service);
        assertEquals("Stock http://localhost:9/stock", stock.getString("name") + " "
                + stock.getJSONObject("consolidatedProfile").getString("url"));
        // Where Sync is published, syncBackUp is present and false.
        assertFalse(development.getJSONObject("appConfiguration").getBoolean("syncBackUp"));

        // For an environment where Sync was never registered, the appConfiguration holds no
        // syncBackUp key at all, not even a false one.
        JSONObject production = new JSONObject(call(session, get("/console/profiles/apps/" + appId
                + "?envguid=e0000000-0000-4000-8000-000000000002")).getString("payload"));
        assertFalse(production.getJSONObject("appConfiguration").has("syncBackUp"));
    }
}

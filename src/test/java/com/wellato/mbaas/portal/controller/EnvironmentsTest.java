/*
 * Tests the environment data the console takes from the accounts service for the signed-in
 * account. One test lists the environments and checks each one's name, feature flags and
 * integration console link, which is built from the platform origin and the environment guid. The
 * other asks for a packaged app's links in a known and an unknown environment. Only the known one
 * gets a sync console link, while the getting-started guide link is present either way.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** The environments of the signed-in account, from the accounts service. */
public class EnvironmentsTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
    }

    @Test
    public void theAccountsEnvironmentsAreListedWithTheirFeaturesAndConsoles() throws Exception {
        JSONArray environments = new JSONArray(payload("/console/environments"));
        // The account has exactly two environments, and the loop below treats any guid other than
        // the development one as production.
        assertEquals(2, environments.length());
        for (int i = 0; i < environments.length(); i++) {
            JSONObject environment = environments.getJSONObject(i);
            boolean development = environment.getString("guid").equals(AuthRegistry.DEVELOPMENT);
            assertEquals(development ? "Development" : "Production", environment.getString("name"));
            // Sync is enabled in development only, while messaging is enabled in both
            // environments.
            assertEquals(development, environment.getBoolean("sync_enabled"));
            assertTrue(environment.getBoolean("messaging_enabled"));
            // Example: the integration link is origin + "/env/" + guid +
            // "/server/console/apps/integrationservices.html?view=runtime".
            assertEquals(app.platform.origin + "/env/" + environment.getString("guid")
                    + "/server/console/apps/integrationservices.html?view=runtime",
                    environment.getJSONObject("_links").getJSONObject("integ").getString("href"));
        }
    }

    @Test
    public void aPackagedAppLinksTheSyncConsoleOfAKnownEnvironmentOnly() throws Exception {
        // For a known environment, the sync console link is origin + "/env/" + guid +
        // "/sync?view=runtime".
        JSONObject known = new JSONObject(payload("/console/packagedApp/app1?environmentId=" + AuthRegistry.DEVELOPMENT));
        assertEquals(app.platform.origin + "/env/" + AuthRegistry.DEVELOPMENT + "/sync?view=runtime",
                known.getString("sync_console"));

        JSONObject unknown = new JSONObject(payload("/console/packagedApp/app1?environmentId=no-such-environment"));
        // An unknown environment id is not an error: the key is simply left out.
        assertFalse(unknown.has("sync_console"));
        assertTrue(unknown.getString("getting_started_guide").startsWith("http://docs.vendor.example/"));
    }

    /**
     * Returns the envelope's "payload" string without checking the HTTP status, so a failed call
     * shows up as a missing payload key.
     */
    private static String payload(String uri) throws Exception {
        return new JSONObject(app.mockMvc.perform(get(uri).contextPath("/console").session(session)
                .accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString()).getString("payload");
    }
}

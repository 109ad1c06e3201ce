/*
 * Tests the public publish and unpublish API as used by a client holding the accounts claims
 * token. start signs in once, wraps that session in a PublishableApp helper that builds apps, and
 * reads the token from the session attribute accounts_token. api sends the token as an
 * authorization header on a session of the caller's choice, and tests pass a fresh MockHttpSession
 * so no console login carries over. begin POSTs the start of a run, and resume PUTs to the path of
 * the self link the previous answer returned, so one run moves step by step while next_step is
 * true.
 */
package com.wellato.mbaas.portal.controller;

import static com.wellato.mbaas.portal.AuthRegistry.DEVELOPMENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.PublishableApp;

import java.net.URI;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The public publish API at /api/v1/environments/{guid}/publish and /unpublish, for a client that
 * holds a claims token of the accounts service; each client call starts without a console session.
 */
public class PublishAPIControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * Account guid sent with every call that begin makes; the validation test swaps it for another
     * guid to get a refusal.
     */
    private static final String ACME = "a1c0ffee-0000-4000-8000-000000000001";
    private static PublishableApp console;
    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        MockHttpSession session = app.signIn();
        console = new PublishableApp(app, session);
        // The signed-in session is used only to read the token; API calls never use it.
        token = (String) session.getAttribute("accounts_token");
    }

    /** A call of the public API by a client, with the token unless it is null; answers its status and body. */
    private static MockHttpServletResponse api(MockHttpSession client, MockHttpServletRequestBuilder request, String token)
            throws Exception {
        // Passing a null token leaves the header out, which the filter test expects to be refused
        // with 401.
        if (token != null) {
            request.header("X-Kony-Authorization", token);
        }
        return app.mockMvc.perform(request.contextPath("/console").session(client).accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse();
    }

    /** The start of a publish or unpublish of the app by a new client; query: more parameters. */
    private static MockHttpServletResponse begin(MockHttpSession client, String kind, String appId, String environment, String query)
            throws Exception {
        // query is appended as it is, so it must start with & when it is not empty.
        return api(client, post("/console/api/v1/environments/" + environment + "/" + kind + "?app_id=" + appId + "&account_guid="
                + ACME + query), token);
    }

    private static MockHttpServletResponse resume(MockHttpSession client, MockHttpServletResponse answer, String query) throws Exception {
        // Only the path of the self link is used, so query must start with ? here; the host in the
        // link does not matter to MockMvc.
        String self = new JSONObject(answer.getContentAsString()).getJSONObject("_links").getJSONObject("self").getString("href");
        return api(client, put(URI.create(self).getPath() + query), token);
    }

    private static JSONObject json(MockHttpServletResponse response) throws Exception {
        return new JSONObject(response.getContentAsString());
    }

    @Test
    public void anAppIsPublishedAndUnpublishedStepByStep() throws Exception {
        String outpost = console.build("Outpost");
        for (String kind : new String[] { "publish", "unpublish" }) {
            // A new client per kind, kept for every step of that run so resume continues the same
            // run.
            MockHttpSession client = new MockHttpSession(app.servletContext);
            MockHttpServletResponse answer = begin(client, kind, outpost, DEVELOPMENT, "");
            assertEquals(201, answer.getStatus());
            // Each answer says whether another step is needed; the loop stops on the first answer
            // whose next_step is false.
            while (json(answer).getBoolean("next_step")) {
                answer = resume(client, answer, "");
            }
            // The body is given as the failure message so a failed step shows what the server
            // returned.
            assertEquals(answer.getContentAsString(), 200, answer.getStatus());
            assertTrue(json(answer).getBoolean("status"));
        }
        // A publish followed by an unpublish leaves the app not published in the development
        // environment.
        assertEquals("Not Published", console.console(get("/console/projects/" + outpost + "/environments/" + DEVELOPMENT + "/status"))
                .getString("publishStatus"));
    }

    @Test
    public void aHeldLockIsReleasedOnlyWhenAskedAndAPublishOrUnpublishCancelled() throws Exception {
        String kiosk = console.build("Kiosk");
        for (String kind : new String[] { "publish", "unpublish" }) {
            // This run is never resumed, so it keeps holding the lock.
            assertEquals(201, begin(new MockHttpSession(app.servletContext), kind, kiosk, DEVELOPMENT, "").getStatus());
            MockHttpServletResponse busy = begin(new MockHttpSession(app.servletContext), kind, kiosk, DEVELOPMENT, "");
            // A second client is refused with 500 while the lock is held.
            assertEquals(500, busy.getStatus());
            assertTrue(json(busy).getString("message").startsWith("Another publish/unpublish is in progress"));

            MockHttpSession client = new MockHttpSession(app.servletContext);
            // action=release_lock lets a new run start in spite of the held lock.
            MockHttpServletResponse released = begin(client, kind, kiosk, DEVELOPMENT, "&action=release_lock");
            assertEquals(201, released.getStatus());
            // Cancelling through the run's own self link ends it at once with no further step.
            MockHttpServletResponse cancelled = resume(client, released, "?action=cancel");
            assertEquals(200, cancelled.getStatus());
            assertEquals("Operation cancelled by User", json(cancelled).getString("message"));
            assertFalse(json(cancelled).getBoolean("next_step"));
        }
    }

    @Test
    public void theFilterAndTheValidationRefuseWhatTheyCheck() throws Exception {
        String depot = console.build("Stall");
        // A publish_id on the start call is refused with 400 as an illegal operation.
        MockHttpServletResponse publishId = begin(new MockHttpSession(app.servletContext), "publish", depot, DEVELOPMENT, "&publish_id=1");
        assertEquals(400, publishId.getStatus());
        assertEquals("Illegal operation", json(publishId).getString("message"));
        // Without the token header the call is refused with 401.
        assertEquals(401, api(new MockHttpSession(app.servletContext), post("/console/api/v1/environments/" + DEVELOPMENT
                + "/publish?app_id=" + depot + "&account_guid=" + ACME), null).getStatus());
        // A token that is valid but an account guid other than ACME gives 500.
        assertEquals(500, api(new MockHttpSession(app.servletContext), post("/console/api/v1/environments/" + DEVELOPMENT
                + "/publish?app_id=" + depot + "&account_guid=a1c0ffee-0000-4000-8000-000000000009"), token).getStatus());

        // Publishing to this other environment is refused because a deployment is already running
        // there.
        MockHttpServletResponse busyEnvironment = begin(new MockHttpSession(app.servletContext), "publish", depot,
                "e0000000-0000-4000-8000-000000000002", "");
        assertEquals(500, busyEnvironment.getStatus());
        assertTrue(json(busyEnvironment).getString("message"), json(busyEnvironment).getString("message")
                .contains("Another Sync Services deployment is in progress in the environment 'acme-prod'"));
    }
}

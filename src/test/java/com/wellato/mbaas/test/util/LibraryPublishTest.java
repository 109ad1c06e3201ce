/*
 * Runs the library's publish and unpublish helpers, its profile and single-service publishing, its
 * cloud status checks and a runtime operation call, all against a console that a class rule starts
 * once. The in-process tests set UseMockMvc and pass app.mockMvc, the session and the servlet
 * context. stepByStepAndPublishApi passes nulls instead and switches the environment's
 * sync-publish and publish-API flags. These switches, and the RequestUtils statics, are shared by
 * every test, so inProcessNoMore resets them after each test however it ends.
 */
package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.wellato.designer.reconfig.AppProfile;
import com.wellato.designer.reconfig.ReconfigProfile;
import com.wellato.designer.reconfig.ServiceConfigParam;
import com.wellato.designer.reconfig.ServiceProfile;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.PublishableApp;
import com.wellato.mbaas.portal.WorkspaceCalls;
import com.wellato.test.util.CloudUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The test-automation library's publishing jobs and its runtime calls of published services,
 * through its own entry points, with the settings of src/test/resources (cloud): the console
 * in-process where the library goes through RequestUtils.mockMvc, and over HTTP otherwise.
 */
public class LibraryPublishTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * The environment that every publish, profile and status call of the class names.
     */
    static final String DEV = AuthRegistry.DEVELOPMENT;

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepareCloud(app);
        // The userstore provider is made once; runtimeCalls names it for its anonymous-app-user
        // call.
        IdentityUtil.createIdProvider("userstore", "{}", "basic", "v1");
    }

    /**
     * Runs after every test, failed or not; the tests set UseMockMvc without removing it, so
     * without this reset the next test would start in-process.
     */
    @After
    public void inProcessNoMore() {
        EnvConfigMgr.props.remove("UseMockMvc");
        EnvConfigMgr.getEnvDetails().setUseSyncPublish(false);
        RequestUtils.mockMvc = null;
        RequestUtils.mockHttpSession = null;
    }

    /** The default (async) publish and unpublish, in-process: the whole publish at once, then its status. */
    @Test
    public void asyncPublishInProcess() throws Exception {
        MockHttpSession session = app.signIn();
        String appId = new PublishableApp(app, session).build("Async" + System.nanoTime());
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        PublishUtils.publishApp(appId, session, app.mockMvc, 3, "acme-dev", DEV, app.servletContext);
        // The status calls take the auth app id, not the workspace app id, so it is looked up
        // while the app is still published.
        String authAppId = AuthUtil.getAuthAppId(appId, DEV);
        assertEquals("published", AuthUtil.getPublishStatus(authAppId, DEV));
        PublishUtils.unPublishApp(appId, session, app.mockMvc, 3, "acme-dev", DEV, app.servletContext);
        // Once the app is unpublished it has no status, and getPublishStatus then answers the text
        // 404.
        assertEquals("404", AuthUtil.getPublishStatus(authAppId, DEV));
    }

    /**
     * Over HTTP to the console, as the library's browser: the step-by-step publish and the async
     * unpublish; then the publish and unpublish of the accounts' publish API.
     */
    @Test
    public void stepByStepAndPublishApi() throws Exception {
        String appId = WorkSpaceUtils.createAPP();
        EnvDetails env = EnvConfigMgr.getEnvDetails();
        // With sync publish on, and no MockMvc, session or context passed, publishApp takes the
        // step-by-step way over HTTP.
        env.setUseSyncPublish(true);
        PublishUtils.publishApp(appId, null, null, 20, "acme-dev", DEV, null);
        String authAppId = AuthUtil.getAuthAppId(appId, DEV);
        assertEquals("published", AuthUtil.getPublishStatus(authAppId, DEV));
        // With sync publish off again, the unpublish takes the async way.
        env.setUseSyncPublish(false);
        PublishUtils.unPublishApp(appId, null, null, 20, "acme-dev", DEV, null);
        assertEquals("404", AuthUtil.getPublishStatus(authAppId, DEV));
        env.setUseSyncPublish(true);
        // Both flags on select the accounts' publish API. The finally block turns it off because
        // inProcessNoMore resets only the sync-publish flag.
        env.setUsePublishAPI(true);
        try {
            PublishUtils.publishApp(appId, null, null, 20, "acme-dev", DEV, null);
            // The auth app id is read again after this publish rather than reused from the first.
            authAppId = AuthUtil.getAuthAppId(appId, DEV);
            assertEquals("published", AuthUtil.getPublishStatus(authAppId, DEV));
            PublishUtils.unPublishApp(appId, null, null, 20, "acme-dev", DEV, null);
            assertEquals("404", AuthUtil.getPublishStatus(authAppId, DEV));
        } finally {
            env.setUsePublishAPI(false);
        }
    }

    /** The profiles that a publish saves, the consolidated profile built from them, and a service published on its own. */
    @Test
    public void profilesAndServices() throws Exception {
        MockHttpSession session = app.signIn();
        String name = "Profiled" + System.nanoTime();
        String appId = new PublishableApp(app, session).build(name);
        // The first integration service of the built app is the one whose URL the service profile
        // changes.
        String stock = new WorkspaceCalls(session).multipart("GET", "apps/" + appId + "/integration").getJSONArray("content")
                .getJSONObject(0).getString("id");
        ServiceProfile services = new ServiceProfile();
        // The service profile maps that service id to a new URL. The consolidated profile, built
        // from it and the app's profile, is what the publish receives.
        services.addService(new ServiceConfigParam(stock, "http://localhost:9/reconfigured"));
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        PublishUtils.publishApp(appId, session, app.mockMvc, 3, "acme-dev", DEV, app.servletContext,
                new ReconfigProfile(new AppProfile(appId), services).getConsolidatedProfileForPublish(appId), null);
        // The service profile saved by the publish must carry the new URL under value.services,
        // keyed by the service id.
        JSONObject serviceProfile = PublishUtils.getServiceProfile();
        assertEquals("http://localhost:9/reconfigured", serviceProfile.getJSONObject("value").getJSONObject("services")
                .getJSONObject(stock).getString("url"));
        // The default profile is the consolidated one. Its appConfiguration part holds the app
        // profile's id, its integration part the service profile's id, and the environment's
        // profile id is also the service profile's.
        JSONObject consolidated = new JSONObject(PublishUtils.getDefaultProfile(appId));
        assertEquals(PublishUtils.getAppProfile(appId, DEV).getString("profileId"),
                consolidated.getJSONObject("appConfiguration").getString("profileId"));
        assertEquals(serviceProfile.getString("profileId"), consolidated.getJSONObject("integration").getString("profileId"));
        assertEquals(serviceProfile.getString("profileId"), PublishUtils.getProfileId(DEV, appId));
        // A request carrying the signed-in session is put in RequestUtils.mockHttpServletRequest
        // before the single-service calls below.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        RequestUtils.mockHttpServletRequest = request;
        // The service is published under the app's name with Stock appended. Its status is asked
        // by that bare name, but it is deleted by that name with /1.0 appended.
        ServiceUtils.publishService(AuthUtil.getAuthAppId(appId, DEV), name + "Stock", appId, false);
        assertEquals("deployed", ServiceUtils.getServiceStatus(name + "Stock"));
        ServiceUtils.deleteService(name + "Stock/1.0");
        try {
            ServiceUtils.getServiceStatus(name + "Stock");
            fail("a deleted service has a status");
        } catch (JSONException e) {
            // no status
        }
    }

    @Test
    public void cloudStatus() throws Exception {
        // With the test settings, getCloudStatus is true for acme-dev and false for acme-prod.
        assertTrue(CloudUtils.getCloudStatus("acme-dev"));
        assertFalse(CloudUtils.getCloudStatus("acme-prod"));
        // Given the single cloud acme-dev and the four status strings, the answer must list
        // acme-dev alone.
        assertEquals(Arrays.asList("acme-dev"), CloudUtils.getAllCloudStatus(new String[] { "acme-dev" },
                new String[] { "true", "false", "true", "false" }));
    }

    /** A publish whose sync step fails, on a sync configuration that names no app, fails with the step's message. */
    @Test
    public void publishWhoseStepFails() throws Exception {
        MockHttpSession session = app.signIn();
        String appId = WorkSpaceUtils.createAPP();
        // The sync content put here has a scope but names no app, which the publish's sync step
        // must refuse.
        new WorkspaceCalls(session).send("PUT", "apps/" + appId + "/sync/content",
                "<SyncConfiguration><SyncScopes><SyncScope><Name>Orders</Name></SyncScope></SyncScopes></SyncConfiguration>".getBytes("UTF-8"));
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        try {
            PublishUtils.publishApp(appId, session, app.mockMvc, 3, "acme-dev", DEV, app.servletContext);
            fail("the publish went through");
        } catch (TestException e) {
            // The TestException carries the sync step's message, so the check matches its text
            // rather than just the failure.
            assertTrue(e.getMessage(), e.getMessage().contains("Failed to publish Sync Service for this app."
                    + " The part fileData must be a sync configuration"));
        }
    }

    /**
     * A published integration service's operation at the runtime of the environment, through the
     * app's service document: the answer comes from the back end, with the input sent.
     */
    @Test
    public void runtimeCalls() throws Exception {
        HttpServer backEnd = LibraryCaller.quotesBackEnd();
        try {
            MockHttpSession session = app.signIn();
            String appId = WorkSpaceUtils.createAPP();
            // Index 0 of the quotes answer is the integration service's name, which the runtime
            // calls are addressed by.
            String name = LibraryCaller.quotes(app, session, appId, "http://localhost:" + backEnd.getAddress().getPort())[0];
            EnvConfigMgr.props.setProperty("UseMockMvc", "true");
            PublishUtils.publishApp(appId, session, app.mockMvc, 3, "acme-dev", DEV, app.servletContext);
            String authAppId = AuthUtil.getAuthAppId(appId, DEV);
            // The call with symbol=WLT must answer the back end's price 12.5 for WLT, with
            // opstatus 0.
            ServiceUtils.hitIntgRuntimeUrl(name, "getQuote", "symbol=WLT", "{price: '12.5', symbol: WLT, opstatus: 0}", authAppId, null);
            // With no input, the call through userstore at the anonymous-app-user level must
            // answer symbol ACME.
            ServiceUtils.hitIntgRuntimeUrl(name, "getQuote", "", "{symbol: ACME}", authAppId, null, "userstore",
                    SecurityLevel.ANONYMOUS_APP_USER.toString());
            try {
                // The same empty-input call, checked against symbol WLT, must fail: the call above
                // shows the back end answers ACME without input, and the library reports the
                // difference as a JSON mismatch.
                ServiceUtils.hitIntgRuntimeUrl(name, "getQuote", "", "{symbol: WLT}", authAppId, null);
                fail("another answer was taken for the one expected");
            } catch (TestException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("JSON mismatch"));
            }
        } finally {
            // stop(0) closes the back end at once, also when an assertion failed.
            backEnd.stop(0);
        }
    }
}

/*
 * Drives the console's publish workflow through MockMvc requests and checks each outcome both in
 * the console's answers and directly on the platform's endpoints. One signed-in PublishableApp
 * client and the app Depot are shared by every test, and Depot is published to Development once
 * before any test runs. Tests that need a fresh publish history build their own app instead. Each
 * check on the platform reads the status from index 0 of what platform returns and the body from
 * index 1.
 */
package com.wellato.mbaas.portal.controller;

import static com.wellato.mbaas.portal.AuthRegistry.DEVELOPMENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.PublishableApp;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Publishing an app from the console to the environments' servers: its status, its publish and
 * unpublish step by step, the sync client code, the server war and its native clients.
 */
public class PublishControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * Environment guid that no test here publishes to: it has no Sync application, and the war
     * export for the manual environment names it.
     */
    private static final String PRODUCTION = "e0000000-0000-4000-8000-000000000002";
    /**
     * Signed-in console client shared by all tests, set once in start.
     */
    private static PublishableApp console;
    /** an app published to Development */
    private static String depot;

    /**
     * The ClassRule starts the web app before this runs. Depot's publish must finish here so that
     * the status, sync code, war and client tests find it published.
     */
    @BeforeClass
    public static void start() throws Exception {
        console = new PublishableApp(app, app.signIn());
        depot = console.build("Depot");
        console.steps(console.publish(depot, DEVELOPMENT, ""));
    }

    /**
     * Ends each step's message with a semicolon, so steps "a" and "b" give "a;b;" and an empty
     * list gives an empty string.
     */
    private static String messages(List<JSONObject> steps) {
        StringBuilder messages = new StringBuilder();
        for (JSONObject step : steps) {
            messages.append(step.getString("message")).append(';');
        }
        return messages.toString();
    }

    /**
     * Builds an environment-scoped platform URL: guid g and path /x give the platform origin
     * followed by /env/g/x.
     */
    private static String env(String environment, String path) {
        return app.platform.origin + "/env/" + environment + path;
    }

    @Test
    public void anAppIsPublishedStepByStepToTheEnvironmentsServersAndUnpublished() throws Exception {
        String ledger = console.build("Ledger");
        // A first publish of a fresh app still reports twelve steps, because the cleanup steps
        // that would undo an earlier publish are reported as skipped.
        List<JSONObject> published = console.steps(console.publish(ledger, DEVELOPMENT, ""));
        assertEquals(12, published.size());
        // Counts occurrences of Skipping: "a;Skipping x;Skipping y;Skipping z;" splits into four
        // pieces, and four minus one gives three. The closing semicolons keep the last piece
        // non-empty, so split never drops it.
        assertEquals("a first publish has no cleanup", 3, messages(published).split("Skipping").length - 1);
        // Object metadata deployed by the publish; the same URL must answer 404 once the app is
        // unpublished.
        String metadata = env(DEVELOPMENT, "/server/services/metadata/v1/LedgerCatalog");
        assertEquals("Product", new JSONObject(console.platform(metadata)[1]).getJSONObject("Metadata").getJSONArray("tables")
                .getJSONObject(0).getString("name"));
        // Looks up the app's registration on the auth service by base id and environment guid to
        // get the appid, which keys both the services list and the push application.
        String auth = app.platform.origin + "/auth/100000001/api/v1/apps";
        String appid = new JSONObject(console.platform(auth + "?baseid=" + ledger + "&envguid=" + DEVELOPMENT)[1])
                .getJSONArray("content").getJSONObject(0).getString("appid");
        TreeSet<String> types = new TreeSet<String>();
        // The TreeSet sorts the service types, so the assertion holds whatever order the platform
        // lists them in.
        for (Object service : new JSONArray(console.platform(auth + "/" + appid + "/services")[1])) {
            types.add(((JSONObject) service).getString("type"));
        }
        assertEquals("[Identity, Integration, Messaging, ObjectService, Reporting, Sync]", types.toString());
        assertEquals("Published", new JSONObject(console.platform(env(DEVELOPMENT, "/kpns/api/v1/applications/" + appid))[1])
                .getString("status"));

        // Unpublishing takes seven steps and must remove the console status, the metadata and the
        // push application.
        assertEquals(7, console.steps(console.unpublish(ledger, DEVELOPMENT)).size());
        assertEquals("Not Published", console.console(get("/console/projects/" + ledger + "/environments/" + DEVELOPMENT + "/status"))
                .getString("publishStatus"));
        assertEquals("404", console.platform(metadata)[0]);
        // An unknown push application is answered with 400, not 404.
        assertEquals("400", console.platform(env(DEVELOPMENT, "/kpns/api/v1/applications/" + appid))[0]);
    }

    @Test
    public void aSecondPublishTakesTheCleanupSteps() throws Exception {
        // Depot was already published in start, so this run takes every cleanup step and skips
        // none; it leaves Depot published for the other tests.
        List<JSONObject> again = console.steps(console.publish(depot, DEVELOPMENT, ""));
        assertEquals(12, again.size());
        assertFalse(messages(again).contains("Skipping"));
    }

    @Test
    public void anotherPublishTakesTheLockOnlyByForceAndIsCancelledPartWay() throws Exception {
        String tally = console.build("Tally");
        // This first call only starts the publish and holds its lock; nextStep true means more
        // steps are pending.
        assertTrue(console.publish(tally, DEVELOPMENT, "").getBoolean("nextStep"));
        // A plain publish while the first is unfinished is refused with the in-progress message.
        JSONObject busy = console.publish(tally, DEVELOPMENT, "");
        assertTrue(busy.getString("message"), busy.getString("message").startsWith("Another publish/unpublish is in progress"));

        // force_start takes the lock from the unfinished publish. next then advances one step, and
        // the following call cancels with cancel=true.
        JSONObject forced = console.next(console.publish(tally, DEVELOPMENT, "&force_start=true"), "");
        JSONObject cancelled = console.next(forced, "&cancel=true");
        assertEquals("Operation cancelled by User", cancelled.getString("message"));
        assertFalse(cancelled.getBoolean("nextStep"));
        // A publish cancelled part way leaves the environment's status at Error.
        assertEquals("Error", console.console(get("/console/projects/" + tally + "/environments/" + DEVELOPMENT + "/status"))
                .getString("publishStatus"));
    }

    @Test
    public void theAppsStatusIsListedForEachEnvironmentOrThoseWithAFeature() throws Exception {
        // Environments are listed Development first, then Production, each with Depot's status
        // there.
        JSONArray all = new JSONArray(console.perform(get("/console/projects/" + depot + "/environments/list")).getContentAsString());
        assertEquals("Development Published, Production Not Published", all.getJSONObject(0).getString("environmentName") + " "
                + all.getJSONObject(0).getString("publishStatus") + ", " + all.getJSONObject(1).getString("environmentName") + " "
                + all.getJSONObject(1).getString("publishStatus"));
        // With feature=emm, exactly one environment is listed.
        assertEquals(1, new JSONArray(console.perform(get("/console/projects/" + depot + "/environments/list?feature=emm"))
                .getContentAsString()).length());
        assertEquals(0, console.console(get("/console/projects/" + depot + "/environments/" + DEVELOPMENT + "/status"))
                .getInt("resultCode"));
    }

    @Test
    public void theSyncClientCodeIsGeneratedFromThePublishedSyncConfiguration() throws Exception {
        // The sync client code comes back as a zip keyed by entry path; the Stock object of scope
        // StockScope carries the single attribute total.
        Map<String, String> code = PublishableApp.unzip(console.perform(get("/console/sync/" + depot + "/android?environmentGuid="
                + DEVELOPMENT)).getContentAsByteArray());
        assertEquals("[\"total\"]", new JSONObject(code.get("android/StockScope/Stock.json")).getJSONArray("attributes").toString());

        // Where no Sync application is published, the body is a plain-text error instead of a zip.
        assertTrue(console.perform(get("/console/sync/" + depot + "/android?environmentGuid=" + PRODUCTION)).getContentAsString()
                .startsWith("Failed to locate the Sync application"));
    }

    @Test
    public void theServerWarOfAManualEnvironmentHoldsTheServicesAndLibraries() throws Exception {
        // The war is asked for environment acme-prod by id PRODUCTION, where Depot was never
        // published, and its services.json still lists Depot's services.
        Map<String, String> war = PublishableApp.unzip(console.perform(get("/console/projects/" + depot
                + "/environments/acme-prod/exportServerWar?environmentId=" + PRODUCTION + "&publishFlag=true")).getContentAsByteArray());
        // The TreeMap orders services by name, so the map's text is stable: DepotCatalog with no
        // jars comes before DepotStock with Depot-rules.jar.
        Map<String, Object> services = new TreeMap<String, Object>();
        for (Object service : new JSONObject(war.get("META-INF/services.json")).getJSONArray("services")) {
            services.put(((JSONObject) service).getString("name"), ((JSONObject) service).getJSONArray("jars").toList());
        }
        assertEquals("{DepotCatalog=[], DepotStock=[Depot-rules.jar]}", services.toString());
        // unzip reads every entry as text, so the jar's content compares equal to the literal jar.
        assertEquals("jar", war.get("WEB-INF/lib/Depot-rules.jar"));
    }

    @Test
    public void nativeClientsArePublishedToDeviceManagementOrAsAPreviewForTargets() throws Exception {
        String clients = "/console/projects/" + depot + "/environments/acme-dev/publish/clients?environmentId=" + DEVELOPMENT;
        // Uploading one platform, android_phone at version 1.0, publishes the client to acme-dev.
        JSONObject published = console.console(post(clients).contentType(MediaType.APPLICATION_JSON).content("{android_phone: {version: '1.0'}}"));
        assertTrue(published.getBoolean("status"));
        assertFalse("one platform is done after its upload", published.getBoolean("nextStep"));
        // Users matching sam are looked up so that they can be sent as targetUsers of a preview
        // publish.
        JSONObject users = console.console(get("/console/projects/" + depot + "/environments/acme-dev/publish/clientUserTargets?environmentId="
                + DEVELOPMENT + "&name=sam"));
        // With previewMode=true the body wraps the platform payload as clientPublishPayload, next
        // to the targeted users.
        assertTrue(console.console(post(clients + "&previewMode=true").contentType(MediaType.APPLICATION_JSON).content(new JSONObject()
                .put("clientPublishPayload", new JSONObject("{android_phone: {version: '1.0'}}")).put("targetUsers", users.get("users"))
                .toString())).getBoolean("status"));

        // The normal publish is registered under Depot's id and the preview under that id with
        // _preview appended; both must hold the same apk.
        for (String externalId : new String[] { depot, depot + "_preview" }) {
            String id = console.platform(env(DEVELOPMENT, "/emm/api/v1/direct/app/getid?externalId=" + externalId))[1];
            JSONObject platform = new JSONObject(console.platform(env(DEVELOPMENT, "/emm/api/v1/direct/app/mgmt/" + id + "/get"))[1])
                    .getJSONArray("platforms").getJSONObject(0);
            assertEquals("[android/1.0/Depot.apk]", platform.getJSONArray("files").toList().toString());
            // Only the normal publish is marked published, and only the preview carries per-user
            // policy maps.
            assertEquals(externalId.equals(depot), platform.getBoolean("published"));
            assertEquals(!externalId.equals(depot), platform.has("mgmtAppPlatformPolicyUserMaps"));
        }
    }

    @Test
    public void clientTargetsAreTheActiveGroupsAndUsersOfTheEnvironmentsDeviceManagement() throws Exception {
        // Format template: %s becomes Group or User, and the search name is appended after name=.
        String targets = "/console/projects/" + depot + "/environments/acme-dev/publish/client%sTargets?environmentId=" + DEVELOPMENT + "&name=";
        JSONArray groups = console.console(get(String.format(targets, "Group") + "e")).getJSONArray("groups");
        assertEquals("Developers Field Sales", groups.getJSONObject(0).getString("name") + " " + groups.getJSONObject(1).getString("name"));
        assertEquals(2, groups.length());
        JSONObject user = console.console(get(String.format(targets, "User") + "dana")).getJSONArray("users").getJSONObject(0);
        assertEquals("u-201 dev@example.com user", user.getString("id") + " " + user.getString("email") + " " + user.getString("type"));
        // Here {name} is a URI template variable that the request builder expands to Field Sales,
        // encoding the space.
        assertEquals("Field Sales", console.console(get(String.format(targets, "Group") + "{name}", "Field Sales")).getJSONArray("groups")
                .getJSONObject(0).getString("name"));
    }

    @Test
    public void aCancelAfterThePublishEndedIsAnsweredThatItsContextIsGone() throws Exception {
        String environment = "/console/projects/" + depot + "/environments/";
        // Each request cancels publishid=ended, an id with no context: publish continue, unpublish
        // continue, and the client publish with an empty JSON object as body.
        for (MockHttpServletRequestBuilder late : new MockHttpServletRequestBuilder[] {
                post(environment + DEVELOPMENT + "/publish/continue?publishid=ended&cancel=true"),
                post(environment + DEVELOPMENT + "/unpublish/continue?publishid=ended&cancel=true"),
                post(environment + "acme-dev/publish/clients?environmentId=" + DEVELOPMENT + "&publishid=ended&cancel=true").content("{}") }) {
            JSONObject answer = console.console(late.contentType(MediaType.APPLICATION_JSON));
            assertFalse(answer.getBoolean("status"));
            assertTrue(answer.getString("message"), answer.getString("message").contains("context not found"));
        }
    }
}

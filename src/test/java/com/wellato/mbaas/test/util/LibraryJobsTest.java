/*
 * Drives the test-automation library's helpers (EnvConfigMgr, AuthUtil, WorkSpaceUtils,
 * IdentityUtil, AccountsUtil, AccessRolesUtil, AppExportImportUtils) against one console that runs
 * for the whole class. Each result is checked against what the console itself reports. Most tests
 * create what they need under names made unique with System.nanoTime, then delete it and check
 * that it is gone. Tests that change shared library state put it back in a finally block, because
 * JUnit does not promise to run tests in source order. That state is the loaded environment entry
 * and RequestUtils' MockMvc and session.
 */
package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.designer.test.util.TestException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper;
import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;
import com.wellato.mbaas.test.helper.PortalBrowser;
import com.wellato.mbaas.test.util.AccessRolesUtil.AccessRolePermission;
import com.wellato.test.helper.UserProviderData.ProviderType;
import com.wellato.test.util.AppExportImportUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.scribe.model.Token;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The test-automation library's jobs through its own entry points, with the settings of
 * src/test/resources (cloud): the stand-ins that the console reaches, and the console itself, over
 * HTTP for the library's browser and in-process where the library goes through RequestUtils.mockMvc.
 */
public class LibraryJobsTest {

    /**
     * As a class rule, it starts the console once before the first test and stops it after the
     * last, and every test shares it.
     */
    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * The account that the default settings load, as settingsAndEnvironment checks.
     */
    static final String ACME = "a1c0ffee-0000-4000-8000-000000000001";

    @BeforeClass
    public static void start() throws Exception {
        // JUnit runs this inside the class rule, so the console is already up when the cloud
        // settings are prepared.
        LibraryCaller.prepareCloud(app);
        // the account's userstore identity provider, as its administrator makes it
        IdentityUtil.createIdProvider("userstore", "{}", "basic", "v1");
    }

    /** The body of the console's answer to a signed-in user's request. */
    static byte[] console(MockHttpServletRequestBuilder request) throws Exception {
        // Signs in on each call and returns the raw body, which callers parse as JSON or read as a
        // zip.
        return app.perform(app.signIn(), request).getContentAsByteArray();
    }

    @Test
    public void settingsAndEnvironment() throws Exception {
        EnvDetails env = EnvConfigMgr.getEnvDetails();
        assertEquals(ACME, env.getAccountGuid());
        assertEquals(AuthRegistry.DEVELOPMENT, env.getEnvironmentGuid());
        // The console URL is the platform origin followed by /console.
        assertEquals(app.platform.origin + "/console", env.getConsoleUrl());
        // Switches the library to entry 1 of the environment settings; the env object read above
        // now reports that entry's account and environment.
        EnvConfigMgr.loadEnvDetails(1);
        try {
            assertEquals("a1c0ffee-0000-4000-8000-000000000002", env.getAccountGuid());
            assertEquals("e0000000-0000-4000-8000-000000000003", env.getEnvironmentGuid());
            // That account's workspace has no apps.
            assertEquals(0, WorkSpaceUtils.getWorkspaceApps().length());
        } finally {
            // Restores entry 0, which the other tests assume.
            EnvConfigMgr.loadEnvDetails(0);
        }
    }

    @Test
    public void manageToken() throws Exception {
        String token = AuthUtil.getManageToken();
        // The manage token is cached, so a second call returns the same instance, while an auth
        // call fetches a different token.
        assertSame(token, AuthUtil.getManageToken());
        assertNotEquals(token, AuthUtil.getManageTokenFromAuthCall());
        try {
            AuthUtil.getManageTokenFromAuthCall("dev@example.com", "wrong");
            fail("a wrong password got a token");
        } catch (JSONException e) {
            // no claims_token in the answer
        }
    }

    /** In-process: the caller's MockMvc and session, which the library's tokens sign in. */
    @Test
    public void accessTokenAndSessionState() throws Exception {
        MockHttpSession session = app.signIn();
        // These three settings together send the library's calls through the app's MockMvc with
        // this session instead of over HTTP.
        RequestUtils.mockMvc = app.mockMvc;
        RequestUtils.mockHttpSession = session;
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        try {
            SessionState state = EnvConfigMgr.getSessionState(true);
            // The state read in-process names the same workspace as the environment settings.
            assertEquals(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(), state.getWorkspaceURL());
            String token = AuthUtil.getManageTokenFromAuthCall();
            // Puts the new token on the session, and accountInfo then returns it as authToken.
            EnvConfigMgr.refreshSessionToken(token);
            JSONObject info = new JSONObject(app.mockMvc.perform(get("/console/accountInfo").contextPath("/console")
                    .session(session).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
            assertEquals(token, info.getString("authToken"));
            // The sign-in left an OAuth Token on the session, and the Accounts API accepts it for
            // the user's details.
            Token access = (Token) session.getAttribute("oauth_token");
            assertEquals("dev@example.com", AccountsAPIHelper.getUserDetails(AccountsAPIHelper.getOAuthService("console",
                    "console-secret", "http://localhost/auth/"), access).getPrimary_email());
        } finally {
            // Undoes the in-process settings, then reads the session state again on the path the
            // other tests take.
            EnvConfigMgr.props.remove("UseMockMvc");
            RequestUtils.mockMvc = null;
            RequestUtils.mockHttpSession = null;
            EnvConfigMgr.getSessionState(true);
        }
    }

    /** The browser's cookies of the sign-in that populateEnvConfig made sign a request to the console in. */
    @Test
    public void browserCookies() throws Exception {
        // The browser's cookie store is the only credential this client sends.
        CloseableHttpClient client = HttpClients.custom()
                .setDefaultCookieStore(PortalBrowser.getPortalBrowser().refreshBrowserCookie()).build();
        try {
            HttpGet userInfo = new HttpGet(EnvConfigMgr.getEnvDetails().getConsoleUrl() + "/userInfo");
            userInfo.addHeader("Accept", "application/json");
            assertTrue(EntityUtils.toString(client.execute(userInfo).getEntity()).contains("Dana Developer"));
        } finally {
            client.close();
        }
    }

    /** The app the library makes is the one the console exports. */
    @Test
    public void workspaceApps() throws Exception {
        // nanoTime keeps the name unique across runs against the same console.
        String name = "Orders" + System.nanoTime();
        String id = WorkSpaceUtils.createAPP(name, "Orders of the week", null, "mbaasapp");
        assertEquals(id, WorkSpaceUtils.fetchWaasAppIdByName(name));
        // The export answer is a zip archive of the app.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(console(get("/console/apps/export").param("appName", name))));
        // Skips entries until app.json and leaves the stream on that entry, so the next read takes
        // its bytes.
        for (ZipEntry entry = zip.getNextEntry(); !entry.getName().equals("app.json"); entry = zip.getNextEntry()) {
        }
        assertEquals("Orders of the week", new JSONObject(IOUtils.toString(zip, "UTF-8")).getString("description"));
        // Renaming keeps the id, and the name lookup moves to the new name.
        assertEquals(id, WorkSpaceUtils.updateApp(id, name + "B"));
        assertEquals(id, WorkSpaceUtils.fetchWaasAppIdByName(name + "B"));
        // A new app has no snapshots in the environment.
        assertEquals(0, WorkSpaceUtils.getSnapshotsForAppAndEnvironment(id).length());
        WorkSpaceUtils.deleteApp(id);
        // After the delete, the lookup by name finds nothing and returns null.
        assertNull(WorkSpaceUtils.fetchWaasAppIdByName(name + "B"));
    }

    @Test
    public void exportAndImport() throws Exception {
        String name = "Exported" + System.nanoTime();
        String id = WorkSpaceUtils.createAPP(name, "to export", null, "mbaasapp");
        WorkspaceCalls workspace = new WorkspaceCalls(app.signIn());
        // An integration service is created with a multipart form and then linked to the app, so
        // the export carries it.
        String service = workspace.multipart("POST", "integration", "name", name + "Svc", "endpoint_info", "<endpoint/>")
                .getString("id");
        workspace.send("POST", "apps/" + id + "/service/" + service, null);
        // The export is written to target as the app's name plus .zip, the file importApp reads.
        AppExportImportUtils.createZipfile("target", AppExportImportUtils.exportApp(name), name);
        WorkSpaceUtils.deleteApp(id);
        // With the original deleted, the name lookup can find only the imported app.
        String imported = AppExportImportUtils.importApp("target", name);
        assertEquals(imported, WorkSpaceUtils.fetchWaasAppIdByName(name));
        // The imported app lists the service under its original id.
        assertEquals(service, workspace.multipart("GET", "apps/" + imported + "/integration").getJSONArray("content")
                .getJSONObject(0).getString("id"));
        String other = WorkSpaceUtils.createAPP(name + "Other", "", null, "mbaasapp");
        WorkSpaceUtils.deleteApp(imported);
        // The third argument names an existing app to import into, and the answer is that app's
        // id.
        assertEquals(other, AppExportImportUtils.importApp("target", name, name + "Other"));
        // Deletes the zip files recorded in exportedApps, so the file written above is gone.
        AppExportImportUtils.deleteExportedApp(AppExportImportUtils.exportedApps);
        assertFalse(new File("target", name + ".zip").exists());
    }

    @Test
    public void authAppsAndKeys() throws Exception {
        String token = AuthUtil.getManageToken();
        String appId = "app" + System.nanoTime();
        AuthUtil.postApp(appId, token);
        // The list holds the app's key at 0 and its secret at 1, the order getSvcDoc takes them
        // in.
        List<?> keys = AuthUtil.loadAppKeySecret(appId, token);
        AuthUtil.postAppSvc(appId, token, "userstore");
        // The service document then lists Orders, from the bulk import, with type integsvc.
        AuthUtil.doBulkImport(token, "Orders", false, appId, null);
        JSONObject services = new JSONObject(AuthUtil.getSvcDoc((String) keys.get(0), (String) keys.get(1)))
                .getJSONObject("services_meta");
        assertEquals("integsvc", services.getJSONObject("Orders").getString("type"));
        // An existing app reports an empty publish status, and a deleted one reports 404.
        assertEquals("", AuthUtil.getPublishStatus(appId, AuthRegistry.DEVELOPMENT));
        AuthUtil.delApp(appId);
        assertEquals("404", AuthUtil.getPublishStatus(appId, AuthRegistry.DEVELOPMENT));
        AuthUtil.clearAppData(appId);
    }

    /** An app registered as a publish does it; its users sign in anonymously or as userstore users. */
    @Test
    public void appUserToken() throws Exception {
        String waasAppId = WorkSpaceUtils.createAPP();
        // Registering with an empty service list is what the auth app id lookup then finds for the
        // workspace app.
        JSONObject registered = AuthRegistry.register(app.signIn(), waasAppId, AuthRegistry.DEVELOPMENT, new JSONArray());
        assertEquals(registered.getString("appid"), AuthUtil.getAuthAppId(waasAppId));
        Map<String, String> keys = AuthUtil.loadAppKeySecretUsingWaaSAppId(waasAppId, AuthUtil.getManageToken());
        // The key and secret alone give a token without a user.
        assertFalse(AuthUtil.doGetKonyAuthToken(keys.get("key"), keys.get("secret")).isEmpty());
        // The provider named userstore is the one start() created for the account.
        assertFalse(AuthUtil.doGetKonyAuthTokenByAppId(waasAppId, "userstore", ProviderType.userstore).isEmpty());
        Map<String, String> wrong = new HashMap<String, String>();
        // An existing sample user with a wrong password, so the only cause of failure is the
        // password.
        wrong.put("userid", EnvConfigMgr.getEnvDetails().getSampleUserId());
        wrong.put("password", "wrong");
        try {
            AuthUtil.doGetKonyAuthToken(keys.get("key"), keys.get("secret"), null, ProviderType.userstore, wrong);
            fail("a wrong password got a token");
        } catch (TestException e) {
            // no claims token
        }
    }

    /** A provider the library makes and links is one the console lists for the app. */
    @Test
    public void identityProvidersAndUserstoreUsers() throws Exception {
        String waasAppId = WorkSpaceUtils.createAPP();
        String name = "staff" + System.nanoTime();
        String guid = IdentityUtil.createIdProvider(name, "ldap");
        assertEquals(guid, IdentityUtil.getProviderGuidByName(name));
        IdentityUtil.linkIdProvWithWaas(waasAppId, guid);
        // The console wraps the provider list in payload as a JSON string, so it is parsed twice.
        JSONArray listed = new JSONArray(new JSONObject(new String(console(get("/console/projects/" + waasAppId
                + "/integration/providers").param("iptype", "konyads")), "UTF-8")).getString("payload"));
        assertEquals(name, listed.getJSONObject(0).getString("name"));
        IdentityUtil.linkUserStoreProviderToWaaSApp(waasAppId);
        String user = "ann" + System.nanoTime() + "@example.com";
        // The address is new, so no user with it can exist yet.
        assertFalse(IdentityUtil.isUserExists(user));
        IdentityUtil.createUserstoreUser(user, "Secret1");
        assertTrue(IdentityUtil.isUserExists(user));
        // The provider is deleted through AuthUtil, and IdentityUtil's lookup then throws
        // TestException.
        AuthUtil.deleteProvider(guid);
        try {
            IdentityUtil.getIdPInfo(null, guid, false);
            fail("a deleted provider was found");
        } catch (TestException e) {
            // gone
        }
    }

    /** A member the library adds signs in, gets read access to an app (the user alone), and is removed. */
    @Test
    public void portalUsersAndAccessRoles() throws Exception {
        String email = "member" + System.nanoTime() + "@example.com";
        // A new member with a known password, so the test can sign in as them.
        AccountsUtil.createPortalUserWithSpecifiedRole(email, "Secret1", UserRole.MEMBER);
        String guid = AccountsUtil.getUserGuidUsingEmailId(email);
        // A manage token for the new member shows that the sign-in works.
        assertFalse(AuthUtil.getManageTokenFromAuthCall(email, "Secret1").isEmpty());
        String appId = WorkSpaceUtils.createAPP();
        // Read-only access to the app, granted to this user alone.
        AccessRolesUtil.assignPermissionToAppOrServiceForUser(guid, appId, AccessRolePermission.READ_ONLY);
        // The console's access list for the app, read with a newly signed-in session.
        JSONObject access = new JSONObject(new String(new WorkspaceCalls(app.signIn()).send("GET", "access/project/" + appId,
                null), "UTF-8"));
        // The first user entry is the member, at level readonly.
        assertEquals(guid + " readonly", access.getJSONArray("users").getJSONObject(0).getString("puid") + " "
                + access.getJSONArray("users").getJSONObject(0).getString("accessLevel"));
        assertEquals("the everyone group is left as it was", 0, access.getJSONArray("groups").length());
        AccountsUtil.deletePortalUser(guid);
        try {
            // After the delete, the email lookup throws TestException.
            AccountsUtil.getUserGuidUsingEmailId(email);
            fail("a deleted user is listed");
        } catch (TestException e) {
            // gone
        }
    }
}

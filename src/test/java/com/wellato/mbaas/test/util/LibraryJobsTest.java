package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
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
import com.wellato.mbaas.test.helper.EnvConfigHelper;
import com.wellato.mbaas.test.helper.PortalBrowser;
import com.wellato.test.helper.UserProviderData.ProviderType;

import java.util.HashMap;
import java.util.Map;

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

/**
 * The test-automation library's jobs through its own entry points, with the settings of
 * src/test/resources (cloud): the stand-ins that the console reaches, and the console itself, over
 * HTTP for the library's browser and in-process where the library goes through RequestUtils.mockMvc.
 */
public class LibraryJobsTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    static final String ACME = "a1c0ffee-0000-4000-8000-000000000001";

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepare(app);
        System.clearProperty("isOnPrem");
        EnvConfigHelper.populateEnvConfig();
        EnvConfigMgr.getSessionState(true);
    }

    @Test
    public void settingsAndEnvironment() throws Exception {
        EnvDetails env = EnvConfigMgr.getEnvDetails();
        assertEquals(ACME, env.getAccountGuid());
        assertEquals(AuthRegistry.DEVELOPMENT, env.getEnvironmentGuid());
        assertEquals(app.platform.origin + "/console", env.getConsoleUrl());
        EnvConfigMgr.loadEnvDetails(1);
        try {
            assertEquals("a1c0ffee-0000-4000-8000-000000000002", env.getAccountGuid());
            assertEquals("e0000000-0000-4000-8000-000000000003", env.getEnvironmentGuid());
            assertEquals(0, WorkSpaceUtils.getWorkspaceApps().length());
        } finally {
            EnvConfigMgr.loadEnvDetails(0);
        }
    }

    @Test
    public void manageToken() throws Exception {
        String token = AuthUtil.getManageToken();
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
        RequestUtils.mockMvc = app.mockMvc;
        RequestUtils.mockHttpSession = session;
        EnvConfigMgr.props.setProperty("UseMockMvc", "true");
        try {
            SessionState state = EnvConfigMgr.getSessionState(true);
            assertEquals(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(), state.getWorkspaceURL());
            String token = AuthUtil.getManageTokenFromAuthCall();
            EnvConfigMgr.refreshSessionToken(token);
            JSONObject info = new JSONObject(app.mockMvc.perform(get("/console/accountInfo").contextPath("/console")
                    .session(session).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
            assertEquals(token, info.getString("authToken"));
            Token access = (Token) session.getAttribute("oauth_token");
            assertEquals("dev@example.com", AccountsAPIHelper.getUserDetails(AccountsAPIHelper.getOAuthService("console",
                    "console-secret", "http://localhost/auth/"), access).getPrimary_email());
        } finally {
            EnvConfigMgr.props.remove("UseMockMvc");
            RequestUtils.mockMvc = null;
            RequestUtils.mockHttpSession = null;
            EnvConfigMgr.getSessionState(true);
        }
    }

    /** The browser's cookies of the sign-in that populateEnvConfig made sign a request to the console in. */
    @Test
    public void browserCookies() throws Exception {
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
}

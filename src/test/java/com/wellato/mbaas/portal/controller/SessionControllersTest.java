/*
 * Exercises the session-scoped console endpoints through MockMvc and checks their JSON answers.
 * For logout it also checks the platform's accounts service over real HTTP. Every test signs in
 * anew, because the logout tests invalidate the session they use.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.entity.Proxy;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.scribe.model.Token;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** What a signed-in user's session offers: user and account info, SDK links, ping, logout, health checks. */
public class SessionControllersTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * Replaced before each test, and again inside the logout test once the old session is invalid.
     */
    private MockHttpSession session;

    @Before
    public void signIn() throws Exception {
        session = app.signIn();
    }

    /**
     * Sends the request under context path /console with the session and a JSON Accept header,
     * asserts the given status, then parses the body as a JSON object, so an empty or non-JSON
     * body fails the test.
     */
    private JSONObject json(MockHttpServletRequestBuilder request, ResultMatcher expected) throws Exception {
        return new JSONObject(app.mockMvc.perform(request.contextPath("/console").session(session)
                .accept(MediaType.APPLICATION_JSON)).andExpect(expected).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void userInfoNamesTheUserAndTheirAccounts() throws Exception {
        JSONObject info = json(get("/console/userInfo"), status().isOk());
        assertEquals("Dana Developer", info.getString("userName"));
        assertEquals(2, info.getJSONArray("accounts").length());
        assertEquals("Globex", info.getJSONArray("accounts").getJSONObject(1).getString("name"));
        // The last sign-on time is given in UTC, ending with the Z designator.
        assertTrue(info.getString("lastLoggedOnUTC").endsWith("Z"));
    }

    @Test
    public void sdksLinkEachPlatformsDownload() throws Exception {
        JSONObject links = json(get("/console/sdks"), status().isOk()).getJSONObject("_links");
        assertEquals("http://download.vendor.example/sdk/android", links.getJSONObject("android").getString("href"));
        assertEquals("http://download.vendor.example/sdk/windows", links.getJSONObject("windows").getString("href"));
    }

    @Test
    public void accountInfoGivesTheClaimsTokenAndTheAccountsProxy() throws Exception {
        JSONObject info = json(get("/console/accountInfo?account_guid=a1c0ffee-0000-4000-8000-000000000002"), status().isOk());
        // The call returns the token kept in the session as accounts_token and stores the
        // account's proxy in the session as proxy_config, which is read back below.
        assertEquals(session.getAttribute("accounts_token"), info.getString("authToken"));
        assertEquals(app.platform.origin + "/workspace/100000002/api/v1/ws/100000002", info.getString("workspaceUrl"));
        assertTrue(info.getBoolean("proxyFeatureEnabled") && info.getBoolean("proxyConfigured"));
        assertEquals("proxy.globex.test", ((Proxy) session.getAttribute("proxy_config")).getHost());
    }

    @Test
    public void pingKeepsTheAccountsSessionAlive() throws Exception {
        json(put("/console/ping"), status().isOk());
    }

    @Test
    public void logoutEndsTheSessionHereAndAtTheAccountsService() throws Exception {
        // The token must be read before logout, since the session is invalid afterwards.
        String token = ((Token) session.getAttribute("oauth_token")).getToken();
        json(post("/console/logout"), status().isOk());
        assertTrue(session.isInvalid());

        // Pinging the accounts service with the old token over real HTTP must give 401, which
        // shows the logout reached that service too.
        HttpPost ping = new HttpPost(app.platform.origin + "/accounts/ping");
        ping.addHeader("Authorization", token);
        CloseableHttpClient client = HttpClients.createDefault();
        assertEquals(401, client.execute(ping).getStatusLine().getStatusCode());
        client.close();
        // A fresh session is not signed in, so the console root redirects to the OAuth authorize
        // URL with a new request token.
        session = new MockHttpSession(app.servletContext);
        String next = app.mockMvc.perform(get("/console/").contextPath("/console").session(session)).andReturn()
                .getResponse().getRedirectedUrl();
        assertTrue(next, next.startsWith(app.platform.origin + "/accounts/oauth/authorize?oauth_token="));
    }

    @Test
    public void logoutAfterTheAccountsSessionEndedStillEndsTheConsoleSession() throws Exception {
        // Ends the accounts session first through single logout, outside the console.
        HttpPost signOutElsewhere = new HttpPost(app.platform.origin + "/accounts/logout?slo=true");
        signOutElsewhere.addHeader("Authorization", ((Token) session.getAttribute("oauth_token")).getToken());
        CloseableHttpClient client = HttpClients.createDefault();
        client.execute(signOutElsewhere).close();
        client.close();

        // The console's logout then answers 400 but still invalidates its own session.
        json(post("/console/logout"), status().isBadRequest());
        assertTrue(session.isInvalid());
    }

    @Test
    public void healthChecksReportTheConsoleAndThePlatform() throws Exception {
        JSONObject health = json(get("/console/health_check"), status().isOk());
        assertEquals("passed", health.getString("portal"));
        assertEquals("1.0", health.getString("version"));
        // health_check/all also reports the workspace and accounts services.
        JSONObject all = json(get("/console/health_check/all"), status().isOk());
        assertEquals("passed", all.getString("workspace"));
        assertEquals("passed", all.getString("accounts"));
    }
}

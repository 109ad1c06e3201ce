/*
 * Runs two failed sign-ins against the console test app, which the class rule holds and setUp
 * configures once before both tests. The first test posts the accounts sign-in form with a wrong
 * password through an HTTP client that does not follow redirects. The second test signs in, logs
 * out at the accounts service and marks the claims token as expired. Both then reopen /console/
 * with the same mock session through openConsole. They expect a fresh authorize redirect and no
 * accounts_token in the session.
 */
package com.wellato.mbaas.portal.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.wellato.mbaas.portal.ConsoleWebApp;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.scribe.model.Token;
import org.springframework.mock.web.MockHttpSession;

/** Sign-in failures: a wrong password, and an accounts service that no longer issues claims tokens for the user. */
public class SignInErrorsTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @BeforeClass
    public static void start() throws Exception {
        // Without setUp, /console/ forwards to the accounts config page instead of redirecting to
        // sign-in, as SignInTest shows.
        app.setUp();
    }

    /**
     * Answers where GET /console/ redirects to, using the caller's session so that OAuth state
     * carries from one request to the next.
     */
    private static String openConsole(MockHttpSession session) throws Exception {
        return app.mockMvc.perform(get("/console/").contextPath("/console").session(session)).andReturn()
                .getResponse().getRedirectedUrl();
    }

    @Test
    public void aWrongPasswordShowsTheFormAgainAndTheConsoleStillAsksForSignIn() throws Exception {
        MockHttpSession session = new MockHttpSession(app.servletContext);
        String authorize = openConsole(session);
        // Redirects are off so that the 401 page itself is read and not followed.
        CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build();
        JSONObject user = ConsoleWebApp.user().put("password", "wrong");
        // The request token is taken as everything after the first '=', so
        // ".../authorize?oauth_token=abc" gives "abc"; this relies on oauth_token being the first
        // query parameter.
        HttpResponse refused = browser.execute(ConsoleWebApp.signInForm(authorize, "oauth_token",
                authorize.substring(authorize.indexOf('=') + 1), user));
        // The body is read before the client is closed on the next line.
        String page = IOUtils.toString(refused.getEntity().getContent(), "UTF-8");
        browser.close();
        assertEquals(401, refused.getStatusLine().getStatusCode());
        assertTrue(page, page.contains("Wrong email or password") && page.contains("id=\"password\""));

        // The same session asks again and gets a new request token, so the authorize URL differs
        // from the first one.
        String again = openConsole(session);
        assertTrue(again, again.startsWith(app.platform.origin + "/accounts/oauth/authorize?oauth_token="));
        assertNotEquals(authorize, again);
        assertNull(session.getAttribute("accounts_token"));
    }

    @Test
    public void whenTheClaimsTokenIssuerRefusesTheUserIsSentBackToSignIn() throws Exception {
        MockHttpSession session = app.signIn();
        // the user signs out of the accounts service elsewhere, and the hour of the claims token passes
        HttpPost logout = new HttpPost(app.platform.origin + "/accounts/logout?slo=true");
        // The session's OAuth access token authorises the single-logout call.
        logout.addHeader("Authorization", ((Token) session.getAttribute("oauth_token")).getToken());
        CloseableHttpClient browser = HttpClients.createDefault();
        assertEquals(200, browser.execute(logout).getStatusLine().getStatusCode());
        browser.close();
        // An expiry time of now makes the stored claims token count as spent, so the next console
        // request goes back to the issuer, which refuses after the logout.
        session.setAttribute("token_expiry_time", System.currentTimeMillis());

        String again = openConsole(session);
        assertTrue(again, again.startsWith(app.platform.origin + "/accounts/oauth/authorize?oauth_token="));
        // The refused renewal leaves the session without an accounts_token.
        assertNull(session.getAttribute("accounts_token"));
    }
}

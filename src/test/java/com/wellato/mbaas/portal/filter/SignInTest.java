/*
 * Walks one fresh console from unconfigured to signed in, reusing a single mock session
 * throughout. Before setUp, /console/ forwards to the accounts config page. After setUp it
 * redirects to the accounts authorize URL. The test fetches and posts the sign-in form over real
 * HTTP, then feeds the callback back through MockMvc and follows the oauth_verifier redirect to
 * the apps view. It then switches accounts by account_guid. Last, it checks that a JSON request
 * with no session gets a 401 error body instead of a redirect.
 */
package com.wellato.mbaas.portal.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.wellato.mbaas.portal.ConsoleWebApp;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/** Opening the console on a new machine: the setup gate, the sign-in at the accounts service, the apps. */
public class SignInTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @Test
    public void aNewConsoleIsSetUpAndTheUserSignsInToTheApps() throws Exception {
        // The session is bound to the app's servlet context and carries the OAuth state through
        // every step below.
        MockHttpSession session = new MockHttpSession(app.servletContext);
        // The console has no accounts config yet, so it forwards to the page that sets one up.
        app.mockMvc.perform(get("/console/").contextPath("/console").session(session))
                .andExpect(forwardedUrl("/accounts/config/"));
        app.setUp();

        // the accounts config taken over, the console sends the browser to sign in
        String authorize = app.mockMvc.perform(get("/console/").contextPath("/console").session(session))
                .andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
        // The config that setUp took over shows as this system property, which holds the accounts
        // API base on the platform origin.
        assertEquals(app.platform.origin + "/accounts/api/v1_0/", System.getProperty("KONY_ACCOUNT_API_BASE_URL"));
        assertTrue(authorize, authorize.startsWith(app.platform.origin + "/accounts/oauth/authorize?oauth_token="));
        // Redirects are off so that the Location header of the sign-in response can be read.
        CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build();
        // The authorize URL serves the sign-in form, with its email and password fields.
        String form = IOUtils.toString(browser.execute(new HttpGet(authorize)).getEntity().getContent(), "UTF-8");
        assertTrue(form, form.contains("id=\"primary_email\"") && form.contains("id=\"password\""));
        // Same token extraction as the redirect above: the text after the first '='.
        HttpResponse signedIn = browser.execute(ConsoleWebApp.signInForm(authorize, "oauth_token",
                authorize.substring(authorize.indexOf('=') + 1), ConsoleWebApp.user()));
        // A good sign-in redirects back to /console/ with the oauth_token.
        String callback = signedIn.getFirstHeader("Location").getValue();
        assertTrue(callback, callback.startsWith(app.platform.origin + "/console/?oauth_token="));
        browser.close();

        // back at /console/, signed in, on the apps page of the user's last account
        String back = app.mockMvc.perform(get(callback).contextPath("/console").session(session))
                .andReturn().getResponse().getRedirectedUrl();
        // The console answers the callback with a redirect carrying oauth_verifier; following it
        // signs the session in and renders apps.
        assertTrue(back, back.startsWith("/console/?oauth_verifier="));
        app.mockMvc.perform(get(back).contextPath("/console").session(session)).andExpect(view().name("apps"));
        // These session attributes come from the user's info and the user's last account.
        assertEquals("Dana Developer", session.getAttribute("name"));
        assertEquals("Acme", session.getAttribute("account_name"));
        assertEquals(app.platform.origin + "/workspace/100000001/api/v1/ws/100000001", session.getAttribute("workspace_url"));

        // another account of the user's
        app.mockMvc.perform(get("/console/?account_guid=a1c0ffee-0000-4000-8000-000000000002").contextPath("/console")
                .session(session)).andExpect(view().name("apps"));
        // Switching by account_guid rewrites the account attributes, including the auth service
        // URL.
        assertEquals("Globex", session.getAttribute("account_name"));
        assertEquals(app.platform.origin + "/auth/100000002", session.getAttribute("authService_url"));

        // a JSON request without a session
        String error = app.mockMvc.perform(get("/console/userInfo").contextPath("/console").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isUnauthorized()).andReturn().getResponse().getContentAsString();
        // Without a session, an Accept of JSON gets 401 with error code 104 in the body instead of
        // a sign-in redirect.
        assertEquals(104, new JSONObject(error).getInt("code"));
    }
}

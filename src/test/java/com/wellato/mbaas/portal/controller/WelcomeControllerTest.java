/*
 * Checks that the welcome page is served to a request with no session, rendered by the welcome JSP
 * and sent with headers that forbid caching.
 */
package com.wellato.mbaas.portal.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.wellato.mbaas.portal.ConsoleWebApp;

public class WelcomeControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @BeforeClass
    public static void start() throws Exception {
        // Starts the web app without signing in, so the request below carries no session.
        app.setUp();
    }

    @Test
    public void welcomePageIsServedWithoutSignIn() throws Exception {
        app.mockMvc.perform(get("/console/welcome").contextPath("/console"))
                .andExpect(status().isOk())
                .andExpect(view().name("welcome"))
                .andExpect(forwardedUrl("/WEB-INF/views/welcome.jsp"))
                .andExpect(header().string("Cache-Control", "no-cache, no-store, must-revalidate"));
    }
}

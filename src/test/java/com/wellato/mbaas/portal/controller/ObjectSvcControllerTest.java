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
import org.springframework.mock.web.MockHttpSession;

/** Object service design at /projects/{app}/objectSvc. */
public class ObjectSvcControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
    }

    @Test
    public void aNewNameIsAcceptedAndAServicePublishedUnderTheOldNameCannotBeRenamed() throws Exception {
        assertTrue(validate("new_name=Orders").getBoolean("success"));

        AuthRegistry.register(session, "shop", AuthRegistry.DEVELOPMENT, new JSONArray()
                .put(AuthRegistry.service(app, "Orders", "ObjectService", AuthRegistry.DEVELOPMENT)));
        JSONObject renamed = validate("old_name=Orders&new_name=Purchases");
        assertFalse(renamed.getBoolean("success"));
        assertEquals("Service Orders cannot be renamed as it has been published to environment Development. To rename"
                + " make sure the service is not published to any environment.", renamed.getString("detailedMessage"));
    }

    private static JSONObject validate(String query) throws Exception {
        return new JSONObject(app.mockMvc.perform(get("/console/projects/shop/objectSvc/validate?" + query)
                .contextPath("/console").session(session)).andReturn().getResponse().getContentAsString())
                .getJSONObject("operationResultState");
    }
}

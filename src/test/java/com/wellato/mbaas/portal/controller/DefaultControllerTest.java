/*
 * Tests how the console reads an app's name from an uploaded export zip. Each test builds a
 * one-entry zip in memory and posts it as a multipart file. It then inspects the result state and
 * payload in the JSON envelope. A zip whose entry is app.json gives that JSON's name. A zip
 * without app.json is refused with a message naming the missing file.
 */
package com.wellato.mbaas.portal.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.wellato.mbaas.portal.ConsoleWebApp;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

public class DefaultControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * Signed in once for the class and shared by both tests.
     */
    private static MockHttpSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
    }

    @Test
    public void appNameIsReadFromTheUploadedExport() throws Exception {
        // The payload is the bare name string taken from app.json's "name" field, not a JSON
        // object.
        JSONObject result = upload(appZip("app.json", "{\"name\":\"OrdersApp\"}"));
        assertTrue(result.getJSONObject("operationResultState").getBoolean("success"));
        assertEquals("OrdersApp", result.getString("payload"));
    }

    @Test
    public void zipWithoutAnAppIsRefused() throws Exception {
        // The only entry is a service file, so the archive has no app.json.
        JSONObject state = upload(appZip("services/orders.xml", "<service/>")).getJSONObject("operationResultState");
        assertFalse(state.getBoolean("success"));
        // The detailed message is also the assertion's failure text, so a failing run shows what
        // the console said.
        assertTrue(state.getString("detailedMessage"), state.getString("detailedMessage").contains("no app.json"));
    }

    private JSONObject upload(MockMultipartFile zip) throws Exception {
        // Both outcomes, success and refusal, come back with HTTP 200; only operationResultState
        // tells them apart.
        return new JSONObject(app.mockMvc.perform(fileUpload("/console/getAppNameFromZip").file(zip)
                .contextPath("/console").session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Builds a zip holding exactly one entry with the given UTF-8 content and wraps it as the
     * multipart part named "appZip".
     */
    private static MockMultipartFile appZip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        zos.putNextEntry(new ZipEntry(entry));
        zos.write(content.getBytes("UTF-8"));
        // Closing the stream writes the zip's central directory; reading the bytes before this
        // would give an incomplete archive.
        zos.close();
        return new MockMultipartFile("appZip", "app.zip", "application/zip", bytes.toByteArray());
    }
}

/*
 * Tests app generation from a zip of service definitions. Each test builds the input zip in
 * memory, runs StudioAppGeneration.generateApp, and reads the output zip back into a map from
 * entry name to text. The full run checks that the service XML is copied, that each object in the
 * metadata gets a model JSON, and that appconfig.json carries the key, service URL and service
 * document. A models-only run leaves out appconfig.json, and a zip without the metadata entry must
 * fail.
 */
package com.wellato.appgeneration.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellato.appgeneration.exception.AppGenerationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;

public class StudioAppGenerationTest {

    /** The object service metadata as AppGenerationHelper writes it: service, then object, then table. */
    private static final String META = "sdk.APP_META={\"objectsvc_meta\":{\"OrdersSvc\":{"
            + "\"Order\":{\"name\":\"Order\",\"appId\":\"OrdersSvc\",\"columns\":[{\"name\":\"id\"}]},"
            + "\"Item\":{\"name\":\"Item\",\"appId\":\"OrdersSvc\"}}}}";

    @Test
    public void appIsGeneratedFromTheObjectServiceMetadata() throws Exception {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("AppKey", "key1");
        config.put("AppSecret", "secret1");
        config.put("IdentityServiceURL", "http://auth.test/appconfig");
        // With this flag false, the full app with its config file is expected.
        config.put("GenereteOnlyModels", "false");
        // An empty services map is enough for appconfig.json to embed a serviceDoc object that
        // still has services_meta.
        config.put("serviceDoc", "{\"services_meta\":{}}");
        Map<String, String> app = unzip(new StudioAppGeneration().generateApp(definitions(), config));

        assertEquals("<service/>", app.get("OrdersSvc/services/OrdersSvc.xml"));
        // Order.json takes its serviceName from the metadata's service key and keeps the object's
        // metadata, including its columns.
        JSONObject order = new JSONObject(app.get("models/OrdersSvc/Order.json"));
        assertEquals("OrdersSvc", order.getString("serviceName"));
        assertEquals("id", order.getJSONObject("metadata").getJSONArray("columns").getJSONObject(0).getString("name"));
        assertEquals("Item", new JSONObject(app.get("models/OrdersSvc/Item.json")).getString("objectName"));
        JSONObject appConfig = new JSONObject(app.get("appconfig.json"));
        assertEquals("key1", appConfig.getString("appKey"));
        assertEquals("http://auth.test/appconfig", appConfig.getString("serviceUrl"));
        assertTrue(appConfig.getJSONObject("serviceDoc").has("services_meta"));

        // models only: no app key, secret or config file
        HashMap<String, String> modelsOnly = new HashMap<String, String>();
        modelsOnly.put("GenereteOnlyModels", "true");
        app = unzip(new StudioAppGeneration().generateApp(definitions(), modelsOnly));
        assertTrue(app.containsKey("models/OrdersSvc/Order.json"));
        assertTrue(!app.containsKey("appconfig.json"));
    }

    @Test
    public void definitionsWithoutMetadataAreRefused() throws Exception {
        HashMap<String, String> modelsOnly = new HashMap<String, String>();
        modelsOnly.put("GenereteOnlyModels", "true");
        try {
            // This zip has service XML but no Metadata/objectSvcMeta.js entry, and the error
            // message must name that entry.
            new StudioAppGeneration().generateApp(zip("OrdersSvc/services/OrdersSvc.xml", "<service/>"), modelsOnly);
            fail();
        } catch (AppGenerationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Metadata/objectSvcMeta.js"));
        }
    }

    private static byte[] definitions() throws Exception {
        return zip("Metadata/objectSvcMeta.js", META, "OrdersSvc/services/OrdersSvc.xml", "<service/>");
    }

    /**
     * Takes entry names and contents in alternating pairs, writing contents as UTF-8; an odd count
     * throws on the last name.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zos.putNextEntry(new ZipEntry(namesAndContents[i]));
            zos.write(namesAndContents[i + 1].getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory, so toByteArray returns a complete archive
        // only after this call.
        zos.close();
        return bytes.toByteArray();
    }

    /**
     * A LinkedHashMap keeps the entries in archive order, and IOUtils reads each entry's text as
     * UTF-8 up to the end of that entry.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
            entries.put(entry.getName(), IOUtils.toString(zis, "UTF-8"));
        }
        return entries;
    }
}

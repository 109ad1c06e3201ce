/*
 * Runs the library's object-service helpers against a console that a class rule starts, after the
 * cloud is prepared once for the class. designTime makes a service linked to a new app, then
 * builds, inspects, renames and deletes its objects. runtime publishes such a service and writes
 * and reads its records at the runtime. Both use quote to add an object backed by an integration
 * operation from LibraryCaller.quotes, whose answer holds the service id at index 1 and the
 * operation id at index 2. records and same check each runtime answer.
 */
package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.ObjectServiceVerbEnum;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.test.helper.UserProviderData.ProviderType;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The test-automation library's object-service jobs through its own entry points, with the
 * settings of src/test/resources (cloud): their design in the workspace and the console, and their
 * records at the runtime of the environment they are published to.
 */
public class LibraryObjectServicesTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepareCloud(app);
        // A basic identity provider named userstore is made once; the runtime test names it for
        // every record call and for its token.
        IdentityUtil.createIdProvider("userstore", "{}", "basic", "v1");
    }

    /** The object Quote, imported into the object service from the operation of quotes, with its verb get; answers its id. */
    private static String quote(String serviceId, String[] quotes) throws Exception {
        HashMap<String, String> object = new HashMap<String, String>();
        object.put("objectName", "Quote");
        object.put("type", "integration");
        // quotes[1] is the integration service id and quotes[2] its operation id, both as
        // LibraryCaller.quotes answers them.
        object.put("serviceId", quotes[1]);
        object.put("operationId", quotes[2]);
        // The payload builder takes objects keyed by position, so the single object sits under key
        // 0.
        HashMap<Integer, HashMap<String, String>> objects = new HashMap<Integer, HashMap<String, String>>();
        objects.put(0, object);
        // The import answers metadata, and the id of the object named Quote is picked out of it.
        String quote = ObjectServiceUtils.getObjectId(ObjectServiceUtils.importMetadata(ObjectServiceUtils.getMetadataPayload(objects)
                .toString(), serviceId), "Quote");
        // A get verb is mapped onto the same integration operation, at the authenticatedappuser
        // level and with empty request and response mappers.
        ObjectServiceUtils.createVerb(serviceId, quote, ObjectServiceVerbEnum.get, ObjectServiceUtils.getSDOCustomVerbPayload(quotes[1],
                quotes[2], "authenticatedappuser", "<mapper/>", "<mapper/>"));
        return quote;
    }

    /** An object service designed as the library does: made and linked, objects imported and added with fields, verbs, mapping, relationships, renamed, deleted. */
    @Test
    public void designTime() throws Exception {
        MockHttpSession session = app.signIn();
        String appId = WorkSpaceUtils.createAPP();
        // appIdInWaas is a static shared by the library's helpers, so each test points it at its
        // own new app before any object-service call.
        RequestUtils.appIdInWaas = appId;
        // Only the service and operation ids in the answer are used by this test.
        String[] quotes = LibraryCaller.quotes(app, session, appId, "http://localhost:9");
        // The nanoTime suffix keeps the name apart from earlier runs, which matters because the
        // service is found again by name.
        String name = "Catalog" + System.nanoTime();
        ObjectServiceUtils.createService(name, ObjectServiceUtils.getServiceEndpoint(name), appId);
        String serviceId = ObjectServiceUtils.getServiceIdByName(name);
        assertEquals(name, ObjectServiceUtils.fetchService(serviceId).getString("name"));
        String quote = quote(serviceId, quotes);
        // The stored get verb must name, under operationConfig.backendMeta, the operation id it
        // was created with.
        assertEquals(quotes[2], new JSONObject(ObjectServiceUtils.getVerbPayload(serviceId, quote, ObjectServiceVerbEnum.get))
                .getJSONObject("operationConfig").getJSONObject("backendMeta").getString("operationId"));
        // <mapper/> is a well-formed empty mapper and must be reported valid, while the unclosed
        // <mapper> below must be reported invalid.
        assertTrue(new JSONObject(ObjectServiceUtils.validateMapping(serviceId, quote, ObjectServiceVerbEnum.get, "<mapper/>")).getBoolean("valid"));
        assertFalse(new JSONObject(ObjectServiceUtils.validateMapping(serviceId, quote, ObjectServiceVerbEnum.get, "<mapper>")).getBoolean("valid"));
        String product = ObjectServiceUtils.addObjectToService(serviceId, "[{name: Product}]");
        // sku becomes the primary key of Product, and the relationship named quotes then ties
        // Product to Quote.
        ObjectServiceUtils.addObjectFields(serviceId, product, new JSONArray("[{name: sku, primarykey: true}]"));
        ObjectServiceUtils.createRelationship(serviceId, "{name: quotes, relatedObject: Quote}", product);
        JSONObject info = new JSONObject(ObjectServiceUtils.getObjectInfo(serviceId, product));
        // Product has exactly one field and one relationship at this point, so the first entry of
        // each is the one checked.
        assertEquals("sku quotes", info.getJSONArray("fields").getJSONObject(0).getString("name") + " "
                + info.getJSONArray("relationships").getJSONObject(0).getString("name"));
        // The rename sends the whole object info back with only its name changed to Item.
        ObjectServiceUtils.renameObject(serviceId, info.put("name", "Item").toString(), product);
        assertEquals("Item", new JSONObject(ObjectServiceUtils.getObjectInfo(serviceId, product)).getString("name"));
        // Deletion goes by the current name, Item, not by the id; reading the id afterwards must
        // throw TestException.
        ObjectServiceUtils.deleteObjectFromService(serviceId, "[\"Item\"]");
        try {
            ObjectServiceUtils.getObjectInfo(serviceId, product);
            fail("a deleted object is there");
        } catch (TestException e) {
            // gone
        }
        // Deleting and unlinking answers HTTP 200; after that the lookup by name finds nothing and
        // gives null.
        assertEquals(200, ObjectServiceUtils.deleteServiceAndUnlink(appId, serviceId));
        assertNull(ObjectServiceUtils.getServiceIdByName(name));
    }

    /**
     * The records of a published object service at the environment's runtime: an object kept there
     * (create, fetch, update, partial update, delete, with the library's token or one it is given),
     * an object made from an integration operation that answers from its back end, and their metadata.
     */
    @Test
    public void runtime() throws Exception {
        // A local HTTP back end answers the quotes operation; the finally block stops it whatever
        // the test's outcome.
        HttpServer backEnd = LibraryCaller.quotesBackEnd();
        try {
            MockHttpSession session = app.signIn();
            String appId = WorkSpaceUtils.createAPP();
            RequestUtils.appIdInWaas = appId;
            // The operation's back end is the local server, at the port it was bound to.
            String[] quotes = LibraryCaller.quotes(app, session, appId, "http://localhost:" + backEnd.getAddress().getPort());
            String name = "Shop" + System.nanoTime();
            ObjectServiceUtils.createService(name, ObjectServiceUtils.getServiceEndpoint(name), appId);
            String serviceId = ObjectServiceUtils.getServiceIdByName(name);
            quote(serviceId, quotes);
            // Product keeps its records at the runtime itself, with sku as primary key, while only
            // Quote is backed by the integration operation.
            String product = ObjectServiceUtils.addObjectToService(serviceId, "[{name: Product, fields: [{name: sku, primarykey: true}, {name: name}]}]");
            for (ObjectServiceVerbEnum verb : new ObjectServiceVerbEnum[] { ObjectServiceVerbEnum.get, ObjectServiceVerbEnum.create,
                    ObjectServiceVerbEnum.update, ObjectServiceVerbEnum.partialupdate, ObjectServiceVerbEnum.delete }) {
                ObjectServiceUtils.createVerb(serviceId, product, verb, "{}");
            }
            // UseMockMvc is set only around the publish and removed in finally, so the record
            // calls after it run without it.
            EnvConfigMgr.props.setProperty("UseMockMvc", "true");
            try {
                PublishUtils.publishApp(appId, session, app.mockMvc, 3, "acme-dev", AuthRegistry.DEVELOPMENT, app.servletContext);
            } finally {
                EnvConfigMgr.props.remove("UseMockMvc");
            }
            ProviderType userstore = ProviderType.userstore;
            // Creating A1 answers the created record, which must equal the input: sku A1, name
            // Pen.
            same("[{sku: A1, name: Pen}]", records(ObjectServiceUtils.createRecord(appId, "userstore", name, "Product",
                    "{sku: A1, name: Pen}", userstore)));
            ObjectServiceUtils.createRecord(appId, "userstore", name, "Product", "{sku: B2, name: Ink}", userstore);
            // After the update A1's name is Pencil; B2 keeps Ink.
            ObjectServiceUtils.updateRecord(appId, "userstore", name, "Product", "{sku: A1, name: Pencil}", userstore);
            // A token is fetched once for the app and provider, so the two token calls below pass
            // null where the other calls name userstore.
            String token = AuthUtil.doGetKonyAuthTokenByAppId(appId, "userstore", userstore);
            // The partial update adds color to B2 and leaves its name, so the fetch after it must
            // answer sku B2, name Ink and color blue.
            ObjectServiceUtils.partialupdateRecordToken(appId, null, name, "Product", "{sku: B2, color: blue}", token, null);
            same("[{sku: B2, name: Ink, color: blue}]", records(ObjectServiceUtils.fetchRecordToken(appId,
                    null, name, "Product", "?$filter=sku%20eq%20'B2'", token, null)));
            ObjectServiceUtils.deleteRecord(appId, "userstore", name, "Product", "?$filter=sku%20eq%20B2", userstore);
            // With B2 deleted, a fetch with no filter must answer A1 alone, with its updated name
            // Pencil.
            same("[{sku: A1, name: Pencil}]", records(ObjectServiceUtils.fetchRecord(appId, "userstore", name,
                    "Product", null, userstore)));
            // Called at the PUBLIC security level, the get must be refused with HTTP 401.
            assertEquals(401, ObjectServiceUtils.invokeObjectServiceRuntime(appId, name, "Product", "userstore", ObjectServiceVerbEnum.get,
                    null, SecurityLevel.PUBLIC.toString(), null, null, null, userstore).getStatusLine().getStatusCode());
            // Quote records come from the local back end through the integration operation: the
            // one for symbol WLT, with price 12.5 as a string.
            same("[{price: '12.5', symbol: WLT}]", records(ObjectServiceUtils.fetchRecord(appId, "userstore", name,
                    "Quote", "?$filter=symbol%20eq%20WLT", userstore)));
            // The object's metadata must list Product as its first table.
            assertEquals("Product", ObjectServiceUtils.fetchMetadata(appId, "userstore", userstore, name, "Product").getJSONObject("Metadata")
                    .getJSONArray("tables").getJSONObject(0).getString("name"));
        } finally {
            // stop(0) closes the back end at once, without waiting for open exchanges.
            backEnd.stop(0);
        }
    }

    /** The records of a runtime answer. */
    private static JSONArray records(HttpResponse response) throws Exception {
        // The body is read before the status check, so a failing status shows the body as the
        // assertion message.
        String body = EntityUtils.toString(response.getEntity());
        assertEquals(body, 200, response.getStatusLine().getStatusCode());
        return new JSONObject(body).getJSONArray("records");
    }

    private static void same(String expected, JSONArray records) {
        // JSONArray.similar compares the arrays element by element, and objects regardless of key
        // order; the actual records are the failure message.
        assertTrue(records.toString(), new JSONArray(expected).similar(records));
    }
}

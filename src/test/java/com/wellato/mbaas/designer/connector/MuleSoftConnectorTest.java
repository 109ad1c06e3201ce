/*
 * Tests MuleSoftConnector with two metadata sources. The first is a RAML document passed as bytes,
 * which is read with no sign-in. The second is an Anypoint server that AnypointStandIn serves,
 * whose address reaches MuleDataAdapter through the system property mule.anypoint.url. The same
 * RAML text is the one API version that server holds, so both sources yield the same resources.
 * One test checks that another thread's connector leaves this thread's AsyncClientFactory client
 * open and keeps its session proxy.
 */
package com.wellato.mbaas.designer.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ning.http.client.uri.Uri;
import com.wellato.adapter.async.AsyncClient;
import com.wellato.adapter.async.AsyncClientFactory;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.mule.adapter.MuleDataAdapter;
import com.wellato.mule.metadata.model.MuleEntityMetadata;
import com.wellato.standin.AnypointStandIn;
import com.wellato.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;

public class MuleSoftConnectorTest {

    /**
     * One resource, /users, with GET and POST. GET has the query parameter page, the header
     * X-Tenant and a 200 answer that is a JSON array of id and name. POST has a JSON Schema body
     * whose born field has format date. A child, /{id}, has DELETE, and baseUri carries {version},
     * which v1 fills.
     */
    private static final String RAML = "#%RAML 1.0\ntitle: Users\nversion: v1\nbaseUri: http://users.test/api/{version}\n"
            + "/users:\n  get:\n    queryParameters:\n      page:\n        type: integer\n        default: 1\n"
            + "    headers:\n      X-Tenant:\n        default: t1\n"
            + "    responses:\n      200:\n        body:\n          application/json:\n            type: array\n"
            + "            items:\n              properties:\n                id: integer\n                name: string\n"
            + "  post:\n    body:\n      application/json:\n        schema: |\n"
            + "          {\"type\": \"object\", \"properties\": {\"born\": {\"type\": \"string\", \"format\": \"date\"}}}\n"
            + "  /{id}:\n    delete:\n";

    /**
     * System properties outlive a test, and MuleDataAdapter reads the address on every request, so
     * clearing it keeps one test's server address out of the next test; with it unset, anypointUrl
     * throws.
     */
    @After
    public void clearAnypointAddress() {
        System.clearProperty(MuleDataAdapter.ANYPOINT_URL);
    }

    @Test
    public void readsResourcesOperationsAndFieldsFromARAMLFile() throws Exception {
        // An empty credential map with RAML bytes selects the file source; group and version are
        // both passed as Default for it.
        MuleSoftConnector connector = new MuleSoftConnector(new HashMap<String, String>(), RAML.getBytes(StandardCharsets.UTF_8), false);

        JSONArray resources = connector.fetchAPIResources("Default", "Default").getJSONArray(MuleSoftConnector.RESOURCES);
        // A child resource is listed by its full path, /users/{id}, after its parent.
        assertEquals("/users /users/{id}", resources.getJSONObject(0).getString("name") + " " + resources.getJSONObject(1).getString("name"));
        // POST comes ahead of GET, not in the order the RAML lists the methods.
        assertEquals("[\"POST\",\"GET\"]", connector.fetchOperations("Default", "Default", "/users")
                .getJSONArray("supportedMethods").toString());
        MuleEntityMetadata users = connector.fetchEntityByGroupVersionAndResource("Default", "Default", "/users");
        // The URL is baseUri with {version} replaced by v1, followed by the resource path.
        assertEquals("http://users.test/api/v1/users", users.getUrl());
        // Readable fields keep the RAML order: id at 0, whose integer type maps to INT, and name
        // at 1.
        assertEquals("name", users.getReadableFields().get(1).getName());
        assertEquals(FieldType.INT, users.getReadableFields().get(0).getType());
        // Creatable fields come from the POST schema, where a string with format date maps to
        // DATE.
        assertEquals(FieldType.DATE, users.getCreatableFields().get(0).getType());
        // The query parameter keeps its name, its RAML type as INT and its default 1.
        assertEquals("page INT 1", users.getQueryParameters().get(0).getName() + " " + users.getQueryParameters().get(0).getType()
                + " " + users.getQueryParameters().get(0).getDefaultValue());
        assertEquals("X-Tenant", users.getReadableHeaders().get(0).getName());
        // The GET schema is the 200 answer's type, an array.
        assertEquals("array", ((JSONObject) users.getSchema("get")).getString("type"));
    }

    /** A user's connector with the session's proxy, then another user's connector without one on another request. */
    @Test
    public void anotherUsersConnectorLeavesThisUsersClientAndProxyAlone() throws Exception {
        // Binds a request with a session proxy to this thread only, so the executor thread below
        // sees no request and stands for the other user.
        SAPSkyConnectorTest.bindRequestWithSessionProxy();
        try {
            new MuleSoftConnector(new HashMap<String, String>(), RAML.getBytes(StandardCharsets.UTF_8), true);
            // Kept so the test can check afterwards that the other thread's connector neither
            // closed nor replaced it.
            AsyncClient client = AsyncClientFactory.getAsyncClient();
            // get() waits for the other thread's connector and rethrows its failure, so the
            // asserts run only after it is built.
            Executors.newSingleThreadExecutor().submit(() -> new MuleSoftConnector(new HashMap<String, String>(),
                    RAML.getBytes(StandardCharsets.UTF_8), false)).get();

            assertFalse(client.isClosed());
            // This thread's client still selects the session's proxy host.
            assertEquals("proxy.example.com", AsyncClientFactory.getAsyncClient().getConfig().getProxyServerSelector()
                    .select(Uri.create("http://users.test/")).getHost());
        } finally {
            // Unbinds the request so later tests on this thread run without a session proxy.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    public void listsAnypointAPIsVersionsAndResources() throws Exception {
        // Try-with-resources stops the server when the test ends, also when an assertion fails.
        try (StandInServer anypoint = anypoint().start()) {
            System.setProperty(MuleDataAdapter.ANYPOINT_URL, anypoint.getUrl());
            // Null RAML bytes make the connector use Anypoint with the UserName and Password
            // entries.
            MuleSoftConnector connector = new MuleSoftConnector(credentials("secret"), null, false);

            assertEquals("Users", connector.fetchAPIGroups().getJSONArray(MuleSoftConnector.GROUPS).getJSONObject(0).getString("name"));
            assertEquals("v1", connector.fetchAPIVersions("Users").getJSONArray(MuleSoftConnector.VERSIONS).getJSONObject(0).getString("name"));
            // The version's RAML yields the same two resources as the file test.
            assertEquals(2, connector.fetchAPIResources("Users", "v1").getJSONArray(MuleSoftConnector.RESOURCES).length());
            assertEquals("[\"DELETE\"]", connector.fetchOperations("Users", "v1", "/users/{id}").getJSONArray("supportedMethods").toString());
        }
    }

    @Test
    public void reportsAWrongAnypointPassword() throws Exception {
        try (StandInServer anypoint = anypoint().start()) {
            System.setProperty(MuleDataAdapter.ANYPOINT_URL, anypoint.getUrl());
            // fail() throws AssertionError, which the catch below does not take, so a sign-in that
            // succeeds fails the test.
            new MuleSoftConnector(credentials("wrong"), null, false).authenticate(false);
            fail();
        } catch (DataAdapterException e) {
            assertEquals("401", e.getErrorCode());
            // The text follows MuleDataAdapter.send: the status, the status text, then the body
            // the server returned.
            assertEquals("Anypoint answered 401 Unauthorized: {\"message\":\"Invalid username or password\"}", e.getMessage());
        }
    }

    private static AnypointStandIn anypoint() {
        // One API with id 7, named Users, whose one version v1 (id 70) holds the RAML above; the
        // server is given the user and password it expects.
        return new AnypointStandIn("ann", "secret", new JSONArray().put(new JSONObject().put("id", 7).put("name", "Users")
                .put("versions", new JSONArray().put(new JSONObject().put("id", 70).put("name", "v1").put("raml", RAML)))));
    }

    private static HashMap<String, String> credentials(String password) {
        // Only the password differs between the tests that sign in.
        HashMap<String, String> credentials = new HashMap<String, String>();
        credentials.put("UserName", "ann");
        credentials.put("Password", password);
        return credentials;
    }
}

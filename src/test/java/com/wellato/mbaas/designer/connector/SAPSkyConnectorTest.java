/*
 * Tests SAPSkyConnector against a gateway that SAPGatewayStandIn serves. The gateway holds a
 * metadata tree of libraries, data objects and business objects, and the connector signs in with
 * credentials named after a header prefix. Each test starts its own server, and settings() splits
 * that server's URL into the connector's scheme, host and port entries.
 * bindRequestWithSessionProxy puts a proxy on the calling thread's request; the proxy test here
 * uses it, and so does the one in MuleSoftConnectorTest.
 */
package com.wellato.mbaas.designer.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ning.http.client.uri.Uri;
import com.wellato.adapter.async.AsyncClient;
import com.wellato.adapter.async.AsyncClientFactory;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.standin.SAPGatewayStandIn;
import com.wellato.standin.StandInServer;

import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SAPSkyConnectorTest {

    /**
     * The org.json parser accepts the single quotes. Library Sales holds data object Orders, with
     * two business objects. Order has all four permissions, key id, the change-tracking field
     * changed, and a one-to-many link to Item from id to orderId. Item is readable only.
     */
    private static final String METADATA = "{'Libraries': [{'name': 'Sales', 'DataObjects': [{'name': 'Orders', 'BusinessObjects': ["
            + " {'name': 'Order', 'permissions': {'creatable': true, 'readable': true, 'updatable': true, 'deletable': true},"
            + "  'fields': [{'name': 'id', 'type': 'INT', 'length': 10, 'primaryKey': true}, {'name': 'changed', 'type': 'DATETIME'}],"
            + "  'lastModifiedField': {'name': 'changed', 'format': 'yyyyMMddHHmmss'},"
            + "  'relationships': [{'relatedObject': 'Item', 'type': 'ONE_TO_MANY', 'keys': [{'field': 'id', 'relatedField': 'orderId'}]}]},"
            + " {'name': 'Item', 'permissions': {'readable': true}, 'fields': [{'name': 'orderId', 'type': 'INT'}, {'name': 'sku', 'unique': true}]}]}]}]}";

    @Test
    public void readsLibrariesDataObjectsAndBusinessObjects() throws Exception {
        try (StandInServer gateway = gateway().start()) {
            SAPSkyConnector connector = new SAPSkyConnector(settings(gateway, "secret"), false);

            // The connection test succeeds before any metadata is read.
            assertTrue(connector.testConnection());
            // Sales is the second library the connector lists, at index 1.
            assertEquals("Sales", connector.fetchLibraries().getJSONArray(SAPSkyConnector.LIBRARIES).getJSONObject(1).getString("name"));
            assertEquals("Orders", connector.fetchDataObjects("Sales").getJSONArray(SAPSkyConnector.DATA_OBJECTS).getJSONObject(0).getString("name"));
            JSONObject operations = connector.fetchOperations("Sales", "Orders");
            // Order grants every permission, and all five methods come back in this order.
            assertEquals("[\"POST\",\"PUT\",\"PATCH\",\"DELETE\",\"GET\"]", operations.getJSONArray("supportedMethods").toString());
            // DOB_META carries the business object as XML, starting with its key field.
            assertTrue(operations.getString(SAPSkyConnector.DOB_META).startsWith("<BusinessObject name=\"Order\"><Field name=\"id\" type=\"INT\""));

            // The caller's own names for the business objects, SalesOrder and SalesItem, each tied
            // to its source entity; the definitions come back under these names.
            JSONArray dataObjects = new JSONArray("[{'name': 'Orders', 'businessObjects': [{'name': 'SalesOrder', 'sourceEntityName': 'Order'},"
                    + " {'name': 'SalesItem', 'sourceEntityName': 'Item'}]}]");
            JSONArray objects = connector.fetchObjectDefinitions("Sales", dataObjects, "ep1").getJSONArray("objects");
            // The test does not rely on the order of the objects, so it picks SalesOrder by name.
            JSONObject order = "SalesOrder".equals(objects.getJSONObject(0).getString("name")) ? objects.getJSONObject(0) : objects.getJSONObject(1);
            assertTrue(order.getJSONArray("fields").getJSONObject(0).getBoolean("primarykey"));
            // The relationship name joins the caller's names of both ends with an underscore, and
            // ONE_TO_MANY comes back as OneToMany.
            assertEquals("SalesOrder_SalesItem OneToMany", order.getJSONArray("relationships").getJSONObject(0).getString("name") + " "
                    + order.getJSONArray("relationships").getJSONObject(0).getString("relationshipType"));

            JSONObject item = connector.fetchBussinessObjectMeta("Sales", "Orders", "Order");
            // Order names a lastModifiedField, and its meta reports a track field along with its
            // key id.
            assertEquals("[\"id\"] true", item.getJSONArray("primaryKeys") + " " + item.getBoolean("isTrackFieldPresent"));
        }
    }

    @Test
    public void reportsAWrongPassword() throws Exception {
        try (StandInServer gateway = gateway().start()) {
            // fail() throws AssertionError, which the catch does not take, so an accepted sign-in
            // fails the test.
            new SAPSkyConnector(settings(gateway, "wrong"), false).authenticate();
            fail();
        } catch (DataAdapterException e) {
            assertEquals("401", e.getErrorCode());
            // SkyDataAdapter.send puts the gateway's body after its status, so the gateway's logon
            // message appears inside the text. The message also serves as the assertion's failure
            // text.
            assertTrue(e.getMessage(), e.getMessage().contains("Logon failed: wrong user, password or caller id"));
        }
    }

    /** A user's connector with the session's proxy, then another user's connector without one on another request. */
    @Test
    public void anotherUsersConnectorLeavesThisUsersClientAndProxyAlone() throws Exception {
        bindRequestWithSessionProxy();
        try (StandInServer gateway = gateway().start()) {
            // This thread's connector, built while the session proxy is bound.
            new SAPSkyConnector(settings(gateway, "secret"), true);
            AsyncClient client = AsyncClientFactory.getAsyncClient();
            // Runs on a new thread with no bound request and its own AsyncClientFactory client, so
            // it stands for another user's call.
            Executors.newSingleThreadExecutor().submit(() -> new SAPSkyConnector(settings(gateway, "secret"), false)).get();

            // The first client is still open and still selects the session's proxy host for the
            // gateway's URL.
            assertFalse(client.isClosed());
            assertEquals("proxy.example.com", AsyncClientFactory.getAsyncClient().getConfig().getProxyServerSelector()
                    .select(Uri.create(gateway.getUrl())).getHost());
        } finally {
            // Runs after the server is closed and unbinds the request, so the session proxy does
            // not reach other tests on this thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /** Binds a request to this thread whose session holds the proxy proxy.example.com:3128, as an account's proxy settings put it there. */
    static void bindRequestWithSessionProxy() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        Proxy proxy = new Proxy();
        proxy.setProxyDetailsAvailable(true);
        proxy.setHost("proxy.example.com");
        proxy.setPort(3128);
        // The proxy goes into the session under the attribute proxy_config.
        request.getSession().setAttribute("proxy_config", proxy);
        // By default RequestContextHolder binds to the current thread only, and threads started
        // later do not inherit it, so only this thread's calls see the session.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    private static SAPGatewayStandIn gateway() {
        // A gateway with header prefix X-SAP, a user, a password, a caller id and the metadata
        // above.
        return new SAPGatewayStandIn("X-SAP", "ann", "secret", "console", new JSONObject(METADATA));
    }

    private static HashMap<String, String> settings(StandInServer gateway, String password) {
        // java.net.URI supplies the parts; getPort gives -1 when the URL has no explicit port.
        URI address = URI.create(gateway.getUrl());
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("Scheme", address.getScheme());
        settings.put("Gatewayaddress", address.getHost());
        settings.put("Port", String.valueOf(address.getPort()));
        // This must match the gateway's prefix, because SkyDataAdapter sends the credential
        // headers, and reads the session key header, under names built from it.
        settings.put("HeaderPrefix", "X-SAP");
        settings.put("UserName", "ann");
        // Only the password differs between the tests.
        settings.put("Password", password);
        settings.put("CallerId", "console");
        return settings;
    }
}

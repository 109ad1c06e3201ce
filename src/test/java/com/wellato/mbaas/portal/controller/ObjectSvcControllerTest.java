/*
 * Tests the console's object service design endpoints against a business-object gateway server
 * that is started once for the whole class. start signs in, creates the app Shop and starts the
 * gateway with one library, Sales. Sales holds the data object Orders and its business object
 * Order, which is creatable and readable and has the fields id (INT, primary key) and total
 * (DOUBLE). Each test builds its own object service through objectService, which points an
 * endpoint at the gateway and links the service to the app. importOrders then brings Order in as
 * SalesOrder. Because every test adds services to the one shared app, each test uses a different
 * service name.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;
import com.wellato.standin.SAPGatewayStandIn;
import com.wellato.standin.StandInServer;

import java.net.URI;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Object service design at /projects/{app}/objectSvc, on object services of an SAP gateway's business objects. */
public class ObjectSvcControllerTest {

    /**
     * Shared by every test: its mockMvc serves all requests, and signIn supplies the session the
     * workspace calls and perform both use.
     */
    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    /**
     * These fields are set once in start and read by all tests; appId names the single app that
     * all services are linked into.
     */
    private static MockHttpSession session;
    private static WorkspaceCalls workspace;
    private static StandInServer gateway;
    private static String appId;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        workspace = new WorkspaceCalls(session);
        // multipart answers the created app as JSON, and its id is kept for every later path.
        appId = workspace.multipart("POST", "apps", "name", "Shop").getString("id");
        // The header prefix, user, password and caller id given here must match the values
        // objectService writes into the endpoint config, or the console could not reach the
        // gateway with them.
        gateway = new SAPGatewayStandIn("X-SAP", "ann", "secret", "console", new JSONObject("{Libraries: [{name: Sales,"
                + " DataObjects: [{name: Orders, BusinessObjects: [{name: Order, permissions: {creatable: true, readable: true},"
                + " fields: [{name: id, type: INT, primaryKey: true}, {name: total, type: DOUBLE}]}]}]}]}")).start();
    }

    @AfterClass
    public static void stop() {
        // Runs after all tests, so the gateway serves every test of the class.
        gateway.close();
    }

    /** An object service of the app, whose endpoint is the gateway; answers it with its endpoint's id. */
    private static JSONObject objectService(String name) throws Exception {
        // The URL is parsed because the endpoint config takes host and port as separate fields,
        // with the port as a string.
        URI address = URI.create(gateway.getUrl());
        JSONObject endpoint = new JSONObject().put("name", name + "Gateway").put("type", "sky").put("url", gateway.getUrl())
                .put("config", new JSONObject().put("Scheme", "http").put("Gatewayaddress", address.getHost())
                        .put("Port", String.valueOf(address.getPort())).put("HeaderPrefix", "X-SAP").put("UserName", "ann")
                        .put("Password", "secret").put("CallerId", "console"));
        // The endpoint travels as a JSON string in the objectServiceInfo part; the answer carries
        // the service id and an endpoints array.
        JSONObject service = workspace.multipart("POST", "objectsvcs", "name", name, "objectServiceInfo", endpoint.toString());
        // Links the new service to the app with integration=false and an empty body, so the design
        // paths under the app can reach it.
        workspace.send("POST", "apps/" + appId + "/service/" + service.getString("id") + "?integration=false", null);
        // put changes the endpoint and the service in place: the first endpoint's id is copied
        // onto the endpoint, and the endpoint is stored under "endpoint" so importOrders and the
        // verb test can send it back.
        return service.put("endpoint", endpoint.put("id", service.getJSONArray("endpoints").getJSONObject(0).getString("id")));
    }

    /** The console's import of the gateway's Order business object as the object SalesOrder. */
    private static JSONObject importOrders(JSONObject service) throws Exception {
        // sourceEntityName maps the gateway's Order onto the object name SalesOrder inside the
        // data object Orders of library Sales.
        JSONObject metadata = new JSONObject().put("requireObject", "objects").put("libraryName", "Sales")
                .put("endpointId", service.getJSONObject("endpoint").getString("id")).put("dataObjects", new JSONArray(
                        "[{name: Orders, businessObjects: [{name: SalesOrder, sourceEntityName: Order}]}]"));
        // The answer's payload field is itself a JSON string, so callers parse it a second time.
        return call(post(objectSvc(service) + "/import").content(new JSONObject().put("endpoint", service.getJSONObject("endpoint"))
                .put("metadata", metadata).toString()));
    }

    private static String objectSvc(JSONObject service) {
        // The path begins with /console because perform sets that as the context path, and MockMvc
        // needs the request URI to start with it.
        return "/console/projects/" + appId + "/objectSvc/" + service.getString("id");
    }

    private static JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return new JSONObject(perform(request).getContentAsString());
    }

    private static MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
        // Every request carries the signed-in session and a JSON content type, which the
        // controller needs to read the bodies as JSON.
        return app.mockMvc.perform(request.contextPath("/console").session(session).contentType(MediaType.APPLICATION_JSON))
                .andReturn().getResponse();
    }

    @Test
    public void businessObjectsAreImportedWithTheirVerbsOnceEach() throws Exception {
        JSONObject service = objectService("Sales");
        // The first entry of content is the imported object.
        JSONObject imported = new JSONObject(importOrders(service).getString("payload")).getJSONArray("content").getJSONObject(0);
        assertEquals("SalesOrder", imported.getString("name"));
        // The verb names are sorted through a TreeSet so the check does not depend on key order;
        // one verb each, create and get, is expected for Order.
        assertEquals("[\"create\",\"get\"]", new JSONArray(new TreeSet<String>(imported.getJSONObject("verbs").keySet())).toString());

        // A second import of the same object into the same service gives a partial message and
        // does not add SalesOrder again.
        JSONObject again = new JSONObject(importOrders(service).getString("payload"));
        assertEquals("Object(s) - [SalesOrder] which are already part of this Object Service are not imported again",
                again.getString("partial_msg"));
    }

    @Test
    public void aVerbIsCreatedFromABusinessObjectsOperation() throws Exception {
        JSONObject service = objectService("Purchases");
        importOrders(service);
        // objectVerbDefinition binds a verb of SalesOrder to the gateway operation get of Order,
        // with a security level for authenticated app users.
        JSONObject metadata = new JSONObject().put("requireObject", "objectVerbDefinition").put("objectName", "SalesOrder")
                .put("libraryName", "Sales").put("dataObjectName", "Orders").put("businessObjectName", "Order")
                .put("businessObjectVerbName", "get").put("verbSecurityLevel", "authenticatedAppUser");
        // The verb's own name, recent, comes from the path, not from the metadata.
        JSONObject verb = new JSONObject(call(post(objectSvc(service) + "/objects/SalesOrder/verbs/recent")
                .content(new JSONObject().put("endpoint", service.getJSONObject("endpoint")).put("metadata", metadata).toString()))
                .getString("payload"));
        assertEquals("recent", verb.getString("name"));
        assertEquals("Order", verb.getJSONObject("operationConfig").getJSONObject("backendMeta").getString("businessObjectName"));
        // The service definition is fetched as bytes and decoded as UTF-8; the new verb must show
        // up in it as the element recent.
        assertTrue(new String(workspace.send("GET", "objectsvcs/" + service.getString("id") + "/servicedefn/content", null), "UTF-8")
                .contains("<recent>"));
    }

    @Test
    public void aVerbIsTestedOnAnEnvironmentsRuntimeWhichRefusesAVerbTheObjectLacks() throws Exception {
        JSONObject service = objectService("Orders");
        importOrders(service);
        // The test runs against the development environment's server under the platform origin;
        // headers are given as id/value pairs.
        JSONObject test = new JSONObject().put("testServiceURL", app.platform.origin + "/env/" + AuthRegistry.DEVELOPMENT + "/server")
                .put("testOperationName", "create").put("testObjectId", "SalesOrder").put("testPayLoad", "{\"total\":12.5}")
                .put("testQueryParams", "").put("testHeaders", new JSONArray("[{id: X-Trace, value: '1'}]"));

        JSONObject created = new JSONObject(call(post(objectSvc(service) + "/objects/SalesOrder/verbs/create/test")
                .content(test.toString())).getString("payload"));
        // The created record echoes the test payload.
        assertEquals("[{\"total\":12.5}]", created.getJSONArray("records").toString());

        // put changes test in place, so the URL checked in the message below is the same one that
        // was used.
        MockHttpServletResponse refused = perform(post(objectSvc(service) + "/objects/SalesOrder/verbs/approve/test")
                .content(test.put("testOperationName", "approve").toString()));
        // SalesOrder has no approve verb, and the runtime's 404 is passed on as the response
        // status.
        assertEquals(404, refused.getStatus());
        assertEquals("Failed to test object for verb [approve]. POST to " + test.getString("testServiceURL") + " failed with 404",
                new JSONObject(refused.getContentAsString()).getJSONObject("operationResultState").getString("detailedMessage"));
    }

    @Test
    public void anIdentityServiceTheEndpointNamesMustBeLinkedToTheApp() throws Exception {
        // This endpoint names the identity provider corpLogin of type basic; nothing at its URL is
        // called by validateReferences here.
        JSONObject endpoint = new JSONObject("{name: Tickets, type: JSON, url: 'http://localhost:9/tickets',"
                + " config: {identityProvider: corpLogin, identityProviderType: basic}}");
        // The service is created but not linked to the app with a service call.
        String id = workspace.multipart("POST", "objectsvcs", "name", "Tickets", "objectServiceInfo", endpoint.toString()).getString("id");
        String validate = "/console/projects/" + appId + "/objectSvc/" + id + "/validateReferences?service_name=Tickets";
        JSONObject unlinked = call(get(validate)).getJSONObject("operationResultState");
        // An unlinked identity provider gives a warning, not a failure.
        assertEquals("warning", unlinked.getString("newFlag"));
        assertEquals("Identity Service 'corpLogin' associated with service 'Tickets' is not linked to this app.",
                unlinked.getString("detailedMessage"));

        String provider = AuthRegistry.provider(session, "corpLogin", "basic");
        // Linking the provider to the app under the same name, corpLogin, is what turns the next
        // check into success.
        workspace.send("POST", "apps/" + appId + "/idproviders",
                new JSONObject().put("name", "corpLogin").put("service", provider).toString().getBytes("UTF-8"));
        assertEquals("success", call(get(validate)).getJSONObject("operationResultState").getString("newFlag"));
    }

    @Test
    public void aNewNameIsAcceptedAndAServicePublishedUnderTheOldNameCannotBeRenamed() throws Exception {
        // With no old_name, a name that no service uses yet is accepted.
        assertTrue(validate("new_name=Invoices").getBoolean("success"));

        // Records a service named Invoices of type ObjectService as published to the development
        // environment for this app.
        AuthRegistry.register(session, appId, AuthRegistry.DEVELOPMENT, new JSONArray()
                .put(AuthRegistry.service(app, "Invoices", "ObjectService", AuthRegistry.DEVELOPMENT)));
        // Because of that publish record, renaming Invoices to Bills is refused, and the message
        // names the environment.
        JSONObject renamed = validate("old_name=Invoices&new_name=Bills");
        assertFalse(renamed.getBoolean("success"));
        assertEquals("Service Invoices cannot be renamed as it has been published to environment Development. To rename"
                + " make sure the service is not published to any environment.", renamed.getString("detailedMessage"));
    }

    private static JSONObject validate(String query) throws Exception {
        // Answers only the operationResultState part of the response.
        return call(get("/console/projects/" + appId + "/objectSvc/validate?" + query)).getJSONObject("operationResultState");
    }
}

/*
 * Tests the console's orchestration design endpoints on an app whose orchestrations call
 * integration services. start creates the app Flows, sets the designer base path, and saves two
 * integration services: Orders in the app, and Weather under the project id "null" so the app does
 * not link it. Each of them gets one GET operation, getOrders or getWeather. Tests create
 * orchestrations by name and add operations built by operation, which names the called operations
 * as "Service/1.0/operation" and lists the matching service ids. perform adds the context path,
 * the session and a JSON Accept header, and payload pulls out the payload string.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Orchestration design at /projects/{p}/orchestration, over integration services of the app. */
public class OrchestrationControllerTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    /**
     * Includes the /console context path that perform also sets, so it can be used as the request
     * URI as it is.
     */
    private static String designer;
    /**
     * Ids of the two integration services, referenced by the operations that operation builds.
     */
    private static String orders;
    private static String weather;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        String appId = new WorkspaceCalls(session).multipart("POST", "apps", "name", "Flows").getString("id");
        designer = "/console/projects/" + appId + "/orchestration";
        orders = integrationService(appId, "Orders");
        // The literal project id "null" saves Weather outside the app; the validation test relies
        // on this to get an unlinked service.
        weather = integrationService("null", "Weather");
    }

    /** An integration service saved through the console (into the app, or none for "null"), with one operation. */
    private static String integrationService(String appId, String name) throws Exception {
        JSONObject endpoint = new JSONObject().put("name", name).put("type", "JSON").put("url", "http://localhost:9/" + name)
                .put("config", new JSONObject());
        String integration = "/console/projects/" + appId + "/integration";
        // A multipart upload with is_update false creates the service; its id comes back as
        // serviceId inside the payload.
        String id = new JSONObject(payload(fileUpload(integration).param("endpoint_info", endpoint.toString())
                .param("is_update", "false"))).getString("serviceId");
        // The operation's path uses the input id (test value 7); this input is why the sample code
        // metadata of an orchestration that calls getOrders lists ["id"].
        payload(post(integration + "/" + id + "/operations").content(new JSONObject().put("operation_info", new JSONObject(
                "{name: get" + name + ", operationconfig: {httpMethod: GET, endpointUrl: 'http://localhost:9/" + name
                        + "', operationPath: '/$id'}, inputs: [{id: id, testValue: '7'}]}")).toString()));
        return id;
    }

    private static MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
        return app.mockMvc.perform(request.contextPath("/console").session(session).accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse();
    }

    private static String payload(MockHttpServletRequestBuilder request) throws Exception {
        // Answers null when the response has no payload field.
        return new JSONObject(perform(request).getContentAsString()).optString("payload", null);
    }

    private static String create(String name) throws Exception {
        // The body is lenient JSON with unquoted keys; the description is checked by the first
        // test.
        return new JSONObject(payload(post(designer).content("{name: " + name + ", description: 'Places orders'}")))
                .getString("serviceId");
    }

    /** An operation calling getOrders, and getWeather too when asked. */
    private static JSONObject operation(String type, boolean withWeather) {
        // operations and integration_service_ids are kept in step: each called operation has the
        // id of its service at the same position.
        JSONObject operation = new JSONObject().put("type", type).put("name", "placeOrder").put("security", "authorized_app_user")
                .put("operations", new JSONArray().put("Orders/1.0/getOrders")).put("integration_service_ids", new JSONArray().put(orders));
        // With Weather added, the operation calls two services, which the update test counts as 2.
        if (withWeather) {
            operation.getJSONArray("operations").put("Weather/1.0/getWeather");
            operation.getJSONArray("integration_service_ids").put(weather);
        }
        return operation;
    }

    @Test
    public void anOrchestrationIsCreatedListedFetchedRenamedAndCloned() throws Exception {
        String id = create("OrderFlow");
        assertTrue(payload(get(designer)).contains("\"name\":\"OrderFlow\""));
        // The new orchestration must appear both in the designer list and in the services list.
        assertTrue(payload(get(designer + "/services")).contains("\"name\":\"OrderFlow\""));
        assertEquals("Places orders", new JSONObject(payload(get(designer + "/" + id))).getString("description"));

        // currentName gives the name being replaced; the response is not checked, and the rename
        // is verified by fetching again.
        perform(put(designer + "/" + id).content("{name: OrderFlowTwo, currentName: OrderFlow, description: Renamed}"));
        JSONObject renamed = new JSONObject(payload(get(designer + "/" + id)));
        assertEquals("OrderFlowTwo Renamed", renamed.getString("name") + " " + renamed.getString("description"));
        // The clone's payload is the new id, and its name is the source name with Copy appended,
        // here OrderFlowTwoCopy.
        String clone = payload(post(designer + "/" + id + "/clone"));
        assertEquals("OrderFlowTwoCopy", new JSONObject(payload(get(designer + "/" + clone))).getString("name"));
    }

    @Test
    public void anOperationCallsIntegrationOperationsAndTakesTheirInputs() throws Exception {
        String id = create("CheckoutFlow");
        String operation = new JSONObject(payload(post(designer + "/" + id + "/operations")
                .content(operation("sequential", false).toString()))).getString("id");
        assertEquals("[\"Orders/1.0/getOrders\"]", new JSONObject(payload(get(designer + "/" + id + "/operations/" + operation
                + "/content"))).getJSONArray("operations").toString());
        // The sample code metadata gathers the inputs of the called operations; getOrders has only
        // id and no headers.
        assertEquals("{\"inputparams\":[\"id\"],\"headerparams\":[]}",
                payload(get(designer + "/" + id + "/operations/" + operation + "/samplecodemetadata")));

        // The update replaces the type and the list of operations in one PUT.
        perform(put(designer + "/" + id + "/operations/" + operation).content(operation("concurrent", true).toString()));
        // The updated operation is read back as the first entry of the orchestration's
        // operation_list.
        JSONObject updated = new JSONObject(payload(get(designer + "/" + id))).getJSONArray("operation_list").getJSONObject(0);
        assertEquals("concurrent 2", updated.getString("type") + " " + updated.getJSONArray("operations").length());
    }

    @Test
    public void servicesAnOrchestrationCallsButTheAppDoesNotLinkAreReported() throws Exception {
        String id = create("ShippingFlow");
        String operation = new JSONObject(payload(post(designer + "/" + id + "/operations")
                .content(operation("sequential", false).toString()))).getString("id");
        // With only Orders, which belongs to the app, validation passes with 200.
        assertEquals(200, perform(get(designer + "/" + id + "/validateReferences")).getStatus());

        perform(put(designer + "/" + id + "/operations/" + operation).content(operation("sequential", true).toString()));
        MockHttpServletResponse unlinked = perform(get(designer + "/" + id + "/validateReferences"));
        // Adding Weather, which is not linked to the app, turns validation into a 400 whose
        // message lists it as an integration service.
        assertEquals(400, unlinked.getStatus());
        JSONObject state = new JSONObject(unlinked.getContentAsString()).getJSONObject("operationResultState");
        assertFalse(state.getBoolean("success"));
        assertEquals("The following services referenced by this orchestration are not linked to the app.<br>Integration - Weather<br>"
                + "This can cause issues.", state.getString("detailedMessage"));
    }
}

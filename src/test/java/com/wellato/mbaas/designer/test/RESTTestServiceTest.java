package com.wellato.mbaas.designer.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.konylabs.middleware.exceptions.ConnectorException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.mbaas.designer.formom.OperationForm;
import com.wellato.mbaas.designer.formom.RESTEndpointForm;
import com.wellato.mbaas.designer.formom.SOAPEndpointForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.sd.entity.EndpointType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RESTTestServiceTest {

    private HttpServer backEnd;
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void startBackEnd() throws Exception {
        backEnd = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backEnd.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("X-Key") + " "
                        + exchange.getRequestHeaders().getFirst("SOAPAction") + " " + body);
                String answer = exchange.getRequestURI().getPath().startsWith("/users/")
                        ? "{\"user\":{\"name\":\"Ann\",\"tags\":[{\"label\":\"red\"},{\"label\":\"blue\"}]}}"
                        : "<Envelope><Body><AddResponse><sum>5</sum></AddResponse></Body></Envelope>";
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        backEnd.start();
    }

    @After
    public void stopBackEnd() {
        backEnd.stop(0);
    }

    /** As the console tests an operation: its endpoint's form, the operation's form, then test. */
    private JSONObject test(EndpointType type, String operation) throws Exception {
        String url = "http://localhost:" + backEnd.getAddress().getPort();
        RESTEndpointForm endpoint = type == EndpointType.SOAP ? new SOAPEndpointForm(null) : new RESTEndpointForm();
        endpoint.populate("users", type, url, new JSONObject());
        JSONObject json = new JSONObject(operation);
        json.getJSONObject("operationconfig").put("endpointUrl", url);
        return OperationForm.createOperationForm(endpoint, json).test(new SessionState());
    }

    private static final String USER_OPERATION = "{'name':'getUser','operationconfig':{'httpMethod':'GET',"
            + "'operationPath':'/users/$id'},"
            + "'inputs':[{'id':'id','testValue':'7'},{'id':'expand','testValue':'tags'}],"
            + "'headers':[{'id':'X-Key','testValue':'secret'}],"
            + "'outputs':[{'id':'name','path':'user.name'},{'id':'tags','path':'user.tags','dataType':'collection'},"
            + "{'id':'label','path':'label','collectionID':'tags'}]}";

    @Test
    public void testingAJsonOperationReturnsTheBackEndsValuesInItsOutputs() throws Exception {
        JSONObject result = test(EndpointType.JSON, USER_OPERATION);

        assertEquals("{\"name\":\"Ann\",\"tags\":[{\"label\":\"red\"},{\"label\":\"blue\"}]}",
                new JSONObject(result.getString("result")).toString());
        assertEquals("GET /users/7?expand=tags secret null ", requests.get(0));
    }

    @Test
    public void testingAnOperationWhoseBackEndIsDownReportsWhereItCouldNotConnect() throws Exception {
        backEnd.stop(0);
        try {
            test(EndpointType.JSON, USER_OPERATION);
            fail();
        } catch (ConnectorException e) {
            assertEquals(ConnectorException.BACKEND_FAILURE, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not reach the back end at http://localhost:"
                    + backEnd.getAddress().getPort() + "/users/7?expand=tags: "));
        }
    }

    @Test
    public void testingASoapOperationPostsItsEnvelopeAndReadsTheResponseByXPath() throws Exception {
        JSONObject result = test(EndpointType.SOAP, "{'name':'Add','operationconfig':{'httpMethod':'POST',"
                + "'operationPath':'/calc','soapAction':'urn:calc#Add','soapVersion':'1.1',"
                + "'message':'<Envelope><Body><Add><a>$a</a><b>2</b></Add></Body></Envelope>'},"
                + "'inputs':[{'id':'a','testValue':'3'}],'outputs':[{'id':'sum','path':'//AddResponse/sum'}]}");

        assertEquals("{\"sum\":\"5\"}", result.getString("result"));
        assertEquals("POST /calc null \"urn:calc#Add\" <Envelope><Body><Add><a>3</a><b>2</b></Add></Body></Envelope>",
                requests.get(0));
    }
}

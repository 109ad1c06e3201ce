/*
 * Tests console endpoints that read or write what is kept in the workspace: listings of
 * orchestration services, jar classes and an app's services with operation parameters, file
 * downloads, and exports of apps, service definitions and sync configurations. Data is put in
 * place either directly through WorkspaceCalls or through the console's integration endpoints,
 * then read back through MockMvc with one shared session. orders always creates its service in
 * OrdersApp, even when a test then attaches it to another app, so the app export also sees
 * services from other tests.
 */
package com.wellato.mbaas.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.portal.WorkspaceCalls;
import com.wellato.mbaas.portal.helper.SyncConfigurationHelper;
import com.wellato.sd.entity.Application;
import com.wellato.sd.entity.JAXBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The console's lookups, downloads and exports, and services listing, on what is kept in the workspace. */
public class WorkspaceJobsTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();
    private static MockHttpSession session;
    private static WorkspaceCalls workspace;
    private static String appId;

    @BeforeClass
    public static void start() throws Exception {
        session = app.signIn();
        workspace = new WorkspaceCalls(session);
        // OrdersApp receives every service that orders creates, and the app export finds it by
        // this name.
        appId = workspace.multipart("POST", "apps", "name", "OrdersApp", "type", "mbaasapp", "description", "Orders")
                .getString("id");
    }

    /**
     * Runs a request with the shared session and a JSON Accept header and returns the raw
     * response, with no status check.
     */
    static MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
        return app.mockMvc.perform(request.contextPath("/console").session(session).accept(MediaType.APPLICATION_JSON))
                .andReturn().getResponse();
    }

    /** The payload of a console call that must succeed. */
    static String payload(MockHttpServletRequestBuilder request) throws Exception {
        JSONObject result = new JSONObject(perform(request).getContentAsString());
        // A missing operationResultState counts as success; only an explicit success false fails
        // the call.
        assertTrue(result.toString(), result.isNull("operationResultState")
                || result.getJSONObject("operationResultState").getBoolean("success"));
        return result.getString("payload");
    }

    /** A JSON service with an operation getOrder, saved through the console into the app. */
    private static String orders(String name) throws Exception {
        // Each service points at localhost port 9 plus its name, the URL that the definition
        // export checks for Invoices and the services listing checks for Orders.
        String url = "http://localhost:9/" + name;
        String id = new JSONObject(payload(fileUpload("/console/projects/" + appId + "/integration").param("is_update", "false")
                .param("endpoint_info", new JSONObject().put("name", name).put("type", "JSON").put("url", url)
                        .put("config", new JSONObject()).toString()))).getString("serviceId");
        // getOrder is a GET on path /orders/$id with input id; its outputs are items as a
        // collection, sku inside items, and total.
        payload(post("/console/projects/" + appId + "/integration/" + id + "/operations").content(new JSONObject()
                .put("operation_info", new JSONObject("{name:getOrder,operationconfig:{httpMethod:GET,endpointUrl:'" + url
                        + "',operationPath:'/orders/$id'},inputs:[{id:id,testValue:'7'}],outputs:[{id:items,path:items,"
                        + "dataType:collection},{id:sku,path:sku,collectionID:items},{id:total,path:total}]}")).toString()));
        return id;
    }

    /**
     * Each entry is read as UTF-8 text up to the end of that entry only, and a repeated entry name
     * keeps its last content.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            entries.put(entry.getName(), IOUtils.toString(in, "UTF-8"));
        }
        return entries;
    }

    @Test
    public void orchestrationServicesOfTheWorkspaceAreListed() throws Exception {
        // An orchestration service with an empty operation_info upload is enough to be listed.
        workspace.multipart("POST", "orchestration", "name", "Checkout", "meta", "{}", "operation_info", new byte[0]);

        JSONObject checkout = new JSONArray(payload(get("/console/orchestration"))).getJSONObject(0);
        assertEquals("Checkout", checkout.getString("name"));
        assertEquals("orchestration", checkout.getString("service_type"));
    }

    @Test
    public void classesOfAnUploadedJarAreListed() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        // Entries are written without content. Only the two .class entries become class names,
        // turned from paths into dotted names, and readme.txt is left out.
        for (String entry : new String[] { "demo/Orders.class", "demo/util/Totals.class", "demo/readme.txt" }) {
            jar.putNextEntry(new JarEntry(entry));
        }
        jar.close();
        String jarId = workspace.multipart("PUT", "jars", "name", "orders.jar", "content", bytes.toByteArray()).getString("id");

        assertEquals("[\"demo.Orders\",\"demo.util.Totals\"]",
                payload(get("/console/classes?jarid=" + jarId + "&projectid=" + appId)));
    }

    @Test
    public void downloadsComeFromTheWorkspace() throws Exception {
        // Stored as the ipadcertdev file of the app's messaging; the download returns it as an
        // attachment named after fileName.
        workspace.send("PUT", "apps/" + appId + "/messaging/ipadcertdev/content", "dev certificate".getBytes("UTF-8"));
        MockHttpServletResponse certificate = perform(get("/console/messaging/" + appId + "/ipadcertdev?fileName=dev.p12"));
        assertEquals("dev certificate", certificate.getContentAsString());
        assertEquals("attachment; filename=\"dev.p12\"", certificate.getHeader("Content-Disposition"));

        // An android client binary; its content is then fetched with another session from a new
        // sign-in.
        String client = workspace.multipart("POST", "apps/" + appId + "/clientbins", "name", "Orders", "platform", "android",
                "version", "1.0", "content", "apk bytes".getBytes("UTF-8")).getString("id");
        // right after signing in
        assertEquals("apk bytes", app.mockMvc.perform(get("/console/clientbins/" + appId + "/" + client + "/content?fileName=orders.apk")
                .contextPath("/console").session(app.signIn())).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void appExportIsAZipOfTheAppAndItsServices() throws Exception {
        // Adds the integration service Shipments so that the export holds a service.
        orders("Shipments");

        // The export is found by app name and holds app.json, each integration service's
        // service.json, and one XML file per operation.
        Map<String, String> export = unzip(perform(get("/console/apps/export?appName=OrdersApp")).getContentAsByteArray());
        assertEquals("OrdersApp", new JSONObject(export.get("app.json")).getString("name"));
        assertEquals("getOrder", new JSONObject(export.get("integration/Shipments/service.json")).getJSONArray("operations")
                .getJSONObject(0).getString("name"));
        assertTrue(export.containsKey("integration/Shipments/operations/getOrder.xml"));
    }

    @Test
    public void serviceDefinitionExportHoldsTheEndpointAndOperations() throws Exception {
        String id = orders("Invoices");

        MockHttpServletResponse export = perform(get("/console/integration/" + id + "/export?service_name=Invoices"));
        assertEquals("attachment; filename=\"Invoices.xml\"", export.getHeader("Content-Disposition"));
        // The export is XML that unmarshals through the Application JAXB context, giving the
        // endpoint URL and the operation as the first service.
        Application definition = (Application) JAXBHelper.getApplicationContext().createUnmarshaller()
                .unmarshal(new ByteArrayInputStream(export.getContentAsByteArray()));
        assertEquals("http://localhost:9/Invoices", definition.getEndpoints().getEndpoint().get(0).getUrl());
        assertEquals("getOrder", definition.getServices().getService().get(0).getId());
    }

    @Test
    public void syncConfigurationIsExportedAndValidated() throws Exception {
        // A new app starts without sync, and validateErrors answers in plain text, not JSON.
        String sync = workspace.multipart("POST", "apps", "name", "SyncApp").getString("id");
        assertEquals("Sync has not been configured",
                perform(get("/console/projects/" + sync + "/sync/validateErrors")).getContentAsString());
        byte[] config = IOUtils.toByteArray(getClass().getResourceAsStream("/com/wellato/mbaas/portal/helper/syncconfig.xml"));
        workspace.send("PUT", "apps/" + sync + "/sync/content", config);

        assertEquals("SyncConfiguration is valid",
                perform(get("/console/projects/" + sync + "/sync/validateErrors")).getContentAsString());
        MockHttpServletResponse export = perform(get("/console/projects/" + sync + "/sync/export"));
        // The header is compared exactly as sent, including the tab after the semicolon.
        assertEquals("attachment;\tfilename=syncconfig.xml", export.getHeader("Content-Disposition"));
        // The export must hold as many sync scopes as the uploaded configuration, both
        // deserialized the same way.
        assertEquals(SyncConfigurationHelper.deserialize(new ByteArrayInputStream(config)).getSyncScopes().getSyncScope().size(),
                SyncConfigurationHelper.deserialize(new ByteArrayInputStream(export.getContentAsByteArray()))
                        .getSyncScopes().getSyncScope().size());
    }

    @Test
    public void theAppsServicesAreListedWithTheirOperationsAndParams() throws Exception {
        String listed = workspace.multipart("POST", "apps", "name", "ListedApp").getString("id");
        // One service of each kind is created (orchestration, object service, integration), then
        // each is attached to ListedApp by a POST with no body.
        String carts = workspace.multipart("POST", "orchestration", "name", "Carts", "operation_info", new byte[0]).getString("id");
        String people = workspace.multipart("POST", "objectsvcs", "name", "People", "objectServiceInfo", "{name:People}")
                .getString("id");
        String orders = orders("Orders");
        for (String service : new String[] { carts, people, orders }) {
            workspace.send("POST", "apps/" + listed + "/service/" + service, null);
        }

        JSONArray services = new JSONArray(payload(get("/console/projects/" + listed + "/services")));
        // The listing puts Orders first, then Carts, then People with the label Object Services;
        // serviceTypes=integration leaves only Orders.
        assertEquals("Orders Carts People", services.getJSONObject(0).getString("name") + " "
                + services.getJSONObject(1).getString("name") + " " + services.getJSONObject(2).getString("name"));
        assertEquals("Object Services", services.getJSONObject(2).getString("service_type_label"));
        assertEquals(1, new JSONArray(payload(get("/console/projects/" + listed + "/services?serviceTypes=integration"))).length());

        JSONObject service = new JSONObject(payload(get("/console/projects/" + listed + "/services/" + orders + "?type=integration")));
        assertEquals("http://localhost:9/Orders", service.getString("url"));
        String operation = service.getJSONArray("operation_list").getJSONObject(0).getString("id");
        // The params answer is parsed here rather than through payload, because its payload is an
        // object, not a string.
        JSONObject params = new JSONObject(perform(get("/console/projects/" + listed + "/services/" + orders + "/operations/"
                + operation + "/params?type=integration")).getContentAsString()).getJSONObject("payload");
        assertEquals("id", params.getJSONArray("inputs").getJSONObject(0).getString("name"));
        // Outputs are named by path: sku inside items becomes items.sku, next to total, and the
        // items collection itself is not listed.
        assertEquals("[items.sku, total]", names(params.getJSONArray("outputs")));

        // A SOAP service built from the WSDL text of IntegrationDesignTest, uploaded as the file
        // calc.wsdl.
        String calculator = new JSONObject(payload(fileUpload("/console/projects/" + listed + "/integration")
                .file(new MockMultipartFile("file", "calc.wsdl", "text/xml", IntegrationDesignTest.WSDL.getBytes("UTF-8")))
                .param("is_update", "false").param("endpoint_info", new JSONObject("{name:Calculator,type:SOAP,"
                        + "url:'http://localhost:9/calc',config:{wsdlType:file,wsdlFileName:'calc.wsdl'}}").toString())))
                .getString("serviceId");
        // Add posts a message with placeholders $a and $b and declares inputs a and b, which the
        // params call must list.
        String add = new JSONObject(payload(post("/console/projects/" + listed + "/integration/" + calculator + "/operations")
                .content(new JSONObject().put("operation_info", new JSONObject("{name:Add,operationconfig:{httpMethod:POST,"
                        + "soapAction:'urn:calc#Add',message:'<Add><a>$a</a><b>$b</b></Add>'},inputs:[{id:a},{id:b}],outputs:[]}"))
                        .toString()))).getString("id");
        params = new JSONObject(perform(get("/console/projects/" + listed + "/services/" + calculator + "/operations/" + add
                + "/params?type=integration")).getContentAsString()).getJSONObject("payload");
        assertEquals("[a, b]", names(params.getJSONArray("inputs")));
    }

    /**
     * The TreeSet sorts the names and drops duplicates, so order does not matter: total and
     * items.sku give [items.sku, total].
     */
    private static String names(JSONArray parameters) {
        TreeSet<String> names = new TreeSet<String>();
        for (int i = 0; i < parameters.length(); i++) {
            names.add(parameters.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }
}

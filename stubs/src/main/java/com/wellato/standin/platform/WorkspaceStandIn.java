package com.wellato.standin.platform;

import com.wellato.mbaas.portal.helper.SyncConfigurationHelper;
import com.wellato.sd.entity.Application;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Dataset;
import com.wellato.sd.entity.EndpointDeserializer;
import com.wellato.sd.entity.Header;
import com.wellato.sd.entity.JAXBHelper;
import com.wellato.sd.entity.OperationDeserializer;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Record;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.TemplateParam;
import com.wellato.sync.syncconfig.SyncConfiguration;
import com.wellato.sync.syncconfig.SyncScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the platform's workspace service, a document store, so a small working replacement
 * and not a product: served at /workspace on the console's origin, it keeps in memory, per
 * workspace (the id after /api/v1/ws/, whatever the path before it), documents and uploaded
 * content at their paths, and answers them with ids, absolute self links, lists as {count, content}
 * and 404 for what is absent:
 * <ul>
 * <li>apps (multipart create and update, list, get, delete, icon, snapshots), their associated
 * services, their sync scopes, client binaries and identity providers, and their export as a zip of
 * the app and its services, which an import (multipart appZip) makes into a new app or, for
 * ?appName=, into that app;</li>
 * <li>integration, orchestration and object services (multipart create and update, unique names),
 * their endpoint and operations (unique names, content links, params; an orchestration's params are
 * those of the operations it calls, and its integration_links and orchestration_links the services
 * its operations' meta names), clone, a new version (upgrade: a copy under the same name; a
 * service lists its versions, newest first), lookup and delete by name (service?name=), and the service
 * definition built from them with the project's own service-definition model (an object service's:
 * its endpoints and objects with their verbs, as XML; an app's object services' in one zip);</li>
 * <li>object services' objects and verbs; jars, the jars a service links and its files; logic
 * (Node.js) packages (nodejs);
 * service/ids; profiles (form bodies, filters, etag and If-Match); healthcheck; the access of users
 * and groups to an app or a service (POST access/project/{id} sets theirs, GET answers all);</li>
 * <li>any other document under an app or a service (settings, sync content and meta, messaging
 * config and certificates, a service's files): PUT stores it (JSON, or multipart fields with the
 * "content" part; a PUT to .../content stores the body itself), GET and GET .../content answer
 * it, DELETE removes it.</li>
 * </ul>
 * It accepts the claims tokens that the accounts stand-in issued, in X-Kony-Authorization or
 * Authorization.
 */
public class WorkspaceStandIn extends PlatformStandIn {

    private static final long serialVersionUID = 1L;
    private static final String WS = "/api/v1/ws/";
    private static final List<String> KINDS = Arrays.asList("integration", "orchestration", "objectsvcs");

    private final Map<String, Workspace> workspaces = new ConcurrentHashMap<String, Workspace>();

    /** One workspace: documents and content by path (e.g. apps/3, integration/5/operations/7), and its last id. */
    private static final class Workspace {
        long lastId;
        final Map<String, JSONObject> documents = new LinkedHashMap<String, JSONObject>();
        final Map<String, byte[]> contents = new HashMap<String, byte[]>();
    }

    @Override
    protected void answer(String method, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        int at = path.indexOf(WS);
        if (at < 0) {
            if (method.equals("GET") && path.endsWith("/api/v1/healthcheck")) {
                sendJson(response, 200, new JSONObject().put("status", "passed"));
            } else {
                sendError(response, 404, "No such resource: " + path);
            }
            return;
        }
        String token = request.getHeader("X-Kony-Authorization");
        if (claims(token == null ? request.getHeader("Authorization") : token) == null) {
            sendError(response, 401, "A claims token is needed");
            return;
        }
        List<String> segments = new ArrayList<String>(Arrays.asList(path.substring(at + WS.length()).split("/")));
        String id = segments.remove(0);
        workspaces.putIfAbsent(id, new Workspace());
        Workspace workspace = workspaces.get(id);
        Call call = new Call(workspace, origin(request) + request.getContextPath() + path.substring(0, at + WS.length()) + id,
                request, response);
        synchronized (workspace) {
            try {
                call.route(method, segments);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /** One request on one workspace; its paths are relative to the workspace's base URL. */
    private final class Call {
        private final Workspace ws;
        private final String base;
        private final HttpServletRequest request;
        private final HttpServletResponse response;

        Call(Workspace ws, String base, HttpServletRequest request, HttpServletResponse response) {
            this.ws = ws;
            this.base = base;
            this.request = request;
            this.response = response;
        }

        void route(String method, List<String> p) throws Exception {
            int n = p.size();
            String first = n == 0 ? "" : p.get(0);
            if (first.equals("apps") && n >= 3 && KINDS.contains(p.get(2))) {
                if (!ws.documents.containsKey("apps/" + p.get(1))) {
                    sendError(response, 404, "No app " + p.get(1));
                } else if (n == 3 && method.equals("GET")) {
                    listServices(p.get(2), ws.documents.get("apps/" + p.get(1)).getJSONArray("services"));
                } else if (n == 4 && method.equals("GET") && p.get(2).equals("objectsvcs") && p.get(3).equals("content")) {
                    Map<String, byte[]> definitions = new LinkedHashMap<String, byte[]>();
                    for (Object id : ws.documents.get("apps/" + p.get(1)).getJSONArray("services")) {
                        if (ws.documents.containsKey("objectsvcs/" + id)) {
                            definitions.put(ws.documents.get("objectsvcs/" + id).getString("name") + ".xml",
                                    objectServiceDefinition("objectsvcs/" + id));
                        }
                    }
                    sendBytes(zip(definitions), "application/zip");
                } else {
                    route(method, p.subList(2, n));
                }
            } else if (KINDS.contains(first)) {
                service(method, p);
            } else if (first.equals("apps")) {
                app(method, p);
            } else if (first.equals("jars")) {
                jar(method, p);
            } else if (first.equals("service")) {
                serviceLinks(method, p);
            } else if (first.equals("profiles")) {
                profile(method, p);
            } else if (first.equals("nodejs")) {
                nodejs(method, p);
            } else if (first.equals("access") && method.equals("POST") && n == 3) {
                access(join(p), p.get(2));
            } else if (first.equals("access")) {
                document(method, p);
            } else {
                sendError(response, 404, "No such resource: " + join(p));
            }
        }

        private void service(String method, List<String> p) throws Exception {
            String kind = p.get(0);
            int n = p.size();
            if (n == 1 && method.equals("GET")) {
                listServices(kind, null);
                return;
            } else if (n == 1 && method.equals("POST")) {
                saveService(kind, null);
                return;
            }
            String path = kind + "/" + p.get(1);
            JSONObject service = ws.documents.get(path);
            String route = method + " " + join(p.subList(2, n));
            if (service == null) {
                sendError(response, 404, "No service " + path);
            } else if (route.equals("GET ")) {
                sendJson(response, 200, renderService(path));
            } else if (route.equals("PUT ")) {
                saveService(kind, path);
            } else if (route.equals("DELETE ")) {
                deleteService(path);
                sendJson(response, 200, new JSONObject());
            } else if (route.equals("POST clone")) {
                sendJson(response, 200, renderService(cloneService(path)));
            } else if (route.equals("POST upgrade")) {
                sendJson(response, 200, renderService(upgradeService(path)));
            } else if (route.equals("GET servicedefn/content")) {
                serviceDefinition(path, service);
            } else if (route.equals("POST operations")) {
                saveOperation(path, null);
            } else if (n == 4 && method.equals("PUT") && p.get(2).equals("operations")) {
                if (ws.documents.containsKey(path + "/operations/" + p.get(3))) {
                    saveOperation(path, path + "/operations/" + p.get(3));
                } else {
                    sendError(response, 404, "No operation " + p.get(3) + " in " + path);
                }
            } else if (n == 4 && method.equals("GET") && p.get(2).equals("operations")) {
                JSONObject operation = renderOperation(path + "/operations/" + p.get(3));
                if (operation != null && "params".equals(request.getParameter("$expand"))) {
                    operation.put("parameterList", parameters(ws.contents.get(path + "/operations/" + p.get(3))).toString());
                }
                send(operation, "No operation " + p.get(3) + " in " + path);
            } else if (route.equals("POST objects")) {
                importObjects(path);
            } else if (n == 6 && route.startsWith("POST objects/") && p.get(4).equals("verbs")) {
                JSONObject object = object(path, p.get(3));
                if (object == null) {
                    sendError(response, 404, "No object " + p.get(3) + " in " + path);
                } else {
                    String verb = object.getString("path") + "/verbs/" + p.get(5);
                    ws.documents.put(verb, new JSONObject(body(request)).put("name", p.get(5)));
                    sendJson(response, 200, render(verb));
                }
            } else if (!(n >= 3 && p.get(2).equals("objects") && objectDesign(method, path, p.subList(3, n)))) {
                document(method, p);
            }
        }

        /**
         * The design of an object service's objects beyond their documents: POST {object}/fields and
         * {object}/relationships add to the object's fields and relationships, POST
         * {object}/verbs/{verb}/validate checks that the mapping it is sent (form field mapper_xml) is
         * XML, and DELETE of the objects removes those the body names (by id or name). Answers
         * whether it was one of these.
         */
        private boolean objectDesign(String method, String service, List<String> p) throws Exception {
            JSONObject object = p.isEmpty() ? null : object(service, p.get(0));
            String route = method + " " + (p.size() > 1 ? join(p.subList(1, p.size())) : p.isEmpty() ? "" : "{object}");
            if (route.equals("DELETE ")) {
                JSONArray deleted = new JSONArray();
                for (Object named : new JSONArray(body(request))) {
                    JSONObject found = object(service, named instanceof JSONObject ? ((JSONObject) named).optString("id",
                            ((JSONObject) named).optString("name")) : String.valueOf(named));
                    if (found != null) {
                        delete(found.getString("path"));
                        deleted.put(found.getString("name"));
                    }
                }
                touch(service);
                sendJson(response, 200, new JSONObject().put("deleted", deleted));
            } else if (object != null && (route.equals("POST fields") || route.equals("POST relationships"))) {
                JSONObject stored = ws.documents.get(object.getString("path"));
                for (Object added : route.equals("POST fields") ? new JSONArray(body(request))
                        : new JSONArray().put(new JSONObject(body(request)))) {
                    stored.append(p.get(1), added);
                }
                touch(service);
                sendJson(response, 200, new JSONObject().put("count", stored.getJSONArray(p.get(1)).length())
                        .put("content", stored.getJSONArray(p.get(1))));
            } else if (object != null && route.matches("POST verbs/[^/]+/validate")) {
                try {
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                            String.valueOf(request.getParameter("mapper_xml")))));
                    sendJson(response, 200, new JSONObject().put("valid", true));
                } catch (SAXException e) {
                    sendJson(response, 400, new JSONObject().put("valid", false).put("message", e.getMessage()));
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * Logic (Node.js) packages: a multipart POST (content, the package's zip, and name) adds one;
         * GET lists them; GET, GET .../content and DELETE of one as documents, 404 for none such.
         */
        private void nodejs(String method, List<String> p) throws Exception {
            if (p.size() == 1 && method.equals("POST")) {
                Map<String, byte[]> parts = parts(request);
                if (!parts.containsKey("content")) {
                    fail(400, "A package needs the part content");
                    return;
                }
                String path = "nodejs/" + newId();
                ws.documents.put(path, new JSONObject().put("name", text(parts, "name", "package"))
                        .put("created_at", System.currentTimeMillis()));
                ws.contents.put(path, parts.get("content"));
                sendJson(response, 200, render(path));
            } else if (p.size() == 1 && method.equals("GET")) {
                sendJson(response, 200, listOf("nodejs"));
            } else if (!ws.documents.containsKey(join(p.subList(0, 2)))) {
                sendError(response, 404, "No package " + p.get(1));
            } else {
                document(method, p);
            }
        }

        /** Creates (path null) or updates an integration, orchestration or object service from its multipart fields. */
        private void saveService(String kind, String path) throws Exception {
            Map<String, byte[]> parts = parts(request);
            JSONObject service = path == null ? new JSONObject().put("version", "1.0").put("created_at", System.currentTimeMillis())
                    .put("jars", new JSONArray()) : ws.documents.get(path);
            String name = text(parts, "name", path == null
                    ? new JSONObject(text(parts, "objectServiceInfo", "{}")).optString("name", null) : service.getString("name"));
            if (name == null || name.trim().isEmpty()) {
                fail(400, "The service needs a name");
                return;
            }
            JSONObject named = serviceNamed(name);
            if (named != null && !named.getString("path").equals(path) && !named.getString("path").equals(service.optString("base"))) {
                fail(409, "A service with the name " + name + " already exists in this workspace");
                return;
            }
            path = path == null ? kind + "/" + newId() : path;
            service.put("name", name).put("description", text(parts, "description", service.optString("description")))
                    .put("meta", text(parts, "meta", service.optString("meta", "{}")))
                    .put("etag", UUID.randomUUID().toString()).put("updated_at", System.currentTimeMillis());
            if (parts.containsKey("linkedJarInfo")) {
                JSONArray jars = new JSONArray();
                for (Object jar : new JSONArray(text(parts, "linkedJarInfo", "[]"))) {
                    jars.put(new JSONObject().put("id", String.valueOf(((JSONObject) jar).get("id")))
                            .put("type", ((JSONObject) jar).optString("type", "jar")));
                }
                service.put("jars", jars);
            }
            for (String endpoint : new String[] { "endpoint_info", "operation_info" }) {
                if (parts.containsKey(endpoint)) {
                    ws.contents.put(path + "/endpoint", parts.get(endpoint));
                }
            }
            if (parts.containsKey("objectServiceInfo")) {
                JSONObject info = new JSONObject(text(parts, "objectServiceInfo", "{}"));
                JSONArray endpoints = info.optJSONArray("endpoint") == null ? new JSONArray().put(info) : info.getJSONArray("endpoint");
                for (Object endpoint : endpoints) {
                    ((JSONObject) endpoint).put("id", ((JSONObject) endpoint).optString("id", newId()));
                }
                service.put("endpoints", endpoints);
            }
            ws.documents.put(path, service);
            sendJson(response, 200, renderService(path));
        }

        /** Creates (path null) or updates an operation of a service from its multipart fields; names are unique. */
        private void saveOperation(String service, String path) throws Exception {
            Map<String, byte[]> parts = parts(request);
            JSONObject operation = path == null ? new JSONObject() : ws.documents.get(path);
            String name = text(parts, "name", operation.optString("name", null));
            if (name == null || name.trim().isEmpty() || (path == null && !parts.containsKey("content"))) {
                fail(400, "An operation needs a name and content");
                return;
            }
            for (JSONObject other : children(service + "/operations")) {
                if (other.getString("name").equals(name) && !other.getString("path").equals(path)) {
                    fail(409, "An operation with the name " + name + " already exists in this service");
                    return;
                }
            }
            path = path == null ? service + "/operations/" + newId() : path;
            operation.put("name", name).put("meta", text(parts, "meta", operation.optString("meta", "{}")))
                    .put("etag", UUID.randomUUID().toString()).put("updated_at", System.currentTimeMillis());
            if (parts.containsKey("content")) {
                ws.contents.put(path, parts.get("content"));
            }
            ws.documents.put(path, operation);
            touch(service);
            sendJson(response, 200, renderOperation(path));
        }

        /** A copy of the service, its endpoint, operations and files, under a free name "{name}Copy[n]". */
        private String cloneService(String path) {
            JSONObject original = ws.documents.get(path);
            String name = original.getString("name") + "Copy";
            for (int i = 2; serviceNamed(name) != null; i++) {
                name = original.getString("name") + "Copy" + i;
            }
            String clone = path.substring(0, path.indexOf('/')) + "/" + newId();
            Map<String, JSONObject> copies = new LinkedHashMap<String, JSONObject>();
            for (Map.Entry<String, JSONObject> document : ws.documents.entrySet()) {
                if (document.getKey().startsWith(path + "/")) {
                    String key = document.getKey().substring(path.length());
                    key = key.startsWith("/operations/") ? "/operations/" + newId() : key;
                    copies.put(clone + key, new JSONObject(document.getValue().toString()));
                    copy(document.getKey(), clone + key);
                }
            }
            copy(path + "/endpoint", clone + "/endpoint");
            ws.documents.put(clone, new JSONObject(original.toString()).put("name", name)
                    .put("created_at", System.currentTimeMillis()).put("updated_at", System.currentTimeMillis()));
            ws.documents.putAll(copies);
            return clone;
        }

        /** A new version of the service: a copy of it under the same name, with the version and description it is sent. */
        private String upgradeService(String path) throws IOException {
            JSONObject sent = new JSONObject(body(request));
            String version = cloneService(path);
            ws.documents.get(version).put("name", ws.documents.get(path).getString("name")).put("version", sent.getString("version"))
                    .put("description", sent.optString("description")).put("base", ws.documents.get(path).optString("base", path));
            return version;
        }

        /** The service definition of an integration or orchestration service, built from its endpoint and operations. */
        private void serviceDefinition(String path, JSONObject service) throws IOException {
            if (path.startsWith("objectsvcs/")) {
                sendBytes(objectServiceDefinition(path), "application/xml");
                return;
            }
            try {
                Application definition = new Application();
                definition.setId(path.substring(path.indexOf('/') + 1));
                definition.setName(service.getString("name"));
                definition.setDesc(service.optString("description"));
                definition.setVersion(service.getString("version"));
                byte[] endpoint = ws.contents.get(path + "/endpoint");
                if (path.startsWith("integration/") && endpoint != null && endpoint.length > 0) {
                    definition.getEndpoints().getEndpoint().add(EndpointDeserializer.deserializeEndpoint(endpoint));
                }
                for (JSONObject operation : children(path + "/operations")) {
                    definition.getServices().getService()
                            .add(OperationDeserializer.deserializeOperation(ws.contents.get(operation.getString("path"))));
                }
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                JAXBHelper.getApplicationContext().createMarshaller().marshal(definition, xml);
                sendBytes(xml.toByteArray(), "application/xml");
            } catch (Exception e) {
                fail(400, "No service definition for " + path + ": " + e);
            }
        }

        /**
         * The definition of an object service: its name, version, endpoints and objects, each with its
         * verbs, as XML; a verb that an integration service's operation backs (backendMeta) also names
         * the service and the operation.
         */
        private byte[] objectServiceDefinition(String path) {
            JSONObject service = ws.documents.get(path);
            JSONArray objects = new JSONArray();
            for (JSONObject object : children(path + "/objects")) {
                JSONObject verbs = object.optJSONObject("verbs") == null ? new JSONObject() : object.getJSONObject("verbs");
                for (JSONObject verb : children(object.remove("path") + "/verbs")) {
                    verb.remove("path");
                    verbs.put(verb.getString("name"), verb);
                    JSONObject backend = verb.optJSONObject("operationConfig", new JSONObject()).optJSONObject("backendMeta");
                    String backing = backend == null ? "" : "integration/" + backend.optString("serviceId");
                    if (backend != null && ws.documents.containsKey(backing + "/operations/" + backend.optString("operationId"))) {
                        backend.put("serviceName", ws.documents.get(backing).getString("name")).put("operationName",
                                ws.documents.get(backing + "/operations/" + backend.getString("operationId")).getString("name"));
                    }
                }
                objects.put(object.put("verbs", verbs));
            }
            JSONObject definition = new JSONObject().put("name", service.getString("name")).put("version", service.getString("version"))
                    .put("description", service.optString("description")).put("endpoints", service.optJSONArray("endpoints"))
                    .put("objects", objects);
            return XML.toString(definition, "objectService").getBytes(StandardCharsets.UTF_8);
        }

        private void importObjects(String service) throws IOException {
            JSONArray created = new JSONArray();
            for (Object object : new JSONArray(body(request))) {
                if (object(service, ((JSONObject) object).getString("name")) == null) {
                    String path = service + "/objects/" + newId();
                    ws.documents.put(path, (JSONObject) object);
                    created.put(render(path));
                }
            }
            touch(service);
            sendJson(response, 200, new JSONObject().put("count", created.length()).put("content", created));
        }

        /**
         * The parameters of an operation; an orchestration's are those of the operations it calls
         * (each a "service" config param: the service's name as its appid, the operation's name as its value).
         */
        private JSONObject parameters(byte[] content) throws IOException {
            JSONObject parameters = parameterList(content);
            try {
                Service operation = OperationDeserializer.deserializeOperation(content);
                for (ConfigParam call : operation.getServiceConfig() == null ? new ArrayList<ConfigParam>()
                        : operation.getServiceConfig().getServiceConfig()) {
                    JSONObject service = call.getName().equals("service") ? serviceNamed(call.getAppid()) : null;
                    for (JSONObject callee : service == null ? new ArrayList<JSONObject>() : children(service.getString("path") + "/operations")) {
                        if (callee.getString("name").equals(call.getValue())) {
                            JSONObject called = parameters(ws.contents.get(callee.getString("path")));
                            for (String kind : called.keySet()) {
                                for (String name : called.getJSONObject(kind).keySet()) {
                                    parameters.getJSONObject(kind).put(name, called.getJSONObject(kind).get(name));
                                }
                            }
                        }
                    }
                }
            } catch (javax.xml.bind.JAXBException e) {
                throw new IOException(e);
            }
            return parameters;
        }

        /** An object of an object service by its id or name, with its path, or null. */
        private JSONObject object(String service, String idOrName) {
            for (JSONObject object : children(service + "/objects")) {
                if (object.getString("path").endsWith("/" + idOrName) || idOrName.equals(object.optString("name"))) {
                    return object;
                }
            }
            return null;
        }

        private void app(String method, List<String> p) throws Exception {
            int n = p.size();
            String route = method + " " + join(p.subList(1, n));
            if (route.equals("GET ")) {
                sendJson(response, 200, listOf("apps"));
                return;
            } else if (route.equals("POST ")) {
                saveApp(null);
                return;
            } else if (route.equals("GET export")) {
                exportApp(request.getParameter("appName"));
                return;
            } else if (route.equals("POST import")) {
                importApp(request.getParameter("appName"));
                return;
            }
            String path = "apps/" + p.get(1);
            JSONObject app = ws.documents.get(path);
            route = method + " " + join(p.subList(2, n));
            if (app == null) {
                sendError(response, 404, "No app " + p.get(1));
            } else if (route.equals("GET ")) {
                sendJson(response, 200, render(path));
            } else if (route.equals("PUT ")) {
                saveApp(path);
            } else if (route.equals("DELETE ")) {
                delete(path);
                sendJson(response, 200, new JSONObject().put("id", p.get(1)));
            } else if (route.equals("GET icon")) {
                send(ws.contents.get(path + "/icon"), "No icon for app " + p.get(1));
            } else if (n == 4 && p.get(2).equals("service") && (method.equals("POST") || method.equals("DELETE"))) {
                JSONArray services = app.getJSONArray("services");
                remove(services, p.get(3));
                if (method.equals("POST") && serviceById(p.get(3)) == null) {
                    sendError(response, 404, "No service " + p.get(3));
                    return;
                } else if (method.equals("POST")) {
                    services.put(p.get(3));
                }
                sendJson(response, 200, render(path));
            } else if (route.equals("GET syncscopes")) {
                JSONArray scopes = new JSONArray();
                byte[] sync = ws.contents.get(path + "/sync");
                SyncConfiguration config = sync == null ? null : SyncConfigurationHelper.deserialize(new ByteArrayInputStream(sync));
                if (config != null && config.getSyncScopes() != null) {
                    for (SyncScope scope : config.getSyncScopes().getSyncScope()) {
                        scopes.put(new JSONObject(SyncConfigurationHelper.objectMapper().writeValueAsString(scope)));
                    }
                }
                sendJson(response, 200, scopes);
            } else if (n == 5 && route.startsWith("GET environments/") && p.get(4).equals("snapshots")) {
                sendJson(response, 200, new JSONArray(children(join(p))));
            } else if (route.equals("GET clientbins") || route.equals("GET clientbins/artifacts")) {
                List<JSONObject> clients = new ArrayList<JSONObject>();
                for (JSONObject client : children(path + "/clientbins")) {
                    if (matches(client, "platform") && matches(client, "version")) {
                        clients.add(render(client.getString("path")));
                    }
                }
                if (n == 3) {
                    sendJson(response, 200, list(clients));
                } else {
                    send(clients.isEmpty() ? null : artifacts(clients.get(0)), "No client binary for these platform and version");
                }
            } else if (route.equals("POST clientbins")) {
                String client = path + "/clientbins/" + newId();
                store(client, parts(request));
                sendJson(response, 200, render(client));
            } else if (route.equals("GET idproviders")) {
                sendJson(response, 200, listOf(path + "/idproviders"));
            } else if (route.equals("POST idproviders")) {
                String provider = path + "/idproviders/" + newId();
                ws.documents.put(provider, new JSONObject(body(request)));
                sendJson(response, 200, render(provider));
            } else {
                document(method, p);
            }
        }

        /** A client binary as its artifacts: its version, platform and description, and the binary as content with its name and link. */
        private JSONObject artifacts(JSONObject client) {
            return new JSONObject().put("version", client.optString("version")).put("platform", client.optString("platform"))
                    .put("description", client.optString("description")).put("content", new JSONObject()
                            .put("name", client.optString("name")).put("_links", client.getJSONObject("_links")));
        }

        /** Creates (path null) or updates an app from its multipart fields name, type, description and icon. */
        private void saveApp(String path) throws Exception {
            Map<String, byte[]> parts = parts(request);
            JSONObject app = path == null ? new JSONObject().put("services", new JSONArray()) : ws.documents.get(path);
            String name = text(parts, "name", app.optString("name", null));
            if (name == null || name.trim().isEmpty()) {
                fail(400, "The app needs a name");
                return;
            }
            JSONObject named = appNamed(name);
            if (named != null && !named.getString("path").equals(path)) {
                fail(409, "An app with the name " + name + " already exists in this workspace");
                return;
            }
            path = path == null ? "apps/" + newId() : path;
            app.put("id", path.substring("apps/".length())).put("name", name)
                    .put("type", text(parts, "type", app.optString("type", "mbaasapp")))
                    .put("description", text(parts, "description", app.optString("description")));
            if (parts.containsKey("icon")) {
                ws.contents.put(path + "/icon", parts.get("icon"));
            }
            ws.documents.put(path, app);
            sendJson(response, 200, render(path));
        }

        /** The app's export: app.json, its icon, and each associated service's document, endpoint and operations. */
        private void exportApp(String name) throws IOException {
            JSONObject app = name == null ? null : appNamed(name);
            if (app == null) {
                sendError(response, 404, "No app named " + name);
                return;
            }
            Map<String, byte[]> export = new LinkedHashMap<String, byte[]>();
            export.put("app.json", render(app.getString("path")).toString().getBytes(StandardCharsets.UTF_8));
            export.put("icon", ws.contents.get(app.getString("path") + "/icon"));
            for (Object id : app.getJSONArray("services")) {
                JSONObject service = serviceById((String) id);
                String folder = service.getString("path").replaceFirst("/.*", "") + "/" + service.getString("name") + "/";
                export.put(folder + "service.json", renderService(service.getString("path")).toString().getBytes(StandardCharsets.UTF_8));
                export.put(folder + "endpoint.xml", ws.contents.get(service.getString("path") + "/endpoint"));
                for (JSONObject operation : children(service.getString("path") + "/operations")) {
                    export.put(folder + "operations/" + operation.getString("name") + ".xml",
                            ws.contents.get(operation.getString("path")));
                }
            }
            sendBytes(zip(export), "application/zip");
        }

        /**
         * An app from an export's zip: a new app, or the app named existing overwritten. Its
         * services are linked: those the workspace has by name, the others made from the zip.
         */
        private void importApp(String existing) throws Exception {
            Map<String, byte[]> entries = unzip(parts(request).get("appZip"));
            JSONObject target = existing == null ? null : appNamed(existing);
            if (!entries.containsKey("app.json") || existing != null && target == null) {
                fail(existing == null ? 400 : 404, existing == null ? "The zip holds no app.json" : "No app named " + existing);
                return;
            }
            JSONObject sent = new JSONObject(new String(entries.get("app.json"), StandardCharsets.UTF_8));
            JSONObject named = appNamed(sent.getString("name"));
            if (named != null && (target == null || !named.getString("path").equals(target.getString("path")))) {
                fail(409, "An app with the name " + sent.getString("name") + " already exists in this workspace");
                return;
            }
            String path = target == null ? "apps/" + newId() : target.getString("path");
            JSONArray services = new JSONArray();
            for (String entry : entries.keySet()) {
                String[] folder = entry.split("/");
                if (folder.length == 3 && KINDS.contains(folder[0]) && folder[2].equals("service.json")) {
                    JSONObject service = serviceNamed(folder[1]);
                    services.put(service == null ? importService(folder[0], folder[1], entries)
                            : service.getString("path").substring(folder[0].length() + 1));
                }
            }
            ws.documents.put(path, new JSONObject().put("id", path.substring("apps/".length())).put("name", sent.getString("name"))
                    .put("type", sent.optString("type", "mbaasapp")).put("description", sent.optString("description"))
                    .put("services", services));
            copy(entries, "icon", path + "/icon");
            sendJson(response, 200, render(path));
        }

        /** A service of an export's zip, with its endpoint and operations; answers its id. */
        private String importService(String kind, String name, Map<String, byte[]> entries) {
            String folder = kind + "/" + name + "/";
            JSONObject sent = new JSONObject(new String(entries.get(folder + "service.json"), StandardCharsets.UTF_8));
            String path = kind + "/" + newId();
            ws.documents.put(path, new JSONObject().put("name", name).put("description", sent.optString("description"))
                    .put("meta", sent.optString("meta", "{}")).put("version", sent.optString("version", "1.0"))
                    .put("created_at", System.currentTimeMillis()).put("updated_at", System.currentTimeMillis())
                    .put("etag", UUID.randomUUID().toString()).put("jars", new JSONArray()));
            copy(entries, folder + "endpoint.xml", path + "/endpoint");
            for (Object item : sent.optJSONArray("operations", new JSONArray())) {
                JSONObject operation = (JSONObject) item;
                String at = path + "/operations/" + newId();
                ws.documents.put(at, new JSONObject().put("name", operation.getString("name"))
                        .put("meta", operation.optString("meta", "{}")).put("etag", UUID.randomUUID().toString())
                        .put("updated_at", System.currentTimeMillis()));
                copy(entries, folder + "operations/" + operation.getString("name") + ".xml", at);
            }
            return path.substring(kind.length() + 1);
        }

        private void copy(Map<String, byte[]> entries, String entry, String to) {
            if (entries.containsKey(entry)) {
                ws.contents.put(to, entries.get(entry));
            }
        }

        /** Sets the access of the users (by puid) and groups (by name) sent for an app or a service. */
        private void access(String path, String id) throws IOException {
            if (!ws.documents.containsKey("apps/" + id) && serviceById(id) == null) {
                sendError(response, 404, "No app or service " + id);
                return;
            }
            JSONObject sent = new JSONObject(body(request));
            JSONObject access = ws.documents.containsKey(path) ? ws.documents.get(path) : new JSONObject();
            for (String kind : new String[] { "users:puid", "groups:name" }) {
                String[] key = kind.split(":");
                Map<String, Object> byKey = new LinkedHashMap<String, Object>();
                for (Object each : access.optJSONArray(key[0], new JSONArray())) {
                    byKey.put(((JSONObject) each).getString(key[1]), each);
                }
                for (Object each : sent.optJSONArray(key[0], new JSONArray())) {
                    byKey.put(((JSONObject) each).getString(key[1]), each);
                }
                access.put(key[0], new JSONArray(byKey.values()));
            }
            ws.documents.put(path, access);
            sendJson(response, 200, render(path));
        }

        private void jar(String method, List<String> p) throws Exception {
            if (p.size() == 1 && method.equals("GET")) {
                JSONArray jars = new JSONArray();
                for (JSONObject jar : children("jars")) {
                    jars.put(render(jar.getString("path")));
                }
                sendJson(response, 200, jars);
            } else if (p.size() == 1 && method.equals("PUT")) {
                Map<String, byte[]> parts = parts(request);
                String name = text(parts, "name", null);
                if (name == null || !parts.containsKey("content")) {
                    fail(400, "A jar needs a name and content");
                    return;
                }
                String path = "jars/" + newId();
                for (JSONObject jar : children("jars")) {
                    path = jar.getString("name").equals(name) ? jar.getString("path") : path;
                }
                store(path, parts);
                sendJson(response, 200, render(path));
            } else if (p.size() >= 2 && ws.documents.containsKey("jars/" + p.get(1))) {
                document(method, p);
            } else {
                sendError(response, 404, "No jar " + join(p));
            }
        }

        /**
         * service?name= (GET the service of the name, DELETE it), service/{id}/jars[?type] (of a service or an app),
         * service/{id}/files (a zip of its files), and POST service/ids (names to ids).
         */
        private void serviceLinks(String method, List<String> p) throws IOException {
            String route = method + " " + join(p);
            JSONObject service = p.size() == 3 ? serviceById(p.get(1)) : null;
            if (service == null && p.size() == 3 && ws.documents.containsKey("apps/" + p.get(1))) {
                // an app links jars too (the sync interceptors of its sync configuration): those its document lists
                JSONObject app = ws.documents.get("apps/" + p.get(1));
                service = new JSONObject().put("path", "apps/" + p.get(1)).put("jars", app.has("jars") ? app.get("jars") : new JSONArray());
            }
            if (p.size() == 1 && (method.equals("GET") || method.equals("DELETE"))) {
                JSONObject named = serviceNamed(String.valueOf(request.getParameter("name")));
                if (named != null && method.equals("DELETE")) {
                    deleteService(named.getString("path"));
                }
                send(named == null ? null : method.equals("GET") ? render(named.getString("path")) : new JSONObject(),
                        "No service named " + request.getParameter("name"));
            } else if (route.equals("POST service/ids")) {
                JSONArray ids = new JSONArray();
                for (Object name : new JSONArray(body(request))) {
                    JSONObject named = serviceNamed((String) name);
                    if (named != null) {
                        ids.put(named.getString("path").substring(named.getString("path").indexOf('/') + 1));
                    }
                }
                sendJson(response, 200, ids);
            } else if (service == null) {
                sendError(response, 404, "No such resource: " + join(p));
            } else if (route.endsWith("/jars") && method.equals("GET")) {
                JSONArray links = new JSONArray();
                for (Object link : service.getJSONArray("jars")) {
                    String jar = "jars/" + ((JSONObject) link).getString("id");
                    String type = request.getParameter("type");
                    if (ws.documents.containsKey(jar) && (type == null || type.equals(((JSONObject) link).getString("type")))) {
                        links.put(new JSONObject().put("links", links(base + "/" + join(p) + "/" + ((JSONObject) link).getString("id")))
                                .put("jar", render(jar)));
                    }
                }
                sendJson(response, 200, links);
            } else if (route.endsWith("/files") && method.equals("GET")) {
                Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
                for (String file : ws.documents.keySet()) {
                    if (file.matches(service.getString("path") + "/[^/]+") && ws.contents.containsKey(file)) {
                        files.put(ws.documents.get(file).optString("name", file.substring(file.lastIndexOf('/') + 1)),
                                ws.contents.get(file));
                    }
                }
                sendBytes(zip(files), "application/zip");
            } else {
                sendError(response, 404, "No such resource: " + join(p));
            }
        }

        /** Profiles: GET with filters (a bare array), POST a form (201, 409 for a taken name), PUT with If-Match. */
        private void profile(String method, List<String> p) throws IOException {
            String[] fields = { "projectid", "envguid", "name", "type" };
            if (p.size() == 1 && method.equals("GET")) {
                JSONArray profiles = new JSONArray();
                for (JSONObject profile : children("profiles")) {
                    boolean matches = true;
                    for (String field : fields) {
                        matches &= matches(profile, field);
                    }
                    if (matches) {
                        profiles.put(render(profile.getString("path")));
                    }
                }
                sendJson(response, 200, profiles);
                return;
            }
            String path = p.size() == 1 ? "profiles/" + newId() : "profiles/" + p.get(1);
            JSONObject profile = ws.documents.get(path);
            if (!(p.size() == 1 && method.equals("POST") || p.size() == 2 && method.equals("PUT") && profile != null)) {
                sendError(response, 404, "No such resource: " + join(p));
                return;
            }
            String ifMatch = request.getHeader("If-Match");
            if (profile != null && ifMatch != null && !ifMatch.equals(profile.getString("etag"))) {
                fail(409, "The profile " + profile.opt("name") + " was changed since it was read");
                return;
            }
            JSONObject saved = new JSONObject().put("value", request.getParameter("value"));
            for (String field : fields) {
                saved.put(field, request.getParameter(field));
            }
            for (JSONObject other : children("profiles")) {
                boolean same = !other.getString("path").equals(path);
                for (String field : fields) {
                    same &= String.valueOf(saved.opt(field)).equals(String.valueOf(other.opt(field)));
                }
                if (same) {
                    fail(409, "A profile " + saved.opt("name") + " exists already");
                    return;
                }
            }
            ws.documents.put(path, saved.put("etag", UUID.randomUUID().toString()));
            sendJson(response, profile == null ? 201 : 200, render(path));
        }

        /**
         * Any other document under an app or a service: PUT stores it (JSON; or multipart fields and
         * the "content" part; a PUT to .../content stores the body itself), GET answers it, GET
         * .../content its content, DELETE removes it.
         */
        private void document(String method, List<String> p) throws Exception {
            boolean content = p.get(p.size() - 1).equals("content");
            String path = join(content ? p.subList(0, p.size() - 1) : p);
            if (method.equals("GET")) {
                if (content) {
                    send(ws.contents.get(path), "No content at " + path);
                } else {
                    send(ws.documents.containsKey(path) ? render(path) : null, "Nothing at " + path);
                }
            } else if (method.equals("PUT") && content) {
                Map<String, byte[]> parts = parts(request);
                ws.contents.put(path, parts.containsKey("content") ? parts.get("content") : IOUtils.toByteArray(request.getInputStream()));
                sendJson(response, 200, new JSONObject());
            } else if (method.equals("PUT") && String.valueOf(request.getContentType()).startsWith("multipart/")) {
                store(path, parts(request));
                sendJson(response, 200, render(path));
            } else if (method.equals("PUT")) {
                ws.documents.put(path, new JSONObject(body(request)));
                sendJson(response, 200, render(path));
            } else if (method.equals("DELETE")) {
                delete(path);
                sendJson(response, 200, new JSONObject());
            } else {
                sendError(response, 405, method + " is not allowed on " + path);
            }
        }

        /** The services of a kind, all of them or those of the ids (an app's), as a list; ?service_type= filters. */
        private void listServices(String kind, JSONArray ids) throws IOException {
            List<JSONObject> services = new ArrayList<JSONObject>();
            for (JSONObject service : children(kind)) {
                if ((ids == null || contains(ids, service.getString("path").substring(kind.length() + 1)))
                        && String.valueOf(request.getParameter("service_type")).equals(String.valueOf(service.opt("service_type")))) {
                    services.add(renderService(service.getString("path")));
                }
            }
            sendJson(response, 200, list(services));
        }

        private JSONObject renderService(String path) {
            JSONObject service = render(path);
            long created = service.getLong("created_at");
            long updated = service.getLong("updated_at");
            List<JSONObject> versions = new ArrayList<JSONObject>();
            for (JSONObject other : children(path.substring(0, path.indexOf('/')))) {
                if (other.optString("base", other.getString("path")).equals(service.optString("base", path))) {
                    versions.add(0, new JSONObject().put("id", render(other.getString("path")).getString("id"))
                            .put("version", other.getString("version")).put("_links", links(base + "/" + other.getString("path"))));
                }
            }
            String basePath = service.optString("base", path);
            service.put("versions", new JSONArray(versions)).put("accessLevel", "fullaccess")
                    .put("baseId", basePath.substring(basePath.lastIndexOf('/') + 1))
                    .put("created_at_utc", utc(created)).put("updated_at_utc", utc(updated));
            JSONArray jars = new JSONArray();
            for (Object link : service.getJSONArray("jars")) {
                String jar = "jars/" + ((JSONObject) link).getString("id");
                if (ws.documents.containsKey(jar)) {
                    jars.put(new JSONObject().put("type", ((JSONObject) link).getString("type")).put("jar", render(jar)));
                }
            }
            service.put("jars", jars);
            if (path.startsWith("integration/")) {
                service.put("endpoints", new JSONArray().put(new JSONObject().put("meta", ws.documents.get(path).getString("meta"))
                        .put("content", base + "/" + path + "/endpoint/content")));
            } else if (!service.has("endpoints")) {
                service.put("endpoints", new JSONArray());
            }
            for (String kind : path.startsWith("orchestration/") ? new String[] { "integration", "orchestration" } : new String[0]) {
                JSONObject links = new JSONObject();
                for (JSONObject operation : children(path + "/operations")) {
                    for (Object id : new JSONObject(operation.optString("meta", "{}")).optJSONArray(kind) == null ? new JSONArray()
                            : new JSONObject(operation.getString("meta")).getJSONArray(kind)) {
                        if (ws.documents.containsKey(kind + "/" + id)) {
                            links.put(id.toString(), new JSONObject().put("name", ws.documents.get(kind + "/" + id).getString("name"))
                                    .put("_link", new JSONObject().put("href", base + "/" + kind + "/" + id)));
                        }
                    }
                }
                service.put(kind + "_links", new JSONArray(links.toMap().values()));
            }
            JSONArray operations = new JSONArray();
            for (JSONObject operation : children(path + "/operations")) {
                operations.put(renderOperation(operation.getString("path")));
            }
            return service.put("operations", operations);
        }

        private JSONObject renderOperation(String path) {
            if (!ws.documents.containsKey(path)) {
                return null;
            }
            JSONObject operation = render(path);
            return operation.put("content", base + "/" + path + "/content")
                    .put("updated_at_utc", utc(operation.getLong("updated_at")));
        }

        /**
         * The document at the path with its id (its own, or its path's last segment) and self link
         * (and the links to its content and service, where it has them).
         */
        private JSONObject render(String path) {
            JSONObject document = new JSONObject(ws.documents.get(path).toString());
            JSONObject links = links(base + "/" + path);
            if (ws.contents.containsKey(path)) {
                links.put("content", new JSONObject().put("href", base + "/" + path + "/content"));
                document.put("content", base + "/" + path + "/content");
            }
            if (document.has("service")) {
                links.put("service", new JSONObject().put("href", document.get("service")));
            }
            String id = document.optString("id");
            return document.put("id", id.isEmpty() ? path.substring(path.lastIndexOf('/') + 1) : id).put("_links", links);
        }

        private JSONObject listOf(String path) {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject child : children(path)) {
                items.add(render(child.getString("path")));
            }
            return list(items);
        }

        /** The documents right below the path, each with its "path", in the order they were made. */
        private List<JSONObject> children(String path) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (Map.Entry<String, JSONObject> document : ws.documents.entrySet()) {
                String key = document.getKey();
                if (key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0) {
                    found.add(new JSONObject(document.getValue().toString()).put("path", key));
                }
            }
            return found;
        }

        private JSONObject serviceById(String id) {
            for (String kind : KINDS) {
                if (ws.documents.containsKey(kind + "/" + id)) {
                    return new JSONObject(ws.documents.get(kind + "/" + id).toString()).put("path", kind + "/" + id);
                }
            }
            return null;
        }

        private JSONObject serviceNamed(String name) {
            for (String kind : KINDS) {
                for (JSONObject service : children(kind)) {
                    if (service.getString("name").equalsIgnoreCase(name)) {
                        return service;
                    }
                }
            }
            return null;
        }

        private JSONObject appNamed(String name) {
            for (JSONObject app : children("apps")) {
                if (app.getString("name").equals(name)) {
                    return app;
                }
            }
            return null;
        }

        /** Stores multipart fields as the document at the path and its "content" part as its content. */
        private void store(String path, Map<String, byte[]> parts) {
            JSONObject document = new JSONObject();
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                if (part.getKey().equals("content")) {
                    ws.contents.put(path, part.getValue());
                } else {
                    document.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                }
            }
            ws.documents.put(path, document);
        }

        /** Removes a service and its links to apps. */
        private void deleteService(String path) {
            for (JSONObject app : children("apps")) {
                remove(ws.documents.get(app.getString("path")).getJSONArray("services"), path.substring(path.indexOf('/') + 1));
            }
            delete(path);
        }

        /** Removes the document at the path, its content and everything below it. */
        private void delete(String path) {
            ws.documents.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
            ws.contents.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
        }

        private void copy(String from, String to) {
            if (ws.contents.containsKey(from)) {
                ws.contents.put(to, ws.contents.get(from));
            }
        }

        private void touch(String service) {
            ws.documents.get(service).put("etag", UUID.randomUUID().toString()).put("updated_at", System.currentTimeMillis());
        }

        private boolean matches(JSONObject document, String field) {
            String wanted = request.getParameter(field);
            return wanted == null || wanted.isEmpty() || wanted.equals(document.optString(field));
        }

        private String newId() {
            return String.valueOf(++ws.lastId);
        }

        private void send(Object found, String missing) throws IOException {
            if (found == null) {
                sendError(response, 404, missing);
            } else if (found instanceof byte[]) {
                sendBytes((byte[]) found, "application/octet-stream");
            } else {
                sendJson(response, 200, found);
            }
        }

        private void sendBytes(byte[] bytes, String contentType) throws IOException {
            response.setStatus(200);
            response.setContentType(contentType);
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        }

        /** An error as both readers of the workspace's errors take it: "message", and "details" with "errmsg". */
        private void fail(int status, String message) throws IOException {
            sendJson(response, status, new JSONObject().put("message", message)
                    .put("details", new JSONObject().put("errmsg", message)));
        }
    }

    /**
     * The parameters of a stored operation as the console reads them: inputs and headers by name
     * with their meta type, and outputs by name, collections and records with their fields.
     */
    private static JSONObject parameterList(byte[] content) throws IOException {
        try {
            Service operation = OperationDeserializer.deserializeOperation(content);
            JSONObject inputs = new JSONObject();
            JSONObject headers = new JSONObject();
            JSONObject outputs = new JSONObject();
            if (operation.getServiceInput() != null) {
                params(inputs, operation.getServiceInput().getParams());
                for (TemplateParam template : operation.getServiceInput().getTparams()) {
                    params(inputs, template.getParam());
                }
                for (Header header : operation.getServiceInput().getHeaders()) {
                    params(headers, header.getParam());
                }
            }
            if (operation.getServiceOutput() != null) {
                fields(outputs, operation.getServiceOutput().getParams(), operation.getServiceOutput().getDatasets(),
                        operation.getServiceOutput().getRecords());
            }
            return new JSONObject().put("inputs", inputs).put("headers", headers).put("outputs", outputs);
        } catch (javax.xml.bind.JAXBException e) {
            throw new IOException(e);
        }
    }

    private static void params(JSONObject into, List<Param> params) {
        for (Param param : params) {
            into.put(param.getName(), new JSONObject().put("meta", new JSONObject()
                    .put("type", param.getDataType() == null ? "string" : param.getDataType())));
        }
    }

    private static void fields(JSONObject into, List<Param> params, List<Dataset> datasets, List<Record> records) {
        params(into, params);
        for (Dataset dataset : datasets) {
            JSONObject fields = new JSONObject();
            fields(fields, dataset.getParams(), dataset.getDatasets(), dataset.getRecords());
            into.put(dataset.getId(), new JSONObject().put("meta", new JSONObject().put("type", "dataset")).put("fields", fields));
        }
        for (Record record : records) {
            JSONObject fields = new JSONObject();
            fields(fields, record.getParams(), record.getDatasets(), record.getRecords());
            into.put(record.getId(), new JSONObject().put("meta", new JSONObject().put("type", "record")).put("fields", fields));
        }
    }

    private static JSONObject list(List<JSONObject> items) {
        return new JSONObject().put("count", items.size()).put("content", new JSONArray(items));
    }

    private static JSONObject links(String self) {
        return new JSONObject().put("self", new JSONObject().put("href", self));
    }

    private static boolean contains(JSONArray values, String value) {
        for (Object each : values) {
            if (value.equals(each)) {
                return true;
            }
        }
        return false;
    }

    private static void remove(JSONArray values, String value) {
        for (Iterator<Object> i = values.iterator(); i.hasNext();) {
            if (value.equals(i.next())) {
                i.remove();
            }
        }
    }

    private static String text(Map<String, byte[]> parts, String name, String otherwise) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : otherwise;
    }

    private static String join(List<String> segments) {
        StringBuilder joined = new StringBuilder();
        for (String segment : segments) {
            joined.append(joined.length() == 0 ? "" : "/").append(segment);
        }
        return joined.toString();
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}

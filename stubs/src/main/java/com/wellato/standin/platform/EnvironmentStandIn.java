package com.wellato.standin.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Stand-in for the runtime servers of the platform's environments, which are servers that command
 * other machines, so a plain stand-in and not a product: served at /env on the console's origin,
 * it answers at /{environment_guid}/{feature}, the base_urls that the accounts stand-in hands out
 * for each environment of its settings that has the feature (server, sync, kpns, emm, logic). The
 * services runtime (server) answers from what it was sent: the object-service test,
 * api/v1/test/service/{verb}, from the service's definition, the object, the payload and the query
 * parameters; it keeps that definition and answers the service's metadata,
 * services/metadata/v1/{name}, from it. It also keeps the services that the accounts publish API
 * deploys to it (api/v1/services: the serviceconfig and customlib zips), and the object services
 * among them are those whose metadata it answers; ServicesRuntime runs the published integration
 * services' operations and keeps the object services' records. The other features are handed to
 * SyncConsole (sync), PushMessaging (kpns), DeviceManagement (emm) and LogicServer (logic). It
 * takes a claims token of the accounts stand-in in X-Kony-Authorization.
 */
public class EnvironmentStandIn extends PlatformStandIn {

    private static final long serialVersionUID = 1L;

    /** environment guid -> the object services the services runtime holds, by name */
    private final Map<String, JSONObject> deployed = new ConcurrentHashMap<String, JSONObject>();
    /** environment guid -> the services published to it: the serviceconfig and customlib zips */
    private final Map<String, Map<String, byte[]>> published = new ConcurrentHashMap<String, Map<String, byte[]>>();
    private final ServicesRuntime runtime = new ServicesRuntime();
    private final SyncConsole syncConsole = new SyncConsole();
    private final LogicServer logicServer = new LogicServer();
    private final PushMessaging pushMessaging = new PushMessaging();
    private final DeviceManagement deviceManagement = new DeviceManagement();

    @Override
    protected void answer(String method, String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String[] parts = path.split("/", 4);
        JSONObject environment = parts.length > 2 ? environment(settings, parts[1]) : null;
        String route = method + " /" + (parts.length > 3 ? parts[3] : "");
        if (environment == null || !environment.getJSONArray("features").toList().contains(parts[2])) {
            sendError(response, 404, "No environment runtime at " + path);
        } else if (claims(request.getHeader("X-Kony-Authorization")) == null) {
            sendError(response, 401, "A claims token is required");
        } else if (parts[2].equals("server") && route.startsWith("POST /api/v1/test/service/")) {
            testService(parts[1], route.substring("POST /api/v1/test/service/".length()), request, response);
        } else if (parts[2].equals("server") && route.startsWith("GET /services/metadata/v1/")) {
            metadata(parts[1], route.substring("GET /services/metadata/v1/".length()), response);
        } else if (parts[2].equals("server") && route.equals("POST /api/v1/services")) {
            services(parts[1], request, response);
        } else if (parts[2].equals("server") && route.matches("\\w+ /services/data/v1/[^/]+/objects/[^/]+")) {
            String[] names = route.substring(route.indexOf("/services/data/v1/") + "/services/data/v1/".length()).split("/");
            JSONObject service = deployed(parts[1]).optJSONObject(names[0]);
            if (service == null) {
                refuse(response, 404, "No object service " + names[0] + " in this environment");
            } else {
                Map<String, byte[]> held = published.get(parts[1]);
                runtime.records(parts[1], unzip(held == null ? null : held.get("serviceconfig")), service, names[2], request,
                        response);
            }
        } else if (parts[2].equals("server") && route.matches("(GET|POST) /services/[^/]+/[^/]+")) {
            String[] names = route.substring(route.indexOf("/services/") + "/services/".length()).split("/");
            Map<String, byte[]> held = published.get(parts[1]);
            runtime.operation(unzip(held == null ? null : held.get("serviceconfig")), names[0], names[1], request, response);
        } else if (parts[2].equals("sync")) {
            syncConsole.answer(parts[1], route, request, response);
        } else if (parts[2].equals("kpns")) {
            pushMessaging.answer(parts[1], route, request, response);
        } else if (parts[2].equals("logic")) {
            logicServer.answer(parts[1], route, request, response);
        } else if (parts[2].equals("emm")) {
            deviceManagement.answer(settings, parts[1], route, request, response);
        } else {
            sendError(response, 404, "No such resource: " + route + " on " + parts[2]);
        }
    }

    /**
     * The object-service test of a verb of an object: the records of the payload (none for a read).
     * The runtime keeps the object service's definition it is sent. 400 for a request without the
     * definition or the object, or with a payload that is not JSON; 404 when the definition has no
     * such object or verb.
     */
    private void testService(String environment, String verb, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        JSONObject sent = new JSONObject();
        for (Map.Entry<String, byte[]> part : parts(request).entrySet()) {
            sent.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
        }
        JSONArray records = new JSONArray();
        JSONObject service;
        try {
            if (!sent.optString("testPayLoad").isEmpty()) {
                Object payload = new JSONArray("[" + sent.getString("testPayLoad") + "]").get(0);
                if (!(payload instanceof JSONObject || payload instanceof JSONArray)) {
                    throw new JSONException("the payload is neither a record nor a list of records");
                }
                records = payload instanceof JSONArray ? (JSONArray) payload : records.put(payload);
            }
            service = XML.toJSONObject(sent.getString("serviceconfig")).getJSONObject("objectService");
            sent.getString("testObjectId");
        } catch (JSONException e) {
            refuse(response, 400, "The test needs the object service's definition, the object and a JSON payload: " + e.getMessage());
            return;
        }
        JSONObject object = object(service, sent.getString("testObjectId"));
        if (object == null || !object.optJSONObject("verbs", new JSONObject()).has(verb)) {
            refuse(response, 404, "Object service " + service.get("name") + " has no verb " + verb + " of object "
                    + sent.getString("testObjectId"));
            return;
        }
        deployed(environment).put(String.valueOf(service.get("name")), service);
        sendJson(response, 200, new JSONObject().put("opstatus", 0).put("httpStatusCode", 200)
                .put("object", sent.getString("testObjectId")).put("verb", verb).put("records", records)
                .put("queryParams", sent.optString("testQueryParams")));
    }

    /**
     * The metadata of an object service the runtime holds ({name}, or {name}/{object} for one object):
     * a table for each object, with its fields as columns.
     */
    private void metadata(String environment, String path, HttpServletResponse response) throws IOException {
        String[] names = path.split("/", 2);
        String name = names[0];
        JSONObject service = deployed(environment).optJSONObject(name);
        if (service == null) {
            refuse(response, 404, "No object service " + name + " in this environment");
            return;
        }
        JSONArray tables = new JSONArray();
        for (Object object : list(service.opt("objects"))) {
            JSONObject table = (JSONObject) object;
            if (names.length > 1 && !names[1].equals(String.valueOf(table.get("name")))) {
                continue;
            }
            tables.put(new JSONObject().put("name", String.valueOf(table.get("name"))).put("appId", name)
                    .put("columns", list(table.opt("fields"))).put("verbs", new JSONArray(table.optJSONObject("verbs", new JSONObject()).keySet())));
        }
        if (tables.length() == 0 && names.length > 1) {
            refuse(response, 404, "No object " + names[1] + " of object service " + name + " in this environment");
            return;
        }
        sendJson(response, 200, new JSONObject().put("Metadata", new JSONObject().put("tables", tables)));
    }

    /**
     * The services that the accounts publish API deploys here: the serviceconfig zip (a folder per
     * service with its definition) and the customlib zip of the custom libraries replace what the
     * runtime held, and the object services among them are those whose metadata it answers.
     */
    private void services(String environment, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, byte[]> sent = parts(request);
        if (!sent.containsKey("serviceconfig")) {
            refuse(response, 400, "The services need the part serviceconfig");
            return;
        }
        Map<String, byte[]> before = published.put(environment, sent);
        for (JSONObject service : objectServices(before == null ? null : before.get("serviceconfig"))) {
            deployed(environment).remove(String.valueOf(service.get("name")));
        }
        JSONArray names = new JSONArray();
        for (JSONObject service : objectServices(sent.get("serviceconfig"))) {
            deployed(environment).put(String.valueOf(service.get("name")), service);
            names.put(String.valueOf(service.get("name")));
        }
        sendJson(response, 200, new JSONObject().put("objectServices", names)
                .put("libraries", new JSONArray(unzip(sent.get("customlib")).keySet())));
    }

    /** The object services of a serviceconfig zip: each definition whose root is objectService. */
    private static List<JSONObject> objectServices(byte[] serviceconfig) throws IOException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (byte[] definition : unzip(serviceconfig).values()) {
            try {
                JSONObject service = XML.toJSONObject(new String(definition, "UTF-8")).optJSONObject("objectService");
                if (service != null) {
                    found.add(service);
                }
            } catch (JSONException e) {
                // not a definition of XML
            }
        }
        return found;
    }

    private JSONObject deployed(String environment) {
        deployed.putIfAbsent(environment, new JSONObject());
        return deployed.get(environment);
    }

    private static JSONObject object(JSONObject service, String name) {
        for (Object object : list(service.opt("objects"))) {
            if (object instanceof JSONObject && name.equals(String.valueOf(((JSONObject) object).get("name")))) {
                return (JSONObject) object;
            }
        }
        return null;
    }

    /** A value of XML read as JSON: an element that stands once is not in an array. */
    static JSONArray list(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : value == null ? new JSONArray() : new JSONArray().put(value);
    }

    private static void refuse(HttpServletResponse response, int status, String message) throws IOException {
        sendJson(response, status, new JSONObject().put("opstatus", status).put("errmsg", message));
    }

    /** The state of a feature of an environment of the settings: provisioned, unless its feature_status names another. */
    static String status(JSONObject environment, String feature) {
        return environment.optJSONObject("feature_status", new JSONObject()).optString(feature, "provisioned");
    }

    /** The environment of the settings' accounts with this guid, or null. */
    static JSONObject environment(JSONObject settings, String guid) {
        for (Object account : settings.getJSONArray("accounts")) {
            for (Object environment : ((JSONObject) account).optJSONArray("environments") == null ? new JSONArray()
                    : ((JSONObject) account).getJSONArray("environments")) {
                if (((JSONObject) environment).getString("environment_guid").equals(guid)) {
                    return (JSONObject) environment;
                }
            }
        }
        return null;
    }

    /**
     * An environment of the settings as the accounts API describes it: provisioned, each of its
     * features provisioned (or in the state its feature_status names), with its base URL and
     * admin console on this context of the origin.
     */
    static JSONObject describe(JSONObject environment, String origin) {
        JSONObject described = new JSONObject(environment.toString()).put("status_text", "provisioned");
        JSONArray features = new JSONArray();
        JSONObject urls = new JSONObject();
        for (Object feature : environment.getJSONArray("features")) {
            features.put(new JSONObject().put("name", feature).put("status", status(environment, (String) feature)));
            urls.put((String) feature, origin + "/env/" + environment.getString("environment_guid") + "/" + feature);
        }
        return described.put("features", features).put("base_urls", urls).put("admin_consoles", urls);
    }
}

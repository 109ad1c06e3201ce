package com.wellato.standin.platform;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the runtime servers of the platform's environments, which are servers that command
 * other machines, so a plain stand-in and not a product: served at /env on the console's origin,
 * it answers at /{environment_guid}/{feature}, the base_urls that the accounts stand-in hands out
 * for each environment of its settings that has the feature (server, sync, kpns, emm). The services
 * runtime (server) answers the object-service test, api/v1/test/service/{verb}, from what it was
 * sent: the service configuration, the object, the payload and the query parameters. It takes a
 * claims token of the accounts stand-in in X-Kony-Authorization.
 */
public class EnvironmentStandIn extends PlatformStandIn {

    private static final long serialVersionUID = 1L;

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
            testService(route.substring("POST /api/v1/test/service/".length()), request, response);
        } else {
            sendError(response, 404, "No such resource: " + route + " on " + parts[2]);
        }
    }

    /**
     * The object-service test of a verb: the records of the payload (none for a read), or 400 for a
     * request without the service configuration or the object, or with a payload that is not JSON.
     */
    private void testService(String verb, HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject sent = new JSONObject();
        try {
            for (Part part : request.getParts()) {
                sent.put(part.getName(), IOUtils.toString(part.getInputStream(), "UTF-8"));
            }
        } catch (ServletException e) {
            sent = new JSONObject();
        }
        JSONArray records = new JSONArray();
        try {
            if (!sent.optString("testPayLoad").isEmpty()) {
                Object payload = new JSONArray("[" + sent.getString("testPayLoad") + "]").get(0);
                records = payload instanceof JSONArray ? (JSONArray) payload : records.put(payload);
            }
        } catch (JSONException e) {
            sendJson(response, 400, new JSONObject().put("opstatus", 400).put("errmsg", "The payload is not JSON: " + e.getMessage()));
            return;
        }
        if (sent.optString("serviceconfig").isEmpty() || sent.optString("testObjectId").isEmpty()) {
            sendJson(response, 400, new JSONObject().put("opstatus", 400).put("errmsg", "serviceconfig and testObjectId are required"));
            return;
        }
        sendJson(response, 200, new JSONObject().put("opstatus", 0).put("httpStatusCode", 200)
                .put("object", sent.getString("testObjectId")).put("verb", verb).put("records", records)
                .put("queryParams", sent.optString("testQueryParams")));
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
     * features provisioned, with its base URL and admin console on this context of the origin.
     */
    static JSONObject describe(JSONObject environment, String origin) {
        JSONObject described = new JSONObject(environment.toString()).put("status_text", "provisioned");
        JSONArray features = new JSONArray();
        JSONObject urls = new JSONObject();
        for (Object feature : environment.getJSONArray("features")) {
            features.put(new JSONObject().put("name", feature).put("status", "provisioned"));
            urls.put((String) feature, origin + "/env/" + environment.getString("environment_guid") + "/" + feature);
        }
        return described.put("features", features).put("base_urls", urls).put("admin_consoles", urls);
    }
}

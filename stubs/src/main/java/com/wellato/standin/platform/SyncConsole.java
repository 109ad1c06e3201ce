/*
 * The path after the applications prefix is split on "/", so parts[1] is the AppID and, for code
 * generation, parts[3] is the platform. Each environment's map is created once with putIfAbsent.
 * The AppID comes from converting the uploaded XML with org.json's XML class. Code generation
 * reparses the stored XML on every call to build the zip.
 */
package com.wellato.standin.platform;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Stand-in for an environment's sync console, a server that commands other machines, so a plain
 * stand-in and not a product: EnvironmentStandIn hands it the requests to
 * /env/{environment_guid}/sync/syncconsole/api/v1/applications. It keeps, per environment, the sync
 * configurations it is sent (multipart fileData, the configuration's XML, and isKeepHistory) under
 * the AppID they name, deletes them, and answers the code generation for a platform with a zip
 * made from the stored configuration: for each sync object of each sync scope, a file
 * {platform}/{scope}/{object}.json with its attributes.
 */
public class SyncConsole {

    private static final String APPLICATIONS = "/syncconsole/api/v1/applications";

    /** environment guid -> sync application id -> {config, isKeepHistory} */
    private final Map<String, Map<String, JSONObject>> applications = new ConcurrentHashMap<String, Map<String, JSONObject>>();

    void answer(String environment, String route, HttpServletRequest request, HttpServletResponse response) throws IOException {
        applications.putIfAbsent(environment, new ConcurrentHashMap<String, JSONObject>());
        Map<String, JSONObject> held = applications.get(environment);
        String path = route.substring(route.indexOf(' ') + 1);
        String[] parts = path.substring(Math.min(path.length(), APPLICATIONS.length())).split("/");
        if (!path.startsWith(APPLICATIONS)) {
            PlatformStandIn.sendError(response, 404, "No such resource: " + route + " on the sync console");
        } else if (route.equals("POST " + APPLICATIONS)) {
            Map<String, byte[]> sent = PlatformStandIn.parts(request);
            String config = new String(sent.containsKey("fileData") ? sent.get("fileData") : new byte[0], "UTF-8");
            String appId;
            try {
                appId = String.valueOf(XML.toJSONObject(config).getJSONObject("SyncConfiguration").get("AppID"));
            } catch (JSONException e) {
                failure(response, 400, "The part fileData must be a sync configuration with its AppID");
                return;
            }
            held.put(appId, new JSONObject().put("config", config).put("isKeepHistory",
                    new String(sent.containsKey("isKeepHistory") ? sent.get("isKeepHistory") : new byte[0], "UTF-8")));
            PlatformStandIn.sendJson(response, 200, new JSONObject().put("status", "SUCCESS").put("applicationId", appId));
        } else if (parts.length < 2 || !held.containsKey(parts[1])) {
            failure(response, 404, "No sync application " + (parts.length < 2 ? "" : parts[1]) + " in this environment");
        } else if (route.startsWith("DELETE ") && parts.length == 2) {
            held.remove(parts[1]);
            PlatformStandIn.sendJson(response, 200, new JSONObject().put("status", "SUCCESS")
                    .put("message", "Sync application " + parts[1] + " deleted"));
        } else if (route.startsWith("POST ") && parts.length == 4 && parts[2].equals("codegen")) {
            Map<String, byte[]> code = new TreeMap<String, byte[]>();
            JSONObject config = XML.toJSONObject(held.get(parts[1]).getString("config")).getJSONObject("SyncConfiguration");
            for (Object scope : EnvironmentStandIn.list(config.optJSONObject("SyncScopes", new JSONObject()).opt("SyncScope"))) {
                for (Object object : EnvironmentStandIn.list(((JSONObject) scope).opt("SyncObject"))) {
                    JSONObject syncObject = (JSONObject) object;
                    JSONObject file = new JSONObject().put("scope", String.valueOf(((JSONObject) scope).get("Name")))
                            .put("object", String.valueOf(syncObject.get("GlobalName")));
                    for (Object attribute : EnvironmentStandIn.list(syncObject.optJSONObject("SyncAttributes",
                            new JSONObject()).opt("SyncAttribute"))) {
                        file.append("attributes", String.valueOf(((JSONObject) attribute).get("GlobalName")));
                    }
                    code.put(parts[3] + "/" + file.getString("scope") + "/" + file.getString("object") + ".json",
                            file.toString(2).getBytes("UTF-8"));
                }
            }
            PlatformStandIn.sendBytes(response, "application/zip", PlatformStandIn.zip(code));
        } else {
            failure(response, 404, "No such resource: " + route + " on the sync console");
        }
    }

    private static void failure(HttpServletResponse response, int status, String message) throws IOException {
        PlatformStandIn.sendJson(response, status, new JSONObject().put("status", "FAILURE").put("message", message));
    }
}

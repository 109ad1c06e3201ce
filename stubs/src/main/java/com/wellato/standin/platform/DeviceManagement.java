package com.wellato.standin.platform;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an environment's device management service, a server that commands other machines,
 * so a plain stand-in and not a product: EnvironmentStandIn hands it the requests to
 * /env/{environment_guid}/emm/api/v1. It keeps, per environment, the managed apps it is sent: a
 * multipart POST of direct/app/create (files, the binaries' zip, and mgmtAppProfile, the app with
 * its mgmtAppPlatformMaps), direct/app/upgradeplatforms and addplatforms for an app's id; it
 * answers an app's id by its externalId (direct/app/getid) and the app with its platforms
 * (direct/app/mgmt/{id}/get), deletes platforms (direct/app/delete, a JSON array of their ids)
 * and publishes or unpublishes one (apps/{id}/platform/{platform}/publish|unpublish). A platform is
 * wrapped as soon as it is received. Its active groups and users (direct/groups/active?name&amp;source
 * and direct/users/active?displayName&amp;source) are those of the settings' device_management.
 */
public class DeviceManagement {

    /** environment guid -> app id -> app, with its platforms */
    private final Map<String, Map<String, JSONObject>> apps = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    private final AtomicLong lastId = new AtomicLong(1000);

    void answer(JSONObject settings, String environment, String route, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        apps.putIfAbsent(environment, new ConcurrentHashMap<String, JSONObject>());
        Map<String, JSONObject> held = apps.get(environment);
        String[] parts = route.split(" /")[1].split("/");
        if (route.equals("GET /api/v1/direct/app/getid")) {
            for (JSONObject app : held.values()) {
                if (app.getString("externalId").equals(request.getParameter("externalId"))) {
                    PlatformStandIn.send(response, 200, "text/plain", app.getString("id"));
                    return;
                }
            }
            PlatformStandIn.sendError(response, 404, "No app with the externalId " + request.getParameter("externalId"));
        } else if (route.matches("GET /api/v1/direct/app/mgmt/[^/]+/get")) {
            if (held.containsKey(parts[5])) {
                PlatformStandIn.sendJson(response, 200, held.get(parts[5]));
            } else {
                PlatformStandIn.sendError(response, 404, "No app " + parts[5]);
            }
        } else if (route.matches("POST /api/v1/direct/app/(create|upgradeplatforms|addplatforms)")) {
            save(held, parts[4], request, response);
        } else if (route.equals("POST /api/v1/direct/app/delete")
                && "DELETE".equalsIgnoreCase(request.getHeader("X-HTTP-Method-Override"))) {
            Set<String> ids = new HashSet<String>();
            for (Object id : new JSONArray(PlatformStandIn.body(request))) {
                ids.add(String.valueOf(id));
            }
            for (JSONObject app : held.values()) {
                for (Iterator<Object> i = app.getJSONArray("platforms").iterator(); i.hasNext();) {
                    if (ids.contains(((JSONObject) i.next()).getString("id"))) {
                        i.remove();
                    }
                }
            }
            PlatformStandIn.sendJson(response, 200, new JSONObject().put("deleted", ids));
        } else if (route.matches("PUT /api/v1/apps/[^/]+/platform/[^/]+/(publish|unpublish)")) {
            JSONObject platform = held.containsKey(parts[3]) ? platform(held.get(parts[3]), parts[5]) : null;
            if (platform == null) {
                PlatformStandIn.sendError(response, 404, "No platform " + parts[5] + " of app " + parts[3]);
            } else {
                PlatformStandIn.sendJson(response, 200, platform.put("published", parts[6].equals("publish")));
            }
        } else if (route.matches("GET /api/v1/direct/(groups|users)/active")) {
            String kind = parts[3].substring(0, parts[3].length() - 1);
            String filter = String.valueOf(request.getParameter(kind.equals("group") ? "name" : "displayName")).toLowerCase();
            List<String> sources = Arrays.asList(String.valueOf(request.getParameter("source")).split(","));
            JSONArray found = new JSONArray();
            for (Object each : settings.getJSONObject("device_management").getJSONArray(parts[3])) {
                JSONObject target = (JSONObject) each;
                if (target.getString(kind.equals("group") ? "name" : "displayName").toLowerCase().contains(filter)
                        && sources.contains(target.getString("source"))
                        && (!"true".equals(request.getParameter("activeFlag")) || target.getBoolean("activeFlag"))) {
                    found.put(target);
                }
            }
            PlatformStandIn.sendJson(response, 200, new JSONObject().put(kind, found));
        } else {
            PlatformStandIn.sendError(response, 404, "No such resource: " + route + " on device management");
        }
    }

    /**
     * create: a new app from mgmtAppProfile (name, externalId, its platforms), answered with its
     * platforms under "platform"; upgradeplatforms and addplatforms: the app of the profile's id
     * gets the profile's platforms, which replace (upgrade) or join (add) those of the same type.
     */
    private void save(Map<String, JSONObject> held, String verb, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, byte[]> sent = PlatformStandIn.parts(request);
        JSONObject profile;
        try {
            profile = new JSONObject(new String(sent.get("mgmtAppProfile"), "UTF-8"));
            profile.getJSONArray("mgmtAppPlatformMaps");
        } catch (JSONException | NullPointerException e) {
            PlatformStandIn.sendError(response, 400, "The part mgmtAppProfile must be an app with its mgmtAppPlatformMaps");
            return;
        }
        JSONObject app = verb.equals("create") ? null : held.get(profile.optString("id"));
        if (app == null && !verb.equals("create")) {
            PlatformStandIn.sendError(response, 400, "No app " + profile.optString("id") + " to " + verb);
            return;
        } else if (app == null) {
            app = new JSONObject().put("id", String.valueOf(lastId.incrementAndGet())).put("name", profile.optString("name"))
                    .put("externalId", profile.optString("externalId")).put("platforms", new JSONArray());
            held.put(app.getString("id"), app);
        }
        JSONArray received = new JSONArray();
        for (Object each : profile.getJSONArray("mgmtAppPlatformMaps")) {
            JSONObject map = (JSONObject) each;
            String type = map.getString("platformType").toLowerCase();
            for (Iterator<Object> i = app.getJSONArray("platforms").iterator(); verb.equals("upgradeplatforms") && i.hasNext();) {
                if (((JSONObject) i.next()).getJSONObject("platformType").getString("platformIdentifier").equals(type)) {
                    i.remove();
                }
            }
            JSONObject platform = new JSONObject(map.toString()).put("id", String.valueOf(lastId.incrementAndGet()))
                    .put("version", map.optString("platformVersion")).put("published", !profile.optBoolean("isPreview"))
                    .put("binaryPackageStatus", 1).put("lastUpdatedEpochTimestamp", System.currentTimeMillis())
                    .put("platformType", new JSONObject().put("platformIdentifier", type))
                    .put("files", new JSONArray(PlatformStandIn.unzip(sent.get("files")).keySet()));
            app.getJSONArray("platforms").put(platform);
            received.put(new JSONObject().put("id", platform.getString("id")).put("version", platform.getString("version"))
                    .put("platform", new JSONObject().put("platformIdentifier", type)));
        }
        PlatformStandIn.sendJson(response, 200, new JSONObject().put("id", app.getString("id")).put("platform", received));
    }

    private static JSONObject platform(JSONObject app, String id) {
        for (Object platform : app.getJSONArray("platforms")) {
            if (((JSONObject) platform).getString("id").equals(id)) {
                return (JSONObject) platform;
            }
        }
        return null;
    }
}

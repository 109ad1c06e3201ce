/*
 * Each request is routed by splitting the route into method and path, then splitting the path
 * after the applications prefix on "/", so parts[1] is the appId and parts[2] a sub-resource such
 * as publish, apple or certificates. Each environment's app map is created once with putIfAbsent.
 * A certificate upload stores only a URL built from the request URL, and the certificate bytes are
 * not kept.
 */
package com.wellato.standin.platform;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for an environment's push messaging service, a server that commands other machines, so
 * a plain stand-in and not a product: EnvironmentStandIn hands it the requests to
 * /env/{environment_guid}/kpns/api/v1/applications. It keeps, per environment, the messaging apps it
 * is sent by their appId (POST creates one, PUT updates it), their Apple certificates (a multipart
 * POST of .../apple; DELETE .../certificates?isDev&amp;isIpad removes one) and their status,
 * Published or Unpublished (POST .../publish and .../unpublish), and deletes them. An unknown app
 * is a 400, as the messaging service answers it.
 */
public class PushMessaging {

    private static final String APPLICATIONS = "/api/v1/applications";
    private static final String[] CERTIFICATES = { "appleCert", "appleCertDev", "ipadCert", "ipadCertDev" };

    /** environment guid -> appId -> the app as it was sent, with its status and certificate URLs */
    private final Map<String, Map<String, JSONObject>> applications = new ConcurrentHashMap<String, Map<String, JSONObject>>();

    void answer(String environment, String route, HttpServletRequest request, HttpServletResponse response) throws IOException {
        applications.putIfAbsent(environment, new ConcurrentHashMap<String, JSONObject>());
        Map<String, JSONObject> held = applications.get(environment);
        String method = route.substring(0, route.indexOf(' '));
        String path = route.substring(route.indexOf(' ') + 1);
        String[] parts = path.substring(Math.min(path.length(), APPLICATIONS.length())).split("/");
        String url = request.getRequestURL().toString();
        JSONObject app = parts.length > 1 ? held.get(parts[1]) : null;
        if (!path.startsWith(APPLICATIONS)) {
            PlatformStandIn.sendError(response, 404, "No such resource: " + route + " on the messaging service");
        } else if (route.equals("POST " + APPLICATIONS)) {
            JSONObject sent;
            try {
                sent = new JSONObject(PlatformStandIn.body(request));
                sent.getString("appId");
            } catch (JSONException e) {
                PlatformStandIn.sendError(response, 400, "A messaging app needs its appId: " + e.getMessage());
                return;
            }
            held.put(sent.getString("appId"), sent.put("status", "Unpublished"));
            PlatformStandIn.sendJson(response, 201, sent);
        } else if (app == null && parts.length > 2 && (parts[2].equals("publish") || parts[2].equals("unpublish"))) {
            PlatformStandIn.sendError(response, 400, "Application not found for publishing/unpublishing");
        } else if (app == null) {
            PlatformStandIn.sendError(response, 400, "Invalid AppID provided or no application found with provided AppID");
        } else if (parts.length == 2 && method.equals("GET")) {
            PlatformStandIn.sendJson(response, 200, app);
        } else if (parts.length == 2 && method.equals("PUT")) {
            JSONObject sent = new JSONObject(PlatformStandIn.body(request));
            for (String key : sent.keySet()) {
                app.put(key, sent.get(key));
            }
            PlatformStandIn.sendJson(response, 200, app);
        } else if (parts.length == 2 && method.equals("DELETE")) {
            held.remove(parts[1]);
            PlatformStandIn.sendJson(response, 200, new JSONObject().put("message", "Application " + parts[1] + " deleted"));
        } else if (parts.length == 3 && method.equals("POST") && (parts[2].equals("publish") || parts[2].equals("unpublish"))) {
            PlatformStandIn.sendJson(response, 200, app.put("status", parts[2].equals("publish") ? "Published" : "Unpublished"));
        } else if (parts.length == 3 && method.equals("POST") && parts[2].equals("apple")) {
            Map<String, byte[]> sent = PlatformStandIn.parts(request);
            app.put("appleApplicationMode", new String(sent.containsKey("appleApplicationMode") ? sent.get("appleApplicationMode")
                    : new byte[0], "UTF-8"));
            for (String certificate : CERTIFICATES) {
                if (sent.containsKey(certificate)) {
                    app.put(certificate + "Url", url.substring(0, url.length() - "apple".length()) + "certificates?isDev="
                            + certificate.endsWith("Dev") + "&isIpad=" + certificate.startsWith("ipad"));
                }
            }
            PlatformStandIn.sendJson(response, 200, app);
        } else if (parts.length == 3 && method.equals("DELETE") && parts[2].equals("certificates")) {
            String certificate = (Boolean.parseBoolean(request.getParameter("isIpad")) ? "ipadCert" : "appleCert")
                    + (Boolean.parseBoolean(request.getParameter("isDev")) ? "Dev" : "");
            if (app.remove(certificate + "Url") == null) {
                PlatformStandIn.sendError(response, 400, "The app has no certificate " + certificate);
            } else {
                PlatformStandIn.sendJson(response, 200, app);
            }
        } else {
            PlatformStandIn.sendError(response, 404, "No such resource: " + route + " on the messaging service");
        }
    }
}

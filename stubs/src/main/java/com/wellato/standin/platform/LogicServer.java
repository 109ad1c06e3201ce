package com.wellato.standin.platform;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stand-in for an environment's logic (Node.js package) server, a server that commands other
 * machines, so a plain stand-in and not a product: EnvironmentStandIn hands it the requests to
 * /env/{environment_guid}/logic/logicadmin/api/v1. It keeps, per environment, the package it is
 * sent to publish (multipart content, a zip, and name): POST publish takes it (400 without
 * content), POST unpublish removes it, and GET publishstatus answers PUBLISHED while it holds one,
 * else NOT_PUBLISHED.
 */
public class LogicServer {

    private static final String API = "/logicadmin/api/v1/";

    /** environment guid -> the published package: its name and size */
    private final Map<String, JSONObject> published = new ConcurrentHashMap<String, JSONObject>();

    void answer(String environment, String route, HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject held = published.get(environment);
        if (route.equals("POST " + API + "publish")) {
            Map<String, byte[]> sent = PlatformStandIn.parts(request);
            if (!sent.containsKey("content")) {
                PlatformStandIn.sendError(response, 400, "A package to publish needs the part content");
                return;
            }
            published.put(environment, new JSONObject().put("name", new String(sent.containsKey("name") ? sent.get("name")
                    : new byte[0], "UTF-8")).put("size", sent.get("content").length));
            PlatformStandIn.sendJson(response, 200, published.get(environment).put("publishStatus", "PUBLISHED"));
        } else if (route.equals("POST " + API + "unpublish")) {
            published.remove(environment);
            PlatformStandIn.sendJson(response, 200, new JSONObject().put("publishStatus", "NOT_PUBLISHED"));
        } else if (route.equals("GET " + API + "publishstatus")) {
            PlatformStandIn.sendJson(response, 200, (held == null ? new JSONObject() : held).put("publishStatus",
                    held == null ? "NOT_PUBLISHED" : "PUBLISHED"));
        } else {
            PlatformStandIn.sendError(response, 404, "No such resource: " + route + " on the logic server");
        }
    }
}

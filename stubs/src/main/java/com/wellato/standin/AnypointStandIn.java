package com.wellato.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the MuleSoft Anypoint platform, which can't be had here: the sign-in and the API
 * catalog calls that com.wellato.mule makes, answered from the one account and the APIs it is given.
 * Each API is {"id", "name", "description", "versions": [{"id", "name", "description", "raml"}]}.
 * Access tokens are made per sign-in; the organization id is made at start.
 */
public class AnypointStandIn extends StandInServer {

    private final String username;
    private final String password;
    private final JSONArray apis;
    private final String organizationId = UUID.randomUUID().toString();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public AnypointStandIn(String username, String password, JSONArray apis) {
        this.username = username;
        this.password = password;
        this.apis = apis;
    }

    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/accounts/login") && exchange.getRequestMethod().equals("POST")) {
            JSONObject credentials;
            try (InputStream in = exchange.getRequestBody()) {
                credentials = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
            if (!username.equals(credentials.optString("username")) || !password.equals(credentials.optString("password"))) {
                send(exchange, 401, "{\"message\":\"Invalid username or password\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            accessTokens.add(token);
            send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").toString());
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        if (path.equals("/accounts/api/me")) {
            send(exchange, 200, new JSONObject().put("user", new JSONObject().put("username", username)
                    .put("organization", new JSONObject().put("id", organizationId))).toString());
            return;
        }
        // /apiplatform/repository/v2/organizations/{org}/apis[/{api}/versions[/{version}/files/root]]
        String[] parts = path.split("/");
        if (parts.length < 7 || !path.startsWith("/apiplatform/repository/v2/organizations/" + organizationId + "/apis")) {
            send(exchange, 404, "{\"message\":\"Not found\"}");
        } else if (parts.length == 7) {
            send(exchange, 200, new JSONObject().put("apis", apis).toString());
        } else {
            JSONObject api = find(apis, parts[7]);
            JSONObject version = api == null || parts.length < 11 ? null : find(api.getJSONArray("versions"), parts[9]);
            if (api != null && parts.length == 9) {
                send(exchange, 200, new JSONObject().put("versions", api.getJSONArray("versions")).toString());
            } else if (version != null && path.endsWith("/files/root")) {
                send(exchange, 200, version.getString("raml"));
            } else {
                send(exchange, 404, "{\"message\":\"Not found\"}");
            }
        }
    }

    private static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).get("id")).equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}

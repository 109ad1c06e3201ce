package com.wellato.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an SAP gateway, which can't be had here: the /v1/Logon sign-in and the metadata reads
 * that com.wellato.skyrest makes, answered from the one user and the metadata it is given. Logon
 * checks the prefix-Request-User, -Request-Password and -Caller-Id headers and answers a new session
 * key in prefix-Session-Key; every other request must send a key it gave. A path below /v1 walks the
 * metadata: a name picks an object's member, or the element of an array with that "name".
 */
public class SAPGatewayStandIn extends StandInServer {

    private final String headerPrefix;
    private final String user;
    private final String password;
    private final String callerId;
    private final JSONObject metadata;
    private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();

    public SAPGatewayStandIn(String headerPrefix, String user, String password, String callerId, JSONObject metadata) {
        this.headerPrefix = headerPrefix;
        this.user = user;
        this.password = password;
        this.callerId = callerId;
        this.metadata = metadata;
    }

    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/Logon")) {
            if (!user.equals(header(exchange, "Request-User")) || !password.equals(header(exchange, "Request-Password"))
                    || !callerId.equals(header(exchange, "Caller-Id"))) {
                send(exchange, 401, "{\"message\":\"Logon failed: wrong user, password or caller id\"}");
                return;
            }
            String sessionKey = UUID.randomUUID().toString();
            sessionKeys.add(sessionKey);
            exchange.getResponseHeaders().set(headerPrefix + "-Session-Key", sessionKey);
            send(exchange, 200, "{\"message\":\"Logged on\"}");
            return;
        }
        if (!sessionKeys.contains(header(exchange, "Session-Key"))) {
            send(exchange, 401, "{\"message\":\"No valid session key\"}");
            return;
        }
        Object node = path.startsWith("/v1/") ? metadata : null;
        for (String name : path.length() > 4 ? path.substring(4).split("/") : new String[0]) {
            node = child(node, name);
        }
        if (node == null) {
            send(exchange, 404, "{\"message\":\"Not found: " + path + "\"}");
        } else {
            send(exchange, 200, node.toString());
        }
    }

    private String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(headerPrefix + "-" + name);
    }

    private static Object child(Object node, String name) {
        if (node instanceof JSONObject) {
            return ((JSONObject) node).opt(name);
        }
        if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                if (item instanceof JSONObject && name.equals(((JSONObject) item).optString("name"))) {
                    return item;
                }
            }
        }
        return null;
    }
}

package com.wellato.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an SAP gateway, which can't be had here: the /v1/Logon sign-in and the metadata reads
 * that com.wellato.skyrest makes, answered from the one user and the metadata it is given. Logon
 * checks the prefix-Request-User, -Request-Password and -Caller-Id headers and answers a new session
 * key in prefix-Session-Key, and in its body's entry.headers; every other request must send a key it
 * gave. A path below /v1 walks the metadata: a name picks an object's member, or the element of an
 * array with that "name". /v1/{data object} holds that data object's records, in memory: GET answers
 * those whose fields equal the query's parameters that have a value, POST adds the JSON record sent,
 * PUT and PATCH change the record with the sent record's "id", DELETE /v1/{data object}/{id} removes
 * it; each answers {"entry": records}.
 */
public class SAPGatewayStandIn extends StandInServer {

    private final String headerPrefix;
    private final String user;
    private final String password;
    private final String callerId;
    private final JSONObject metadata;
    private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<String, List<JSONObject>>();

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
            send(exchange, 200, new JSONObject().put("entry", new JSONObject().put("headers",
                    new JSONObject().put(headerPrefix + "-Session-Key", sessionKey))).toString());
            return;
        }
        String sessionKey = header(exchange, "Session-Key");
        if (sessionKey == null || !sessionKeys.contains(sessionKey)) {
            send(exchange, 401, "{\"message\":\"No valid session key\"}");
            return;
        }
        String[] parts = path.split("/");
        if (parts.length > 2 && parts.length < 5 && parts[1].equals("v1") && dataObject(parts[2])) {
            data(exchange, parts);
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

    private boolean dataObject(String name) {
        for (Object library : metadata.optJSONArray("Libraries") == null ? new JSONArray() : metadata.getJSONArray("Libraries")) {
            if (child(((JSONObject) library).opt("DataObjects"), name) != null) {
                return true;
            }
        }
        return false;
    }

    private void data(HttpExchange exchange, String[] parts) throws IOException {
        List<JSONObject> stored = records.computeIfAbsent(parts[2], name -> new ArrayList<JSONObject>());
        String method = exchange.getRequestMethod();
        List<JSONObject> entry = new ArrayList<JSONObject>();
        JSONObject sent = method.matches("POST|PUT|PATCH")
                ? new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)) : null;
        synchronized (stored) {
            for (JSONObject record : stored) {
                boolean matches = method.equals("GET");
                for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
                    matches &= pair.getValue() == null || pair.getValue().equals(String.valueOf(record.opt(pair.getName())));
                }
                if (matches || sent != null && !method.equals("POST") && String.valueOf(sent.opt("id")).equals(String.valueOf(record.opt("id")))
                        || method.equals("DELETE") && parts.length == 4 && parts[3].equals(String.valueOf(record.opt("id")))) {
                    entry.add(record);
                }
            }
            if (method.equals("POST")) {
                stored.add(sent);
                entry.add(sent);
            } else if (sent != null) {
                for (JSONObject record : entry) {
                    for (String name : sent.keySet()) {
                        record.put(name, sent.get(name));
                    }
                }
            } else if (method.equals("DELETE")) {
                stored.removeAll(entry);
            }
        }
        send(exchange, entry.isEmpty() && !method.equals("GET") ? 404 : 200, new JSONObject().put("entry", new JSONArray(entry)).toString());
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

/*
 * Answers the OAuth password grant and a set of REST calls from the settings and keeps records in
 * memory, so it shows nothing about how Salesforce itself behaves; answer routes each request by
 * path to the token, query, describe or record handlers.
 */
package com.wellato.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for Salesforce, which can't be had here: the OAuth 2 password grant (at any path ending in
 * /services/oauth2/token, with its parameters in the query or the form body) and the REST API calls
 * that the Salesforce connector and a tested Salesforce operation make, answered from the one
 * connected app, the one user and the objects it is given: {"client_id", "client_secret", "username",
 * "password", "versions": ["59.0"], "batch_size": 2000, "objects": [{"name", "label", "keyPrefix",
 * "createable", "updateable", "deletable", "fields": [{"name", "type", "soapType", "nillable",
 * "createable", "updateable", ...}], "childRelationships": [...]}]}. A field's flags not given are
 * false, except createable, updateable and nillable, which are true. The API: /services/data/ (the
 * versions), and below /services/data/v{version} with the access token: sobjects/, sobjects/{object}/describe,
 * query and queryAll (SOQL "SELECT fields FROM object [WHERE field = 'value' [AND ...]] [LIMIT n]",
 * batch_size records a page, the rest behind nextRecordsUrl, query/{locator}), and records: POST
 * sobjects/{object}, GET, PATCH (or POST with ?_HttpMethod=PATCH) and DELETE sobjects/{object}/{id}.
 * Records live in memory, made from what was sent. Answers are JSON, or XML when the request accepts
 * application/xml, as Salesforce answers.
 */
public class SalesforceStandIn extends StandInServer {

    private static final Pattern API = Pattern.compile("/services/data/v([\\d.]+)(/.*)?");
    /**
     * SOQL here covers only a field list, one object, equality terms joined by AND and LIMIT;
     * Salesforce also takes OR, other operators, ORDER BY, relationship fields and more, which
     * give MALFORMED_QUERY here.
     */
    private static final Pattern SOQL = Pattern.compile(
            "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+))?\\s*");
    private static final Pattern TERM = Pattern.compile("(?i)\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*(AND\\b|$)");

    private static final String ID = "{'name': 'Id', 'type': 'id', 'soapType': 'tns:ID', 'idLookup': true, 'nillable': false}";
    private static final String IS_DELETED = "{'name': 'IsDeleted', 'type': 'boolean', 'soapType': 'xsd:boolean', 'nillable': false}";

    private final JSONObject settings;
    private final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, JSONObject>> records = new ConcurrentHashMap<String, Map<String, JSONObject>>();
    private final Map<String, List<JSONObject>> cursors = new ConcurrentHashMap<String, List<JSONObject>>();
    private final AtomicLong ids = new AtomicLong();

    public SalesforceStandIn(JSONObject settings) {
        this.settings = settings;
        for (Object each : settings.getJSONArray("objects")) {
            JSONObject object = describe((JSONObject) each);
            objects.put(object.getString("name").toLowerCase(), object);
            records.put(object.getString("name"), new LinkedHashMap<String, JSONObject>());
        }
    }

    @Override
    protected void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String method = "PATCH".equals(query.get("_HttpMethod")) ? "PATCH" : exchange.getRequestMethod();
        boolean xml = String.valueOf(exchange.getRequestHeaders().getFirst("Accept")).contains("xml");
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        if (path.endsWith("/services/oauth2/token") && method.equals("POST")) {
            token(exchange, xml, query, body);
            return;
        }
        if (path.equals("/services/data/") || path.equals("/services/data")) {
            JSONArray versions = new JSONArray();
            for (Object version : settings.getJSONArray("versions")) {
                // Each version entry has only version and url, whereas Salesforce also sends a
                // label for each release.
                versions.put(new JSONObject().put("version", version).put("url", "/services/data/v" + version));
            }
            send(exchange, 200, versions.toString());
            return;
        }
        Matcher api = API.matcher(path);
        if (!api.matches() || !settings.getJSONArray("versions").toList().contains(api.group(1))) {
            error(exchange, xml, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only a token with or without the "Bearer " prefix is taken; Salesforce also accepts the
        // "OAuth " prefix, which gives INVALID_SESSION_ID here.
        if (!accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            error(exchange, xml, 401, "INVALID_SESSION_ID", "Session expired or invalid");
            return;
        }
        String base = "/services/data/v" + api.group(1);
        String[] parts = (api.group(2) == null ? "" : api.group(2)).split("/");
        JSONObject object = parts.length > 2 && parts[1].equals("sobjects") ? object(parts[2]) : null;
        if (parts.length == 2 && parts[1].equals("sobjects")) {
            JSONArray list = new JSONArray();
            for (JSONObject each : objects.values()) {
                JSONObject listed = new JSONObject(each.toString());
                listed.remove("fields");
                listed.remove("childRelationships");
                list.put(listed);
            }
            send(exchange, 200, new JSONObject().put("encoding", "UTF-8").put("sobjects", list).toString());
        } else if (parts.length == 2 && (parts[1].equals("query") || parts[1].equals("queryAll"))) {
            query(exchange, xml, base, query.get("q"), parts[1].equals("queryAll"));
        } else if (parts.length == 3 && parts[1].equals("query") && cursors.containsKey(parts[2])) {
            page(exchange, xml, base, parts[2], cursors.get(parts[2]));
        } else if (object == null) {
            error(exchange, xml, 404, "NOT_FOUND", "The requested resource does not exist");
        } else if (parts.length == 4 && parts[3].equals("describe")) {
            send(exchange, 200, object.toString());
        } else if (parts.length == 3 && method.equals("POST")) {
            create(exchange, xml, object, fields(exchange, body));
        } else if (parts.length != 4 || !records.get(object.getString("name")).containsKey(parts[3])) {
            error(exchange, xml, 404, "NOT_FOUND", "The requested resource does not exist");
        } else {
            record(exchange, xml, base, object, parts[3], method, body);
        }
    }

    private void token(HttpExchange exchange, boolean xml, Map<String, String> query, String body) throws IOException {
        Map<String, String> form = parameters(body);
        form.putAll(query);
        JSONObject answer = new JSONObject();
        int status = 400;
        if (!"password".equals(form.get("grant_type"))) {
            answer.put("error", "unsupported_grant_type").put("error_description", "grant type not supported");
        } else if (!settings.getString("client_id").equals(form.get("client_id"))) {
            answer.put("error", "invalid_client_id").put("error_description", "client identifier invalid");
        } else if (!settings.getString("client_secret").equals(form.get("client_secret"))) {
            answer.put("error", "invalid_client").put("error_description", "invalid client credentials");
        } else if (!settings.getString("username").equals(form.get("username"))
                || !settings.getString("password").equals(form.get("password"))) {
            answer.put("error", "invalid_grant").put("error_description", "authentication failure");
        } else {
            String token = UUID.randomUUID().toString();
            // Tokens stay valid until the server stops, unlike Salesforce sessions, which time
            // out.
            accessTokens.add(token);
            status = 200;
            // The answer lacks the id and signature fields that the Salesforce token answer
            // carries.
            answer.put("access_token", token).put("token_type", "Bearer").put("issued_at", String.valueOf(System.currentTimeMillis()))
                    .put("instance_url", "http://" + exchange.getRequestHeaders().getFirst("Host"));
        }
        reply(exchange, xml, status, "OAuth", answer);
    }

    /** The object's description: its flags, its fields with every flag (Id and IsDeleted first), its child relationships. */
    private static JSONObject describe(JSONObject object) {
        JSONObject described = new JSONObject().put("name", object.getString("name"))
                .put("label", object.optString("label", object.getString("name"))).put("custom", object.optBoolean("custom"))
                .put("keyPrefix", object.optString("keyPrefix", "a00")).put("queryable", true);
        for (String flag : new String[] { "createable", "updateable", "deletable" }) {
            described.put(flag, object.optBoolean(flag, true));
        }
        JSONArray fields = new JSONArray();
        for (Object each : new JSONArray("[" + ID + ", " + IS_DELETED + "]").putAll(object.getJSONArray("fields"))) {
            JSONObject field = new JSONObject(each.toString());
            for (String flag : new String[] { "custom", "nameField", "idLookup", "unique" }) {
                field.put(flag, field.optBoolean(flag));
            }
            for (String flag : new String[] { "createable", "updateable", "nillable" }) {
                field.put(flag, field.optBoolean(flag, !field.getString("name").matches("Id|IsDeleted")));
            }
            field.put("type", field.optString("type", "string")).put("soapType", field.optString("soapType", "xsd:string"));
            fields.put(field);
        }
        return described.put("fields", fields).put("childRelationships", object.optJSONArray("childRelationships") == null
                ? new JSONArray() : object.getJSONArray("childRelationships"));
    }

    private void query(HttpExchange exchange, boolean xml, String base, String soql, boolean all) throws IOException {
        Matcher select = SOQL.matcher(soql == null ? "" : soql);
        JSONObject object = select.matches() ? object(select.group(2)) : null;
        if (object == null) {
            error(exchange, xml, 400, select.matches() ? "INVALID_TYPE" : "MALFORMED_QUERY", select.matches()
                    ? "sObject type '" + select.group(2) + "' is not supported." : "unexpected token in query: " + soql);
            return;
        }
        List<String> columns = new ArrayList<String>();
        for (String name : select.group(1).split("\\s*,\\s*")) {
            String column = field(object, name);
            if (column == null) {
                error(exchange, xml, 400, "INVALID_FIELD", "No such column '" + name + "' on entity '" + object.getString("name") + "'.");
                return;
            }
            columns.add(column);
        }
        Map<String, String> where = new LinkedHashMap<String, String>();
        Matcher term = TERM.matcher(select.group(3) == null ? "" : select.group(3));
        while (term.lookingAt()) {
            where.put(field(object, term.group(1)), term.group(2));
            term.region(term.end(), term.regionEnd());
        }
        if (term.regionStart() < term.regionEnd() || where.containsKey(null)) {
            error(exchange, xml, 400, "MALFORMED_QUERY", "unexpected token in WHERE: " + select.group(3));
            return;
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        Map<String, JSONObject> stored = records.get(object.getString("name"));
        synchronized (stored) {
            for (JSONObject record : stored.values()) {
                boolean matches = all || !record.optBoolean("IsDeleted");
                for (Map.Entry<String, String> condition : where.entrySet()) {
                    matches &= condition.getValue().equals(String.valueOf(record.opt(condition.getKey())));
                }
                if (matches && (select.group(4) == null || found.size() < Integer.parseInt(select.group(4)))) {
                    JSONObject row = new JSONObject().put("attributes", new JSONObject().put("type", object.getString("name"))
                            .put("url", base + "/sobjects/" + object.getString("name") + "/" + record.getString("Id")));
                    for (String column : columns) {
                        row.put(column, record.has(column) ? record.get(column) : JSONObject.NULL);
                    }
                    found.add(row);
                }
            }
        }
        page(exchange, xml, base, UUID.randomUUID() + "-0", found);
    }

    /** One page of a query's records from the locator's offset; a further page is kept behind nextRecordsUrl. */
    private void page(HttpExchange exchange, boolean xml, String base, String locator, List<JSONObject> found) throws IOException {
        int from = Integer.parseInt(locator.substring(locator.lastIndexOf('-') + 1));
        int to = Math.min(found.size(), from + settings.optInt("batch_size", 2000));
        JSONObject result = new JSONObject().put("totalSize", found.size()).put("done", to == found.size())
                .put("records", new JSONArray(found.subList(from, to)));
        if (to < found.size()) {
            String next = locator.substring(0, locator.lastIndexOf('-') + 1) + to;
            // Locators stay valid until the server stops, unlike Salesforce query cursors, which
            // expire after a period of inactivity.
            cursors.put(next, found);
            result.put("nextRecordsUrl", base + "/query/" + next);
        }
        reply(exchange, xml, 200, "QueryResult", result);
    }

    private void create(HttpExchange exchange, boolean xml, JSONObject object, JSONObject sent) throws IOException {
        JSONObject record = checked(exchange, xml, object, sent, "createable");
        if (record == null) {
            return;
        }
        for (Object each : object.getJSONArray("fields")) {
            JSONObject field = (JSONObject) each;
            if (field.getBoolean("createable") && !field.getBoolean("nillable") && !field.optBoolean("defaultedOnCreate")
                    && !record.has(field.getString("name"))) {
                error(exchange, xml, 400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + field.getString("name") + "]");
                return;
            }
        }
        String id = String.format("%s%015d", object.optString("keyPrefix", "a00"), ids.incrementAndGet());
        record.put("Id", id).put("IsDeleted", false);
        Map<String, JSONObject> stored = records.get(object.getString("name"));
        synchronized (stored) {
            stored.put(id, record);
        }
        reply(exchange, xml, 201, "Result", new JSONObject().put("id", id).put("success", true).put("errors", new JSONArray()));
    }

    private void record(HttpExchange exchange, boolean xml, String base, JSONObject object, String id, String method, String body)
            throws IOException {
        Map<String, JSONObject> stored = records.get(object.getString("name"));
        JSONObject record = stored.get(id);
        if (record.optBoolean("IsDeleted")) {
            error(exchange, xml, 404, "ENTITY_IS_DELETED", "entity is deleted");
        } else if (method.equals("GET")) {
            // Every stored field is returned and a fields query parameter is ignored, unlike
            // Salesforce, which returns only the fields it names.
            JSONObject answer = new JSONObject(record.toString()).put("attributes", new JSONObject()
                    .put("type", object.getString("name")).put("url", base + "/sobjects/" + object.getString("name") + "/" + id));
            reply(exchange, xml, 200, object.getString("name"), answer);
        } else if (method.equals("PATCH") || method.equals("DELETE")) {
            JSONObject changes = method.equals("DELETE") ? new JSONObject().put("IsDeleted", true)
                    : checked(exchange, xml, object, fields(exchange, body), "updateable");
            if (changes != null) {
                synchronized (stored) {
                    for (String name : changes.keySet()) {
                        record.put(name, changes.get(name));
                    }
                }
                send(exchange, 204, null);
            }
        } else {
            error(exchange, xml, 405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
        }
    }

    /** The sent fields under their described names, or null after an error if one is unknown or not settable (flag). */
    private JSONObject checked(HttpExchange exchange, boolean xml, JSONObject object, JSONObject sent, String flag) throws IOException {
        JSONObject record = new JSONObject();
        for (String name : sent.keySet()) {
            String field = field(object, name);
            if (field == null || !fieldSettings(object, field).getBoolean(flag)) {
                error(exchange, xml, 400, field == null ? "INVALID_FIELD" : "INVALID_FIELD_FOR_INSERT_UPDATE", field == null
                        ? "No such column '" + name + "' on sobject of type " + object.getString("name")
                        : "Unable to create/update fields: " + field + ". Please check the security settings of this field.");
                return null;
            }
            // Values are stored as sent, with no check against the field's type, unlike
            // Salesforce, which rejects a value of the wrong type.
            record.put(field, sent.get(name));
        }
        return record;
    }

    /** The fields of a record body: a JSON object, or the child elements of an XML document's root. */
    private static JSONObject fields(HttpExchange exchange, String body) throws IOException {
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("json")) {
            // A body that is not valid JSON throws here, and StandInServer turns that into a 500;
            // Salesforce answers 400 with JSON_PARSER_ERROR.
            return new JSONObject(body);
        }
        JSONObject fields = new JSONObject();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    fields.put(child.getNodeName(), child.getTextContent());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("The body is neither JSON nor XML: " + e.getMessage());
        }
        return fields;
    }

    private JSONObject object(String name) {
        return objects.get(name.toLowerCase());
    }

    /** The described name of the object's field, matched without case, or null. */
    private static String field(JSONObject object, String name) {
        JSONObject field = fieldSettings(object, name);
        return field == null ? null : field.getString("name");
    }

    private static JSONObject fieldSettings(JSONObject object, String name) {
        for (Object field : object.getJSONArray("fields")) {
            if (((JSONObject) field).getString("name").equalsIgnoreCase(name)) {
                return (JSONObject) field;
            }
        }
        return null;
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (NameValuePair pair : URLEncodedUtils.parse(encoded == null ? "" : encoded, StandardCharsets.UTF_8)) {
            parameters.put(pair.getName(), pair.getValue());
        }
        return parameters;
    }

    private static void error(HttpExchange exchange, boolean xml, int status, String code, String message) throws IOException {
        JSONObject error = new JSONObject().put("errorCode", code).put("message", message);
        if (xml) {
            reply(exchange, true, status, "Errors", new JSONObject().put("Error", error));
        } else {
            send(exchange, status, new JSONArray().put(error).toString());
        }
    }

    /** Sends the answer as JSON, or as XML under the root element: arrays as repeated elements, "attributes" as attributes. */
    private static void reply(HttpExchange exchange, boolean xml, int status, String root, JSONObject answer) throws IOException {
        if (!xml) {
            send(exchange, status, answer.toString());
            return;
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        element(out, root, answer);
        send(exchange, status, "application/xml", out.toString());
    }

    private static void element(StringBuilder out, String name, Object value) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                element(out, name, item);
            }
            return;
        }
        out.append('<').append(name);
        JSONObject attributes = value instanceof JSONObject ? ((JSONObject) value).optJSONObject("attributes") : null;
        for (String key : attributes == null ? new JSONObject().keySet() : attributes.keySet()) {
            out.append(' ').append(key).append("=\"").append(StringEscapeUtils.escapeXml(attributes.get(key).toString())).append('"');
        }
        out.append('>');
        if (value instanceof JSONObject) {
            for (String key : ((JSONObject) value).keySet()) {
                if (!key.equals("attributes")) {
                    element(out, key, ((JSONObject) value).get(key));
                }
            }
        } else if (!JSONObject.NULL.equals(value)) {
            out.append(StringEscapeUtils.escapeXml(value.toString()));
        }
        out.append("</").append(name).append('>');
    }
}

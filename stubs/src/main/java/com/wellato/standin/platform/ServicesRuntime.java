package com.wellato.standin.platform;

import com.konylabs.middleware.connectors.Connector;
import com.konylabs.middleware.controller.impl.DataControllerRequestImpl;
import com.konylabs.middleware.controller.impl.DataControllerResponseImpl;
import com.konylabs.middleware.convertions.ResultToJSON;
import com.wellato.mbaas.designer.test.MiddlewareUtil;
import com.wellato.mbaas.designer.test.TestServiceHelper;
import com.wellato.sd.entity.Application;
import com.wellato.sd.entity.Header;
import com.wellato.sd.entity.JAXBHelper;
import com.wellato.sd.entity.MiddlewareServiceHelper;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.TemplateParam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an environment's services runtime, a server that commands other machines, so a
 * plain stand-in and not a product: EnvironmentStandIn hands it the runtime calls of the services
 * published to the environment. An integration service's operation, services/{service}/{operation},
 * runs with the middleware's connector for its type (com.konylabs.middleware in stubs, which also
 * runs the designer's test of an operation) from the definition that was published, its inputs
 * taken from the request's parameters and body (a form or a JSON object) or else their default
 * values; the answer is the result as JSON with opstatus 0. An object service's object,
 * services/data/v1/{service}/objects/{object}, answers a verb whose definition names an
 * integration operation (an object made from a service's operation) by running that operation, the
 * record's fields as inputs; otherwise it keeps its records in memory: GET answers those that
 * its $filter ("field eq 'value'" terms joined by and) picks, POST creates the records it is sent
 * (one record or {records: [...]}), PUT replaces and a PATCH (or POST with X-HTTP-Method-Override:
 * PATCH) changes the record of the sent record's primary key, DELETE removes those its $filter
 * picks; each for a verb the object's definition has (get, create, update, partialupdate, delete).
 */
class ServicesRuntime {

    private static final Pattern TERM = Pattern.compile("(\\w+)\\s+eq\\s+('([^']*)'|\\S+)");

    /** environment guid / object service / object -> records */
    private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<String, List<JSONObject>>();

    /** Runs an operation of an integration service from the definitions published to the environment. */
    void operation(Map<String, byte[]> definitions, String service, String operation, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        try {
            PlatformStandIn.sendJson(response, 200, run(definitions, service, operation, sent(request)).put("opstatus", 0)
                    .put("httpStatusCode", 200));
        } catch (IllegalArgumentException e) {
            refuse(response, 404, e.getMessage());
        } catch (Exception e) {
            refuse(response, 502, "Operation " + operation + " of service " + service + " failed: " + e.getMessage());
        }
    }

    /**
     * The result of an operation of a published integration service, run with these inputs;
     * IllegalArgumentException for none such.
     */
    private static JSONObject run(Map<String, byte[]> definitions, String service, String operation, Map<String, String> sent)
            throws Exception {
        byte[] definition = definitions.get(service + "/services/" + service + ".xml");
        Service found = null;
        Application application = definition == null ? new Application() : (Application) JAXBHelper.getApplicationContext()
                .createUnmarshaller().unmarshal(new ByteArrayInputStream(definition));
        for (Service each : application.getServices().getService()) {
            found = operation.equals(each.getId()) ? each : found;
        }
        if (found == null) {
            throw new IllegalArgumentException("No operation " + operation + " of a service " + service + " in this environment");
        }
        List<Param> params = new ArrayList<Param>(found.getServiceInput().getParams());
        for (TemplateParam template : found.getServiceInput().getTparams()) {
            params.addAll(template.getParam());
        }
        HashMap<String, Object> inputs = new HashMap<String, Object>();
        for (Param param : params) {
            inputs.put(param.getName(), sent.containsKey(param.getName()) ? sent.get(param.getName())
                    : StringUtils.defaultString(param.getDefaultValue()));
        }
        TestServiceHelper.populateInputMap(found, inputs);
        HashMap<String, Object> headers = new HashMap<String, Object>();
        for (Object header : found.getServiceInput().getHeaders()) {
            headers.putAll(MiddlewareUtil.getHeaderMap(((Header) header).getParam()));
        }
        Connector connector = TestServiceHelper.getConnector(found.getServiceType());
        com.konylabs.middleware.registry.vo.Service runnable = MiddlewareServiceHelper.mapToMWServiceObject(found);
        TestServiceHelper.setServiceMetadata(runnable, found);
        return new JSONObject(ResultToJSON.debugConvert(connector.execute(runnable, new DataControllerRequestImpl(inputs, headers),
                new DataControllerResponseImpl())));
    }

    /**
     * A verb on the records of an object of an object service that the environment holds: run by
     * the integration operation that the verb's definition names (operationConfig.backendMeta), with
     * the sent record's fields (or the filter's) as inputs, else on the records kept here.
     */
    void records(String environment, Map<String, byte[]> definitions, JSONObject service, String object,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject definition = null;
        for (Object each : EnvironmentStandIn.list(service.opt("objects"))) {
            definition = object.equals(String.valueOf(((JSONObject) each).get("name"))) ? (JSONObject) each : definition;
        }
        String method = "PATCH".equalsIgnoreCase(request.getHeader("X-HTTP-Method-Override")) ? "PATCH" : request.getMethod();
        String verb = method.equals("GET") ? "get" : method.equals("POST") ? "create" : method.equals("PUT") ? "update"
                : method.equals("PATCH") ? "partialupdate" : "delete";
        if (definition == null || !definition.optJSONObject("verbs", new JSONObject()).has(verb)) {
            refuse(response, 404, "Object service " + service.get("name") + " has no verb " + verb + " of object " + object);
            return;
        }
        String body = PlatformStandIn.body(request);
        JSONArray sent = body.trim().isEmpty() ? new JSONArray() : new JSONObject(body).has("records")
                ? new JSONObject(body).getJSONArray("records") : new JSONArray().put(new JSONObject(body));
        Map<String, String> filter = new HashMap<String, String>();
        Matcher term = TERM.matcher(StringUtils.defaultString(request.getParameter("$filter")));
        while (term.find()) {
            filter.put(term.group(1), term.group(3) != null ? term.group(3) : term.group(2));
        }
        JSONObject backend = definition.getJSONObject("verbs").optJSONObject(verb) == null ? null
                : definition.getJSONObject("verbs").getJSONObject(verb).optJSONObject("operationConfig", new JSONObject())
                        .optJSONObject("backendMeta");
        JSONArray answered = new JSONArray();
        if (backend != null && backend.has("operationName")) {
            try {
                for (Object record : sent.length() == 0 ? new JSONArray().put(new JSONObject(filter)) : sent) {
                    Map<String, String> inputs = new HashMap<String, String>();
                    for (String name : ((JSONObject) record).keySet()) {
                        inputs.put(name, String.valueOf(((JSONObject) record).get(name)));
                    }
                    answered.put(run(definitions, String.valueOf(backend.get("serviceName")),
                            String.valueOf(backend.get("operationName")), inputs));
                }
            } catch (Exception e) {
                refuse(response, 502, "Verb " + verb + " of object " + object + " failed at its back end: " + e.getMessage());
                return;
            }
        } else if (!change(keys(definition), verb, sent, filter, records(environment + "/" + service.get("name") + "/" + object),
                answered)) {
            refuse(response, 404, "No record of object " + object + " has the primary key sent");
            return;
        }
        PlatformStandIn.sendJson(response, 200, new JSONObject().put("opstatus", 0).put("httpStatusCode", 200)
                .put("records", answered));
    }

    /** The names of the object's primary-key fields. */
    private static List<String> keys(JSONObject definition) {
        List<String> keys = new ArrayList<String>();
        for (Object field : EnvironmentStandIn.list(definition.opt("fields"))) {
            if (((JSONObject) field).optBoolean("primarykey")) {
                keys.add(String.valueOf(((JSONObject) field).get("name")));
            }
        }
        return keys;
    }

    private List<JSONObject> records(String key) {
        records.putIfAbsent(key, new ArrayList<JSONObject>());
        return records.get(key);
    }

    /** The verb on the records kept: adds the answered ones; false for an update of no record. */
    private static boolean change(List<String> keys, String verb, JSONArray sent, Map<String, String> filter,
            List<JSONObject> held, JSONArray answered) {
        synchronized (held) {
            if (verb.equals("create")) {
                for (Object record : sent) {
                    held.add((JSONObject) record);
                    answered.put(record);
                }
            } else if (verb.equals("get") || verb.equals("delete")) {
                for (Iterator<JSONObject> each = held.iterator(); each.hasNext();) {
                    JSONObject record = each.next();
                    if (matches(record, filter)) {
                        answered.put(record);
                        if (verb.equals("delete")) {
                            each.remove();
                        }
                    }
                }
            } else {
                for (Object update : sent) {
                    Map<String, String> key = new HashMap<String, String>();
                    for (String name : keys) {
                        key.put(name, ((JSONObject) update).has(name) ? String.valueOf(((JSONObject) update).get(name)) : null);
                    }
                    for (int i = 0; i < held.size(); i++) {
                        if (matches(held.get(i), key)) {
                            JSONObject changed = verb.equals("update") ? (JSONObject) update : held.get(i);
                            for (String name : verb.equals("update") ? new ArrayList<String>() : ((JSONObject) update).keySet()) {
                                changed.put(name, ((JSONObject) update).get(name));
                            }
                            held.set(i, changed);
                            answered.put(changed);
                        }
                    }
                }
                return answered.length() > 0;
            }
            return true;
        }
    }

    private static boolean matches(JSONObject record, Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!record.has(field.getKey()) || !String.valueOf(record.get(field.getKey())).equals(field.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** The request's parameters and its body's: a JSON object's members, or a form's fields. */
    private static Map<String, String> sent(HttpServletRequest request) throws IOException {
        Map<String, String> sent = new HashMap<String, String>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            sent.put(parameter.getKey(), parameter.getValue()[0]);
        }
        String body = PlatformStandIn.body(request).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (String name : json.keySet()) {
                sent.put(name, String.valueOf(json.get(name)));
            }
        } else {
            for (NameValuePair field : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                sent.put(field.getName(), field.getValue());
            }
        }
        return sent;
    }

    private static void refuse(HttpServletResponse response, int status, String message) throws IOException {
        PlatformStandIn.sendJson(response, status, new JSONObject().put("opstatus", status).put("errmsg", message));
    }
}

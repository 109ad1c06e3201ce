/*
 * Stand-in for the middleware runtime's JSON connector (com.konylabs.middleware), which no registry
 * serves: calls the operation's URL (see HttpServiceConnector) and reads the outputs from the JSON
 * response. A path is a dot-separated list of keys (array indexes as numbers) from the enclosing
 * node; "$", "." or a leading "$." start at it, and a blank path is the output's name. A dataset
 * makes a record per element of the array its path finds.
 */
package com.konylabs.middleware.connectors.json;

import com.konylabs.middleware.connectors.HttpServiceConnector;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.vo.Service;
import com.konylabs.middleware.registry.vo.ServiceParam;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonConnector extends HttpServiceConnector {

    protected String getContentType(Service service) {
        return "application/json";
    }

    protected Result toResult(String body, List<ServiceParam> outputs) {
        Object root = new JSONTokener(body).nextValue();
        if (!(root instanceof JSONObject) && !(root instanceof JSONArray)) {
            throw new IllegalArgumentException("not a JSON object or array");
        }
        return fromJSON(root, outputs);
    }

    /** The result the outputs read from a JSON value (a JSONObject, JSONArray or plain value). */
    public static Result fromJSON(Object root, List<ServiceParam> outputs) {
        Result result = new Result();
        fill(result, root, outputs);
        return result;
    }

    private static void fill(Record record, Object node, List<ServiceParam> outputs) {
        for (ServiceParam output : outputs) {
            Object value = resolve(node, StringUtils.isBlank(output.getPath()) ? output.getName() : output.getPath());
            if (value == null) {
                continue;
            }
            if (output.getKind() == ServiceParam.Kind.PARAM) {
                record.setParam(new Param(output.getName(), JSONObject.NULL.equals(value) ? "" : value.toString()));
            } else if (output.getKind() == ServiceParam.Kind.RECORD) {
                Record child = new Record();
                child.setId(output.getName());
                fill(child, value, output.getChildren());
                record.getRecords().add(child);
            } else {
                Dataset dataset = new Dataset();
                dataset.setId(output.getName());
                JSONArray elements = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                for (int i = 0; i < elements.length(); i++) {
                    Record child = new Record();
                    fill(child, elements.get(i), output.getChildren());
                    dataset.setRecord(child);
                }
                record.setDataset(dataset);
            }
        }
    }

    private static Object resolve(Object node, String path) {
        path = path.trim();
        if (path.equals("$") || path.equals(".")) {
            return node;
        }
        path = path.startsWith("$.") ? path.substring(2) : path.startsWith(".") ? path.substring(1) : path;
        for (String key : path.split("\\.")) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).opt(key);
            } else if (node instanceof JSONArray && key.matches("\\d+")) {
                node = ((JSONArray) node).opt(Integer.parseInt(key));
            } else {
                return null;
            }
        }
        return node;
    }
}

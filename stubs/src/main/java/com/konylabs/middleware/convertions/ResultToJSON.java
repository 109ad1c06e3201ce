/*
 * Stand-in for the middleware runtime's result converter (com.konylabs.middleware), which no
 * registry serves: a result as JSON, params by name, datasets as arrays of records and records as
 * objects.
 */
package com.konylabs.middleware.convertions;

import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultToJSON {

    public static String debugConvert(Result result) {
        return toJSON(result).toString();
    }

    private static JSONObject toJSON(Record record) {
        JSONObject json = new JSONObject();
        for (Param param : record.getParams()) {
            json.put(param.getName(), param.getValue());
        }
        for (Dataset dataset : record.getDatasets()) {
            JSONArray records = new JSONArray();
            for (Record child : dataset.getRecords()) {
                records.put(toJSON(child));
            }
            json.put(dataset.getId(), records);
        }
        for (Record child : record.getRecords()) {
            json.put(child.getId(), toJSON(child));
        }
        return json;
    }
}

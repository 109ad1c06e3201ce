/*
 * Stand-in for the middleware runtime's result (com.konylabs.middleware), which no registry serves:
 * the params, datasets and records a connector returns, as a record whose params are also kept by
 * name.
 */
package com.konylabs.middleware.dataobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result extends Record {

    public Map<String, Param> getParamsMap() {
        Map<String, Param> map = new LinkedHashMap<String, Param>();
        for (Param param : getParams()) {
            map.put(param.getName(), param);
        }
        return map;
    }
}

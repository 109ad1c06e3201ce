/*
 * Stand-in for the middleware runtime's API proxy connector (com.konylabs.middleware), which no
 * registry serves: passes the request on to the operation's URL as the JSON connector does (see
 * HttpServiceConnector), keeps the back end's body as the response, and reads the outputs from it
 * where it is JSON; a body that is not JSON gives an empty result.
 */
package com.konylabs.middleware.connectors.apiproxy;

import com.konylabs.middleware.connectors.json.JsonConnector;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.vo.ServiceParam;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIProxyConnector extends JsonConnector {

    protected Result toResult(String body, List<ServiceParam> outputs) {
        Object root = new JSONTokener(body).nextValue();
        return root instanceof JSONObject || root instanceof JSONArray ? fromJSON(root, outputs) : new Result();
    }
}

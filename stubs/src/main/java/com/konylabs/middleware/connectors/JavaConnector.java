/*
 * Stand-in for the middleware runtime's Java connector (com.konylabs.middleware), which no registry
 * serves: loads the operation's className from the custom jars (MiddlewareClassloaderFactory),
 * makes one with its no-argument constructor and calls its public method methodName with a map of
 * the request's inputs. A returned Result is the result; any other value is read as JSON (maps as
 * objects, lists as arrays) by the outputs' paths, as JsonConnector does.
 */
package com.konylabs.middleware.connectors;

import com.konylabs.middleware.classloader.MiddlewareClassloaderFactory;
import com.konylabs.middleware.connectors.json.JsonConnector;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.ConnectorException;
import com.konylabs.middleware.registry.vo.Service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JavaConnector implements Connector {

    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws Exception {
        String className = service.getConfig().get("className");
        String methodName = service.getConfig().get("methodName");
        Object target;
        try {
            target = Class.forName(className, true, MiddlewareClassloaderFactory.getClassLoader()).newInstance();
        } catch (Exception | LinkageError e) {
            throw new ConnectorException(ConnectorException.CLASS_NOT_LOADED, service.getConnectorType(),
                    "Could not load " + className + ": " + e, e);
        }
        Method method = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.getParameterTypes().length == 1
                    && candidate.getParameterTypes()[0].isAssignableFrom(HashMap.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, service.getConnectorType(),
                    className + " has no public method " + methodName + "(Map)", null);
        }
        Object value;
        try {
            value = method.invoke(target, new HashMap<String, Object>(request.getInputs()));
        } catch (InvocationTargetException e) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, service.getConnectorType(),
                    className + "." + methodName + " failed: " + e.getCause(), e.getCause());
        }
        Result result;
        if (value instanceof Result) {
            result = (Result) value;
        } else {
            Object json = JSONObject.wrap(value);
            response.setResponse(String.valueOf(json));
            result = JsonConnector.fromJSON(json, service.getOutputs());
        }
        HttpServiceConnector.storeSessionOutputs(result, service, request.getSession());
        return result;
    }
}

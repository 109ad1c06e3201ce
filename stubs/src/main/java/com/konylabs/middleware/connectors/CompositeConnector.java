/*
 * Stand-in for the middleware runtime's CompositeConnector (com.konylabs.middleware), which no registry serves:
 * orchestrations run in the published runtime, not in the designer's test runtime, so this stand-in
 * reports that it does not run them.
 */
package com.konylabs.middleware.connectors;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.ConnectorException;
import com.konylabs.middleware.registry.vo.Service;

public class CompositeConnector implements Connector {

    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws Exception {
        throw new ConnectorException(ConnectorException.INVALID_SERVICE, service.getConnectorType(),
                "Orchestration operations are not run by the test runtime", null);
    }
}

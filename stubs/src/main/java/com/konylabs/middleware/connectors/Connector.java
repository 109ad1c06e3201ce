/*
 * Stand-in for the middleware runtime's connector (com.konylabs.middleware), which no registry
 * serves: runs one service operation.
 */
package com.konylabs.middleware.connectors;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.vo.Service;

public interface Connector {

    Result execute(Service service, DataControllerRequest request, DataControllerResponse response) throws Exception;
}

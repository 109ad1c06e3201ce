/*
 * Runs a Java-type operation as a test. It builds a service definition from the form, turns the
 * service inputs into a middleware request, runs the request through the connector for the service
 * type, and wraps the converted result in a JSON object. Input params are written into the
 * middleware session before execution, and output params are read back into the session state
 * afterwards, so the session state passed in is both read and updated.
 */
package com.wellato.mbaas.designer.test;

import com.wellato.mbaas.designer.formom.JavaOperationForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.sd.entity.MiddlewareServiceHelper;
import com.wellato.sd.entity.Service;
import com.konylabs.middleware.connectors.Connector;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.controller.impl.DataControllerRequestImpl;
import com.konylabs.middleware.controller.impl.DataControllerResponseImpl;
import com.konylabs.middleware.convertions.ResultToJSON;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.session.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JavaTestService {
	/**
	 * The form that the service definition is rebuilt from on every invoke call.
	 */
	private JavaOperationForm operation;

	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String ACCEPT_HEADER = "Accept";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_XML = "application/xml";

	public JavaTestService(JavaOperationForm operation) {
		this.operation = operation;
	}

	@SuppressWarnings("unchecked")
	public JSONObject invoke(SessionState sessionState) throws Exception {
		
		Service sdService = operation.createService();

		Map<String, Object> inputMap = MiddlewareUtil.getInputMap(sdService.getServiceInput(), sessionState);
		TestServiceHelper.populateInputMap(sdService, inputMap);
		// The raw HashMap cast works because getInputMap returns a HashMap, provided
		// populateInputMap leaves it in place.
		DataControllerRequest dataControllerRequest = new DataControllerRequestImpl((HashMap)inputMap);
		DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();

		Session sessionMW = dataControllerRequest.getSession();
		// The session params have to be placed in the middleware session before execute, because
		// the connector runs against this same request and its session.
		TestServiceHelper.setParamsInMWSession(sessionMW, sessionState, sdService.getServiceInput().getParams());
		Connector connector = TestServiceHelper.getConnector(sdService.getServiceType());

		com.konylabs.middleware.registry.vo.Service mwService =  MiddlewareServiceHelper.mapToMWServiceObject(sdService);
		TestServiceHelper.setServiceMetadata(mwService, sdService);
		Result result = connector.execute(mwService,
				dataControllerRequest, dataControllerResponse);
		
		//Store the op values in the service session
		TestServiceHelper.getParamsFromMWSession(sessionMW, sessionState, sdService.getServiceOutput().getParams());
		
		//handle the response
		JSONObject responseObject = new JSONObject();
		// The same debug text is stored under both result and response, and parsing_error is
		// always false on this path.
		String resultText = ResultToJSON.debugConvert(result);
		responseObject.put("result", resultText);
		responseObject.put("response", resultText);
		responseObject.put("parsing_error", false);
		return responseObject;
		
	}

}

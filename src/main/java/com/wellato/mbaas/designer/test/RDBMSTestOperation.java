/*
 * Runs an RDBMS operation as a test. The endpoint's connection properties are added to the service
 * config, an input map is built, the request runs through the connector for the service type, and
 * the debug-converted result is returned as JSON. Query operations take their inputs from the
 * OData form, and every other operation type takes them from the service input definition through
 * MiddlewareUtil.
 */
package com.wellato.mbaas.designer.test;

import com.wellato.mbaas.designer.connector.DataAdapterContext;
import com.wellato.mbaas.designer.connector.RDBMSConnector;
import com.wellato.mbaas.designer.formom.ODataParam;
import com.wellato.mbaas.designer.formom.RDBMSEndpointForm;
import com.wellato.mbaas.designer.formom.RDBMSOperationForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.MiddlewareServiceHelper;
import com.wellato.sd.entity.OperationType;
import com.wellato.sd.entity.SecureConfigParams;
import com.wellato.sd.entity.Service;
import com.konylabs.middleware.connectors.Connector;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.controller.impl.DataControllerRequestImpl;
import com.konylabs.middleware.controller.impl.DataControllerResponseImpl;
import com.konylabs.middleware.convertions.ResultToJSON;
import com.konylabs.middleware.dataobject.Result;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RDBMSTestOperation {
	private RDBMSOperationForm operation;
	private RDBMSEndpointForm endpoint;

	private RDBMSConnector rdbmsConnector = null;
	private DataAdapterContext rdbmsContext = null;

	public static final String TEST_SERVICE_ERROR_MESSAGE = "errorMsg";
	public final static String DB_NULL = "NULL";
	public final static String STRING_NULL = "\"NULL\"";

	public RDBMSTestOperation(RDBMSOperationForm operation) {

		this.operation = operation;
		// The endpoint is taken from the operation once here and is assumed to be an RDBMS
		// endpoint form; otherwise the cast throws.
		endpoint = (RDBMSEndpointForm) operation.getEndpoint();
	}

	/**
	 * Builds a fresh connector from the endpoint's connector-specific properties on each call.
	 */
	protected RDBMSConnector createRDBMSConnector() throws Exception {
		return new RDBMSConnector(getEndpoint().getConnectorSpecificProperties());
	}

	public JSONObject invoke(SessionState sessionState) throws Exception {

		Service sdService = operation.createService();
		Map<String, String> connectionProperties = endpoint.getConnectionProperties();
		// Appends to the config list held by sdService, so the secure params added below become
		// part of the service that is mapped and executed.
		ArrayList<ConfigParam> configParams = sdService.getServiceConfig().getServiceConfig();
		List<SecureConfigParams> secureConfigParams = new ArrayList<SecureConfigParams>(
				EnumSet.allOf(SecureConfigParams.class));
		// Every SecureConfigParams constant is checked. Its endpoint property name is read from
		// the connection properties and, when present, copied into the config under the operation
		// param name. Constants with no property set are skipped.
		for (SecureConfigParams secureConfigParam : secureConfigParams) {
			String paramValue = connectionProperties.get(secureConfigParam.getEndpointParam());
			if (paramValue != null) {
				ConfigParam configParam = new ConfigParam();
				configParam.setName(secureConfigParam.getOperationParam());
				configParam.setValue(paramValue);
				configParams.add(configParam);
			}
		}

		Map<String, Object> inputMap = null;
		// Query operations read their inputs only from the OData params, so the session state and
		// the service input definition are not consulted on that path.
		if (operation.getRdbmsOperationType().equals(OperationType.query)) {
			inputMap = populateOdataParams(operation);
		} else {
			inputMap = MiddlewareUtil.getInputMap(sdService.getServiceInput(), sessionState);
		}
		TestServiceHelper.populateInputMap(sdService, inputMap);
		DataControllerRequest dataControllerRequest = new DataControllerRequestImpl((HashMap) inputMap);
		DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();
		Connector connector = TestServiceHelper.getConnector(sdService.getServiceType());

		com.konylabs.middleware.registry.vo.Service mwService = MiddlewareServiceHelper.mapToMWServiceObject(sdService);
		TestServiceHelper.setServiceMetadata(mwService, sdService);
		Result response = connector.execute(mwService, dataControllerRequest, dataControllerResponse);

		// Unlike the Java test service, only the result key is set in the returned object.
		String resultText = ResultToJSON.debugConvert(response);
		JSONObject responseObject = new JSONObject();
		responseObject.put("result", resultText);
		
		return responseObject;
	}

	public RDBMSOperationForm getOperation() {
		return operation;
	}

	public RDBMSEndpointForm getEndpoint() {
		return endpoint;
	}

	public RDBMSConnector getRdbmsConnector() {
		return rdbmsConnector;
	}

	public DataAdapterContext getRdbmsContext() {
		return rdbmsContext;
	}

	/**
	 * Keys are the enum constant names of the OData param ids. Each value is the test value,
	 * falling back to the default when the test value is blank, so an unset param may be stored as
	 * null.
	 */
	public static Map<String, Object> populateOdataParams(RDBMSOperationForm operation) {

		Map<String, Object> inputMap = new HashMap<String, Object>();
		for (ODataParam oDataParam : operation.getOdataForm().getParams()) {
			String paramName = oDataParam.getId().name();
			String paramValue = oDataParam.getTestValue();
			if (StringUtils.isBlank(paramValue)) {
				paramValue = oDataParam.getDefaultValue();
			}
			inputMap.put(paramName, paramValue);
		}
		return inputMap;
	}

}

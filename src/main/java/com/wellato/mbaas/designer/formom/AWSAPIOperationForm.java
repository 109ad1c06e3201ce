/*
 * Holds the settings of one AWS API Gateway operation and converts them between the designer's
 * operation JSON and the Service entity's ConfigParam list. populateOperationJSON and
 * createService write the fields out, and the two populate overloads read them back in. Each of
 * these first delegates to OperationForm, so the inherited parts are handled before the
 * gateway-specific keys. The gateway URL and region are not fields here; they are copied from the
 * AWSAPIEndpointForm's connection properties on every write. Header rows go through an
 * HttpHeadersForm, and test builds a Service, adds the endpoint's secure parameters to it and runs
 * it.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.test.ServiceTestUtils;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.OperationType;
import com.wellato.sd.entity.SecureConfigParams;
import com.wellato.sd.entity.Service;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSAPIOperationForm extends OperationForm {

	/**
	 * Each key is used both as a JSON key inside operationconfig and as a ConfigParam name, so the
	 * JSON and Service forms use the same names.
	 */
	private static final String API_NAME = "apiName";
	private static final String RESOURCE_PATH = "resourcePath";
	private static final String STAGE_NAME = "stageName";

	/**
	 * These are the two values this class assigns to authorizationType. AWS_IAM is inferred from
	 * the presence of credential keys rather than stored under its own key.
	 */
	private static final String AUTHORIZATION_AWS_IAM = "AWS_IAM";
	private static final String AUTHORIZATION_NONE = "NONE";

	private String apiName;
	private String resourcePath;
	private String stageName;
	private String entityMetaData;
	// Authorization can be AWS_IAM or NONE
	private String authorizationType = AUTHORIZATION_NONE;
	/**
	 * Starts empty so the populate methods can append rows without a null check; setHttpHeaders
	 * can replace it.
	 */
	private HttpHeadersForm httpHeaders = new HttpHeadersForm();

	public AWSAPIOperationForm(EndpointForm endpointForm) {
		super(endpointForm);
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getEntityMetaData() {
		return entityMetaData;
	}

	public void setEntityMetaData(String entityMetaData) {
		this.entityMetaData = entityMetaData;
	}

	public String getAuthorizationType() {
		return authorizationType;
	}

	public void setAuthorizationType(String authorizationType) {
		this.authorizationType = authorizationType;
	}

	public HttpHeadersForm getHttpHeaders() {
		return httpHeaders;
	}

	public void setHttpHeaders(HttpHeadersForm httpHeaders) {
		this.httpHeaders = httpHeaders;
	}

	@Override
	public void populateOperationJSON(JSONObject operation) throws Exception {
		// The superclass must create the operationconfig object, because getJSONObject throws a
		// JSONException if it is missing. In org.json, putting a null value removes the key, so an
		// unset field such as apiName leaves no entry.
		super.populateOperationJSON(operation);
		JSONObject operationConfig = operation.getJSONObject("operationconfig");
		operationConfig.put(API_NAME, apiName);
		operationConfig.put(RESOURCE_PATH, resourcePath);
		operationConfig.put(STAGE_NAME, stageName);
		operationConfig.put("opcode", OperationType.service.toString());
		operationConfig.put("entitymetadata", entityMetaData);

		// add AWSAPIGateway params from endpoint to operation
		AWSAPIEndpointForm endpointForm = (AWSAPIEndpointForm)getEndpoint();
		// getEndpoint must return an AWSAPIEndpointForm, or the cast above throws
		// ClassCastException. A property missing from the map yields null and therefore no key.
		HashMap<String, String> connectionProperties = endpointForm.getConnectionProperties();
		operationConfig.put("AWSAPIGatewayURL", connectionProperties.get("AWSAPIGatewayURL"));
		operationConfig.put("AWSAPIGatewayRegion", connectionProperties.get("AWSAPIGatewayRegion"));

		// The array is attached to the operation before it is filled; because the same object is
		// referenced, rows added by populateHeadersJSON still appear in the output.
		JSONArray serviceHeaders = new JSONArray();
		operation.put("headers", serviceHeaders);
		httpHeaders.populateHeadersJSON(serviceHeaders);
	}

	@Override
	public void populate(JSONObject operation)	{
		super.populate(operation);
		// A missing or JSON-null operationconfig skips all field reads, and the previous values
		// stay.
		JSONObject operationConfig = operation.isNull("operationconfig") ? null : operation.getJSONObject("operationconfig");
		if (operationConfig != null) {
			// optString yields an empty string for an absent key, so these fields become "" rather
			// than null.
			apiName = operationConfig.optString(API_NAME);
			resourcePath = operationConfig.optString(RESOURCE_PATH);
			stageName = operationConfig.optString(STAGE_NAME);
			entityMetaData = operationConfig.optString("entitymetadata");

			// Only the presence of the access key id is checked, and its value is not read.
			// Without it, authorizationType keeps its current value, which is NONE on a fresh
			// form.
			if (operationConfig.has("AWSAPIGatewayAccessKeyId")) {
				authorizationType = AUTHORIZATION_AWS_IAM;
			}
		}
		// Rows are appended to the existing list; populateOM silently drops any whose id is
		// already present.
		if(!operation.isNull("headers")) {
			httpHeaders.populateOM(operation.getJSONArray("headers")); 
		}
	}

	@Override
	public void populate(Service service) throws CustomException, Exception {
		super.populate(service);
		ArrayList<ConfigParam> params = service.getServiceConfig()
				.getServiceConfig();

		// Unrecognised parameter names are ignored. If a name appears twice, the later value wins.
		for (ConfigParam param : params) {
			String paramName = param.getName();
			if (paramName.equals(API_NAME)) {
				apiName = param.getValue();
			} else if (paramName.equals(RESOURCE_PATH)) {
				resourcePath = param.getValue();
			} else if (paramName.equals(STAGE_NAME)) {
				stageName = param.getValue();
			} else if (paramName.equals("AWSAPIGatewayAccessKeyId") || paramName.equals("AWSAPIGatewaySecretKey")) {
				authorizationType = AUTHORIZATION_AWS_IAM;
			} else if (paramName.equals("entitymetadata")) {
				entityMetaData = param.getValue();
			} 
		}
		// The passthrough flag returned by populateForm is discarded, and createService writes
		// headers with passthrough false.
		httpHeaders.populateForm(service.getServiceInput().getHeaders());		
	}

	@Override
	public Service createService() {
		// Gateway params are appended after whatever the superclass put in the list, in this
		// order: opcode, adaptertype, the three API fields, entitymetadata, URL and region.
		Service service = super.createService();
		ArrayList<ConfigParam> params = service.getServiceConfig()
				.getServiceConfig();
		ConfigParam param;

		param = new ConfigParam();
		param.setName("opcode");
		param.setValue(OperationType.service.toString());
		params.add(param);

		param = new ConfigParam();
		param.setName("adaptertype");
		param.setValue(DataAdapterFactory.DataAdapterType.KONY_AWSAPI_GATEWAY.toString());
		params.add(param);

		param = new ConfigParam();
		param.setName(API_NAME);
		param.setValue(apiName);
		params.add(param);

		param = new ConfigParam();
		param.setName(RESOURCE_PATH);
		param.setValue(resourcePath);
		params.add(param);

		param = new ConfigParam();
		param.setName(STAGE_NAME);
		param.setValue(stageName);
		params.add(param);

		param = new ConfigParam();
		param.setName("entitymetadata");
		param.setValue(entityMetaData);
		params.add(param);
		
		// add AWSAPIGateway params from endpoint to operation
		AWSAPIEndpointForm endpointForm = (AWSAPIEndpointForm)getEndpoint();
		HashMap<String, String> connectionProperties = endpointForm.getConnectionProperties();
		param = new ConfigParam();
		param.setName("AWSAPIGatewayURL");
		param.setValue(connectionProperties.get("AWSAPIGatewayURL"));
		params.add(param);
		param = new ConfigParam();
		param.setName("AWSAPIGatewayRegion");
		param.setValue(connectionProperties.get("AWSAPIGatewayRegion"));
		params.add(param);
		
		// Replaces the service input's headers with a single Header that holds every row.
		httpHeaders.populateOM(service.getServiceInput(), false); 

		return service;
	}

	@Override
	public JSONObject test(SessionState sessionState) throws Exception {
		// createService adds no credentials; the loop below adds them only to this instance, which
		// is used for the test call.
		Service sdService = createService();
		ArrayList<ConfigParam> configParams = sdService.getServiceConfig()
				.getServiceConfig();

		// Add secure endpoint params to configParams
		AWSAPIEndpointForm endpointForm = (AWSAPIEndpointForm)getEndpoint();
		HashMap<String, String> connectionProperties = endpointForm.getConnectionProperties();
		// EnumSet.allOf returns the constants in declaration order. For each constant, an endpoint
		// property found under getEndpointParam is added under the getOperationParam name, and
		// absent properties are skipped.
		List<SecureConfigParams> secureConfigParams = new ArrayList<>(EnumSet.allOf(SecureConfigParams.class));

		for (SecureConfigParams secureConfigParam : secureConfigParams) {
			String paramValue = connectionProperties.get(secureConfigParam.getEndpointParam());
			if(paramValue != null) {
				ConfigParam configParam = new ConfigParam();
				configParam.setName(secureConfigParam.getOperationParam());
				configParam.setValue(paramValue);
				configParams.add(configParam);
			}
		}

		return ServiceTestUtils.invokeServiceTest(sdService, sessionState, false, false, false);
	}

}

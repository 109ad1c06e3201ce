/*
 * Holds the editable settings of one service operation and converts them between the Service
 * entity, the designer's JSON and this form. createService and populate(Service) map the same
 * fields and four named processor config params in both directions, while populateOperationJSON
 * and populate(JSONObject) do the same for JSON, using a nested operationconfig object. Inputs and
 * outputs are handled by InputsForm and OutputsForm, and the owning EndpointForm's updateOperation
 * runs as the last step of each export. The static factories pick a subclass from the endpoint
 * type before filling it, and validate returns the first error message or null.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.ServiceConfig;
import com.wellato.sd.entity.ServiceInput;
import com.wellato.sd.entity.ServiceOutput;

import java.util.ArrayList;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperationForm
{
	public static final String[]	reservedOperationNames					=	{"MWServlet", "konyRelayServices", "konyConfigServices", "CMS", "IST", "konyCacheService", "p", "spa", "kdw", "channel", "healthcheck"};

	public static final String		OPERATION_NAME							=	"operationName";

	private String				  name;
	private EndpointForm		  endpointForm;
	private boolean				  cachable									=	false;
	/**
	 * Kept as text; validate only checks that it parses as a long, and only when caching is on.
	 */
	private String				  cacheDuration								=	"";
	private String				  smsCode									=	"";
	private boolean				  smsEnabled								=	false;
	private String				  preProcessorClass							=	null;
	private String				  postProcessorClass						=	null;
	private InputsForm			  inputs;
	private OutputsForm			  outputs;
	/**
	 * This default holds only for forms built by the constructor; populate(JSONObject) replaces it
	 * with an empty string when the JSON has no security key.
	 */
	private String				  security									=	"authorized_app_user";
	/**
	 * endpointAddress starts as a copy of the endpoint's address and does not follow later changes
	 * to the endpoint; both values travel only through the JSON form inside operationconfig, never
	 * through the Service entity.
	 */
	private String				  endpointAddress, operationPath;
	private String				  preprocessorjs, postprocessorjs;

	/**
	 * Inputs and outputs start empty, so each populate call fills fresh lists; operationPath stays
	 * null until it is set or read from JSON.
	 */
	public OperationForm(EndpointForm endpoint)
	{
		this.endpointForm = endpoint;
		this.endpointAddress = endpointForm.getAddress();
		this.operationPath = null;
		this.inputs = new InputsForm();
		this.outputs = new OutputsForm();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public EndpointForm getEndpoint()
	{
		return endpointForm;
	}

	public boolean isCachable()
	{
		return cachable;
	}

	public void setCachable(boolean value)
	{
		cachable = value;
	}

	public String getCacheDuration()
	{
		return cacheDuration;
	}

	public void setCacheDuration(String value)
	{
		cacheDuration = value;
	}

	public String getSmsCode()
	{
		return smsCode;
	}

	public void setSmsCode(String value)
	{
		smsCode = value;
	}

	public boolean isSmsEnabled()
	{
		return smsEnabled;
	}

	public void setSmsEnabled(boolean value)
	{
		smsEnabled = value;
	}

	public String getPreProcessorClass()
	{
		return preProcessorClass;
	}

	public void setPreProcessorClass(String value)
	{
		preProcessorClass = value;
	}

	public String getPostProcessorClass()
	{
		return postProcessorClass;
	}

	public void setPostProcessorClass(String value)
	{
		postProcessorClass = value;
	}

	public String getEndpointAddress()
	{
		return endpointAddress;
	}

	/**
	 * Sets endpoint Address
	 * 
	 * @param endpointAddress
	 *            String
	 */
	public void setEndpointAddress(String endpointAddress)
	{
		this.endpointAddress = endpointAddress;
	}

	public String getOperationPath()
	{
		return operationPath;
	}

	public void setOperationPath(String OperationPath)
	{
		this.operationPath = OperationPath;
	}

	public InputsForm getInputs()
	{
		return inputs;
	}

	public OutputsForm getOutputs()
	{
		return outputs;
	}

	public void setSecurity(String security)
	{
		this.security = security;
	}

	public String getSecurity()
	{
		return security;
	}

	public String getPreprocessorjs()
	{
		return preprocessorjs;
	}

	public void setPreprocessorjs(String preprocessorjs)
	{
		this.preprocessorjs = preprocessorjs;
	}

	public String getPostprocessorjs()
	{
		return postprocessorjs;
	}

	public void setPostprocessorjs(String postprocessorjs)
	{
		this.postprocessorjs = postprocessorjs;
	}

	/**
	 * Builds a new Service from the current fields; the service type comes from getOperationType,
	 * so an endpoint type outside that mapping leaves the type null.
	 */
	public Service createService()
	{
		Service service = new Service();

		service.setId(name);
		service.setServiceType(getOperationType(endpointForm.getType()));
		service.setCachable(cachable);
		service.setCacheduration(cacheDuration);
		service.setSmsCode(smsCode);
		service.setSmsEnabled(smsEnabled);
		service.setEndpoint(endpointForm.getName());
		service.setSecurity(security);

		// Add the config parameters
		ServiceConfig serviceConfig = new ServiceConfig();
		service.setServiceConfig(serviceConfig);
		ArrayList<ConfigParam> serviceConfigList = new ArrayList<ConfigParam>();
		serviceConfig.setServiceConfig(serviceConfigList);

		// All four processor params are written every time, even when their values are null, and
		// populate(Service) reads them back by these exact names.
		ConfigParam configParam = new ConfigParam();
		configParam.setName("preprocessorname");
		configParam.setValue(preProcessorClass);
		serviceConfigList.add(configParam);

		configParam = new ConfigParam();
		configParam.setName("postprocessorname");
		configParam.setValue(postProcessorClass);
		serviceConfigList.add(configParam);

		configParam = new ConfigParam();
		configParam.setName("preprocessorJS");
		configParam.setValue(preprocessorjs);
		serviceConfigList.add(configParam);

		configParam = new ConfigParam();
		configParam.setName("postprocessorJS");
		configParam.setValue(postprocessorjs);
		serviceConfigList.add(configParam);

		ServiceInput serviceInput = new ServiceInput();
		service.setServiceInput(serviceInput);
		inputs.populateOM(serviceInput);

		ServiceOutput serviceOutput = new ServiceOutput();
		service.setServiceOutput(serviceOutput);
		outputs.populateOM(serviceOutput);

		// Runs after inputs and outputs are filled, so the endpoint receives the complete Service
		// along with this form.
		endpointForm.updateOperation(service, this);

		return service;
	}

	/**
	 * Copies a Service back into the fields, the reverse of createService; endpointAddress and
	 * operationPath are not touched here. Config params with other names are skipped, and if a
	 * name repeats, the last value wins.
	 */
	public void populate(Service service) throws CustomException, Exception
	{
		name = service.getId();
		cachable = service.isCachable();
		cacheDuration = service.getCacheduration();
		smsCode = service.getSmsCode();
		smsEnabled = service.isSmsEnabled();
		security = service.getSecurity();

		// parse for processors
		ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
		for (ConfigParam configParam : configParams)
		{
			String paramName = configParam.getName();
			if (paramName.equals("preprocessorname"))
			{
				preProcessorClass = configParam.getValue();
			}
			else if (paramName.equals("postprocessorname"))
			{
				postProcessorClass = configParam.getValue();
			}
			else if (paramName.equals("preprocessorJS"))
			{
				preprocessorjs = configParam.getValue();
			}
			else if (paramName.equals("postprocessorJS"))
			{
				postprocessorjs = configParam.getValue();
			}
		}

		inputs.populateForm(service.getServiceInput());

		outputs.populateForm(service.getServiceOutput());
	}

	/**
	 * Reads the JSON written by populateOperationJSON. org.json's isNull is true both for a
	 * missing key and for JSON null, so each field falls back to a default: null for the name and
	 * the operationconfig fields, false for the flags, and an empty string for the rest. Without
	 * an operationconfig object, the processor fields, the address and the path keep their current
	 * values.
	 */
	public void populate(JSONObject operation)
	{
		name = operation.isNull("name") ? null : operation.getString("name");
		cachable = operation.isNull("cachable") ? false : operation.getBoolean("cachable");
		cacheDuration = operation.isNull("cacheDuration") ? "" : operation.getString("cacheDuration");
		smsCode = operation.isNull("smsCode") ? "" : operation.getString("smsCode");
		smsEnabled = operation.isNull("smsEnabled") ? false : operation.getBoolean("smsEnabled");
		security = operation.isNull("security") ? "" : operation.getString("security");

		JSONObject endpointConfig = operation.isNull("operationconfig") ? null : operation.getJSONObject("operationconfig");
		if (endpointConfig != null)
		{
			preProcessorClass = endpointConfig.isNull("preprocessorname") ? null : endpointConfig.getString("preprocessorname");
			postProcessorClass = endpointConfig.isNull("postprocessorname") ? null : endpointConfig.getString("postprocessorname");
			endpointAddress = endpointConfig.isNull("endpointUrl") ? null : endpointConfig.getString("endpointUrl");
			operationPath = endpointConfig.isNull("operationPath") ? null : endpointConfig.getString("operationPath");
			preprocessorjs = endpointConfig.isNull("preprocessorJS") ? null : endpointConfig.getString("preprocessorJS");
			postprocessorjs = endpointConfig.isNull("postprocessorJS") ? null : endpointConfig.getString("postprocessorJS");
		}

		// File input params are appended after the regular inputs, and only when an inputs array
		// is present; they come from operationconfig, the same object populateOperationJSON hands
		// to populateInputsJSON.
		if (!operation.isNull("inputs"))
		{
			inputs.populateOM(operation.getJSONArray("inputs"));
			if (endpointConfig != null && endpointConfig.has("fileInputParamList"))
			{
				inputs.populateOM(endpointConfig.getJSONArray("fileInputParamList"));
			}
		}

		if (!operation.isNull("outputs"))
		{
			outputs.populateOM(operation.getJSONArray("outputs"));
		}
	}

	/**
	 * Writes the fields into the given object, the reverse of populate(JSONObject). org.json's put
	 * drops a key whose value is null, so a null processor class or path is simply absent and
	 * reads back as null.
	 */
	public void populateOperationJSON(JSONObject operation) throws Exception
	{
		operation.put("name", name);
		operation.put("cachable", cachable);
		operation.put("cacheDuration", cacheDuration);
		operation.put("smsCode", smsCode);
		operation.put("smsEnabled", smsEnabled);
		operation.put("security", security);

		// processors param list
		JSONObject resultConfig = new JSONObject();
		operation.put("operationconfig", resultConfig);
		resultConfig.put("preprocessorname", preProcessorClass);
		resultConfig.put("postprocessorname", postProcessorClass);
		resultConfig.put("endpointUrl", endpointAddress);
		resultConfig.put("operationPath", operationPath);
		resultConfig.put("preprocessorJS", preprocessorjs);
		resultConfig.put("postprocessorJS", postprocessorjs);

		JSONArray inputArray = new JSONArray();
		operation.put("inputs", inputArray);

		// resultConfig is passed to the inputs as well, giving them a place inside operationconfig
		// that populate(JSONObject) later reads fileInputParamList from.
		inputs.populateInputsJSON(inputArray, resultConfig);

		JSONArray outputArray = new JSONArray();
		operation.put("outputs", outputArray);
		outputs.populateOutputsJSON(outputArray);

		// Runs last, so the endpoint receives the fully built JSON.
		endpointForm.updateOperation(operation, this);
	}

	/**
	 * Picks the subclass from the endpoint type: Java, RDBMS and AWSAPIGateway have their own
	 * forms, and every other type, XML and SOAP included, gets a RESTOperationForm. The trailing
	 * else pairs only with the AWSAPIGateway check, but the earlier branches return, so the
	 * outcome is the same. A null service returns a form with the constructor defaults.
	 */
	public static OperationForm createForm(EndpointForm endpoint, Service service) throws CustomException, Exception
	{
		if (endpoint.getType() == EndpointType.Java)
		{
			JavaOperationForm operation = new JavaOperationForm(endpoint);
			if (service != null)
			{
				operation.populate(service);
			}
			return operation;
		}
		if (endpoint.getType() == EndpointType.RDBMS )
		{
			RDBMSOperationForm operation = new RDBMSOperationForm(endpoint);
			if (service != null)
			{
				operation.populate(service);
			}
			return operation;
		}
		if (endpoint.getType() == EndpointType.AWSAPIGateway)
		{
			AWSAPIOperationForm operation = new AWSAPIOperationForm(endpoint);
			if (service != null)
			{
				operation.populate(service);
			}
			return operation;
		}
		else
		{
			RESTOperationForm operation = new RESTOperationForm(endpoint);
			if (service != null)
			{
				operation.populate(service);
			}
			return operation;
		}
	}

	/**
	 * Uses the same type dispatch as createForm, but fills the form from JSON and always calls
	 * populate, so the operation object must not be null.
	 */
	public static OperationForm createOperationForm(EndpointForm endpoint, JSONObject operation)
	{
		if (endpoint.getType() == EndpointType.Java)
		{
			JavaOperationForm form = new JavaOperationForm(endpoint);
			form.populate(operation);
			return form;
		}
		if (endpoint.getType() == EndpointType.RDBMS)
		{
			RDBMSOperationForm form = new RDBMSOperationForm(endpoint);
			form.populate(operation);
			return form;
		}
		if (endpoint.getType() == EndpointType.AWSAPIGateway)
		{
			AWSAPIOperationForm form = new AWSAPIOperationForm(endpoint);
			form.populate(operation);
			return form;
		}
		else
		{
			RESTOperationForm form = new RESTOperationForm(endpoint);
			form.populate(operation);
			return form;
		}
	}

	/**
	 * Maps an endpoint type to its connector type name, with several types sharing one name:
	 * Salesforce yields the same value as XML, and RDBMS the same as AWSAPIGateway. Types not
	 * listed here return null, which createService stores as the service type.
	 */
	public static String getOperationType(EndpointType endpointType)
	{
		if (endpointType == EndpointType.XML || endpointType == EndpointType.Salesforce)
		{
			return "plainxmlserviceConnector";
		}

		if (endpointType == EndpointType.JSON || endpointType == EndpointType.sky || endpointType == EndpointType.MuleSoft)
		{
			return "jsonConnector";
		}

		if (endpointType == EndpointType.SOAP)
		{
			return "soapserviceConnector";
		}
		if (endpointType == EndpointType.Java)
		{
			return "javaConnector";
		}

		if (endpointType == EndpointType.RDBMS ||  endpointType == EndpointType.AWSAPIGateway)
		{
			return "dataAdapterConnector";
		}

		if(endpointType == EndpointType.APIProxy)
		{
			return "APIProxyConnector";
		}

		return null;
	}

	/**
	 * Returns the message of the first failing check, or null when all pass, so the order of the
	 * checks decides which message a user sees. It calls OutputsForm.validateRows, which also
	 * removes output rows with an empty id.
	 */
	public String validate()
	{
		if (StringUtils.isBlank(name))
		{
			return "Specify a name for the operation.";
		}

		// Runs even when no processor is set, so isValidPrePostProcessorClass decides what a null
		// or empty class name means.
		if (!ServicesHelper.isValidPrePostProcessorClass(preProcessorClass))
		{
			return "Preprocessor class name should not contain special characters and must begin with an alphabet";
		}

		if (!ServicesHelper.isValidPrePostProcessorClass(postProcessorClass))
		{
			return "Postprocessor class name should not contain special characters and must begin with an alphabet";
		}

		// Checked only when caching is on and the text is not blank. The text is trimmed first, so
		// " 300 " passes while "5m" returns the error; a negative value such as "-5" also parses.
		if (cachable && cacheDuration != null && StringUtils.isNotEmpty(cacheDuration.trim()))
		{
			try
			{
				Long.parseLong(cacheDuration.trim());
			}
			catch (NumberFormatException e)
			{
				return "Cache Duration specified is not a valid value";
			}
		}

		String message = inputs.validateRows();
		if (StringUtils.isNotEmpty(message))
			return message;
		message = outputs.validateRows();
		if (StringUtils.isNotEmpty(message))
			return message;
		return null;
	}

	public JSONObject test(SessionState userState) throws Exception
	{
		throw new NotImplementedException();
	}

  /**
   * Starts from the endpoint's metadata for this operation and then sets the name, so the form's
   * name replaces any name the endpoint put there.
   */
  public JSONObject getMeta()
  {
    JSONObject jsonMeta = getEndpoint().populateOperationMeta(this);

    jsonMeta.put("name", getName());

    return jsonMeta;
  }

}

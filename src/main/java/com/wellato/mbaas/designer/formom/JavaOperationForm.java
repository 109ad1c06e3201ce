/*
 * Operation form for calling a Java class method: it keeps className, methodName and a socket
 * timeout alongside an InputsForm and an OutputsForm. Each conversion first lets OperationForm
 * handle the common fields. It then moves these three values through the service config params or
 * the operationconfig JSON object and hands the parameter rows to the two sub-forms. test runs the
 * operation through JavaTestService.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.test.JavaTestService;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.ServiceInput;
import com.wellato.sd.entity.ServiceOutput;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JavaOperationForm  extends OperationForm
{
	private String className;
	private String methodName;
	/**
	 * Kept as text; validate only checks that a non-blank value parses as a long.
	 */
	private String timeOut;
	private InputsForm inputs;
	private OutputsForm outputs;
	
	/**
	 * The sub-forms are created here, so every later populate call can append rows without a null
	 * check.
	 */
	public  JavaOperationForm(EndpointForm endpointForm) 
	{
		super(endpointForm);
		this.setInputs(new InputsForm());
		this.setOutputs(new OutputsForm());
		
	}
	
	public String getClassName() {
		return className;
	}


	public void setClassName(String className) {
		this.className = className;
	}


	public String getMethodName() {
		return methodName;
	}


	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	@Override
	public InputsForm getInputs() {
		return inputs;
	}


	public void setInputs(InputsForm inputs) {
		this.inputs = inputs;
	}


	@Override
	public OutputsForm getOutputs() {
		return outputs;
	}


	public void setOutputs(OutputsForm outputs) {
		this.outputs = outputs;
	}


	/**
	 * Stops at the first error, checking in order: the superclass, then the timeout, then the
	 * rows. For example, " 30 " passes after trimming, while "30s" returns the timeout message.
	 * inputs.validateRows also removes rows with an empty id as a side effect.
	 */
	@Override
	public String validate() 
	{
		String error = null;
		error = super.validate();
		if(StringUtils.isNotEmpty(error))
		{
			return error;
		}
		if(timeOut !=null && StringUtils.isNotEmpty(timeOut.trim()))
		{
			try
			{
				Long.parseLong(timeOut.trim());
			}
			catch(NumberFormatException e)
			{
				return "Timeout specified is not a valid value";
			}
		}
		//validate input and output rows
		if(StringUtils.isNotEmpty(error = inputs.validateRows()))
		{
			return error;
		}
		if(StringUtils.isNotEmpty(error = outputs.validateRows()))
		{
			return error;
		}
		return error;
	}


	/**
	 * Appends className, methodName and sockettimeout to the superclass service's config param
	 * list, even when a value is null. It then builds fresh ServiceInput and ServiceOutput objects
	 * and lets the sub-forms fill them.
	 */
	@Override
	public Service createService() 
	{
		Service service = super.createService();
		ArrayList <ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
		
		ConfigParam className = new ConfigParam();
		className.setName("className");
		className.setValue(this.className);
		configParams.add(className);
		
		ConfigParam methodName = new ConfigParam();
		methodName.setName("methodName");
		methodName.setValue(this.methodName);
		configParams.add(methodName);
		
		
		ConfigParam socketTimeout = new ConfigParam();
		socketTimeout.setName("sockettimeout");
		socketTimeout.setValue(timeOut);
		configParams.add(socketTimeout);
		
		ServiceInput serviceInput = new ServiceInput();
		service.setServiceInput(serviceInput);		
		this.inputs.populateOM(serviceInput);
		
		ServiceOutput serviceOutput = new ServiceOutput();
		service.setServiceOutput(serviceOutput);
		this.outputs.populateOM(serviceOutput);
		return service;
		
	}
	
	@Override
	public void populate(Service service) throws Exception 
	{
		super.populate(service);
		
		ArrayList <ConfigParam> params = service.getServiceConfig().getServiceConfig();
		// Names must match exactly the three that createService writes; any other config param is
		// ignored here.
		for(ConfigParam param : params)
		{
			String paramName = param.getName();
			if(paramName.equals("sockettimeout"))
				this.timeOut =  param.getValue();
			else if(paramName.equals("className"))
				this.className = param.getValue();
			else if(paramName.equals("methodName"))
				 this.methodName = param.getValue();
		}
		ServiceInput sserviceinput = service.getServiceInput();
		this.inputs.populateForm(sserviceinput);
		ServiceOutput serviceoutput = service.getServiceOutput();
		this.outputs.populateForm(serviceoutput);
	}
	
	@Override
	public void populate(JSONObject operationDetails) 
	{
		super.populate(operationDetails);
		JSONObject opetarionConfig = operationDetails.isNull("operationconfig") ? null :  operationDetails.getJSONObject("operationconfig");
		if(opetarionConfig != null)
		{
			this.className = opetarionConfig.isNull("className") ? null :  opetarionConfig.getString("className");
			// methodName comes from the operation's name, not from a methodName key in the config.
			this.methodName = this.getName();
			this.timeOut = opetarionConfig.isNull("sockettimeout") ? null :  opetarionConfig.getString("sockettimeout");
		}
		
		// inputs and outputs are optional; when present, their rows are appended to the sub-form
		// lists.
		if(!operationDetails.isNull("inputs"))
		{
			JSONArray inputs = operationDetails.getJSONArray("inputs");
			this.inputs.populateOM(inputs);	
		}
		if(!operationDetails.isNull("outputs"))
		{
			JSONArray outputs = operationDetails.getJSONArray("outputs");
			this.outputs.populateOM(outputs);	
		}

	}

	
	@Override
	public JSONObject test(SessionState sessionState) throws Exception 
	{
		JavaTestService service = new JavaTestService(this);
		JSONObject responsePayload = service.invoke(sessionState);
		return responsePayload;
	}
	
	/**
	 * Relies on the superclass having put an operationconfig object, since getJSONObject throws
	 * otherwise. File-typed inputs are written into that config under fileInputParamList rather
	 * than into the inputs array.
	 */
	@Override
	public void populateOperationJSON(JSONObject operationObject) throws Exception
	{
		super.populateOperationJSON(operationObject);

		JSONObject operationConfig = operationObject.getJSONObject("operationconfig");
		
		operationConfig.put("className", this.className);
		operationConfig.put("methodName", this.methodName);
		operationConfig.put("sockettimeout", this.timeOut);
		JSONArray serviceInputs = new JSONArray();
		operationObject.put("inputs", serviceInputs);
		this.inputs.populateInputsJSON(serviceInputs, operationConfig);
		
		JSONArray serviceOutputs = new JSONArray();
		operationObject.put("outputs", serviceOutputs);
		this.outputs.populateOutputsJSON(serviceOutputs);

	}

}

/*
 * Holds the editable input-parameter rows of a service and converts them between three shapes: the
 * ServiceInput entity tree, the designer's JSON array, and the flat InputParam list kept in
 * inputParamList. populateForm and populateOM(JSONArray) fill the list, while
 * populateOM(ServiceInput) and populateInputsJSON read it out. The two recursive process methods
 * flatten nested datasets (collections) and records into rows that point at their parent through
 * collectionID and recordID. Rows are only ever appended, so each populate call adds to whatever
 * an earlier call left.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.test.ServiceTestUtils;
import com.wellato.sd.entity.Dataset;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Parameter;
import com.wellato.sd.entity.Record;
import com.wellato.sd.entity.ServiceInput;
import com.wellato.sd.entity.TemplateParam;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class InputsForm 
{
	/**
	 * Every conversion method shares this list, and order matters: each nested row is added right
	 * after its parent dataset or record row.
	 */
	ArrayList <InputParam> inputParamList = new ArrayList<InputParam>();
	
	public ArrayList <InputParam> getParams()
	{
		return this.inputParamList;
	}
	
	public void addParam(InputParam inputParamObj) throws CustomException 
	{
		this.inputParamList.add(inputParamObj);
	}
	
	/**
	 * Drops every row whose id is null or empty, using the iterator's remove so the list can
	 * change during the walk. It always returns null, so a caller that treats a non-empty result
	 * as an error never stops here.
	 */
	public String validateRows()
	{
		Iterator<InputParam> iter = this.inputParamList.iterator();
		while(iter.hasNext())
		{
			InputParam inparam = iter.next();
			String id = inparam.getId();
			if(StringUtils.isEmpty(id))
			{
				iter.remove();
			}
		}
		return null;
	}
	
	public void populateForm(ServiceInput input)
	{
		ArrayList <Param> params = input.getParams();
		ArrayList <TemplateParam> tparams = input.getTparams();
		// Template parameters are appended to the params list taken from the input, so the loop
		// below converts them together with the plain params.
		if(tparams != null)
		{
			for(TemplateParam tparam : tparams)
			{
				if(tparam.getParam() != null)
					params.addAll(tparam.getParam());
			}
		}
		ArrayList <Dataset> datasets = input.getDatasets();
		ArrayList <Record> records = input.getRecords();
		// A CustomException from addParam ends the whole conversion, and rows added before it stay
		// in the list.
		try
		{
			// Top-level params map source to scope, whereas nested params in the process methods
			// use target instead.
			for(Param param : params)
			{
				InputParam inputParam = new InputParam();
				inputParam.setId(param.getName());
				inputParam.setScope(param.getSource());
				inputParam.setDataType(param.getDataType());
				inputParam.setEncode(param.getEncode());
				inputParam.setDefaultValue(param.getDefaultValue());
				inputParam.setTestValue(param.getTestValue());
				inputParam.setDescription(param.getDescription());
				// A null passNull on the entity becomes false, which avoids a NullPointerException
				// when unboxing.
				boolean passNull = param.getPassNull() == null ? false : param.getPassNull();
				
				inputParam.setPassNull(passNull); 
				this.addParam(inputParam);
			}

			// Top-level datasets and records have no parent, so both parent ids start empty.
			for(Dataset dataset : datasets)
			{
				this.processCurrentDatasetAndSubNodes(dataset, "", "");
			}
			
			for(Record record : records)
			{
				this.processCurrentRecordAndSubNodes(record, "", "");
			}
		}
		catch(CustomException c)
		{
		}
	}
	
	public void populateOM(ServiceInput serviceInput)
	{
		// Each row becomes one Parameter and the list stays flat: a nested row's collection id is
		// carried in value and its record id in recordId.
		ArrayList <Parameter> inputparams = new ArrayList<Parameter>(inputParamList.size());
		
		for(InputParam inputParam : inputParamList)
		{

			Parameter p = new Parameter();
			p.setId(inputParam.getId());
			// The scope is written to both target and source.
			p.setTarget(inputParam.getScope());
			p.setDataType(inputParam.getDataType());
			p.setDefaultValue(inputParam.getDefaultValue());
			p.setTestValue(inputParam.getTestValue());
			p.setEncode(inputParam.isEncode());
			p.setPassNull(inputParam.isPassNull());
			p.setValue(inputParam.getCollectionID());
			p.setRecordId(inputParam.getRecordID());
			
			p.setDescription(inputParam.getDescription());
			
			p.setSource(inputParam.getScope());	
			inputparams.add(p);
		}
		
		ServiceTestUtils.createOutParameters(inputparams, serviceInput.getParams(), serviceInput.getDatasets(), serviceInput.getRecords());
	}
	
	
	/**
	 * Builds one row per array element from the designer JSON. isNull is true both for a missing
	 * key and for JSON null, so absent fields fall back to null for id, defaultValue and
	 * description; to an empty string for testValue, recordID and collectionID; to false for
	 * encode and passNull; and to the first entry of InputParam.scopes or InputParam.dataTypes.
	 */
	public void populateOM(JSONArray serviceInputs)
	{
		for(int i=0;i<serviceInputs.length();i++)
		{
			JSONObject serviceInput = serviceInputs.getJSONObject(i);
			InputParam inputParam = new InputParam();
			String id = serviceInput.isNull("id") ? null : serviceInput.getString("id");
			inputParam.setId(id);
			
			String testValue = serviceInput.isNull("testValue") ? "" : serviceInput.getString("testValue");
			inputParam.setTestValue(testValue);
			
			String scope = serviceInput.isNull("scope") ? InputParam.scopes[0] : serviceInput.getString("scope");
			inputParam.setScope(scope);
			
			String dataType = serviceInput.isNull("dataType") ? InputParam.dataTypes[0] : serviceInput.getString("dataType");
			inputParam.setDataType(dataType);
			
			String defaultValue = serviceInput.isNull("defaultValue") ? null : serviceInput.getString("defaultValue");
			inputParam.setDefaultValue(defaultValue);
			
			String description = serviceInput.isNull("description") ? null : serviceInput.getString("description");
			inputParam.setDescription(description);
			
			boolean encode = serviceInput.isNull("encode") ? false : serviceInput.getBoolean("encode");
			inputParam.setEncode(encode);
			
			boolean passNull = serviceInput.isNull("passNull") ? false : serviceInput.getBoolean("passNull");
			inputParam.setPassNull(passNull);	
			
			String recordID = serviceInput.isNull("recordID") ? "" : serviceInput.getString("recordID");
			inputParam.setRecordID(recordID);
			
			String collectionID = serviceInput.isNull("collectionID") ? "" : serviceInput.getString("collectionID");
			inputParam.setCollectionID(collectionID);

			// Any exception from addParam skips only this element, and the loop goes on with the
			// next one.
			try
			{
				this.addParam(inputParam);
			}
			catch(Exception e)
			{}
			
		}
		
	}
	
	/**
	 * Writes each row as a JSON object, with isDeletable always true. Rows whose dataType is
	 * "file" are gathered into a separate array, stored as fileInputParamList on operationConfig
	 * only when at least one exists. All other rows are appended to serviceInput in list order.
	 */
	public void populateInputsJSON(JSONArray serviceInput, JSONObject operationConfig)
	{
		JSONArray fileInputs = new JSONArray();
		
		for(InputParam inputParam : this.inputParamList)
		{
			JSONObject param = new JSONObject();
			param.put("id", inputParam.getId());
			param.put("testValue", inputParam.getTestValue());
			param.put("scope", inputParam.getScope());
			param.put("encode", inputParam.isEncode());
			param.put("dataType", inputParam.getDataType());
			param.put("defaultValue", inputParam.getDefaultValue());
			param.put("description", inputParam.getDescription());
			param.put("encode", inputParam.isEncode());
			param.put("passNull", inputParam.isPassNull());
			param.put("isDeletable", true);
			param.put("recordID", inputParam.getRecordID());
			param.put("collectionID", inputParam.getCollectionID());
			
			if(inputParam.getDataType().equals("file"))
				fileInputs.put(param);
			else
				serviceInput.put(param);
		}
		
		if(fileInputs.length() > 0)
			operationConfig.put("fileInputParamList", fileInputs);
		
	}
	
	/**
	 * Emits a collection row for the dataset, linked to its parent through the given ids, then one
	 * row per param with collectionID set to this dataset. It then recurses: sub-datasets get this
	 * dataset as parent and an empty record id, and records get this dataset as their collection.
	 * Example: dataset D holding param p and record R with param q yields, in order, D
	 * (collection), p (collectionID D), R (record, collectionID D), q (recordID R).
	 */
	private void processCurrentDatasetAndSubNodes(Dataset dataset, String parentDatasetID, String parentRecordID) throws CustomException
	{
		InputParam datasetInputParam = new InputParam();
		datasetInputParam.setId(dataset.getId());
		datasetInputParam.setDataType("collection");
		datasetInputParam.setCollectionID(parentDatasetID);
		datasetInputParam.setRecordID(parentRecordID);
		
		this.addParam(datasetInputParam);
		
		// Params are iterated without a null check, so the dataset must supply a list, possibly
		// empty.
		ArrayList <Param> params = dataset.getParams();	
		
		for(Param param:params)
		{

				InputParam inputParam = new InputParam();
				inputParam.setId(param.getName());		
				inputParam.setScope(param.getTarget());		
				inputParam.setDataType(param.getDataType());		
				inputParam.setEncode(param.getEncode());		
				inputParam.setDefaultValue(param.getDefaultValue());		
				inputParam.setTestValue(param.getTestValue());		
				inputParam.setCollectionID(dataset.getId());
				inputParam.setDescription(param.getDescription());
				this.addParam(inputParam);

		}
		
		ArrayList <Dataset> subDatasetsList = dataset.getDatasets();
		
		if(subDatasetsList != null && subDatasetsList.size() > 0)
		{
			for(Dataset subDataset:subDatasetsList)
			{
				this.processCurrentDatasetAndSubNodes(subDataset, dataset.getId(), "");
			}
		}
		
		ArrayList <Record> recordsList = dataset.getRecords();
		
		if(recordsList != null && recordsList.size() > 0)
		{
			for(Record record:recordsList)
			{
				this.processCurrentRecordAndSubNodes(record, dataset.getId(), "");
			}
		}
	}
	
	/**
	 * Mirrors the dataset method. It emits a record row, then its params with recordID set to this
	 * record, then nested datasets and sub-records, both with this record as parent and an empty
	 * collection id. Nested params take their scope from target and leave passNull unset.
	 */
	private void processCurrentRecordAndSubNodes(Record record, String parentDatasetID, String parentRecordID) throws CustomException
	{
		InputParam recordInputParam = new InputParam();
		recordInputParam.setId(record.getId());
		recordInputParam.setDataType("record");
		recordInputParam.setCollectionID(parentDatasetID);
		recordInputParam.setRecordID(parentRecordID);
		this.addParam(recordInputParam);
		
		ArrayList <Param> params = record.getParams();	
		
		for(Param param:params)
		{

				InputParam inputParam = new InputParam();
				inputParam.setId(param.getName());		
				inputParam.setScope(param.getTarget());		
				inputParam.setDataType(param.getDataType());		
				inputParam.setEncode(param.getEncode());		
				inputParam.setDefaultValue(param.getDefaultValue());		
				inputParam.setTestValue(param.getTestValue());		
				inputParam.setRecordID(record.getId());
				inputParam.setDescription(param.getDescription());
				this.addParam(inputParam);

		}	
		
		ArrayList <Dataset> datasetsList = record.getDatasets();
		
		if(datasetsList != null && datasetsList.size() > 0)
		{
			for(Dataset dataset:datasetsList)
			{
				this.processCurrentDatasetAndSubNodes(dataset, "", record.getId());
			}
		}
		
		ArrayList <Record> subRecordsList = record.getRecords();
		
		if(subRecordsList != null && subRecordsList.size() > 0)
		{
			for(Record subRecord:subRecordsList)
			{
				this.processCurrentRecordAndSubNodes(subRecord, "", record.getId());
			}
		}
	}
}

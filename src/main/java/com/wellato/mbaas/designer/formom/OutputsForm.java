/*
 * Keeps a service's output definitions as one flat list of OutputParam rows and converts that list
 * to and from the Service entity and JSON. populateForm walks the nested params, datasets and
 * records depth first and flattens them, linking each child row to its parent through collectionID
 * or recordID. populateOM(ServiceOutput) turns the rows into Parameters and leaves the split back
 * into params, datasets and records to ServiceTestUtils. The JSON methods copy the same row fields
 * one to one. Every import appends to the list, so loading twice duplicates rows.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.test.ServiceTestUtils;
import com.wellato.sd.entity.Dataset;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Parameter;
import com.wellato.sd.entity.Record;
import com.wellato.sd.entity.ServiceOutput;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class OutputsForm
{
	/**
	 * Shared by every method here; getParams returns the live list, so changes made by callers
	 * show up in every later export.
	 */
	ArrayList<OutputParam>	outputParamList	=	new ArrayList<OutputParam>();

	public ArrayList<OutputParam> getParams()
	{
		return outputParamList;
	}

	/**
	 * Only the add is synchronized; the other methods iterate over the list without a lock.
	 */
	public synchronized void addParam(OutputParam outputParamObj) throws CustomException
	{
		outputParamList.add(outputParamObj);
	}

	/**
	 * Removes only rows whose id is null or exactly the empty string, as Spring's
	 * StringUtils.isEmpty tests, so an id made of spaces stays. It always returns null, so it
	 * never makes OperationForm.validate fail.
	 */
	public String validateRows()
	{
		Iterator<OutputParam> iter = outputParamList.iterator();
		while (iter.hasNext())
		{
			OutputParam rowUtilObj = iter.next();
			// remove empty rows!
			String name = rowUtilObj.getId();
			if (StringUtils.isEmpty(name))
			{
				iter.remove();
				continue;
			}
		}
		return null;
	}

	/**
	 * A CustomException from any row stops the import; rows added before it stay in the list and
	 * the caller is not told. Top-level params come first, then datasets, then records, and
	 * top-level datasets and records get empty parent IDs.
	 */
	public void populateForm(ServiceOutput serviceOutput)
	{
		ArrayList<Param> serviceOutputParams = serviceOutput.getParams();
		ArrayList<Dataset> serviceOutputDataSets = serviceOutput.getDatasets();
		ArrayList<Record> serviceOutputRecords = serviceOutput.getRecords();

		try
		{
			// add all the params
			for (Param outputParam : serviceOutputParams)
			{
				OutputParam newParam = new OutputParam();
				newParam.setId(outputParam.getName());
				newParam.setPath(outputParam.getSource());
				newParam.setScope(outputParam.getTarget());
				newParam.setDataType(outputParam.getDataType());
				newParam.setFormatType(outputParam.getFormat());
				newParam.setFormatValue(outputParam.getFormatvalue());
				newParam.setDescription(outputParam.getDescription());

				addParam(newParam);
			}

			// add all datasets and subnodes
			for (Dataset ds : serviceOutputDataSets)
			{
				processCurrentDatasetAndSubNodes(ds, "", "");
			}

			// add all the records and subnodes
			for (Record rc : serviceOutputRecords)
			{
				processCurrentRecordAndSubNodes(rc, "", "");
			}

		}
		catch (CustomException ce)
		{

		}
	}

	/**
	 * Adds the dataset's own row, then its params with collectionID set to the dataset id, then
	 * recurses into nested datasets and records. For example, a dataset accounts holding param num
	 * and record owner with param n yields the rows accounts (collection), num (collectionID
	 * accounts), owner (record, collectionID accounts) and n (recordID owner).
	 */
	private void processCurrentDatasetAndSubNodes(Dataset currentDataset, String parentCollectionID, String parentRecordID) throws CustomException
	{
		// add the collection entry
		OutputParam newParam = new OutputParam();
		newParam.setId(currentDataset.getId());
		newParam.setPath(currentDataset.getSource());
		newParam.setDataType("collection");
		newParam.setCollectionID(parentCollectionID);
		newParam.setRecordID(parentRecordID);

		addParam(newParam);

		// Add all the collection members
		ArrayList<Param> datasetParamList = currentDataset.getParams();
		for (Param field : datasetParamList)
		{
			newParam = new OutputParam();
			newParam.setId(field.getName());
			newParam.setPath(field.getSource());
			newParam.setScope(field.getTarget());
			newParam.setDataType(field.getDataType());
			newParam.setCollectionID(currentDataset.getId());
			newParam.setFormatType(field.getFormat());
			newParam.setFormatValue(field.getFormatvalue());
			newParam.setDescription(field.getDescription());
			addParam(newParam);
		}

		// Process the datasets and records within collections
		// Add all datasets within the dataset
		ArrayList<Dataset> datasetList = currentDataset.getDatasets();
		if (datasetList != null && datasetList.size() > 0)
		{
			for (Dataset innerDataset : datasetList)
			{
				// A dataset's child nodes point back to it through collectionID and leave recordID
				// empty.
				processCurrentDatasetAndSubNodes(innerDataset, currentDataset.getId(), "");
			}
		}

		// Add all records within the dataset
		ArrayList<Record> recordList = currentDataset.getRecords();
		if (recordList != null && recordList.size() > 0)
		{
			for (Record rc : recordList)
			{
				processCurrentRecordAndSubNodes(rc, currentDataset.getId(), "");
			}
		}
	}

	/**
	 * Mirrors the dataset walk, except that member params and nested nodes point back to this
	 * record through recordID instead of collectionID.
	 */
	private void processCurrentRecordAndSubNodes(Record currentRecord, String parentCollectionID, String parentRecordID) throws CustomException
	{
		// add the entry for the current record
		OutputParam newParam = new OutputParam();
		newParam.setId(currentRecord.getId());
		newParam.setPath(currentRecord.getSource());
		newParam.setDataType("record");
		newParam.setCollectionID(parentCollectionID);
		newParam.setRecordID(parentRecordID);
		addParam(newParam);

		// Add all the record members
		ArrayList<Param> recordParamList = currentRecord.getParams();
		for (Param field : recordParamList)
		{
			newParam = new OutputParam();
			newParam.setId(field.getName());
			newParam.setPath(field.getSource());
			newParam.setScope(field.getTarget());
			newParam.setDataType(field.getDataType());
			newParam.setRecordID(currentRecord.getId());
			newParam.setFormatType(field.getFormat());
			newParam.setFormatValue(field.getFormatvalue());
			newParam.setDescription(field.getDescription());
			addParam(newParam);
		}

		// Process the datasets and records within record
		// Add all datasets within the record
		ArrayList<Dataset> datasetList = currentRecord.getDatasets();
		if (datasetList != null && datasetList.size() > 0)
		{
			for (Dataset innerDataset : datasetList)
			{
				processCurrentDatasetAndSubNodes(innerDataset, "", currentRecord.getId());
			}
		}

		// Add all records within the record
		ArrayList<Record> recordList = currentRecord.getRecords();
		if (recordList != null && recordList.size() > 0)
		{
			for (Record rc : recordList)
			{
				processCurrentRecordAndSubNodes(rc, "", currentRecord.getId());
			}
		}
	}

	/**
	 * Rows keep their list order. The collection id is stored in the Parameter's value field,
	 * while the record id has its own field. The filled list is then split by createOutParameters
	 * into the service output's own params, datasets and records.
	 */
	public void populateOM(ServiceOutput serviceOutput)
	{
		ArrayList<Parameter> parameterList = new ArrayList<Parameter>(outputParamList.size());
		for (OutputParam outputParam : this.outputParamList)
		{
			Parameter newParam = new Parameter();
			newParam.setId(outputParam.getId());
			newParam.setSource(outputParam.getPath());
			newParam.setTarget(outputParam.getScope());
			newParam.setDataType(outputParam.getDataType());
			newParam.setValue(outputParam.getCollectionID());
			newParam.setRecordId(outputParam.getRecordID());
			newParam.setFormat(outputParam.getFormatType());
			newParam.setFormatValue(outputParam.getFormatValue());
			newParam.setDescription(outputParam.getDescription());
			parameterList.add(newParam);
		}

		/** use this to seperate the params, datasets and records */
		ServiceTestUtils.createOutParameters(parameterList, serviceOutput.getParams(), serviceOutput.getDatasets(), serviceOutput.getRecords());
	}

	/**
	 * Appends one row for each array element. A missing or null key falls back to a default: id to
	 * null; scope, dataType and formatType to the first entry of OutputParam's option arrays;
	 * every other field to an empty string. A failing add is ignored and the loop goes on.
	 */
	public void populateOM(JSONArray outputs)
	{
		for (int i = 0; i < outputs.length(); i++)
		{
			JSONObject parameter = outputs.getJSONObject(i);
			OutputParam param = new OutputParam();
			String value = parameter.isNull("id") ? null : parameter.getString("id");
			param.setId(value);

			value = parameter.isNull("path") ? "" : parameter.getString("path");
			param.setPath(value);

			value = parameter.isNull("scope") ? OutputParam.scopes[0] : parameter.getString("scope");
			param.setScope(value);

			value = parameter.isNull("dataType") ? OutputParam.dataTypes[0] : parameter.getString("dataType");
			param.setDataType(value);

			value = parameter.isNull("formatType") ? OutputParam.formatTypes[0] : parameter.getString("formatType");
			param.setFormatType(value);

			value = parameter.isNull("formatValue") ? "" : parameter.getString("formatValue");
			param.setFormatValue(value);

			value = parameter.isNull("recordID") ? "" : parameter.getString("recordID");
			param.setRecordID(value);

			value = parameter.isNull("collectionID") ? "" : parameter.getString("collectionID");
			param.setCollectionID(value);

			value = parameter.isNull("description") ? "" : parameter.getString("description");
			param.setDescription(value);

			try
			{
				addParam(param);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes each row as an object with the keys that populateOM(JSONArray) reads. The object is
	 * added to the array before it is filled, and the array holds the same reference. org.json's
	 * put leaves out null fields, which then read back as the defaults in populateOM(JSONArray).
	 */
	public void populateOutputsJSON(JSONArray outputs)
	{
		for (OutputParam outputParam : this.outputParamList)
		{
			JSONObject parameter = new JSONObject();
			outputs.put(parameter);
			parameter.put("id", outputParam.getId());
			parameter.put("path", outputParam.getPath());
			parameter.put("scope", outputParam.getScope());
			parameter.put("dataType", outputParam.getDataType());
			parameter.put("formatType", outputParam.getFormatType());
			parameter.put("formatValue", outputParam.getFormatValue());
			parameter.put("recordID", outputParam.getRecordID());
			parameter.put("collectionID", outputParam.getCollectionID());
			parameter.put("description", outputParam.getDescription());
		}
	}

}

/*
 * Turns designer service definitions into middleware input. Input params, template params,
 * datasets and records become a string-keyed input map whose values are plain strings, middleware
 * Datasets or JSON text. Each value is taken from a param's test or default value, or from the
 * session context, through getValueForTest. Collection values given as JSON are parsed into
 * middleware Dataset and Record trees by getJSON2Dataset and convertJSONArray2Dataset. Designer
 * datasets and records are serialised to JSON by the mutually recursive convert methods.
 */
package com.wellato.mbaas.designer.test;

import com.wellato.mbaas.designer.formom.InputParam;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Record;
import com.wellato.sd.entity.ServiceInput;
import com.wellato.sd.entity.TemplateParam;
import com.konylabs.middleware.dataobject.Dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiddlewareUtil
{
  private static final String COLLECTION = "collection";

  @SuppressWarnings("unchecked")
  public static Map<String, Object> getInputMap(ServiceInput serviceinput, SessionState sessionState)
		  throws JSONException {
    
    Map<String, Object> inputMap = new HashMap<String, Object>();
    ArrayList<Param> paramList = new ArrayList<Param>();
    // Plain params come first, followed by each template param's params in order. A later param
    // with the same name overwrites an earlier entry in the map.
    paramList.addAll(serviceinput.getParams());
    for (TemplateParam templateParam : serviceinput.getTparams()) {
      paramList.addAll(templateParam.getParam());
    }
    for (Param param : paramList) {
      String source = param.getSource();
      String paramName = param.getName();
      String datatype = param.getDataType();
      String paramValue = "";
      // A collection param is added as a parsed Dataset under the dataset's id, and the plain put
      // below still stores it under the param name with its raw value unless that name is the
      // dataset's id.
      if ("collection".equals(datatype)) {
        paramValue = getValueForTest(sessionState, param);
        Dataset dataset = getJSON2Dataset(paramValue, paramName);
        inputMap.put(dataset.getId(), dataset);
        if (StringUtils.equals(dataset.getId(), paramName)) {
          continue;
        }
      }
      
      // Only params from the first InputParam scope with a blank type or one of the first four
      // InputParam data types get a value here. Any other param is stored with an empty string, or
      // with the raw collection JSON set above.
      if (InputParam.scopes[0].equals(source)) {
		if (StringUtils.isBlank(datatype) || InputParam.dataTypes[0].equals(datatype) || InputParam.dataTypes[1].equals(datatype)
				|| InputParam.dataTypes[2].equals(datatype) || InputParam.dataTypes[3].equals(datatype)) {
			paramValue = getValueForTest(sessionState, param);
		}
      }
     inputMap.put(paramName, paramValue);
    }
    
    // Datasets and then records are written last as JSON text under their ids, so they replace any
    // param entry with the same key. For example, a dataset with params a=1 (number) and b=x is
    // stored as [{"a":1,"b":"x"}].
    for (com.wellato.sd.entity.Dataset dataset : serviceinput.getDatasets()) {
      JSONArray datasetArray = new JSONArray();
      convertDatasetToJSONArray(sessionState, dataset, datasetArray);
      inputMap.put(dataset.getId(), datasetArray.toString());
    }
    for (Record record : serviceinput.getRecords()) {
      JSONObject recordJson = new JSONObject();
      convertRecordToJSONObject(sessionState, record, recordJson);
      inputMap.put(record.getId(), recordJson.toString());
    }
    
    return inputMap;
  }
  
  @SuppressWarnings("unchecked")
  public static void convertRecordToJSONObject(SessionState sessionState, Record record, JSONObject recordObject)
  {
    // The record's own params are written first, and then each child record is nested as an object
    // under the child's id, recursively and to any depth.
    populateParamsInJSONObject(sessionState, record.getParams(), recordObject);
    for (Record childRecord : record.getRecords()) {
      JSONObject childRecordObject = new JSONObject();
      convertRecordToJSONObject(sessionState, childRecord, childRecordObject);
      recordObject.put(childRecord.getId(), childRecordObject);
    }
  }
  
  @SuppressWarnings("unchecked")
  public static void convertDatasetToJSONArray(SessionState sessionState, com.wellato.sd.entity.Dataset dataset, JSONArray jsonArray)
  {
    // A designer dataset always yields exactly one object, appended to the given array. Child
    // records become nested objects and child datasets become nested arrays under their ids.
    JSONObject datasetObject = new JSONObject();
    populateParamsInJSONObject(sessionState, dataset.getParams(), datasetObject);
    for (Record childRecord : dataset.getRecords()) {
      JSONObject childRecordObject = new JSONObject();
      convertRecordToJSONObject(sessionState, childRecord, childRecordObject);
      datasetObject.put(childRecord.getId(), childRecordObject);
    }
    for (com.wellato.sd.entity.Dataset childDataset : dataset.getDatasets()) {
      JSONArray childDatasetArray = new JSONArray();
      convertDatasetToJSONArray(sessionState, childDataset, childDatasetArray);
      datasetObject.put(childDataset.getId(), childDatasetArray);
    }
    jsonArray.put(datasetObject);
  }
  
  @SuppressWarnings("unchecked")
  private static void populateParamsInJSONObject(SessionState sessionState, ArrayList<Param> paramsList, JSONObject jsonObject)
  {
    for (Param param : paramsList)
    {
      String testValue = getValueForTest(sessionState, param);
      // For "number" the value goes through Double.valueOf, so a blank or non-numeric test value
      // throws NumberFormatException. For "boolean", only "true" in any case gives true. Every
      // other type is kept as a string.
      if (param.getDataType().equalsIgnoreCase("number")) {
        jsonObject.put(param.getName(), Double.valueOf(testValue));
      } else if (param.getDataType().equalsIgnoreCase("boolean")) {
        jsonObject.put(param.getName(), Boolean.valueOf(testValue));
      } else {
        jsonObject.put(param.getName(), testValue);
      }
    }
  }
  
  public static String getValueForTest(SessionState sessionState, Param param)
  {
    // A param from the first scope uses its test value and falls back to the default when the test
    // value is blank. Any other source is looked up by param name in the session context, giving
    // an empty string when absent.
    if (param.getSource().equals(InputParam.scopes[0])) {
      return StringUtils.isBlank(param.getTestValue()) ? param.getDefaultValue() : param.getTestValue();
    }
    HashMap<String, String> session = RESTTestService.getSession(sessionState);
    return session.containsKey(param.getName()) ? session.get(param.getName()) : "";
  }
  
  /**
   * The dataset's id starts as the given id. A null or blank string returns that empty dataset.
   * Text starting with "{" must map each key to an array, and the id becomes the last key
   * iterated, with every key's rows appended to the same dataset. Text starting with "[" is read
   * as the row array directly.
   */
  public static Dataset getJSON2Dataset(String jsonString, String id)
    throws JSONException
  {
    Dataset dataset = new Dataset();
    dataset.setId(id);
    if ((jsonString == null) || (jsonString.trim().length() == 0)) {
      return dataset;
    }
    if (jsonString.startsWith("{"))
    {
      JSONObject jsonObject = new JSONObject(jsonString);
      Iterator itr = jsonObject.keys();
      while (itr.hasNext())
      {
        String key = (String)itr.next();
        dataset.setId(key);
        JSONArray jsonArray = (JSONArray)jsonObject.get(key);
        convertJSONArray2Dataset(jsonArray, dataset);
      }
    }
    else
    {
      // The startsWith checks run on the untrimmed string, so leading whitespace before the
      // bracket leads to this exception.
      if (!jsonString.startsWith("[")) {
        throw new JSONException("Invalid json value given for input param: '" + id + "'");
      }
      JSONArray jsonArray = new JSONArray(jsonString);
      convertJSONArray2Dataset(jsonArray, dataset);
    }
    
    return dataset;
  }
  
  @SuppressWarnings("unchecked")
  public static void convertJSONArray2Dataset(JSONArray jsonArray, Dataset dataset)
	      throws JSONException
	  {
	    if (jsonArray != null) {
	      for (int idx = 0; idx < jsonArray.length(); idx++)
	      {
	        // Each array element must be a JSON object, or the cast throws ClassCastException.
	        // Every element becomes one record, added even when empty.
	        JSONObject jsonObj = (JSONObject)jsonArray.get(idx);
	        com.konylabs.middleware.dataobject.Record record = new com.konylabs.middleware.dataobject.Record();
	        Iterator it = jsonObj.keys();
	        while (it.hasNext())
	        {
	          String chKey = (String)it.next();
	          Object obj = jsonObj.get(chKey);
	          // A nested array becomes a child dataset of the record. Its rows become records
	          // whose scalar fields are params and whose arrays recurse. For example,
	          // [{"a":1,"b":[{"c":null}]}] gives one record with param a="1" and dataset b holding
	          // one record with param c="".
	          if ((obj instanceof JSONArray))
	          {
	            Dataset dset = new Dataset();
	            dset.setId(chKey);
	            com.konylabs.middleware.dataobject.Record rec = new com.konylabs.middleware.dataobject.Record();
	            for (int i = 0; i < ((JSONArray)obj).length(); i++)
	            {
	              rec = new com.konylabs.middleware.dataobject.Record();
	              JSONObject jsonOb = (JSONObject)((JSONArray)obj).get(i);
	              for (Iterator j = jsonOb.keys(); j.hasNext();)
	              {
	                String chhKey = (String)j.next();
	                Object innerObj = jsonOb.get(chhKey);
	                if ((innerObj instanceof JSONArray))
	                {
	                  Dataset d = new Dataset();
	                  d.setId(chhKey);
	                  convertJSONArray2Dataset((JSONArray)innerObj, d);
	                  rec.getDatasets().add(d);
	                }
	                else
	                {
	                  com.konylabs.middleware.dataobject.Param p = new com.konylabs.middleware.dataobject.Param();
	                  p.setName(chhKey);
	                  // A JSON null becomes an empty string, and any other scalar becomes its
	                  // toString text.
	                  String value = jsonOb.isNull(chhKey) ? "" : jsonOb.get(chhKey).toString();
	                  p.setValue(value);
	                  rec.getParams().add(p);
	                }
	              }
	              // Rows of a nested array with no fields are dropped, unlike top-level rows.
	              if ((rec.getParams().size() > 0) || (rec.getDatasets().size() > 0)) {
	                dset.setRecord(rec);
	              }
	            }
	            record.setDataset(dset);
	          }
	          else
	          {
	            com.konylabs.middleware.dataobject.Param param = new com.konylabs.middleware.dataobject.Param();
	            param.setName(chKey);
	            String value = jsonObj.isNull(chKey) ? "" : jsonObj.get(chKey).toString();
	            param.setValue(value);
	            record.setParam(param);
	          }
	        }
	        dataset.setRecord(record);
	      }
	    }
	  }
  
  /**
   * Builds header values by using each param's test value and falling back to the default when the
   * test value is blank. A duplicate name keeps the last value.
   */
  public static Map<String, Object> getHeaderMap(ArrayList<Param> paramList)
  {
    Map<String, Object> headerMap = new HashMap<String, Object>();
    for (Param param : paramList)
    {
      String paramName = param.getName();
      String paramValue = param.getTestValue();
      if (StringUtils.isBlank(paramValue)) {
        paramValue = param.getDefaultValue();
      }
      headerMap.put(paramName, paramValue);
    }
    return headerMap;
  }
}

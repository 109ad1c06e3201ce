/*
 * Endpoint form for operations backed by a Java class; the instance methods either defer to
 * EndpointForm or do nothing. The two static methods convert output rows between two shapes: a
 * nested JSON tree, where collection and record nodes hold their children under childnodes, and a
 * flat array in which each row names its parent through recordID and collectionID. getOutputs
 * flattens the tree and getHierarchyOutputs rebuilds it.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaEndpointForm extends EndpointForm {

	@Override
	public void populate(Endpoint endpoint) 
	{
		super.populate(endpoint);
	}
	
	public void populate(String endpointName, EndpointType endpointType, String  config,JSONObject appendUrlObject) 
	{
		super.populate(endpointName, endpointType,config);	
	}
	
	@Override
	public void populateJSON(String appId, JSONObject endpointConfig,HttpSession session) throws Exception
	{
		super.populateJSON(appId, endpointConfig,session);
	}
	
	@Override
	public Endpoint createEndpoint() 
	{
		// The config is set to a new empty map, so this endpoint type stores no config entries.
		Endpoint endpoint = super.createEndpoint();
		Map <String, String> config = new HashMap <String, String> ();
		endpoint.setConfig(config);
		return endpoint;
	}
	
	@Override
	public void updateOperation(Service serviceObject, OperationForm operForm) 
	{
		
	}
	
	@Override
	public void updateOperation(JSONObject operation, OperationForm operForm) throws URISyntaxException {
		
	}
	
	/**
	 * Always reports no validation error.
	 */
	@Override
	public String isValid(SessionState state)
	{
		return null;
	}
	
	@Override
	public void handleSave(HttpSession session, String appId) throws Exception {
		
	}
	
	@Override
	public void updateEndpointConfig(HttpSession session, String endpointId) throws Exception {
		
	}
	
	
	/**
	 * Walks the tree depth first and appends one flat row per node to outputs. A collection's
	 * children are visited with its id as parent dataset and an empty record id. A record's
	 * children are visited with its id as parent record and an empty dataset id. A leaf row copies
	 * whichever parent ids it was given. Example: collection C containing record R containing
	 * field f yields C with empty ids, R with collectionID C, and f with recordID R and an empty
	 * collectionID.
	 */
	public static void getOutputs(JSONArray hierarachyOutputs, JSONArray outputs, String parentRecordId, String parentDatasetId)
	{
		for(int i=0;i<hierarachyOutputs.length();i++)
		{
			JSONObject hieraryObj = hierarachyOutputs.getJSONObject(i);
			// getString throws if a node lacks dataType, and any value other than collection or
			// record is treated as a leaf.
			String datatype = hieraryObj.getString("dataType");
			if(datatype.equals("collection"))
			{
				outputs.put(getParentNode(hieraryObj,"",""));
				if(hieraryObj.has("childnodes"))
				{
					JSONArray childNodes = hieraryObj.getJSONArray("childnodes");
					getOutputs(childNodes,outputs,"", hieraryObj.getString("id"));
				}
			}
			else if(datatype.equals("record"))
			{
				outputs.put(getParentNode(hieraryObj,"",parentDatasetId));
				if(hieraryObj.has("childnodes"))
				{
					JSONArray chidren = hieraryObj.getJSONArray("childnodes");
					getOutputs(chidren, outputs, hieraryObj.getString("id"),"");
				}
			}
			else
			{
				outputs.put(getParentNode(hieraryObj,parentRecordId,parentDatasetId));	
			}
		}
			
	}
	
	/**
	 * Copies the five display keys and sets the two parent links. getString throws a JSONException
	 * if any of the five is missing, so every node must carry them.
	 */
	private static JSONObject getParentNode(JSONObject object, String recordID, String datasetId)
	{
		JSONObject parentNode = new JSONObject();
		parentNode.put("id",object.getString("id"));
		parentNode.put("scope",object.getString("scope"));
		parentNode.put("dataType",object.getString("dataType"));
		parentNode.put("formatType",object.getString("formatType"));
		parentNode.put("formatValue",object.getString("formatValue"));
		parentNode.put("recordID", recordID);
		parentNode.put("collectionID", datasetId);
		return parentNode;
	}
	
	/**
	 * Rebuilds the tree from the flat rows in one pass. Each collection and record is registered
	 * by id in collectionsMap or recordMap, mapped to its own childnodes array, so later rows can
	 * attach to it. A parent must therefore come before its children, and a child whose parent is
	 * not yet registered lands at the top level. Leaves check recordMap first, so a leaf with both
	 * links goes under its record.
	 */
	public static void getHierarchyOutputs(JSONArray outputs,JSONArray hierarachyOutputs,HashMap<String,JSONArray> collectionsMap,HashMap<String,JSONArray> recordMap )
	{
		for(int i=0;i<outputs.length();i++)
		{
			JSONObject output = outputs.getJSONObject(i);
			String datatype = output.getString("dataType");
			JSONArray hierarchyArr;
			if(datatype.equals("collection"))
			{
				// Collections are always placed at the top level, whatever parent ids the row
				// carries.
				JSONObject parentNode = getParentNode(output,"","");
				parentNode.put("childnodes", new JSONArray());
				collectionsMap.put(parentNode.getString("id"), parentNode.getJSONArray("childnodes"));
				hierarachyOutputs.put(parentNode);	
			}
			else if(datatype.equals("record"))
			{
				// A record keeps its collectionID and is nested under that collection if it is
				// registered, otherwise it is placed at the top level.
				JSONObject parentNode = getParentNode(output,"",output.getString("collectionID"));
				parentNode.put("childnodes", new JSONArray());
				recordMap.put(parentNode.getString("id"), parentNode.getJSONArray("childnodes"));
				if(collectionsMap.containsKey(parentNode.getString("collectionID")))
				{
					hierarchyArr = collectionsMap.get(parentNode.getString("collectionID"));
					hierarchyArr.put(parentNode);
				}else
				{
					hierarachyOutputs.put(parentNode);
				}
			}
			else
			{
				JSONObject parentNode = getParentNode(output, output.getString("recordID"),output.getString("collectionID"));
				if(recordMap.containsKey(parentNode.getString("recordID")))
				{
					hierarchyArr = recordMap.get(parentNode.getString("recordID"));
					hierarchyArr.put(parentNode);
				}else if(collectionsMap.containsKey(parentNode.getString("collectionID")))
				{
					hierarchyArr = collectionsMap.get(parentNode.getString("collectionID"));
					hierarchyArr.put(parentNode);
				}else
				{
					hierarachyOutputs.put(parentNode);
				}
			}

		}
	
	}
}

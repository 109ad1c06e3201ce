package com.wellato.mbaas.designer.formom;

import com.wellato.sd.entity.ODataOptions;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.TemplateParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the OData query options of one operation and converts them between the param list, JSON
 * and the template param.
 */
public class ODataForm {
	
	ArrayList<ODataParam> odataParamList = new ArrayList<>();

	/***
	 * Method to fetch the odata params
	 */
	public ArrayList<ODataParam> getParams() {
		return odataParamList;
	}

	/***
	 * Method to add the odata param to the list
	 */
	public void addParam(ODataParam oDataParam) {
		odataParamList.add(oDataParam);
	}

	/***
	 * Method to populate the odata form from the listed params
	 */
	public void populateForm(List<Param> paramList) {
		for (Param param : paramList) {
			ODataParam oDataParam = new ODataParam();

			// Each param name must be a valid ODataOptions constant, or valueOf throws
			// IllegalArgumentException.
			ODataOptions odataOption = ODataOptions.valueOf(param.getName());
			oDataParam.setId(odataOption);
			oDataParam.setDefaultValue(param.getDefaultValue());
			oDataParam.setTestValue(param.getTestValue());
			oDataParam.setDescription(param.getDescription());
			addParam(oDataParam);
		}
	}

	/***
	 * Method to populate the ODataOM by constructing the array of services
	 * options from JSON object
	 */
	public void populateOM(JSONArray serviceODataArr) {
		for (int i = 0; i < serviceODataArr.length(); i++) {

			JSONObject serviceOData = serviceODataArr.getJSONObject(i);
			ODataParam odataParam = new ODataParam();

			// A null id reaches valueOf and throws, so every entry needs an id.
			String id = serviceOData.isNull("id") ? null : serviceOData.getString("id");
			odataParam.setId(ODataOptions.valueOf(id));

			// A missing test value becomes an empty string, but a missing default value or
			// description stays null.
			String testValue = serviceOData.isNull("testValue") ? "" : serviceOData.getString("testValue");
			odataParam.setTestValue(testValue);

			String defaultValue = serviceOData.isNull("defaultValue") ? null : serviceOData.getString("defaultValue");
			odataParam.setDefaultValue(defaultValue);

			// encode is read here and written back by populateODataJSON, so it survives a save and
			// reload.
			boolean encode = serviceOData.isNull("encode") ? false : serviceOData.getBoolean("encode");
			odataParam.setEncode(encode);

			String descriptionValue = serviceOData.isNull("description") ? null : serviceOData.getString("description");
			odataParam.setDescription(descriptionValue);

			addParam(odataParam);
		}
	}

	/***
	 * Method to create the odata template param from the Odata options
	 */
	public void createODataTemplateParamValue(TemplateParam templateParam) {
		StringBuilder templateParamValue = new StringBuilder();
		for (ODataParam oDataParam : odataParamList) {
			// Builds a query pattern, e.g. options filter and top give
			// "filter=${filter}&top=${top}"; chomp removes only the trailing "&".
			templateParamValue.append(oDataParam.getId()).append("=${").append(oDataParam.getId()).append("}&");
		}
		templateParam.setDefaultValue(StringUtils.chomp(templateParamValue.toString(), "&"));

		// template params
		List<Param> paramList = templateParam.getParam();
		// Param entries are appended to the template's existing list, so calling this twice
		// duplicates them.
		for (ODataParam oDataParam : odataParamList) {
			Param param = new Param();
			param.setAccessType("readonly");
			param.setDataType("string");
			param.setName(oDataParam.getId().toString());
			param.setDefaultValue(oDataParam.getDefaultValue());
			param.setTestValue(oDataParam.getTestValue());
			param.setDescription(oDataParam.getDescription());

			paramList.add(param);
		}
	}

	/***
	 * Method to populate the array of services options(ODataOM) into
	 * JsonArrayObject
	 */
	public void populateODataJSON(JSONArray serviceOData) {

		for (ODataParam oDataParam : odataParamList) {
			JSONObject param = new JSONObject();
			// The object is added before it is filled; the array keeps the reference, so the later
			// puts still appear.
			serviceOData.put(param);
			param.put("id", oDataParam.getId().name());
			param.put("defaultValue", oDataParam.getDefaultValue());
			param.put("testValue", oDataParam.getTestValue());
			param.put("encode", oDataParam.isEncode());
			param.put("description", oDataParam.getDescription());
		}
	}
}

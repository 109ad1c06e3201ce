/*
 * Keeps an ordered list of HTTP header rows and copies it to and from the Service entity's
 * Header/Param objects and the designer's JSON array. addHeader rejects a new row whose id already
 * exists, and both bulk loaders go through it, so duplicates are rejected or dropped.
 * populateOM(ServiceInput, boolean) and populateHeadersJSON write the list out. populateForm and
 * populateOM(JSONArray) read rows in, appending to those already held.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.sd.entity.Header;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.ServiceInput;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class HttpHeadersForm{		

	/**
	 * Package-visible and returned directly by getHeaders, so callers share this list and can
	 * change it.
	 */
	ArrayList<HttpHeader> httpHeaderList = new ArrayList<HttpHeader>();

	public ArrayList<HttpHeader> getHeaders() {
		return httpHeaderList;
	}

	/**
	 * Drops every row whose id is null or empty, using the iterator's remove so that removal
	 * during the loop does not throw ConcurrentModificationException. It returns null in every
	 * case.
	 */
	public String validateRows() {
		for (Iterator<HttpHeader> iter = httpHeaderList.iterator(); iter.hasNext();) {
			HttpHeader param = iter.next();
			String id = param.getId();		
			if(StringUtils.isEmpty(id))
				iter.remove();
		}
		return null;
	}

	public void addHeader(HttpHeader form) throws CustomException {		
		if(httpHeaderList.isEmpty())
		{
			httpHeaderList.add(form);
		} else {
			for (HttpHeader httpHeader : httpHeaderList) {
				// Throws with code 1 when the new id equals an existing non-null id; for example,
				// adding Accept when Accept is present throws. A null new id never matches, so
				// several rows with null ids can coexist.
				if(httpHeader.getId() != null && httpHeader.getId().equals(form.getId())) {
					throw new CustomException("HTTP header already exists", 1);
				}
			}
			httpHeaderList.add(form);
		}
	}

	/**
	 * Returns the first row with the given id, or null if none matches.
	 */
	public HttpHeader getRowData(String rowKey) {
		for (HttpHeader httpHeader : httpHeaderList) {
			if(httpHeader.getId().equals(rowKey)) {
				return httpHeader;
			}
		}
		return null;
	}

	
	public boolean populateForm(ArrayList<Header> headers) {	
		boolean passThroughForHeaders = false;		
		// A duplicate id ends the whole copy: later rows and later Headers are skipped, and the
		// flag keeps its last value.
		try {
			for (Header header : headers) {
				// The returned passthrough flag comes from the last Header processed; an empty
				// list gives false.
				passThroughForHeaders = header.isPassthrough();
				for (Param param : header.getParam()) {
					HttpHeader httpHeader = new HttpHeader();
					httpHeader.setId(param.getName());
					httpHeader.setDefaultValue(param.getDefaultValue());
					httpHeader.setScope(param.getSource());
					httpHeader.setDescription(param.getDescription());
					httpHeader.setTestValue(param.getTestValue());
					httpHeader.setSourceValue(param.getSourceValue());
					addHeader(httpHeader);
				}
			}
		} catch (CustomException e) {				
		}
		
		return passThroughForHeaders;
	}

	public void populateOM(ServiceInput serviceInput, boolean passThroughForHeaders) {
		
		// Any headers already on serviceInput are replaced by one Header that carries every row as
		// a Param.
		ArrayList<Header> headerList = new ArrayList<Header>();
		serviceInput.setHeaders(headerList);
		Header header = new Header();
		header.setPassthrough(passThroughForHeaders);
		headerList.add(header);
		ArrayList<Param> httpHeaderParams = new ArrayList<>();
		header.setParam(httpHeaderParams);

		for (HttpHeader httpHeader : httpHeaderList) {			
			Param param = new Param();			
			param.setName(httpHeader.getId());
			param.setDefaultValue(httpHeader.getDefaultValue());
			param.setSource(httpHeader.getScope());
			// Every header param gets the first entry of OutputParam's data type and format
			// arrays.
			param.setDataType(OutputParam.dataTypes[0]);
			param.setFormat(OutputParam.formatTypes[0]);
			param.setTestValue(httpHeader.getTestValue());
			param.setSourceValue(httpHeader.getSourceValue());
			param.setDescription(httpHeader.getDescription());
			httpHeaderParams.add(param);
		}
	}

	public void populateHeadersJSON(JSONArray serviceHeaders) {		
		for (HttpHeader httpHeader : httpHeaderList) {
			JSONObject httpHeaderObj = new JSONObject();
			// Each object is added to the array before its keys are set. org.json stores no key
			// for a null value, so empty fields are omitted.
			serviceHeaders.put(httpHeaderObj);
			httpHeaderObj.put("id", httpHeader.getId());
			httpHeaderObj.put("testValue", httpHeader.getTestValue());
			httpHeaderObj.put("defaultValue", httpHeader.getDefaultValue());
			httpHeaderObj.put("scope", httpHeader.getScope());
			httpHeaderObj.put("description", httpHeader.getDescription());
			httpHeaderObj.put("sourceValue", httpHeader.getSourceValue());
		}
	}

	public void populateOM(JSONArray serviceHeaders) {
		for (int index = 0; index < serviceHeaders.length(); index++) {		
			JSONObject serviceHeader = serviceHeaders.getJSONObject(index);
			HttpHeader httpHeader = new HttpHeader();
			// Absent or null keys get defaults: testValue becomes "", scope becomes the first
			// entry of HttpHeader.scopes, and the other fields stay null.
			String id = serviceHeader.isNull("id") ? null : serviceHeader.getString("id");
			httpHeader.setId(id);
			String testValue = serviceHeader.isNull("testValue") ? "" : serviceHeader.getString("testValue");
			httpHeader.setTestValue(testValue);
			String scope = serviceHeader.isNull("scope") ?  HttpHeader.scopes[0] : serviceHeader.getString("scope");
			httpHeader.setScope(scope);
			String defaultValue = serviceHeader.isNull("defaultValue") ? null : serviceHeader.getString("defaultValue");
			httpHeader.setDefaultValue(defaultValue);
			String sourceValue = serviceHeader.isNull("sourceValue") ? null : serviceHeader.getString("sourceValue");
			httpHeader.setSourceValue(sourceValue);
			String description = serviceHeader.isNull("description") ? null : serviceHeader.getString("description");
			httpHeader.setDescription(description);
			// Unlike populateForm, a duplicate id here is dropped silently and the loop continues
			// with the next element.
			try {
				addHeader(httpHeader);
			} catch (Exception e) {
			}
		}

	}

}

/*
 * Turns a flat list of designer output parameters into nested datasets, records and plain params,
 * and runs one designer service through a middleware connector as a test. createOutParameters
 * groups the parameters by value and by record ID, then walks the group with an empty value as the
 * top level, recursing through buildInnerDatasets for parameters whose ID is itself a group key.
 * invokeServiceTest builds input and header maps, copies session-scoped values into the middleware
 * session, executes the connector chosen by TestServiceHelper, copies outputs back into the
 * designer session and wraps the response in JSON.
 */
package com.wellato.mbaas.designer.test;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Dataset;
import com.wellato.sd.entity.Header;
import com.wellato.sd.entity.MiddlewareServiceHelper;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Parameter;
import com.wellato.sd.entity.Record;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.TemplateParam;
import com.konylabs.middleware.connectors.Connector;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.controller.impl.DataControllerRequestImpl;
import com.konylabs.middleware.controller.impl.DataControllerResponseImpl;
import com.konylabs.middleware.convertions.ResultToJSON;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ServiceTestUtils {

	public static final String EMPTY_STRING = "";

	/**
	 * Fills the three caller-supplied lists and returns nothing. Only parameters with an empty
	 * value become top-level entries, and a parameter with a non-empty record ID is never added at
	 * top level, only inside its record. Example: A(id ds1, value empty) and B(id x, value ds1)
	 * give outMap {"": [A], ds1: [B]}, so A becomes a dataset holding param x.
	 */
	public static void createOutParameters(
			ArrayList<Parameter> paramList, ArrayList<Param> params,
			ArrayList<Dataset> datasets, ArrayList<Record> records) {

		// put parameters in the map corresponding to their parent ID
		HashMap<String, ArrayList<Parameter>> outMap
				= new HashMap<String, ArrayList<Parameter>>();
		// Parameters with an empty record ID are left out, so recMap only holds record members.
		HashMap<String, ArrayList<Parameter>> recMap
				= new HashMap<String, ArrayList<Parameter>>();

		ArrayList<Parameter> values = paramList;
		Iterator<Parameter> itr = values.iterator();
		while (itr.hasNext()) {
			Parameter param = itr.next();
			String key = param.getValue();
			// The grouping key is the parameter's value, and an empty value marks a top-level
			// parameter.
			if (!outMap.containsKey(key)) {
				ArrayList<Parameter> pList = new ArrayList<Parameter>();
				outMap.put(key, pList);
			}
			ArrayList<Parameter> pList = outMap.get(key);
			pList.add(param);
		}

		// put parameters in the map corresponding to their record ID
		itr = values.iterator();
		while (itr.hasNext()) {
			Parameter param = itr.next();
			String key = param.getRecordId();
			if (!EMPTY_STRING.equals(key)) {
				if (!recMap.containsKey(key)) {
					ArrayList<Parameter> pList = new ArrayList<Parameter>();
					recMap.put(key, pList);
				}
				ArrayList<Parameter> pList = recMap.get(key);
				pList.add(param);
			}
		}

		// add parameters to the respective datasets or records or static params
		ArrayList<Parameter> pList = outMap.get(EMPTY_STRING);
		// this is to handle the empty output case
		if (pList == null) {
			return;
		}
		itr = pList.iterator();
		while (itr.hasNext()) {
			Parameter param = itr.next();

			if (EMPTY_STRING.equals(param.getId())) {
				continue;
			}
			// The dataset test runs first, so an ID that is both a group key and a record ID
			// becomes a dataset.
			if (checkDataSetKeyExists(outMap.keySet(), param)) {
				buildInnerDatasets(datasets, outMap, param, recMap);
			} else {
				// A record needs members in recMap and must itself sit outside any record.
				if (recMap.containsKey(param.getId())
						&& EMPTY_STRING.equals(param.getRecordId())) {
					Record rec = createRecord(recMap, param);
					records.add(rec);
				} else if (EMPTY_STRING.equals(param.getRecordId())) {
					Param newParam = createParam(param);
					params.add(newParam);
				}
			}
		}
	}

	/**
	 * Precondition: recMap holds param's ID, or the member list is null and iteration throws
	 * NullPointerException; both callers check containsKey first. Members with an empty ID are
	 * dropped.
	 */
	private static Record createRecord(HashMap<String, ArrayList<Parameter>> recMap,
			Parameter param) {
		Record rec = new Record();
		rec.setId(param.getId());
		rec.setSource(param.getSource());

		ArrayList<Param> recParams = new ArrayList<Param>();
		ArrayList<Parameter> dcList = recMap.get(param.getId());
		Iterator<Parameter> it = dcList.iterator();
		while (it.hasNext()) {
			Parameter cParam = it.next();
			if(!EMPTY_STRING.equals(cParam.getId())) {
				recParams.add(createParam(cParam));
			}
		}

		rec.setParams(recParams);
		return rec;
	}

	private static Param createParam(Parameter param) {
		Param newParam = new Param();
		newParam.setName(param.getId());
		newParam.setDataType(param.getDataType());
		newParam.setSource(param.getSource());
		newParam.setTarget(param.getTarget());
		// The target data type is fixed to java.lang.String whatever the source data type.
		newParam.setTargetDataType("java.lang.String");
		newParam.setFormat(param.getFormat());
		newParam.setFormatvalue(param.getFormatValue());
		newParam.setSrcformatvalue(param.getSrcformatValue());
		newParam.setDescription(param.getDescription());
		newParam.setDefaultValue(param.getDefaultValue());
		newParam.setTestValue(param.getTestValue());
		newParam.setEncode(param.getEncode());
		newParam.setPassNull(param.getPassNull());
		newParam.setSource(param.getSource());
		return newParam;
	}

	/**
	 * The dataset is appended to the given list before its children are filled. A child whose ID
	 * is no group key becomes a record or a plain param, a child matching the dataset's own ID,
	 * ignoring case, stays a plain param instead of recursing into itself, and any other child
	 * becomes a nested dataset.
	 */
	private static void buildInnerDatasets(ArrayList<Dataset> datasets,
			HashMap<String, ArrayList<Parameter>> outMap, Parameter param,
			HashMap<String, ArrayList<Parameter>> recMap) {

		if (checkDataSetKeyExists(outMap.keySet(), param)) {
			Dataset dataset = new Dataset();
			dataset.setId(param.getId());
			dataset.setSource(param.getSource());
			datasets.add(dataset);

			ArrayList<Parameter> dcList = outMap.get(param.getId());
			Iterator<Parameter> it = dcList.iterator();
			while (it.hasNext()) {
				Parameter cParam = it.next();

				if (!outMap.containsKey(cParam.getId())) {
					// Unlike the top level, this record is built without checking the child's own
					// record ID.
					if (recMap.containsKey(cParam.getId())) {
						Record rec = createRecord(recMap, cParam);
						dataset.getRecords().add(rec);
					} else if (EMPTY_STRING.equals(cParam.getRecordId())) {
						Param newParam = createParam(cParam);
						dataset.getParams().add(newParam);
					}
				} else if(cParam.getId().equalsIgnoreCase(dataset.getId())){
					if(EMPTY_STRING.equals(cParam.getRecordId())){
						Param newParam = createParam(cParam);
						dataset.getParams().add(newParam);
					}
				}
				else {
					// The recursive call re-checks checkDataSetKeyExists, so a child carrying a
					// record ID adds nothing here.
					buildInnerDatasets(dataset.getDatasets(), outMap, cParam,
							recMap);
				}
			}
		}
	}

	/**
	 * Find out if the parameter is a dataset.
	 * @param dsList
	 * @param parameter
	 * @return
	 */
	private static boolean checkDataSetKeyExists(Set<String> dsList, Parameter parameter) {
		// Returns true only for a parameter outside any record whose ID exactly matches a key,
		// found by a case-sensitive scan of the key set.
		String key = parameter.getId();
        //ignore if param is a part of the record
        if(!EMPTY_STRING.equals(parameter.getRecordId())){
        	return false;
        }
        
        boolean exists = false;
        Iterator<String> itr = dsList.iterator();
        while (itr.hasNext()) {
                String param = itr.next();
                if (key.equals(param)) {
                        exists = true;
                        break;
                }
        }
        return exists;
	}

	/**
	 * fetch real service output
	 * @param sdService
	 * @param sessionState
	 * @param isInputsPassThrough
	 * @param isHeaderPassThrough
	 * @param isOutputsPassThrough
	 * @return
	 * @throws Exception
	 */
	public static JSONObject invokeServiceTest(Service sdService,
			SessionState sessionState, boolean isInputsPassThrough,
			boolean isHeaderPassThrough, boolean isOutputsPassThrough)
					throws Exception {

		// With inputs passed through, the map holds only the appID and serviceID that
		// populateInputMap always adds.
		Map<String, Object> inputMap = new HashMap<String, Object>();
		if (!isInputsPassThrough) {
			inputMap = MiddlewareUtil.getInputMap(sdService.getServiceInput(),
					sessionState);
		}
		TestServiceHelper.populateInputMap(sdService, inputMap);
		/*
		 * header param list construction
		 */
		Map<String, Object> headerMap = new HashMap<String, Object>();
		ArrayList<Param> headerParamList = new ArrayList<Param>();
		// Only the first Header entry's params are used, and this list feeds the session copy
		// below even when headers pass through.
		if (sdService.getServiceInput().getHeaders().size() > 0) {
			headerParamList = ((Header) sdService.getServiceInput().getHeaders().get(0))
					.getParam();
		}
		if (!isHeaderPassThrough) {
			headerMap = MiddlewareUtil.getHeaderMap(headerParamList);
		}
		DataControllerRequest dataControllerRequest = new DataControllerRequestImpl(
				(HashMap<String, Object>) inputMap,
				(HashMap<String, Object>) headerMap);
		DataControllerResponse dataControllerResponse = new DataControllerResponseImpl();

		Session sessionMW = dataControllerRequest.getSession();
		// map input params to session
		TestServiceHelper.setParamsInMWSession(sessionMW, sessionState,
				sdService.getServiceInput().getParams());
		ArrayList<Param> inputParamList = new ArrayList<Param>();
		for (TemplateParam templateParam : sdService.getServiceInput()
				.getTparams()) {
			inputParamList.addAll(templateParam.getParam());
		}
		TestServiceHelper.setParamsInMWSession(sessionMW, sessionState, inputParamList);
		// map input headers params to session
		TestServiceHelper.setParamsInMWSession(sessionMW, sessionState, headerParamList);

		String serviceType = sdService.getServiceType();
		// Throws CustomException for a blank or unknown service type before anything runs.
		Connector connector = TestServiceHelper.getConnector(serviceType);
		com.konylabs.middleware.registry.vo.Service mwService = MiddlewareServiceHelper
				.mapToMWServiceObject(sdService);
		TestServiceHelper.setServiceMetadata(mwService, sdService);

		ConfigParam ignoreProxyParam = sdService
				.getConfigParam("ignorehttpproxy");
		// Proxy settings apply only on-premise and when ignorehttpproxy exists with a value other
		// than "true" (any case), so a missing param skips them. currentRequestAttributes throws
		// IllegalStateException when no request is bound to the thread.
		if (RequestFilter.isOnPremiseSetup() && (ignoreProxyParam != null)
				&& !(Boolean.valueOf(ignoreProxyParam.getValue()))) {
			// set proxy settings
			ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder
					.currentRequestAttributes();
			HttpSession httpSession = servletRequestAttributes.getRequest()
					.getSession();
			Proxy proxy = (Proxy) httpSession
					.getAttribute("proxy_config");
			// These values land in static ProxyUtil fields and stay in effect for later calls.
			TestServiceHelper.setProxySettings(proxy);
		}

		/*
		 * service invocation here
		 */
		Result result = connector.execute(mwService,
				dataControllerRequest, dataControllerResponse);
		// map output params from session
		ArrayList<Param> outputParamList = sdService.getServiceOutput()
				.getParams();
		// This check is case-sensitive while getConnector ignores case, so a type written
		// JSONConnector gets a JsonConnector but takes the session branch.
		if (serviceType.equals("jsonConnector")) {
			//session params
			TestServiceHelper.setParamsInSessionForJSON(sessionState, result, outputParamList);
		} else {
			TestServiceHelper.getParamsFromMWSession(sessionMW, sessionState, outputParamList);
		}
		
		JSONObject responseObject = new JSONObject();
		// With outputs passed through, result and response carry the same raw response; otherwise
		// result holds the debug JSON text of the connector's Result.
		if (isOutputsPassThrough) {
			responseObject.put("result", dataControllerResponse.getResponse());
		} else {
			String resultText = ResultToJSON.debugConvert(result);
			responseObject.put("result", resultText);
		}
		responseObject.put("response", dataControllerResponse.getResponse());
		responseObject.put("parsing_error", false);
		return responseObject;
	}

}

package com.wellato.sd.entity;

import com.konylabs.middleware.registry.vo.ServiceParam;

import java.util.List;

/**
 * Maps a designer service definition to the middleware runtime's service that a connector runs:
 * its id, connector type, config values (the first of each name), the "message" request template,
 * the inputs of the service and its templates, and the outputs as a tree of params, datasets and
 * records with their paths and target scopes.
 */
public class MiddlewareServiceHelper {

	/**
	 * serviceConfig, serviceInput and serviceOutput must all be set, or this throws
	 * NullPointerException. passwordencrypted counts as true only for "true" in any case; null or
	 * any other value gives false.
	 */
	public static com.konylabs.middleware.registry.vo.Service mapToMWServiceObject(Service service) {
		com.konylabs.middleware.registry.vo.Service mwService = new com.konylabs.middleware.registry.vo.Service();
		mwService.setId(service.getId());
		mwService.setConnectorType(service.getServiceType());
		mwService.setPasswordEncrypted(Boolean.parseBoolean(service.getPasswordencrypted()));
		for (ConfigParam configParam : service.getServiceConfig().getServiceConfig()) {
			// On a duplicate name the first value wins: "url" given as a and then b keeps a.
			if (!mwService.getConfig().containsKey(configParam.getName())) {
				mwService.getConfig().put(configParam.getName(), configParam.getValue());
			}
		}

		ServiceInput input = service.getServiceInput();
		mapInputs(input.getParams(), mwService.getInputs());
		// Every template's params also become inputs. Only a template named "message" sets the
		// request template, and if several have that name the last one wins.
		for (TemplateParam templateParam : input.getTparams()) {
			if ("message".equals(templateParam.getName())) {
				mwService.setRequestTemplate(templateParam.getDefaultValue());
			}
			mapInputs(templateParam.getParam(), mwService.getInputs());
		}

		ServiceOutput output = service.getServiceOutput();
		mapOutputs(output.getParams(), output.getDatasets(), output.getRecords(), mwService.getOutputs());
		return mwService;
	}

	private static void mapInputs(List<Param> params, List<ServiceParam> inputs) {
		for (Param param : params) {
			ServiceParam input = new ServiceParam(ServiceParam.Kind.PARAM, param.getName());
			input.setEncode(param.getEncode());
			inputs.add(input);
		}
	}

	/**
	 * Recurses: each dataset and record takes its own params, datasets and records as children.
	 * Within each level the order is params, then datasets, then records.
	 */
	private static void mapOutputs(List<Param> params, List<Dataset> datasets, List<Record> records,
			List<ServiceParam> outputs) {
		for (Param param : params) {
			ServiceParam output = new ServiceParam(ServiceParam.Kind.PARAM, param.getName());
			output.setPath(param.getSource());
			output.setTarget(param.getTarget());
			outputs.add(output);
		}
		for (Dataset dataset : datasets) {
			// Datasets and records are named by id and carry only a path, with no target.
			ServiceParam output = new ServiceParam(ServiceParam.Kind.DATASET, dataset.getId());
			output.setPath(dataset.getSource());
			mapOutputs(dataset.getParams(), dataset.getDatasets(), dataset.getRecords(), output.getChildren());
			outputs.add(output);
		}
		for (Record record : records) {
			ServiceParam output = new ServiceParam(ServiceParam.Kind.RECORD, record.getId());
			output.setPath(record.getSource());
			mapOutputs(record.getParams(), record.getDatasets(), record.getRecords(), output.getChildren());
			outputs.add(output);
		}
	}
}

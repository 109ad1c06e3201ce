/*
 * Mutable bean describing one service case in a test configuration. It holds app and service
 * identity, a type, a scenario, a drop-schema setting, optional custom adapter info, and three
 * lists. Each list field starts as an empty ArrayList, so its getter returns a non-null list until
 * a setter stores null. Getters hand back the stored list itself, so adding to a returned list
 * changes this object.
 */
package com.wellato.mbaas.test.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the entities in the Test configuration File 
 * 
 *
 */
public class GenericServiceTestProperties {
	private String appName;
	private String appPath;

	private String serviceName;
	private String providerName; 
	private String type;
    /**
     * Boxed with a default of false. The setter can store null, and unboxing that null throws
     * NullPointerException.
     */
    private Boolean skipImportExportValidate=false;
	/**
	 * Starts empty rather than null. setServiceOperationNames replaces this list rather than
	 * copying into it.
	 */
	private List<ServiceOperationNames> serviceOperationNames =  new ArrayList<ServiceOperationNames>(); 
	
	/**
	 * Starts empty. Its setter accepts only an ArrayList, although the field type is List.
	 */
	private List<DataModelVerbs> dataModelVerbs = new ArrayList<DataModelVerbs>();

	/**
	 * Starts empty. As with dataModelVerbs, its setter accepts only an ArrayList.
	 */
	private List<RuntimeOperationsData> runtimeOperationsData = new ArrayList<RuntimeOperationsData>();	
	
	private String scenario;
	
	/**
	 * Kept as a string. Nothing here parses or checks its value.
	 */
	private String dropSchema;
	/**
	 * Has no default, so it stays null unless set.
	 */
	private CustomDataAdapterInfoTestProperties customDAInfoProperties;

	
	

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppPath() {
		return appPath;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
    
	public Boolean getSkipImportExportValidate() {
		return skipImportExportValidate;
	}

	public void setSkipImportExportValidate(Boolean skipImportExportValidate) {
		this.skipImportExportValidate = skipImportExportValidate;
	}
	
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<ServiceOperationNames> getServiceOperationNames() {
		return serviceOperationNames;
	}

	
	/**
	 * @param serviceOperationNames
	 *            the serviceOperationNames to set
	 */
	public void setServiceOperationNames(List<ServiceOperationNames> serviceOperationNames) {
		this.serviceOperationNames = serviceOperationNames;
	}
    
	
	public List<DataModelVerbs> getDataModelVerbs() {
		return dataModelVerbs;
	}

	
	/**
	 * @param dataModelVerbs
	 *            the dataModelVerbs to set
	 */
	public void setDataModelVerbs(ArrayList<DataModelVerbs> dataModelVerbs) {
		// Stores the caller's list itself, so later changes made by the caller show through this
		// object.
		this.dataModelVerbs = dataModelVerbs;
	}
	
	
	public List<RuntimeOperationsData> getRuntimeOperationsData() {
		return runtimeOperationsData;
	}

	
	/**
	 * @param runtimeOperationsData
	 *            the runtimeOperationsData to set
	 */
	public void setRuntimeOperationsData(ArrayList<RuntimeOperationsData> runtimeOperationsData) {
		// Stores the caller's list without copying it.
		this.runtimeOperationsData = runtimeOperationsData;
	}

	/**
	 * @return the scenario
	 */
	public String getScenario() {
		return scenario;
	}

	/**
	 * @param scenario
	 *            the scenario to set
	 */
	public void setScenario(String scenario) {
		this.scenario = scenario;
	}
	
	/**
	 * @return the dropSchema
	 */
	public String getDropSchema() {
		return dropSchema;
	}

	/**
	 * @param dropSchema
	 *            the dropSchema to set
	 */
	public void setDropSchema(String dropSchema) {
		this.dropSchema = dropSchema;
	}

	/**
	 * Null when no custom adapter info was set.
	 */
	public CustomDataAdapterInfoTestProperties getCustomDAInfoProperties() {
        return customDAInfoProperties;
    }

    public void setCustomDAInfoProperties(CustomDataAdapterInfoTestProperties customDAInfoProperties) {
        this.customDAInfoProperties = customDAInfoProperties;
    }
}

/*
 * JAXB marshals and unmarshals this root element by field through the shared operation context,
 * which OperationSerializer and OperationDeserializer use; MiddlewareServiceHelper then maps it to
 * the runtime service. serviceConfig, serviceInput and serviceOutput start null, unlike the lists
 * inside them, so code reading an operation must cope with any of them missing; getConfigParam
 * checks for that.
 */
package com.wellato.sd.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One operation of a service definition: its connector type, the endpoint it belongs to (by
 * name), its config params, inputs and outputs.
 */
@XmlRootElement
public class Service {

	private String id;
	private String serviceType;
	private boolean cachable;
	private String cacheduration;
	private String smsCode;
	private boolean smsEnabled;
	private String endpoint;
	private String security;
	/**
	 * Kept as a string; MiddlewareServiceHelper passes it to Boolean.parseBoolean, so only "true"
	 * in any case counts as encrypted, and null or any other text counts as not.
	 */
	private String passwordencrypted;
	private ServiceConfig serviceConfig;
	private ServiceInput serviceInput;
	private ServiceOutput serviceOutput;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public boolean isCachable() {
		return cachable;
	}

	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}

	public String getCacheduration() {
		return cacheduration;
	}

	public void setCacheduration(String cacheduration) {
		this.cacheduration = cacheduration;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	public void setSmsEnabled(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getPasswordencrypted() {
		return passwordencrypted;
	}

	public void setPasswordencrypted(String passwordencrypted) {
		this.passwordencrypted = passwordencrypted;
	}

	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	public ServiceInput getServiceInput() {
		return serviceInput;
	}

	public void setServiceInput(ServiceInput serviceInput) {
		this.serviceInput = serviceInput;
	}

	public ServiceOutput getServiceOutput() {
		return serviceOutput;
	}

	public void setServiceOutput(ServiceOutput serviceOutput) {
		this.serviceOutput = serviceOutput;
	}

	/**
	 * The first config param with the given name, or null.
	 */
	public ConfigParam getConfigParam(String name) {
		// An operation without a config block yields null rather than an exception.
		if (serviceConfig == null) {
			return null;
		}
		for (ConfigParam configParam : serviceConfig.getServiceConfig()) {
			// Calling name.equals makes a null name throw NullPointerException, while a param with
			// a null name simply fails to match. Of params timeout=10 and timeout=20, the first,
			// 10, is returned, the same one MiddlewareServiceHelper keeps.
			if (name.equals(configParam.getName())) {
				return configParam;
			}
		}
		return null;
	}
}

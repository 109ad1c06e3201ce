package com.wellato.sd.entity;

/**
 * Kind of back end an integration service talks to; the console sends and stores its name.
 */
public enum EndpointType {
	/**
	 * Names are stored, so renaming or recasing a constant breaks values already stored.
	 */
	XML, JSON, SOAP, APIProxy, Salesforce, sky, Java, RDBMS, MuleSoft, AWSAPIGateway
}

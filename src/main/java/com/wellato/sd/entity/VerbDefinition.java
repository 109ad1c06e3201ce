/*
 * Wraps one OperationConfig for JSON; Jackson writes the private field as operationConfig, since
 * field visibility is ANY and there is no getter.
 */
package com.wellato.sd.entity;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class VerbDefinition {

	private OperationConfig operationConfig;

	public void setOperationConfig(OperationConfig operationConfig) {
		this.operationConfig = operationConfig;
	}
}

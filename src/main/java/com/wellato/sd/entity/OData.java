/*
 * Names one OData option by id; Jackson reads the private field directly.
 */
package com.wellato.sd.entity;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class OData {

	private String id;

	public void setId(String id) {
		this.id = id;
	}
}

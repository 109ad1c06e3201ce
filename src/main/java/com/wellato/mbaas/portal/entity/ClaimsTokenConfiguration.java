/*
 * Bean that holds a claims token value and its exp number as a boxed Long; both are null until
 * set.
 */
package com.wellato.mbaas.portal.entity;

public class ClaimsTokenConfiguration extends JsonObject {

	private String value;
	private Long exp;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getExp() {
		return exp;
	}

	public void setExp(Long exp) {
		this.exp = exp;
	}
	
	
}

/*
 * MiddlewareServiceHelper makes the template named "message" the request template, so a later one
 * of that name overrides an earlier one. It adds every template's params as inputs, whatever the
 * template's name.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;

/**
 * A request template (defaultValue) with the params it refers to.
 */
public class TemplateParam {

	private String name;
	private String defaultValue;
	private ArrayList<Param> param = new ArrayList<Param>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ArrayList<Param> getParam() {
		return param;
	}

	public void setParam(ArrayList<Param> param) {
		this.param = param;
	}
}

/*
 * Binds a list of repeated FilterParameter elements, used for both client and server filter
 * parameters.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class FilterParameterList {

	@XmlElement(name = "FilterParameter")
	private List<FilterParameter> filterParameter = new ArrayList<FilterParameter>();
}

package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Describes one service operation. The XmlElement annotations map each field to a capitalised
 * element name, and all of them are marked required.
 */
public class ServiceOperation {
	@XmlElement(name = "Inputs", required = true)
	private List<ServiceParameter> inputs;
	@XmlElement(name = "Outputs", required = true)
	private List<ServiceParameter> outputs;
	@XmlElement(name = "Headers", required = true)
	private List<ServiceParameter> headers;
	@XmlElement(name = "Name", required = true)
	private String name;

	/**
	 * Gets the value of the name property object.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property object.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the inputs property. This accessor method returns a
	 * reference to the live list, not a snapshot. Therefore any modification
	 * you make to the returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the inputs
	 * property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInputs().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ServiceParameter }
	 * 
	 * 
	 */
	public List<ServiceParameter> getInputs() {
		// The list is created on first access, so getInputs never returns null and an absent list
		// reads as empty. Callers add to the returned list directly.
		if (inputs == null) {
			inputs = new ArrayList<>();
		}
		return this.inputs;
	}

	/**
	 * Gets the value of the outputs property. This accessor method returns a
	 * reference to the live list, not a snapshot. Therefore any modification
	 * you make to the returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the outputs
	 * property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getOutputs().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ServiceParameter }
	 * 
	 * 
	 */
	public List<ServiceParameter> getOutputs() {
		// Uses the same lazy creation as getInputs, so an absent outputs list reads as empty.
		if (outputs == null) {
			outputs = new ArrayList<>();
		}
		return this.outputs;
	}

	/**
	 * Gets the value of the headers property. This accessor method returns a
	 * reference to the live list, not a snapshot. Therefore any modification
	 * you make to the returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the headers
	 * property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getHeaders().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ServiceParameter }
	 * 
	 * 
	 */
	public List<ServiceParameter> getHeaders() {
		// Uses the same lazy creation as getInputs, so an absent headers list reads as empty.
		if (headers == null) {
			headers = new ArrayList<>();
		}
		return this.headers;
	}
}

/*
 * Response body for a publish operation, marked as a JAXB root element: the two-argument
 * constructor builds a "self" link from the given URL and copies status, message, publish id and
 * the next-step fields out of a PublishOperationResponse. The accessor names keep the underscore
 * forms of the fields they read and write.
 */
package com.wellato.mbaas.portal.entity;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PublishAPIResponse {
	/**
	 * Holds only the "self" entry when built by the two-argument constructor, and stays null after
	 * the no-argument one.
	 */
	private Map<String, Link> _links;
	private boolean status;
	private String message;
	private String publish_id;
	private Boolean next_step;
	private String next_step_description;
	private String next_step_type;

	/**
	 * Leaves every field at its Java default: null links, null message and next-step values, and a
	 * false status.
	 */
	public PublishAPIResponse() {

	}

	/**
	 * response must not be null, since every field other than the links is read from it.
	 */
	public PublishAPIResponse(String selfLinkUrl, PublishOperationResponse response) {
		_links = new HashMap<String, Link>();
		Link self = new Link(selfLinkUrl);
		_links.put("self", self);

		this.status = response.getStatus();
		this.message = response.getMessage();
		this.publish_id = response.getPublishId();
		this.next_step = response.getNextStep();
		this.next_step_description = response.getNextStepDescription();
		this.next_step_type = response.getNextStepType();
	}

	/**
	 * @return the status
	 */
	public boolean isStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the publish_id
	 */
	public String getPublish_id() {
		return publish_id;
	}

	/**
	 * @param publish_id
	 *            the publish_id to set
	 */
	public void setPublish_id(String publish_id) {
		this.publish_id = publish_id;
	}

	public Boolean getNext_step() {
		return next_step;
	}

	public void setNext_step(Boolean next_step) {
		this.next_step = next_step;
	}

	public String getNext_step_description() {
		return next_step_description;
	}

	public void setNext_step_description(String next_step_description) {
		this.next_step_description = next_step_description;
	}

	public String getNext_step_type() {
		return next_step_type;
	}

	public void setNext_step_type(String next_step_type) {
		this.next_step_type = next_step_type;
	}

	public Map<String, Link> get_links() {
		return _links;
	}

	public void set_links(Map<String, Link> _links) {
		this._links = _links;
	}
}

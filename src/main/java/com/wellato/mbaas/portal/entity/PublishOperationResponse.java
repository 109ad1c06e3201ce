/*
 * A JAXB root element that reports one step of a publish or unpublish operation back to the
 * client, built from a PublishOperationContext plus the step's outcome. Links come from
 * PublishHelper.buildPublishLinks. The publish id, step done time and total steps are copied from
 * the context when the response is built, so later context changes do not show here. Getters carry
 * the snake_case XML names, such as current_step and total_steps.
 */
package com.wellato.mbaas.portal.entity;

import com.wellato.mbaas.portal.helper.PublishHelper;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * {@code PublishOperationResponse} is a JAXB annotated POJO that is used to send
 * response back to the client.
 */
@XmlRootElement
public class PublishOperationResponse {

	private Map<String, Link> _links;
	private boolean status;
	private String message;
	private String publishId;
	private Boolean nextStep;
	private Integer currentStepNumber;
	private Long currentStepDoneTime;

	private Integer totalSteps;
	private String nextStepType;

	private String nextStepDescription;

	/**
	 * No-argument constructor required by JAXB for unmarshalling.
	 */
	public PublishOperationResponse() {
	}

	public PublishOperationResponse(PublishOperationContext publishOperationContext, boolean success, String message, Boolean nextStep,
			Integer currentStep, Boolean isUnpublishOperation, String nextStepType, String nextStepDescription) {
		// Delegates with ignoreCurrentStepFailure false.
		this(publishOperationContext, success, false, message, nextStep, currentStep, isUnpublishOperation, nextStepType, nextStepDescription);
	}

	public PublishOperationResponse(PublishOperationContext publishOperationContext, boolean success, boolean ignoreCurrentStepFailure,
			String message, Boolean nextStep, Integer currentStep, Boolean isUnpublishOperation, String nextStepType, String nextStepDescription) {
		// The link set depends on success, ignoreCurrentStepFailure and nextStepType. The step
		// number comes from the caller's currentStep argument rather than from the context.
		this._links = PublishHelper.buildPublishLinks(publishOperationContext, success, ignoreCurrentStepFailure, nextStepType);
		this.status = success;
		this.message = message;
		this.publishId = publishOperationContext.getPublishOperationId();
		this.currentStepDoneTime = publishOperationContext.getCurrentStepDoneTime();
		this.nextStep = nextStep;
		this.nextStepType = nextStepType;
		this.nextStepDescription = nextStepDescription;
		this.currentStepNumber = currentStep;
		// total_steps is the context's last zero-based step index, for example 4 for five steps,
		// whichever operation type is given.
		if (isUnpublishOperation) {
			this.totalSteps = publishOperationContext.getTotalSteps();
		} else {
			this.totalSteps = publishOperationContext.getTotalSteps();
		}
	}

	/**
	 * Reports an operation that has ended: status and nextStep are fixed to false and the
	 * next-step fields to null. The success argument only feeds the link builder, and the step
	 * number is read from the context.
	 */
	public PublishOperationResponse(PublishOperationContext publishOperationContext, boolean success, String message, boolean isUnpublishOperation) {
		this._links = PublishHelper.buildPublishLinks(publishOperationContext, success, false, null);
		this.status = false;
		this.message = message;
		this.publishId = publishOperationContext.getPublishOperationId();
		this.currentStepDoneTime = publishOperationContext.getCurrentStepDoneTime();
		this.nextStep = false;
		this.nextStepType = null;
		this.nextStepDescription = null;
		this.currentStepNumber = publishOperationContext.getCurrentStep();
		if (isUnpublishOperation) {
			this.totalSteps = publishOperationContext.getTotalSteps();
		} else {
			this.totalSteps = publishOperationContext.getTotalSteps();
		}
	}

	public Map<String, Link> get_links() {
		return _links;
	}

	public void set_links(Map<String, Link> links) {
		this._links = links;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlElement(name = "current_step")
	public Integer getCurrentStepNumber() {
		return currentStepNumber;
	}

	public void setCurrentStepNumber(Integer currentStepNumber) {
		this.currentStepNumber = currentStepNumber;
	}

	@XmlElement(name = "total_steps")
	public Integer getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(Integer totalSteps) {
		this.totalSteps = totalSteps;
	}

	@XmlElement(name = "publish_id")
	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	@XmlElement(name = "next_step")
	public Boolean getNextStep() {
		return nextStep;
	}

	public void setNextStep(Boolean nextStep) {
		this.nextStep = nextStep;
	}

	@XmlElement(name = "next_step_type")
	public String getNextStepType() {
		return nextStepType;
	}

	public void setNextStepType(String nextStepType) {
		this.nextStepType = nextStepType;
	}

	public String getNextStepDescription() {
		return nextStepDescription;
	}

	/**
	 * Unlike the other properties, this XML name is declared on the setter rather than the getter.
	 */
	@XmlElement(name = "next_step_description")
	public void setNextStepDescription(String nextStepDescription) {
		this.nextStepDescription = nextStepDescription;
	}

	@XmlElement(name = "current_step_done_time")
	public Long getCurrentStepDoneTime() {
		return currentStepDoneTime;
	}

	public void setCurrentStepDoneTime(Long currentStepDoneTime) {
		this.currentStepDoneTime = currentStepDoneTime;
	}

}

package com.wellato.mbaas.portal.entity;

/**
 * Operation Result class
 */
public class OperationResult<T> extends JsonObject
{
	/**
	 * the Payload 
	 */
	private T payload;
	
	/**
	 * The operation result state object
	 */
	private OperationResultState operationResultState;
	
	/**
	 * The next step method 
	 */
	private String nextStepType;
	
	/**
	 * Default Constructor with 'get' as next Step Type
	 */
	public OperationResult()
	{
		// Default next step is "get". The three-argument constructor is the only one that can set
		// another value.
		this.nextStepType = "get";
	}
	
	/**
	 * The overloaded constructor
	 * 
	 * @param payload the payload
	 * @param operationExecuted the operation result state
	 */
	public OperationResult(T payload, OperationResultState operationExecuted)
	{
		this.payload = payload;
		this.operationResultState = operationExecuted;
		this.nextStepType = "get";
	}
	
	/**
	 * nextStepType is stored as given, so null is kept as null.
	 */
	public OperationResult(T payload, OperationResultState operationExecuted, String nextStepType)
	{
		this.payload = payload;
		this.operationResultState = operationExecuted;
		this.nextStepType = nextStepType;
	}

	/**
	 * @return the payload
	 */
	public T getPayload() {
		return payload;
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayload(T payload) {
		this.payload = payload;
	}

	/**
	 * @return the operationResultState
	 */
	public OperationResultState getOperationResultState() {
		return operationResultState;
	}

	/**
	 * @param operationResultState the operationResultState to set
	 */
	public void setOperationResultState(OperationResultState operationResultState) {
		this.operationResultState = operationResultState;
	}
	
	/**
	 * Sets the operation result info
	 * 
	 * @param heading The Heading
	 * @param detailedMessage The message 
	 */
	public void setInfo(String heading,String detailedMessage)
	{
		this.getOperationResultState().setHeading(heading);
		this.getOperationResultState().setDetailedMessage(detailedMessage);
	}
	
	/**
	 * Sets the operation result info
	 * 
	 * @param heading The Heading
	 * @param detailedMessage The message 
	 * @param newFlag The new flag
	 */
	public void setInfo(String heading,String detailedMessage,String newFlag)
	{
		this.getOperationResultState().setHeading(heading);
		this.getOperationResultState().setDetailedMessage(detailedMessage);
		this.getOperationResultState().setNewFlag(newFlag);
	}
	
	/**
	 * @return the nextStepType
	 */
	public String getNextStepType() {
		return nextStepType;
	}
	/**
	 * @param nextStepType the nextStepType to set
	 */
	public void setNextStepType(String nextStepType) {
		this.nextStepType = nextStepType;
	}
	

}

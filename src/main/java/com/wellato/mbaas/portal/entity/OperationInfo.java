package com.wellato.mbaas.portal.entity;

import java.io.Serializable;

/**
 * Progress of one publish step. fromString rebuilds it from the "done" and "serviceGuid" keys.
 */
public class OperationInfo implements Serializable
{	
	private static final long serialVersionUID = 1L;
	private boolean done;
	private String serviceGuid; 
	
	public OperationInfo(String serviceGuid, boolean done)
	{
		this.done = done;
		this.serviceGuid = serviceGuid;
	}
	
	/**
	 * With no step given, the operation counts as done, with no service GUID.
	 */
	public OperationInfo()
	{
		this.serviceGuid = null;
		this.done = true;
	}
		
	/**
	 * @return the serviceGuid
	 */
	public String getServiceGuid() {
		return serviceGuid;
	}
	
	/**
	 * @param serviceGuid the serviceGuid to set
	 */
	public void setServiceGuid(String serviceGuid) {
		this.serviceGuid = serviceGuid;
	}
	
	/**
	 * @return the done
	 */
	public boolean isDone() {
		return done;
	}
	
	/**
	 * @param done the done to set
	 */
	public void setDone(boolean done) {
		this.done = done;
	}	
}

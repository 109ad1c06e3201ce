/*
 * Carries the state of one blocking adapter call between the caller and the adapter's callback:
 * the latch the caller waits on, a success flag with the failure's exception, and the list or
 * entity the call produced. Result fields keep their last value until a later success overwrites
 * them, because the error handlers set only the flag and the exception.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MuleSoftContext extends Context {

	/**
	 * This is not cleared when a call succeeds, so it is meaningful only while isSuccess is false.
	 */
	private DataAdapterException dataAdapterException;
	private boolean isSuccess;
	/**
	 * A CountDownLatch cannot be reset once it reaches zero, which is why every blocking call
	 * installs a new one-count latch here before starting.
	 */
	private CountDownLatch countDownLatch;
	private List<Metadata> apiGroupsList;
	private List<Metadata> apiVersionGroupsList;
	private List<Metadata> apiEntitiesList;
	private Metadata apiEntity;

	public DataAdapterException getDataAdapterException() {
		return dataAdapterException;
	}

	public void setDataAdapterException(
			DataAdapterException dataAdapterException) {
		this.dataAdapterException = dataAdapterException;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public CountDownLatch getCountDownLatch() {
		return countDownLatch;
	}

	public void setCountDownLatch(CountDownLatch countDownLatch) {
		this.countDownLatch = countDownLatch;
	}

	public List<Metadata> getApiGroupsList() {
		return apiGroupsList;
	}

	public void setApiGroupsList(List<Metadata> apiGroupsList) {
		this.apiGroupsList = apiGroupsList;
	}

	public List<Metadata> getApiVersionGroupsList() {
		return apiVersionGroupsList;
	}

	public void setApiVersionGroupsList(List<Metadata> apiVersionGroupsList) {
		this.apiVersionGroupsList = apiVersionGroupsList;
	}

	public List<Metadata> getApiEntitiesList() {
		return apiEntitiesList;
	}

	public void setApiEntitiesList(List<Metadata> apiEntitiesList) {
		this.apiEntitiesList = apiEntitiesList;
	}

	public Metadata getApiEntity() {
		return apiEntity;
	}

	public void setApiEntity(Metadata apiEntity) {
		this.apiEntity = apiEntity;
	}
}

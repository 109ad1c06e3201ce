package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Carries the outcome of one asynchronous adapter call to the waiting thread: a success flag, an
 * error, the latch and the result. Each call overwrites these fields, so the values reflect only the
 * most recent call.
 */
public class DataAdapterContext extends Context {

	private DataAdapterException dataAdapterException;
	private boolean isSuccess;
	/**
	 * These are plain fields. countDown() before await() returns gives the waiting thread a
	 * happens-before edge, so the result and flag must be set before counting down.
	 */
	private CountDownLatch countDownLatch;
	private List<Metadata> metadataList;
	private Metadata metadata;

	public DataAdapterContext() {
	}

	/** A context that carries the given connection settings, by name. */
	public DataAdapterContext(Map<String, String> connectionParams) {
		// Copies each setting into the Context by key. A null map throws NullPointerException.
		for (Map.Entry<String, String> param : connectionParams.entrySet()) {
			put(param.getKey(), param.getValue());
		}
	}

	public DataAdapterException getDataAdapterException() {
		return dataAdapterException;
	}

	public void setDataAdapterException(DataAdapterException dataAdapterException) {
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

	public List<Metadata> getMetadataList() {
		return metadataList;
	}

	public void setMetadataList(List<Metadata> metadataList) {
		this.metadataList = metadataList;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}
}

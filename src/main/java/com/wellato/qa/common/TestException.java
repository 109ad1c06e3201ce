package com.wellato.qa.common;

/**
 * Thrown when a call to the accounts service does not give what the test setup needs.
 */
public class TestException extends Exception {

	/**
	 * Exceptions are Serializable; this fixes the stream version id.
	 */
	private static final long serialVersionUID = 1L;

	public TestException(String message) {
		super(message);
	}
}

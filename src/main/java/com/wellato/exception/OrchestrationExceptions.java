/*
 * Checked exception holding only a message, passed to the Exception superclass.
 */
package com.wellato.exception;

public class OrchestrationExceptions extends Exception {

	private static final long serialVersionUID = 1L;

	public OrchestrationExceptions(String message) {
		super(message);
	}
}

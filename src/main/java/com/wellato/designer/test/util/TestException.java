/*
 * Checked exception with only a message, declared by EnvConfigMgr's session and token methods.
 */
package com.wellato.designer.test.util;

public class TestException extends Exception
{

	private static final long serialVersionUID = 1L;

	public TestException(String message)
	{
		super(message);

	}

}

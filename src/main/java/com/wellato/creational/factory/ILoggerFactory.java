/*
 * Factory contract that returns an ILogger for a given class name.
 */
package com.wellato.creational.factory;

public interface ILoggerFactory {

	public ILogger getLogger(String className);
}

/*
 * ILoggerFactory that builds a new Log4jLogger on every call, one per requested class name.
 */
package com.wellato.creational.factory;

public class Log4jFactory implements ILoggerFactory {

	@Override
	public ILogger getLogger(String className) {
		return new Log4jLogger(className);
	}

}

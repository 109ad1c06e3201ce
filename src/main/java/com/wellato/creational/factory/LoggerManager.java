/*
 * Returns a new Log4jFactory on each call, so callers depend only on ILoggerFactory.
 */
package com.wellato.creational.factory;

public class LoggerManager {
	public static ILoggerFactory getLoggerFactory() {
		return new Log4jFactory();
	}
}

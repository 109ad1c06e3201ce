/*
 * Logging contract: messages or exceptions are passed with a LogLevel, and setLogLevel changes the
 * logger's level.
 */
package com.wellato.creational.factory;

import com.wellato.enums.LogLevel;

public interface ILogger {
	void logMessage(LogLevel logLevel, String message);

	void logException(LogLevel logLevel, Exception e);

	void logException(LogLevel logLevel, String message, Exception e);

	public void setLogLevel(LogLevel logLevel);
}

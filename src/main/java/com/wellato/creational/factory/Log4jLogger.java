/*
 * Passes each logging call to a log4j logger for the given class name, turning the LogLevel into
 * the log4j level of the same name.
 */
package com.wellato.creational.factory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.wellato.enums.LogLevel;

/**
 * ILogger over a log4j logger of the given class name.
 */
public class Log4jLogger implements ILogger {

	private final Logger logger;

	public Log4jLogger(String className) {
		logger = Logger.getLogger(className);
	}

	@Override
	public void logMessage(LogLevel logLevel, String message) {
		logger.log(toLevel(logLevel), message);
	}

	@Override
	public void logException(LogLevel logLevel, Exception e) {
		// The exception's own message, which may be null, becomes the log message.
		logger.log(toLevel(logLevel), e.getMessage(), e);
	}

	@Override
	public void logException(LogLevel logLevel, String message, Exception e) {
		logger.log(toLevel(logLevel), message, e);
	}

	@Override
	public void setLogLevel(LogLevel logLevel) {
		logger.setLevel(toLevel(logLevel));
	}

	/**
	 * Level.toLevel falls back to DEBUG for an unknown name, but each of the five LogLevel names
	 * matches a log4j level.
	 */
	private static Level toLevel(LogLevel logLevel) {
		return Level.toLevel(logLevel.name());
	}
}

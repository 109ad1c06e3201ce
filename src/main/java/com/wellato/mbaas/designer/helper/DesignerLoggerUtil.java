/*
 * Formats log lines for designer code and tags each one with an app id plus a caller-supplied tag,
 * or a class and method name. The HttpSession and SessionState overloads delegate to
 * PortalLoggerUtil at ERROR or DEBUG level. The email overloads write straight to this class's
 * log4j logger with an "[email, appId]" prefix.
 */
package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DesignerLoggerUtil {
	
	private static Logger logger = Logger.getLogger(DesignerLoggerUtil.class);
	
	/**
	 * Uses the logger passed in, not the class logger, so the entry lands under the caller's
	 * category. The message has the form "tag: msg".
	 */
	public static void logError(HttpSession session, Logger logger, String appId, String tag, String msg, Exception exception) {
		String message = tag + ": " + msg;
		PortalLoggerUtil.log(appId, message, logger, Level.ERROR, session, exception);
	}
	
	public static void logError(HttpSession session, Logger logger, String appId, String tag, String msg) {
		String message = tag + ": " + msg;
		PortalLoggerUtil.log(appId, message, logger, Level.ERROR, session);
	}
	
	/**
	 * Class, method and message are joined as "Cls: method: msg" and logged through the class
	 * logger together with the session state.
	 */
	public static void logError(SessionState sessionState, String appId, String className, String methodName, String msg, Exception exception) {
		String message = className + ": " + methodName + ": " + msg;
		PortalLoggerUtil.log(appId, message, logger, Level.ERROR, sessionState, exception);
	}
	
	public static void logDebug(SessionState sessionState, String appId, String className, String methodName, String msg, Exception exception) {
		String message = className + ": " + methodName + ": " + msg;
		PortalLoggerUtil.log(appId, message, logger, Level.DEBUG, sessionState, exception);
	}
	
	/**
	 * The exception must not be null, because its stack trace is printed into the message. The
	 * trace then appears twice: once in the message text and once through the throwable handed to
	 * log4j.
	 */
	public static void logError(String email, String appId, String className, String methodName, String msg, Exception exception) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		logger.error("[" + email + ", " + appId + "]: " + className + ": " + methodName + ": " + msg + " " + sw.toString(), exception);
		pw.close();
	}
	
	public static void logError(String email, String appId, String className, String methodName, String msg) {
		logger.error("[" + email + ", " + appId + "]: " + className + ": " + methodName + ": " + msg);
	}
	
	public static void logDebug(String email, String appId, String className, String methodName, String msg) {
		logger.debug("[" + email + ", " + appId + "]: " + className + ": " + methodName + ": " + msg);
	}
}

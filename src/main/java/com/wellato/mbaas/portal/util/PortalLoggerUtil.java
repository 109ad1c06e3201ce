/*
 * Writes tenant-prefixed, comma-separated log lines through a CustomLogger. The eight log
 * overloads differ in three ways: whether they take a project id alone or a publish id plus a
 * project id, whether the tenant comes from the HTTP session attribute "tenantcontext" or from a
 * SessionState, and whether a throwable's stack trace is appended to the message.
 */
package com.wellato.mbaas.portal.util;

import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.TenantContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PortalLoggerUtil {
	
	/**
	 * A single shared instance is enough, because CustomLogger holds no state.
	 */
	static CustomLogger customLogger = new CustomLogger();
	
	public static void log(String projectId,String msg,Logger log,Level level,HttpSession httpSession){
		// Reads the same key as ServiceConstants.TENANT_CONTEXT. A session without this attribute
		// gives a null context, and CustomLogger then throws NullPointerException.
		TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
		log.log(level,customLogger.logMsg(tenantContext, projectId+","+msg));
	}
	
	public static void log(String projectId,String msg,Logger log,Level level,SessionState sessionState){
		log.log(level,customLogger.logMsg(sessionState.getTenantContext(),projectId+","+msg));
	}

	public static void log(String projectId,String msg,Logger log,Level level,HttpSession httpSession,Throwable throwable){
		TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
		
		// The stack trace follows the message with no separator, and it spans several lines in the
		// log entry.
		log.log(level,customLogger.logMsg(tenantContext,projectId+","+msg+stringifyException(throwable)));
	}
	
	public static void log(String projectId,String msg,Logger log,Level level,SessionState sessionState,Throwable throwable){
		log.log(level, customLogger.logMsg(sessionState.getTenantContext(),projectId+","+msg+stringifyException(throwable)));
	}
	
	/**
	 * The publish id goes before the project id, giving lines such as "t1,pub7,proj3,message".
	 */
	public static void log(String publishId,String projectId,String msg,Logger log,Level level,HttpSession httpSession){
		TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
		log.log(level, customLogger.logMsg(tenantContext,publishId+","+projectId+","+msg));
	}
	
	public static void log(String publishId,String projectId,String msg,Logger log,Level level,SessionState sessionState){
		log.log(level, customLogger.logMsg(sessionState.getTenantContext(),publishId+","+projectId+","+msg));
	}
	
	public static void log(String publishId,String projectId,String msg,Logger log,Level level,HttpSession httpSession,Throwable throwable){
		TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
		log.log(level, customLogger.logMsg(tenantContext,publishId+","+projectId+","+msg+stringifyException(throwable)));
	}
	
	public static void log(String publishId,String projectId,String msg,Logger log,Level level,SessionState sessionState,Throwable throwable){
		log.log(level, customLogger.logMsg(sessionState.getTenantContext(),publishId+","+projectId+","+msg+stringifyException(throwable)));
	}
	
	/**
	 * Returns an empty string for a null throwable, so callers can always append the result.
	 */
	public static String stringifyException(Throwable throwable){
		String log = "";
		if(throwable != null){
			StringWriter swriter = new StringWriter();
			PrintWriter pwriter = new PrintWriter(swriter);
			throwable.printStackTrace(pwriter);
			log = swriter.toString();
			pwriter.close();
		}
		return log;
	}
}

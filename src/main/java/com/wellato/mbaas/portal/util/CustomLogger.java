/*
 * Builds comma-separated log lines that start with the tenant id, then the HTTP verb and URL, an
 * optional status code, and a fixed event tag. For example, tenant "t1", GET, "/apps" and 200 give
 * "t1,GET,/apps,200,Sent Response". Each method returns the string and writes nothing itself.
 */
package com.wellato.mbaas.portal.util;

import com.wellato.mbaas.portal.entity.TenantContext;

public class CustomLogger {

	public String logReceivedRequest(TenantContext tenantContext,String httpVerb,String url){
		return tenantContext.getTenantId()+","+httpVerb+","+url+",Request Received";
	}
	
	public String logSentResponse(TenantContext tenantContext,String httpVerb,String url,int statusCode){
		return tenantContext.getTenantId()+","+httpVerb+","+url+","+statusCode+",Sent Response";
	}
	
	public String logSentRequest(TenantContext tenantContext,String httpVerb,String url){
		return tenantContext.getTenantId()+","+httpVerb+","+url+",Sent Request";
	}
	
	public String logReceivedResponse(TenantContext tenantContext,String httpVerb,String url,int statusCode){
		return tenantContext.getTenantId()+","+httpVerb+","+url+","+statusCode+",Response Received";
	}
	
	/**
	 * The message is appended after the tenant id as is, so callers put any ids into it
	 * themselves. A null tenantContext throws NullPointerException here.
	 */
	public String logMsg(TenantContext tenantContext,String msgWithProjectIdAndTrackingId){
		return tenantContext.getTenantId()+","+msgWithProjectIdAndTrackingId;
	}
}

/*
 * Sends requests with Apache HttpClient and reads response bodies. It retries when a gateway
 * timeout (504) comes back or when the server sends no response. Every attempt carries the current
 * request id header. Each retry is logged as a warning, either tenant-prefixed through
 * PortalLoggerUtil or plain. The two read helpers always release the response entity, even when
 * reading fails.
 */
package com.wellato.mbaas.portal.util;

import com.wellato.mbaas.designer.formom.SessionState;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RestUtil {
	private static Logger logger = Logger.getLogger(RestUtil.class);
	/**
	 * This is the total number of attempts, not the retries after the first one. With 3, the
	 * request is sent at most three times. The field is public and not final, so it can be changed
	 * at run time.
	 */
	public static int MAX_RETRIES = 3;
	
	public static HttpResponse httpExecute(HttpClient httpClient, HttpRequestBase httpRequest,
			HttpContext context) throws ClientProtocolException, IOException {
		// Without a session, retry warnings are logged without a tenant prefix.
		return httpExecute(httpClient, httpRequest, context, null);
	}

	/**
	 * Executes the request, retrying on gateway timeouts (504) and on missing
	 * responses up to MAX_RETRIES times.
	 */
	public static HttpResponse httpExecute(HttpClient httpClient, HttpRequestBase httpRequest,
			HttpContext context, SessionState sessionState) throws ClientProtocolException, IOException {
		 HttpResponse httpResponse = null;
		// Sometimes we don't get responses. We try MAX_RETRIES times before
		// giving up.
		 String url = httpRequest.getURI().toString();
		 // The header is set once before the loop, so every attempt sends the same request id.
		 httpRequest.setHeader(ServiceConstants.X_Kony_RequestId, HttpUtil.getRequestId());
		 
		 for (int i = 0; i < MAX_RETRIES; i++) {
			 // This text assumes a 504. It is replaced only when no response arrives.
			 String logString = "httpExecute: Encountered gateway timeout doing a "+ httpRequest.getMethod();		 
			 
			 
			 try {
				 httpResponse = httpClient.execute(httpRequest, context);
				 int statusCode = httpResponse.getStatusLine().getStatusCode();
				 if (statusCode != 504) {
					 // Any status other than 504 is returned at once, error statuses included. The
					 // caller then owns the response and must consume its entity.
					 return httpResponse;
				 } 
			 } catch (NoHttpResponseException e) {
				 // ignore, we are going to retry.
				 logString = "httpExecute: Target Server failed to respond to "+httpRequest.getMethod();
			 } catch (Exception e) {
				 consumeQuietly(httpResponse);
				 // Any other failure ends the retries immediately and is wrapped in an
				 // IOException.
				 throw new IOException(e);
			 }
			 
			 if(sessionState != null && sessionState.getTenantContext() != null){
				 // The URL is passed where a project id normally goes, so the line reads tenant,
				 // URL, message.
				 PortalLoggerUtil.log(url, logString, logger, Level.WARN,sessionState);
			 }else{
				 logger.log(Level.WARN,url+","+logString);
			 }
			 if (i < MAX_RETRIES - 1) {
				 // Skipped on the final attempt so that a last 504 response comes back to the
				 // caller unconsumed. If the last attempt gets no response, the method returns the
				 // previous attempt's already consumed response, or null if no attempt got a
				 // response.
				 consumeQuietly(httpResponse);
			 }
		 }
		 return httpResponse;
	}
	private static void consumeQuietly(HttpResponse response) {

		if (response != null) {

			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	public static String getContentAsStringSafe(HttpResponse httpResponse)
			throws IllegalStateException, IOException {
		String result = null;
		HttpEntity entity = httpResponse.getEntity();
		try {
			// Decodes the body as UTF-8 whatever charset the response declares.
			result = IOUtils.toString(entity.getContent(), "UTF-8");
		} finally {
			EntityUtils.consumeQuietly(entity);
			 
		}
		return result;
	}
	
	public static byte[] getContentAsBytesSafe(HttpResponse httpResponse)
			throws IllegalStateException, IOException {
		byte[] result = null;
		HttpEntity entity = httpResponse.getEntity();
		try {
			result = IOUtils.toByteArray(entity.getContent());
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		return result;
	}
}

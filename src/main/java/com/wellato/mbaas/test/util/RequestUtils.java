/*
 * Sends test HTTP requests through one pooled Apache HTTP client that is built lazily and shared
 * by the whole JVM. getHttpResponse gets that client from MyHttpClient and hands it to
 * httpExecute. On first use, MyHttpClient reads pool sizes and timeouts from EnvConfigMgr
 * properties. httpExecute stamps a fresh request id header on each attempt and retries on gateway
 * or request timeouts. For browser-based runs, every client fetch swaps in cookies refreshed from
 * PortalBrowser.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.helper.PortalBrowser;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

public class RequestUtils {

	public static final String X_KONY_AUTHORIZATION = "X-Kony-Authorization";
	public static final String HTTP_ACCEPT = "Accept";
	public static final String HTTP_CONTENT_TYPE = "Content-Type";
	public static final String X_KONY_REQUESTID= "X-Kony-RequestId";
	public static final String X_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
	public static final String CONTENT_APPLICATION_JSON = "application/json";
	public static final String CONTENT_JSON_TEXT_ALL = "application/json, text/plain, */*";
	
	public static final String CONTENT_APPLICATION_XML = "application/x-www-form-urlencoded";
	public static MockMvc mockMvc = null;
	public static MockHttpSession mockHttpSession = null;
	public static String appIdInWaas = null;

	public static MockServletContext mockServletContext = null;
	public static WebApplicationContext wac = null;
	public static MockHttpServletRequest mockHttpServletRequest = null;
	public static ArrayList<String> identityMap = new ArrayList<String>();
	public static ArrayList<String> intMap = new ArrayList<String>();
	public static ArrayList<String> orchMap = new ArrayList<String>();
	public static ArrayList<String> accountIdMap = new ArrayList<String>();
	/**
	 * WorkSpaceUtils.createAPP appends the id of every app it creates here.
	 */
	public static ArrayList<String> appIdList = new ArrayList<String>();
	public static ArrayList<String> objSvcList = new ArrayList<String>();
	final static int MAX_RETRY = 3; //max retries used by httpExecute
	
	final static ILogger logger = LoggerManager.getLoggerFactory().getLogger(RequestUtils.class.getName());
	
	/**
	 * Each call gets its own empty BasicHttpContext while sharing the pooled client, so context
	 * state does not carry between calls.
	 */
	public static HttpResponse getHttpResponse(HttpRequestBase httpRequest) throws ClientProtocolException, IOException, TestException
	{
		HttpClient httpClient = MyHttpClient.getHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		
		HttpResponse httpResponse = null;
		httpResponse = httpExecute(httpClient, httpRequest, httpContext);
		return httpResponse;
	}
	
	/**
	 * Sends the request up to MAX_RETRY times and returns the first response whose status is
	 * neither 504 nor 408, whatever that status is. For example, 504 then 504 then 200 returns the
	 * 200 response on the third attempt, while three timeouts in a row end in a TestException.
	 * IOExceptions from execute are not caught, so they end the loop at once.
	 */
	public static HttpResponse httpExecute(HttpClient httpClient, HttpRequestBase httpRequest, HttpContext context) throws ClientProtocolException, IOException, TestException
	{
		for(int i = 0 ; i < MAX_RETRY; ++i)
		{
			// setHeader replaces the previous attempt's id, so each attempt carries exactly one id
			// built from the current millisecond time.
			String requestId = "from-automation"+System.currentTimeMillis();
			logger.logMessage(LogLevel.INFO, "X-kony-Request Id is: "+requestId);
			httpRequest.setHeader(X_KONY_REQUESTID, requestId);
			HttpResponse httpResponse = httpClient.execute(httpRequest, context);

			int responseCode = httpResponse.getStatusLine().getStatusCode();

			if(responseCode == 504 || responseCode == 408)
			{
				logger.logMessage(LogLevel.INFO,"Encountered gateway timeout or request timeout, retrying:" + httpRequest.getURI().toString());
				logger.logMessage(LogLevel.INFO,"Http status, retrying:" + httpResponse.getStatusLine().getStatusCode());
				// Reading the discarded entity to the end lets the pooled connection be reused
				// before the next attempt.
				EntityUtils.consumeQuietly(httpResponse.getEntity());
			}
			else
				return httpResponse;

		}

		throw new TestException("Got gateway timeout 3 times, Failed to hit:" + httpRequest.getURI().toString());
	}
	
	/**
	 * Holds the single shared DefaultHttpClient; the private constructor only fills the static
	 * field, so creating an instance is how the client gets built.
	 */
	static class MyHttpClient {
		static DefaultHttpClient httpClient; 
		private MyHttpClient(){
			 PoolingClientConnectionManager conMan = new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
			 	// Blank or missing properties fall back to 200; a non-numeric value makes
			 	// Integer.parseInt throw NumberFormatException out of the constructor.
			 	String conns = EnvConfigMgr.props.getProperty("MaxPoolConnections");
				if(conns == null || conns.equalsIgnoreCase("") )
					conns = "200";
				
				String maxConns = EnvConfigMgr.props.getProperty("DefaultPoolConnections");
				if(maxConns == null || maxConns.equalsIgnoreCase("") )
					maxConns = "200";
					
			 	// MaxPoolConnections caps all connections in the pool, while
			 	// DefaultPoolConnections caps those to any one route.
			 	conMan.setMaxTotal(Integer.parseInt(conns));
			 	conMan.setDefaultMaxPerRoute(Integer.parseInt(maxConns));
			 	httpClient = new DefaultHttpClient(conMan);
				HttpParams params = httpClient.getParams();
				
				String connTime = EnvConfigMgr.props.getProperty("ConnectionTimeOut");
				if(connTime == null || connTime.equalsIgnoreCase(""))
					connTime = "2";
				
				String soConnTime = EnvConfigMgr.props.getProperty("SocketConnectionTimeOut");
				if(soConnTime == null || soConnTime.equalsIgnoreCase("") )
					soConnTime = "2"; //in minutes
				
				// Both timeouts are read in minutes and converted to milliseconds, so the default
				// 2 becomes 120000 ms.
				HttpConnectionParams.setConnectionTimeout(params, Integer.parseInt(connTime) * 60000);
				HttpConnectionParams.setSoTimeout(params, Integer.parseInt(soConnTime) * 60000);
				httpClient.setParams(params);
				logger.logMessage(LogLevel.INFO,"Connection time out:" + HttpConnectionParams.getConnectionTimeout(httpClient.getParams()));
				logger.logMessage(LogLevel.INFO,"Socket Connection time out:" + HttpConnectionParams.getSoTimeout(httpClient.getParams()));
		}
		
		static HttpClient getHttpClient(){
			
			// The client is built once and then reused, so property changes after first use have
			// no effect.
			if(httpClient == null){
				new MyHttpClient();
			}
			if(EnvConfigMgr.isViaBrowser()){
				// The cookie store is replaced on every fetch, not only when the client is
				// created.
				httpClient.setCookieStore(PortalBrowser.getPortalBrowser().refreshBrowserCookie());
			}
			return httpClient;
		}
		
			
	}
}

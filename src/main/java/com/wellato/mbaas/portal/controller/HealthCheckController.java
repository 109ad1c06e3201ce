/*
 * Reports service health as a small JSON document of status strings ("passed", "failed" or
 * "unknown"), with one entry per checked component. The plain GET always marks the portal as
 * passed and adds a version found by getMobileFabricVersion. Outside on-premise setups it also
 * probes an accounts endpoint on localhost. The /all GET probes a workspace endpoint and then an
 * accounts endpoint, each at a URL built from the request's local address or taken from a system
 * property, and stops at the first failure. HTTPS probes use a request factory that
 * getRequestFactory builds once and keeps in a static field, so all requests share it, as they
 * share the cached version string.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Controller
@RequestMapping("/health_check")
public class HealthCheckController {

   /**
    * Status values written into the JSON report; each checked key starts at unknown and moves to
    * passed or failed once its probe has an outcome.
    */
   private static String STATUS_PASSED = "passed";
   private static String STATUS_FAILED = "failed";
   private static String STATUS_UNKNOWN = "unknown";
   
   /**
    * JSON keys of the report, one per component plus one for the version.
    */
   private static String PORTAL_KEY = "portal";
   private static String WORKSPACE_KEY = "workspace";
   private static String ACCOUNTS_KEY = "accounts";
   private static String VERSION_KEY = "version";

   
   private static Logger logger = Logger.getLogger(HealthCheckController.class);
   /**
    * Cached version shared by all requests and sessions; once it holds a non-empty value,
    * getMobileFabricVersion skips its lookups and returns it.
    */
   private static String mobileFabricVersion = null;

   /**
    * Built once by getRequestFactory under the class lock and reused by every HTTPS probe from
    * then on.
    */
   private static HttpComponentsClientHttpRequestFactory requestFactory;
   
   @RequestMapping(method = RequestMethod.GET)
   public ResponseEntity<String> getHealthCheck(HttpServletRequest httpServletRequest)  {
	   
       RestTemplate restTemplate = new RestTemplate();
       // The accounts probe goes to /health_check on this host at the default HTTP port.
       String accountsHealthCheckBaseUrl = "http://localhost";

       JSONObject jsonObject = new JSONObject();
       try {
    	   jsonObject.put(PORTAL_KEY, STATUS_PASSED);
    	   // Accounts stays unknown in an on-premise setup, because the probe below is then
    	   // skipped and the response is still 200.
    	   jsonObject.put(ACCOUNTS_KEY, STATUS_UNKNOWN);

    	   // This local variable hides the static cache of the same name; the helper still fills
    	   // that cache.
    	   String mobileFabricVersion = getMobileFabricVersion(httpServletRequest);
    	   jsonObject.put(VERSION_KEY, mobileFabricVersion);

    	   if (!RequestFilter.isOnPremiseSetup()) {
    		   HttpHeaders headers = new HttpHeaders();
    		   // Sends the forwarded-protocol header as https even though the probe itself goes
    		   // over plain HTTP.
    		   headers.add("X-Forwarded-Proto", "https");

    		   HttpEntity<String> entity = new HttpEntity<String>(headers);

    		   ResponseEntity<String> response = restTemplate.exchange(accountsHealthCheckBaseUrl + "/health_check", HttpMethod.GET, entity, String.class);

    		   // With the default RestTemplate error handler, 4xx and 5xx answers throw instead of
    		   // reaching this test, so only other non-200 codes such as 204 land here.
    		   if (response.getStatusCode() != HttpStatus.OK)  {
    			   jsonObject.put(ACCOUNTS_KEY, STATUS_FAILED);
    			   return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
    		   } else {
    			   jsonObject.put(ACCOUNTS_KEY, STATUS_PASSED);
    		   }
    	   }
           return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);
       } catch(RestClientException re)  {
    	   // Reached for connection failures and for error statuses thrown by exchange; either way
    	   // the accounts status becomes failed.
    	   jsonObject.put(ACCOUNTS_KEY, STATUS_FAILED);
           logger.error(re.getMessage(), re);
           return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
       } catch(Exception re)  {
           // Any other failure leaves accounts at its last value, which may still be unknown.
           logger.error(re.getMessage(), re);
           return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
       }
   }
   
   @RequestMapping(method = RequestMethod.GET, value="/all")
   public ResponseEntity<String> getHealthCheckConsolidated(HttpServletRequest httpServletRequest)  {
	   
	   // Creates a session if none exists; the session is passed to each log call below.
	   HttpSession httpSession = httpServletRequest.getSession();

	   JSONObject jsonObject = new JSONObject();
	   
       jsonObject.put(PORTAL_KEY, STATUS_PASSED);
       jsonObject.put(WORKSPACE_KEY, STATUS_UNKNOWN);
       jsonObject.put(ACCOUNTS_KEY, STATUS_UNKNOWN);
        
       // When set and non-empty, these system properties replace the locally built probe URLs.
       String workspaceHealthCheckUrl = System.getProperty("KONY_WORKSPACE_HEALTHCHECK_URL");
       String accountsHealthCheckUrl = System.getProperty("KONY_ACCOUNTS_HEALTHCHECK_URL");
       
       Boolean isWorkSpaceCustomHealthCheck = !StringUtils.isEmpty(workspaceHealthCheckUrl);
       Boolean isAccountsCustomHealthCheck = !StringUtils.isEmpty(accountsHealthCheckUrl);

       try {
    	   URIBuilder uriBuilder = new URIBuilder();
    	   // Starts from the connector's scheme; a forwarded-protocol header found below takes
    	   // precedence.
    	   uriBuilder.setScheme(httpServletRequest.getScheme());
    	   
           // Use the forwarded protocol header, if present, as the scheme
           Enumeration<String> headerNameList = httpServletRequest.getHeaderNames();
           
           if (headerNameList != null) {
               while (headerNameList.hasMoreElements()) {
           	
                   String headerName = headerNameList.nextElement();
                   // Header names are compared without regard to case; the first such header with
                   // a non-blank value wins, while a blank one lets the scan continue.
                   if (headerName.equalsIgnoreCase("X-FORWARDED-PROTO")
                           || headerName.equalsIgnoreCase("HTTP_X_FORWARDED_PROTO")) {
                   
                       String schemeValue = httpServletRequest.getHeader(headerName);

                       if (StringUtils.isNotBlank(schemeValue)) {
                    	   uriBuilder.setScheme(schemeValue);
                    	   break;
                       }
                   }
               }
           }
    	   
    	   uriBuilder.setHost(httpServletRequest.getLocalAddr());
    	   uriBuilder.setPort(httpServletRequest.getLocalPort());
    	   String baseUrl = StringUtils.chomp(uriBuilder.toString(), "/");

           RestTemplate restTemplate = new RestTemplate();
           
           // Uses the connector's own scheme, not the forwarded one: only a request that arrived
           // over HTTPS gives the local template the shared factory, otherwise the template keeps
           // its default factory.
           alterRequestFactory(httpServletRequest.getScheme(), httpServletRequest.getLocalPort(), restTemplate);
           
           // Get the workspace healthcheck
           String workspaceLocalUrl = baseUrl + "/workspace/api/v1/healthcheck";
           workspaceLocalUrl = (isWorkSpaceCustomHealthCheck) ? workspaceHealthCheckUrl : workspaceLocalUrl;

           PortalLoggerUtil.log("", "getHealthCheckConsolidated: Workspace health check. GET " + workspaceLocalUrl, logger, Level.INFO, httpSession);
           
           // A custom URL is checked with the platform's default trust and host name checks
           ResponseEntity<String> response = (isWorkSpaceCustomHealthCheck ? new RestTemplate() : restTemplate).exchange(workspaceLocalUrl, HttpMethod.GET, null, String.class);

           // Workspace is checked first; a non-200 answer returns 500 at once and leaves accounts
           // unknown.
           if (response.getStatusCode() != HttpStatus.OK)  {
           
        	   PortalLoggerUtil.log("", "getHealthCheckConsolidated: Workspace health check failed. GET " + workspaceLocalUrl + " returned " + response.getStatusCode(), logger, Level.ERROR, httpSession);
        	   jsonObject.put(WORKSPACE_KEY, STATUS_FAILED);
               
               return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
           
           } else {
        	   jsonObject.put(WORKSPACE_KEY, STATUS_PASSED);
           }

           // Get the Accounts health check
           String accountsLocalUrl = baseUrl + "/accounts/health_check";
           accountsLocalUrl = (isAccountsCustomHealthCheck) ? accountsHealthCheckUrl : accountsLocalUrl;

           PortalLoggerUtil.log("", "getHealthCheckConsolidated: Accounts health check. GET " + accountsLocalUrl, logger, Level.INFO, httpSession);
           
           // Same choice as for workspace: a URL from a property gets a fresh template, while a
           // local URL gets the template that may have been switched to the shared HTTPS factory.
           response = (isAccountsCustomHealthCheck ? new RestTemplate() : restTemplate).exchange(accountsLocalUrl, HttpMethod.GET, null, String.class);

           if (response.getStatusCode() != HttpStatus.OK)  {
           
        	   PortalLoggerUtil.log("", "getHealthCheckConsolidated: Accounts health check failed. GET " + accountsLocalUrl + " returned " + response.getStatusCode(), logger, Level.ERROR, httpSession);
        	   jsonObject.put(ACCOUNTS_KEY, STATUS_FAILED);
               
               return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
           
           } else {
        	   jsonObject.put(ACCOUNTS_KEY, STATUS_PASSED);
           }
           
           // Reached only when both probes answered 200.
           return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.OK);

       } catch(ResourceAccessException exception)  {
    	   
           PortalLoggerUtil.log("", "getHealthCheckConsolidated: Failed to do a consolidated health check. " + jsonObject.toString(), logger, Level.ERROR, httpSession, exception);

    	   // After an I/O failure such as a refused connection, the status is 500 only if a custom
    	   // workspace URL was set and workspace is still unknown, or if a custom accounts URL was
    	   // set, whichever step failed. Example: with neither property set and the workspace
    	   // refusing connections, the body shows workspace unknown and the status is 200.
    	   Boolean failHealthCheck = (isWorkSpaceCustomHealthCheck && jsonObject.getString(WORKSPACE_KEY).equals(STATUS_UNKNOWN));
           failHealthCheck = (failHealthCheck || isAccountsCustomHealthCheck);
           
    	   HttpStatus responseStatus = (failHealthCheck) ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK;
    	   return new ResponseEntity<String>(jsonObject.toString(), responseStatus);
           
       } catch(Exception exception)  {
    	   
           // Other failures, including error statuses thrown by exchange, always give 500 with the
           // statuses gathered so far.
           PortalLoggerUtil.log("", "getHealthCheckConsolidated: Failed to do a consolidated health check. " + jsonObject.toString(), logger, Level.ERROR, httpSession, exception);

           return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
       }
   }
   
   /**
    * Looks up the version in order: the session attribute, then config.properties on the class
    * path, then the second dash-separated part of the manifest's Kony-Version attribute (a-b-c
    * yields b). Each step writes the static cache, so a value found in one session becomes the
    * version for every later request. Any failure, such as a missing resource or a value without a
    * dash, is logged, and the cache's last value is returned.
    */
   private String getMobileFabricVersion(HttpServletRequest request)  {
	   if (StringUtils.isEmpty(mobileFabricVersion)) {
		   HttpSession httpSession = request.getSession();
		   InputStream propertyFileStream = null, manifestFileStream = null;
		   
		   try {
			   
			   mobileFabricVersion = (String) httpSession.getAttribute("mobilefabricVersion");
			   if (!StringUtils.isBlank(mobileFabricVersion)) {
				   return mobileFabricVersion;
			   }
			   
			   Properties prop = new Properties();
			   propertyFileStream = getClass().getClassLoader().getResourceAsStream("config.properties");
			   prop.load(propertyFileStream);
			   
			   mobileFabricVersion = prop.getProperty("mobilefabricVersion");
			   if (!StringUtils.isBlank(mobileFabricVersion)) {
				   return mobileFabricVersion;
			   }
			   
			   // Fall back to the version in the manifest
			   manifestFileStream = request.getServletContext().getResourceAsStream("/META-INF/MANIFEST.MF");
			   // The manifest is loaded into the same Properties object, so its entries are added
			   // to those from config.properties.
			   prop.load(manifestFileStream);
			   
			   mobileFabricVersion = prop.getProperty("Kony-Version").split("-")[1];
			   
		   } catch(Exception exception)  {
			   PortalLoggerUtil.log("", "getMobileFabricVersion: Failed to get the mobile fabric version", logger, Level.ERROR, httpSession, exception);
		   } finally {
			   // Both streams are closed here whichever step returned or failed; a stream that was
			   // never opened is still null.
			   IOUtils.closeQuietly(propertyFileStream);
			   IOUtils.closeQuietly(manifestFileStream);
		   }
	   }
	   
	   return mobileFabricVersion;
   }
   
   /**
    * Builds the shared factory on the first call only, and synchronization keeps concurrent first
    * calls from building two. The scheme and port of that first call are the ones registered.
    * Later calls get the same factory whatever they pass, so a later call for port 9443 still uses
    * the registration made for 8443.
    */
   static synchronized HttpComponentsClientHttpRequestFactory getRequestFactory(String urlScheme, int port) throws NoSuchAlgorithmException, KeyManagementException {
	   
	   if (requestFactory == null) {
		   logger.info("getRequestFactory: Creating request factory; Scheme - " + urlScheme + ", Port - " + port);

		   TrustManager[] trustManagers = { new X509TrustManager() {
	    	    public X509Certificate[] getAcceptedIssuers() {
	    	        return null;
	    	    }
	    	    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}
	    	    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}
		   } };
	
		   SSLContext sslContext = SSLContext.getInstance("SSL");
		   sslContext.init(null, trustManagers, new SecureRandom());
	
		   SSLSocketFactory sslFactory = new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		   Scheme scheme = new Scheme(urlScheme, port, sslFactory);
	
		   requestFactory = new HttpComponentsClientHttpRequestFactory();
		   // Registering the scheme under the given name and port makes this client use the SSL
		   // socket factory above for URLs with that scheme and port.
		   requestFactory.getHttpClient().getConnectionManager().getSchemeRegistry().register(scheme);

		   logger.info("getRequestFactory: Created request factory");
	   }
	   
	   return requestFactory;
   }
   
   private static void alterRequestFactory(String urlScheme, int port, RestTemplate restTemplate) throws NoSuchAlgorithmException, KeyManagementException {
	   // The comparison ignores case, so HTTPS also qualifies; for any other scheme the template
	   // keeps its default factory.
	   if (urlScheme.toLowerCase().equals("https")) {
		   logger.info("alterRequestFactory: Updating request factory; Scheme - " + urlScheme + ", Port - " + port);
		   HttpComponentsClientHttpRequestFactory factory = getRequestFactory(urlScheme, port);

		   restTemplate.setRequestFactory(factory);
	   }
   }
}

/*
 * Extends Spring's RestTemplate and wraps each exchange and getForObject overload with log lines.
 * Each line carries the tenantcontext taken from the current request's session. The exchange
 * overrides log a sent line, delegate to the superclass, and then log a received line with the
 * HTTP status code. The getForObject overrides log the sent line both before and after the call.
 * An extra exchange with a leading boolean chooses between Spring's normal template expansion and
 * a literal, non-encoding expansion into a URI.
 */
package com.wellato.mbaas.portal.wsclient;

import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.util.CustomLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring Rest template wrapper to facilitate rest service calls. This class logs the sent requests and received responses.
 * 
 */
@Service("restTemplateWrapper")
public class RestTemplateWrapper extends RestTemplate {

	/**
	 * One per wrapper instance; it only formats the messages passed to logger.
	 */
	CustomLogger customLogger = new CustomLogger();
	
	/**
	 * Uses RestTemplate's default request factory.
	 */
	public RestTemplateWrapper() {
		
	}
	
	/**
	 * The given factory decides which HTTP client performs the requests.
	 */
	public RestTemplateWrapper(ClientHttpRequestFactory requestFactory) {
		super(requestFactory);
	}

    /** The logger. */
    private static Logger logger = Logger.getLogger(RestTemplateWrapper.class);
    /**
     * Every logging call reads the session through this field, so these methods work only while a
     * servlet request is bound to the calling thread.
     */
    @Autowired
    private HttpServletRequest request;

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#exchange(java.lang.String, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, java.lang.Class, java.util.Map)
     */
    @Override
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
            Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        // getSession() creates a session if none exists. The cast fails if tenantcontext holds
        // another type.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url));
        // If this call throws, the received line is skipped and the exception propagates
        // unchanged.
        ResponseEntity<T> response = super.exchange(url, method, requestEntity, responseType, uriVariables);
        // The status code is read from the returned entity, so only calls that return get a
        // received line.
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url, response.getStatusCode().value()));
        return response;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#exchange(java.lang.String, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, org.springframework.core.ParameterizedTypeReference, java.util.Map)
     */
    @Override
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
            ParameterizedTypeReference<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        // Same log, delegate, log sequence as the Map-variable Class overload, here for generic
        // response types.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url));
        ResponseEntity<T> response = super.exchange(url, method, requestEntity, responseType, uriVariables);
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url, response.getStatusCode().value()));
        return response;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#exchange(java.net.URI, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, java.lang.Class)
     */
    @Override
    public <T> ResponseEntity<T> exchange(URI url, HttpMethod method, HttpEntity<?> requestEntity,
            Class<T> responseType) throws RestClientException {
        // The URI is logged in its final form, because no template expansion happens in this
        // overload.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url.toString()));
        ResponseEntity<T> response = super.exchange(url, method, requestEntity, responseType);
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url.toString(), response.getStatusCode().value()));
        return response;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#exchange(java.lang.String, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, java.lang.Class, java.lang.Object)
     */
    @Override
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
            Class<T> responseType, Object... uriVariables) throws RestClientException {
        // The boolean exchange reaches this overload when encodeUrl is true, so that path also
        // logs here.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url));
        // Spring expands and encodes the template variables here, before the request is sent.
        ResponseEntity<T> response = super.exchange(url, method, requestEntity, responseType, uriVariables);
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url, response.getStatusCode().value()));
        return response;
    }

    /**
     * Convenience exchange wrapper with support for uri encoding. Since there is no exchange with uri template variables and
     * a uri object, we cannot expand a string uri with template variables into a uri object and expect the variables to be
     * encoded. Hence there is a encodeUrl param added to determine the encoding scheme.
     * 
     * @param encodeUrl
     * 
     */
    public <T> ResponseEntity<T> exchange(boolean encodeUrl, String url, HttpMethod method,
            HttpEntity<?> requestEntity, Class<T> responseType, Object... uriVariables) throws RestClientException {

        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url));
        ResponseEntity<T> response = null;
        UriComponents expandedComponents = null;
        try {
            if (encodeUrl) {
                // Routes through this class's varargs override, which applies Spring's normal
                // encoding.
                response = exchange(url, method, requestEntity, responseType, uriVariables);
                return response;
            }
            // build the uri object from the string uri, with no encoding
            UriComponents uriComponents = UriComponentsBuilder.fromUriString(url).build();
            // expand the uri components with uri variables, without encoding
            expandedComponents = uriComponents.expand(uriVariables);
            URI uri = null;
            uri = new URI(expandedComponents.toUriString());
            // Calls the superclass directly, so this class's URI override adds no log lines on
            // this path.
            response = super.exchange(uri, method, requestEntity, responseType);
        } catch (URISyntaxException e) {
            // expandedComponents is set by now, because only the URI constructor after the
            // expansion throws URISyntaxException.
            throw new RestClientException("Error parsing the uri:" + expandedComponents.toUriString(), e);
        }
        // The received line shows the unexpanded template string, not the URI that was actually
        // requested.
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url, response.getStatusCode().value()));
        return response;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#exchange(java.lang.String, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, org.springframework.core.ParameterizedTypeReference, java.lang.Object)
     */
    @Override
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
            ParameterizedTypeReference<T> responseType, Object... uriVariables) throws RestClientException {
        // Same log, delegate, log sequence for generic response types with positional template
        // variables.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url));
        ResponseEntity<T> response = super.exchange(url, method, requestEntity, responseType, uriVariables);
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url, response.getStatusCode().value()));
        return response;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#exchange(java.net.URI, org.springframework.http.HttpMethod, org.springframework.http.HttpEntity, org.springframework.core.ParameterizedTypeReference)
     */
    @Override
    public <T> ResponseEntity<T> exchange(URI url, HttpMethod method, HttpEntity<?> requestEntity,
            ParameterizedTypeReference<T> responseType) throws RestClientException {
        // Logs the URI as given, because this overload does no template expansion.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url.toString()));
        ResponseEntity<T> response = super.exchange(url, method, requestEntity, responseType);
        logger.info(customLogger.logReceivedResponse((TenantContext) request.getSession().getAttribute("tenantcontext"),
                method.name(), url.toString(), response.getStatusCode().value()));
        return response;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#getForObject(java.lang.String, java.lang.Class, java.util.Map)
     */
    @Override
    public <T> T getForObject(String url, Class<T> responseType, Map<String, ?> urlVariables) throws RestClientException {
        // Only the body is returned, so no status code is available to log.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "GET", url.toString()));
        T t = super.getForObject(url, responseType, urlVariables);
        // This repeats the sent-request line after the call, rather than logging a received line.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "GET", url.toString()));
        return t;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#getForObject(java.lang.String, java.lang.Class, java.lang.Object)
     */
    @Override
    public <T> T getForObject(String url, Class<T> responseType, Object... urlVariables) throws RestClientException {
        // Same before and after logging as the Map-variable getForObject.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "GET", url.toString()));
        T t = super.getForObject(url, responseType, urlVariables);
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "GET", url.toString()));
        return t;
    }

    /* (non-Javadoc)
     * @see org.springframework.web.client.RestTemplate#getForObject(java.net.URI, java.lang.Class)
     */
    @Override
    public <T> T getForObject(URI url, Class<T> responseType) throws RestClientException {
        // The URI is used as is, so the logged string matches the request target.
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "GET", url.toString()));
        T t = super.getForObject(url, responseType);
        logger.info(customLogger.logSentRequest((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "GET", url.toString()));
        return t;
    }
}

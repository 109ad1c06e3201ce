package com.wellato.mbaas.portal.wsclient;

import com.google.common.base.Preconditions;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Base class to facilitate rest services
 */
@Service("restService")
public class RestService {

    /** The logger. */
    protected static final Logger log = Logger.getLogger(RestService.class);
    /** The restTemplate wrapper. */
    protected final RestTemplateWrapper restTemplate;

    /**
     * Configures the rest service with a rest template
     * 
     * @param restTemplate
     */
    public RestService(RestTemplateWrapper restTemplate) {
        // Fails fast at construction so subclasses can call restTemplate without null checks.
        Preconditions.checkNotNull(restTemplate, "restTemplate cannot be null");
        this.restTemplate = restTemplate;
    }
}

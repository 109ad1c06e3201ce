/*
 * Marks responses for known static resource folders as cacheable for one hour and all other
 * responses as non-cacheable, then passes the request on. The choice rests only on the request
 * path prefix that follows the context path.
 */
package com.wellato.mbaas.portal.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This filter sets response headers so that cacheable resources in console are
 * cached in browsers for a set period of time.
 *
 */
public class AssetCacheFilter extends GenericFilterBean {

	// default value is one hour
	private static long expirySeconds = 3600;

	/**
	 * Computed once when the class loads, as 3600 × 1000 = 3,600,000 ms; MAX_AGE below is likewise
	 * fixed at max-age=3600.
	 */
	private static long expiryMilliseconds = expirySeconds * 1000;

	protected static final String DISABLE_CACHING = "no-cache, no-store, must-revalidate";

	protected static final String MAX_AGE = "max-age=" + expirySeconds;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String requestURI = httpServletRequest.getRequestURI();
		String contextPath = httpServletRequest.getContextPath();
        // consider resource url as 'resources/xyz'
		String resourceUrl = StringUtils.stripStart(requestURI, contextPath);
		boolean enableCaching = false;
		if (resourceUrl.startsWith("resources/Angular/")
				|| resourceUrl.startsWith("resources/js/") || resourceUrl.startsWith("resources/css/")
				|| resourceUrl.startsWith("resources/images/") || resourceUrl.startsWith("resources/fontface/")
				|| resourceUrl.startsWith("resources/font-awesome/")) {
			enableCaching = true;
		}

		httpResponse.setHeader("Cache-Control", enableCaching ? MAX_AGE : DISABLE_CACHING);

		// An Expires value of 0 is the epoch, already in the past, so non-cacheable responses
		// count as expired at once.
		httpResponse.setDateHeader("Expires", enableCaching ? System.currentTimeMillis() + expiryMilliseconds : 0);
		filterChain.doFilter(request, response);
	}
}

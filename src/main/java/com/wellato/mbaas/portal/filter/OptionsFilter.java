/*
 * Answers HTTP OPTIONS requests to API URLs itself with status 200, a JSON content type and no
 * body, and lets every other request pass down the filter chain.
 */
package com.wellato.mbaas.portal.filter;

import com.wellato.mbaas.portal.helper.APIHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.filter.GenericFilterBean;

public class OptionsFilter extends GenericFilterBean {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		String requestUrl = httpServletRequest.getRequestURI();
		// Return if not API at all.
		if (!APIHelper.isAPI(requestUrl)) {
			filterChain.doFilter(request, response);
			return;
		}
		String httpMethod = httpServletRequest.getMethod();
		// The method check is case-sensitive; because the chain is not called for OPTIONS, no
		// later filter or controller sees these requests.
		if (httpMethod.equals("OPTIONS")) {
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			httpServletResponse.setContentType("application/json");
			httpServletResponse.setStatus(HttpStatus.OK.value());
		} else {
			filterChain.doFilter(request, response);
		}
	}

}

package com.wellato.mbaas.portal.filter;

import com.wellato.mbaas.portal.helper.APIHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Invalidates an authenticated session whose oauth cookie no longer matches the saved value. The
 * request still continues down the chain either way.
 */
public class CookieCheckFilter extends GenericFilterBean {

	private static final Logger logger = Logger.getLogger(CookieCheckFilter.class);

	public final void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		processRequest((HttpServletRequest) servletRequest);
		filterChain.doFilter(servletRequest, servletResponse);
	}

	public void processRequest(HttpServletRequest request) {
		String requestUrl = request.getRequestURI();
		if (APIHelper.isPublicAPI(requestUrl)) {
			return;
		}

		// getSession creates a new session if none exists. A new session has no claims_token, so
		// it returns below.
		HttpSession session = request.getSession();
		if (session.getAttribute("claims_token") == null) {
			// its not an authenticated session, no need to log out and redirect
			return;
		}

		// if user session is set and oauth cookie is not set or they are not equal, then reset
		// session; don't allow logged in session to stay
		if (!isValidOAuthCookie(request)) {
			logger.info("oauth cookie is not valid, invalidating session");
			session.invalidate();
		}
	}

	public boolean isValidOAuthCookie(HttpServletRequest request) {
		// The check is off unless the COOKIE_CHECK_ENABLED system property is "true". While it is
		// off, every session counts as valid.
		boolean isCookieCheckEnabled = Boolean.getBoolean("COOKIE_CHECK_ENABLED");
		if(!isCookieCheckEnabled){
			return true;
		}
		Cookie [] cookies=request.getCookies();
		if(cookies==null){
			return false;
		}
		HttpSession session=request.getSession();
		// Only the first cookie named "oauth" decides the result. If there is no oauth cookie, the
		// method returns false.
		for(Cookie cookie: cookies){
			if("oauth".equals(cookie.getName())){
				String savedCookieVal = (String)session.getAttribute("oauth_cookie_saved");
				String currentCookieVal = cookie.getValue();
				if(savedCookieVal!=null && currentCookieVal!=null){
					return savedCookieVal.equals(currentCookieVal);
				} else {
					// saved or current cookie value is missing
					return false;
				}
			}
		}
		return false;
	}

}

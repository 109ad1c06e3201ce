/*
 * Provides small HTTP helpers: joining a base URL and a path with exactly one separator, and
 * reading or sending the per-request id held in the log4j nested diagnostic context of the current
 * thread.
 */
package com.wellato.mbaas.portal.util;

import com.wellato.mbaas.portal.helper.APIHelper;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

public final class HttpUtil {

	public static String joinUrl(String urlBase, String urlPortion) {
		final String SLASH = APIHelper.SLASH;
		final String format = "%s" + SLASH + "%s";
		// Every separator character is stripped from the end of the base and the start of the
		// portion, so "a//" and "//b" join as "a", one separator, "b".
		urlBase = StringUtils.stripEnd(urlBase, SLASH);
		urlPortion = StringUtils.stripStart(urlPortion, SLASH);
		String url = String.format(format, urlBase, urlPortion);
		return url;
	}
	
	public static String getRequestId() {
		return NDC.get();
	}
	
	public static void addRequestIdHeader(ServletResponse httpResponse) {
		// Throws ClassCastException when the response is not an HttpServletResponse.
		HttpServletResponse httpServletResp = (HttpServletResponse)httpResponse;
		httpServletResp.addHeader(ServiceConstants.X_Kony_RequestId, HttpUtil.getRequestId());
	}
}

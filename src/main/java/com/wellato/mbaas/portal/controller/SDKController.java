/*
 * Answers GET /sdks with download links for six SDK platforms, each formed by appending a
 * configured path to one base URL. In a cloud setup the base is derived from the session's auth
 * service URL. On-premise, or when that session attribute is missing, the default base is used.
 */
package com.wellato.mbaas.portal.controller;

import com.wellato.mbaas.portal.entity.Link;
import com.wellato.mbaas.portal.entity.SDKLinks;
import com.wellato.mbaas.portal.entity.SDKReponse;
import com.wellato.mbaas.portal.filter.RequestFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Web Service end to get SDKS .
 * 
 */
@Controller
@RequestMapping("/sdks")
public class SDKController {
	
	/**
	 * These paths are concatenated directly to a base URL that has no trailing slash, so any
	 * separator must be part of the configured value.
	 */
	@Value("${rest.sdk.android.url.path}")
	private String ANDROID_SDK;
	@Value("${rest.sdk.ios.url.path}")
	private String IOS_SDK;
	@Value("${rest.sdk.js.url.path}")
	private String JS_SDK;
	@Value("${rest.sdk.konystudio.url.path}")
	private String KONYSTUDIO_SDK;
	@Value("${rest.sdk.phonegap.url.path}")
	private String PHONEGAP_SDK;
	@Value("${rest.sdk.windows.url.path}")
	private String WINDOWS_SDK;

	/**
	 * Request and session are injected into a singleton controller; Spring resolves them to the
	 * current request's objects at call time.
	 */
	@Autowired
	private HttpServletRequest request;

	@Autowired
	private HttpSession httpSession;

	@RequestMapping(method = RequestMethod.GET, headers="Accept=application/json")
	public @ResponseBody ResponseEntity<SDKReponse> getSDKs() {
		
		// Default download base, derived from the auth service url in cloud setups.

		String urlBase = "http://download.vendor.example";

		if (!RequestFilter.isOnPremiseSetup()) {
		
			// This value is only present once something has stored it in the session; if it is
			// null, the default base is kept.
			String authBaseUrl = (String) httpSession.getAttribute("authService_url");

			if (authBaseUrl != null) {
				urlBase = authBaseUrl.substring(authBaseUrl.indexOf(".auth.") + ".auth.".length());
				urlBase = "http://download." + urlBase;
				// String.replace changes every occurrence, not only the first.
				urlBase = urlBase.replace("vendorcloud", "vendor");
			}
		}
		
		SDKLinks links = getLinks(urlBase, ANDROID_SDK, IOS_SDK, JS_SDK, PHONEGAP_SDK, KONYSTUDIO_SDK, WINDOWS_SDK);

		SDKReponse response = new SDKReponse();
		response.set_links(links);
		
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		return new ResponseEntity(response, responseHeaders, HttpStatus.OK);
	}

	/**
	 * The suffixes are matched by position, so the argument order at the call site must follow
	 * this signature (phonegap before konystudio); swapping two would silently cross the links.
	 */
	private SDKLinks getLinks(String urlBase, String androidSuffix, String iosSuffix, String jsSuffix,
			String phonegapSuffix, String konyStudioSuffix, String windowsSuffix) {
		SDKLinks links = new SDKLinks();
		links.setAndroid(new Link(urlBase  + androidSuffix));
		links.setIos(new Link(urlBase + iosSuffix));
		links.setJs(new Link(urlBase + jsSuffix));
		links.setKonystudio(new Link(urlBase + konyStudioSuffix));
		links.setPhonegap(new Link(urlBase + phonegapSuffix));
		links.setWindows(new Link(urlBase + windowsSuffix));

		return links;
	}
}

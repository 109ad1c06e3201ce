package com.wellato.test.helper;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * An app's service document, as its appconfig URL returns it: "services_meta" maps each service
 * name to its type and runtime URLs.
 */
public class ServiceDoc {

	/**
	 * The snake_case name matches the JSON key, since Gson maps fields by name.
	 */
	private Map<String, ServiceMeta> services_meta;

	public static ServiceDoc getSvcDocObj(String svcDoc) {
		return new Gson().fromJson(svcDoc, ServiceDoc.class);
	}

	/**
	 * Null when the document names no such service.
	 */
	public ServiceMeta getServiceMeta(String serviceName) {
		return services_meta == null ? null : services_meta.get(serviceName);
	}

	public static class ServiceMeta {

		/**
		 * Gson fills url and metadata_url from the same-named JSON keys; absent keys stay null.
		 */
		private String url;

		private String metadata_url;

		/**
		 * The object service's runtime URLs under the keys "url" and "metadata_url".
		 */
		public Map<String, String> getObjectSvcs() {
			// A new map on each call; changing it does not change this object.
			Map<String, String> urls = new HashMap<String, String>();
			urls.put("url", url);
			urls.put("metadata_url", metadata_url);
			return urls;
		}
	}
}

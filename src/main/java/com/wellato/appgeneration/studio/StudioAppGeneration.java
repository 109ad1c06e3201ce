package com.wellato.appgeneration.studio;

import com.wellato.appgeneration.exception.AppGenerationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Generates an app project from the object service definitions zip the console hands it. The zip
 * holds "Metadata/objectSvcMeta.js", an assignment of {"objectsvc_meta": {service: {object:
 * metadata}}}, beside the definitions. The generated zip keeps every entry it is given, adds one
 * model per object as "models/{service}/{object}.json" and, unless only models are asked for,
 * "appconfig.json" with the app key, secret, identity service URL and service document.
 */
public class StudioAppGeneration {

	public static final String METADATA_ENTRY = "Metadata/objectSvcMeta.js";

	public static final String APP_CONFIG_ENTRY = "appconfig.json";

	/**
	 * Config keys, as the console passes them.
	 */
	public static final String APP_KEY = "AppKey";
	public static final String APP_SECRET = "AppSecret";
	public static final String IDENTITY_SERVICE_URL = "IdentityServiceURL";
	public static final String ONLY_MODELS = "GenereteOnlyModels";
	public static final String SERVICE_DOC = "serviceDoc";

	public byte[] generateApp(byte[] serviceDefZip, HashMap<String, String> appConfig) throws AppGenerationException {
		try {
			// Keeps entries in the input's order, with generated entries after them. A later put
			// under a name already present replaces the bytes but keeps the first position. So a
			// repeated name in the input keeps only its last copy, and a generated model or
			// appconfig.json replaces an input entry of the same name.
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(serviceDefZip));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Reads only to the end of the current entry.
				entries.put(entry.getName(), IOUtils.toByteArray(zis));
			}
			zis.close();
			// Matched exactly and case-sensitively against the full entry name.
			byte[] metadata = entries.get(METADATA_ENTRY);
			if (metadata == null) {
				throw new AppGenerationException("The service definitions hold no " + METADATA_ENTRY);
			}
			// The entry is a script assignment: the metadata is the JSON after the first "=".
			String script = new String(metadata, "UTF-8");
			// With no "=", indexOf gives -1, so the whole text is parsed. For "var m = {...}", "
			// {...}" is parsed. A missing "objectsvc_meta", or a value that is not an object,
			// throws JSONException, which is wrapped below.
			JSONObject objectSvcMeta = new JSONObject(script.substring(script.indexOf('=') + 1))
					.getJSONObject("objectsvc_meta");
			for (String service : objectSvcMeta.keySet()) {
				JSONObject objects = objectSvcMeta.getJSONObject(service);
				for (String object : objects.keySet()) {
					JSONObject model = new JSONObject().put("serviceName", service).put("objectName", object)
							.put("metadata", objects.getJSONObject(object));
					// For example, service "crm" and object "Account" give
					// "models/crm/Account.json", written with a two-space indent.
					entries.put("models/" + service + "/" + object + ".json", model.toString(2).getBytes("UTF-8"));
				}
			}
			// parseBoolean is true only for "true" in any case. A missing flag or any other value
			// generates appconfig.json.
			if (!Boolean.parseBoolean(appConfig.get(ONLY_MODELS))) {
				JSONObject config = new JSONObject().put("appKey", required(appConfig, APP_KEY))
						.put("appSecret", required(appConfig, APP_SECRET))
						.put("serviceUrl", required(appConfig, IDENTITY_SERVICE_URL));
				// When present, the value must be a JSON object's text; any other value throws
				// JSONException, which is wrapped below.
				if (appConfig.get(SERVICE_DOC) != null) {
					config.put("serviceDoc", new JSONObject(appConfig.get(SERVICE_DOC)));
				}
				entries.put(APP_CONFIG_ENTRY, config.toString(2).getBytes("UTF-8"));
			}
			ByteArrayOutputStream appZip = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(appZip);
			// Written in the map's order, so input entries come first and generated ones follow.
			for (Map.Entry<String, byte[]> appEntry : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(appEntry.getKey()));
				zos.write(appEntry.getValue());
				zos.closeEntry();
			}
			zos.close();
			return appZip.toByteArray();
		} catch (AppGenerationException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an unreadable zip, bad JSON or an unsupported encoding,
			// becomes an AppGenerationException that keeps the cause.
			throw new AppGenerationException("Failed to generate the app: " + e.getMessage(), e);
		}
	}

	/**
	 * Rejects only a missing value (null). An empty string is accepted and written as is.
	 */
	private static String required(Map<String, String> appConfig, String key) throws AppGenerationException {
		String value = appConfig.get(key);
		if (value == null) {
			throw new AppGenerationException("The app config holds no " + key);
		}
		return value;
	}
}

package com.wellato.appimport.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * An exported app zip, as the workspace service's app export writes it and its import reads it:
 * "app.json" at the root holds the app's workspace document, whose "name" is the app name.
 */
public class AppImportZip {

	public static final String APP_ENTRY = "app.json";

	/**
	 * Never closed here. The caller that opened the ZipFile closes it.
	 */
	private final ZipFile appZip;

	public AppImportZip(ZipFile appZip) {
		this.appZip = appZip;
	}

	/**
	 * Throws IOException when app.json is absent. A missing "name" throws org.json's
	 * JSONException, which is unchecked.
	 */
	public String getAppName() throws IOException {
		ZipEntry entry = appZip.getEntry(APP_ENTRY);
		if (entry == null) {
			throw new IOException("The zip is not an exported app: it holds no " + APP_ENTRY);
		}
		InputStream in = appZip.getInputStream(entry);
		try {
			return new JSONObject(IOUtils.toString(in, "UTF-8")).getString("name");
		} finally {
			// Runs even when parsing fails, so the entry stream is always closed.
			in.close();
		}
	}
}

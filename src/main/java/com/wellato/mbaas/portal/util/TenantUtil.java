package com.wellato.mbaas.portal.util;

import java.net.URI;
import java.net.URISyntaxException;

public class TenantUtil {

	public String getTenantId(String url) throws URISyntaxException {
		String tenantId = null;
		URI uri = new URI(url);
		tenantId = uri.getHost();
		// A host with no dot is returned whole. A URL with no host makes getHost return null, and
		// this call then throws NullPointerException.
		int index = tenantId.indexOf(".");
		if(index != -1){
			tenantId = tenantId.substring(0,index);
		}
		return tenantId;
	}
}

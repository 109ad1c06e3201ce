/*
 * Wraps an SDKLinks value under _links, null until set_links runs.
 */
package com.wellato.mbaas.portal.entity;

public class SDKReponse {

	private SDKLinks _links;

	public SDKLinks get_links() {
		return _links;
	}

	public void set_links(SDKLinks _links) {
		this._links = _links;
	}
}

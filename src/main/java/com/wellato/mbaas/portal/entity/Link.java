package com.wellato.mbaas.portal.entity;

/**
 * A hypermedia link, serialised as {"href": ...}.
 */
public class Link {

	private String href;

	/**
	 * The no-argument constructor lets a JSON reader create the link and then set href.
	 */
	public Link() {
	}

	public Link(String href) {
		this.href = href;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}

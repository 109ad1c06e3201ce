/*
 * Groups one download Link per client platform, with a separate field for each target and no field
 * depending on another; every field starts null, so a getter returns null for any platform whose
 * link was never set.
 */
package com.wellato.mbaas.portal.entity;

public class SDKLinks {

	private Link ios;
	private Link android;
	private Link phonegap;
	private Link js;
    
	private Link konystudio;
	private Link windows;

	public Link getIos() {
		return ios;
	}
	public void setIos(Link ios) {
		this.ios = ios;
	}
	public Link getAndroid() {
		return android;
	}
	public void setAndroid(Link android) {
		this.android = android;
	}
	public Link getPhonegap() {
		return phonegap;
	}
	public void setPhonegap(Link phonegap) {
		this.phonegap = phonegap;
	}
	public Link getJs() {
		return js;
	}
	public void setJs(Link js) {
		this.js = js;
	}
	public Link getKonystudio() {
		return konystudio;
	}
	public void setKonystudio(Link konystudio) {
		this.konystudio = konystudio;
	}
	public Link getWindows() {
		return windows;
	}
	public void setWindows(Link windows) {
		this.windows = windows;
	}
}

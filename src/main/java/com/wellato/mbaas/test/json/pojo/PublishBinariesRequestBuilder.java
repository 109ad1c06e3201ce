/*
 * Builds a PublishBinariesRequest by filling each of its five platform slots with a Version. The
 * constructor seeds every slot with an empty Version, and addPlatform or the add methods then
 * replace a slot with one carrying the given version string.
 */
package com.wellato.mbaas.test.json.pojo;

public class PublishBinariesRequestBuilder {
	/**
	 * Public, so callers can change the request directly as well as through the add methods.
	 */
	public PublishBinariesRequest binaries;
	
	public PublishBinariesRequestBuilder()
	{
		binaries = new PublishBinariesRequest();
		binaries.setIos_phone(new Version());
		binaries.setIos_tablet(new Version());
		binaries.setAndroid_phone(new Version());
		binaries.setAndroid_tablet(new Version());
		binaries.setWindows_phone(new Version());
	}
	
	/*
	 * Handled platform types from the Platform enum:
	 * android_phone, android_tablet, ios_phone, ios_tablet ,windows_phone
	 */
	
	public void addPlatform(Platform platform, String version) {
		
		// Only five constants are handled: windows_tablet, web_phone and web_tablet reach default
		// and change nothing, and a null platform makes the switch throw NullPointerException.
		switch (platform) {
		
		
		case ios_phone:
			  this.addiOSPhone(version);
			  break;
			  
		case ios_tablet:
			this.addiOSTablet(version);
			break;
			
		case android_phone:
			this.addAndroidPhone(version);
			break;
			
		case android_tablet:
			this.addAndroidTablet(version);
			break;
			
		case windows_phone:
			this.addWindowsPhone(version);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Each add replaces its slot, so calling it twice keeps only the last version.
	 */
	public void addiOSPhone(String version){
	
		binaries.setIos_phone(new Version(version));
	}
	
	public void addiOSTablet(String version){
		
		binaries.setIos_tablet(new Version(version));
	}
	
	public void addAndroidPhone(String version){
		
		binaries.setAndroid_phone(new Version(version));
	}
	
	public void addAndroidTablet(String version){
		
		binaries.setAndroid_tablet(new Version(version));
	}
	
	public void addWindowsPhone(String version){
		
		binaries.setWindows_phone(new Version(version));
	}
	
	/**
	 * Returns the held instance rather than a copy, so later add calls also change a request that
	 * was already built.
	 */
	public PublishBinariesRequest build() {
		return binaries;
	}
}

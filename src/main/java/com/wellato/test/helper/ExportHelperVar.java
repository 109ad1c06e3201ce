package com.wellato.test.helper;

/**
 * What an exported app is expected to hold, one flag per kind of artifact. Tests set the flags
 * they need; AppExportImportUtils.resetAllHelpers clears them all.
 */
public class ExportHelperVar {
	/**
	 * Static and shared: a flag set by one test stays set for later tests until resetAllHelpers
	 * runs; false means not expected.
	 */
	public static boolean hasIcon;
	public static boolean hasMsgIphoneProd;
	public static boolean hasMsgIphoneDev;
	public static boolean hasMsgIpadProd;
	public static boolean hasMsgIpadDev;
	public static boolean hasAndroidKey;
	public static boolean hasBB;
	public static boolean hasDepJar;
	public static boolean hasMsg;
	public static boolean hasIdentity;
	public static boolean hasIntegration;
	public static boolean hasOrchestration;
	public static boolean hasSync;
	public static boolean hasObjectSvcs;
	public static boolean hasJcJar;
	public static boolean hasJar;
	public static boolean hasClientAssets;
	public static boolean hasAndroidPhone;
	public static boolean hasAndroidTab;
	public static boolean hasIOSPhone;
	public static boolean hasIOSTab;
	public static boolean hasWindowsPhone;
	public static boolean hasWebPhone;
}

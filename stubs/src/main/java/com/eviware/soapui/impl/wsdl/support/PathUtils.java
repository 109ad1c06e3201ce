/*
 * Stand-in for SoapUI's PathUtils (com.eviware.soapui), which no registry serves: only the member
 * the designer's WSDL loader calls.
 */
package com.eviware.soapui.impl.wsdl.support;

public class PathUtils {

    /** True for an http or https URL, ignoring case. */
    public static boolean isHttpPath(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}

/*
 * Stand-in for the middleware runtime's proxy settings (com.konylabs.middleware), which no registry
 * serves: the proxy the HTTP connectors use unless an operation ignores it.
 */
package com.konylabs.middleware.connectors;

public class ProxyUtil {

    public static String PROXY_HOST;
    public static String PROXY_PORT;
    public static String PROXY_USERID;
    public static String PROXY_PWD;
    public static String PROXY_NTLM_DOMAIN_VALUE;
    /** "NTLM" or "Basic". */
    public static String PROXY_AUTHENTICATION_MODE_VALUE;
}

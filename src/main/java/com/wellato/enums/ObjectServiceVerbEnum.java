package com.wellato.enums;

import com.wellato.designer.test.util.TestException;

/**
 * This Enum lists the HTTP Verbs used by the Object Service.
 *
 */
public enum ObjectServiceVerbEnum {
    get, post, put, delete, partialupdate, custom, create, update, patch;

    /**
     * Returns the matching Enum for the given parameter
     * 
     * @param httpMethodAsString
     *            String to be matched
     * @return httpMethod value
     * @throws TestException
     *             exception
     */
    public static ObjectServiceVerbEnum fromString(final String httpMethodAsString) throws TestException {
        if (httpMethodAsString != null) {
            for (final ObjectServiceVerbEnum method : ObjectServiceVerbEnum.values()) {
                // Matching ignores case, so "GET" and "Get" both resolve to get.
                if (method.name().equalsIgnoreCase(httpMethodAsString)) {
                    return method;
                }
            }
        }
        // Reached for null and for any unmatched text; the message then shows the literal "null"
        // for a null argument.
        throw new TestException("No enum found for the string:" + httpMethodAsString);
    }
}

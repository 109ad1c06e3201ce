/*
 * Enum with three constants named none, basic and ntlm.
 */
package com.wellato.mbaas.designer.formom;

public  enum HttpAuthenticationType {
	none, basic, ntlm;
}

/*
 * Time zone holder whose defaults are offset 330 and dst 0.
 */
package com.wellato.mbaas.test.util;

class UserTimeZoneJSON {
	int offset = 330;
	int dst = 0;
}

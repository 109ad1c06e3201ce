package com.wellato.sd.entity;

/**
 * OData query options an operation offers as template params.
 */
public enum ODataOptions {
	/**
	 * The names match the OData system query options, with the $ kept.
	 */
	$filter, $top, $skip, $orderby
}

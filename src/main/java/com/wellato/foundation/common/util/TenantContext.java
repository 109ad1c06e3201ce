package com.wellato.foundation.common.util;

/**
 * The tenant a data provider call is made for; the designer's calls pass none.
 */
public class TenantContext {
}

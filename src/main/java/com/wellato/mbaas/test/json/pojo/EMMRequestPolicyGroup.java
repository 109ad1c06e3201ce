/*
 * Declares a class with no fields or methods, so instances hold no data.
 */
package com.wellato.mbaas.test.json.pojo;

public class EMMRequestPolicyGroup {
}

package com.wellato.mbaas.test.json.pojo;

/**
 * An app in the management service's app list; only the type is used here.
 */
public class EMMApp {
}

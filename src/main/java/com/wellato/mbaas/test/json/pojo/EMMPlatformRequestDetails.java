package com.wellato.mbaas.test.json.pojo;

/**
 * Platform details of an app platform entry; only the type is used here.
 */
public class EMMPlatformRequestDetails {
}

package com.wellato.mbaas.test.json.pojo;

/**
 * A file object (icon, guidebook, screenshot, certificate) of a platform binary; empty until set.
 */
public class EMMConsoleRequestObject {
}

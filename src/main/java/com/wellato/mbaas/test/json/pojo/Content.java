package com.wellato.mbaas.test.json.pojo;

/**
 * The content link of a client binary; only the type is used here.
 */
public class Content {
}

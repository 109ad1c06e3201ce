package com.wellato.mbaas.test.json.pojo;

/**
 * The self link of a client binary; only the type is used here.
 */
public class ClientBinarySelf {
}

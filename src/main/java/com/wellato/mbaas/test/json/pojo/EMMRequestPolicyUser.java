package com.wellato.mbaas.test.json.pojo;

/**
 * A user of a platform binary's policy; only the type is used here.
 */
public class EMMRequestPolicyUser {
}

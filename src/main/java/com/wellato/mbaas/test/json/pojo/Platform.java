/*
 * Lists eight device targets, each pairing android, ios, windows or web with phone or tablet.
 */
package com.wellato.mbaas.test.json.pojo;

public enum Platform{
    android_phone,
    android_tablet,
    ios_phone,
    ios_tablet,
    windows_phone,
    windows_tablet,
    web_phone,
    web_tablet;
}

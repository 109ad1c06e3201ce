/*
 * Carries one Version for each of five targets in a publish request. windows_tablet, web_phone and
 * web_tablet from Platform have no slot. Each field is null until set, and the setters store the
 * given object without copying it.
 */
package com.wellato.mbaas.test.json.pojo;

public class PublishBinariesRequest {

    /**
     * Field names match the Platform constants, so the builder maps each handled constant to the
     * setter of the same name.
     */
    private Version ios_tablet;
    private Version android_tablet;
    private Version windows_phone;
    private Version ios_phone;
    private Version android_phone;

    public Version getIos_tablet() {
        return ios_tablet;
    }

    public void setIos_tablet(final Version ios_tablet) {
        this.ios_tablet = ios_tablet;
    }

    public Version getAndroid_tablet() {
        return android_tablet;
    }

    public void setAndroid_tablet(final Version android_tablet) {
        this.android_tablet = android_tablet;
    }

    public Version getWindows_phone() {
        return windows_phone;
    }

    public void setWindows_phone(final Version windows_phone) {
        this.windows_phone = windows_phone;
    }

    public Version getIos_phone() {
        return ios_phone;
    }

    public void setIos_phone(final Version ios_phone) {
        this.ios_phone = ios_phone;
    }

    public Version getAndroid_phone() {
        return android_phone;
    }

    public void setAndroid_phone(final Version android_phone) {
        this.android_phone = android_phone;
    }
}

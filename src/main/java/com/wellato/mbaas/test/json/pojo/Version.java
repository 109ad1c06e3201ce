package com.wellato.mbaas.test.json.pojo;

/**
 * The version of a client binary to publish, sent as {"version": ...}.
 */
public class Version {

    /**
     * Set only by the constructors. With no getter, only a serialiser that reads fields can see
     * it.
     */
    private String version;

    public Version() {
    }

    public Version(String version) {
        this.version = version;
    }
}

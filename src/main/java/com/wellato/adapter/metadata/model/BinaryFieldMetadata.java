package com.wellato.adapter.metadata.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A field that holds binary content, with the back end's attributes of that content (such as its
 * media type), by name.
 */
public class BinaryFieldMetadata extends FieldMetadata {

    private Map<String, String> binaryFieldAttributes = new HashMap<String, String>();

    /**
     * The live map. Attributes are added through it, since there is no setter.
     */
    public Map<String, String> getBinaryFieldAttributes() {
        return binaryFieldAttributes;
    }
}

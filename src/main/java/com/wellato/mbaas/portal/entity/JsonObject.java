/*
 * Keeps JSON properties that match no Java property: Jackson passes each one to addUnmappedEntry
 * while deserializing, and the getters, hidden from serialization, read them back.
 */
package com.wellato.mbaas.portal.entity;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public class JsonObject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Map that contains all unknown properties
     */
    Map<String, Object> unmapped = Maps.newHashMap();
 
    @JsonAnySetter
    public void addUnmappedEntry(String name, Object value) {
        // A repeated name overwrites its earlier value.
        unmapped.put(name, value);
    }
   
    @JsonIgnore
    public Object getUnmappedEntry(String name) {
        return unmapped.get(name);
    }
 
    @JsonIgnore
    public Map<String, Object> getUnmappedEntries() {
        // Returns the live map itself, so changes made by a caller alter this object.
        return unmapped;
    }
}

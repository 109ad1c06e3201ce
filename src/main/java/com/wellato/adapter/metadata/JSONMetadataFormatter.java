package com.wellato.adapter.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Formats metadata from its fields, each Metadata wrapped in an object keyed by its type name, so
 * that fromJSON gives back the classes that toJSON wrote. Adapters name their metadata classes.
 */
public class JSONMetadataFormatter implements MetadataFormatter {

    private final ObjectMapper mapper = new ObjectMapper();

    public JSONMetadataFormatter(Class<?>... metadataClasses) {
        // Getters and setters are turned off and every field is read whatever its access, so the
        // JSON is the fields alone.
        mapper.setVisibility(JsonMethod.ALL, Visibility.NONE);
        mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
        // Names in the JSON that the class has no field for are skipped instead of failing the
        // read.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Each subclass must be registered here, or its type name in the wrapper object cannot be
        // resolved when reading.
        mapper.registerSubtypes(metadataClasses);
    }

    @Override
    public String toJSON(Metadata metadata) throws DataAdapterException {
        try {
            return mapper.writeValueAsString(metadata);
        } catch (IOException e) {
            // Only the cause's message is kept, not the cause itself.
            throw new DataAdapterException("Failed to write metadata as JSON: " + e.getMessage());
        }
    }

    /** The metadata these adapters keep has no nested entities, so every depth writes all of it. */
    @Override
    public String toJSON(Metadata metadata, int depth, boolean summary) throws DataAdapterException {
        return toJSON(metadata);
    }

    @Override
    public Metadata fromJSON(String json) throws DataAdapterException {
        try {
            return mapper.readValue(json, Metadata.class);
        } catch (IOException e) {
            throw new DataAdapterException("Failed to read metadata from JSON: " + e.getMessage());
        }
    }
}

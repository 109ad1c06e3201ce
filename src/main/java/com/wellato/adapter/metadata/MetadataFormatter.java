package com.wellato.adapter.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;

/**
 * Writes metadata as JSON and reads it back as the same classes.
 */
public interface MetadataFormatter {

    String toJSON(Metadata metadata) throws DataAdapterException;

    /**
     * Depth and summary may limit how much is written. A formatter may ignore them.
     */
    String toJSON(Metadata metadata, int depth, boolean summary) throws DataAdapterException;

    Metadata fromJSON(String json) throws DataAdapterException;
}

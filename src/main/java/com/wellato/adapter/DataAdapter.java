package com.wellato.adapter;

import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.UserProfile;

import java.util.Map;

/**
 * A back end that the designer explores for metadata. Every call ends in exactly one call of the
 * handler's onSuccess or onError, with the context it was given.
 */
public interface DataAdapter {

    /**
     * An adapter may read its settings from the context of each call instead of from these
     * properties.
     */
    void initialize(ConnectionProperties connectionProperties, Context context, AsyncHandler<DataAdapter> handler)
            throws DataAdapterException;

    /**
     * The handler comes before the context here, unlike in initialize and login.
     */
    void testConnection(AsyncHandler<DataAdapter> handler, Context context) throws DataAdapterException;

    void login(Map<String, String> credentials, Context context, AsyncHandler<UserProfile> handler)
            throws DataAdapterException;

    /**
     * Gives the explorer for this adapter's back end.
     */
    MetadataExplorer getMetaDataExplorer();

    Entity createEntity(EntityMetadata entityMetadata);
}

package com.wellato.adapter.metadata;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;

import java.util.List;

/**
 * Walks an adapter's metadata tree: the top level, the children of one node, and the details of one
 * node. Criteria may be null.
 */
public interface MetadataExplorer {

    /**
     * Lists the top level of the tree. An adapter may ignore criteria.
     */
    void explore(Context context, Criteria criteria, AsyncHandler<List<Metadata>> handler) throws DataAdapterException;

    /**
     * Lists parent's children. An adapter may require parent to be one of its own metadata
     * classes.
     */
    void explore(Context context, Criteria criteria, Metadata parent, AsyncHandler<List<Metadata>> handler)
            throws DataAdapterException;

    /** Fills the given metadata with its details and hands it to onSuccess. */
    void fetchDetails(Context context, Metadata metadata, AsyncHandler<Metadata> handler) throws DataAdapterException;

    /**
     * Formats the metadata classes that this explorer hands out.
     */
    MetadataFormatter getMetadataFormatter();
}

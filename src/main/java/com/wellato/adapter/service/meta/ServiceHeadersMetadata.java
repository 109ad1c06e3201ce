package com.wellato.adapter.service.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP headers that a service takes.
 */
public class ServiceHeadersMetadata {

    /**
     * Starts empty and is never null. Headers are added through the getter's list.
     */
    private List<ServiceHeaderMetadata> serviceHeaders = new ArrayList<ServiceHeaderMetadata>();

    /** The live list of headers. */
    public List<ServiceHeaderMetadata> getServiceHeaders() {
        return serviceHeaders;
    }
}

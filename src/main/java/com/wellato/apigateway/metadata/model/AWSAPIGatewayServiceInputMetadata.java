package com.wellato.apigateway.metadata.model;

import com.wellato.adapter.service.meta.GenericMetadata;
import com.wellato.adapter.service.meta.ServiceHeadersMetadata;
import com.wellato.adapter.service.meta.ServiceInputMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * What a method takes: path and query parameters, the structures of its request body, and headers.
 */
public class AWSAPIGatewayServiceInputMetadata extends ServiceInputMetadata {

    /**
     * The live list, never null. There is no setter, so callers fill it in place and never replace
     * it.
     */
    private List<GenericMetadata> genericMetadata = new ArrayList<GenericMetadata>();
    private ServiceHeadersMetadata serviceInputHeaders = new ServiceHeadersMetadata();

    public List<GenericMetadata> getGenericMetadata() {
        return genericMetadata;
    }

    /**
     * Never null and never replaced. Headers are added to this object in place.
     */
    public ServiceHeadersMetadata getServiceInputHeaders() {
        return serviceInputHeaders;
    }
}

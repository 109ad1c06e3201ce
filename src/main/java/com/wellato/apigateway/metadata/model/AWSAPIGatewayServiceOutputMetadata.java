/*
 * Keeps the items of a successful response in a list that is created empty with each instance and
 * has no setter.
 */
package com.wellato.apigateway.metadata.model;

import com.wellato.adapter.service.meta.GenericMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * What a method's successful response gives: plain values and structures.
 */
public class AWSAPIGatewayServiceOutputMetadata extends ServiceOutputMetadata {

    private List<GenericMetadata> genericMetadata = new ArrayList<GenericMetadata>();

    /**
     * Returns the live list, so callers add items to it directly.
     */
    public List<GenericMetadata> getGenericMetadata() {
        return genericMetadata;
    }
}

/*
 * Holds a service's output parameters; the list starts empty and callers fill or clear it through
 * its getter.
 */
package com.wellato.adapter.service.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The output parameters of a back-end service.
 */
public class ServiceOutputMetadata {

    private List<ServiceParamMetadata> paramMetadataList = new ArrayList<ServiceParamMetadata>();

    public List<ServiceParamMetadata> getParamMetadataList() {
        return paramMetadataList;
    }
}

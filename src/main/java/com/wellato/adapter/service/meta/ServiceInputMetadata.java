/*
 * Holds a service's input parameters in a list that starts empty; callers fill it through the
 * getter's live list.
 */
package com.wellato.adapter.service.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The input parameters of a back-end service.
 */
public class ServiceInputMetadata {

    private List<ServiceParamMetadata> paramMetadataList = new ArrayList<ServiceParamMetadata>();

    public List<ServiceParamMetadata> getParamMetadataList() {
        return paramMetadataList;
    }
}

package com.wellato.foundation.common.dataprovider;

/**
 * Marks a class that reads and writes a back end's data and metadata for the designer.
 */
public interface DataProvider {
}

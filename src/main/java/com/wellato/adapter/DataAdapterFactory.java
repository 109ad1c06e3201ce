package com.wellato.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds data adapters by type name from the classes registered under that name.
 */
public class DataAdapterFactory {

    /**
     * The factory keys adapters by any string given at registration, which need not be one of
     * these names.
     */
    public enum DataAdapterType {
        KONY_DATABASE, KONY_MULE, KONY_AWSAPI_GATEWAY
    }

    private static final DataAdapterFactory INSTANCE = new DataAdapterFactory();

    /**
     * Concurrent, so registration and lookup may run on different threads without extra locking.
     */
    private final Map<String, Class<? extends DataAdapter>> adapterClasses =
            new ConcurrentHashMap<String, Class<? extends DataAdapter>>();

    public static DataAdapterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A second registration under the same type replaces the first. A null type or class throws
     * NullPointerException, as ConcurrentHashMap refuses nulls.
     */
    public void registerDataAdapter(String type, Class<? extends DataAdapter> adapterClass) {
        adapterClasses.put(type, adapterClass);
    }

    /** A new adapter of the class last registered under the type, made with its no-argument constructor. */
    public DataAdapter getDataAdapterInstance(String type) throws InstantiationException, IllegalAccessException {
        // A null type throws NullPointerException here rather than InstantiationException.
        Class<? extends DataAdapter> adapterClass = adapterClasses.get(type);
        if (adapterClass == null) {
            throw new InstantiationException("No data adapter registered for " + type);
        }
        // Every call gives a new adapter, never a shared one.
        return adapterClass.newInstance();
    }
}

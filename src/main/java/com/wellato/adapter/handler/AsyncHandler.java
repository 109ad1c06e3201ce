package com.wellato.adapter.handler;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;

/**
 * Receives the outcome of one adapter call.
 */
public interface AsyncHandler<T> {

    /**
     * An adapter calls this or onError once per call, never both.
     */
    void onSuccess(T result, Context context);

    void onError(DataAdapterException exception, Context context);
}

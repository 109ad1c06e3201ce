package com.wellato.foundation.common.util;

/**
 * Receives the result of an asynchronous data provider call; the designer's calls are synchronous and pass none.
 */
public interface AsyncHandler<T> {
}

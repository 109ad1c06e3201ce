package com.wellato.foundation.common.util;

/**
 * The context of an asynchronous data provider call; the designer's calls are synchronous and pass none.
 */
public class AsyncContext {
}

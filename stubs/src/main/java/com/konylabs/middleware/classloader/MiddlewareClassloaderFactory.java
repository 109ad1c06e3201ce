/*
 * Stand-in for the middleware runtime's class loader factory (com.konylabs.middleware), which no
 * registry serves: one class loader for the process.
 */
package com.konylabs.middleware.classloader;

public class MiddlewareClassloaderFactory {

    private static MiddlwareClassloader classLoader;

    public static synchronized MiddlwareClassloader getClassLoader() {
        if (classLoader == null) {
            classLoader = new MiddlwareClassloader(MiddlewareClassloaderFactory.class.getClassLoader());
        }
        return classLoader;
    }
}

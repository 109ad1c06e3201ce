/*
 * Stand-in for the middleware runtime's class loader (com.konylabs.middleware), which no registry
 * serves: the custom jars that Java operations run from.
 */
package com.konylabs.middleware.classloader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class MiddlwareClassloader extends URLClassLoader {

    public MiddlwareClassloader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /** Adds every jar of the folder that is not on the path yet; a folder not made yet holds none. */
    public synchronized void load(String jarDirPath) throws Exception {
        File[] jars = new File(jarDirPath).listFiles();
        if (jars == null && new File(jarDirPath).exists()) {
            throw new Exception("Not a folder: " + jarDirPath);
        }
        for (File jar : jars == null ? new File[0] : jars) {
            URL url = jar.toURI().toURL();
            if (jar.getName().endsWith(".jar") && !java.util.Arrays.asList(getURLs()).contains(url)) {
                addURL(url);
            }
        }
    }
}

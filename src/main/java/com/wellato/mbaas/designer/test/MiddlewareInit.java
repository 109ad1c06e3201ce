/*
 * Sets up the middleware environment and connectors lazily, once, and then hands out one shared
 * classloader. The synchronized getter stops concurrent first calls from initialising twice.
 */
package com.wellato.mbaas.designer.test;

import com.konylabs.middleware.classloader.MiddlewareClassloaderFactory;
import com.konylabs.middleware.classloader.MiddlwareClassloader;
import com.konylabs.middleware.connectors.ConnectorUtils;
import com.konylabs.middleware.environment.EnvironmentConfigBean;
import com.konylabs.middleware.environment.EnvironmentFactory;

public class MiddlewareInit {

	private static MiddlwareClassloader classLoader;

	public synchronized static MiddlwareClassloader getClassLoader() {

		if (classLoader == null) {

			// The environment and connectors are set up before the classloader is fetched.
			EnvironmentFactory.getEnvironmentInstance(new EnvironmentConfigBean() );
			ConnectorUtils.initialize();
			classLoader = MiddlewareClassloaderFactory.getClassLoader();

		}

		return classLoader;
	}

}

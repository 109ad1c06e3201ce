/*
 * At startup, loads a properties file named by the cloudPropertiesPath init parameter and
 * publishes its CONSUMER_KEY and CONSUMER_SECRET as servlet context attributes. For on-premise
 * setups it then empties the console_home folder under WEB-INF.
 */
package com.wellato.mbaas.portal.filter;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.plexus.util.FileUtils;

public class PortalServletContextListener implements ServletContextListener {
	protected static final String CONSOLE_HOME = "/WEB-INF/console_home/";
	private static Logger log = Logger.getLogger(PortalServletContextListener.class);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		InputStream istream = null;
		try {
			ServletContext ctx = sce.getServletContext();
			String path = ctx.getInitParameter("cloudPropertiesPath");

			istream = ctx.getResourceAsStream(path);
			Properties cprops = new Properties();
			// A missing resource gives a null stream and load throws; the catch below only logs,
			// so startup continues without the attributes or the cleanup.
			cprops.load(istream);
			String key = cprops.getProperty("CONSUMER_KEY");
			ctx.setAttribute("CONSUMER_KEY", key);
			String secret = cprops.getProperty("CONSUMER_SECRET");
			ctx.setAttribute("CONSUMER_SECRET", secret);
			
			if(RequestFilter.isOnPremiseSetup()) {
				// Get path to console_home folder, and clear all the data in that
				String jarDirPath = ctx.getRealPath(CONSOLE_HOME) + File.separator;
				// Deletes the folder's contents but keeps the folder itself; this runs after the
				// attributes are set, so a cleanup failure leaves them in place.
				FileUtils.cleanDirectory(jarDirPath);
			}
		} catch (Exception e) {
			log.error("Error initializing PortalServletContextListener");
		} finally {
			IOUtils.closeQuietly(istream);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}

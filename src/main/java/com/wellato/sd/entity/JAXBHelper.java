package com.wellato.sd.entity;

import com.wellato.sync.syncconfig.SyncConfiguration;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * The JAXB contexts of the service-definition and sync configuration XML, each made once and shared (a JAXBContext is
 * thread safe).
 */
public class JAXBHelper {

	/**
	 * Each stays null until its getter first runs. The synchronized getters make concurrent first
	 * calls build only one context.
	 */
	private static JAXBContext applicationContext;
	private static JAXBContext operationContext;
	private static JAXBContext syncConfigContext;

	/** Binds a whole service definition, and an Endpoint or a Service on its own. */
	public static synchronized JAXBContext getApplicationContext() throws JAXBException {
		if (applicationContext == null) {
			// Building a context is costly, so it is cached. If it throws, the field stays null
			// and the next call tries again.
			applicationContext = JAXBContext.newInstance(Application.class);
		}
		return applicationContext;
	}

	/** Binds one operation (Service). */
	public static synchronized JAXBContext getOperationContext() throws JAXBException {
		if (operationContext == null) {
			operationContext = JAXBContext.newInstance(Service.class);
		}
		return operationContext;
	}

	/** Binds a sync configuration (SyncConfiguration). */
	public static synchronized JAXBContext getSyncConfigContext() throws JAXBException {
		if (syncConfigContext == null) {
			syncConfigContext = JAXBContext.newInstance(SyncConfiguration.class);
		}
		return syncConfigContext;
	}
}

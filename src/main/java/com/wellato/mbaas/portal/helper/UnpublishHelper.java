/*
 * Builds AppBulkDeleteResource payloads for unpublishing: one holding a single app entry for a
 * base id and environment, or one holding resource namespaces each listing resource ids. Each
 * payload is logged at debug level and returned; no deletion call is made here.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.AppAuthZAppResource;
import com.wellato.mbaas.portal.entity.AppAuthZResourceNsResource;
import com.wellato.mbaas.portal.entity.AppAuthZResourcesResource;
import com.wellato.mbaas.portal.entity.AppBulkDeleteResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class UnpublishHelper {

	private static Logger logger = Logger.getLogger(UnpublishHelper.class);

	/**
	 * The apps list holds exactly one entry, pairing the app base id with the environment id.
	 */
	public static AppBulkDeleteResource buildAppAuthZResourceToDelete(SessionState sessionState, String environmentId, String appBaseId)
			throws ClientProtocolException, IOException, JSONException, CustomException {
		ArrayList<AppAuthZAppResource> apps = new ArrayList<AppAuthZAppResource>();
		AppAuthZAppResource app = new AppAuthZAppResource();
		app.setBaseid(appBaseId);
		app.setEnvguid(environmentId);
		apps.add(app);

		AppBulkDeleteResource bulkDeleteResource = new AppBulkDeleteResource();
		bulkDeleteResource.setApps(apps);

		logger.debug("Serialized Bulk Delete Payload for App BaseId [" + appBaseId + "] on environment Id [" + environmentId
				+ "] is " + bulkDeleteResource.toString());

		return bulkDeleteResource;
	}

	/**
	 * Builds one namespace entry per map key, listing its resources in the list's order. An empty
	 * map gives an empty namespace list.
	 */
	public AppBulkDeleteResource buildAppResourcesToDelete(SessionState sessionState, String environmentId, String appBaseId,
			Map<String, List<String>> resourceMap) throws ClientProtocolException, IOException, JSONException, CustomException {
		ArrayList<AppAuthZResourceNsResource> resourceNamespaces = new ArrayList<AppAuthZResourceNsResource>();

		for (String resourceNamespaceId : resourceMap.keySet()) {
			AppAuthZResourceNsResource resourceNamespace = new AppAuthZResourceNsResource();
			resourceNamespace.setResnsid(resourceNamespaceId);

			// Each map value must be an ArrayList; another List type throws ClassCastException,
			// and a null list throws NullPointerException in the loop below.
			ArrayList<String> resourceIds = (ArrayList<String>) resourceMap.get(resourceNamespaceId);
			ArrayList<AppAuthZResourcesResource> resources = new ArrayList<AppAuthZResourcesResource>();
			for (String resourceId : resourceIds) {
				AppAuthZResourcesResource resource = new AppAuthZResourcesResource();
				resource.setResourceid(resourceId);
				resources.add(resource);
			}
			resourceNamespace.setResources(resources);

			resourceNamespaces.add(resourceNamespace);
		}

		AppBulkDeleteResource bulkDeleteResource = new AppBulkDeleteResource();
		bulkDeleteResource.setResns(resourceNamespaces);

		logger.debug("Serialized Bulk Delete Payload for App Resources with BaseId [" + appBaseId + "] on environment Id ["
				+ environmentId + "] is " + bulkDeleteResource.toString());

		return bulkDeleteResource;
	}

}

package com.wellato.sync.util;

import com.wellato.mbaas.portal.helper.SyncConfigurationHelper;
import com.wellato.sync.syncconfig.SyncScope;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a sync scope edited in the console's UI, as JSON, back into the sync configuration model.
 */
public class SyncScopeHelper {

	/**
	 * Keys the console adds to the scope JSON for its UI only; the model has no place for them.
	 */
	private static final String[] UI_ONLY_KEYS = { SyncConfigurationHelper.ISKEY };

	/**
	 * Maps the scope JSON to a SyncScope, leaving out the UI-only keys at any depth. The given
	 * JSON is not changed.
	 */
	public static SyncScope getprunedSyncScope(JSONObject syncScope) throws IOException {
		// Round-trips through a string to get a deep copy, so pruning leaves the caller's JSON
		// untouched.
		JSONObject pruned = new JSONObject(syncScope.toString());
		prune(pruned);
		return SyncConfigurationHelper.objectMapper().readValue(pruned.toString(), SyncScope.class);
	}

	private static void prune(Object json) {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			// Removed before descending, so the recursion never visits the removed values.
			for (String key : UI_ONLY_KEYS) {
				object.remove(key);
			}
			// Keys are removed above, so the key set does not change while it is iterated.
			for (String key : object.keySet()) {
				prune(object.get(key));
			}
		} else if (json instanceof JSONArray) {
			for (Object item : (JSONArray) json) {
				prune(item);
			}
		}
	}
}

/*
 * Holds message templates for publish, unpublish and polling failures, filled in with
 * String.format. The number of %s placeholders differs between templates, so callers must pass
 * arguments that match each one.
 */
package com.wellato.mbaas.portal.util;

public class DetailedErrorMessages {
	/**
	 * Contains no placeholders and no tracking id.
	 */
	public static final String APP_SERVICES_RETRY_MESSAGE = "Another deployment is in progress in this environment, waiting for readiness of Server..";
	/**
	 * Has a single %s for the tracking id and starts with a space, so it can be appended directly
	 * to another message.
	 */
	public static final String TRACKING_ID_SUFFIX = " [ Tracking id - %s ]";
	/**
	 * Takes two arguments in order: a detail text, then the tracking id. The same two-argument
	 * layout holds for the sync, messaging, certificate and mobile client failure templates below.
	 */
	public final static String UNHANDLED_ERROR = "Internal Error. %s [ Tracking id - %s ]";
	public final static String VALIDATION_FAILURE_MESSAGE = "Validation errors encountered : %s. [ Tracking id - %s ]";
	/**
	 * Takes the tracking id as its only argument.
	 */
	public final static String APP_BUSY = "Another publish/unpublish is in progress for this app. [ Tracking id - %s ]";
	/**
	 * Takes only a status and has no tracking id slot. The same holds for POLL_FAILED_INTEG and
	 * POLL_FAILED_FEATURE_PUBLISHABLE.
	 */
	public final static String POLL_FAILED_SYNC = "Failed to propagate Sync Service to Runtime. Status [%s].";
	public final static String POLL_FAILED_INTEG = "Failed to propagate Integration Services to Runtime. Status [%s].";
	public final static String SYNC_PUBLISH_FAILED_ERROR_MESSAGE = "Failed to publish Sync Service for this app. %s [ Tracking id - %s ]";
	public final static String SYNC_UNPUBLISH_FAILED_ERROR_MESSAGE = "Failed to unpublish Sync Service for this app. %s [ Tracking id - %s ]";
	/**
	 * Its two literal parts concatenate into one template whose only placeholder is the tracking
	 * id. MESSAGING_URL_INVALID_ERROR_MESSAGE is built the same way.
	 */
	public final static String IDENTITY_SERVICE_FETCH_FAILURE_RUNTIME = "Failed to fetch Identity Services from Runtime."
			+ " [ Tracking id - %s ]";
	public final static String MESSAGING_PUBLISH_FAILED_ERROR_MESSAGE = "Failed to publish Engagement Services for this app. %s [ Tracking id - %s ]";
	public final static String MESSAGING_UNPUBLISH_FAILED_ERROR_MESSAGE = "Failed to unpublish Engagement Services for this app. %s [ Tracking id - %s ]";
	public final static String MESSAGING_DELETE_FAILED_ERROR_MESSAGE = "Failed to delete Engagement Services for this app. %s [ Tracking id - %s ]";
	public final static String MESSAGING_URL_INVALID_ERROR_MESSAGE = "Failed to publish Engagement Services for this app since Engagement Services"
					+ " is not configured. [ Tracking id - %s ]";
	public final static String MESSAGING_UPLOAD_CERT_ERROR_MESSAGE = "Failed to upload Apple certificate(s). %s [ Tracking id - %s ]";
	public final static String EMM_PUBLISH_FAILURE_ERROR_MESSAGE = "Failed to publish Mobile Clients of this app. %s [ Tracking id - %s ]";
	/**
	 * Takes the URL that was polled first and the returned status second. The unpublish template
	 * on the next line uses the same order.
	 */
	public final static String POLL_FAILED_MOBILE_WEB_PUBLISH = "Failed to publish Mobile Web Client Assets to Runtime. GET on %s returned Status [%s].";
	public final static String POLL_FAILED_MOBILE_WEB_UNPUBLISH = "Failed to unpublish Mobile Web Client Assets from Runtime. GET on %s returned Status [%s].";
	public final static String POLL_FAILED_FEATURE_PUBLISHABLE = "Failed to check readiness of the Server. Status [%s].";
}

/*
 * Handles portal requests for environments, app downloads and app import. Some methods return JSON
 * text wrapped in an OperationResult; the download methods stream bytes into the
 * HttpServletResponse. Remote work goes through helper objects held in fields, plus direct HTTP
 * calls for the sync client code and certificate downloads. Several methods read values from
 * session attributes, including environments_map, accounts_token, workspace_url and
 * authService_url. On failure, the download methods log the error and write a plain error.txt
 * attachment instead of throwing, so callers never see an exception.
 */
package com.wellato.mbaas.portal.handler;

import com.wellato.appgeneration.exception.AppGenerationException;
import com.wellato.appgeneration.studio.StudioAppGeneration;
import com.wellato.appimport.util.AppImportZip;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.portal.entity.Appconfiguration;
import com.wellato.mbaas.portal.entity.Link;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.AppGenerationHelper;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriUtils;

/**
 * The helpers below are built in field initializers, not injected, so one component instance
 * shares the same helper objects across every request it handles.
 */
@Component
public class DefaultHandler {
	private static Logger log = Logger.getLogger(DefaultHandler.class);
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
	private PublishHelper publishHelper = new PublishHelper();
	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
	/**
	 * appGenerationHelper builds the metadata script that updateZipAndAppConfigMap puts first in
	 * the zip; appGenerator turns that zip plus the config map into the generated app bytes.
	 */
	AppGenerationHelper appGenerationHelper = new AppGenerationHelper();
	StudioAppGeneration appGenerator = new StudioAppGeneration();

	/**
	 * Returns a JSON array as text, one object per environment, each reduced to name, guid, trial,
	 * sync_enabled, messaging_enabled and _links. Any failure while building the array gives an
	 * empty-string payload rather than an error state.
	 */
	public OperationResult<String> getEnvironmentDetails(HttpSession httpSession) {
		OperationResult<String> response = null;
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		Map<String, JSONObject> envGuidMap = null;

		try {
			// A successful fetch is cached in the session so the catch below can fall back to the
			// last known list when the accounts call fails.
			envGuidMap = this.accountsAPIHelper.getEnvironments(sessionState, "");
			httpSession.setAttribute("environments_map", envGuidMap);
		} catch (Exception e) {
			PortalLoggerUtil.log("", "Failed to retrieve the list of environments", log, Level.ERROR, httpSession, e);
			// If no list was ever cached this is null, and the loop below throws into the outer
			// catch, giving the empty payload.
			envGuidMap = (Map) httpSession.getAttribute("environments_map");
		}
		try {
			JSONArray environmentDetails = new JSONArray();
			for (Map.Entry<String, JSONObject> entry : envGuidMap.entrySet()) {
				JSONObject fullEnvironment = entry.getValue();
				// A missing trial key counts as false.
				boolean isTrial = fullEnvironment.has("trial") ? fullEnvironment.getBoolean("trial") : false;
				boolean isSyncEnabled = false;
				boolean isMessagingEnabled = false;

				if (fullEnvironment.has("features")) {
					JSONArray features = fullEnvironment.getJSONArray("features");
					for (int index = 0; index < features.length(); index++) {
						JSONObject feature = features.getJSONObject(index);

						// Features whose name or status is absent or JSON null are skipped without
						// affecting either flag.
						if (!feature.isNull("name") && !feature.isNull("status")) {
							String name = feature.getString("name").toLowerCase();
							String status = feature.getString("status").toLowerCase();

							// Matching is case-insensitive because both values are lowercased. For
							// example {"name":"MFTrial","status":"Provisioned"} sets sync_enabled.
							// The else-if lets one feature set at most one flag, but flags add up
							// across features.
							if (((name.equals("sync")) || (name.equals("mftrial"))) && (status.equals("provisioned"))) {
								isSyncEnabled = true;
							} else if ((name.equals("kpns")) && (status.equals("provisioned"))) {
								isMessagingEnabled = true;
							}
						}
					}
				}
				JSONObject environment = new JSONObject();
				environment.put("name", fullEnvironment.get("name"));
				// The output guid comes from the environment_guid key of the full record.
				environment.put("guid", fullEnvironment.get("environment_guid"));
				environment.put("trial", isTrial);
				environment.put("sync_enabled", isSyncEnabled);
				environment.put("messaging_enabled", isMessagingEnabled);
				// Links are built per environment from the full record, before it is reduced to
				// the fields above.
				Map<String, Link> _links = this.publishHelper.getLinks(fullEnvironment, "", sessionState);
				environment.put("_links", _links);

				environmentDetails.put(environment);
			}
			response = new OperationResult(environmentDetails.toString(), null);
		} catch (Exception e) {
			PortalLoggerUtil.log(null, "Exception while fetching Environment Information", log, Level.ERROR,
					sessionState, e);
			response = new OperationResult(new String(), null);
		}
		return response;
	}

	/**
	 * Streams the generated sync client code for an app and platform. It finds the environment's
	 * sync base URL, resolves the sync app id, POSTs to the code-generation endpoint and copies
	 * the response body to the client.
	 */
	public void exportSyncClientCode(String appid, String platform, String environmentGuid, HttpSession httpSession,
			HttpServletResponse httpServletResponse) {
		try {
			ServletOutputStream outputStream = httpServletResponse.getOutputStream();

			Map<String, JSONObject> environmentsMap = this.accountsAPIHelper.getEnvironments(httpSession, null);
			JSONObject environment = environmentsMap.get(environmentGuid);
			String syncUrl = null;
			if (environment.has("base_urls")) {
				JSONObject baseUrls = environment.getJSONObject("base_urls");
				syncUrl = PublishOperationContext.getUrl(baseUrls, "sync");
			}
			// Without a sync base URL no request is made; the client gets a text error.txt
			// attachment and the method returns.
			if (syncUrl == null) {
				DesignerLoggerUtil.logError(httpSession, log, appid, "exportSyncClientCode",
						"Failed to locate sync url for the environment - " + environmentGuid);
				httpServletResponse.setContentType("text/plain");
				httpServletResponse.setHeader("Content-Disposition", "attachment;\tfilename=error.txt");
				outputStream.write("Sync feature is not enabled for the environment".getBytes());
				outputStream.flush();
				return;
			}

			// The sync app id defaults to appid and is replaced by the id field of the sync config
			// metadata when that field is present.
			String syncAppId = appid;
			JSONObject syncMeta = this.waasAPIHelper.getSyncConfigMeta(httpSession, appid);
			if ((syncMeta != null) && (syncMeta.has("id"))) {
				syncAppId = syncMeta.getString("id");
			}
			// Both variable segments go through encodePathSegment, so a slash or other reserved
			// character in an id cannot change the request path, and a bare dot segment is
			// rejected.
			String url = syncUrl + "/syncconsole/api/v1/applications/" + encodePathSegment(syncAppId) + "/codegen/"
					+ encodePathSegment(platform);
			HttpPost httpRequest = new HttpPost(url);
			// The accounts token is read from the session for each call; the request is sent with
			// whatever value the attribute holds.
			httpRequest.addHeader("X-Kony-Authorization", (String) httpSession.getAttribute("accounts_token"));
			HttpContext httpContext = new BasicHttpContext();
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext);
			int httpStatus = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 becomes a text error.txt attachment that names the URL and
			// status. A 404 gets a message saying the sync application was not found.
			if (httpStatus != 200) {
				DesignerLoggerUtil.logError(httpSession, log, appid, "exportSyncClientCode",
						"Post to " + url + " failed with status code : " + httpStatus);
				httpServletResponse.setContentType("text/plain");
				httpServletResponse.setHeader("Content-Disposition", "attachment;\tfilename=error.txt");
				if (httpStatus == 404) {
					outputStream.write(("Failed to locate the Sync application. This typically indicates that Sync was not configured when publishing the app. Details - Post to "
							+ url + " failed with status code : " + httpStatus).getBytes());
				} else {
					outputStream.write(("Failed to retrieve the Sync client code. Details - Post to " + url
							+ " failed with status code : " + httpStatus).getBytes());
				}
			} else {
				httpServletResponse.setContentType("application/zip");
				httpServletResponse.setHeader("Content-Disposition", "attachment;\tfilename=sync_kony.zip");

				// On success the remote bytes are sent as sync_kony.zip with a zip content type.
				outputStream.write(RestUtil.getContentAsBytesSafe(httpResponse));
			}
			outputStream.flush();
		} catch (IOException e) {
			DesignerLoggerUtil.logError(httpSession, log, appid, "exportSyncClientCode",
					"Failed to write ByteArray to response. Exception -", e);
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, log, appid, "exportSyncClientCode", "Unhandled Exception -", e);
		}
	}

	/**
	 * Downloads a messaging certificate for an app and platform from the workspace service and
	 * streams it under the given fileName. A blank fileName skips the remote call and returns a
	 * text error attachment instead.
	 */
	public void downloadCertificate(String appid, String platform, String fileName, HttpSession httpSession,
			HttpServletResponse httpServletResponse) {
		String workspaceURL = (String) httpSession.getAttribute("workspace_url");
		String accountsToken = (String) httpSession.getAttribute("accounts_token");
		try {
			ServletOutputStream outputStream = httpServletResponse.getOutputStream();
			if (StringUtils.isNotBlank(fileName)) {
				String url = workspaceURL + "/apps/" + encodePathSegment(appid) + "/messaging/"
						+ encodePathSegment(platform) + "/content";
				HttpGet httpRequest = new HttpGet(url);
				// The accounts token goes into the Authorization header as stored, and Accept asks
				// for raw bytes.
				httpRequest.addHeader("Authorization", accountsToken);
				httpRequest.addHeader("Accept", "application/octet-stream");
				HttpContext httpContext = new BasicHttpContext();
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpResponse httpResponse = RestUtil.httpExecute(httpClient, httpRequest, httpContext);
				int httpStatus = httpResponse.getStatusLine().getStatusCode();
				// A non-200 status is logged with the URL and gives a generic error.txt, so the
				// client never sees the remote status.
				if (httpStatus != 200) {
					PortalLoggerUtil.log(appid, "Get to " + url + " failed with status code : " + httpStatus, log,
							Level.ERROR, httpSession);
					httpServletResponse.setContentType("text/plain");
					httpServletResponse.setHeader("Content-Disposition", "attachment; filename=error.txt");
					outputStream.write("Certificate could not be downloaded.".getBytes());
				} else {
					httpServletResponse.setContentType("application/octet-stream");
					// fileName is used only for the download name in this header; the request URL
					// is built from appid and platform.
					httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
					outputStream.write(RestUtil.getContentAsBytesSafe(httpResponse));
				}
			} else {
				httpServletResponse.setContentType("text/plain");
				httpServletResponse.setHeader("Content-Disposition", "attachment; filename=error.txt");
				outputStream.write("Certificate Not found.".getBytes());
			}
			outputStream.flush();
		} catch (IOException e) {
			PortalLoggerUtil.log(appid, "Failed to write ByteArray to response", log, Level.ERROR, httpSession, e);
		} catch (Exception e) {
			PortalLoggerUtil.log(appid, "Failed to download the certificate.", log, Level.ERROR, httpSession, e);
		}
	}

	/**
	 * Streams a client binary fetched through waasAPIHelper under the given fileName. A null or
	 * zero-length result is treated as a failed download and gives a text error attachment.
	 */
	public void downloadClientBinary(String appId, String clientBinId, String fileName, HttpSession httpSession,
			HttpServletResponse httpServletResponse) {
		String workspaceURL = (String) httpSession.getAttribute("workspace_url");
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		try {
			ServletOutputStream outputStream = httpServletResponse.getOutputStream();
			if (StringUtils.isNotBlank(fileName)) {
				// The content URL is built from the session's workspace URL and the app and binary
				// ids.
				String url = ServicesHelper.getClientBinaryContentUrl(workspaceURL, appId, clientBinId);
				byte[] clientBinaryBytes = this.waasAPIHelper.getClientBinaryBytes(sessionState, appId, url);

				if ((clientBinaryBytes == null) || (clientBinaryBytes.length == 0)) {
					httpServletResponse.setContentType("text/plain");
					httpServletResponse.setHeader("Content-Disposition", "attachment; filename=error.txt");
					outputStream.write("Client Binary could not be downloaded.".getBytes());
				} else {
					httpServletResponse.setContentType("application/octet-stream");
					httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
					outputStream.write(clientBinaryBytes);
				}
			} else {
				httpServletResponse.setContentType("text/plain");
				httpServletResponse.setHeader("Content-Disposition", "attachment; filename=error.txt");
				outputStream.write("Client Binary Not found.".getBytes());
			}
			outputStream.flush();
		} catch (CustomException e) {
			PortalLoggerUtil.log(appId,
					"Failed to fetch Client Binary [" + clientBinId + "] for App [" + appId + "] from Workspace", log,
					Level.ERROR, httpSession, e);
		} catch (IOException e) {
			PortalLoggerUtil.log(appId, "Failed to write ByteArray to response", log, Level.ERROR, httpSession, e);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to download the Client Binary.", log, Level.ERROR, httpSession, e);
		}
	}

	/**
	 * Sends a service definition as serviceName.xml. A null definition, or any exception, is
	 * turned into a text error attachment by handleExportServiceDefnError.
	 */
	public void exportServiceDefn(String serviceType, String serviceId, String serviceName, HttpSession httpSession,
			HttpServletResponse response) {
		try {
			byte[] currentServiceDefinition = this.waasAPIHelper.getServiceDefinitionAsBytes(httpSession, serviceId,
					serviceType);
			if (currentServiceDefinition == null) {
				handleExportServiceDefnError(httpSession, serviceId,
						"Unable to fetch Service Definition of " + serviceName + " from Workspace.", response);
				return;
			}
			// reset clears any buffered headers and content before the XML headers are set, so
			// only the definition is sent.
			response.reset();
			response.setContentType("application/xml");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + serviceName + ".xml\"");
			response.getOutputStream().write(currentServiceDefinition);
			// flushBuffer commits the response, so the status and headers can no longer change
			// after this point.
			response.flushBuffer();
		} catch (Exception e) {
			DesignerLoggerUtil.logError(httpSession, log, serviceId, "export", "Unhandled Exception. Exception -", e);
			// The exception message goes into the error body the client downloads.
			handleExportServiceDefnError(httpSession, serviceId, "Internal Error occured. " + e.getMessage(), response);
		}
	}

	/**
	 * Returns JSON text with installer and guide links and, when the environment id is found, a
	 * sync_console URL. appId is used only for logging. Any exception gives an empty-string
	 * payload.
	 */
	public OperationResult<String> getPackagedApp(String appId, String environmentId, HttpSession httpSession) {
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		OperationResult<String> response = null;
		try {
			JSONObject result = new JSONObject();
			Map<String, JSONObject> environments = this.accountsAPIHelper.getEnvironments(httpSession, sessionState);
			JSONObject environment = environments.get(environmentId);
			if (environment != null) {
				String syncConsoleUrl = this.publishHelper.getAdminConsoleUrl("sync", environment, sessionState);
				result.put("sync_console", syncConsoleUrl);
			}
			// System properties override the base URLs, and unset or empty values fall back to the
			// defaults. Paths are appended directly, so a base value needs a trailing slash: base
			// "b/" gives "b/installer/appfoundation/latest/...".
			String docBaseUrl = System.getProperty("DOCUMENTATION_BASE_URL");
			if (StringUtils.isEmpty(docBaseUrl)) {
				docBaseUrl = "http://docs.vendor.example/";
			}
			String downloadBaseUrl = System.getProperty("DOWNLOAD_BASE_URL");
			if (StringUtils.isEmpty(downloadBaseUrl)) {
				downloadBaseUrl = "http://download.vendor.example/";
			}
			result.put("modeler_mac_installer",
					downloadBaseUrl + "installer/appfoundation/latest/KonyModeler_MacOSX.zip");
			result.put("modeler_x64_installer", downloadBaseUrl + "installer/appfoundation/latest/KonyModeler_x64.zip");
			// The guide paths are already percent-encoded and are appended unchanged.
			result.put("getting_started_guide",
					docBaseUrl + "konylibrary/#../Subsystems/Kony_Modeler_Getting_Started_Guide/Content/Common/"
							+ "Home.htm%3FTocPath%3DKony%2520Mobile%2520Apps%7CKony%2520Modeler%2520Getting%"
							+ "2520Started%2520Guide%7C_____1");

			result.put("configuration_guide",
					docBaseUrl + "konylibrary/#../Subsystems/Kony_Mobile_Apps_Configuration_Guide/Content/"
							+ "Home.htm%3FTocPath%3DKony%20Mobile%20Apps%7CKony%20Mobile%20Apps%20Configuration%"
							+ "20Guide%7C_____1");
			result.put("application_guide",
					docBaseUrl + "konylibrary/#../Subsystems/Kony_Mobile_Apps_Application_Guide/Content/"
							+ "Home.htm%3FTocPath%3DKony%20Mobile%20Apps%7CKony%20Mobile%20Apps%20Application%"
							+ "20Guide%7C_____1");
			result.put("download_tutorial",
					docBaseUrl + "konylibrary/#../Subsystems/Tutorials/Subsystems/Kony_Mobile_Apps/Content/How_to_"
							+ "Download_Apps_Tutorial.htm%3FTocPath%3DTutorials%7CKony%20Mobile%20Apps%7C_____1");
			result.put("identity_tutorial", docBaseUrl + "konylibrary/#../Subsystems/Tutorials/Subsystems/Kony_"
					+ "Mobile_Apps/Content/How_to_Manage_the_Kony_Identity_Provider.htm"
					+ "%3FTocPath%3DTutorials%7CKony%20Mobile%20Apps%7C_____2");
			response = new OperationResult(result.toString(), null);
		} catch (Exception e) {
			PortalLoggerUtil.log(appId, "Failed to get metadata of packaged app", log, Level.ERROR, sessionState, e);
			response = new OperationResult(new String(), null);
		}
		return response;
	}

	/**
	 * Builds and streams a generated app zip. It fetches the object service definition zip and the
	 * app configuration, fills the config map, puts generated metadata first in the zip, runs the
	 * generator and sends the result as displayname-MVVMStudioApp.zip.
	 */
	public void generateApp(String appid, String envguid, Boolean modelonly, HttpSession httpSession,
			HttpServletResponse httpServletResponse) {
		SessionState sessionState = ServicesHelper.fillSessionState(httpSession);
		try {
			byte[] serviceDefZip = this.waasAPIHelper.getObjectServiceDefs(httpSession, appid);
			String authUrl = (String) httpSession.getAttribute("authService_url");
			HashMap<String, String> appConfigMap = new HashMap();
			Appconfiguration appConfig = this.authAPIHelper.getAppConfig(sessionState, envguid, appid);
			// AppKey, AppSecret and IdentityServiceURL are added only when modelonly is false.
			// IdentityServiceURL is the session's authService_url plus "/appconfig".
			if (!modelonly.booleanValue()) {
				appConfigMap.put("AppKey", appConfig.getAppkey());
				appConfigMap.put("AppSecret", appConfig.getAppsecret());
				appConfigMap.put("IdentityServiceURL", authUrl + "/appconfig");
			}
			// The flag is always stored as the text "true" or "false", so the generator sees it in
			// both modes.
			appConfigMap.put("GenereteOnlyModels", modelonly.toString());
			// In model-only mode the metadata helper gets null instead of the map, while the
			// generator still gets the map holding only the flag.
			byte[] updatedZip = updateZipAndAppConfigMap(serviceDefZip, appid, appConfig,
					modelonly.booleanValue() ? null : appConfigMap, sessionState);
			byte[] appGenZip = this.appGenerator.generateApp(updatedZip, appConfigMap);
			ServletOutputStream outputStream = httpServletResponse.getOutputStream();
			httpServletResponse.setContentType("application/octet-stream");
			httpServletResponse.setHeader("Content-Disposition",
					new StringBuilder().append("attachment; filename=\"").append(appConfig.getDisplayname())
							.append("-MVVMStudioApp").append(".zip\"").toString());

			outputStream.write(appGenZip);
		} catch (AppGenerationException e) {
			String errorMessage = "Error invoking App Generator";
			PortalLoggerUtil.log(appid, errorMessage, log, Level.ERROR, httpSession, e);
			handleAppGenError(errorMessage, httpServletResponse, appid, httpSession);
		} catch (Exception e) {
			String errorMessage = "Failed to generate app";
			PortalLoggerUtil.log(appid, errorMessage, log, Level.ERROR, httpSession, e);
			handleAppGenError(errorMessage, httpServletResponse, appid, httpSession);
		}
	}

	/**
	 * Reads the app name from an uploaded app zip. On success the state is marked successful and
	 * the name is the payload. On failure the state is unsuccessful, carries the exception
	 * message, and has no payload.
	 */
	public OperationResult<String> getAppNameFromZip(MultipartFile importingAppZip, HttpSession httpSession) {
		OperationResult<String> response = new OperationResult();
		OperationResultState state = new OperationResultState();
		try {
			// The upload is copied to a temp file because ZipFile opens a file on disk; a null
			// suffix gives the default ".tmp".
			File tempFile = File.createTempFile("importingApp", null);
			ZipFile appZip = null;
			try {
				importingAppZip.transferTo(tempFile);
				appZip = new ZipFile(tempFile);
				AppImportZip appImportZip = new AppImportZip(appZip);
				String appName = appImportZip.getAppName();
				state.setSuccess(true);
				response.setOperationResultState(state);
				response.setPayload(appName);
			} finally {
				// A cleanup failure is logged here and does not change the result already set in
				// the try block.
				try {
					// The ZipFile is closed and the temp file removed right away; only if removal
					// fails is the file left for deletion at JVM exit.
					if (appZip != null) {
						appZip.close();
					}
					if (!tempFile.delete()) {
						tempFile.deleteOnExit();
					}
				} catch (Exception e) {
					PortalLoggerUtil.log(null, "Failed to delete the temp file. Exception -", log, Level.ERROR,
							httpSession, e);
				}
			}
		} catch (Exception e) {
			PortalLoggerUtil.log(null, "Failed to fetch app name from uploaded zip. Exception -", log, Level.ERROR,
					httpSession, e);
			state.setSuccess(false);
			state.setDetailedMessage(e.getMessage());
			response.setOperationResultState(state);
		}
		return response;
	}

	/**
	 * Writes errorMessage as a text error.txt attachment and commits it. A write failure is only
	 * logged, since there is no other way to reach the client.
	 */
	private void handleExportServiceDefnError(HttpSession httpSession, String serviceId, String errorMessage,
			HttpServletResponse response) {
		try {
			response.setContentType("text/plain");
			response.setHeader("Content-Disposition", "attachment; filename=error.txt");
			response.getOutputStream().write(errorMessage.getBytes());
			response.flushBuffer();
		} catch (IOException e) {
			DesignerLoggerUtil.logError(httpSession, log, serviceId, "export", "Unhandled Exception. Exception -", e);
		}
	}

	/**
	 * Returns a new zip that starts with Metadata/objectSvcMeta.js and is followed by every entry
	 * of the input zip, copied by name and content only. If the input already has an entry with
	 * that name, ZipOutputStream throws a duplicate-entry ZipException, which reaches
	 * generateApp's catch.
	 */
	private byte[] updateZipAndAppConfigMap(byte[] serviceDefZip, String appId, Appconfiguration appConfig,
			HashMap<String, String> appConfigMap, SessionState sessionState) throws Exception {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(serviceDefZip));
		ByteArrayOutputStream updatedZipStream = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(updatedZipStream);
		String metadataJSON = this.appGenerationHelper.getMetadataString(appId, appConfig, appConfigMap, sessionState);
		String folderPath = "Metadata/objectSvcMeta.js";
		ZipEntry entry = null;

		zos.putNextEntry(new ZipEntry(folderPath));
		// getBytes uses the platform default charset.
		byte[] metadataBytes = metadataJSON.getBytes();
		zos.write(metadataBytes, 0, metadataBytes.length);
		zos.closeEntry();
		// read returns -1 at the end of the current entry, so the inner loop copies exactly one
		// entry per pass of the outer loop, 1024 bytes at a time.
		byte[] buffer = new byte[1024];
		while ((entry = zis.getNextEntry()) != null) {
			zos.putNextEntry(new ZipEntry(entry.getName()));
			int bytesRead;
			while ((bytesRead = zis.read(buffer)) != -1) {
				zos.write(buffer, 0, bytesRead);
			}
			zos.closeEntry();
		}
		zis.close();
		zos.flush();
		// close writes the zip's central directory, so it must come before toByteArray, or the
		// returned bytes would not be a complete archive.
		zos.close();

		return updatedZipStream.toByteArray();
	}

	/**
	 * Encodes one URL path segment as UTF-8, so for example "a/b" becomes "a%2Fb". "." and ".."
	 * pass through encoding unchanged, so they are rejected here; the IllegalArgumentException
	 * reaches the callers' general catch and is logged.
	 */
	private static String encodePathSegment(String value) throws UnsupportedEncodingException {
		String encoded = UriUtils.encodePathSegment(value, "UTF-8");
		if (".".equals(encoded) || "..".equals(encoded)) {
			throw new IllegalArgumentException("Invalid path segment: " + value);
		}
		return encoded;
	}

	/**
	 * Writes errorMessage as error.txt with a binary content type. A failure to get the stream or
	 * write is only logged.
	 */
	private void handleAppGenError(String errorMessage, HttpServletResponse httpServletResponse, String appid,
			HttpSession httpSession) {
		try {
			ServletOutputStream outputStream = httpServletResponse.getOutputStream();
			httpServletResponse.setContentType("application/octet-stream");
			httpServletResponse.setHeader("Content-Disposition", "attachment; filename=\"error.txt\"");
			outputStream.write(errorMessage.getBytes());
		} catch (Exception e) {
			PortalLoggerUtil.log(appid, "Could not fetch Servlet Output Stream to return error", log, Level.ERROR,
					httpSession, e);
		}
	}
}

/*
 * Connects to the Salesforce REST API with an OAuth password grant, then either lists the names of
 * all sObjects or describes one sObject into a TableDto of columns and child relationships.
 * getMetadataObjects and getMetadataObjectFields set the proxy flag, call authenticateService,
 * then call the matching fetch method. authenticateService must run first because the fetches
 * build their URL and Authorization header from the instance URL, version, token type and access
 * token it stores on the SalesforceAuthentication. Results live in instance fields (sfObjectList,
 * table) that are returned directly, so each call on the same instance overwrites what an earlier
 * one produced. Proxy settings and error logging read the HTTP session through Spring's
 * RequestContextHolder, so those paths need a bound servlet request.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.foundation.common.dataaccess.Authentication;
import com.wellato.foundation.common.dataaccess.dto.ChildRelationshipDto;
import com.wellato.foundation.common.dataaccess.dto.ColumnDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.ResponseDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.wellato.foundation.common.dataaccess.dto.TableDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataprovider.DataProvider;
import com.wellato.foundation.common.util.AsyncContext;
import com.wellato.foundation.common.util.AsyncHandler;
import com.wellato.foundation.common.util.TenantContext;
import com.wellato.mbaas.designer.test.RESTTestService;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Implements DataProvider, but only authentication and the two metadata reads do any work; each
 * call opens its own DefaultHttpClient and BasicHttpContext.
 */
public class SalesforceConnector implements DataProvider {
	
	/**
	 * Key of the token type in the login response JSON; its value prefixes the access token in the
	 * Authorization header of later calls.
	 */
	private static final String TOKEN_TYPE = "token_type";

	/**
	 * Names are cleared and refilled on each successful fetch on the same instance.
	 */
	private ArrayList<String> sfObjectList = new ArrayList<String>();
	
	// Represents a metadata table 
	private TableDto table = new TableDto();

	/**
	 * Set by the two public getters before any request and then read by every request method and
	 * error handler, so it stays in force for later calls on this instance.
	 */
	private boolean useHttpProxy;

	private static Logger logger = Logger.getLogger(SalesforceConnector.class);

	// Paths used in making call to web service
	public static String versionPath = "/services/data/";
	/**
	 * Joined as instanceURL + versionPath + version + objectsPath + objectName +
	 * objectDescribePath; for version "v2.5" and object "Account" the describe path is
	 * "/services/data/v2.5/sobjects/Account/describe".
	 */
	public static String objectsPath = "/sobjects/";
	public static String objectDescribePath = "/describe";
		
	/**
	 * Posts the password grant to the login URL and, on HTTP 200, stores access_token,
	 * instance_url and token_type on the passed object, then fills the version if it is empty. The
	 * argument must be a SalesforceAuthentication, or the cast throws ClassCastException. Only
	 * IOException is caught here; a JSONException from a body without the expected keys propagates
	 * unchanged.
	 */
	public void authenticateService(Authentication authentication, AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		SalesforceAuthentication salesforceAuthentication = (SalesforceAuthentication) authentication;
		// Credentials travel in the form-encoded body of the POST, encoded as UTF-8.
		String loginURL = String.valueOf(salesforceAuthentication.getLoginUrl());
		// A new client per call means no connection or cookie state is shared between
		// authentication and the later fetches.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(loginURL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("grant_type", "password"));
			params.add(new BasicNameValuePair("client_id", salesforceAuthentication.getClientID()));
			params.add(new BasicNameValuePair("client_secret", salesforceAuthentication.getClientSecret()));
			params.add(new BasicNameValuePair("username", salesforceAuthentication.getUsername()));
			params.add(new BasicNameValuePair("password", salesforceAuthentication.getPassword()));
			// The grant type, client id and secret, username and password are sent as form fields,
			// not as URL query parameters.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpContext context = new BasicHttpContext();
			// The proxy is applied through the request and this context, which is why the same
			// context object is passed to execute below.
			if (isUseHttpProxy()) {
				addProxy(post, context);
			}
			HttpResponse httpResponse = httpclient.execute(post, context);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			// The body is read before the status check so that, on failure, it can become the
			// exception message.
			String response = RestUtil.getContentAsStringSafe(httpResponse);

			// Clearing all four values, version included, means a failed login leaves no stale
			// token or instance URL behind, and the next successful login fetches the version
			// again.
			if (responseCode != Response.Status.OK.getStatusCode()) {
				salesforceAuthentication.setAccesToken(null);
				salesforceAuthentication.setInstanceURL(null);
				salesforceAuthentication.setTokenType(null);
				salesforceAuthentication.setVersion(null);
				// Status 407 and 502 get fixed proxy-related messages; any other non-200 status
				// carries the raw response body as its message.
				if (responseCode == 407) {
					throw new DataAccessException(responseCode, "Proxy authentication failed. Please check proxy credentials", null);
				}
				else if (responseCode == 502) {
					throw new DataAccessException(responseCode, "Gateway or proxy received an invalid response for the test operation", null);
				}
				throw new DataAccessException(responseCode, response, null);
			}
			// getString throws if a key is absent, so all three values must be present for the
			// stored state to be complete.
			JSONObject json = new JSONObject(response.toString());
			salesforceAuthentication.setAccesToken(json.getString("access_token"));
			salesforceAuthentication.setInstanceURL(json.getString("instance_url"));
			salesforceAuthentication.setTokenType(json.getString(TOKEN_TYPE));

			// A version already held by the object is kept and no version request is made; only a
			// null or empty version triggers fetchVersion.
			if (StringUtils.isEmpty(salesforceAuthentication.getVersion())) {
				fetchVersion(salesforceAuthentication);
			}
		} catch (IOException ioe) {
			// IOExceptions raised inside fetchVersion also land here, because fetchVersion runs
			// within this try block.
			ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			HttpSession httpSession = servletRequestAttributes.getRequest().getSession();
			// The proxy is counted as used only when the flag is on and the session holds proxy
			// details; in that case every IOException is reported as a possible proxy problem.
			boolean isProxyUsed = isUseHttpProxy() && isProxyConfigured();
			PortalLoggerUtil.log(null, "Error occured during Salesforce authentication, proxy used: " + isProxyUsed, logger, Level.ERROR, httpSession, ioe);
			if (isProxyUsed) {
				throw new DataAccessException(ioe, 0, "There might be possible issues with proxy. Please check if the configured proxy is up and running", null);
			}
			// DNS failures are recognised by the exception's text, not its type, and get a message
			// that includes the unreachable host.
			if (ioe.toString().contains("UnknownHostException")) {
				throw new DataAccessException(0, "Unable to reach the specified Salesforce endpoint URL - " + ioe.getMessage(), null);
			}
			// Any other I/O failure is wrapped with no extra message.
			throw new DataAccessException(ioe, null);
		}
	}

	/**
	 * Asks the instance for its list of API versions and stores the highest as "v" plus the
	 * number. Requires instanceURL to be set already, otherwise the URL starts with "null".
	 */
	public void fetchVersion(SalesforceAuthentication salesforceAuthentication) throws IOException,DataAccessException {
		// Unlike the fetch methods, this URL is plain concatenation, so the instance URL must not
		// end with a slash if a double slash is to be avoided.
		String getURL = salesforceAuthentication.getInstanceURL() + versionPath;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(getURL);

			HttpContext context = new BasicHttpContext();
			if (isUseHttpProxy()) {
				addProxy(get, context);
			}
			get.setHeader("Content-Type", "application/json");

			HttpResponse response = httpclient.execute(get, context);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != Response.Status.OK.getStatusCode()) {
				if (responseCode == 407) {
					throw new DataAccessException(responseCode, "Proxy authentication failed. Please check proxy credentials", null);
				}
				else if (responseCode == 502) {
					throw new DataAccessException(responseCode, "Gateway or proxy received an invalid response for the test operation", null);
				}
				String errorMessage = RestUtil.getContentAsStringSafe(response);
				throw new DataAccessException(responseCode, errorMessage, null);
			}
			String responseContent = RestUtil.getContentAsStringSafe(response);
			JSONArray versions = new JSONArray(responseContent);
			// Starting at 0.0 means an empty version array yields "v0.0".
			Double latestVersion = 0.0;

			// Keeps the numerically largest entry regardless of order; for versions 1.0, 2.5 and
			// 2.0 the result is 2.5.
			for (int i = 0; i < versions.length(); i++) {
				JSONObject obj = versions.getJSONObject(i);
				Double version = obj.getDouble("version");
				if (version > latestVersion) {
					latestVersion = version;
				}
			}
			// Double.toString always prints a fractional part, so 2.5 becomes "v2.5" and 3 becomes
			// "v3.0".
			salesforceAuthentication.setVersion("v" + Double.toString(latestVersion));
		} catch (IOException ioe) {
			ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			HttpSession httpSession = servletRequestAttributes.getRequest().getSession();
			boolean isProxyUsed = isUseHttpProxy() && isProxyConfigured();
			PortalLoggerUtil.log(null, "Error occured while fetching version , proxy used: " + isProxyUsed, logger, Level.ERROR, httpSession, ioe);
			if (isProxyUsed) {
				throw new DataAccessException(ioe, 0, "There might be possible issues with proxy. Please check if the configured proxy is up and running", null);
			}
			// Without a proxy the original IOException is rethrown untouched and then handled by
			// the caller's catch block.
			throw ioe;
		}
	}

	/**
	 * Lists the API name of every sObject and stores them in sfObjectList. It needs the instance
	 * URL, version, token type and access token from a prior authenticateService call.
	 */
	public void fetchMetadataObjects(Authentication authentication, AsyncContext asyncContext, AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		SalesforceAuthentication authenticationObj = (SalesforceAuthentication) authentication;
		try {
			URIBuilder builder = new URIBuilder(authenticationObj.getInstanceURL());
			// setPath replaces any path already present in the instance URL, so only its scheme,
			// host and port are used.
			builder.setPath(versionPath + authenticationObj.getVersion() + objectsPath);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet(builder.build());
			HttpContext context = new BasicHttpContext();
			if (isUseHttpProxy()) {
				addProxy(get, context);
			}
			// The header value is the token type, a space, then the access token, for example
			// "Bearer " followed by the token.
			get.setHeader("Authorization", authenticationObj.getTokenType() + " " + authentication.getAccesToken());

			HttpResponse response = httpclient.execute(get, context);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != Response.Status.OK.getStatusCode()) {
				if (responseCode == 407) {
					throw new DataAccessException(responseCode, "Proxy authentication failed. Please check proxy credentials", null);
				}
				else if (responseCode == 502) {
					throw new DataAccessException(responseCode, "Gateway or proxy received an invalid response for the test operation", null);
				}
				String errorMessage = RestUtil.getContentAsStringSafe(response);
				throw new DataAccessException(responseCode, errorMessage, null);
			}
			String responseContent = RestUtil.getContentAsStringSafe(response);
			JSONObject json = new JSONObject(responseContent);
			// Only the "name" of each entry is kept; every other attribute in the listing is
			// ignored.
			JSONArray objects = json.getJSONArray("sobjects");
			// The list is emptied only after a successful response, so a failed request leaves the
			// previous names in place, while a failure part-way through the loop leaves a partial
			// list.
			sfObjectList.clear();
			for (int i = 0; i < objects.length(); i++) {
				JSONObject obj = objects.getJSONObject(i);
				sfObjectList.add(obj.getString("name"));
			}
		} catch (Exception e) {
			// This catch also receives the DataAccessExceptions thrown above for non-200 statuses,
			// along with URI syntax and JSON errors.
			ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			HttpSession httpSession = servletRequestAttributes.getRequest().getSession();
			boolean isProxyUsed = isUseHttpProxy() && isProxyConfigured();
			PortalLoggerUtil.log(null, "Error occured while fetching metadata objects , proxy used: " + isProxyUsed, logger, Level.ERROR, httpSession, e);
			// With a proxy in use, even a 407 or 502 exception from above is replaced by the
			// generic proxy message, with the original as its cause.
			if (isProxyUsed) {
				throw new DataAccessException(e, 0, "There might be possible issues with proxy. Please check if the configured proxy is up and running", null);
			}
			// Without a proxy, status errors keep their own code and message, and everything else
			// is wrapped.
			if (e instanceof DataAccessException) {
				throw (DataAccessException) e;
			}
			throw new DataAccessException(e, null);
		}
	}
	
	public void createAssociation(Authentication authentication, List<String> fieldNames, Integer parentId,
			InsertQueryDto insertQuery, AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext)
			throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void createAssociationForExistingRecords(Authentication authentication, int[] recordIds,
			List<String> fieldNames, AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext)
			throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void createCustomField(TableDto table, Authentication authentication, AsyncContext asyncContext,
			AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void createCustomObject(List<TableDto> tables, Authentication authentication,
			AsyncContext asyncContext, AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void createCustomRelationship(ChildRelationshipDto childRelationship, Authentication authentication,
			AsyncContext asyncContext, AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void createEntityRecord(InsertQueryDto insertQuery, Authentication authentication, AsyncContext asyncContext,
			AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void deleteAssociation(Authentication authentication, int[] recordIds, List<String> fieldNames,
			AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void deleteEntityRecords(DeleteQueryDto deleteQuery, Authentication authentication,
			AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public String deleteMetaData(String metaDataName, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	/**
	 * Calls the describe endpoint for one sObject and fills the shared table field with its flags,
	 * columns, primary key and child relationships. Like the other fetches, it needs
	 * authenticateService to have run first.
	 */
	public void fetchMetadataObjectFields(String objectName, Authentication authentication, AsyncContext asyncContext,
			AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		SalesforceAuthentication authenticationObj = (SalesforceAuthentication) authentication;
		try {
			URIBuilder builder = new URIBuilder(authenticationObj.getInstanceURL());
			// The object name is placed in the path as given; URIBuilder encodes characters that
			// are not allowed in a path.
			builder.setPath(
					versionPath + authenticationObj.getVersion() + objectsPath + objectName + objectDescribePath);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet(builder.build());
			HttpContext context = new BasicHttpContext();
			if (isUseHttpProxy()) {
				addProxy(get, context);
			}
			get.setHeader("Authorization", authenticationObj.getTokenType() + " " + authentication.getAccesToken());

			HttpResponse response = httpclient.execute(get, context);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != Response.Status.OK.getStatusCode()) {
				if (responseCode == 407) {
					throw new DataAccessException(responseCode, "Proxy authentication failed. Please check proxy credentials", null);
				}
				else if (responseCode == 502) {
					throw new DataAccessException(responseCode, "Gateway or proxy received an invalid response for the test operation", null);
				}
				String errorMessage = RestUtil.getContentAsStringSafe(response);
				throw new DataAccessException(responseCode, errorMessage, null);
			}
			String responseContent = RestUtil.getContentAsStringSafe(response);
			JSONObject json = new JSONObject(responseContent);
			// getting values of field keys
			JSONArray fields = json.getJSONArray("fields");
			JSONArray childRelationships = json.getJSONArray("childRelationships");
			List<ColumnDto> columnList = new ArrayList<>();
			List<ChildRelationshipDto> childRelationshipList = new ArrayList<>();
			// The same TableDto instance is reused across calls, so primaryKeyName keeps its
			// earlier value when the new object has no field of type "id".
			table.setName(objectName);
			table.setSourceEntityName(objectName);
			table.setDescription(objectName + " description");

			// getting values of field keys
			table.setCustom(json.getBoolean("custom"));
			table.setUpdateable(json.getBoolean("updateable"));
			table.setCreateable(json.getBoolean("createable"));
			table.setDeleteable(json.getBoolean("deletable"));
			table.setLabel(json.getString("label"));

			// Columns keep the order of the "fields" array in the response.
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				ColumnDto column = new ColumnDto();
				// If any key read below is missing or has the wrong type, the JSON library throws
				// and this field is left out of columnList with no log entry.
				try {
					// populating column object with values of fields fetched from array
					column.setName(field.getString("name"));
					column.setSourceFieldName(field.getString("name"));
					column.setDescription(field.getString("name") + " description");
					// The soapType loses a four-character "xsd:" or "tns:" prefix, matched without
					// regard to case, while the rest keeps its case: "xsd:string" becomes "string"
					// and "tns:ID" becomes "ID".
					String type = field.getString("soapType");
					String soapType = type.toLowerCase();
					if(soapType.startsWith("xsd:") || soapType.startsWith("tns:")){
						type = type.substring(4);
					}
					column.setDatatype(type);

					// A field whose "type" is "id" in any case marks the primary key; if several
					// match, the last one sets the table's primaryKeyName.
					if (field.getString("type").equalsIgnoreCase("id")) {
						column.setPrimaryKey(true);
						table.setPrimaryKeyName(field.getString("name"));
					}
					if (field.getBoolean("nameField")) {
						column.setNameField(true);
					}
					// Response keys map to different column properties: custom to metadata,
					// idLookup to hasIndex, nillable to nullable.
					column.setMetadata(field.getBoolean("custom"));
					column.setHasIndex(field.getBoolean("idLookup"));
					column.setUnique(field.getBoolean("unique"));
					column.setNullable(field.getBoolean("nillable"));
					column.setCreateable(field.getBoolean("createable"));
					column.setUpdateable(field.getBoolean("updateable"));
					column.setTable(objectName);
					columnList.add(column);
				} catch (Exception e) {
				}
			}
			// Each relationship needs childSObject, field and relationshipName to be readable as
			// strings; an entry where any read throws is left out of the list with no log entry.
			for (int i = 0; i < childRelationships.length(); i++) {
				JSONObject childRelationship = childRelationships.getJSONObject(i);
				ChildRelationshipDto childRelationshipDto = new ChildRelationshipDto();
				try {
					childRelationshipDto.setEntityName(childRelationship.getString("childSObject"));
					childRelationshipDto.setReferencingField(childRelationship.getString("field"));
					childRelationshipDto.setRelationshipName(childRelationship.getString("relationshipName"));
					childRelationshipList.add(childRelationshipDto);
				} catch (Exception e) {
				}

			}
			// Columns and relationships are set only after both loops finish, so an exception
			// earlier leaves the previous lists on the table while its name and flags are already
			// updated.
			table.setColumns(columnList);
			table.setChildRelationshipList(childRelationshipList);
		} catch (Exception e) {
			ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			HttpSession httpSession = servletRequestAttributes.getRequest().getSession();
			boolean isProxyUsed = isUseHttpProxy() && isProxyConfigured();
			PortalLoggerUtil.log(null, "Error occured while fetching metadata object fields , proxy used: " + isProxyUsed, logger, Level.ERROR, httpSession, e);
			if (isProxyUsed) {
				throw new DataAccessException(e, 0, "There might be possible issues with proxy. Please check if the configured proxy is up and running", null);
			}
			if (e instanceof DataAccessException) {
				throw (DataAccessException) e;
			}
			throw new DataAccessException(e, null);
		}
	}

	public void fetchUserProfile(Authentication authentication, AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public String getCreatedTimeStampFieldName(TableDto table) {
		return null;
	}

	public String getCreatedUserFieldName(TableDto table) {
		return null;
	}

	public String getLastModifiedTimeStampFieldName(TableDto table) {
		return null;
	}

	public String getLastModifiedUserFieldName(TableDto table) {
		return null;
	}

	public void getServerTime(Authentication authentication, AsyncContext asyncContext, AsyncHandler<String> asyncHandler, TenantContext tenantContext)
			throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public String getSoftDeleteFieldName(TableDto table) {
		return null;
	}

	public void insertEntityRelations(List<TableDto> tables, String entityName, AsyncContext asyncContext,
			AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void insertMetaData(List<TableDto> tables, String metaDataName, AsyncContext asyncContext,
			AsyncHandler<ResponseDto> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void selectEntityRecords(SelectQueryDto selectQuery, Authentication authentication, AsyncContext asyncContext,
			AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}

	public void updateEntityRecords(UpdateQueryDto updateQuery, Authentication authentication, AsyncContext asyncContext,
			AsyncHandler<String> asyncHandler, TenantContext tenantContext) throws DataAccessException {
		throw new DataAccessException(13, "Method not implemented", null);
	}
	
	/** This method will return list of metadata objects for the given SalesForce account
	 *  It performs authentication and fetches metadata object list by making respective calls to webservice
	 * 
	 * @param authentication holds salesforce credentials
	 * @param useHttpProxy indicates whether to use http proxy or not
	 * @return arraylist of metadata objects
	 * @throws Exception when error occurs while trying to fetch metadata objects
	 */
	public ArrayList<String> getMetadataObjects(SalesforceAuthentication authentication, boolean useHttpProxy) throws Exception {
		// Sets the proxy flag first, because both calls below read it, and authenticates on every
		// call so the token is fresh before listing.
		try {
			setUseHttpProxy(useHttpProxy);
			authenticateService(authentication, null, null, null);
			fetchMetadataObjects(authentication, null, null, null);
		} catch (Exception e) {
			throw e;
		}
		// Returns the instance's own list rather than a copy, so a later call on this connector
		// clears and refills the list already handed out.
		return sfObjectList;
	}
	
	/**
	 * This method will fetch the metadata object fields of the given entity.
	 * @param objectName
	 *          entity name whose fields are fetched.
	 * @param authentication
	 *          SalesforceAuthentication object
	 * @param useHttpProxy
	 *          boolean value indicating whether proxy option is selected or not.
	 * @throws Exception
	 *           Exception if any during authentication/fetch fields.
	 * @return table
	 *          Table metadata object.
	 */
	public TableDto getMetadataObjectFields(String objectName, SalesforceAuthentication authentication, boolean useHttpProxy) throws Exception {
		// Authenticates again for each object described, then returns the shared table filled in
		// by fetchMetadataObjectFields.
		try {
			setUseHttpProxy(useHttpProxy);
			authenticateService(authentication, null, null, null);
			fetchMetadataObjectFields(objectName, authentication, null, null, null);
			// The returned object is the instance field, so a later describe on this connector
			// changes what an earlier caller holds.
			return table;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean isUseHttpProxy() {
		return useHttpProxy;
	}

	/**
	 * Must be set before a request method runs; the flag is only read when a request is built or
	 * an error is handled.
	 */
	public void setUseHttpProxy(boolean useHttpProxy) {
		this.useHttpProxy = useHttpProxy;
	}

	/**
	 * Reports whether the current session holds proxy details; it is used only to choose error
	 * messages.
	 */
	private boolean isProxyConfigured() {
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
		HttpSession httpSession = servletRequestAttributes.getRequest().getSession();
		// HttpSession.getSession() with no argument creates a session if none exists, so checking
		// the proxy can start a new session.
		Proxy proxy = (Proxy) httpSession.getAttribute("proxy_config");
		boolean proxyConfigured = false;
		// A stored Proxy counts only when it reports its details as available; a missing attribute
		// yields false.
		if (proxy != null && proxy.isProxyDetailsAvailable()) {
			proxyConfigured = true;
		}
		return proxyConfigured;
	}

	/**
	 * Reads the proxy from the "proxy_config" session attribute and lets RESTTestService apply it
	 * to the request and context; it does not check whether the attribute is present.
	 */
	private void addProxy(HttpUriRequest httpUriRequest, HttpContext context) throws MalformedURLException {
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
		HttpSession httpSession = servletRequestAttributes.getRequest().getSession();
		Proxy proxy = (Proxy) httpSession.getAttribute("proxy_config");
		RESTTestService.addProxySettings(httpUriRequest, context, proxy);
	}

}

/*
 * Browses an API catalog for a designer as a tree of groups, versions and resources, returning
 * each level as a JSON object, and reports which HTTP methods a chosen resource allows. Each
 * public fetch walks down from the top: it reads the groups, then the matching group's versions,
 * then that version's resources, so every call repeats all the lookups above it. Each asynchronous
 * adapter call (initialize, login, explore, fetchDetails) is made blocking in the same way. A
 * fresh one-count latch is put on the shared context, the callback stores its result or exception
 * there, then the caller waits and rethrows on failure. When file content is supplied, login is
 * skipped and the group and version levels are each synthesized as a single "Default" entry.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.async.AsyncClientFactory;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.UserProfile;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.mule.adapter.MuleDataAdapter;
import com.wellato.mule.metadata.MuleAnypointMetadataExplorer;
import com.wellato.mule.metadata.model.MuleAnypointApiEntityGroupMetadata;
import com.wellato.mule.metadata.model.MuleAnypointVersionEntityGroupMetadata;
import com.wellato.mule.metadata.model.MuleEntityMetadata;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ProxyServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class MuleSoftConnector {

	/**
	 * Top-level keys of the objects returned by fetchAPIGroups, fetchAPIVersions and
	 * fetchAPIResources; each maps to an array of entries built from the name, displayName and
	 * description keys below.
	 */
	public static String GROUPS = "apiGroups";
	public static String VERSIONS = "apiVersions";
	public static String RESOURCES = "apiResources";
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "displayName";
	private static final String DESCRIPTION = "description";
	/**
	 * Key of the array returned by fetchOperations.
	 */
	private static final String SUPPORTED_METHODS = "supportedMethods";

	/**
	 * Created once in the constructor and used for the login and every explore call afterwards.
	 */
	private MuleDataAdapter muleDataAdapter;
	private HashMap<String, String> connectionParams;
	/**
	 * Shared by every call on this instance: each blocking step replaces its latch and reads its
	 * results back from it, so calls on one instance must run one after another, or a second call
	 * would swap the latch the first is waiting on.
	 */
	private MuleSoftContext context;
	/**
	 * Set only in the constructor; it picks file mode or remote mode in each fetch and in
	 * populateConnectionParamsAndContext.
	 */
	private boolean isRAML = false;

	/**
	 * The order matters: isRAML must be set before populateConnectionParamsAndContext, which
	 * branches on it, and initializeConnection needs both the adapter and the context. The
	 * constructor returns only after the adapter reports back, and it throws the adapter's
	 * DataAdapterException if initialization fails.
	 */
	public MuleSoftConnector(HashMap<String, String> connectionProperties,
			byte[] ramlFileContent, boolean useHttpProxy) throws Exception {

		// A null byte array means remote mode, which takes UserName and Password from
		// connectionProperties instead.
		if (ramlFileContent != null) {
			isRAML = true;
		}

		populateConnectionParamsAndContext(connectionProperties, ramlFileContent);
		// This rebuilds this thread's async HTTP client config before the adapter is created
		// and initialized, so the adapter picks up the new redirect and proxy settings.
		addAsyncClientSettings(useHttpProxy);
		// The adapter class is registered under its type key, then an instance is requested from
		// the factory under that same key and cast back to the concrete type.
		DataAdapterFactory dataAdapterFactory = DataAdapterFactory.getInstance();
		dataAdapterFactory.registerDataAdapter(
				DataAdapterFactory.DataAdapterType.KONY_MULE.toString(), MuleDataAdapter.class);
		muleDataAdapter = (MuleDataAdapter) dataAdapterFactory
				.getDataAdapterInstance(DataAdapterFactory.DataAdapterType.KONY_MULE.toString());
		initializeConnection();
	}

	/**
	 * A blank display name (null, empty or whitespace) falls back to the name; for example, name
	 * "orders" with displayName "  " gives displayName "orders". A null description leaves that
	 * key out, because org.json's put removes a key when given null. In file mode the array holds
	 * one entry named "Default".
	 */
	public JSONObject fetchAPIGroups() throws DataAdapterException,
			InterruptedException {

		List<Metadata> groups = fetchGroups();
		JSONArray apiGroupObjects = new JSONArray();
		for (Metadata apiGroup : groups) {

			JSONObject apiGroupObj = new JSONObject();
			apiGroupObj.put(NAME, apiGroup.getName());
			apiGroupObj.put(DISPLAY_NAME, StringUtils.isNotBlank(apiGroup.getDisplayName()) ? apiGroup.getDisplayName() : apiGroup.getName());
			apiGroupObj.put(DESCRIPTION, apiGroup.getDescription());

			apiGroupObjects.put(apiGroupObj);
		}
		JSONObject apiGroups = new JSONObject();
		apiGroups.put(GROUPS, apiGroupObjects);
		return apiGroups;
	}

	/**
	 * A group name with no exact match gives an empty apiVersions array, not an error.
	 */
	public JSONObject fetchAPIVersions(String apiGroup)
			throws DataAdapterException, Exception {

		List<Metadata> versions = fetchVersionsByGroup(apiGroup);
		JSONArray apiversionList = new JSONArray();

		for (Metadata apiVersionObject : versions) {
			JSONObject apiVersionObj = new JSONObject();
			apiVersionObj.put(NAME, apiVersionObject.getName());
			apiVersionObj.put(DISPLAY_NAME, StringUtils.isNotBlank(apiVersionObject.getDisplayName()) ? apiVersionObject.getDisplayName() : apiVersionObject.getName());
			apiVersionObj.put(DESCRIPTION, apiVersionObject.getDescription());
			apiversionList.put(apiVersionObj);
		}

		JSONObject apiVersions = new JSONObject();
		apiVersions.put(VERSIONS, apiversionList);
		return apiVersions;
	}

	/**
	 * If either the group or the version has no exact match, this returns an empty apiResources
	 * array. In file mode only the version name "Default" matches.
	 */
	public JSONObject fetchAPIResources(String apiGroup, String apiVersion)
			throws DataAdapterException, Exception {

		List<Metadata> resources = fetchResourcesByGroupAndVersion(apiGroup,
				apiVersion);
		JSONArray apiResourceList = new JSONArray();
		for (Metadata apiResource : resources) {
			JSONObject apiResourceObj = new JSONObject();
			apiResourceObj.put(NAME, apiResource.getName());
			apiResourceObj.put(DISPLAY_NAME, StringUtils.isNotBlank(apiResource.getDisplayName()) ? apiResource.getDisplayName() : apiResource.getName());
			apiResourceObj.put(DESCRIPTION, apiResource.getDescription());
			apiResourceList.put(apiResourceObj);
		}

		JSONObject apiResources = new JSONObject();
		apiResources.put(RESOURCES, apiResourceList);
		return apiResources;

	}

	/**
	 * Permission flags are mapped to methods in a fixed order: POST, then PUT and PATCH together,
	 * then DELETE, then GET. For example, a resource that is only readable and updatable gives
	 * ["PUT","PATCH","GET"].
	 */
	public JSONObject fetchOperations(String apiGroup, String apiVersion,
			String apiResource) throws DataAdapterException, Exception {

		MuleEntityMetadata resource = fetchEntityByGroupVersionAndResource(
				apiGroup, apiVersion, apiResource);
		// A resource that is not found is reported as an error here, whereas the list fetches
		// return empty.
		if (resource == null) {
			throw new DataAdapterException("Failed to fetch resource "
					+ apiResource);
		}
		EntityPermissions permissions = resource.getPermission();
		JSONArray supportedMethods = new JSONArray();

		if (permissions.isCreatable()) {
			supportedMethods.put("POST");
		}
		if (permissions.isUpdatable()) {
			supportedMethods.put("PUT");
			supportedMethods.put("PATCH");
		}
		if (permissions.isDeletable()) {
			supportedMethods.put("DELETE");
		}
		if (permissions.isReadable()) {
			supportedMethods.put("GET");
		}
		JSONObject operations = new JSONObject();
		operations.put(SUPPORTED_METHODS, supportedMethods);
		return operations;

	}

	/**
	 * The first resource whose name equals apiResource exactly is chosen. The value returned is
	 * the detailed entity stored by the fetchDetails callback, not the list element itself. If
	 * nothing matches, it returns null.
	 */
	public MuleEntityMetadata fetchEntityByGroupVersionAndResource(
			String apiGroup, String apiVersion, String apiResource)
			throws DataAdapterException, InterruptedException {
		List<Metadata> resources = fetchResourcesByGroupAndVersion(apiGroup,
				apiVersion);
		for (Metadata resourceObj : resources) {
			if (resourceObj.getName().equals(apiResource)) {
				MuleEntityMetadata resource = (MuleEntityMetadata) resourceObj;
				exploreAPIEntity(resource, context);
				return (MuleEntityMetadata) context.getApiEntity();
			}
		}
		return null;

	}

	private List<Metadata> fetchResourcesByGroupAndVersion(String apiGroup,
			String apiVersion) throws DataAdapterException, InterruptedException {

		List<Metadata> versions = fetchVersionsByGroup(apiGroup);
		for (Metadata versionObj : versions) {
			if (versionObj.getName().equals(apiVersion)) {
				// In file mode the matched version node is not used; the resource list comes from
				// exploring at the top level, so it is read back from apiGroupsList.
				if (isRAML) {
					getAPIGroupsList(context);
					return context.getApiGroupsList();
				} else {
					// In remote mode the version node is explored for its children, which the
					// callback stores in apiEntitiesList.
					getAPIResourcesList(
							(MuleAnypointVersionEntityGroupMetadata) (versionObj),
							context);
					return context.getApiEntitiesList();
				}
			}
		}
		// No version with that name: empty list.
		return new ArrayList<Metadata>();

	}

	private List<Metadata> fetchVersionsByGroup(String apiGroup)
			throws DataAdapterException, InterruptedException {

		List<Metadata> groups = fetchGroups();
		for (Metadata apiGroupObj : groups) {
			if (apiGroupObj.getName().equals(apiGroup)) {
				// File mode builds a single version named "Default", with all its other
				// constructor arguments null, without calling the adapter.
				if (isRAML) {
					ArrayList<Metadata> versions = new ArrayList<Metadata>();
					String versionName = "Default";
					MuleAnypointVersionEntityGroupMetadata apiVersion = new MuleAnypointVersionEntityGroupMetadata(
							null, null, null, versionName, null);
					versions.add(apiVersion);
					return versions;
				} else {

					MuleAnypointApiEntityGroupMetadata apiGroupObject = (MuleAnypointApiEntityGroupMetadata) (apiGroupObj);
					// The group's versions are explored under its node and read back from
					// apiVersionGroupsList.
					getAPIVersionGroupsList(apiGroupObject, context);
					return context.getApiVersionGroupsList();
				}

			}
		}
		return new ArrayList<Metadata>();

	}

	private List<Metadata> fetchGroups() throws DataAdapterException,
			InterruptedException {

		// This runs at the start of every fetch, so remote mode logs in again on each public call;
		// in file mode authenticate returns at once.
		authenticate(isRAML);
		if (isRAML) {
			ArrayList<Metadata> groups = new ArrayList<Metadata>();
			String groupName = "Default";
			MuleAnypointApiEntityGroupMetadata apiGroup = new MuleAnypointApiEntityGroupMetadata(
					null, null, groupName);
			groups.add(apiGroup);
			return groups;

		} else {
			getAPIGroupsList(context);
			return context.getApiGroupsList();
		}
	}

	/**
	 * Passing true returns immediately without touching the context. Otherwise this logs in with
	 * connectionParams and blocks until a handler runs. On failure it throws the exception the
	 * onError handler stored.
	 */
	public void authenticate(boolean skipAuth) throws DataAdapterException,
			InterruptedException {

		if (skipAuth) {
			return;
		}
		// The latch must be on the context before login starts, because the handlers count down
		// whatever latch the context holds when they run.
		context.setCountDownLatch(new CountDownLatch(1));
		muleDataAdapter.login(connectionParams, context,
				new AsyncHandler<UserProfile>() {

					@Override
					public void onSuccess(UserProfile userProfile,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(true);
						muleSoftContext.getCountDownLatch().countDown();
					}

					@Override
					public void onError(
							DataAdapterException dataAdapterException,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(false);
						muleSoftContext
								.setDataAdapterException(dataAdapterException);
						muleSoftContext.getCountDownLatch().countDown();
					}
				});

		// This await has no timeout, so the thread stays blocked until the adapter calls one of
		// the two handlers.
		context.getCountDownLatch().await();
		if (!context.isSuccess()) {
			throw context.getDataAdapterException();
		}
	}

	/**
	 * The same latch pattern as authenticate, with connectionParams wrapped in
	 * ConnectionProperties.
	 */
	private void initializeConnection() throws DataAdapterException,
			InterruptedException {

		context.setCountDownLatch(new CountDownLatch(1));
		muleDataAdapter.initialize(new ConnectionProperties(connectionParams),
				context, new AsyncHandler<DataAdapter>() {

					@Override
					public void onSuccess(DataAdapter dataAdapter,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(true);
						muleSoftContext.getCountDownLatch().countDown();
					}

					@Override
					public void onError(
							DataAdapterException dataAdapterException,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(false);
						muleSoftContext
								.setDataAdapterException(dataAdapterException);
						muleSoftContext.getCountDownLatch().countDown();
					}
				});

		context.getCountDownLatch().await();
		if (!context.isSuccess()) {
			throw context.getDataAdapterException();
		}
	}

	/**
	 * Explores with no parent node, which gives the top level of the tree. The callback stores
	 * that list in apiGroupsList, overwriting any earlier one.
	 */
	private void getAPIGroupsList(MuleSoftContext muleSoftContext)
			throws DataAdapterException, InterruptedException {

		muleSoftContext.setCountDownLatch(new CountDownLatch(1));
		MetadataExplorer muleMetadataExplorer = muleDataAdapter
				.getMetaDataExplorer();
		muleMetadataExplorer.explore(muleSoftContext, null,
				new AsyncHandler<List<Metadata>>() {

					@Override
					public void onSuccess(List<Metadata> apiEntityList,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(true);
						muleSoftContext.setApiGroupsList(apiEntityList);
						muleSoftContext.getCountDownLatch().countDown();
					}

					@Override
					public void onError(
							DataAdapterException dataAdapterException,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(false);
						muleSoftContext
								.setDataAdapterException(dataAdapterException);
						muleSoftContext.getCountDownLatch().countDown();
					}
				});

		muleSoftContext.getCountDownLatch().await();
		if (!muleSoftContext.isSuccess()) {
			throw muleSoftContext.getDataAdapterException();
		}
	}

	/**
	 * The explorer is cast to its concrete type before calling the overload that takes a parent
	 * node; the group's children land in apiVersionGroupsList.
	 */
	private void getAPIVersionGroupsList(Metadata apiNode,
			MuleSoftContext muleSoftContext) throws DataAdapterException,
			InterruptedException {
		
		muleSoftContext.setCountDownLatch(new CountDownLatch(1));
		MuleAnypointMetadataExplorer muleMetadataExplorer
			= (MuleAnypointMetadataExplorer) muleDataAdapter
				.getMetaDataExplorer();
		muleMetadataExplorer.explore(muleSoftContext, null, apiNode,
				new AsyncHandler<List<Metadata>>() {

					@Override
					public void onSuccess(List<Metadata> apiVersionList,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(true);
						muleSoftContext.setApiVersionGroupsList(apiVersionList);
						muleSoftContext.getCountDownLatch().countDown();
					}

					@Override
					public void onError(
							DataAdapterException dataAdapterException,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(false);
						muleSoftContext
								.setDataAdapterException(dataAdapterException);
						muleSoftContext.getCountDownLatch().countDown();
					}
				});

		muleSoftContext.getCountDownLatch().await();
		if (!muleSoftContext.isSuccess()) {
			throw muleSoftContext.getDataAdapterException();
		}

	}

	/**
	 * The children of the version node land in apiEntitiesList.
	 */
	private void getAPIResourcesList(Metadata versionNode,
			MuleSoftContext muleSoftContext) throws DataAdapterException,
			InterruptedException {

		muleSoftContext.setCountDownLatch(new CountDownLatch(1));
		MetadataExplorer muleMetadataExplorer = muleDataAdapter
				.getMetaDataExplorer();

		muleMetadataExplorer.explore(muleSoftContext, null, versionNode,
				new AsyncHandler<List<Metadata>>() {

					@Override
					public void onSuccess(List<Metadata> apiEntitiesList,
							Context context) {

						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(true);
						muleSoftContext.setApiEntitiesList(apiEntitiesList);
						muleSoftContext.getCountDownLatch().countDown();
					}

					@Override
					public void onError(
							DataAdapterException dataAdapterException,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(false);
						muleSoftContext
								.setDataAdapterException(dataAdapterException);
						muleSoftContext.getCountDownLatch().countDown();
					}
				});

		muleSoftContext.getCountDownLatch().await();
		if (!muleSoftContext.isSuccess()) {
			throw muleSoftContext.getDataAdapterException();
		}

	}

	/**
	 * Asks for the full details of one entity. The callback's result replaces apiEntity on the
	 * context.
	 */
	private void exploreAPIEntity(Metadata entity,
			MuleSoftContext muleSoftContext) throws DataAdapterException,
			InterruptedException {

		muleSoftContext.setCountDownLatch(new CountDownLatch(1));
		MetadataExplorer muleMetadataExplorer = muleDataAdapter
				.getMetaDataExplorer();
		muleMetadataExplorer.fetchDetails(muleSoftContext, entity,
				new AsyncHandler<Metadata>() {

					@Override
					public void onSuccess(Metadata entity, Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(true);
						muleSoftContext.setApiEntity(entity);
						muleSoftContext.getCountDownLatch().countDown();
					}

					@Override
					public void onError(
							DataAdapterException dataAdapterException,
							Context context) {
						MuleSoftContext muleSoftContext = (MuleSoftContext) context;
						muleSoftContext.setSuccess(false);
						muleSoftContext
								.setDataAdapterException(dataAdapterException);
						muleSoftContext.getCountDownLatch().countDown();
					}
				});

		muleSoftContext.getCountDownLatch().await();
		if (!muleSoftContext.isSuccess()) {
			throw muleSoftContext.getDataAdapterException();
		}

	}

	/**
	 * Redirects are always followed. A proxy is set only when useHttpProxy is true and the HTTP
	 * session holds a "proxy_config" Proxy whose details are available. This path needs a request
	 * bound to the current thread, since Spring's currentRequestAttributes throws
	 * IllegalStateException otherwise, and getSession() creates a session if there is none.
	 */
	private static void addAsyncClientSettings(boolean useHttpProxy) {
		// Destroys this thread's async client before the new config is set, so that its later
		// requests build a client from the config below.
		AsyncClientFactory.getAsyncClient().destroy();
		AsyncHttpClientConfig.Builder asc = new AsyncHttpClientConfig.Builder();
		asc.setFollowRedirect(true);

		if (useHttpProxy) {
			ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
			HttpSession httpSession = servletRequestAttributes.getRequest().getSession();

			Proxy p = (Proxy) httpSession.getAttribute("proxy_config");

			// A missing or incomplete proxy entry means no proxy server is set at all.
			if (p == null || !p.isProxyDetailsAvailable()) {
				asc.setProxyServer(null);
			} else {
				ProxyServer proxyServ = null;
				// The authentication name is compared case-insensitively. "BasicAuthentication"
				// passes host, port, username and password. "NtlmAuthentication" also selects the
				// NTLM protocol and sets the domain. Any other value, including null, gives a
				// proxy with host and port only.
				if ("BasicAuthentication".equalsIgnoreCase(p.getAuthentication()) || "NtlmAuthentication".equalsIgnoreCase(p.getAuthentication())) {
					if ("BasicAuthentication".equalsIgnoreCase(p.getAuthentication())) {
						proxyServ = new ProxyServer(p.getHost(), p.getPort(), p.getUsername(), p.getPassword());
					} else if ("NtlmAuthentication".equalsIgnoreCase(p.getAuthentication())) {
						proxyServ = new ProxyServer(ProxyServer.Protocol.NTLM, p.getHost(), p.getPort(), p.getUsername(), p.getPassword());
						proxyServ.setNtlmDomain(p.getNtlmdomain());
					}
				} else {
					proxyServ = new ProxyServer(p.getHost(), p.getPort());
				}

				asc.setProxyServer(proxyServ);
			}
		}

		AsyncHttpClientConfig cc = asc.build();
		AsyncClientFactory.setHttpClientConfig(cc);
	}

	/**
	 * A new parameter map and a new context are created on each call. In file mode the only
	 * parameter is metadata_source, and the file bytes reach the adapter as a stream stored on the
	 * context under the session token "raml_source".
	 */
	private void populateConnectionParamsAndContext(
			HashMap<String, String> connectionProperties, byte[] ramlFileContent) {

		connectionParams = new HashMap<String, String>();
		context = new MuleSoftContext();

		if (isRAML) {
			connectionParams.put("metadata_source",
					String.valueOf(3));
			context.putSessionToken("raml_source",
					new ByteArrayInputStream(ramlFileContent));
		} else {
			// A missing UserName or Password key in connectionProperties is copied through as a
			// null value.
			connectionParams.put("logon_type", String.valueOf(1));
			connectionParams.put("metadata_user",
					connectionProperties.get("UserName"));
			connectionParams.put("metadata_password",
					connectionProperties.get("Password"));
			connectionParams.put("metadata_source",
					String.valueOf(1));
		}
	}
}

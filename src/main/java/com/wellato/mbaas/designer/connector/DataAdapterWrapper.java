/*
 * Turns the callback-based DataAdapter API into blocking calls. Each operation installs a
 * count-one CountDownLatch on a DataAdapterContext and passes a handler that records success, the
 * result or the exception on that context and then counts down. The operation waits on the latch
 * and rethrows the recorded exception if the handler reported failure. Subclasses supply
 * dataAdapter and connectionParams. testConnection and authenticate initialize the adapter first,
 * while explore and fetchDetails use it as it stands and leave their results on the caller's
 * context. The class also holds shared JSON key names, maps FieldType values to type strings and
 * builds the async HTTP client's proxy configuration.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.async.AsyncClientFactory;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.UserProfile;
import com.wellato.mbaas.portal.entity.Proxy;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ProxyServer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DataAdapterWrapper {

    /**
     * Must be set by a subclass before any method here is used, since every operation dereferences
     * it.
     */
    protected DataAdapter dataAdapter;

    /**
     * Only authenticate reads this map, passing it to login; initialization uses the properties
     * handed in by the caller instead.
     */
    protected HashMap<String, String> connectionParams;

    /**
     * JSON key names that subclasses such as AWSAPIConnector use when building their responses.
     */
    public static final String NAME = "name";

    public static final String DISPLAY_NAME = "displayName";

    public static final String DESCRIPTION = "description";

    public static final String SUPPORTED_METHODS = "supportedMethods";

    private void initializeConnection(final HashMap<String, String> requiredProperties) throws DataAdapterException, InterruptedException {

        // Uses a private context of its own, so initialization never overwrites the latch, flag or
        // exception on a caller's context.
        final ConnectionProperties connectionProperties = new ConnectionProperties(requiredProperties);
        final DataAdapterContext dataAdapterContext = new DataAdapterContext();
        dataAdapterContext.setCountDownLatch(new CountDownLatch(1));

        // The handler may run on another thread, so the context carries its outcome back. The
        // countdown comes last, so the flag and exception are set before the waiting thread reads
        // them after await.
        this.dataAdapter.initialize(connectionProperties, dataAdapterContext, new AsyncHandler<DataAdapter>() {

            @Override
            public void onSuccess(final DataAdapter dataAdapter, final Context context) {
                DataAdapterContext dataAdapterContext = (DataAdapterContext) context;
                dataAdapterContext.setSuccess(true);
                dataAdapterContext.getCountDownLatch().countDown();
            }

            @Override
            public void onError(final DataAdapterException dataAdapterException, final Context context) {
                DataAdapterContext dataAdapterContext = (DataAdapterContext) context;
                dataAdapterContext.setSuccess(false);
                dataAdapterContext.setDataAdapterException(dataAdapterException);
                dataAdapterContext.getCountDownLatch().countDown();
            }
        });

        // await has no timeout, so this thread blocks until one of the two handlers runs.
        dataAdapterContext.getCountDownLatch().await();

        if (!dataAdapterContext.isSuccess()) {
            // Rethrows the adapter's own exception object, so callers see the original failure
            // cause.
            throw dataAdapterContext.getDataAdapterException();
        }

    }

    /**
     * Precondition: context must already hold a fresh count-one latch, because this method waits
     * on it without creating one. If this method returns, the result is true, because a failure is
     * thrown instead.
     */
    public boolean testConnection(final HashMap<String, String> requiredProperties, final DataAdapterContext context) throws DataAdapterException, Exception {

        // Initializes the adapter again on every call, with the properties passed in here, before
        // the connection test.
        initializeConnection(requiredProperties);

        this.dataAdapter.testConnection(new AsyncHandler<DataAdapter>() {

            @Override
            public void onSuccess(final DataAdapter dataAdapter, final Context context) {
                DataAdapterContext dataAdapterContext = (DataAdapterContext) context;
                dataAdapterContext.setSuccess(true);
                dataAdapterContext.getCountDownLatch().countDown();
            }

            @Override
            public void onError(final DataAdapterException dataAdapterException, final Context context) {
                DataAdapterContext dataAdapterContext = (DataAdapterContext) context;
                dataAdapterContext.setSuccess(false);
                dataAdapterContext.setDataAdapterException(dataAdapterException);
                dataAdapterContext.getCountDownLatch().countDown();
            }
        }, context);
        context.getCountDownLatch().await();
        if (!context.isSuccess()) {
            throw context.getDataAdapterException();
        }
        return context.isSuccess();
    }

    /**
     * Has the same latch precondition as testConnection. The success handler does not store the
     * UserProfile, so the returned context reports success but carries no profile set by this
     * method.
     */
    public DataAdapterContext authenticate(final HashMap<String, String> requiredProperties, final DataAdapterContext context) throws DataAdapterException, Exception {

        initializeConnection(requiredProperties);

        this.dataAdapter.login(this.connectionParams, context, new AsyncHandler<UserProfile>() {

            @Override
            public void onSuccess(final UserProfile userProfile, final Context context) {
                DataAdapterContext dataAdapterContext = (DataAdapterContext) context;
                dataAdapterContext.setSuccess(true);
                dataAdapterContext.getCountDownLatch().countDown();
            }

            @Override
            public void onError(final DataAdapterException dataAdapterException, final Context context) {
                DataAdapterContext dataAdapterContext = (DataAdapterContext) context;
                dataAdapterContext.setSuccess(false);
                dataAdapterContext.setDataAdapterException(dataAdapterException);
                dataAdapterContext.getCountDownLatch().countDown();
            }
        });
        context.getCountDownLatch().await();
        if (!context.isSuccess()) {
            throw context.getDataAdapterException();
        }
        return context;
    }

    public String getFullJSONForMetadata(final Metadata entityMetadata) throws Exception {

        // The formatter is reached through the installed adapter's metadata explorer, so the JSON
        // form depends on which adapter the subclass installed.
        MetadataExplorer metaDataExplorer = this.dataAdapter.getMetaDataExplorer();
        MetadataFormatter metadataFormatter = metaDataExplorer.getMetadataFormatter();
        return metadataFormatter.toJSON(entityMetadata, 0, false);
    }

    public Metadata getEntityMetadataFromJSON(final String entityMetadata) throws Exception {

        MetadataExplorer metaDataExplorer = this.dataAdapter.getMetaDataExplorer();
        MetadataFormatter metadataFormatter = metaDataExplorer.getMetadataFormatter();
        return metadataFormatter.fromJSON(entityMetadata.toString());
    }

    public String getJSONForMetadata(final Metadata entityMetadata) throws Exception {

        MetadataExplorer metaDataExplorer = this.dataAdapter.getMetaDataExplorer();
        MetadataFormatter metadataFormatter = metaDataExplorer.getMetadataFormatter();
        return metadataFormatter.toJSON(entityMetadata);
    }

    public Entity getEntity(final EntityMetadata entityMetadata) {

        return this.dataAdapter.createEntity(entityMetadata);
    }

    /**
     * Installs a new latch on every call, so one context can serve successive explores. Because
     * the latch and results live on the context, calls that share a context must not overlap.
     */
    protected void explore(final DataAdapterContext dataAdapterContext, final Criteria criteria) throws DataAdapterException, InterruptedException {

        dataAdapterContext.setCountDownLatch(new CountDownLatch(1));

        MetadataExplorer metaDataExplorer = this.dataAdapter.getMetaDataExplorer();

        metaDataExplorer.explore(dataAdapterContext, criteria, new AsyncHandler<List<Metadata>>() {

            // The result list replaces any list left by an earlier call on the same context;
            // callers read it afterwards with getMetadataList.
            @Override
            public void onSuccess(final List<Metadata> metadataList, final Context context) {
                ((DataAdapterContext) context).setMetadataList(metadataList);
                ((DataAdapterContext) context).setSuccess(true);
                ((DataAdapterContext) context).getCountDownLatch().countDown();
            }

            @Override
            public void onError(final DataAdapterException dataAdapterException, final Context context) {
                ((DataAdapterContext) context).setSuccess(false);
                ((DataAdapterContext) context).setDataAdapterException(dataAdapterException);
                ((DataAdapterContext) context).getCountDownLatch().countDown();
            }
        });

        dataAdapterContext.getCountDownLatch().await();

        if (!dataAdapterContext.isSuccess()) {
            throw dataAdapterContext.getDataAdapterException();
        }
    }

    /**
     * Follows the same blocking flow as the two-argument explore, but also passes metaData to the
     * explorer; the returned list again replaces the context's list.
     */
    protected void explore(final DataAdapterContext dataAdapterContext, final Criteria criteria, final Metadata metaData) throws DataAdapterException, InterruptedException {

        dataAdapterContext.setCountDownLatch(new CountDownLatch(1));

        MetadataExplorer metaDataExplorer = this.dataAdapter.getMetaDataExplorer();

        metaDataExplorer.explore(dataAdapterContext, criteria, metaData, new AsyncHandler<List<Metadata>>() {

            @Override
            public void onSuccess(final List<Metadata> metadataList, final Context context) {
                ((DataAdapterContext) context).setMetadataList(metadataList);
                ((DataAdapterContext) context).setSuccess(true);
                ((DataAdapterContext) context).getCountDownLatch().countDown();
            }

            @Override
            public void onError(final DataAdapterException dataAdapterException, final Context context) {
                ((DataAdapterContext) context).setSuccess(false);
                ((DataAdapterContext) context).setDataAdapterException(dataAdapterException);
                ((DataAdapterContext) context).getCountDownLatch().countDown();
            }
        });

        dataAdapterContext.getCountDownLatch().await();

        if (!dataAdapterContext.isSuccess()) {
            throw dataAdapterContext.getDataAdapterException();
        }
    }

    /**
     * Follows the same blocking flow, but on success a single Metadata is stored with setMetadata
     * rather than a list.
     */
    protected void fetchDetails(final DataAdapterContext dataAdapterContext, final Metadata metaData) throws DataAdapterException, InterruptedException {

        dataAdapterContext.setCountDownLatch(new CountDownLatch(1));

        MetadataExplorer metaDataExplorer = this.dataAdapter.getMetaDataExplorer();

        metaDataExplorer.fetchDetails(dataAdapterContext, metaData, new AsyncHandler<Metadata>() {

            @Override
            public void onSuccess(final Metadata metadata, final Context context) {
                ((DataAdapterContext) context).setMetadata(metadata);
                ((DataAdapterContext) context).setSuccess(true);
                ((DataAdapterContext) context).getCountDownLatch().countDown();
            }

            @Override
            public void onError(final DataAdapterException dataAdapterException, final Context context) {
                ((DataAdapterContext) context).setSuccess(false);
                ((DataAdapterContext) context).setDataAdapterException(dataAdapterException);
                ((DataAdapterContext) context).getCountDownLatch().countDown();
            }
        });

        dataAdapterContext.getCountDownLatch().await();

        if (!dataAdapterContext.isSuccess()) {
            throw dataAdapterContext.getDataAdapterException();
        }
    }

    /**
     * DATETIME gives "date", DOUBLE and INT give "number", and BOOLEAN, DATE and BINARY give the
     * lowercased toString() of the constant. Any other value gives "string"; null also gives
     * "string", since the == checks do not throw on null.
     */
    public static String getDataType(final FieldType fieldType) {

        String dataType = null;

        if (fieldType == FieldType.DATETIME) {
            dataType = "date";
        } else if (fieldType == FieldType.DOUBLE || fieldType == FieldType.INT) {
            dataType = "number";
        } else if (fieldType == FieldType.BOOLEAN || fieldType == FieldType.DATE) {
            dataType = fieldType.toString().toLowerCase();
        } else if (fieldType == FieldType.BINARY) {
            dataType = fieldType.toString().toLowerCase();
        } else {
            dataType = "string";
        }

        return dataType;
    }

    /**
     * Configures this thread's async HTTP client, using the proxy stored in the current session if requested.
     *
     * @param useHttpProxy
     *            whether the session's proxy configuration should be applied
     */
    public static void addProxySettings(final boolean useHttpProxy) {

        // Stays null, meaning no proxy, when useHttpProxy is false, when the session has no
        // proxy_config attribute, or when that attribute reports no proxy details.
        ProxyServer proxyServ = null;

        if (useHttpProxy) {
            // Spring's currentRequestAttributes throws IllegalStateException when no request is
            // bound to the current thread, so a true flag requires calling this during request
            // handling. getSession() creates a session if none exists.
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpSession httpSession = servletRequestAttributes.getRequest().getSession();

            // Fetch the Proxy information from the current http session
            Proxy proxy = (Proxy) httpSession.getAttribute("proxy_config");
            if (proxy != null && proxy.isProxyDetailsAvailable()) {
                // Authentication names are compared ignoring case. BasicAuthentication adds the
                // username and password, NtlmAuthentication adds them with the NTLM protocol and
                // domain, and any other value gives a host-and-port proxy with no credentials.
                if ("BasicAuthentication".equalsIgnoreCase(proxy.getAuthentication()) || "NtlmAuthentication".equalsIgnoreCase(proxy.getAuthentication())) {
                    if ("BasicAuthentication".equalsIgnoreCase(proxy.getAuthentication())) {
                        proxyServ = new ProxyServer(proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword());
                    } else if ("NtlmAuthentication".equalsIgnoreCase(proxy.getAuthentication())) {
                        proxyServ = new ProxyServer(ProxyServer.Protocol.NTLM, proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword());
                        proxyServ.setNtlmDomain(proxy.getNtlmdomain());
                    }
                } else {
                    proxyServ = new ProxyServer(proxy.getHost(), proxy.getPort());
                }
            }
        }
        // This thread's existing client is destroyed before the new config is installed, so the new
        // proxy setting takes effect; other requests keep their own clients.
        AsyncClientFactory.getAsyncClient().destroy();

        // The config is built on every call, so a false flag also installs a config whose proxy
        // server is null in place of any earlier proxy setting.
        final AsyncHttpClientConfig cc = new AsyncHttpClientConfig.Builder().setProxyServer(proxyServ).build();

        AsyncClientFactory.setHttpClientConfig(cc);
    }

}

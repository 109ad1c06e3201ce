package com.wellato.rdbms.adapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.UserProfile;
import com.wellato.rdbms.metadata.RDBMSMetadataExplorer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

/**
 * A relational database reached over JDBC. Each call's context (or, for login, the credentials)
 * carries the settings jdbc_driver, jdbc_address, user and password; every call opens its own
 * connection and closes it before it calls back.
 */
public class RDBMSDataAdapter implements DataAdapter {

    /**
     * These keys are read from both the context and the login credentials.
     */
    public static final String JDBC_DRIVER = "jdbc_driver";
    public static final String JDBC_ADDRESS = "jdbc_address";
    public static final String USER = "user";
    public static final String PASSWORD = "password";

    private final RDBMSMetadataExplorer metadataExplorer = new RDBMSMetadataExplorer();

    /** The settings come with each call, so there is nothing to set up. */
    @Override
    public void initialize(ConnectionProperties connectionProperties, Context context, AsyncHandler<DataAdapter> handler) {
        // Calls back at once, on the caller's thread.
        handler.onSuccess(this, context);
    }

    @Override
    public void testConnection(AsyncHandler<DataAdapter> handler, Context context) {
        try {
            // Success means the driver loaded and the sign-in was accepted; the connection is not
            // kept.
            connect(context).close();
        } catch (SQLException e) {
            // Only close() can raise SQLException here, since connect wraps its own into
            // DataAdapterException.
            handler.onError(new DataAdapterException(e.getMessage(), e.getSQLState()), context);
            return;
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        // Reached only when the connection opened and closed; each path calls the handler exactly
        // once.
        handler.onSuccess(this, context);
    }

    /** Signs in with the given settings, which must name the same four values as a context. */
    @Override
    public void login(Map<String, String> credentials, Context context, AsyncHandler<UserProfile> handler) {
        try {
            connect(credentials.get(JDBC_DRIVER), credentials.get(JDBC_ADDRESS), credentials.get(USER),
                    credentials.get(PASSWORD)).close();
        } catch (SQLException e) {
            handler.onError(new DataAdapterException(e.getMessage(), e.getSQLState()), context);
            return;
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        // The profile is empty; only the success of the sign-in is reported.
        handler.onSuccess(new UserProfile(), context);
    }

    @Override
    public MetadataExplorer getMetaDataExplorer() {
        return metadataExplorer;
    }

    @Override
    public Entity createEntity(EntityMetadata entityMetadata) {
        // The metadata argument is ignored; the entity always starts empty.
        return new Entity();
    }

    /** Opens a connection with the settings the context carries. */
    public static Connection connect(Context context) throws DataAdapterException {
        // Each cast throws ClassCastException if that setting in the context is not a String.
        return connect((String) context.get(JDBC_DRIVER), (String) context.get(JDBC_ADDRESS),
                (String) context.get(USER), (String) context.get(PASSWORD));
    }

    private static Connection connect(String driver, String address, String user, String password)
            throws DataAdapterException {
        try {
            // Without a driver class, DriverManager must find a registered driver for the address
            // on its own.
            if (driver != null) {
                Class.forName(driver);
            }
            // A null address makes getConnection throw SQLException, which is wrapped below.
            return DriverManager.getConnection(address, user, password);
        } catch (ClassNotFoundException e) {
            throw new DataAdapterException("JDBC driver class " + driver + " not found");
        } catch (SQLException e) {
            throw new DataAdapterException(e.getMessage(), e.getSQLState());
        }
    }
}

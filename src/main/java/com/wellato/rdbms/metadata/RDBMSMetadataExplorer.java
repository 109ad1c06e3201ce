/*
 * Walks a relational database's catalog through JDBC DatabaseMetaData at three levels: the schema
 * list, the tables and stored procedures of one schema, and the columns or parameters of one of
 * those. Each public call hands a lambda to query. query opens a fresh connection from the context
 * through RDBMSDataAdapter.connect, runs the lambda and closes the connection, and only then calls
 * the handler once with the result or the error. Where the driver has no schemas in table
 * definitions, catalog names stand in for schema names throughout. Names passed as search patterns
 * are escaped so they match only themselves.
 */
package com.wellato.rdbms.metadata;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.JSONMetadataFormatter;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a database's metadata over JDBC: its schemas (catalogs where the database has no schemas,
 * as in MySQL), the tables and stored procedures of a schema, the columns and keys of a table, and
 * the parameters of a stored procedure.
 */
public class RDBMSMetadataExplorer implements MetadataExplorer {

    /** The filter that picks one kind of schema object: "tables" for tables, any other value for stored procedures. */
    public static final String FILTERED_ARTIFACTS = "FILTERED_ARTIFACTS";
    /**
     * Compared ignoring case, so "TABLES" or "Tables" also picks tables only.
     */
    private static final String TABLES = "tables";

    /**
     * Built once with the three model classes this explorer returns and shared by every call.
     */
    private final MetadataFormatter metadataFormatter = new JSONMetadataFormatter(RDBMSTableMetadata.class,
            RDBMSFieldMetadata.class, RDBMSStoredProcMetaData.class);

    /**
     * A unit of work on an open connection's metadata; a SQLException it throws becomes an error
     * callback in query.
     */
    private interface MetadataQuery<T> {
        T run(DatabaseMetaData databaseMetaData) throws SQLException;
    }

    @Override
    public void explore(Context context, Criteria criteria, AsyncHandler<List<Metadata>> handler) {
        // Top level: one Metadata per schema, with only its name set.
        query(context, handler, databaseMetaData -> {
            List<Metadata> schemas = new ArrayList<Metadata>();
            // In catalog mode catalogs are listed instead of schemas. Both result sets hold the
            // name in column 1 (TABLE_CAT or TABLE_SCHEM), and try-with-resources closes the set
            // before the list is returned.
            try (ResultSet rs = usesCatalogs(databaseMetaData) ? databaseMetaData.getCatalogs() : databaseMetaData.getSchemas()) {
                while (rs.next()) {
                    Metadata schema = new Metadata();
                    schema.setName(rs.getString(1));
                    schemas.add(schema);
                }
            }
            return schemas;
        });
    }

    @Override
    public void explore(Context context, Criteria criteria, Metadata parent, AsyncHandler<List<Metadata>> handler) {
        // A null criteria means no filter; if several FILTERED_ARTIFACTS filters are given, the
        // last one wins.
        String artifacts = null;
        for (Filter filter : criteria == null ? new ArrayList<Filter>() : criteria.getFilters()) {
            if (FILTERED_ARTIFACTS.equals(filter.getName())) {
                artifacts = filter.getValue();
            }
        }
        // With no filter both kinds are listed, "tables" gives tables only, and any other value
        // gives procedures only. E.g. value "views" gives tables=false, procedures=true.
        final boolean tables = artifacts == null || TABLES.equalsIgnoreCase(artifacts);
        final boolean procedures = artifacts == null || !TABLES.equalsIgnoreCase(artifacts);
        // The parent's name is the schema or catalog name that the top-level explore returned.
        final String schemaName = parent.getName();
        query(context, handler, databaseMetaData -> {
            List<Metadata> children = new ArrayList<Metadata>();
            // For a catalog database with schemaName "shop": catalog="shop", schemaPattern=null.
            // Otherwise catalog=null and schemaPattern is the escaped name, e.g. "my_db" becomes
            // "my\_db" when the driver's escape string is a backslash.
            String catalog = catalog(databaseMetaData, schemaName);
            String schemaPattern = schemaPattern(databaseMetaData, schemaName);
            if (tables) {
                // Only type "TABLE" is asked for, so views and system tables are left out. Each
                // table keeps the schema name so that fetchDetails can find it later.
                try (ResultSet rs = databaseMetaData.getTables(catalog, schemaPattern, "%", new String[] { "TABLE" })) {
                    while (rs.next()) {
                        RDBMSTableMetadata table = new RDBMSTableMetadata();
                        table.setName(rs.getString("TABLE_NAME"));
                        table.setDescription(rs.getString("REMARKS"));
                        table.setSchema(schemaName);
                        children.add(table);
                    }
                }
            }
            if (procedures) {
                // Procedures follow the tables in the same list, so a caller tells them apart by
                // class.
                try (ResultSet rs = databaseMetaData.getProcedures(catalog, schemaPattern, "%")) {
                    while (rs.next()) {
                        RDBMSStoredProcMetaData procedure = new RDBMSStoredProcMetaData();
                        procedure.setName(rs.getString("PROCEDURE_NAME"));
                        procedure.setDescription(rs.getString("REMARKS"));
                        procedure.setSchema(schemaName);
                        children.add(procedure);
                    }
                }
            }
            return children;
        });
    }

    /** Fills a table's columns or a stored procedure's parameters; other metadata, and null, come back as given. */
    @Override
    public void fetchDetails(Context context, final Metadata metadata, AsyncHandler<Metadata> handler) {
        // Both fills change the given object in place and hand that same object back.
        if (metadata instanceof RDBMSTableMetadata) {
            query(context, handler, databaseMetaData -> fillColumns(databaseMetaData, (RDBMSTableMetadata) metadata));
        } else if (metadata instanceof RDBMSStoredProcMetaData) {
            query(context, handler, databaseMetaData -> fillParameters(databaseMetaData, (RDBMSStoredProcMetaData) metadata));
        } else {
            // No connection is opened on this path.
            handler.onSuccess(metadata, context);
        }
    }

    @Override
    public MetadataFormatter getMetadataFormatter() {
        return metadataFormatter;
    }

    /**
     * Collects the primary-key column names first, then rebuilds the column list from getColumns
     * and marks each column found in that set. The list is cleared first, so a second call gives
     * one copy of each column, not two.
     */
    private static Metadata fillColumns(DatabaseMetaData databaseMetaData, RDBMSTableMetadata table) throws SQLException {
        String catalog = catalog(databaseMetaData, table.getSchema());
        Set<String> primaryKey = new HashSet<String>();
        // getPrimaryKeys takes exact names, not patterns, so the table name is passed unescaped.
        // The schema is passed only when no catalog is used.
        try (ResultSet rs = databaseMetaData.getPrimaryKeys(catalog, catalog == null ? table.getSchema() : null, table.getName())) {
            while (rs.next()) {
                primaryKey.add(rs.getString("COLUMN_NAME"));
            }
        }
        // Cleared and refilled in place.
        List<FieldMetadata> fields = table.getFieldMetadata();
        fields.clear();
        // The table name is escaped because getColumns takes a pattern. Unescaped, "a_b" would
        // also match "axb".
        try (ResultSet rs = databaseMetaData.getColumns(catalog, schemaPattern(databaseMetaData, table.getSchema()),
                escape(databaseMetaData, table.getName()), "%")) {
            while (rs.next()) {
                RDBMSFieldMetadata field = new RDBMSFieldMetadata();
                field.setName(rs.getString("COLUMN_NAME"));
                field.setDescription(rs.getString("REMARKS"));
                field.setJdbcType(rs.getInt("DATA_TYPE"));
                // Lower-cased, e.g. "VARCHAR" becomes "varchar".
                field.setJdbcTypeName(rs.getString("TYPE_NAME").toLowerCase());
                field.setType(fieldType(field.getJdbcType()));
                field.setLength(rs.getInt("COLUMN_SIZE"));
                // Only columnNullable counts as nullable; columnNullableUnknown is taken as not
                // nullable.
                field.setNullable(rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable);
                // IS_AUTOINCREMENT is "YES", "NO" or empty; only "YES" marks a generated column.
                field.setAutoGenerated("YES".equals(rs.getString("IS_AUTOINCREMENT")));
                field.setPrimaryKey(primaryKey.contains(field.getName()));
                // Generated columns can't be set on create, and key or generated columns can't be
                // updated. E.g. an auto-increment key: creatable=false, updatable=false. A plain
                // key column: creatable=true, updatable=false.
                field.setCreatable(!field.isAutoGenerated());
                field.setUpdatable(!field.isAutoGenerated() && !field.isPrimaryKey());
                fields.add(field);
            }
        }
        return table;
    }

    private static Metadata fillParameters(DatabaseMetaData databaseMetaData, RDBMSStoredProcMetaData procedure)
            throws SQLException {
        // Both lists are cleared and refilled in place, so repeated calls don't duplicate
        // parameters.
        List<ServiceParamMetadata> inputs = procedure.getInputParamMetadata().getParamMetadataList();
        List<ServiceParamMetadata> outputs = procedure.getOutputParamMetadata().getParamMetadataList();
        inputs.clear();
        outputs.clear();
        try (ResultSet rs = databaseMetaData.getProcedureColumns(catalog(databaseMetaData, procedure.getSchema()),
                schemaPattern(databaseMetaData, procedure.getSchema()), escape(databaseMetaData, procedure.getName()), "%")) {
            while (rs.next()) {
                // COLUMN_TYPE decides the side. IN goes to inputs; OUT, RETURN and RESULT go to
                // outputs; INOUT goes to both as the same object; procedureColumnUnknown goes to
                // neither.
                short kind = rs.getShort("COLUMN_TYPE");
                ServiceParamMetadata param = new ServiceParamMetadata();
                param.setName(rs.getString("COLUMN_NAME"));
                param.setDescription(rs.getString("REMARKS"));
                // Only the mapped FieldType is kept, not the JDBC code or the length.
                param.setType(fieldType(rs.getInt("DATA_TYPE")));
                if (kind == DatabaseMetaData.procedureColumnIn || kind == DatabaseMetaData.procedureColumnInOut) {
                    inputs.add(param);
                }
                if (kind == DatabaseMetaData.procedureColumnInOut || kind == DatabaseMetaData.procedureColumnOut
                        || kind == DatabaseMetaData.procedureColumnReturn || kind == DatabaseMetaData.procedureColumnResult) {
                    outputs.add(param);
                }
            }
        }
        return procedure;
    }

    /**
     * Maps a java.sql.Types code to the adapter's coarser type. Any code not listed, such as
     * VARCHAR, CLOB or ARRAY, falls to STRING.
     */
    private static FieldType fieldType(int jdbcType) {
        switch (jdbcType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return FieldType.BOOLEAN;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return FieldType.INT;
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        // NUMERIC and DECIMAL become DOUBLE, so exact decimals are described as floating point.
        case Types.NUMERIC:
        case Types.DECIMAL:
            return FieldType.DOUBLE;
        case Types.DATE:
            return FieldType.DATE;
        case Types.TIME:
        case Types.TIME_WITH_TIMEZONE:
            return FieldType.TIME;
        // TIMESTAMP without a zone maps to DATETIME; with a zone it maps to TIMESTAMP.
        case Types.TIMESTAMP:
            return FieldType.DATETIME;
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return FieldType.TIMESTAMP;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return FieldType.BINARY;
        default:
            return FieldType.STRING;
        }
    }

    /** Databases without schemas in table names (MySQL, MariaDB) call their schemas catalogs. */
    private static boolean usesCatalogs(DatabaseMetaData databaseMetaData) throws SQLException {
        return !databaseMetaData.supportsSchemasInTableDefinitions();
    }

    /**
     * Catalog arguments are exact names, not patterns, so the schema is passed unescaped.
     */
    private static String catalog(DatabaseMetaData databaseMetaData, String schema) throws SQLException {
        return usesCatalogs(databaseMetaData) ? schema : null;
    }

    /**
     * In schema mode the schema goes in as an escaped pattern; in catalog mode it is null, which
     * leaves the schema out of the search.
     */
    private static String schemaPattern(DatabaseMetaData databaseMetaData, String schema) throws SQLException {
        return usesCatalogs(databaseMetaData) ? null : escape(databaseMetaData, schema);
    }

    /** A name as a metadata search pattern that matches only that name. */
    private static String escape(DatabaseMetaData databaseMetaData, String name) throws SQLException {
        // The escape string itself is doubled first, then the wildcards are escaped; the other
        // order would double the escapes just added. E.g. with a backslash escape, "a_b%" becomes
        // "a\_b\%".
        String escape = databaseMetaData.getSearchStringEscape();
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /** Runs a query on a new connection and calls back once, after the connection is closed. */
    private static <T> void query(Context context, AsyncHandler<T> handler, MetadataQuery<T> query) {
        // The result is kept until try-with-resources has closed the connection, so the callback
        // comes after the close.
        T result;
        try (Connection connection = RDBMSDataAdapter.connect(context)) {
            result = query.run(connection.getMetaData());
        } catch (SQLException e) {
            // SQL errors are wrapped with their SQLState. Adapter errors, such as a missing driver
            // class, pass through as thrown.
            handler.onError(new DataAdapterException(e.getMessage(), e.getSQLState()), context);
            return;
        } catch (DataAdapterException e) {
            handler.onError(e, context);
            return;
        }
        handler.onSuccess(result, context);
    }
}

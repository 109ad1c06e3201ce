/*
 * Stand-in for the middleware runtime's data-adapter connector (com.konylabs.middleware), which no
 * registry serves: takes the adapter registered for the operation's adaptertype from
 * DataAdapterFactory, reads the operation's entitymetadata with that adapter's formatter and, for the
 * database adapter, runs the operation (opcode) over the connection the adapter opens from the
 * operation's jdbc_driver, jdbc_address, user and password: query (OData $filter of "field op value"
 * terms joined by and/or, $orderby, $top, $skip), create, update and delete on the table, and service
 * (a stored procedure). Rows come back as a dataset named after the table or procedure. An Amazon
 * API Gateway operation runs as the management API's test invocation of its method.
 */
package com.konylabs.middleware.connectors.dataadapter;

import com.konylabs.middleware.connectors.Connector;
import com.konylabs.middleware.connectors.HttpServiceConnector;
import com.konylabs.middleware.connectors.json.JsonConnector;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.convertions.ResultToJSON;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.ConnectorException;
import com.konylabs.middleware.registry.vo.Service;
import com.konylabs.middleware.registry.vo.ServiceParam;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.apigateway.adapter.AWSAPIGatewayDataAdapter;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

import software.amazon.awssdk.services.apigateway.ApiGatewayClient;
import software.amazon.awssdk.services.apigateway.model.TestInvokeMethodResponse;

/**
 * The execute method sends API Gateway operations to invoke, and refuses any adapter other than
 * the database one. For database operations it copies the service config into a Context, parses
 * the entity metadata and opens a connection, which the finally block closes. It then hands stored
 * procedures to call and table operations to run. Run turns filters into placeholder SQL through
 * filter, binds values through prepare and converts rows with record. Adapter and SQL failures
 * become BACKEND_FAILURE and bad inputs become INVALID_SERVICE. Each result is written to the
 * response as debug JSON and its session outputs are stored.
 */
public class DataAdapterConnector implements Connector {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|'(?:[^']|'')*'|[\\w.:+-]+)");
    private static final Map<String, String> OPERATORS = new LinkedHashMap<String, String>();
    static {
        OPERATORS.put("eq", "=");
        OPERATORS.put("ne", "<>");
        OPERATORS.put("gt", ">");
        OPERATORS.put("ge", ">=");
        OPERATORS.put("lt", "<");
        OPERATORS.put("le", "<=");
    }

    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws Exception {
        Map<String, String> config = service.getConfig();
        String type = service.getConnectorType();
        if (DataAdapterFactory.DataAdapterType.KONY_AWSAPI_GATEWAY.toString().equals(config.get("adaptertype"))) {
            return invoke(service, request, response);
        }
        DataAdapter adapter;
        try {
            adapter = DataAdapterFactory.getInstance().getDataAdapterInstance(config.get("adaptertype"));
        } catch (InstantiationException e) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, type, e.getMessage(), e);
        }
        if (!(adapter instanceof RDBMSDataAdapter)) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, type,
                    "Operations of " + config.get("adaptertype") + " are not run by the test runtime", null);
        }
        Context context = new Context();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        Result result;
        try {
            Metadata metadata = adapter.getMetaDataExplorer().getMetadataFormatter().fromJSON(config.get("entitymetadata"));
            Connection db = RDBMSDataAdapter.connect(context);
            try {
                if (metadata instanceof RDBMSStoredProcMetaData) {
                    result = call(db, (RDBMSStoredProcMetaData) metadata, request.getInputs());
                } else {
                    result = run(db, config.get("opcode"), (RDBMSTableMetadata) metadata, request.getInputs(), service);
                }
            } finally {
                db.close();
            }
        } catch (DataAdapterException e) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, type, e.getMessage(), e);
        } catch (SQLException e) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, type, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, type, e.getMessage(), e);
        }
        response.setResponse(ResultToJSON.debugConvert(result));
        HttpServiceConnector.storeSessionOutputs(result, service, request.getSession());
        return result;
    }

    /**
     * Runs an API Gateway operation through the management API's test invocation of its method, with
     * the string inputs as the query and the request headers, and reads the outputs from the JSON body
     * answered; the body is also found under the name of each of the response's models.
     */
    private static Result invoke(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorException {
        Map<String, String> config = service.getConfig();
        JSONObject method = new JSONObject(config.get("entitymetadata")).getJSONObject("AWSAPIGatewayServiceMetadata");
        Context context = new Context();
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> input : request.getInputs().entrySet()) {
            if (input.getValue() instanceof String) {
                query.add(new BasicNameValuePair(input.getKey(), (String) input.getValue()));
            }
        }
        for (Map.Entry<String, Object> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                headers.put(header.getKey(), header.getValue().toString());
            }
        }
        TestInvokeMethodResponse answer;
        try (ApiGatewayClient client = AWSAPIGatewayDataAdapter.client(context)) {
            answer = client.testInvokeMethod(r -> r.restApiId(method.getString("apiId")).resourceId(method.getString("resourceId"))
                    .httpMethod(method.getString("name")).headers(headers).pathWithQueryString(config.get("resourcePath")
                    + (query.isEmpty() ? "" : "?" + URLEncodedUtils.format(query, "UTF-8"))));
        } catch (RuntimeException e) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, service.getConnectorType(),
                    AWSAPIGatewayDataAdapter.error(e).getMessage(), e);
        }
        response.setResponse(answer.body());
        if (answer.status() >= 400) {
            throw new ConnectorException(ConnectorException.BACKEND_FAILURE, service.getConnectorType(),
                    "The API answered HTTP " + answer.status() + ": " + answer.body(), null);
        }
        Object body = new JSONTokener(StringUtils.defaultIfEmpty(answer.body(), "{}")).nextValue();
        JSONObject named = body instanceof JSONObject ? new JSONObject(body.toString()) : new JSONObject();
        for (Object model : method.getJSONObject("outputParamMetadata").getJSONArray("genericMetadata")) {
            named.put(((JSONObject) model).getString("name"), body);
        }
        Result result = JsonConnector.fromJSON(named, service.getOutputs());
        HttpServiceConnector.storeSessionOutputs(result, service, request.getSession());
        return result;
    }

    private static Result run(Connection db, String opcode, RDBMSTableMetadata table, Map<String, Object> inputs,
            Service service) throws SQLException {
        String quote = db.getMetaData().getIdentifierQuoteString().trim();
        String name = (StringUtils.isEmpty(table.getSchema()) ? "" : quote + table.getSchema() + quote + ".")
                + quote + table.getName() + quote;
        Map<String, RDBMSFieldMetadata> fields = new LinkedHashMap<String, RDBMSFieldMetadata>();
        for (FieldMetadata field : table.getFieldMetadata()) {
            fields.put(field.getName(), (RDBMSFieldMetadata) field);
        }
        List<Object[]> values = new ArrayList<Object[]>();
        Dataset rows = new Dataset();
        rows.setId(table.getName());
        Result result = new Result();
        result.setDataset(rows);

        if ("query".equals(opcode)) {
            List<String> columns = new ArrayList<String>();
            for (ServiceParam output : service.getOutputs()) {
                if (fields.containsKey(output.getName())) {
                    columns.add(quote + output.getName() + quote);
                }
            }
            StringBuilder sql = new StringBuilder("SELECT ")
                    .append(columns.isEmpty() ? "*" : StringUtils.join(columns, ", ")).append(" FROM ").append(name);
            String filter = (String) inputs.get("$filter");
            if (StringUtils.isNotBlank(filter)) {
                sql.append(" WHERE ").append(filter(filter, fields, quote, values));
            }
            String orderBy = (String) inputs.get("$orderby");
            if (StringUtils.isNotBlank(orderBy)) {
                List<String> order = new ArrayList<String>();
                for (String term : orderBy.trim().split("\\s*,\\s*")) {
                    String[] parts = term.split("\\s+");
                    if (!fields.containsKey(parts[0]) || parts.length > 2
                            || (parts.length == 2 && !parts[1].matches("(?i)asc|desc"))) {
                        throw new IllegalArgumentException("Invalid $orderby: " + orderBy);
                    }
                    order.add(quote + parts[0] + quote + (parts.length == 2 ? " " + parts[1] : ""));
                }
                sql.append(" ORDER BY ").append(StringUtils.join(order, ", "));
            }
            int skip = StringUtils.isBlank((String) inputs.get("$skip")) ? 0 : Integer.parseInt(((String) inputs.get("$skip")).trim());
            PreparedStatement statement = prepare(db, sql.toString(), values, false);
            if (StringUtils.isNotBlank((String) inputs.get("$top"))) {
                statement.setMaxRows(skip + Integer.parseInt(((String) inputs.get("$top")).trim()));
            }
            ResultSet resultSet = statement.executeQuery();
            for (int row = 0; resultSet.next(); row++) {
                if (row >= skip) {
                    rows.setRecord(record(resultSet));
                }
            }
            statement.close();
            return result;
        }

        List<String> keys = new ArrayList<String>();
        List<String> sets = new ArrayList<String>();
        List<Object[]> setValues = new ArrayList<Object[]>();
        Record written = new Record();
        for (RDBMSFieldMetadata field : fields.values()) {
            Object value = inputs.get(field.getName());
            if (!(value instanceof String)) {
                continue;
            }
            written.setParam(new Param(field.getName(), (String) value));
            Object[] bound = { value, field.getJdbcType() };
            if (field.isPrimaryKey() && !"create".equals(opcode)) {
                keys.add(quote + field.getName() + quote + " = ?");
                values.add(bound);
            } else {
                sets.add(quote + field.getName() + quote);
                setValues.add(bound);
            }
        }
        String sql;
        if ("create".equals(opcode)) {
            sql = "INSERT INTO " + name + " (" + StringUtils.join(sets, ", ") + ") VALUES ("
                    + StringUtils.repeat("?", ", ", sets.size()) + ")";
            values = setValues;
        } else if ("update".equals(opcode) && !keys.isEmpty() && !sets.isEmpty()) {
            sql = "UPDATE " + name + " SET " + StringUtils.join(sets, " = ?, ") + " = ? WHERE "
                    + StringUtils.join(keys, " AND ");
            setValues.addAll(values);
            values = setValues;
        } else if ("delete".equals(opcode) && !keys.isEmpty()) {
            sql = "DELETE FROM " + name + " WHERE " + StringUtils.join(keys, " AND ");
        } else {
            throw new IllegalArgumentException("Operation " + opcode + " on " + table.getName()
                    + " needs other inputs (the primary key for update and delete)");
        }
        PreparedStatement statement = prepare(db, sql, values, "create".equals(opcode));
        int count = statement.executeUpdate();
        if (count > 0) {
            ResultSet generated = "create".equals(opcode) ? statement.getGeneratedKeys() : null;
            if (generated != null && generated.next()) {
                for (Param param : record(generated).getParams()) {
                    // a driver that does not name the key gives it for the generated primary key
                    for (RDBMSFieldMetadata field : fields.values()) {
                        if (!fields.containsKey(param.getName()) && field.isPrimaryKey() && field.isAutoGenerated()) {
                            param.setName(field.getName());
                        }
                    }
                    if (fields.containsKey(param.getName()) && !(inputs.get(param.getName()) instanceof String)) {
                        written.setParam(param);
                    }
                }
            }
            rows.setRecord(written);
        }
        statement.close();
        return result;
    }

    /** The stored procedure called with its IN and INOUT parameters in declaration order. */
    private static Result call(Connection db, RDBMSStoredProcMetaData procedure, Map<String, Object> inputs)
            throws SQLException {
        DatabaseMetaData meta = db.getMetaData();
        String schema = procedure.getSchema();
        ResultSet columns = meta.supportsSchemasInProcedureCalls()
                ? meta.getProcedureColumns(null, schema, procedure.getName(), null)
                : meta.getProcedureColumns(schema, null, procedure.getName(), null);
        List<Object[]> parameters = new ArrayList<Object[]>();
        while (columns.next()) {
            int kind = columns.getInt("COLUMN_TYPE");
            if (kind == DatabaseMetaData.procedureColumnIn || kind == DatabaseMetaData.procedureColumnInOut
                    || kind == DatabaseMetaData.procedureColumnOut) {
                parameters.add(new Object[] { columns.getString("COLUMN_NAME"), kind, columns.getInt("DATA_TYPE") });
            }
        }
        columns.close();
        CallableStatement statement = db.prepareCall("{call " + (StringUtils.isEmpty(schema) ? "" : schema + ".")
                + procedure.getName() + "(" + StringUtils.repeat("?", ", ", parameters.size()) + ")}");
        for (int i = 0; i < parameters.size(); i++) {
            Object[] parameter = parameters.get(i);
            if ((Integer) parameter[1] != DatabaseMetaData.procedureColumnOut) {
                statement.setObject(i + 1, inputs.get(parameter[0]), (Integer) parameter[2]);
            }
            if ((Integer) parameter[1] != DatabaseMetaData.procedureColumnIn) {
                statement.registerOutParameter(i + 1, (Integer) parameter[2]);
            }
        }
        Result result = new Result();
        Dataset rows = new Dataset();
        rows.setId(procedure.getName());
        if (statement.execute()) {
            ResultSet resultSet = statement.getResultSet();
            while (resultSet.next()) {
                rows.setRecord(record(resultSet));
            }
        }
        result.setDataset(rows);
        for (int i = 0; i < parameters.size(); i++) {
            if ((Integer) parameters.get(i)[1] != DatabaseMetaData.procedureColumnIn) {
                Object value = statement.getObject(i + 1);
                result.setParam(new Param((String) parameters.get(i)[0], value == null ? "" : value.toString()));
            }
        }
        statement.close();
        return result;
    }

    /** The SQL condition of an OData filter, with its values added to the statement's values. */
    private static String filter(String filter, Map<String, RDBMSFieldMetadata> fields, String quote,
            List<Object[]> values) {
        List<String> tokens = new ArrayList<String>();
        Matcher matcher = TOKEN.matcher(filter);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (end != filter.length() && filter.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("Invalid $filter: " + filter);
        }
        StringBuilder sql = new StringBuilder();
        int depth = 0;
        boolean term = true;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (term && token.equals("(")) {
                depth++;
                sql.append('(');
            } else if (term && token.equalsIgnoreCase("not")) {
                sql.append("NOT ");
            } else if (term && fields.containsKey(token) && i + 2 < tokens.size()
                    && OPERATORS.containsKey(tokens.get(i + 1).toLowerCase())) {
                String operator = tokens.get(i + 1).toLowerCase();
                String literal = tokens.get(i + 2);
                sql.append(quote).append(token).append(quote);
                if (literal.equals("null") && (operator.equals("eq") || operator.equals("ne"))) {
                    sql.append(operator.equals("eq") ? " IS NULL" : " IS NOT NULL");
                } else {
                    String value = literal.startsWith("'") ? literal.substring(1, literal.length() - 1).replace("''", "'")
                            : literal;
                    values.add(new Object[] { value, fields.get(token).getJdbcType() });
                    sql.append(' ').append(OPERATORS.get(operator)).append(" ?");
                }
                i += 2;
                term = false;
            } else if (!term && token.equals(")") && depth > 0) {
                depth--;
                sql.append(')');
            } else if (!term && (token.equalsIgnoreCase("and") || token.equalsIgnoreCase("or"))) {
                sql.append(' ').append(token.toUpperCase()).append(' ');
                term = true;
            } else {
                throw new IllegalArgumentException("Invalid $filter: " + filter);
            }
        }
        if (term || depth != 0) {
            throw new IllegalArgumentException("Invalid $filter: " + filter);
        }
        return sql.toString();
    }

    private static PreparedStatement prepare(Connection db, String sql, List<Object[]> values, boolean keys)
            throws SQLException {
        PreparedStatement statement = keys ? db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : db.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i)[0], (Integer) values.get(i)[1]);
        }
        return statement;
    }

    private static Record record(ResultSet resultSet) throws SQLException {
        Record record = new Record();
        ResultSetMetaData meta = resultSet.getMetaData();
        for (int column = 1; column <= meta.getColumnCount(); column++) {
            Object value = resultSet.getObject(column);
            record.setParam(new Param(meta.getColumnLabel(column), value == null ? "" : value.toString()));
        }
        return record;
    }
}

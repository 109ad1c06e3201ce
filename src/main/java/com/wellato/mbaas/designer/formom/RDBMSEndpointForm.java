/*
 * Builds and maintains the configuration of a relational-database endpoint, and generates
 * per-table operations for it. The connectionProperties map is the shared state: it is filled from
 * a designer JSON form or from a stored Endpoint, then read to validate, to persist, to write JSON
 * back and to build the key set an RDBMSConnector expects. Connection tests, metadata lookups and
 * operation generation each create a fresh connector from that map. Operation generation fetches
 * table metadata once, then builds one operation for every pairing of selected table and selected
 * operation.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.mbaas.designer.connector.RDBMSConnector;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.DatabaseType;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.OperationType;
import com.wellato.sd.entity.Service;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RDBMSEndpointForm extends EndpointForm {

	// Default driver classes used when no driver class is configured
	private static final String ORACLE_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
	private static final String MICROSOFT_SQL_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static final String MYSQL_DRIVER_CLASS = "com.mysql.jdbc.Driver";

	public static final String RDBMS_TYPE = "rdbmsType";
	public static final String RDBMS_CONNECTION_URL = "rdbmsConnectionUrl";
	public static final String RDBMS_DRIVER_CLASS = "rdbmsDriverClass";
	public static final String RDBMS_USER_ID = "rdbmsUserId";
	public static final String RDBMS_PASSWORD = "Password";
	public static final String RDBMS_DESCRIPTION = "rdbmsDescription";
	public static final String UI_OPERATION_TYPE_READ = "read";
	
	/**
	 * Keyed by the RDBMS_* constants. Both populate overloads fill it, and isValid,
	 * createEndpoint, populateJSON and getConnectorSpecificProperties read it.
	 */
	HashMap<String, String> connectionProperties;
	private String endpointDescription;
	/**
	 * Used as the "security" value of every operation built by the private updateOperation.
	 */
	private String DEFAULT_SECURITY_LEVEL = "authorized_app_user"; 

	public RDBMSEndpointForm() {
		setType(EndpointType.RDBMS);
		connectionProperties = new HashMap<>();
	}

	public HashMap<String, String> getConnectionProperties() {
		return connectionProperties;
	}

	public String getEndpointDescription() {
		return endpointDescription;
	}

	public void setEndpointDescription(String endpointDescription) {
		this.endpointDescription = endpointDescription;
	}

	public void populate(String projectId, EndpointType endpointType, String appId,
			JSONObject endpointConfigForm) {
		super.populate(projectId, endpointType, appId);
		// The type is parsed before anything else because the driver-class default below depends
		// on it. JSONObject.getString throws if the key is absent, and a name that matches no
		// DatabaseType constant makes valueOf throw IllegalArgumentException.
		DatabaseType databaseType = DatabaseType
				.valueOf(endpointConfigForm.getString(RDBMS_TYPE));

		if (!endpointConfigForm.isNull(RDBMS_TYPE))
			connectionProperties.put(RDBMS_TYPE, databaseType.toString());

		if (!endpointConfigForm.isNull(RDBMS_CONNECTION_URL))
			connectionProperties.put(RDBMS_CONNECTION_URL, endpointConfigForm
					.getString(RDBMS_CONNECTION_URL));

		// A configured driver class always wins. Otherwise only MYSQL, MSSQLSERVER and ORACLE get
		// a default, so for any other type the key stays unset and isValid then returns "Driver
		// class is not set".
		if (endpointConfigForm.isNull(RDBMS_DRIVER_CLASS)) {
			if (databaseType == DatabaseType.MYSQL) {
				connectionProperties
				.put(RDBMS_DRIVER_CLASS, MYSQL_DRIVER_CLASS);
			} else if (databaseType == DatabaseType.MSSQLSERVER) {
				connectionProperties.put(RDBMS_DRIVER_CLASS,
						MICROSOFT_SQL_DRIVER_CLASS);
			} else if (databaseType == DatabaseType.ORACLE) {
				connectionProperties.put(RDBMS_DRIVER_CLASS,
						ORACLE_DRIVER_CLASS);
			}
		} else {
			connectionProperties.put(RDBMS_DRIVER_CLASS, endpointConfigForm
					.getString(RDBMS_DRIVER_CLASS));
		}

		if (!endpointConfigForm.isNull(RDBMS_USER_ID))
			connectionProperties.put(RDBMS_USER_ID, endpointConfigForm
					.getString(RDBMS_USER_ID));

		if (!endpointConfigForm.isNull(RDBMS_PASSWORD))
			connectionProperties.put(RDBMS_PASSWORD, endpointConfigForm
					.getString(RDBMS_PASSWORD));

		if (!endpointConfigForm.isNull(RDBMS_DESCRIPTION))
			setEndpointDescription(endpointConfigForm
					.getString(RDBMS_DESCRIPTION));
	}

	@Override
	public void populateJSON(String projectId, JSONObject jsonObj,
			HttpSession session) throws Exception {
		super.populateJSON(projectId, jsonObj, session);
		JSONObject config = jsonObj.getJSONObject("config");

		// Every stored property is written into the existing "config" object, including the
		// password, under the same keys that populate(String, ...) reads, so the form can be
		// filled back in.
		for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
			config.put(entry.getKey(), entry.getValue());
		}

		// In org.json, putting a null value removes the key, so a missing description leaves no
		// entry.
		config.put(RDBMS_DESCRIPTION, getEndpointDescription());
	}

	@Override
	public Endpoint createEndpoint() {
		Endpoint endPoint = super.createEndpoint();
		Map<String, String> mapConnAttrs = new HashMap<>();
		endPoint.setConfig(mapConnAttrs);
		mapConnAttrs.putAll(connectionProperties);
		// The description is stored in the same string map as the connection properties so that
		// populate(Endpoint) can read it back under the same key.
		mapConnAttrs.put(RDBMS_DESCRIPTION, getEndpointDescription());

		return endPoint;
	}

	@Override
	public String isValid(SessionState sessionState) {
		// Checks run in a fixed order and only the first missing property is reported; a null
		// return means all five are present.
		if (connectionProperties.get(RDBMS_TYPE) == null)
			return "Database type not set";

		if (connectionProperties.get(RDBMS_CONNECTION_URL) == null)
			return "Connection url is not set";

		if (connectionProperties.get(RDBMS_DRIVER_CLASS) == null)
			return "Driver class is not set";

		if (connectionProperties.get(RDBMS_USER_ID) == null)
			return "UserId is not set";

		if (connectionProperties.get(RDBMS_PASSWORD) == null)
			return "Password is not set";

		return null;
	}

	/**
	 * Additional changes to the service to reflect the selected Operation
	 * 
	 * @param service
	 * @param selectedOperation
	 */
	@Override
	public void updateOperation(Service service,
			OperationForm selectedOperation) {
		super.updateOperation(service, selectedOperation);
		// Each call appends the jdbc_driver and jdbc_address params without looking for existing
		// entries with the same names.
		ArrayList<ConfigParam> aService = service.getServiceConfig().getServiceConfig();
		
		HashMap<String, String> connProps = getConnectionProperties();
		ConfigParam configParam = new ConfigParam();
		configParam.setName("jdbc_driver");
		configParam.setValue(connProps.get(RDBMS_DRIVER_CLASS));
		aService.add(configParam);
		configParam = new ConfigParam();
		configParam.setName("jdbc_address");
		configParam.setValue(connProps.get(RDBMS_CONNECTION_URL));
		aService.add(configParam);
	}

	/**
	 * Update Operation JSON Object to reflect changes done to the Service
	 * 
	 * @param operation
	 * @param selectedOperation
	 * @throws URISyntaxException 
	 */
	@Override
	public void updateOperation(JSONObject operation,
			OperationForm selectedOperation) throws URISyntaxException {
		//Nothing to be done here
	}

	@Override
	public void populate(Endpoint endPoint) {
		super.populate(endPoint);
		Map<String, String> mapConnAttrs = endPoint.getConfig();
		// Merges rather than replaces, so keys already in the map and absent from the endpoint
		// config are kept; the rdbmsDescription entry, if stored, also lands in this map.
		connectionProperties.putAll(mapConnAttrs);
		setEndpointDescription(mapConnAttrs.get(RDBMS_DESCRIPTION));
	}

	/**
	 * Returns whether connection is successful or not.
	 * Perform sanity checks. 
	 * @param sessionState
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean testConnection(SessionState sessionState)
			throws DataAdapterException, Exception {

		// The host check runs before any connector is created.
		validateDBHost(sessionState);
		RDBMSConnector rdbmsConnector = new RDBMSConnector(
				getConnectorSpecificProperties());
		boolean isSuccess = rdbmsConnector.testConnection();

		return isSuccess;
	}

	public HashMap<String, String> getConnectorSpecificProperties() {
		// Translates the form keys into the names the connector uses. A new map is built on each
		// call, and a property that was never set becomes a null entry rather than a missing one.
		HashMap<String, String> connectorMetaData = new HashMap<>();
		connectorMetaData.put("jdbc_address",
				connectionProperties.get(RDBMS_CONNECTION_URL));
		connectorMetaData.put("jdbc_driver",
				connectionProperties.get(RDBMS_DRIVER_CLASS));
		connectorMetaData.put("user",
				connectionProperties.get(RDBMS_USER_ID));
		connectorMetaData.put("password",
				connectionProperties.get(RDBMS_PASSWORD));
		return connectorMetaData;
	}

	@Override
	public JSONObject fetchMetadata(JSONObject metadata, HttpSession session,
			String projectId) throws DataAdapterException, Exception {
		RDBMSConnector rdbmsConnector = new RDBMSConnector(
				getConnectorSpecificProperties());
		String requireObject = metadata.getString("requireObject");
		// "schemas" is matched without regard to case and needs no schemaName. Any other value is
		// used as an EQ filter on FILTERED_ARTIFACTS within the required "schemaName" schema.
		if (requireObject.equalsIgnoreCase("schemas")) {
			return rdbmsConnector.getSchemasMeta(null);
		} else {
			Criteria criteria = new Criteria();
			Filter filterCriteria = new Filter("FILTERED_ARTIFACTS",
					requireObject, Filter.FilterType.EQ);
			criteria.addFilter(filterCriteria);
			String schemaName = metadata.getString("schemaName");
			return rdbmsConnector.getTablesMeta(schemaName, criteria);
		}
	}

	@Override
	public JSONArray addOperation(Object requireObject, String appId, HttpSession session)
			throws Exception {

		JSONArray result = new JSONArray();
		JSONObject serviceJSONObject = (JSONObject) requireObject;

		String schemaName = serviceJSONObject.getString("schemaName");
		JSONArray selectedTables = serviceJSONObject
				.getJSONArray("selectedTables");
		JSONArray selectedOperations = serviceJSONObject
				.getJSONArray("selectedOperations");

		// Metadata for all selected tables is fetched in one connector call before the loop, not
		// once per table.
		Map<String, Metadata> tableMetadata = getTablesMetaForSchema(
				schemaName, selectedTables);

		// Produces the cross product; for example, 2 tables and 3 operations yield 6 operation
		// JSON objects, ordered table by table.
		for (int i = 0; i < selectedTables.length(); i++) {
			String tableName = (String) selectedTables.get(i);
			for (int j = 0; j < selectedOperations.length(); j++) {
				String selectedOperation = (String) selectedOperations.get(j);
				// The private updateOperation casts this form to RDBMSOperationForm, so any other
				// type fails with ClassCastException.
				OperationForm operationForm = OperationForm.createForm(this,
						null);
				updateOperation(operationForm, schemaName, tableName,
						tableMetadata.get(tableName), selectedOperation, serviceJSONObject);
				JSONObject operationJSON = new JSONObject();
				// The JSONArray keeps a reference to the object, so filling it after adding still
				// shows in the result.
				result.put(operationJSON);
				operationForm.populateOperationJSON(operationJSON);
			}
		}
		return result;
	}

	/**
	 * Retrieves Tables Metadata for the schema and table Names
	 * 
	 * @param schemaName
	 * @param selectedTables
	 * @return
	 * @throws Exception
	 */
	private Map<String, Metadata> getTablesMetaForSchema(String schemaName,
			JSONArray selectedTables) throws Exception {
		RDBMSConnector rdbmsConnector = new RDBMSConnector(
				getConnectorSpecificProperties());
		Map<String, Metadata> tableMetadata = rdbmsConnector
				.getDetailedTablesMeta(schemaName, selectedTables);
		return tableMetadata;
	}

	/**
	 * Updates OperationForm with respect to the selectedOperation
	 * @param operationForm
	 * @param schemaName
	 * @param tableName
	 * @param tableMetadata
	 * @param selectedOperation
	 * @throws Exception 
	 */
	private void updateOperation(OperationForm operationForm, String schemaName,
			String tableName, Metadata tableMetadata, String selectedOperation, JSONObject serviceJSONObject) throws Exception {
		RDBMSOperationForm rdbmsOperationForm = (RDBMSOperationForm) operationForm;
		// The UI name "read" becomes the query opcode; any other name passes through unchanged as
		// the opcode.
		String selectedRDBMSOperation = selectedOperation.equals(UI_OPERATION_TYPE_READ)
				? OperationType.query.toString() : selectedOperation;
		JSONObject operationConfig = new JSONObject();
		operationConfig.put("opcode",
				selectedRDBMSOperation);
		operationConfig.put("schema",
				schemaName);
		operationConfig.put("table", tableName);
		JSONObject operationJSON = new JSONObject();
		operationJSON.put("operationconfig",
				operationConfig);
		
		// Whitespace is removed only for the name, while the config keeps the raw schema and table
		// names.
		String schemaTrimmed = schemaName.replaceAll("\\s+", "");
		String tableTrimmed = tableName.replaceAll("\\s+", "");
		
		// The name uses the UI operation, not the opcode; schema "HR Data", table "Emp List" and
		// "read" give "HRData_EmpList_read".
		operationJSON.put("name",	schemaTrimmed+"_"+ tableTrimmed+"_" + selectedOperation);
		
		operationJSON.put("security",
				DEFAULT_SECURITY_LEVEL);
		// A table with no entry in the fetched metadata stops the whole addOperation call with
		// this exception.
		if(tableMetadata == null){
			throw new Exception("Requested DB Entity " + schemaName + "."
					+ tableName + " not found.");
			
		}
		rdbmsOperationForm.setFullEntityMetadata(tableMetadata);
		rdbmsOperationForm.populate(operationJSON);
		rdbmsOperationForm.prepopulateIOParams(tableMetadata); 
	}
	
	public boolean validateDBHost(SessionState sessionState) {
		HashMap<String, String> properties = getConnectionProperties();
		String uriStr = properties.get(RDBMS_CONNECTION_URL);
		// A missing type is a null name, which makes valueOf throw NullPointerException.
		DatabaseType type = DatabaseType.valueOf(properties.get(RDBMS_TYPE));
		String host = null;
		// A host is extracted only for MYSQL; every other type passes a null host to validateHost.
		if (type == DatabaseType.MYSQL) {
			// Strip the "jdbc:" prefix so the rest parses as a URI
			String subStr = uriStr.substring(5);
			URI uri = URI.create(subStr);
			host = uri.getHost();
		}
		return validateHost(sessionState, null, host);
	}

	public static void populateProfileParms(Endpoint rdbmsEndpoint,
			ArrayList<Service> services, JSONObject config) {
		Map<String, String> origRdbmsConfig = rdbmsEndpoint.getConfig();
		JSONObject updatedRdbmsConfig = config.getJSONObject("config");
				
		// has() decides, so a key present in the update wins even when its value is empty;
		// otherwise the stored value is kept.
		String rdbmsConnectionUrl = updatedRdbmsConfig.has(RDBMS_CONNECTION_URL)? updatedRdbmsConfig
				.getString(RDBMS_CONNECTION_URL) : origRdbmsConfig
				.get(RDBMS_CONNECTION_URL);
		// Writes into the map returned by getConfig(), so the endpoint's config is changed in
		// place. Only the URL, user ID and password are merged here.
		origRdbmsConfig.put(RDBMS_CONNECTION_URL, rdbmsConnectionUrl);
		
		String rdbmsUserId = updatedRdbmsConfig.has(RDBMS_USER_ID) ? updatedRdbmsConfig
				.getString(RDBMS_USER_ID) : origRdbmsConfig.get(RDBMS_USER_ID);
		origRdbmsConfig.put(RDBMS_USER_ID, rdbmsUserId);
		
		String rdbmsPassword = updatedRdbmsConfig.has(RDBMS_PASSWORD) ? updatedRdbmsConfig.getString(RDBMS_PASSWORD) : origRdbmsConfig
				.get(RDBMS_PASSWORD);
		origRdbmsConfig.put(RDBMS_PASSWORD, rdbmsPassword);

		// Update each RDBMS services to reflect updates done to RDBMSEndpoint 
		for (Service service:services){
            ArrayList<ConfigParam> aConfigParams = service.getServiceConfig().getServiceConfig();
			for (int i=0;i<aConfigParams.size();i++) {
				ConfigParam configParam = aConfigParams.get(i);
				// Only params named jdbc_address, user or password are rewritten, and each only
				// when its value differs from the merged one.
				if (configParam.getName().equals("jdbc_address") && 	!(configParam.getValue().equals(rdbmsConnectionUrl))) {
					configParam.setValue(rdbmsConnectionUrl);
				} else if(configParam.getName().equals("user") && !(configParam.getValue().equals(rdbmsUserId))){
					configParam.setValue(rdbmsUserId);
				} else if(configParam.getName().equals("password") && !(configParam.getValue().equals(rdbmsPassword))){
					configParam.setValue(rdbmsPassword);
				}
			}
		}
	}
}

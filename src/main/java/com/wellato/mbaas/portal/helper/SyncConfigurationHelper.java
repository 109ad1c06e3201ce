/*
 * Converts a sync configuration model to and from XML through JAXB, and works on a JSON copy of a
 * sync scope, either to list the attribute paths reachable from an object through its
 * relationships or to delete objects, relationships, filters and attributes. Every JSON delete
 * method changes the scope passed in, in place. Each one also removes whatever still points at the
 * deleted item: relationship entries, filter definitions and operation parameters in the same or
 * other objects. A small set of flags tells a caller when a relationship was the last link to an
 * object, so that operation references to that object are cleared. The two instance methods use
 * the WaasAPIHelper field to fetch the stored configuration or to resolve service ids; the static
 * methods never touch it.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.sd.entity.JAXBHelper;
import com.wellato.sync.syncconfig.DataSource;
import com.wellato.sync.syncconfig.ManyToOne;
import com.wellato.sync.syncconfig.OneToMany;
import com.wellato.sync.syncconfig.SchemaValidation;
import com.wellato.sync.syncconfig.Service;
import com.wellato.sync.syncconfig.SyncAttribute;
import com.wellato.sync.syncconfig.SyncAttributes;
import com.wellato.sync.syncconfig.SyncConfiguration;
import com.wellato.sync.syncconfig.SyncObject;
import com.wellato.sync.syncconfig.SyncScope;
import com.wellato.sync.util.SyncScopeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SyncConfigurationHelper {

	private static Logger logger = Logger.getLogger(SyncConfigurationHelper.class);
	
	/**
	 * Used only by validateSyncConfiguration and getReferencedServices; every static method here
	 * works without it.
	 */
	private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();
	
	public static final String SYNC_ARTIFACT_SERVICENAME_KEY = "name";
	/**
	 * JSON property names read from the scope's sync objects, relationships and operation
	 * parameters.
	 */
	private static final String SOURCE = "Source";
	private static final String SOURCE_VALUE = "SourceValue";
	private static final String TARGET_OBJECT = "TargetObject";
	private static final String SYNC_SCOPE = "syncscope";
	private static final String OBJECT_NAME = "objectname";
	private static final String DATE_FORMAT = "DateFormat";
	private static final String START_DATE = "StartDate";
	private static final String ACTIVE_VALUE = "ActiveValue";
	private static final String DELETE_VALUE = "DeleteValue";
	private static final String INACTIVE_VALUE = "InactiveValue";
	private static final String CASCADE = "Cascade";
	
	
	public static final String CLIENT_FILTER_PARAMETERS = "ClientFilterParameters";
	public static final String SERVER_FILTER_PARAMETERS = "ServerFilterParameters";
	public static final String SYNCATTRIBUTES = "SyncAttributes";
	public static final String GLOBAL_NAME = "GlobalName";
	public static final String SYNCATTRIBUTE = "SyncAttribute";
	public static final String ISKEY = "isKey";
	
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String CONNECTION_URL = "connectionUrl";
	public static final String DRIVER = "driver";
	
	public static final String DB_PROPERTIES = "dbProperties";
	
	public static final String PARAM_OR_DATASET = "paramOrDataset";
	public static final String INPUT = "Input";
	public static final String OPERATIONS = "Operations";
	public static final String OPERATION = "Operation";
	public static final String SYNC_OBJECT = "SyncObject";
	public static final String RELATIONSHIP = "Relationship";
	public static final String RELATIONSHIPS = "Relationships";
	public static final String OUTPUT = "Output";
	public static final String SOURCE_ATTRIBUTE = "SourceObjectAttribute";
	public static final String TARGET_ATTRIBUTE = "TargetObjectAttribute";
	public static final String UPDATED_TIMESTAMP_ATTRIBUTE = "UpdateTimeStampAttribute";
	public static final String SOFTDELETEFLAG_ATTRIBUTE = "SoftDeleteFlagAttribute";
	public static final String PARAM = "Param";

	/*
	 * Serialize
	 */
	public static ByteArrayOutputStream serialize(SyncConfiguration currentSyncConfiguration, HttpSession httpSession) throws CustomException {
		// Writes the current time into the caller's object before marshalling, so the saved XML
		// carries the time of this save.
		serializePreProcessing(currentSyncConfiguration);
		ByteArrayOutputStream serviceDefinitionXmlBAOS = null;
		try {
			JAXBContext context = JAXBHelper.getSyncConfigContext();
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true); // To format
			// XML
			serviceDefinitionXmlBAOS = new ByteArrayOutputStream();
			m.marshal(currentSyncConfiguration, serviceDefinitionXmlBAOS);
			return serviceDefinitionXmlBAOS;
		} catch (JAXBException e) {
			// The JAXB cause is only logged; the caller gets a CustomException with code 6 and no
			// chained cause.
			DesignerLoggerUtil.logError(httpSession, logger, currentSyncConfiguration.getAppID(), "serialize", "Failed to serialize application object of '"
					+ currentSyncConfiguration.getAppID() + "'. Exception -", e);
			throw new CustomException("Invalid Context", 6);
		}
	}

	/*
	 * de-serialize
	 */
	public static SyncConfiguration deserialize(InputStream inputStream) throws CustomException {

		try {
			JAXBContext context = JAXBHelper.getSyncConfigContext();
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// If the document's root maps to a class other than SyncConfiguration, this cast
			// throws ClassCastException rather than CustomException.
			return (SyncConfiguration) unmarshaller.unmarshal(inputStream);
		} catch (JAXBException e) {
			// Unlike serialize, this path logs nothing before rethrowing.
			throw new CustomException("Invalid Context", 6);
		}

	}
	
	/**
	 * Convenience form of deserialize for content already held in memory, such as the bytes
	 * returned by WaasAPIHelper.
	 */
	public SyncConfiguration deserializeEx(byte[] content) throws CustomException {
		return deserialize(new ByteArrayInputStream(content));
	}
	
	/*
	 * XML pre-processing: stamps the configuration with the current date and time
	 */
	private static void serializePreProcessing(SyncConfiguration currentSyncConfiguration) {
		// SimpleDateFormat keeps mutable state, so a fresh instance is made per call and none is
		// shared between threads. The pattern gives day/month/year and a 24-hour time in the
		// server's default time zone.
		DateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		currentSyncConfiguration.setUpdatedDateTime(formatter1.format(new Date()));
	}
	
	public static ObjectMapper objectMapper()
    {
		/*setting new object mapper for JSON conversion*/
		ObjectMapper objectMapper = new ObjectMapper();
		// With the JAXB introspector, Jackson takes property names from the JAXB annotations, so
		// the JSON keys match the XML element names. It replaces the default introspector, so
		// Jackson's own annotations are not read.
		AnnotationIntrospector introspector = new JaxbAnnotationIntrospector();
		objectMapper.setDeserializationConfig(objectMapper.getDeserializationConfig().withAnnotationIntrospector(introspector));
		objectMapper.setSerializationConfig(objectMapper.getSerializationConfig().withAnnotationIntrospector(introspector));
        return objectMapper;
    }
	
	/**
	 * Returns the sorted dotted paths of the attributes of every object reachable from the named
	 * object. Example: Order has OneToMany to Item (attributes id, qty), and Item has ManyToOne
	 * back to Order (attribute ref). The result is "Item.id", "Item.qty" and "Item.Order.ref". The
	 * walk then stops at Item, because Item is already in the prefix "Item.Order.". The start
	 * object is not part of the prefix, so it can show up once as a path component.
	 */
	public static TreeSet<String> generateRelations(JSONObject jsonobj) throws Exception {
		
		TreeSet<String> relationsList = new TreeSet<String>();
		// The syncscope value is itself a string of JSON text, so it is read with getString and
		// then parsed.
		JSONObject scope = new JSONObject(jsonobj.getString(SYNC_SCOPE));
		SyncScope currentSyncScope = SyncScopeHelper.getprunedSyncScope(scope);
		String syncObjName = jsonobj.getString(OBJECT_NAME);
		// Empty prefix, so the first level of paths has no leading object name.
		String relObjectName="";
		getRelations(currentSyncScope,getSyncObject(currentSyncScope,syncObjName),relationsList,relObjectName);
		return relationsList;
	}
	
	/**
	 * Linear search that returns the first object whose global name matches exactly. A name not in
	 * the scope becomes a CustomException with code 404.
	 */
	public static SyncObject getSyncObject(SyncScope currentSyncScope,String objectName) throws CustomException {
		List<SyncObject> syncObjects = currentSyncScope.getSyncObject();
		for(SyncObject syncObject:syncObjects) {
			if(syncObject.getGlobalName().equals(objectName)){
				return syncObject;
			}
		}
		throw new CustomException("Unable to find syncObject with name : " + objectName, 404);
	}
	
	/**
	 * relObjectName is the dotted path walked so far, ending in a dot. Recursion skips any related
	 * object already named in that path, which ends cycles. An object reached by two different
	 * paths is expanded once per path.
	 */
	public static void getRelations(SyncScope currentSyncScope, SyncObject syncObject,Set<String> relationsList,String relObjectName) throws CustomException{
		// Objects without a Relationships element end this branch; getRelatedObjects relies on
		// this check.
		if(syncObject.getRelationships() == null) {
			return;
		}
		// A set, so a target linked by both OneToMany and ManyToOne is expanded only once at this
		// level. HashSet order does not matter, because the caller collects into a TreeSet.
		Set<String> relObjectNames = getRelatedObjects(syncObject);
		for (String objName : relObjectNames) {
			// Splitting the empty starting prefix yields one empty component, so at the top level
			// nothing is skipped.
			if(!containsObjName(relObjectName.split("\\."),objName)) {
				// Adds the target's attribute paths under the extended prefix, and returns the
				// target so its own relationships can be followed.
				SyncObject relSyncObject	=	insertRelations(objName,relObjectName+objName+".",relationsList,currentSyncScope);				
				getRelations(currentSyncScope,relSyncObject, relationsList,(relObjectName+objName+"."));
			}
		}
	
	}
	
	public static Set<String> getRelatedObjects(SyncObject syncObject) {
		// Requires getRelationships() to be non-null; getRelations checks this before calling.
		List<OneToMany>		oneToManies		=	syncObject.getRelationships().getOneToMany();
		List<ManyToOne>		manyToOnes		=	syncObject.getRelationships().getManyToOne();
		Set<String> relObjectNames = new HashSet<String>();
		for(OneToMany oneToMany:oneToManies) {
			relObjectNames.add(oneToMany.getTargetObject());
		}
		for(ManyToOne manyToOne:manyToOnes) {
			relObjectNames.add(manyToOne.getTargetObject());
		}
		return relObjectNames;
	}
	
	/**
	 * Throws CustomException if the target name is not in the scope. A target without
	 * SyncAttributes adds no paths but is still returned, so the walk continues through it.
	 */
	private static SyncObject insertRelations(String  syncObjectName, String relObjectName, Set<String> relationsList,SyncScope currentScope) throws CustomException {
		SyncObject currentObject = getSyncObject(currentScope,syncObjectName);
		SyncAttributes syncAttributes=currentObject.getSyncAttributes();
		if(syncAttributes == null) {
			return currentObject;
		}
		for(SyncAttribute syncAttribute:syncAttributes.getSyncAttribute()) {
			relationsList.add(relObjectName+syncAttribute.getGlobalName());
		}
		return currentObject;
	}
	
	/**
	 * Exact, case-sensitive match against each path component.
	 */
	private static boolean	containsObjName(String relObjectNames[], String currentObjName) {
		for(String objName:relObjectNames) {
			if(objName.equals(currentObjName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes every object with this global name. From each remaining object it removes
	 * relationship entries targeting that object, and operation Input and Output parameters that
	 * reference it.
	 */
	public static void	deleteSyncObject(JSONObject currentSyncScope,String objectName) {
		JSONArray	syncObjects	=	currentSyncScope.getJSONArray(SYNC_OBJECT);
		for(int index=0;index<syncObjects.length();index++) {
			JSONObject	syncObject	=	syncObjects.getJSONObject(index);
			if(syncObject.getString(GLOBAL_NAME).equals(objectName)) {
				// Stepping the index back re-checks the slot the next element shifted into.
				// Example: deleting B from [A, B, B] removes the first B at 1, index drops to 0
				// then rises to 1, and the second B is found there.
				syncObjects.remove(index--);
			}
			else {
				// isNull is true both for a missing key and for a JSON null.
				if(!syncObject.isNull(RELATIONSHIPS)){
					JSONObject relationships = syncObject.getJSONObject(RELATIONSHIPS);
					// Both OneToMany and ManyToOne arrays must exist under Relationships, since
					// getJSONArray throws JSONException on a missing key.
					deleteObjeRefInRelationships("OneToMany", relationships, objectName);
					deleteObjeRefInRelationships("ManyToOne", relationships, objectName);
				}
				if(!syncObject.isNull(OPERATIONS)){
					JSONArray		operations		=	syncObject.getJSONObject(OPERATIONS).getJSONArray(OPERATION);
					for(int	opIndex=0;opIndex<operations.length();opIndex++) {
						deleteObjectRefInOperations(operations,INPUT,opIndex,objectName);
						deleteObjectRefInOperations(operations,OUTPUT,opIndex,objectName);
					}
				}
			}
		}
	}
	
	/**
	 * Removes every entry of the given relationship type whose TargetObject equals objectName,
	 * whatever its attributes or cascade flag.
	 */
	public static void deleteObjeRefInRelationships(String relationalshipType, JSONObject relationships, String objectName) {
		JSONArray relationship = relationships.getJSONArray(relationalshipType);
		for(int index=0;index<relationship.length();index++) {
			JSONObject jsonobj = relationship.getJSONObject(index);
			if(jsonobj.getString(TARGET_OBJECT).equals(objectName)) {
				relationship.remove(index--);
			}
		}
	}

	/**
	 * Removes the first entry that has this target, the same Cascade flag and the same attribute
	 * mappings. The match needs an equal count, and each given Source/Target pair must be found in
	 * the entry, in any order. Example: given [{a,x},{b,y}] against an entry holding [{b,y},{a,x}]
	 * counts 2 of 2, so the entry is removed. The result is true only when an entry was removed
	 * and no OneToMany or ManyToOne entry still targets the object.
	 */
	public static boolean deleteObjRefInRelationships(String relationalshipType, JSONObject relationships,
			String objectName, boolean cascade, JSONArray relationAttributes) {
		JSONArray relationship = relationships.getJSONArray(relationalshipType);
		for(int index=0;index<relationship.length();index++) {
			JSONObject relationObject = relationship.getJSONObject(index);
			// getBoolean throws JSONException when an entry has no Cascade key.
			if(relationObject.getString(TARGET_OBJECT).equals(objectName) && relationObject.getBoolean(CASCADE) == cascade) {
				JSONArray syncRelationAtrributes = relationObject.getJSONArray("RelationshipAttribute");
				if(relationAttributes.length() == syncRelationAtrributes.length()){
					int matchedAttributeMapLen = 0;
					for(int i=0;i<relationAttributes.length();i++) {
						JSONObject relationAttributeObject	=	relationAttributes.getJSONObject(i);
						String sourceAttribute = relationAttributeObject.getString(SOURCE_ATTRIBUTE);
						String targetAttribute = relationAttributeObject.getString(TARGET_ATTRIBUTE);
						for(int j=0;j<syncRelationAtrributes.length();j++) {
							JSONObject attributeObject	=	syncRelationAtrributes.getJSONObject(j);
							if(attributeObject.getString(SOURCE_ATTRIBUTE).equals(sourceAttribute) && attributeObject.getString(TARGET_ATTRIBUTE).equals(targetAttribute)) {
								matchedAttributeMapLen++;
								break;
							}
						}
					}
					if(matchedAttributeMapLen == relationAttributes.length()){
						relationship.remove(index--);
						// Returns at once, so a single call removes at most one entry. The true
						// result tells deleteRelationship to clear operation references.
						return (!checkRelatedObjectsPresent(relationships, objectName));
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Each parameter wraps its fields in a Param object. Relationship-sourced parameters are
	 * dropped when their path contains objectName as a run of components. COLLECTION-sourced
	 * parameters are dropped on exact equality. Both Source checks ignore case.
	 */
	public static void deleteObjectRefInOperations(JSONArray operations, String paramsType, int opIndex,
			String objectName) {
		JSONArray operationParams = operations.getJSONObject(opIndex).getJSONObject(paramsType).getJSONArray(PARAM_OR_DATASET);
		for (int index = 0; index < operationParams.length(); index++) {
			JSONObject param = operationParams.getJSONObject(index).getJSONObject(PARAM);
			if(param.getString(SOURCE).equalsIgnoreCase(RELATIONSHIP)){
				if(sourceValueContains(objectName,param.getString(SOURCE_VALUE))) {
					// Step back so the element shifted into this slot is also checked.
					operationParams.remove(index--);
				}
			}
			else if(param.getString(SOURCE).equalsIgnoreCase("COLLECTION")){
				if(param.getString(SOURCE_VALUE).equals(objectName)) {
					operationParams.remove(index--);
				}
			}
		}
	}
	
	/**
	 * Tells whether the dotted objectName occurs as consecutive components of sourceValue, leaving
	 * out sourceValue's last component. Example: "Item" in "Order.Item.qty" splits to [Order,
	 * Item, qty] and limits the search to 2 parts. The first loop stops at index 1, the second
	 * matches Item, and the result is true. A one-part sourceValue such as "qty" is always false.
	 */
	public static boolean	sourceValueContains(String objectName,String sourceValue) {
		String[] objectNames = objectName.split("\\.");
		String[] sourcesValues = sourceValue.split("\\.");
		int objNamesLen = objectNames.length;
		int sourceValsLen = sourcesValues.length-1;
		int sourceIndex=0,objIndex=0;
		// Finds the first position of objectName's first component; only this first occurrence is
		// tried.
		while(sourceIndex < sourceValsLen) {
			if(objectNames[objIndex].equals(sourcesValues[sourceIndex])){
				break;
			}
			++sourceIndex;
		}
		// Compares from that position onward, and returns true once every objectName component has
		// matched before the excluded last part.
		while(sourceIndex < sourceValsLen && objIndex<objNamesLen) {
			if(!objectNames[objIndex++].equals(sourcesValues[sourceIndex++])){
				return false;
			}
			if(objIndex == objNamesLen){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the first object named objectName that has Relationships, and removes one matching
	 * entry from it. Operation references are cleared only when that removal took away the last
	 * link from objectName to relatedObjectName. An object with this name but no Relationships is
	 * passed over, and the search goes on.
	 */
	public static void	deleteRelationship(String relatedObjectName,String objectName,JSONObject currentScope,String relationshipType, boolean cascade, JSONArray relationAttributeMap) {
		JSONArray		syncObjects	=	currentScope.getJSONArray(SYNC_OBJECT);
		boolean operationDelete = false;
		for(int		index=0;index<syncObjects.length();index++) {
			JSONObject syncObject = syncObjects.getJSONObject(index);
			if (syncObject.getString(GLOBAL_NAME).equals(objectName) && !syncObject.isNull(RELATIONSHIPS)) {
				JSONObject relationships = syncObject.getJSONObject(RELATIONSHIPS);
				operationDelete = deleteObjRefInRelationships(relationshipType, relationships, relatedObjectName, cascade, relationAttributeMap);
				break;
			}
		}
		if(operationDelete) {
			deleteRelationRefInOperations(syncObjects, objectName, relatedObjectName);
		}
	}
	
	/**
	 * Deletes the filter from one filter type of the object. Operations reference a filter only as
	 * "object.filter", with no type. So those references are removed only when no filter of the
	 * same name remains in the other type.
	 */
	public static void	deleteFilter(JSONObject currentScope,String objectName,String filterName,String filterType) {
		String otherFilterType = null;
		if(filterType.equals(CLIENT_FILTER_PARAMETERS)) {
			otherFilterType = SERVER_FILTER_PARAMETERS;
		}
		else if(filterType.equals(SERVER_FILTER_PARAMETERS)){
			otherFilterType = CLIENT_FILTER_PARAMETERS;
		}
		// Checked before any deletion, so it reflects the other type as it stood before this call;
		// this call never changes that type.
		boolean isOtherFilterTypePresent = checkFilterTypePresent(currentScope,objectName,filterName,otherFilterType);
		JSONArray	syncObjects	=	currentScope.getJSONArray(SYNC_OBJECT);
		for(int		index=0;index<syncObjects.length();index++) {
			JSONObject syncObject = syncObjects.getJSONObject(index);
			if(syncObject.getString(GLOBAL_NAME).equals(objectName)) {
				deleteFilterFromFilters(filterType, filterName, syncObject);
			}
			// Runs for every object, not only the owner, because any object's operations can
			// reference this object's filter by its qualified name.
			if(isOtherFilterTypePresent == false) {
				deleteFilterRefInOperations(syncObject, objectName+"."+filterName);
			}
		}
	}
	
	/**
	 * Removes the filter from both the server and the client lists, and removes its operation
	 * references in every object without conditions. The owner must have FilterParameters with
	 * both types, or getJSONObject throws.
	 */
	public static void	deleteFilter(JSONObject currentScope,String objectName,String filterName) {
		JSONArray	syncObjects	=	currentScope.getJSONArray(SYNC_OBJECT);
		for(int		index=0;index<syncObjects.length();index++) {
			JSONObject syncObject = syncObjects.getJSONObject(index);
			if(syncObject.getString(GLOBAL_NAME).equals(objectName)) {
				deleteFilterFromFilters(SERVER_FILTER_PARAMETERS, filterName, syncObject);
				deleteFilterFromFilters(CLIENT_FILTER_PARAMETERS, filterName, syncObject);	
				deleteFilterRefInOperations(syncObject, objectName+"."+filterName);
			}
			else {
				deleteFilterRefInOperations(syncObject, objectName+"."+filterName);
			}
		}
	}
	
	/**
	 * For each operation, clears FILTER-sourced references from the Input and Output parameters
	 * and from the InputHeader.
	 */
	public static void deleteFilterRefInOperations(JSONObject syncObject, String filterName) {
		if(!syncObject.isNull(OPERATIONS)){
			JSONArray		operations	=	syncObject.getJSONObject(OPERATIONS).getJSONArray(OPERATION);
			for(int opindex=0;opindex<operations.length();opindex++) {
				//Search in Input parameters
				deleteFiltersFromOperations(INPUT, operations, opindex, filterName);
				deleteFiltersFromOperations(OUTPUT, operations, opindex, filterName);
				deleteFromOperationHeader(operations, opindex, filterName,"FILTER");
			}
		}
	}

	/**
	 * Removes only the first filter with this Name; any later duplicates stay.
	 */
	public static void deleteFilterFromFilters(String filterType, String filterName, JSONObject syncObject) {
		JSONArray		filterArray		=	syncObject.getJSONObject("FilterParameters").getJSONObject(filterType).getJSONArray("FilterParameter");
		for(int index=0;index<filterArray.length();index++) {
			JSONObject	filterObj		=	filterArray.getJSONObject(index);
			if(filterObj.getString("Name").equals(filterName)){
				filterArray.remove(index);
				break;
			}
		}
	}

	/**
	 * Removes at most one parameter per call: the first whose Source is FILTER, ignoring case, and
	 * whose SourceValue equals the name exactly.
	 */
	public static void deleteFiltersFromOperations(String paramsType, JSONArray operations, int opindex,
			String filterName) {
		JSONArray operationParams = operations.getJSONObject(opindex).getJSONObject(paramsType)
				.getJSONArray(PARAM_OR_DATASET);
		for (int index = 0; index < operationParams.length(); index++) {
			JSONObject param = operationParams.getJSONObject(index).getJSONObject(PARAM);
			if (param.getString(SOURCE).equalsIgnoreCase("FILTER")
					&& param.getString(SOURCE_VALUE).equals(filterName)) {
				operationParams.remove(index);
				break;
			}
		}
	}
	
	/**
	 * On the owning object, removes the attribute and clears the timestamp or soft-delete settings
	 * that name it. It also drops relationships that use it as a source attribute, deletes any
	 * filter of the same name, and removes operation parameters and headers bound to it. On other
	 * objects, it drops relationship mappings that use it as the target attribute of a link to the
	 * owner.
	 */
	public static void	deleteSyncAttribute(JSONObject currentScope,String objectName,String attributeName) {
		JSONArray	syncObjects	= currentScope.getJSONArray(SYNC_OBJECT);
		for(int		index=0;index<syncObjects.length();index++) {
			JSONObject	syncObject	=	syncObjects.getJSONObject(index);
			if(syncObject.getString(GLOBAL_NAME).equals(objectName)){
				if(!syncObject.isNull(SYNCATTRIBUTES)){
					JSONArray	syncatrributes	=	syncObject.getJSONObject(SYNCATTRIBUTES).getJSONArray(SYNCATTRIBUTE);
					for(int attrIndex=0;attrIndex<syncatrributes.length();attrIndex++){
						JSONObject syncAttribute = syncatrributes.getJSONObject(attrIndex);
						if(syncAttribute.getString(GLOBAL_NAME).equals(attributeName)){
							// Only the first attribute with this name is removed.
							syncatrributes.remove(attrIndex);
							break;
						}
					}
				}
				if(!syncObject.isNull(UPDATED_TIMESTAMP_ATTRIBUTE)) {
					JSONObject updateTimeStamp = syncObject.getJSONObject(UPDATED_TIMESTAMP_ATTRIBUTE);
					if(!updateTimeStamp.isNull(GLOBAL_NAME) && updateTimeStamp.getString(GLOBAL_NAME).equals(attributeName)){
						// The UpdateTimeStampAttribute object stays, with its name, format and
						// start date removed.
						updateTimeStamp.remove(GLOBAL_NAME);
						if(!updateTimeStamp.isNull(DATE_FORMAT)) {
							updateTimeStamp.remove(DATE_FORMAT);
						}
						if(!updateTimeStamp.isNull(START_DATE)) {
							updateTimeStamp.remove(START_DATE);
						}
					}
				}
				if(!syncObject.isNull(SOFTDELETEFLAG_ATTRIBUTE)) {
					JSONObject softDeleteFlag = syncObject.getJSONObject(SOFTDELETEFLAG_ATTRIBUTE);
					if(!softDeleteFlag.isNull(GLOBAL_NAME) && softDeleteFlag.getString(GLOBAL_NAME).equals(attributeName)){
						// As with the timestamp, only the name and the three flag values are
						// removed, not the SoftDeleteFlagAttribute object.
						softDeleteFlag.remove(GLOBAL_NAME);
						if(!softDeleteFlag.isNull(ACTIVE_VALUE)) {
							softDeleteFlag.remove(ACTIVE_VALUE);
						}
						if(!softDeleteFlag.isNull(DELETE_VALUE)) {
							softDeleteFlag.remove(DELETE_VALUE);
						}
						if(!softDeleteFlag.isNull(INACTIVE_VALUE)) {
							softDeleteFlag.remove(INACTIVE_VALUE);
						}
					}
				}
				if(!syncObject.isNull(RELATIONSHIPS)){
					JSONObject relationships = syncObject.getJSONObject(RELATIONSHIPS); 
					deleteAttributeFromRelationship(relationships, "OneToMany", attributeName, objectName, currentScope, SOURCE_ATTRIBUTE);
					deleteAttributeFromRelationship(relationships, "ManyToOne", attributeName, objectName, currentScope, SOURCE_ATTRIBUTE);
				}
				// A filter whose name equals the attribute name is deleted from both types and
				// from all operation references in the scope.
				deleteFilter(currentScope,objectName,attributeName);
				if(!syncObject.isNull(OPERATIONS)){
					JSONArray operations = syncObject.getJSONObject(OPERATIONS).getJSONArray(OPERATION);
					for (int opindex = 0; opindex < operations.length(); opindex++) { 
						deleteAttributeFromOperations(INPUT, operations, opindex, attributeName);
						deleteAttributeFromOperations(OUTPUT, operations, opindex, attributeName);
						deleteFromOperationHeader(operations, opindex, attributeName,"ATTRIBUTE");
					}
				}
			}
			else if(!syncObject.isNull(RELATIONSHIPS)){
				JSONObject	relationships	=	syncObject.getJSONObject(RELATIONSHIPS);
				// For another object's links, objectName is the target to match, and the mapping
				// column checked is TargetObjectAttribute.
				deleteAttributeFromRelationship(relationships, "OneToMany", attributeName, syncObject.getString(GLOBAL_NAME), objectName, currentScope,TARGET_ATTRIBUTE);
				deleteAttributeFromRelationship(relationships, "ManyToOne", attributeName, syncObject.getString(GLOBAL_NAME), objectName, currentScope,TARGET_ATTRIBUTE);
			}
		}
	}

	/**
	 * In each entry, removes the mapping pairs whose attributeType column names the attribute, and
	 * removes the entry once no pairs remain. The second test covers a link from the object to
	 * itself, where the attribute can also sit in the target column. Short-circuiting runs it only
	 * when the first test returns false.
	 */
	public static void deleteAttributeFromRelationship(JSONObject relationships, String relationType,
			String attributeName, String objectName, JSONObject currentScope, String attributeType) {
		JSONArray	relationship	=	relationships.getJSONArray(relationType);
		for(int relindex=0;relindex<relationship.length();relindex++){
			JSONObject jsonobj = relationship.getJSONObject(relindex);
			if(deleteSyncAttributesRefInRelations(attributeType,attributeName,jsonobj) 
					|| (jsonobj.getString(TARGET_OBJECT).equals(objectName) && deleteSyncAttributesRefInRelations(TARGET_ATTRIBUTE,attributeName,jsonobj))) {
				relationship.remove(relindex--);
				// Reads jsonobj after it was taken out of the array; the local reference is still
				// valid. Operation references are cleared only if no other entry of either type
				// still targets that object.
				if(!checkRelatedObjectsPresent(relationships,jsonobj.getString(TARGET_OBJECT))) {
					deleteRelationRefInOperations(currentScope.getJSONArray(SYNC_OBJECT), objectName, jsonobj.getString(TARGET_OBJECT));
				}
			}
		}
	}
	
	/**
	 * Same pruning, limited to entries whose TargetObject equals targetObjetName. Here objectName
	 * is the object that owns these relationships, which deleteRelationRefInOperations uses to
	 * build paths.
	 */
	public static void deleteAttributeFromRelationship(JSONObject relationships,String relationType,String attributeName,String objectName,String targetObjetName,JSONObject currentScope, String attributeType) {
		JSONArray		relationship	=	relationships.getJSONArray(relationType);
		for(int relindex=0;relindex<relationship.length();relindex++){
			JSONObject jsonobj = relationship.getJSONObject(relindex);
			if(jsonobj.getString(TARGET_OBJECT).equals(targetObjetName) && deleteSyncAttributesRefInRelations(attributeType,attributeName,jsonobj)) {
				relationship.remove(relindex--);
				if(!checkRelatedObjectsPresent(relationships,targetObjetName)) {
					deleteRelationRefInOperations(currentScope.getJSONArray(SYNC_OBJECT), objectName, jsonobj.getString(TARGET_OBJECT));
				}
			}
		}
	}

	/**
	 * Removes at most one parameter per call: the first whose Source is ATTRIBUTE, ignoring case,
	 * and whose SourceValue equals the name exactly.
	 */
	public static void deleteAttributeFromOperations(String paramsType, JSONArray operations, int opIndex,
			String attributeName) {
		JSONArray operationParams = operations.getJSONObject(opIndex).getJSONObject(paramsType)
				.getJSONArray(PARAM_OR_DATASET);
		for (int index = 0; index < operationParams.length(); index++) {
			JSONObject param = operationParams.getJSONObject(index).getJSONObject(PARAM);
			if (param.getString(SOURCE).equalsIgnoreCase("ATTRIBUTE")
					&& param.getString(SOURCE_VALUE).equals(attributeName)) {
				operationParams.remove(index);
				break;
			}
		}
	}

	/**
	 * InputHeader parameters are stored directly in its Param array, not wrapped in Param as Input
	 * and Output are. Source is compared ignoring case, and only the first match is removed. Every
	 * operation needs an InputHeader, or getJSONObject throws.
	 */
	public static void deleteFromOperationHeader(JSONArray operations, int opIndex, String attributeName,String Source) {
		JSONArray operationParams = operations.getJSONObject(opIndex).getJSONObject("InputHeader")
				.getJSONArray(PARAM);
		for (int index = 0; index < operationParams.length(); index++) {
			JSONObject param = operationParams.getJSONObject(index);
			if (param.getString(SOURCE).equalsIgnoreCase(Source)
					&& param.getString(SOURCE_VALUE).equals(attributeName)) {
				operationParams.remove(index);
				break;
			}
		}
	}
	
	/**
	 * Returns false with a message for null or empty stored content. Otherwise it returns the
	 * result of XSD validation, which appends its own messages to errMessages.
	 */
	public boolean validateSyncConfiguration(HttpSession httpSession,StringBuffer errMessages, String projectId) throws IOException,Exception {
		byte content[] = waasAPIHelper.getSyncConfig(httpSession, projectId, true);
		if (content == null || content.length == 0) {
			errMessages.append("Sync has not been configured");
			return false;
		} else {
			SchemaValidation schemaValidation = new SchemaValidation();
			if (!schemaValidation.ValidSyncConfigwithXsd(new ByteArrayInputStream(content), errMessages)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a sorted, unique set that combines every scope's datasource name with the ids that
	 * WaasAPIHelper resolves from the service-name prefixes in the datasources.
	 */
	public TreeSet<String> getReferencedServices(InputStream inputStream, HttpSession httpSession) throws Exception {
		SyncConfiguration syncConfiguration = deserialize(inputStream);
		TreeSet<String> services = new TreeSet<String>();
		if (syncConfiguration.getSyncScopes() == null) {
			// syncConfiguration does not contain any SyncScopes
			return services;
		}
		List<SyncScope> syncScopes = syncConfiguration.getSyncScopes().getSyncScope();
		for (SyncScope syncScope : syncScopes) {
			// adding datasource to services TreeSet to retain unique service
			// datasource names
			services.add(syncScope.getDatasource());
		}
		// Reached only when SyncScopes exist. getDataSources() is dereferenced without a null
		// check, so the configuration must then have a DataSources element.
		List<DataSource> dataSources = syncConfiguration.getDataSources().getDataSource();
		Set<String> refServiceNames = new HashSet<String>();
		// creating unique services set to have unique service names
		for (DataSource dataSource : dataSources) {
			if (dataSource.getServices() == null) {
				// current datasource does not contain any services.
				continue;
			}
			List<Service> refServices = dataSource.getServices().getService();
			for (Service refService : refServices) {
				String serviceId = refService.getID();
				// The prefix before the first dot is taken. Example: "crm.getOrders" and "crm.a.b"
				// both give "crm". An id with no dot adds nothing.
				int index = serviceId.indexOf('.');
				if (index > -1) {
					refServiceNames.add(serviceId.substring(0, index));
				}
			}
		}
		// The remote lookup is skipped when no prefixes were found.
		if(!refServiceNames.isEmpty()) {		
			services.addAll(waasAPIHelper.getServiceIds(httpSession, refServiceNames));
		}
		return services;
	}
	
	/**
	 * Operation paths are relative to the object that owns the operation. In objectName's own
	 * operations the link is written as the related name alone; in other objects' operations it is
	 * "objectName.relatedName". Example: objectName Order and related Item give "Item" for Order's
	 * operations and "Order.Item" for the rest.
	 */
	public static void	deleteRelationRefInOperations(JSONArray	syncObjects,String objectName,String relatedObjectName) {
		for(int index=0;index<syncObjects.length();index++) { 
			JSONObject	syncObject	=	syncObjects.getJSONObject(index);
			String	relationspath	=	null;
			if(syncObject.getString(GLOBAL_NAME).equals(objectName)) {
				relationspath	=	relatedObjectName;
			}
			else {
				relationspath	=	objectName+"."+relatedObjectName;
			}
			if(!syncObject.isNull(OPERATIONS)) {
				JSONArray	operations		=	syncObject.getJSONObject(OPERATIONS).getJSONArray(OPERATION);
				for(int opIndex=0;opIndex<operations.length();opIndex++) {
					deleteObjectRefInOperations(operations,INPUT,opIndex,relationspath);
					deleteObjectRefInOperations(operations,OUTPUT,opIndex,relationspath);
				}
			}
		}
		
	}
	
	/**
	 * Removes every mapping pair whose attributeType column equals the name, and returns true when
	 * no pairs remain. An array that was already empty also gives true. The pairs are changed even
	 * when the result is false.
	 */
	public static boolean	deleteSyncAttributesRefInRelations(String attributeType, String attributeName, JSONObject relationObject) {
		JSONArray	relationshipAttribues	=	relationObject.getJSONArray("RelationshipAttribute");
		for(int index = 0;index<relationshipAttribues.length();index++) {
			JSONObject	relationAttribute	=	relationshipAttribues.getJSONObject(index);
			if(relationAttribute.getString(attributeType).equals(attributeName)) {
				relationshipAttribues.remove(index--);
			}
		}
		if(relationshipAttribues.length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both the ManyToOne and OneToMany arrays must exist, or getJSONArray throws.
	 */
	public static boolean checkRelatedObjectsPresent(JSONObject relationships,String targetObjectName) {
		JSONArray	relationship	=	relationships.getJSONArray("ManyToOne");
		for(int relindex=0;relindex<relationship.length();relindex++){
			JSONObject jsonobj = relationship.getJSONObject(relindex);
			if(jsonobj.getString(TARGET_OBJECT).equals(targetObjectName)) {
				return true;
			}
		}
		relationship	=	relationships.getJSONArray("OneToMany");
		for(int relindex=0;relindex<relationship.length();relindex++){
			JSONObject jsonobj = relationship.getJSONObject(relindex);
			if(jsonobj.getString(TARGET_OBJECT).equals(targetObjectName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the first object with this name is examined, and the loop breaks after it. That object
	 * must have FilterParameters containing filterType.
	 */
	public static boolean checkFilterTypePresent(JSONObject currentScope, String objectName,String filterName, String filterType) {
		JSONArray	syncObjects	=	currentScope.getJSONArray(SYNC_OBJECT);
		for(int index=0;index<syncObjects.length();index++) { 
			JSONObject syncObject = syncObjects.getJSONObject(index);
			if (syncObject.getString(GLOBAL_NAME).equals(objectName)) {
				JSONArray filterArray = syncObject.getJSONObject("FilterParameters")
						.getJSONObject(filterType).getJSONArray("FilterParameter");
				for (int indx = 0; indx < filterArray.length(); indx++) {
					JSONObject filterObj = filterArray.getJSONObject(indx);
					if (filterObj.getString("Name").equals(filterName)) {
						return true;
					}
				}
				break;
			}
		}
		return false;
	}
}

package com.wellato.mbaas.portal.entity;

import com.wellato.mbaas.portal.util.HttpUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class that works as a Publish Metadata Object
 */
public class PublishMetadata implements Serializable 
{	
	//Constants
	public static final String PUBLISH_METADATA_OPERATION_TYPE_SYNC_DELETE="sync_delete";
	/**
	 * Operation type labels. No code in this class reads them.
	 */
	public static final String PUBLISH_METADATA_OPERATION_TYPE_SYNC_ADD="sync_add";
	public static final String PUBLISH_METADATA_OPERATION_TYPE_INTEG_ADD="integration_add";
	public static final String PUBLISH_METADATA_OPERATION_TYPE_INTEG_REMOVE="integration_delete";
	
	//Serial version UID
	private static final long serialVersionUID = 1L;
	
	/******************* Class Properties *************************/
	private boolean confirm;
	/**
	 * Never null after either constructor, but fromString can replace it with whatever the JSON
	 * holds, including null.
	 */
	private List<PublishSummaryObject> summary;
	private OperationInfo integrationOperation;
	private OperationInfo syncOperation;
	private OperationInfo customAppPublishOperation;
	private String requestId;
	
	/******************* Class Properties *************************/
	
	
	
	/******************* Public Constructors **********************/
		
	/**
	 * Default Constructor
	 * confirm is false, the summary is an empty list,
	 * the request id and all operations are null
	 */
	public PublishMetadata()
	{
		this.confirm = false;
		this.summary = new ArrayList<PublishSummaryObject>();
		this.requestId=null;
		this.syncOperation = null;
		this.integrationOperation=null;
		this.customAppPublishOperation = null;
	}

	/**
	 * Overloaded Constructor
	 * Takes the request id from the current request
	 * @param confirm the confirm flag
	 */
	public PublishMetadata(boolean confirm)
	{
		// Unlike the default constructor, this one takes the request id from the current HTTP
		// request through HttpUtil.
		this.confirm = confirm;
		this.summary = new ArrayList<PublishSummaryObject>();
		this.requestId= HttpUtil.getRequestId();
		this.syncOperation = null;
		this.integrationOperation=null;
		this.customAppPublishOperation = null;
	}
	
	/**
	 * @return the originalRequestId
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param originalRequestId the originalRequestId to set
	 */
	public void setRequestId(String originalRequestId) {
		this.requestId = originalRequestId;
	}

	/**
	 * @return the confirm
	 */
	public boolean isConfirm() {
		return confirm;
	}

	/**
	 * @param confirm the confirm to set
	 */
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	/**
	 * @return the summary
	 */
	public List<PublishSummaryObject> getSummary() {
		return summary;
	}

	/**
	 * @param summary the summary to set
	 */
	private void setSummary(List<PublishSummaryObject> summary) {
		this.summary = summary;
	}
	
	/**
	 * Method that adds a message to the summary logger
	 * @param message the message
	 * @param detailedMessage the detailed message
	 * @param success success status
	 */
	public void addSummaryMessage(String message,String detailedMessage,Boolean success)
	{
		//Create an object
		PublishSummaryObject newSummmaryObj = new PublishSummaryObject(message,detailedMessage,success);
		//Add
		this.summary.add(newSummmaryObj);
	}

	/**
	 * @return the integrationOperation
	 */
	public OperationInfo getIntegrationOperation() {
		return integrationOperation;
	}

	/**
	 * @param integrationOperation the integrationOperation to set
	 */
	public void setIntegrationOperation(OperationInfo integrationOperation) {
		this.integrationOperation = integrationOperation;
	}

	/**
	 * @return the syncOperation
	 */
	public OperationInfo getSyncOperation() {
		return syncOperation;
	}

	/**
	 * @param syncOperation the syncOperation to set
	 */
	public void setSyncOperation(OperationInfo syncOperation) {
		this.syncOperation = syncOperation;
	}
	

	/**
	 * @return the customAppPublishOperation
	 */
	public OperationInfo getCustomAppPublishOperation() {
		return customAppPublishOperation;
	}

	/**
	 * @param customAppPublishOperation the customAppPublishOperation to set
	 */
	public void setCustomAppPublishOperation(OperationInfo customAppPublishOperation) {
		this.customAppPublishOperation = customAppPublishOperation;
	}

	/**
	 *  ToString override to create a serialized JSON string of the Object
	 *  @return the Json Stringified object
	 */
	@Override
	public String toString() 
	{
		JSONSerializer serializer = new JSONSerializer();
		// The "*.class" exclusion leaves out class fields, so the JSON has only bean properties.
		// fromString expects the key names this produces.
		return serializer.exclude(new String[] {"*.class"}).deepSerialize(this);
	}
	
	/**
	 * Method that resets the summary information
	 */
	public void resetSummary()
	{
		// Replaces the list instead of clearing it, so lists handed out earlier by getSummary keep
		// their old entries.
		this.summary=new ArrayList<PublishSummaryObject>();
	}
	
	/**
	 * Static method that creates a PublishMetadata object from String
	 * @param publishMetadata the JSON string
	 * @return the PublishMetadata object
	 */
	public static PublishMetadata fromString(String publishMetadata)
	{
		//Temporary map
		Map<String,Object> metadata=null;
		
		//Instantiate
    	JSONDeserializer<Map<String,Object>> deserializer = new JSONDeserializer<Map<String,Object>>();
    	
    	//Deserialize the string
    	metadata = deserializer.deserialize(publishMetadata);
		//---------------------------------------------------------------
		//Build the Publish metadata from the parsed map
		PublishMetadata metadataObj =  new PublishMetadata();
		//Confirm
		boolean confirm = (Boolean)metadata.get("confirm");
		//Summary: the parser gives each entry as a map, so each is built back into a summary object
		List<Map<String,Object>> logMaps = (List<Map<String,Object>>)metadata.get("summary");
		ArrayList<PublishSummaryObject> logList = null;
		if(logMaps!=null)
		{
			logList = new ArrayList<PublishSummaryObject>();
			for(Map<String,Object> log : logMaps)
			{
				logList.add(new PublishSummaryObject((String)log.get("message"), (String)log.get("detailedMessage"), (Boolean)log.get("success")));
			}
		}
		//Set confirm
		metadataObj.setConfirm(confirm);
		//Set summary
		metadataObj.setSummary(logList);

		//Original Request Id
		String requestId = (String)metadata.get("requestId");
		// A missing "requestId" leaves the request id null.
		metadataObj.setRequestId(requestId);
		
		//-----------------------------------------------------------------
		//Get integration object
		Map<String,Object> integrationOperationMap = (Map<String,Object>)metadata.get("integrationOperation");
		// An absent operation key leaves that operation null, rather than giving it the default of
		// done with no GUID.
		if(integrationOperationMap!=null)
		{
			OperationInfo integrationOperation = new OperationInfo();
			
			String serviceGuid = (String)integrationOperationMap.get("serviceGuid");
			boolean done = (Boolean)integrationOperationMap.get("done");
			
			//Set the Object
			integrationOperation.setDone(done);
			integrationOperation.setServiceGuid(serviceGuid);
			
			//Set the operation
			metadataObj.setIntegrationOperation(integrationOperation);
		}
		//-----------------------------------------------------------------
		
		//Get sync object
		Map<String,Object> syncOperationMap = (Map<String,Object>)metadata.get("syncOperation");
		// The sync operation reads back both "done" and "serviceGuid".
		if(syncOperationMap!=null)
		{
			OperationInfo syncOperation = new OperationInfo();
			
			boolean done = (Boolean)syncOperationMap.get("done");
			String serviceGuid = (String)syncOperationMap.get("serviceGuid");
			
			//Set the Object
			syncOperation.setDone(done);
			syncOperation.setServiceGuid(serviceGuid);
			
			//Set the operation
			metadataObj.setSyncOperation(syncOperation);
		}
		
		//-----------------------------------------------------------------
		
		//Get custom app publish object
		Map<String,Object> customAppOperationMap = (Map<String,Object>)metadata.get("customAppPublishOperation");
		// The custom app operation reads back both "done" and "serviceGuid", the same way the
		// integration operation does.
		if(customAppOperationMap!=null)
		{
			OperationInfo customAppPublishOperation = new OperationInfo();
			
			boolean done = (Boolean)customAppOperationMap.get("done");
			String serviceGuid = (String)customAppOperationMap.get("serviceGuid");
			
			//Set the Object
			customAppPublishOperation.setDone(done);
			customAppPublishOperation.setServiceGuid(serviceGuid);
			
			//Set the operation
			metadataObj.setCustomAppPublishOperation(customAppPublishOperation);
		}
		
		//Return		
		return metadataObj;
	}
}

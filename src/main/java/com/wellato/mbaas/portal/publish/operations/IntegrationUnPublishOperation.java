/*
 * Removes the integration and object services that are no longer needed from an environment, then
 * dissociates services from the app on the auth service. The names of both types to delete are
 * merged into one list. When publishing rather than unpublishing, services being published in this
 * run are kept off that list. The list goes to the accounts API in one unpublish call.
 * Dissociation follows, driven by the context's per-type lists. Both calls are timed and logged as
 * warnings when slow. A returned service guid is recorded in the publish metadata. Failures become
 * a failure result: CustomException through the accounts helper, anything else locally.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.OperationInfo;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IntegrationUnPublishOperation extends AbstractOperation<PublishMetadata> {
	private static final Logger logger = Logger.getLogger(IntegrationUnPublishOperation.class);
	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
	private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
	/**
	 * Milliseconds, 15 s for unpublish and 10 s for dissociation; going over them only logs a
	 * warning and never aborts the operation.
	 */
	private static long UNPUBLISH_CALL_THRESHOLD = 15000L;
	private static long DISSOCIATE_CALL_THRESHOLD = 10000L;

	public IntegrationUnPublishOperation(PublishOperationContext context) {
		super(context);
	}

	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {
		String publishId = this.context.getPublishOperationId();
		String environmentGuid = this.context.getEnvironmentGuid();
		try {

			ArrayList<String> servicesTodelete = this.authAPIHelper.getServicesToDelete(this.context, "Integration");
			ArrayList<String> objectServicesToDelete = this.authAPIHelper.getServicesToDelete(this.context, "ObjectService");
			// Integration and object-service names are merged into the list returned for
			// "Integration", so one unpublish call covers both types.
			servicesTodelete.addAll(objectServicesToDelete);
			Collection<String> publishServicesList = this.context.getServiceNames();

			// Removal applies only on a publish with services to delete, for example to-delete [A,
			// B] while publishing [B] leaves [A]; on a full unpublish everything listed goes.
			if (!context.isUnpublish() && publishServicesList != null && !servicesTodelete.isEmpty()) {
				servicesTodelete.removeAll(publishServicesList);
			}

			long startTime = System.currentTimeMillis();
			// The last argument is true exactly when the environment is not a manual-publish one.
			String serviceGuid = this.accountsAPIHelper.unpublishServices(servicesTodelete, context.getSessionState(),
					environmentGuid, context.getProjectId(), !context.isManualPublishEnvironment());

			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime - startTime;
			if (elapsedTime > UNPUBLISH_CALL_THRESHOLD) {
				PortalLoggerUtil.log(this.context.getPublishOperationId(), this.context.getProjectId(),
						"Unpublish call to environment " + environmentGuid + " took too long " + elapsedTime + " msecs." , logger, Level.WARN,
						this.context.getSessionState());
			}

			// This map is built from the context's integration and object-service lists, not from
			// the filtered list sent to unpublish above.
			HashMap<String, List<String>> serviceTypeToNamesMap = new HashMap<>();
			serviceTypeToNamesMap.put("Integration", context.getIntegrationServices());
			serviceTypeToNamesMap.put("ObjectService", context.getObjectServices());

			// Starting from the earlier end time makes this measurement cover the map building and
			// the dissociate call only.
			startTime = currentTime;
			this.authAPIHelper.dissociateServices(this.context, serviceTypeToNamesMap);
			currentTime = System.currentTimeMillis();
			elapsedTime = currentTime - startTime;
			if (elapsedTime > DISSOCIATE_CALL_THRESHOLD) {
				PortalLoggerUtil.log(this.context.getPublishOperationId(), this.context.getProjectId(),
						"Auth call to dissociate services took too long " + elapsedTime + " msecs." , logger, Level.WARN, this.context.getSessionState());
			}

			// With a null guid the publish metadata is left as it was.
			if (serviceGuid != null) {
				OperationInfo unpublishedOperation = new OperationInfo(serviceGuid, false);
				this.context.getPublishMetadata().setIntegrationOperation(unpublishedOperation);
			}

			String successMessage = "Service unpublished successfully";
			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>
								(this.context.getPublishMetadata(), new OperationResultState(true, "Success", successMessage, null));
			return result;
		} catch (CustomException e) {
			PortalLoggerUtil.log(this.context.getPublishOperationId(), this.context.getProjectId(),
					"Failed to unpublish in environment - " + environmentGuid, logger, Level.ERROR, this.context.getSessionState(), e);
			String failureMessage = "Failed to delete Integration/Orchestration Services - " + e.getMessage();
			// The accounts helper builds the result for CustomException, with "server" and the
			// failure text passed in.
			return this.accountsAPIHelper.handleCustomException(e, "server",  failureMessage, this.context);
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, this.context.getProjectId(), 
					"Failed to unpublish in environment - " + environmentGuid, logger, Level.ERROR,
					this.context.getSessionState(), e);
			String errorMessage = "Failed to delete Integration/Orchestration Services - "+e.getMessage();
			// Unlike the CustomException path, this result always carries getMetadata(false) and a
			// false state with the tracking id.
			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(PublishHelper.getMetadata(false)
					, new OperationResultState(false, "Failure", String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage, HttpUtil.getRequestId()), null));
			return result;

		}
	}

	/**
	 * No remote calls are made here; rollback only reports success with getMetadata(true).
	 */
	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {
		String successMessage = "Integration Service unpublish rolled back successfully";
		OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(PublishHelper.getMetadata(true)
					, new OperationResultState(true, "Success", successMessage, null));
		return result;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to unpublish Integration Services of the application";
	}

	@Override
	public String getSuccessMessage() {
		return "Integration and Orchestration Services unpublished";
	}
}

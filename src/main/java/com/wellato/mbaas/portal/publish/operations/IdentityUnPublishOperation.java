/*
 * Dissociates every identity service named in the context from the app instance, one auth-service
 * call per name with type "Identity". On success it returns the context's existing publish
 * metadata. The first exception stops the loop, leaving earlier dissociations done, and produces
 * an error result with a null payload and the request tracking id.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IdentityUnPublishOperation extends AbstractOperation<PublishMetadata> {
	private static final Logger logger = Logger.getLogger(IdentityUnPublishOperation.class);
	private AuthAPIHelper authAPIHelper = new AuthAPIHelper();

	public IdentityUnPublishOperation(PublishOperationContext context) {
		super(context);
	}

	@Override
	public OperationResult<PublishMetadata> execute() throws Exception {
		String publishId = this.context.getPublishOperationId();
		try {
			// A null list makes the for-each throw a NullPointerException, which the catch below
			// turns into an error result; an empty list gives immediate success.
			ArrayList<String> servicesTodelete = this.context.getIdentityServices();
			for(String service : servicesTodelete) {
				this.authAPIHelper.dissociateService("Identity", this.context.getSessionState(), service, this.context.getAppInstanceId());
			}

			String successMessage = "Identity Services unpublished successfully";
			// The same text fills both message fields of the success state.
			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(this.context.getPublishMetadata(), new OperationResultState(true, successMessage, successMessage, null));
			return result;
		} catch (Exception e) {
			PortalLoggerUtil.log(publishId, this.context.getProjectId(), 
					"Exception occured while executing Identity Unpublish Operation", logger, Level.ERROR,
					this.context.getSessionState(), e);
			String errorMessage = "Failed to unpublish Identity Services - "+e.getMessage();
			OperationResult<PublishMetadata> result = new OperationResult<PublishMetadata>(null
					, APIHelper.getErrorState(String.format("Internal Error. %s [ Tracking id - %s ]", errorMessage,  HttpUtil.getRequestId())));
			return result;
		}
	}

	@Override
	public OperationResult<PublishMetadata> rollback() throws Exception {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return "Failed to unpublish Identity Services";
	}

	@Override
	public String getSuccessMessage() {
		return "Identity Services unpublished";
	}
}

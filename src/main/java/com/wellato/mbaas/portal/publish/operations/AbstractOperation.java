/*
 * Base for one publish step: each subclass keeps the shared PublishOperationContext, does its work
 * in execute, may undo it in rollback and supplies its own success and failure text. By default,
 * lock checks go to AuthAPIHelper with that same context.
 */
package com.wellato.mbaas.portal.publish.operations;

import com.wellato.mbaas.designer.helper.AuthAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishOperationContext;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public abstract class AbstractOperation<T> {

	protected PublishOperationContext context;
    
    protected AbstractOperation(PublishOperationContext context) {
        this.context = context;
    }

    public abstract OperationResult<T> execute() throws Exception;

    public abstract OperationResult<T> rollback() throws Exception;
    
    public abstract String getErrorMessage();
    
    public abstract String getSuccessMessage();
    
    /**
     * Subclasses can override this to skip the lock check or narrow when it runs.
     */
    public boolean checkAndUpdateLock(Boolean publishConfirmed, Boolean releaseLock, Boolean isSuccess) throws ClientProtocolException, IllegalStateException, IOException {
        return AuthAPIHelper.checkAndUpdateLock(context, publishConfirmed, releaseLock, isSuccess);
    }
       
}

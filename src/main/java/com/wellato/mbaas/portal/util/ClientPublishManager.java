/*
 * Drives the client publish sequence by step number, read from a shared PublishOperationContext.
 * Steps below the platform count are upload or cleanup steps, one per platform. Every later step
 * up to the total is a wrap status poll. getNextStep picks the operation to run for the current
 * step. getNextStepDescription builds the progress text for the step that will follow. Both read
 * the same current-step and total-step counters, which callers are expected to advance between
 * calls.
 */
package com.wellato.mbaas.portal.util;

import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.helper.PublishHelper;
import com.wellato.mbaas.portal.publish.operations.AbstractOperation;
import com.wellato.mbaas.portal.publish.operations.UploadClientAssetsOperation;
import com.wellato.mbaas.portal.publish.operations.WrapStatusPollOperation;

public class ClientPublishManager {
	
		/**
		 * Index 0 is the upload step, whose template takes a verb, a platform display name and a
		 * suffix. Index 1 is the wrap poll step, whose template takes only the platform name.
		 */
		public static PublishHelper.Step[] clientPublishSteps = { 
			new PublishHelper.Step(UploadClientAssetsOperation.class,"%s Client Assets for Platform %s %s"),
			new PublishHelper.Step(WrapStatusPollOperation.class,"Wrapping Binaries of Platform %s. This might take a while")
		};
		
		public static String getNextStepDescription(PublishOperationContext context, String nextStepType){
			int step = context.getCurrentStep();
			int stepCount = context.getTotalSteps();
			if (nextStepType != null && !nextStepType.equals("poll")) {
				// Any type other than "poll" describes the following step. For example, with
				// current step 2 and type "upload", the description is for step 3. A "poll" keeps
				// the current step, because polling repeats the same step.
				step = step + 1;
			}

			// Only a step beyond the total yields an empty description. A step equal to the total
			// still gets a wrap description, while getNextStep returns null at that point.
			if (step > stepCount) {
				return "";
			}
			
			int uploadSteps = context.getClientPublishContext().getNumberOfPlatforms();
			if(step < uploadSteps){
				// With 3 platforms, steps 0 to 2 take this branch. A platform marked for deletion
				// reads "Cleaning up ... if necessary". Otherwise it reads "Uploading" with an
				// empty suffix, which leaves a trailing space after the platform name.
				String verb = context.getClientPublishContext().isNextPlatformToBeDeleted() ? "Cleaning up" : "Uploading";
				String suffix = context.getClientPublishContext().isNextPlatformToBeDeleted() ? "if necessary" : "";
				return String.format(clientPublishSteps[0].getDescription(), verb,PublishHelper.getPlatformDisplayName(context.getClientPublishContext().getNextPlatformName()),suffix);
			}
			String platformName = null;
			// A null nextStepType reaches this line only when the step is at least the platform
			// count, and is treated like "poll" since the step was not advanced.
			if (nextStepType == null || nextStepType.equals("poll")) {
				platformName = context.getClientPublishContext().getCurrentPlatformName();	
			}else{
				// An advancing step describes the next platform to be wrapped rather than the one
				// currently polled.
				platformName = context.getClientPublishContext().getNextWrappedPlatformName();
			}
			platformName = PublishHelper.getPlatformDisplayName(platformName);
			return String.format(clientPublishSteps[1].getDescription(), platformName);
		}
		
		public static AbstractOperation<PublishMetadata> getNextStep(PublishOperationContext context){
			int step = context.getCurrentStep();
			int stepCount = context.getTotalSteps();
			
			// Returns null once the counter reaches the total, which signals that no step is left
			// to run.
			if (step >= stepCount) {
			    return null;
			}
			int uploadSteps = context.getClientPublishContext().getNumberOfPlatforms();
			if(step < uploadSteps){
				return clientPublishSteps[0].getInstance(context);
			}
			return clientPublishSteps[1].getInstance(context);
		}
		
}

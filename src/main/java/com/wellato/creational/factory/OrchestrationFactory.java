/*
 * Maps an OrchestrationType to a new concrete Orchestration; the object comes back already built,
 * because its constructor has already run createOrchestration.
 */
package com.wellato.creational.factory;

import com.wellato.enums.OrchestrationType;
import com.wellato.exception.OrchestrationExceptions;

public class OrchestrationFactory {
	public static Orchestration createOrchestration(OrchestrationType orchestrationType)
			throws OrchestrationExceptions {
		Orchestration orchestration = null;
		
		// A null type makes the switch throw NullPointerException before any case is chosen.
		switch (orchestrationType) {

		case LOOPING:
			orchestration = new LoopingOrchestration();
			break;
		case CONCURRENT:
			orchestration = new ConcurrentOrchestration();
			break;

		case SEQUENTIAL:
			orchestration = new SequentialOrchestration();
			break;

		// Reached by any enum constant without a case, so callers get a checked
		// OrchestrationExceptions instead of a null result.
		default: throw new OrchestrationExceptions("Given Orchestration Type is not supported");
		
		}  
		return orchestration;

	}
}

/*
 * Abstract base for orchestrations: the constructor stores the OrchestrationType, and each
 * subclass constructor then calls createOrchestration once super has returned.
 */
package com.wellato.creational.factory;

import com.wellato.enums.OrchestrationType;

public abstract class Orchestration {

	private OrchestrationType orchestrationType =null;
	
	
	public Orchestration(OrchestrationType orchType)
	{
		this.setOrchestrationType(orchType);
	}
	
	/**
	 * Hook that the subclasses call from their own constructors, so the type is already set when
	 * it runs.
	 */
	protected abstract void createOrchestration();

	public OrchestrationType getOrchestrationType() {
		return orchestrationType;
	}

	public void setOrchestrationType(OrchestrationType orchestrationType) {
		this.orchestrationType = orchestrationType;
	}
}

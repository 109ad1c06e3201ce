/*
 * Concrete orchestration tagged CONCURRENT; its constructor stores the type through super and then
 * runs createOrchestration, which only prints a message.
 */
package com.wellato.creational.factory;

import com.wellato.enums.OrchestrationType;

public class ConcurrentOrchestration extends Orchestration {

	public ConcurrentOrchestration() {
		super(OrchestrationType.CONCURRENT);
		this.createOrchestration();
	}

	@Override
	protected void createOrchestration() {
		System.out.println("creating CONCURRENT orch");
	}


}

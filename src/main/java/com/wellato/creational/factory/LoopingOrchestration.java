/*
 * Concrete orchestration tagged LOOPING; its constructor stores the type through super and then
 * runs createOrchestration, which only prints a message.
 */
package com.wellato.creational.factory;

import com.wellato.enums.OrchestrationType;

public class LoopingOrchestration extends Orchestration {

	public LoopingOrchestration() {
		super(OrchestrationType.LOOPING);
		this.createOrchestration();
	}

	@Override
	protected void createOrchestration() {
		System.out.println("creating looping orch");
	}


}

/*
 * Concrete orchestration tagged SEQUENTIAL; its constructor stores the type through super and then
 * runs createOrchestration, which only prints a message.
 */
package com.wellato.creational.factory;

import com.wellato.enums.OrchestrationType;

public class SequentialOrchestration extends Orchestration{

	public SequentialOrchestration() {
		super(OrchestrationType.SEQUENTIAL);
		this.createOrchestration();
	}

	@Override
	protected void createOrchestration() {
		System.out.println("creating SEQUENTIAL orch");
	}
	
	


}

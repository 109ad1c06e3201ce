/*
 * Tests OrchestrationFactory.createOrchestration: each supported type yields its own Orchestration
 * subclass, and ABC is refused with an OrchestrationExceptions carrying a fixed message.
 */
package com.wellato.creational.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.wellato.enums.OrchestrationType;
import com.wellato.exception.OrchestrationExceptions;

public class OrchestrationFactoryTest {

    @Test
    public void eachTypeGivesItsOrchestration() throws Exception {
        assertTrue(OrchestrationFactory.createOrchestration(OrchestrationType.LOOPING) instanceof LoopingOrchestration);
        assertTrue(OrchestrationFactory.createOrchestration(OrchestrationType.CONCURRENT) instanceof ConcurrentOrchestration);
        Orchestration sequential = OrchestrationFactory.createOrchestration(OrchestrationType.SEQUENTIAL);
        assertTrue(sequential instanceof SequentialOrchestration);
        // The created sequential orchestration reports its own type back.
        assertEquals(OrchestrationType.SEQUENTIAL, sequential.getOrchestrationType());
    }

    @Test
    public void anUnknownTypeIsRefused() {
        try {
            // ABC is expected to have no orchestration, so reaching fail means the factory
            // accepted it.
            OrchestrationFactory.createOrchestration(OrchestrationType.ABC);
            fail("ABC has no orchestration");
        } catch (OrchestrationExceptions e) {
            assertEquals("Given Orchestration Type is not supported", e.getMessage());
        }
    }
}

/*
 * Names four orchestration kinds as plain constants with no added behavior.
 */
package com.wellato.enums;

public enum OrchestrationType {
	LOOPING, CONCURRENT, SEQUENTIAL, ABC

}

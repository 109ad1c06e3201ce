package com.wellato.sd.entity;

/**
 * Verbs of an object service operation; the opcode stored for an operation is the name.
 */
public enum OperationType {
	create, createBinary, delete, deleteBinary, partialupdate, query, queryBinary, service, update, updateBinary;

	/**
	 * Returns name(), so renaming a constant changes the opcodes that are stored.
	 */
	public String getValue() {
		return name();
	}
}

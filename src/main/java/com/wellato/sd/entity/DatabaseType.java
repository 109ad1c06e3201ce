/*
 * Lists the three database kinds a value may name: MYSQL, MSSQLSERVER, ORACLE.
 */
package com.wellato.sd.entity;

public enum DatabaseType {
	MYSQL, MSSQLSERVER, ORACLE
}

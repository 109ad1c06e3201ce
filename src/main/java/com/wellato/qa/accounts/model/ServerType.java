package com.wellato.qa.accounts.model;

/**
 * The runtime a server box hosts, one per kind of environment node.
 */
public enum ServerType {
	/**
	 * One value per node setting: serverNodeUrl, emmNodeUrl and syncNodeUrl.
	 */
	SERVER, EMM, SYNC
}

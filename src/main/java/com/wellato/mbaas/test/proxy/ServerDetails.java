/*
 * Mutable holder for a server's setup details: host names, server type, installation mode and
 * locations, plus login credentials. The OS is kept as free text rather than the OSType enum.
 */
package com.wellato.mbaas.test.proxy;

import com.wellato.designer.test.util.UserLoginRequest;
import com.wellato.qa.accounts.model.InstallationMode;
import com.wellato.qa.accounts.model.ServerType;

public class ServerDetails {
	public String [] hostName;
	
	public ServerType serverType;
	
	public String osType;
	
	public String hostFilePath;
	
	public UserLoginRequest[] loginCreds;
	
	public InstallationMode mode;
	
	public String[] installLocation;
	
	public UserLoginRequest[] appServerLogin;

}

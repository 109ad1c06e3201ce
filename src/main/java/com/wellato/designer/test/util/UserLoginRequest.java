/*
 * Plain holder for a user id and password, set directly or through the two-argument constructor.
 */
package com.wellato.designer.test.util;

public class UserLoginRequest
{

	public String userid;
	
	public String password;
	
	public UserLoginRequest()
	{
		
	}
	
	public UserLoginRequest(String userid, String password)
	{
		this.userid = userid;
		this.password = password;
	}
}

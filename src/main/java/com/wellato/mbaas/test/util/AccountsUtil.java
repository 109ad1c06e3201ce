/*
 * Creates, deletes and lists users of the configured account through the accounts API, and finds a
 * user's GUID by email. Each request gets its URL from getPortalUsersUrl and a fresh manage token
 * in the X-Kony-Authorization header. It is sent through RequestUtils, and its body is read and
 * added to the TestException thrown on an unexpected status. getUserGuidUsingEmailId builds on
 * getPortalUsers by parsing its JSON into UsersResponse.
 */
package com.wellato.mbaas.test.util;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.designer.test.util.TestException;
import com.wellato.mbaas.test.designer.GsonHelper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public class AccountsUtil {
	
	public static void createPortalUserWithSpecifiedRole(String userid, String password, UserRole userRole) throws JSONException, IllegalStateException, IOException, TestException {
		String userCreationUrl = getPortalUsersUrl();

		// Two fixed strings come before the credentials, so every user created here shares them;
		// the role text comes from the UserRole constant.
		String userPayload = GsonHelper.toJson(new UserPayload("test", "member", userid, password, userRole.role));
		
		String token = AuthUtil.getManageToken();
		
		HttpPost reqToCreateUser = new HttpPost(userCreationUrl);
		reqToCreateUser.addHeader("Accept", "application/json");
		reqToCreateUser.addHeader("Content-Type", "application/json");
		reqToCreateUser.addHeader("X-Kony-Authorization", token);

        reqToCreateUser.setEntity(new StringEntity(userPayload));
		
		HttpResponse responseForUserCreate = RequestUtils.getHttpResponse(reqToCreateUser);
		
		int statusCode = responseForUserCreate.getStatusLine().getStatusCode();
		String responseContent = IOUtils.toString(responseForUserCreate.getEntity().getContent());
		
		// Creation must answer 201; a 200 reply is still treated as a failure here.
		if (statusCode != 201) {
			throw new TestException("Error returned while trying to create user.. expected 201 response but found " + statusCode +" "+responseContent);
		}
	}
	
	public static void deletePortalUser(String userGuid) throws JSONException, IllegalStateException, IOException, TestException {
		// The GUID is added as one more path segment, e.g. "<accounts base>/accounts/<account
		// guid>/users/<user guid>".
		String userCreationUrl = getPortalUsersUrl() + "/" + userGuid;
		
		String token = AuthUtil.getManageToken();
		
		HttpDelete reqToDeleteUser = new HttpDelete(userCreationUrl);
		reqToDeleteUser.addHeader("Accept", "application/json");
		// No Content-Type header is set because this request carries no body.
		reqToDeleteUser.addHeader("X-Kony-Authorization", token);
		
		HttpResponse responseToDeleteUser = RequestUtils.getHttpResponse(reqToDeleteUser);
		
		int statusCode = responseToDeleteUser.getStatusLine().getStatusCode();
		String responseContent = IOUtils.toString(responseToDeleteUser.getEntity().getContent());
		
		if (statusCode != 200) {
			throw new TestException("Error returned while trying to delete user.. expected 200 response but found " + statusCode +" "+responseContent);
		}
	}
	
	public static String getPortalUsers() throws JSONException, IllegalStateException, IOException, TestException {
		String usersGetUrl = getPortalUsersUrl();
		
		String token = AuthUtil.getManageToken();
		
		HttpGet reqToGetUsers = new HttpGet(usersGetUrl);
		reqToGetUsers.addHeader("Accept", "application/json");
		reqToGetUsers.addHeader("X-Kony-Authorization", token);

		HttpResponse responseForUsersGet = RequestUtils.getHttpResponse(reqToGetUsers);
		int statusCode = responseForUsersGet.getStatusLine().getStatusCode();
		String responseContent = IOUtils.toString(responseForUsersGet.getEntity().getContent());
		if (statusCode != 200) {
			throw new TestException("Error returned while trying to get list of users.. expected 200 response but found " + statusCode +" "+responseContent);
		}
		// The raw JSON text is returned unparsed; getUserGuidUsingEmailId turns it into
		// UsersResponse.
		return responseContent;
	}

	/**
	 * The base URL and account GUID are both read from the current environment details on each
	 * call, giving "<accounts base>/accounts/<account guid>/users".
	 */
	private static String getPortalUsersUrl() {
		EnvDetails envDetails = EnvConfigMgr.getEnvDetails();
		String accountsAPIUrl = envDetails.getAccountsApiBaseURL();
		return accountsAPIUrl + "/accounts/" + envDetails.getAccountGuid() + "/users";
	}

	public static String getUserGuidUsingEmailId(String emailId) throws JSONException, IllegalStateException, IOException, TestException, ClassNotFoundException {
		String usersListResponse = AccountsUtil.getPortalUsers();
		// This fetches the full user list on every lookup, so each lookup costs one GET request.
		UsersResponse usersResp = GsonHelper.fromJson(usersListResponse, UsersResponse.class);
		List<UserPayload> users = usersResp.users;
		for (UserPayload user : users) {
			if (user.email.equalsIgnoreCase(emailId))
				return user.userGuid;
		}
		// This is reached when no entry matches, including when the list is empty.
		throw new TestException("Expected user " + emailId + " is not found in the list of users.. Please check if you have passed correct emailId");
	}
}

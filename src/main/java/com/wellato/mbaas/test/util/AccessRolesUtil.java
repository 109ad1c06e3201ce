/*
 * Grants one user a permission on an app or service through the workspace access endpoint. The
 * method builds an AccessRolesPayload, serializes it with GsonHelper and posts it with a manage
 * token from AuthUtil. Any status other than 200 becomes a TestException that carries the response
 * body. AccessRolePermission supplies the text value sent for the access level.
 */
package com.wellato.mbaas.test.util;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.mbaas.test.designer.GsonHelper;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class AccessRolesUtil {
	
	/**
	 * The permission is sent for the user alone; the everyone group keeps its own access level.
	 */
	public static void assignPermissionToAppOrServiceForUser(String userGuid, String appOrServiceIdInWaaS, AccessRolePermission accessLevel) throws ClientProtocolException, IOException, TestException {
		// The id is appended as the last path segment, e.g. id "abc" gives
		// "<workspace>/access/project/abc".
		String appRolesUrl = EnvConfigMgr.getEnvDetails().getWorkSpaceUrl()+"/access/project/"+appOrServiceIdInWaaS;

		// The enum's stored string goes into the payload, so READ_ONLY is sent as "readonly".
		AccessRolesPayload appRolesPayloadObj = new AccessRolesPayload(userGuid, accessLevel.permission, null);

		String appRolesPayload = GsonHelper.toJson(appRolesPayloadObj);
		
		// A token is fetched on every call rather than reused between calls.
		String token = AuthUtil.getManageToken();
		
		HttpPost reqToAssignAccessToUserForAnApp = new HttpPost(appRolesUrl);
		reqToAssignAccessToUserForAnApp.addHeader("Accept", "application/json");
		reqToAssignAccessToUserForAnApp.addHeader("Content-Type", "application/json");
		reqToAssignAccessToUserForAnApp.addHeader("X-Kony-Authorization", token);

        reqToAssignAccessToUserForAnApp.setEntity(new StringEntity(appRolesPayload));
		
		HttpResponse responseForAssignAccessToUserForApp = RequestUtils.getHttpResponse(reqToAssignAccessToUserForAnApp);
		
		int statusCode = responseForAssignAccessToUserForApp.getStatusLine().getStatusCode();
		// The body is read before the status check so that a failure message can include the
		// server's reply.
		String responseContent = IOUtils.toString(responseForAssignAccessToUserForApp.getEntity().getContent());
		
		if (statusCode != 200) {
			throw new TestException("Error returned while trying to update user access for an app... expected 200 response but found " + statusCode +" "+responseContent);
		}
	}
	
	/**
	 * Each constant carries the lowercase string the access endpoint expects; the package-private
	 * field is read directly by the method above.
	 */
	public static enum AccessRolePermission {
		FULL_ACCESS("fullaccess"),
		READ_ONLY("readonly"),
		NO_ACCESS("noaccess");
		
		String permission;
		
		private AccessRolePermission(String permission) {
			this.permission = permission;
		}
	}

}

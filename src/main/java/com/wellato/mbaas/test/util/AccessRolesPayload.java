package com.wellato.mbaas.test.util;

import java.util.ArrayList;
import java.util.List;

class AccessRolesPayload {
	
	class AccessRolesUser {
		String puid;
		String accessLevel;
		AccessRolesUser() {}
		AccessRolesUser(String puid, String accessLevel) {
			this.puid = puid;
			this.accessLevel = accessLevel;
		}

	}
	
	class AccessRolesGroup {
		// Defaults to the built-in group that covers every user
		String name = "__sg_everyone";
		String accessLevel;
		String etag;
		public AccessRolesGroup(){}
		public AccessRolesGroup(String name, String accessLevel) {
			this.name = name;
			this.accessLevel = accessLevel;
		}
		
		/**
		 * Only the access level is set here, leaving the default group name in place.
		 */
		public AccessRolesGroup(String accessLevel) {
			this.accessLevel = accessLevel;
		}
	}
	
	List<AccessRolesUser> users;
	List<AccessRolesGroup> groups;
	
	AccessRolesPayload() {}
	
	/**
	 * Builds a one-user, one-group payload; the group keeps the default "__sg_everyone" name. A null
	 * group access level leaves the group out, so its access level stays as it is.
	 */
	AccessRolesPayload(String userGuid, String accessLevel, String groupAccessLevel) {
		AccessRolesUser appRolesUser = new AccessRolesUser(userGuid, accessLevel);
		AccessRolesGroup appRolesGroup = new AccessRolesGroup(groupAccessLevel);
		users = new ArrayList<AccessRolesPayload.AccessRolesUser>();
		users.add(appRolesUser);
		groups = new ArrayList<AccessRolesPayload.AccessRolesGroup>();
		if (groupAccessLevel != null)
			groups.add(appRolesGroup);
	}
	
	/**
	 * Stores the given lists as they are, so later changes by the caller show through.
	 */
	AccessRolesPayload(List<AccessRolesUser> users, List<AccessRolesGroup> groups) {
		this.users = users;
		this.groups = groups;
	}
}

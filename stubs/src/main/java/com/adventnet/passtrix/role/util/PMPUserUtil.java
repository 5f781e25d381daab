// Stands in for the host application's user roles, read from AaaUser.ROLE_NAME.
package com.adventnet.passtrix.role.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPUserUtil {

	private static Logger logger = Logger.getLogger(PMPUserUtil.class.getName());

	/**
	 * The feature roles of an ordinary user: list, launch and use connections and move files
	 * over them; nothing that administers.
	 */
	private static final Set<String> CONNECTION_USER_ROLES = new HashSet<String>(Arrays.asList(
			"ManageConnection", "UploadFileLinux", "DownloadFileLinux", "TransferFileLinux",
			"RemoteSession_FileTransfer"));

	/**
	 * The user's role name ("Administrator" or "Password User"), or null for an unknown user.
	 */
	public static String getUserRole(Long userId) {
		if (userId == null) {
			return null;
		}
		try {
			DataObject dobj = PersistenceHandler.getObjects("AaaUser", "USER_ID", userId);
			if (dobj.containsTable("AaaUser")) {
				return (String) dobj.getFirstValue("AaaUser", "ROLE_NAME");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the role of user " + userId, e);
		}
		return null;
	}

	public static String getUserRoleDisplayName(Long userId) {
		return getUserRole(userId);
	}

	public static boolean isUserWithAdminTypeRole(Long userId) {
		return RoleUtil.isAdminRole(getUserRole(userId));
	}

	/**
	 * The administrator holds every feature role; an ordinary user holds the connection-use roles.
	 * Every user also holds its own role name.
	 */
	public static boolean isUserWithFeatureRole(Long userId, String roleName) {
		return isFeatureRoleOf(getUserRole(userId), roleName);
	}

	/**
	 * Whether a user of the role userRole (as getUserRole answers it) holds the feature role roleName.
	 */
	public static boolean isFeatureRoleOf(String userRole, String roleName) {
		if (userRole == null || roleName == null) {
			return false;
		}
		return RoleUtil.isAdminRole(userRole) || userRole.equals(roleName) || CONNECTION_USER_ROLES.contains(roleName);
	}
}

// Stands in for the host application's PMPNotificationUtils: lookups used by notifications.
package com.adventnet.passtrix;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class PMPNotificationUtils {

	public static Long getResourceId(Long accountId) {
		return ResourceUtils.getResourceIdFromAccountId(accountId);
	}

	public static Long getResourceId(String accountId) {
		return getResourceId(Long.valueOf(accountId));
	}

	public static int getOutOfsyncPass() {
		return 0;
	}

	public static String getSenderMailId() {
		return PersistenceHandler.getEmail(1L);
	}

	/** The administrators' user ids. */
	public static ArrayList getSuperAdminUserIds(boolean withDisabled) {
		ArrayList userIds = new ArrayList();
		for (Object[] row : PersistenceHandler.queryRows("SELECT USER_ID FROM AaaUser WHERE ROLE_NAME = 'Administrator' ORDER BY USER_ID")) {
			userIds.add(PersistenceHandler.toLong(row[0]));
		}
		return userIds;
	}

	/** The resources of the given type that the user owns or that are shared with the user, name to id. */
	public static Hashtable getSharedResourceName(Long userId, String osType, HttpServletRequest request) {
		Hashtable<String, Long> resources = new Hashtable<String, Long>();
		for (Object[] row : PersistenceHandler.queryRows("SELECT r.RESOURCENAME, r.RESOURCEID FROM Ptrx_Resource r WHERE r.OSTYPE = ? AND (r.RESOURCEID IN (SELECT RESOURCEID FROM Ptrx_Owner WHERE USERID = ?) OR r.RESOURCEID IN (SELECT RESOURCEID FROM Ptrx_ResourceUser WHERE SHAREDUSERID = ?))", osType, userId, userId)) {
			resources.put((String) row[0], PersistenceHandler.toLong(row[1]));
		}
		return resources;
	}
}

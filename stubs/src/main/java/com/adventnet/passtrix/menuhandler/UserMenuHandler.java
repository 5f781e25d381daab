// Stands in for the host application's user menu handler: who may change a connection.
package com.adventnet.passtrix.menuhandler;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMenuHandler {

	private static Logger logger = Logger.getLogger(UserMenuHandler.class.getName());

	/**
	 * Only an administrator or the connection's owner may act on it.
	 */
	public static boolean isConnectionActionRestricted(Long resourceId, Long userId) {
		if (PMPUserUtil.isUserWithAdminTypeRole(userId)) {
			return false;
		}
		try {
			Object ownerId = PMPUtils.getResourceOwnerId(resourceId);
			return userId == null || !userId.equals(ownerId);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return true;
		}
	}
}

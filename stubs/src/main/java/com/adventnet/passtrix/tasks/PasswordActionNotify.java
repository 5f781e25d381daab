// Stands in for the host application's password-action notifier (no notification is configured).
package com.adventnet.passtrix.tasks;

import java.util.logging.Logger;

public class PasswordActionNotify {

	private static Logger logger = Logger.getLogger(PasswordActionNotify.class.getName());

	public static void updatePasswordAction(Long accountId, String action, Object actionDetails, String user, String ipAddress, Long time, String reason) {
		logger.fine("Password action " + action + " on account " + accountId + " by " + user);
	}
}

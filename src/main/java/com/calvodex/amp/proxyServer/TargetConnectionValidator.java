/*
 * Decides whether an SSO session may use a target connection. It reads the session's user model,
 * requires a user id and an active connection, resolves the target's password id and asks whether
 * that user may access the password. Any failed check or any exception gives false, so callers get
 * a plain boolean.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.passtrix.AccessControlUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TargetConnectionValidator {

	private static Logger logger = Logger.getLogger(TargetConnectionValidator.class.getName());

	public static boolean isValid(Long targetId, String ssoId) {

		try {
			JSONObject userModel = HttpsTargetConnectionUtil.getUserModel(ssoId);
			// A model without "userId" yields null and fails the check.
			Long userId = userModel.has("userId") ? Long.valueOf(userModel.getLong("userId")) : null;
			if (userId == null) {
				logger.log(Level.SEVERE, "TargetConnectionValidator.isValid - userId cannot be null");
				return false;
			}

			// A missing "isActive" entry counts as inactive.
			boolean isConnectionActive = userModel.has("isActive") ? userModel.getBoolean("isActive") : false;
			if (!isConnectionActive) {
				logger.log(Level.SEVERE, "TargetConnectionValidator.isValid - Connection is inactive / closed");
				return false;
			}

			Long passwordId = HttpsTargetConnectionUtil.getPasswordIdFromTargetId(targetId);
			if (passwordId == null) {
				logger.log(Level.SEVERE, "PasswordId cannot be null - targetId: " + targetId);
				return false;
			}

			if (!AccessControlUtils.isPasswordAccessible(passwordId, userId)) {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}

		return true;
	}
}

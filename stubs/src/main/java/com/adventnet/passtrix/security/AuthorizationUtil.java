// Stands in for the host application's request authorisation helper.
package com.adventnet.passtrix.security;

import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.utils.HelpDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AuthorizationUtil {

	private static Logger logger = Logger.getLogger(AuthorizationUtil.class.getName());

	/**
	 * The request's values of the parameter; null when it has none, as the request answers.
	 */
	public static String[] getParameterValues(HttpServletRequest request, String name) {
		return request.getParameterValues(name);
	}

	/**
	 * The accounts the user may use under access control, or null when any of them is held back.
	 */
	public static Long[] isAccessControlAuthorized(Long userId, Long[] accountIds) {
		List<Long> authorized = new ArrayList<Long>();
		for (Long accountId : accountIds) {
			Long passwordId = ResourceUtils.getPasswdId(accountId);
			if (passwordId == null || !AccessControlUtils.isPasswordAccessible(passwordId, userId)) {
				return null;
			}
			authorized.add(accountId);
		}
		return authorized.toArray(new Long[0]);
	}

	/**
	 * Help-desk integration is outside this edition, so it is never configured.
	 */
	public static byte retrievingHelpdeskAuthorizationResult(HttpServletRequest request, String accountId, String passwordId, String accountName, String resourceName) {
		return HelpDeskUtil.HelpDeskEntities.HELPDESK_NOT_CONFIGURED.validationLevel;
	}

	public static byte retrievingAccessControlAuthorizationResult(HttpServletRequest request, String accountId, String passwordId, String accountName, String resourceName) {
		return AccessControlUtils.getRequestStatus(Long.valueOf(passwordId), PersistenceHandler.getUserId(request));
	}

	public static void unauthorizedAccessAudit(HttpServletRequest request) {
		logger.warning("Unauthorized access to " + request.getRequestURI() + " by " + request.getRemoteUser() + " from " + request.getRemoteAddr());
	}
}

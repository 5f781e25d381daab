// Stands in for the host application's AccessControlUtils: the password access-control
// (request / check-out) workflow, kept in Ptrx_AccessControl, Ptrx_ResourceAccessControl,
// Ptrx_AccessControlAdmins, Ptrx_AccessControlUsers, Ptrx_AccessControlGroups and
// Ptrx_RequestRelease (STATUS 1 waiting for approval, 2 approved, 3 checked out; checked in removes it).
package com.adventnet.passtrix;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Reads password and resource access-control settings from Ptrx_AccessControl through
 * PersistenceHandler, and answers request questions from the user's latest Ptrx_RequestRelease
 * row. getRequestStatus follows the password to its account and then to its resource, and its byte
 * result drives isPasswordAccessible and isChangePasswordAllowed. isChangePasswordAllowed maps
 * that result to 0 when the password is usable, -1 when there is no request, and otherwise the
 * request STATUS. updateAccessControlDetails inserts a new Ptrx_AccessControl row and remaps the
 * resource to it. The admin, user, group and auto-approval updaters then replace their rows for
 * the access-control id they are given.
 */
public class AccessControlUtils {

	/** Apart from the request STATUS values (0 for none, 1 to 3) that getRequestStatus answers otherwise. */
	public enum AccessControlState {
		PASSWORD_CAN_BE_USED((byte) 10);

		public byte stateIndentificationNumber;

		AccessControlState(byte stateIndentificationNumber) {
			this.stateIndentificationNumber = stateIndentificationNumber;
		}
	}

	private static Object setting(Long accessControlId, String column) {
		return PersistenceHandler.queryValue("SELECT " + column + " FROM Ptrx_AccessControl WHERE ACCESSCONTROL_ID = ?", accessControlId);
	}

	private static boolean isChecked(Long accessControlId, String column) {
		return Boolean.TRUE.equals(setting(accessControlId, column));
	}

	private static int minutes(Long accessControlId, String column) {
		Long value = PersistenceHandler.toLong(setting(accessControlId, column));
		return value == null ? 0 : value.intValue();
	}

	private static Long getLatestRequestStatus(Long passwordId, Long userId) {
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT STATUS FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND USER_ID = ? ORDER BY REQUESTID DESC", passwordId, userId));
	}

	/**
	 * PASSWORD_CAN_BE_USED when the user needs no request or has checked the password out (STATUS
	 * 3); otherwise the STATUS of the user's latest request (0: none).
	 */
	public static byte getRequestStatus(Long passwordId, Long userId) {
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(ResourceUtils.getAccountId(passwordId));
		Long status = getLatestRequestStatus(passwordId, userId);
		if (!isRequestRequired(getResourceAccessControlId(resourceId), resourceId, userId) || Long.valueOf(3).equals(status)) {
			return AccessControlState.PASSWORD_CAN_BE_USED.stateIndentificationNumber;
		}
		return status == null ? 0 : status.byteValue();
	}

	/** A request is needed under access control, except by the resource's owner and the users exempted from it. */
	public static boolean isRequestRequired(Long accessControlId, Long resourceId, Long userId) {
		if (!isAccessControlAllowed(accessControlId) || (userId != null && userId.equals(PMPUtils.getResourceOwnerId(resourceId)))) {
			return false;
		}
		return PersistenceHandler.queryValue("SELECT USER_ID FROM Ptrx_AccessControlUsers WHERE RESOURCEID = ? AND USER_ID = ?", resourceId, userId) == null;
	}

	public static boolean isPasswordInUse(Long passwordId) {
		return PersistenceHandler.queryValue("SELECT REQUESTID FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND STATUS = 3", passwordId) != null;
	}

	/** For the owner of the password's resource and the users it is shared with, as its access control allows. */
	public static boolean isPasswordAccessible(Long passwordId, Long userId) {
		return ResourceUtils.isResourceSharedWithUser(ResourceUtils.getResourceIdFromAccountId(ResourceUtils.getAccountId(passwordId)), userId)
				&& getRequestStatus(passwordId, userId) == AccessControlState.PASSWORD_CAN_BE_USED.stateIndentificationNumber;
	}

	/** 0 when the password may be changed, otherwise the request state that prevents it. */
	public static int isChangePasswordAllowed(Long passwordId, Long userId) {
		byte status = getRequestStatus(passwordId, userId);
		return status == AccessControlState.PASSWORD_CAN_BE_USED.stateIndentificationNumber ? 0 : (status == 0 ? -1 : status);
	}

	public static Long getAccessControlId(Long accountId) {
		return getResourceAccessControlId(ResourceUtils.getResourceIdFromAccountId(accountId));
	}

	public static Long getResourceAccessControlId(Long resourceId) {
		return getTableSpecificAccessControlId("Ptrx_ResourceAccessControl", resourceId);
	}

	public static Long getTableSpecificAccessControlId(String tableName, Long resourceId) {
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT ACCESSCONTROL_ID FROM Ptrx_ResourceAccessControl WHERE RESOURCEID = ?", resourceId));
	}

	/** The resources under access control that the user does not own. */
	public static List<Long> getRestrictedConnections(Long[] resourceIds, Long userId) {
		Set<Long> enabled = new HashSet<Long>();
		for (Object resourceId : getAccessControlEnabledResources()) {
			enabled.add(PersistenceHandler.toLong(resourceId));
		}
		List<Long> restricted = new ArrayList<Long>();
		for (Long resourceId : resourceIds) {
			if (enabled.contains(resourceId) && !userId.equals(PMPUtils.getResourceOwnerId(resourceId))) {
				restricted.add(resourceId);
			}
		}
		return restricted;
	}

	public static ArrayList getAccessControlEnabledResources() {
		ArrayList resourceIds = new ArrayList();
		for (Object[] row : PersistenceHandler.queryRows("SELECT r.RESOURCEID FROM Ptrx_ResourceAccessControl r JOIN Ptrx_AccessControl a ON a.ACCESSCONTROL_ID = r.ACCESSCONTROL_ID WHERE a.STATUS = TRUE")) {
			resourceIds.add(row[0]);
		}
		return resourceIds;
	}

	public static boolean isAccessControlAllowed(Long accessControlId) {
		return accessControlId != null && isChecked(accessControlId, "STATUS");
	}

	public static boolean isReasonChecked(Long accessControlId) {
		return isChecked(accessControlId, "IS_REASON");
	}

	public static boolean isRemindChecked(Long accessControlId) {
		return isChecked(accessControlId, "IS_REMIND");
	}

	public static boolean isGraceTimeChecked(Long accessControlId) {
		return isChecked(accessControlId, "IS_GRACETIME");
	}

	public static boolean autoCheckinEnabled(Long accessControlId) {
		return isChecked(accessControlId, "AUTO_CHECKIN");
	}

	public static boolean isAutoApproveEnabled(Long accessControlId) {
		return isChecked(accessControlId, "AUTO_APPROVE");
	}

	public static boolean isAutoApproveAllTimeEnabled(Long accessControlId) {
		return isChecked(accessControlId, "ALLTIME_AUTO_APPROVE");
	}

	public static boolean isHelpdeskSDP(Long accessControlId) {
		return isChecked(accessControlId, "HELPDESK_APPROVAL");
	}

	public static int getRequestTimeout(Long accessControlId) {
		return minutes(accessControlId, "REQUEST_TIMEOUT");
	}

	public static int getCheckoutTimeout(Long accessControlId) {
		return minutes(accessControlId, "CHECKOUT_TIMEOUT");
	}

	public static int getReminderMins(Long accessControlId) {
		return minutes(accessControlId, "REMINDER_MINS");
	}

	public static int getGraceTime(Long accessControlId) {
		return minutes(accessControlId, "GRACE_TIME");
	}

	public static int getAutoCheckInTime(Long accessControlId) {
		return minutes(accessControlId, "CHECKIN_TIME");
	}

	/** The auto-approval windows, per day of the week (0: every day). */
	public static HashMap<Integer, JSONArray> getAutoApprovalTime(Long accessControlId) {
		HashMap<Integer, JSONArray> times = new HashMap<Integer, JSONArray>();
		for (Object[] row : PersistenceHandler.queryRows("SELECT DAY_OF_WEEK, TIMES FROM Ptrx_AccessControlAutoApproval WHERE ACCESSCONTROL_ID = ?", accessControlId)) {
			times.put(((Number) row[0]).intValue(), new JSONArray((String) row[1]));
		}
		return times;
	}

	public static ArrayList getAccessControlAdmins(Long accessControlId, boolean asIds) {
		ArrayList admins = new ArrayList();
		for (Object[] row : PersistenceHandler.queryRows("SELECT USER_ID FROM Ptrx_AccessControlAdmins WHERE ACCESSCONTROL_ID = ?", accessControlId)) {
			admins.add(PersistenceHandler.toLong(row[0]));
		}
		return admins;
	}

	public static ArrayList getAccessControlUsers(Long accessControlId, boolean asIds) {
		ArrayList users = new ArrayList();
		for (Object[] row : PersistenceHandler.queryRows("SELECT u.USER_ID FROM Ptrx_AccessControlUsers u JOIN Ptrx_ResourceAccessControl r ON r.RESOURCEID = u.RESOURCEID WHERE r.ACCESSCONTROL_ID = ?", accessControlId)) {
			users.add(PersistenceHandler.toLong(row[0]));
		}
		return users;
	}

	public static ArrayList getAccessControlExcludedGroups(Long accessControlId, boolean asIds) {
		ArrayList groups = new ArrayList();
		for (Object[] row : PersistenceHandler.queryRows("SELECT g.USERGROUPID FROM Ptrx_AccessControlGroups g JOIN Ptrx_ResourceAccessControl r ON r.RESOURCEID = g.RESOURCEID WHERE r.ACCESSCONTROL_ID = ?", accessControlId)) {
			groups.add(PersistenceHandler.toLong(row[0]));
		}
		return groups;
	}

	/** Every user other than the resource's owner, as user id to [login name, first name]. */
	public static Map<Long, String[]> getAccessControlNotExculedeUsers(Long accessControlId, Long resourceId, boolean withNames) {
		Map<Long, String[]> users = new LinkedHashMap<Long, String[]>();
		for (Object[] row : PersistenceHandler.queryRows("SELECT u.USER_ID, l.NAME, u.FIRST_NAME FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE u.USER_ID NOT IN (SELECT USERID FROM Ptrx_Owner WHERE RESOURCEID = ?) ORDER BY l.NAME", resourceId)) {
			users.put(PersistenceHandler.toLong(row[0]), new String[] { (String) row[1], (String) row[2] });
		}
		return users;
	}

	public static HashMap<String, Long> getAllUserGroupsIds(Long accountId) {
		return new HashMap<String, Long>();
	}

	/** Requests waiting for approval of the resources the user administers. */
	public static int getAdminPasswordRequests(Long userId) {
		Long count = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT COUNT(*) FROM Ptrx_RequestRelease q JOIN Ptrx_Account a ON a.PASSWDID = q.PASSWDID JOIN Ptrx_ResourceAccessControl r ON r.RESOURCEID = a.RESOURCEID JOIN Ptrx_AccessControlAdmins m ON m.ACCESSCONTROL_ID = r.ACCESSCONTROL_ID WHERE q.STATUS = 1 AND m.USER_ID = ?", userId));
		return count == null ? 0 : count.intValue();
	}

	public static int getOrganizationRequestsForAdmin(Long userId) {
		return 0;
	}

	/** The account is one the user owns or that is shared with the user. */
	public static boolean isDomainAccountAllowedForThisResource(Long resourceId, Long accountId, Long userId) {
		return ResourceUtils.isResourceSharedWithUser(ResourceUtils.getResourceIdFromAccountId(accountId), userId);
	}

	public static Long getPasswdReqID(Long passwordId, Long userId) {
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT REQUESTID FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND USER_ID = ? ORDER BY REQUESTID DESC", passwordId, userId));
	}

	public static String getPasswdReqDomainAccountResNames(Long requestId) {
		return "";
	}

	public static void updateAccessControlDetails(Long oldAccessControlId, long resourceId, String tableName, String requestTimeout, String checkoutTimeout, String reminderMins, boolean isReset, boolean isDual, boolean isReason, boolean isRemind, boolean isGraceTime, String graceTime, boolean autoCheckin, String checkinTime, boolean isAutoApprove, boolean isHelpDesk, int status, boolean allTimeAutoApprove, boolean isTicket) throws SQLException {
		Object[] values = { true, isHelpDesk, toInt(requestTimeout), toInt(checkoutTimeout), toInt(reminderMins), isReset, isDual, isReason, isRemind, isGraceTime, toInt(graceTime), autoCheckin, toInt(checkinTime), isAutoApprove, allTimeAutoApprove };
		String columns = "STATUS, HELPDESK_APPROVAL, REQUEST_TIMEOUT, CHECKOUT_TIMEOUT, REMINDER_MINS, IS_RESET, IS_DUAL, IS_REASON, IS_REMIND, IS_GRACETIME, GRACE_TIME, AUTO_CHECKIN, CHECKIN_TIME, AUTO_APPROVE, ALLTIME_AUTO_APPROVE";
		Long accessControlId = PersistenceHandler.insert("INSERT INTO Ptrx_AccessControl (" + columns + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
		PersistenceHandler.execute("DELETE FROM Ptrx_ResourceAccessControl WHERE RESOURCEID = ?", resourceId);
		PersistenceHandler.execute("INSERT INTO Ptrx_ResourceAccessControl (RESOURCEID, ACCESSCONTROL_ID) VALUES (?, ?)", resourceId, accessControlId);
	}

	public static void updateAccessControlResourceMappingTable(Long accessControlId, long resourceId) {
		if (getResourceAccessControlId(resourceId) == null) {
			PersistenceHandler.execute("INSERT INTO Ptrx_ResourceAccessControl (RESOURCEID, ACCESSCONTROL_ID) VALUES (?, ?)", resourceId, accessControlId);
		}
	}

	public static void updateAccessControlAutoApprovalDetails(Long oldAccessControlId, Long newAccessControlId, HashMap<Integer, JSONArray> autoApprovalTime) {
		PersistenceHandler.execute("DELETE FROM Ptrx_AccessControlAutoApproval WHERE ACCESSCONTROL_ID = ?", newAccessControlId);
		for (Map.Entry<Integer, JSONArray> day : autoApprovalTime.entrySet()) {
			PersistenceHandler.execute("INSERT INTO Ptrx_AccessControlAutoApproval (ACCESSCONTROL_ID, DAY_OF_WEEK, TIMES) VALUES (?, ?, ?)", newAccessControlId, day.getKey(), day.getValue().toString());
		}
	}

	public static void updateAccessControlAdmins(Long oldAccessControlId, Long newAccessControlId, ArrayList admins) {
		PersistenceHandler.execute("DELETE FROM Ptrx_AccessControlAdmins WHERE ACCESSCONTROL_ID = ?", newAccessControlId);
		for (Object admin : admins) {
			PersistenceHandler.execute("INSERT INTO Ptrx_AccessControlAdmins (ACCESSCONTROL_ID, USER_ID) VALUES (?, ?)", newAccessControlId, PersistenceHandler.toLong(admin));
		}
	}

	public static void updateAccessControlAdmins(long resourceId, ArrayList<Long> admins) {
		updateAccessControlAdmins(null, getResourceAccessControlId(resourceId), admins);
	}

	/** The users who may use the passwords without a request. */
	public static void updateAccessControlUsers(Long oldAccessControlId, Long newAccessControlId, String[] users, String[] groups) {
		Long resourceId = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT RESOURCEID FROM Ptrx_ResourceAccessControl WHERE ACCESSCONTROL_ID = ?", newAccessControlId));
		PersistenceHandler.execute("DELETE FROM Ptrx_AccessControlUsers WHERE RESOURCEID = ?", resourceId);
		for (Long userId : PMPUtils.getValidLongArrayFromStringArray(users)) {
			PersistenceHandler.execute("INSERT INTO Ptrx_AccessControlUsers (RESOURCEID, USER_ID) VALUES (?, ?)", resourceId, userId);
		}
	}

	public static void updateAccessControlGroups(Long oldAccessControlId, Long newAccessControlId, String[] groups) {
		Long resourceId = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT RESOURCEID FROM Ptrx_ResourceAccessControl WHERE ACCESSCONTROL_ID = ?", newAccessControlId));
		PersistenceHandler.execute("DELETE FROM Ptrx_AccessControlGroups WHERE RESOURCEID = ?", resourceId);
		for (Long groupId : PMPUtils.getValidLongArrayFromStringArray(groups)) {
			PersistenceHandler.execute("INSERT INTO Ptrx_AccessControlGroups (RESOURCEID, USERGROUPID) VALUES (?, ?)", resourceId, groupId);
		}
	}

	public static void disbleAccessControl(Long accessControlId, long resourceId, String tableName) {
		PersistenceHandler.execute("UPDATE Ptrx_AccessControl SET STATUS = FALSE WHERE ACCESSCONTROL_ID = ?", accessControlId);
	}

	public static void disbleAccessControl(long resourceId) {
		disbleAccessControl(getResourceAccessControlId(resourceId), resourceId, "Ptrx_ResourceAccessControl");
	}

	private static Integer toInt(String value) {
		try {
			return Integer.valueOf(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}

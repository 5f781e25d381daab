// Stands in for the host application's AMPPMPIntegUtil: the host side of the module's connection
// operations. A connection is a resource (Ptrx_Resource) with one account (Ptrx_Account), its
// password (Ptrx_Passwords), its owner (Ptrx_Owner) and its shares (Ptrx_ResourceUser); requests
// and check-outs go to Ptrx_RequestRelease. The SFTP members stand in for the remote machines as
// well: they work on each resource's local folder through the session engine UploadSCP.
package com.adventnet.passtrix;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.cli.transport.Credentials;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.virtualterminal.UploadSCP;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPPMPIntegUtil {

	private static Logger logger = Logger.getLogger(AMPPMPIntegUtil.class.getName());

	public static JSONObject addConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long sshPort, Long rdpPort, Long vncPort, Long sqlPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, String defaultDb, Properties mssqlProps, String oracleSid, String connectionMode, boolean privateConnection) throws Exception {
		JSONObject response = new JSONObject();
		response.put("status", false);
		Long userId = PersistenceHandler.getUserId(userName);
		if (sysName == null || sysName.trim().isEmpty() || userId == 0) {
			response.put("message", I18NUtil.getMsg("java.AddResourceAction.Resource_name_invalid"));
			return response;
		}
		Long resourceId;
		Long accountId;
		if (Boolean.TRUE.equals(isEdit)) {
			resourceId = PersistenceHandler.getResourceId(oldResName, null);
			Long otherId = PersistenceHandler.getResourceId(sysName, null);
			if (resourceId == null || (otherId != null && !otherId.equals(resourceId))) {
				response.put("message", I18NUtil.getMsg("java.AddResourceAction.Resource_already_exists"));
				return response;
			}
			PersistenceHandler.execute("UPDATE Ptrx_Resource SET RESOURCENAME = ?, IPADDRESS = ?, DOMAINNAME = ?, OSTYPE = ?, SSHPORT = ?, RDPPORT = ?, VNCPORT = ? WHERE RESOURCEID = ?",
					sysName, ipAddress, domainName, sysType, sshPort, rdpPort, vncPort, resourceId);
			accountId = PersistenceHandler.getAccountId(resourceId, oldAccName != null ? oldAccName : accName);
			if (accountId == null) {
				accountId = (Long) PersistenceHandler.getAccountId(resourceId.longValue()).get(0);
			}
			PersistenceHandler.execute("UPDATE Ptrx_Account SET LOGINNAME = ? WHERE ACCOUNTID = ?", accName, accountId);
			if (password != null && !password.isEmpty()) {
				PersistenceHandler.execute("UPDATE Ptrx_Passwords SET PASSWORD = ? WHERE PASSWDID = ?", password, PersistenceHandler.getPasswordId(accountId));
			}
			if (sqlPort != null && sqlPort > 0) {
				PersistenceHandler.execute("UPDATE Ptrx_ResourceSync SET PORT = ? WHERE RESOURCEID = ?", sqlPort.toString(), resourceId);
			}
		} else {
			if (AMPConnector.ampAccess == null || !AMPConnector.ampAccess.isVaildConnCount()) {
				response.put("Freecheck", true);
				response.put("message", I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed"));
				return response;
			}
			if (PersistenceHandler.getResourceId(sysName, null) != null) {
				response.put("message", I18NUtil.getMsg("java.AddResourceAction.Resource_already_exists"));
				return response;
			}
			resourceId = PersistenceHandler.insert("INSERT INTO Ptrx_Resource (RESOURCENAME, IPADDRESS, DOMAINNAME, OSTYPE, SSHPORT, RDPPORT, VNCPORT) VALUES (?, ?, ?, ?, ?, ?, ?)",
					sysName, ipAddress, domainName, sysType, sshPort, rdpPort, vncPort);
			Long passwordId = PersistenceHandler.insert("INSERT INTO Ptrx_Passwords (PASSWORD) VALUES (?)", password == null ? "" : password);
			accountId = PersistenceHandler.insert("INSERT INTO Ptrx_Account (RESOURCEID, LOGINNAME, PASSWDID) VALUES (?, ?, ?)", resourceId, accName, passwordId);
			PersistenceHandler.execute("INSERT INTO Ptrx_Owner (RESOURCEID, USERID) VALUES (?, ?)", resourceId, userId);
			if (sqlPort != null && sqlPort > 0) {
				PersistenceHandler.execute("INSERT INTO Ptrx_ResourceSync (RESOURCEID, PORT) VALUES (?, ?)", resourceId, sqlPort.toString());
			}
			if (privateConnection) {
				if (AMPConnector.ampAccess != null) {
					AMPConnector.ampAccess.updatePrivateConnectionDetails(resourceId, userId);
				}
			} else {
				ResourceUtils.performGlobalOwnership(resourceId);
			}
		}
		response.put("status", true);
		response.put("resource ID", resourceId);
		response.put("account ID", accountId);
		return response;
	}

	public static JSONObject addConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long sshPort, Long rdpPort, Long vncPort, Long sqlPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, String oldAccName, String oldResName, String defaultDb, Properties mssqlProps, String oracleSid, String connectionMode, boolean privateConnection) throws Exception {
		return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, rdpPort, vncPort, sqlPort, isEdit, sysType, resourceHash, udfHash, false, oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connectionMode, privateConnection);
	}

	private static Long getAccountIdParameter(HttpServletRequest request) {
		String accountId = request.getParameter("ACCOUNT_ID");
		if (accountId == null) {
			accountId = request.getParameter("ACCOUNTID");
		}
		return accountId == null ? null : Long.valueOf(accountId);
	}

	/**
	 * Raises a request for the account's password: approved at once (status 2) while the access
	 * control's auto-approval applies, otherwise waiting for approval (status 1).
	 */
	public static JSONObject sendConnectionRequest(HttpServletRequest request) throws Exception {
		JSONObject response = new JSONObject();
		Long accountId = getAccountIdParameter(request);
		Long userId = PersistenceHandler.getUserId(request);
		Long passwordId = PersistenceHandler.getPasswordId(accountId);
		if (passwordId == null) {
			response.put("IS_SUCCESS", false);
			return response;
		}
		int status = isAutoApproved(AccessControlUtils.getAccessControlId(accountId)) ? 2 : 1;
		PersistenceHandler.insert("INSERT INTO Ptrx_RequestRelease (PASSWDID, USER_ID, STATUS, REASON, REQUESTEDTIME) VALUES (?, ?, ?, ?, ?)", passwordId, userId, status, request.getParameter("reason"), new java.sql.Timestamp(System.currentTimeMillis()));
		auditRequest(request, accountId, AMPPMPAuditConstants.CONNECTION_REQUESTED);
		response.put("IS_SUCCESS", true);
		return response;
	}

	/**
	 * Auto-approval (not through a help desk) applies all day, or at a time within one of the
	 * windows of the day of the week (1 Sunday ... 7 Saturday) or of every day (0); a window
	 * ending at 00:00 ends at midnight.
	 */
	private static boolean isAutoApproved(Long accessControlId) {
		if (accessControlId == null || !AccessControlUtils.isAutoApproveEnabled(accessControlId) || AccessControlUtils.isHelpdeskSDP(accessControlId)) {
			return false;
		}
		if (AccessControlUtils.isAutoApproveAllTimeEnabled(accessControlId)) {
			return true;
		}
		Calendar time = Calendar.getInstance();
		int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		HashMap<Integer, JSONArray> windows = AccessControlUtils.getAutoApprovalTime(accessControlId);
		for (int day : new int[] { 0, time.get(Calendar.DAY_OF_WEEK) }) {
			JSONArray dayWindows = windows.get(day);
			for (int i = 0; dayWindows != null && i < dayWindows.length(); i++) {
				JSONObject window = dayWindows.getJSONObject(i);
				int from = window.getInt("FROM_HRS") * 60 + window.getInt("FROM_MINS");
				int to = window.getInt("TO_HRS") * 60 + window.getInt("TO_MINS");
				if (from <= minute && (minute < to || to == 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/** An approved request (status 2) becomes a check-out (status 3). */
	public static JSONObject checkoutConnection(HttpServletRequest request) throws Exception {
		return changeRequest(request, "UPDATE Ptrx_RequestRelease SET STATUS = 3 WHERE PASSWDID = ? AND USER_ID = ? AND STATUS = 2", AMPPMPAuditConstants.CONNECTION_CHECKED_OUT);
	}

	/** The user's request for the account ends. */
	public static JSONObject checkinConnection(HttpServletRequest request) throws Exception {
		return changeRequest(request, "DELETE FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND USER_ID = ?", AMPPMPAuditConstants.CONNECTION_CHECKED_IN);
	}

	/** Runs the statement on the user's request for the account (password id, user id) and audits it when a row changed. */
	private static JSONObject changeRequest(HttpServletRequest request, String sql, String operationType) throws Exception {
		JSONObject response = new JSONObject();
		Long accountId = getAccountIdParameter(request);
		int updated = PersistenceHandler.execute(sql, PersistenceHandler.getPasswordId(accountId), PersistenceHandler.getUserId(request));
		if (updated > 0) {
			auditRequest(request, accountId, operationType);
		}
		response.put("IS_SUCCESS", updated > 0);
		return response;
	}

	private static void auditRequest(HttpServletRequest request, Long accountId, String operationType) throws Exception {
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		String userName = request.getUserPrincipal() == null ? null : request.getUserPrincipal().getName();
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId), userName, request.getRemoteAddr(), operationType, request.getParameter("reason"));
	}

	public static JSONObject getConnectionDetails(HttpServletRequest request) throws Exception {
		JSONObject connection = new JSONObject();
		Long accountId = getAccountIdParameter(request);
		Long resourceId;
		if (accountId != null) {
			resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		} else {
			String resource = request.getParameter("RESOURCE_ID") != null ? request.getParameter("RESOURCE_ID") : request.getParameter("RESOURCEID");
			resourceId = Long.valueOf(resource);
			ArrayList accounts = PersistenceHandler.getAccountId(resourceId.longValue());
			accountId = accounts.isEmpty() ? null : (Long) accounts.get(0);
		}
		List<Object[]> rows = PersistenceHandler.queryRows("SELECT RESOURCENAME, IPADDRESS, DOMAINNAME, OSTYPE, SSHPORT, RDPPORT, VNCPORT FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
		if (rows.isEmpty()) {
			throw new Exception("No connection " + resourceId);
		}
		Object[] row = rows.get(0);
		connection.put("REOURCE_ID", resourceId);
		connection.put("RESOURCE_NAME", row[0]);
		connection.put("DNS_NAME", row[1]);
		connection.put("DOMAIN_NAME", row[2]);
		connection.put("OS_TYPE", row[3]);
		connection.put("SSH_PORT", row[4]);
		connection.put("RDP_PORT", row[5]);
		connection.put("VNC_PORT", row[6]);
		connection.put("SQL_PORT", PersistenceHandler.queryValue("SELECT PORT FROM Ptrx_ResourceSync WHERE RESOURCEID = ?", resourceId));
		connection.put("ACCOUNT_ID", accountId);
		connection.put("ACCOUNT_NAME", PMPUtils.getAccountName(accountId));
		connection.put("IS_OWNER", PersistenceHandler.getUserId(request).equals(PMPUtils.getResourceOwnerId(resourceId)));
		return connection;
	}

	public static Map<String, String> getResourceAndAccountName(List<Long> resourceIds) {
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (Long resourceId : resourceIds) {
			String resourceName = PersistenceHandler.getResourceName(resourceId);
			if (resourceName != null) {
				ArrayList accounts = PersistenceHandler.getAccountId(resourceId.longValue());
				names.put(resourceName, accounts.isEmpty() ? null : PMPUtils.getAccountName((Long) accounts.get(0)));
			}
		}
		return names;
	}

	/** Deletes the resources the signed-in user owns (an administrator may delete any). */
	public static JSONObject deleteConnections(HttpServletRequest request) throws Exception {
		JSONObject response = new JSONObject();
		Long userId = PersistenceHandler.getUserId(request);
		Long[] resourceIds = PMPUtils.getValidLongArrayFromStringArray(AuthorizationUtil.getParameterValues(request, "RESOURCE_IDS"));
		boolean isAdmin = "Administrator".equals(PersistenceHandler.queryValue("SELECT ROLE_NAME FROM AaaUser WHERE USER_ID = ?", userId));
		for (Long resourceId : resourceIds) {
			if (PersistenceHandler.getResourceName(resourceId) == null || (!isAdmin && !userId.equals(PMPUtils.getResourceOwnerId(resourceId)))) {
				response.put("IS_SUCCESS", false);
				response.put("REASON", "Not permitted to delete resource " + resourceId);
				return response;
			}
		}
		for (Long resourceId : resourceIds) {
			PersistenceHandler.execute("DELETE FROM Ptrx_RequestRelease WHERE PASSWDID IN (SELECT PASSWDID FROM Ptrx_Account WHERE RESOURCEID = ?)", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_FavouritePasswords WHERE ACCOUNTID IN (SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ?)", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_Passwords WHERE PASSWDID IN (SELECT PASSWDID FROM Ptrx_Account WHERE RESOURCEID = ?)", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_Account WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_Owner WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_ResourceUser WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_ResourceSync WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_AccessControlUsers WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_AccessControlGroups WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_ResourceAccessControl WHERE RESOURCEID = ?", resourceId);
			PersistenceHandler.execute("DELETE FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
		}
		response.put("IS_SUCCESS", true);
		return response;
	}

	/** The actions the signed-in user may take on a connection. */
	public static JSONArray getResourceActionsMenuJson(HttpServletRequest request) throws Exception {
		JSONArray actions = new JSONArray();
		actions.put("Connect");
		String resource = request.getParameter("RESOURCEID");
		if (resource != null && PersistenceHandler.getUserId(request).equals(PMPUtils.getResourceOwnerId(Long.valueOf(resource)))) {
			actions.put("Edit");
			actions.put("Delete");
		}
		return actions;
	}

	public static JSONObject getAllResDetails() throws Exception {
		return getAllResDetails(null, null);
	}

	/**
	 * Resource name to its details, for the resources the signed-in user owns or that are shared
	 * with the user, of the given types (case does not matter) and connection types; a null list
	 * does not filter.
	 */
	public static JSONObject getAllResDetails(ArrayList<String> syncTypes, ArrayList<Long> connectionTypeIds) throws Exception {
		JSONObject details = new JSONObject();
		Long userId = AuthUtil.getUserCredential().getUserId();
		for (Object[] row : PersistenceHandler.queryRows("SELECT r.RESOURCEID, r.RESOURCENAME, r.IPADDRESS, r.DOMAINNAME, r.OSTYPE, cd.CONNECTION_TYPE_ID FROM Ptrx_Resource r LEFT JOIN AMP_CONNECTION_DETAILS cd ON cd.RESOURCE_ID = r.RESOURCEID ORDER BY r.RESOURCENAME")) {
			if (!ResourceUtils.isResourceSharedWithUser(PersistenceHandler.toLong(row[0]), userId)) {
				continue;
			}
			String osType = (String) row[4];
			if (syncTypes != null && !containsIgnoreCase(syncTypes, osType)) {
				continue;
			}
			if (connectionTypeIds != null && (row[5] == null || !connectionTypeIds.contains(PersistenceHandler.toLong(row[5])))) {
				continue;
			}
			details.put((String) row[1], resourceJson(row));
		}
		return details;
	}

	public static JSONObject getWindowsDomainDetails() throws Exception {
		JSONObject details = new JSONObject();
		for (Object[] row : PersistenceHandler.queryRows("SELECT RESOURCEID, RESOURCENAME, IPADDRESS, DOMAINNAME, OSTYPE FROM Ptrx_Resource WHERE OSTYPE = 'WindowsDomain' ORDER BY RESOURCENAME")) {
			details.put((String) row[1], resourceJson(row));
		}
		return details;
	}

	private static JSONObject resourceJson(Object[] row) {
		JSONObject resource = new JSONObject();
		resource.put("RESOURCEID", PersistenceHandler.toLong(row[0]));
		resource.put("RESOURCENAME", row[1]);
		resource.put("DNSNAME", row[2]);
		resource.put("DOMAINNAME", row[3]);
		resource.put("OSTYPE", row[4]);
		return resource;
	}

	private static boolean containsIgnoreCase(List<String> values, String value) {
		for (String candidate : values) {
			if (candidate != null && candidate.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isUserWithFeatureRole(Long userId, String role) {
		return PMPUserUtil.isUserWithFeatureRole(userId, role);
	}

	public static Properties getWieldProperties() {
		return Wield.getInstance().getModuleProperties("AMP");
	}

	/** The module's answer once its service has started; before that, no share limits the user. */
	public static JSONObject getSharedRemoteApp(Long accountId, Long userId) throws Exception {
		if (AMPConnector.ampAccess != null) {
			return AMPConnector.ampAccess.getSharedRemoteApp(accountId, userId);
		}
		JSONObject model = new JSONObject();
		model.put("IS_REMOTE_APP_ONLY", false);
		return model;
	}

	public static JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId) throws Exception {
		if (AMPConnector.ampAccess != null) {
			return AMPConnector.ampAccess.getSharedRemoteAppForDomainAuthentication(resourceId, userId);
		}
		return getSharedRemoteApp(null, userId);
	}

	/** Resource name to id of the resources the user owns, of the comma-separated types if given. */
	public static Hashtable getAllOwnedResources(Long userId, String osTypes, String connectionTypes) {
		Hashtable<String, Long> resources = new Hashtable<String, Long>();
		List<String> types = osTypes == null || osTypes.isEmpty() ? null : Arrays.asList(osTypes.split(","));
		for (Object[] row : PersistenceHandler.queryRows("SELECT r.RESOURCENAME, r.RESOURCEID, r.OSTYPE FROM Ptrx_Resource r JOIN Ptrx_Owner o ON o.RESOURCEID = r.RESOURCEID WHERE o.USERID = ?", userId)) {
			if (types == null || containsIgnoreCase(types, (String) row[2])) {
				resources.put((String) row[0], PersistenceHandler.toLong(row[1]));
			}
		}
		return resources;
	}

	/** Passwords are not shown in plain form in a field. */
	/** The stored password of the account (ACCOUNT_ID or ACCOUNTID), for the owner of its resource; "" for anyone else. */
	public static Object getPasswordFieldValue(HttpServletRequest request) {
		Long accountId = getAccountIdParameter(request);
		Long resourceId = accountId == null ? null : ResourceUtils.getResourceIdFromAccountId(accountId);
		Long userId = PersistenceHandler.getUserId(request);
		if (resourceId == null || !userId.equals(PMPUtils.getResourceOwnerId(resourceId))) {
			return "";
		}
		PersistenceHandler.PasswordAccessed(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId), userId);
		return PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(accountId));
	}

	public static void accessControlMethodForAMP(long resourceId, String requestTimeout, String checkoutTimeout, String reminderMins, boolean isReset, boolean isDual, boolean isReason, boolean isRemind, boolean isGraceTime, String graceTime, boolean autoCheckin, String checkinTime, boolean isAutoApprove, HashMap autoApprovalTime, boolean isHelpDesk) throws Exception {
		Long oldAccessControlId = AccessControlUtils.getResourceAccessControlId(resourceId);
		AccessControlUtils.updateAccessControlDetails(oldAccessControlId, resourceId, "Ptrx_ResourceAccessControl", requestTimeout, checkoutTimeout, reminderMins, isReset, isDual, isReason, isRemind, isGraceTime, graceTime, autoCheckin, checkinTime, isAutoApprove, isHelpDesk, 1, false, false);
		ArrayList<Long> admins = new ArrayList<Long>();
		admins.add(PMPUtils.getResourceOwnerId(resourceId));
		AccessControlUtils.updateAccessControlAdmins(resourceId, admins);
	}

	// SFTP: the remote machine is the resource's local folder, through the session engine UploadSCP.

	private static final String UPLOAD_INITIATED = AuditConstants.getI18NMsg("java.audit.sftp.upload_initiated");
	private static final String UPLOAD_CANCELLED = AuditConstants.getI18NMsg("java.audit.sftp.upload_cancelled");
	private static final String DOWNLOAD_INITIATED = AuditConstants.getI18NMsg("java.audit.sftp.download_initiated");
	private static final String DOWNLOAD_CANCELLED = AuditConstants.getI18NMsg("java.audit.sftp.download_cancelled");
	private static final String TRANSFER_INITIATED = AuditConstants.getI18NMsg("java.audit.sftp.transfer_initiated");
	private static final String TRANSFER_CANCELLED = AuditConstants.getI18NMsg("java.audit.sftp.transfer_cancelled");

	/**
	 * The remote machine accepts an account the vault keeps for it, or a domain account, with its
	 * password; the session opens at the root of the resource's folder and lists it.
	 */
	public static void getRemoteDirectory(Credentials[] credentials, Long resourceId, Long userId, String dnsName, String accountName, JSONObject response, Long auditId) throws Exception {
		Credentials credential = credentials == null || credentials.length == 0 ? null : credentials[credentials.length - 1];
		String loginName = credential == null ? null : credential.getLoginName();
		Long matches = null;
		if (loginName != null && credential.getPassword() != null) {
			loginName = loginName.substring(loginName.lastIndexOf('\\') + 1);
			matches = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT COUNT(*) FROM Ptrx_Account a JOIN Ptrx_Passwords p ON p.PASSWDID = a.PASSWDID JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID WHERE (a.RESOURCEID = ? OR r.OSTYPE = 'WindowsDomain') AND LOWER(a.LOGINNAME) = LOWER(?) AND p.PASSWORD = ?",
					resourceId, loginName, credential.getPassword()));
		}
		if (matches == null || matches == 0) {
			response.put("IS_SUCCESS", false);
			response.put("reason", I18NUtil.getMsg("java.ReportUtil.Authentication_Failed"));
			return;
		}
		UploadSCP.SFTPSession session = UploadSCP.connect(resourceId, PersistenceHandler.getResourceName(resourceId), accountName, userId, auditId);
		response.put("IS_SUCCESS", true);
		response.put("isConnected", true);
		response.remove("MESSAGE");
		response.put("sshObj", session.getKey());
		putListing(response, session, 0, 0);
	}

	/**
	 * The working directory as defaultDir and its entries as fileList (fileName, isDirectory,
	 * fileSize, modifiedTime), directories first, by name (colType 0), size (1) or modification
	 * time (2), ascending for sortOrder 0 and descending otherwise.
	 */
	private static void putListing(JSONObject response, UploadSCP.SFTPSession session, int colType, int sortOrder) {
		String pwd = session.getPwd();
		File[] files = session.toFile(pwd).listFiles();
		List<File> entries = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Comparator<File> order;
		if (colType == 1) {
			order = Comparator.comparingLong(UploadSCP::size);
		} else if (colType == 2) {
			order = Comparator.comparingLong(File::lastModified);
		} else {
			order = Comparator.comparing(file -> file.getName().toLowerCase());
		}
		if (sortOrder != 0) {
			order = order.reversed();
		}
		entries.sort(Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(order));
		JSONArray fileList = new JSONArray();
		for (File file : entries) {
			JSONObject entry = new JSONObject();
			entry.put("fileName", file.getName());
			entry.put("isDirectory", file.isDirectory());
			entry.put("fileSize", UploadSCP.size(file));
			entry.put("modifiedTime", file.lastModified());
			fileList.put(entry);
		}
		response.put("defaultDir", pwd);
		response.put("fileList", fileList);
	}

	private static JSONObject failure(String message) {
		JSONObject response = new JSONObject();
		response.put("IS_SUCCESS", false);
		response.put("MESSAGE", message);
		return response;
	}

	/**
	 * Moves the session to the parent directory when isRecLoad (the servlet's isBack) is set, else
	 * into presentWorkingDir (relative to the working directory, or absolute), and lists it.
	 */
	public static JSONObject operateFolder(String key, Long userId, String userName, String ipAddress, int option, int sortOrder, boolean isRecLoad, String presentWorkingDir) {
		UploadSCP.SFTPSession session = UploadSCP.getSession(key);
		if (session == null || !UploadSCP.isSFTPSessionAccessible(key, userId, userName, ipAddress)) {
			return failure(I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_browse"));
		}
		String target = isRecLoad ? session.resolve(null, "..") : session.resolve(null, presentWorkingDir);
		if (!session.toFile(target).isDirectory()) {
			return failure(I18NUtil.getMsg("java.sftp_error_message.no_such_directory", new String[] { target }));
		}
		session.setPwd(target);
		JSONObject response = new JSONObject();
		response.put("IS_SUCCESS", true);
		response.put("sshObj", key);
		putListing(response, session, option, sortOrder);
		return response;
	}

	public static JSONObject cdBack(String key, Long userId, String userName, String ipAddress) {
		return operateFolder(key, userId, userName, ipAddress, 0, 0, true, null);
	}

	public static JSONObject cdUp(String dir, String key, Long userId, String userName, String ipAddress) {
		return operateFolder(key, userId, userName, ipAddress, 0, 0, false, dir);
	}

	/**
	 * The value of a request parameter, or of a form field of the multipart body.
	 */
	private static String partParameter(HttpServletRequest request, Collection<Part> parts, String name) throws IOException {
		String value = request.getParameter(name);
		if (value != null) {
			return value;
		}
		for (Part part : parts) {
			if (name.equals(part.getName()) && part.getSubmittedFileName() == null) {
				try (InputStream in = part.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	/**
	 * Writes the files of the multipart body into defaultDir (the working directory when absent)
	 * of the session sshObj; a file past the size limit is refused.
	 */
	public static JSONObject uploadLocalFiles(HttpServletRequest request) throws Exception {
		File tempDir = UploadSCP.getTempDir();
		tempDir.mkdirs();
		Collection<Part> parts = request.getParts();
		String key = partParameter(request, parts, "sshObj");
		String dir = partParameter(request, parts, "defaultDir");
		String clientTransferKey = partParameter(request, parts, "CLIENT_TRANSFER_KEY");
		Long userId = PersistenceHandler.getUserId(request);
		String userName = request.getUserPrincipal() == null ? null : request.getUserPrincipal().getName();
		String ipAddress = request.getRemoteAddr();
		UploadSCP.SFTPSession session = UploadSCP.getSession(key);
		if (session == null || !UploadSCP.isSFTPSessionAccessible(key, userId, userName, ipAddress)) {
			return failure(I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_upload"));
		}
		String dirPath = session.resolve(dir, null);
		File dirFile = session.toFile(dirPath);
		long limit = UploadSCP.getSFTPFileSizeLimitInMB() * 1024L * 1024L;
		JSONObject response = new JSONObject();
		JSONArray transferIds = new JSONArray();
		int count = 0;
		int uploaded = 0;
		String message = null;
		for (Part part : parts) {
			String fileName = part.getSubmittedFileName();
			if (fileName == null) {
				continue;
			}
			count++;
			fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			if (!UploadSCP.isPlainName(fileName) || !dirFile.isDirectory()) {
				message = I18NUtil.getMsg("java.audit.reason.sftp_upload_fail.generic_msg", new String[] { fileName, dirPath, "SFTP" });
				UploadSCP.addSFTPStatusAudit(key, AuditConstants.uploadSFTPFailed, message, userName, ipAddress);
				continue;
			}
			if (part.getSize() > limit) {
				message = I18NUtil.getMsg("java.sftp_error_message.transfer_limit_exceeded");
				UploadSCP.addSFTPStatusAudit(key, AuditConstants.uploadSFTPFailed, I18NUtil.getMsg("java.audit.sftp.upload_fail1.reason", new String[] { dirPath, "SFTP" }), userName, ipAddress);
				part.delete();
				continue;
			}
			long startTime = System.currentTimeMillis();
			Long transferId = AMPConnector.ampAccess.saveSFPTransferDetails(session.getAuditId(), key, null, session.getResourceName(), null, dirPath, fileName, part.getSize(), startTime, 0);
			UploadSCP.addSFTPStatusAudit(key, UPLOAD_INITIATED, dirPath + "/" + fileName, userName, ipAddress);
			UploadSCP.transferStarted(transferId, key, part.getSize());
			File target = new File(dirFile, fileName);
			try (InputStream in = part.getInputStream()) {
				if (UploadSCP.copy(in, target, transferId)) {
					AMPConnector.ampAccess.updateTransferStatus(transferId, 1);
					UploadSCP.sendTransferStatusToUser(userId, session.getAuditId(), transferId, key, 100, fileName, 1, 1, null, clientTransferKey, null, session.getResourceName(), null, dirPath, 0, startTime, System.currentTimeMillis(), I18NUtil.getMsg("java.sftp.transferState.upload_completed"));
					transferIds.put(transferId);
					uploaded++;
				} else {
					endTransfer(transferId, 3, key, UPLOAD_CANCELLED, dirPath + "/" + fileName, userName, ipAddress, userId, session.getAuditId(), key, fileName, clientTransferKey, null, session.getResourceName(), null, dirPath, 0, startTime, I18NUtil.getMsg("java.sftp.transferState.upload_cancelled"));
					response.put("IS_CANCELLED", true);
					response.put("TEMP_FILE", target.getPath());
					message = I18NUtil.getMsg("java.sftp.transferState.upload_cancelled");
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				target.delete();
				message = I18NUtil.getMsg("java.audit.reason.sftp_upload_fail.generic_msg", new String[] { fileName, dirPath, "SFTP" });
				endTransfer(transferId, 2, key, AuditConstants.uploadSFTPFailed, message, userName, ipAddress, userId, session.getAuditId(), key, fileName, clientTransferKey, null, session.getResourceName(), null, dirPath, 0, startTime, message);
			} finally {
				UploadSCP.transferEnded(transferId);
				part.delete();
			}
		}
		response.put("IS_SUCCESS", count > 0 && uploaded == count);
		response.put("MESSAGE", uploaded == count && count > 0 ? I18NUtil.getMsg("java.sftp.transferState.upload_completed") : message);
		response.put("TRANSFER_IDS", transferIds);
		return response;
	}

	/**
	 * Copies the named file (or directory) of dir in the session sshKey to the host's temporary
	 * folder: for the user, or as the first half of a transfer (isTransfer), which transfersFiles
	 * completes. The transfer is recorded through the module, and a cancel stops it.
	 */
	public static JSONObject downloadFilesRemotely(String name, String dir, String sshKey, String ipAddress, String userName, String srcDir, String srcResName, String destDir, String destResName, boolean isTransfer, Long userId, String clientTransferKey, String srcHostName, String destHostName) {
		JSONObject response = new JSONObject();
		response.put("IS_SUCCESS", false);
		response.put("DOWNLOAD_FILE", false);
		String failedOperation = isTransfer ? AuditConstants.transferSFTPFailed : AuditConstants.downloadSFTPFailed;
		String failureReason = I18NUtil.getMsg("java.audit.reason.sftp_download_fail.generic_msg", new String[] { name, dir, "SFTP" });
		UploadSCP.SFTPSession session = UploadSCP.getSession(sshKey);
		File source = session == null || !UploadSCP.isPlainName(name) ? null : session.toFile(session.resolve(dir, name));
		if (source == null || !source.exists()) {
			UploadSCP.addSFTPStatusAudit(sshKey, failedOperation, failureReason, userName, ipAddress);
			response.put("MESSAGE", failureReason);
			return response;
		}
		File tempDir = UploadSCP.getTempDir();
		tempDir.mkdirs();
		File tempFile = new File(tempDir, name);
		long size = UploadSCP.size(source);
		long startTime = System.currentTimeMillis();
		int transferType = isTransfer ? 2 : 1;
		Long transferId = AMPConnector.ampAccess.saveSFPTransferDetails(session.getAuditId(), sshKey, srcResName, destResName, srcDir, destDir, name, size, startTime, transferType);
		UploadSCP.addSFTPStatusAudit(sshKey, isTransfer ? TRANSFER_INITIATED : DOWNLOAD_INITIATED, session.resolve(dir, name), userName, ipAddress);
		UploadSCP.transferStarted(transferId, sshKey, isTransfer ? 2 * size : size);
		boolean continued = false;
		try {
			if (tempFile.exists()) {
				UploadSCP.deleteTree(tempFile);
			}
			if (!UploadSCP.copy(source, tempFile, transferId)) {
				endTransfer(transferId, 3, sshKey, isTransfer ? TRANSFER_CANCELLED : DOWNLOAD_CANCELLED, session.resolve(dir, name), userName, ipAddress, userId, session.getAuditId(), sshKey, name, clientTransferKey, srcResName, destResName, srcDir, destDir, transferType, startTime, I18NUtil.getMsg(isTransfer ? "java.sftp.transferState.transfer_cancelled" : "java.sftp.transferState.download_cancelled"));
				UploadSCP.deleteTree(tempFile);
				response.put("IS_CANCELLED", true);
				return response;
			}
			response.put("IS_SUCCESS", true);
			response.put("DOWNLOAD_FILE", true);
			response.put("TRANSFER_ID", transferId);
			response.put("TRANSFER_STARTED_TIME", startTime);
			if (isTransfer) {
				continued = true;
				return response;
			}
			AMPConnector.ampAccess.updateTransferStatus(transferId, 1);
			response.put("TRANSFER_END_TIME", System.currentTimeMillis());
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			endTransfer(transferId, 2, sshKey, failedOperation, failureReason, userName, ipAddress, userId, session.getAuditId(), sshKey, name, clientTransferKey, srcResName, destResName, srcDir, destDir, transferType, startTime, failureReason);
			UploadSCP.deleteTree(tempFile);
			response.put("IS_SUCCESS", false);
			response.put("DOWNLOAD_FILE", false);
			response.put("MESSAGE", failureReason);
		} finally {
			if (!continued) {
				UploadSCP.transferEnded(transferId);
				UploadSCP.transferDone(sshKey);
			}
		}
		return response;
	}

	/**
	 * The second half of a transfer: writes the file that downloadFilesRemotely left in the
	 * temporary folder into destDir of the session sshKey (keyDESC is the source session).
	 */
	public static JSONObject transfersFiles(String fileName, String sshKey, String keyDESC, String ipAddress, String userName, String srcDir, String srcResName, String destDir, String destResName, String srcHostName, String destHostName, String clientTransferKey, Long userId, Long transferId) {
		JSONObject response = new JSONObject();
		response.put("IS_SUCCESS", false);
		UploadSCP.SFTPSession session = UploadSCP.getSession(sshKey);
		File tempFile = UploadSCP.isPlainName(fileName) ? new File(UploadSCP.getTempDir(), fileName) : null;
		long startTime = UploadSCP.getTransferStartTime(transferId);
		Long auditId = session == null ? null : session.getAuditId();
		String failureReason = I18NUtil.getMsg("java.audit.sftp.transfer.fail1.reason", new String[] { srcDir, srcResName, destDir, destResName, "SFTP" });
		try {
			if (session == null || tempFile == null || !tempFile.exists()) {
				throw new IOException("Nothing to transfer: " + fileName);
			}
			File target = session.toFile(session.resolve(destDir, fileName));
			if (!UploadSCP.isTransferCancelled(transferId) && UploadSCP.copy(tempFile, target, transferId)) {
				AMPConnector.ampAccess.updateTransferStatus(transferId, 1);
				UploadSCP.sendTransferStatusToUser(userId, auditId, transferId, sshKey, 100, fileName, 1, 1, null, clientTransferKey, srcResName, destResName, srcDir, destDir, 2, startTime, System.currentTimeMillis(), I18NUtil.getMsg("java.sftp.transferState.transfer_completed"));
				response.put("IS_SUCCESS", true);
				response.put("TRANSFER_ID", transferId);
			} else {
				endTransfer(transferId, 3, keyDESC, TRANSFER_CANCELLED, session.resolve(destDir, fileName), userName, ipAddress, userId, auditId, sshKey, fileName, clientTransferKey, srcResName, destResName, srcDir, destDir, 2, startTime, I18NUtil.getMsg("java.sftp.transferState.transfer_cancelled"));
				response.put("IS_CANCELLED", true);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			endTransfer(transferId, 2, keyDESC, AuditConstants.transferSFTPFailed, failureReason, userName, ipAddress, userId, auditId, sshKey, fileName, clientTransferKey, srcResName, destResName, srcDir, destDir, 2, startTime, failureReason);
			response.put("MESSAGE", failureReason);
		} finally {
			if (tempFile != null) {
				UploadSCP.deleteTree(tempFile);
			}
			UploadSCP.transferEnded(transferId);
			UploadSCP.transferDone(sshKey);
			UploadSCP.transferDone(keyDESC);
		}
		return response;
	}

	/**
	 * Ends a transfer as cancelled (status 3) or failed (status 2, message being the failure
	 * reason): records its state and percentage, audits it under auditKey and tells the user.
	 */
	private static void endTransfer(Long transferId, int status, String auditKey, String operationType, String auditReason, String userName, String ipAddress, Long userId, Long auditId, String sshKey, String fileName, String clientTransferKey, String fromResource, String toResource, String fromPath, String toPath, int transferType, long startTime, String message) {
		int percentage = UploadSCP.getPercentage(transferId);
		if (status == 2) {
			AMPConnector.ampAccess.updateTransferStatus(transferId, status, percentage, message);
		} else {
			AMPConnector.ampAccess.updateTransferStatus(transferId, status, percentage);
		}
		UploadSCP.addSFTPStatusAudit(auditKey, operationType, auditReason, userName, ipAddress);
		UploadSCP.sendTransferStatusToUser(userId, auditId, transferId, sshKey, percentage, fileName, 1, status, null, clientTransferKey, fromResource, toResource, fromPath, toPath, transferType, startTime, System.currentTimeMillis(), message);
	}

	/**
	 * Deletes the named entries (directories with all they hold) of the working directory; the
	 * outcome of each is recorded through the module.
	 */
	public static JSONObject deleteSFTPFiles(String[] files, String key, String userName, String ipAddress) throws Exception {
		UploadSCP.SFTPSession session = UploadSCP.getSession(key);
		if (session == null) {
			throw new IllegalStateException("No SFTP session " + key);
		}
		String pwd = session.getPwd();
		JSONArray details = new JSONArray();
		int deleted = 0;
		for (String name : files) {
			long startTime = System.currentTimeMillis();
			File file = UploadSCP.isPlainName(name) ? session.toFile(session.resolve(pwd, name)) : null;
			boolean exists = file != null && file.exists();
			long size = exists ? UploadSCP.size(file) : 0L;
			boolean isDeleted = exists && UploadSCP.deleteTree(file);
			JSONObject detail = new JSONObject();
			detail.put("FILE_NAME", name);
			detail.put("FILE_SIZE", size);
			detail.put("TRANSFER_START_TIME", startTime);
			detail.put("TRANSFER_END_TIME", System.currentTimeMillis());
			detail.put("TRANSFER_STATUS", isDeleted ? 1 : 2);
			if (isDeleted) {
				deleted++;
			} else {
				String reason = I18NUtil.getMsg("java.audit.reason.sftp_delete_fail.generic_msg", new String[] { name, pwd, "SFTP" });
				detail.put("FAILURE_REASON", reason);
				UploadSCP.addSFTPStatusAudit(key, AuditConstants.sftpDeleteFailed, reason, userName, ipAddress);
			}
			details.put(detail);
		}
		AMPConnector.ampAccess.updateDeleteTransferDetails(session.getAuditId(), key, session.getResourceName(), pwd, details);
		JSONObject response = new JSONObject();
		response.put("IS_SUCCESS", files.length > 0 && deleted == files.length);
		if (deleted < files.length) {
			response.put("MESSAGE", I18NUtil.getMsg("java.audit.reason.sftp_delete_fail_bulk.generic_msg", new String[] { pwd, "SFTP" }));
		}
		response.put("sshObj", key);
		putListing(response, session, 0, 0);
		return response;
	}

	/**
	 * Packs the named files of the temporary folder homeDir (empty names are skipped) into
	 * homeDir/zipFileName, removing them.
	 */
	public static void writeFilesToZip(String homeDir, String[] files, String zipFileName, String key, String presyncFolder, String userName, String ipAddress) {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(homeDir, zipFileName)))) {
			for (String name : files) {
				if (UploadSCP.isPlainName(name)) {
					addToZip(zip, new File(homeDir, name), name);
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			UploadSCP.addSFTPStatusAudit(key, AuditConstants.downloadSFTPFailed, I18NUtil.getMsg("java.audit.reason.sftp_download_fail.generic_msg", new String[] { zipFileName, presyncFolder, "SFTP" }), userName, ipAddress);
		} finally {
			for (String name : files) {
				if (UploadSCP.isPlainName(name)) {
					UploadSCP.deleteTree(new File(homeDir, name));
				}
			}
		}
	}

	private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(entryName + "/"));
			zip.closeEntry();
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				addToZip(zip, children[i], entryName + "/" + children[i].getName());
			}
		} else if (file.isFile()) {
			zip.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}

	public static void addSFTPStatusAudit(String key, String operationType, String reason, String userName, String ipAddress) {
		UploadSCP.addSFTPStatusAudit(key, operationType, reason, userName, ipAddress);
	}
}

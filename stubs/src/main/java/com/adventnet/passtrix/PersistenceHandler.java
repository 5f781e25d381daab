// Stands in for the host application's PersistenceHandler: the database facade over the host's
// resource, account, password, owner, user and audit tables.
package com.adventnet.passtrix;

import com.adventnet.authentication.Credential;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PersistenceHandler {

	private static Logger logger = Logger.getLogger(PersistenceHandler.class.getName());

	public static Persistence persistence = new Persistence();

	public static boolean isPGSQL = true;

	public static boolean isMSSQL = false;

	/** The session gateway's port, set when the start serves it (SessionGateway). */
	public static Long sparkGatewayPort;

	private static String defaultRule = null;

	public static Long getUserId(HttpServletRequest request) {
		Principal principal = request == null ? null : request.getUserPrincipal();
		if (principal == null) {
			return 0L;
		}
		if (principal instanceof Credential && ((Credential) principal).getUserId() != null) {
			return ((Credential) principal).getUserId();
		}
		return getUserId(principal.getName());
	}

	public static Long getUserId(String loginName) {
		Long userId = toLong(queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName));
		return userId == null ? 0L : userId;
	}

	public static String getUserName(Long userId) {
		return (String) queryValue("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
	}

	public static String getEmail(Long userId) {
		return (String) queryValue("SELECT EMAIL FROM AaaUser WHERE USER_ID = ?", userId);
	}

	public static String getResourceName(Long resourceId) {
		return (String) queryValue("SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	/**
	 * With a null account name the resource id is answered, otherwise the id of that account of
	 * the resource. Null when nothing matches.
	 */
	public static Long getResourceId(String resourceName, String accountName) {
		Long resourceId = toLong(queryValue("SELECT RESOURCEID FROM Ptrx_Resource WHERE RESOURCENAME = ?", resourceName));
		if (accountName == null || resourceId == null) {
			return resourceId;
		}
		return getAccountId(resourceId, accountName);
	}

	public static ArrayList getAccountId(long resourceId) {
		ArrayList<Long> accountIds = new ArrayList<Long>();
		for (Object[] row : queryRows("SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ? ORDER BY ACCOUNTID", resourceId)) {
			accountIds.add(toLong(row[0]));
		}
		return accountIds;
	}

	public static Long getAccountId(Long resourceId, String accountName) {
		return toLong(queryValue("SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ? AND LOGINNAME = ?", resourceId, accountName));
	}

	public static Long getPasswordId(Long accountId) {
		return toLong(queryValue("SELECT PASSWDID FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId));
	}

	public static String getPassword(Long passwordId) {
		return (String) queryValue("SELECT PASSWORD FROM Ptrx_Passwords WHERE PASSWDID = ?", passwordId);
	}

	public static void PasswordAccessed(String resourceName, String accountName, Long userId) {
		logger.log(Level.FINE, "Password of {0}@{1} accessed by user {2}", new Object[] { accountName, resourceName, userId });
	}

	public static String getOSType(Long resourceId) {
		return (String) queryValue("SELECT OSTYPE FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	public static String getOSType(String resourceName) {
		return (String) queryValue("SELECT OSTYPE FROM Ptrx_Resource WHERE RESOURCENAME = ?", resourceName);
	}

	public static String getDNSName(Long resourceId) {
		return (String) queryValue("SELECT IPADDRESS FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	/**
	 * Windows and Windows domain resources sync as "Windows"; every other type syncs as itself.
	 */
	public static String getSyncType(Long resourceId) {
		String osType = getOSType(resourceId);
		if (osType != null && osType.startsWith("Windows")) {
			return "Windows";
		}
		return osType;
	}

	public static boolean isResourceOwner(String resourceName, String userName) {
		return isResourceOwner(resourceName, getUserId(userName));
	}

	public static boolean isResourceOwner(String resourceName, Long userId) {
		return queryValue("SELECT o.USERID FROM Ptrx_Owner o JOIN Ptrx_Resource r ON r.RESOURCEID = o.RESOURCEID WHERE r.RESOURCENAME = ? AND o.USERID = ?", resourceName, userId) != null;
	}

	public static DataObject getObjects(String tableName, Criteria criteria) throws DataAccessException {
		return persistence.get(tableName, criteria);
	}

	public static DataObject getObjects(String tableName, String columnName, Object value) throws DataAccessException {
		return persistence.get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
	}

	public static DataObject getNewDO() {
		return new WritableDataObject();
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return persistence.update(dataObject);
	}

	public static void delete(Criteria criteria) throws DataAccessException {
		persistence.delete(criteria);
	}

	public static long getRowCount(String tableName, String columnName) {
		Long count = toLong(queryValue("SELECT COUNT(" + columnName + ") FROM " + tableName));
		return count == null ? 0 : count;
	}

	/**
	 * Counts the rows whose column equals the value.
	 */
	public static int getRowCount(String tableName, String columnName, Object value, boolean distinct) {
		Long count = toLong(queryValue("SELECT COUNT(" + (distinct ? "DISTINCT " : "") + columnName + ") FROM " + tableName + " WHERE " + columnName + " = ?", value));
		return count == null ? 0 : count.intValue();
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationType) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationType, null);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationType, String reason) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationType, reason, null, null);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationType, String reason, String sharedUser, String helpdeskRequestId) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationType, reason, sharedUser, helpdeskRequestId, 1, null);
	}

	public static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationType, String reason, int clientType, Long sessionId) throws Exception {
		return resourceAudit(resourceName, accountName, userName, ipAddress, operationType, reason, null, null, clientType, sessionId);
	}

	private static DataObject resourceAudit(String resourceName, String accountName, String userName, String ipAddress, String operationType, String reason, String sharedUser, String helpdeskRequestId, int clientType, Long sessionId) throws Exception {
		Long resourceId = resourceName == null ? null : getResourceId(resourceName, null);
		Long accountId = resourceId == null || accountName == null ? null : getAccountId(resourceId, accountName);
		Long userId = getUserId(userName);
		Row auditRow = new Row(MSPUtil.getAuditTableName());
		auditRow.set("RESOURCENAME", resourceName);
		auditRow.set("LOGINNAME", accountName == null ? "N/A" : accountName);
		auditRow.set("USERNAME", "N/A");
		auditRow.set("LUSER", userName);
		auditRow.set("OPERATEDBY", userId != 0 ? PMPUtils.getUserAuditName(userId) : userName);
		auditRow.set("LASTACCESSEDTIME", new Timestamp(System.currentTimeMillis()));
		auditRow.set("IPADDRESS", ipAddress);
		auditRow.set("OPERATIONTYPE", AuditUtils.getAuditOperationTypeId(operationType));
		auditRow.set("REASON", reason);
		auditRow.set("HELPDESKREQUESTID", helpdeskRequestId == null ? "" : helpdeskRequestId);
		auditRow.set("NAME", sharedUser == null ? "N/A" : sharedUser);
		auditRow.set("OSTYPE", resourceId == null ? null : getOSType(resourceId));
		auditRow.set("RESOURCEID", resourceId == null ? 0L : resourceId);
		auditRow.set("ACCOUNTID", accountId == null ? 0L : accountId);
		auditRow.set("CLIENTTYPE", clientType);
		auditRow.set("SESSION_ID", sessionId);
		DataObject audit = getNewDO();
		audit.addRow(auditRow);
		return persistence.update(audit);
	}

	public static String getDefaultRule() {
		return defaultRule;
	}

	public static void setDefaultRule(String ruleName) {
		defaultRule = ruleName;
	}

	/**
	 * The default password rule has a fixed id, whatever its name.
	 */
	public static Long getDefaultPasswordRuleId() {
		return 1L;
	}

	public static DataObject getRuleDO(Long ruleId) throws DataAccessException {
		return getObjects("Ptrx_PasswordRule", "PASSWDRULEID", ruleId);
	}

	public static void updateResourceDetails(ResourceDetails details) {
		execute("UPDATE Ptrx_Resource SET IPADDRESS = ?, DOMAINNAME = ?, OSTYPE = ?, SSHPORT = ?, RDPPORT = ?, VNCPORT = ? WHERE RESOURCEID = ?",
				details.getDnsName(), details.getDomainName(), details.getResourceType(), details.getSshPort(), details.getPort(), details.getVNCPort(), details.getResourceId());
	}

	public static void resetResImportStatus(String status) {
		logger.log(Level.INFO, "Resource import status: {0}", status);
	}

	public static String getProductBuildNumber() {
		return com.adventnet.passtrix.utils.StandAloneUtils.PMP_BUILD_NO;
	}

	// JDBC access for the lookups above and for the sign-in and push stand-ins; values always go as parameters.

	public static Object queryValue(String sql, Object... params) {
		List<Object[]> rows = queryRows(sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	public static List<Object[]> queryRows(String sql, Object... params) {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			RelationalAPI.getInstance().setParameters(statement, Arrays.asList(params));
			try (ResultSet resultSet = statement.executeQuery()) {
				int columns = resultSet.getMetaData().getColumnCount();
				while (resultSet.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = resultSet.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Query failed: " + sql, e);
		}
		return rows;
	}

	public static int execute(String sql, Object... params) {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			RelationalAPI.getInstance().setParameters(statement, Arrays.asList(params));
			return statement.executeUpdate();
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Update failed: " + sql, e);
			return 0;
		}
	}

	/**
	 * Runs an insert and answers the generated key.
	 */
	public static Long insert(String sql, Object... params) throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			RelationalAPI.getInstance().setParameters(statement, Arrays.asList(params));
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : null;
			}
		}
	}

	static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.valueOf(value.toString());
	}
}

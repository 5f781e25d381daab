// Stands in for the host application's ResourceUtils: lookups on resources (Ptrx_Resource),
// their accounts (Ptrx_Account) and shares (Ptrx_ResourceUser).
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.ResourceDetails;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Most lookups run one SQL statement through PersistenceHandler.queryValue or queryRows, convert
 * numbers with PersistenceHandler.toLong, and change shares with PersistenceHandler.execute. The
 * share check instead counts the rows of the host's API listing, logging and answering false on
 * any exception. getResourceAccessControlStatus chains lookups: account to resource, resource to
 * access-control id, then the user's Ptrx_RequestRelease rows for the account's password id,
 * ordered by REQUESTID descending. Three methods return fixed values without reading any table.
 */
public class ResourceUtils {

	private static Logger logger = Logger.getLogger(ResourceUtils.class.getName());

	/**
	 * True when the user owns the resource or it is shared with the user (Ptrx_Owner,
	 * Ptrx_ResourceUser), as the host's listing of the user's resources answers.
	 */
	public static boolean isResourceSharedWithUser(Long resourceId, Long userId) {
		try {
			Criteria resource = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			return ((Number) PMPAPIUtils.getSharedResourcesforApi(userId, "ALLMYPASSWORD", 0, 1, null, null, null, resource).get("totalRows")).intValue() > 0;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the shares of resource " + resourceId, e);
			return false;
		}
	}

	public static Long getResourceIdFromAccountId(Long accountId) {
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT RESOURCEID FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId));
	}

	public static String getDNSName(Long resourceId) {
		return PersistenceHandler.getDNSName(resourceId);
	}

	public static Long getAccountId(Long passwordId) {
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT ACCOUNTID FROM Ptrx_Account WHERE PASSWDID = ?", passwordId));
	}

	public static Long getPasswdId(Long accountId) {
		return PersistenceHandler.getPasswordId(accountId);
	}

	public static String getAccountName(Long passwordId) {
		return (String) PersistenceHandler.queryValue("SELECT LOGINNAME FROM Ptrx_Account WHERE PASSWDID = ?", passwordId);
	}

	public static String getResourceName(Long passwordId) {
		return (String) PersistenceHandler.queryValue("SELECT r.RESOURCENAME FROM Ptrx_Resource r JOIN Ptrx_Account a ON a.RESOURCEID = r.RESOURCEID WHERE a.PASSWDID = ?", passwordId);
	}

	public static ResourceDetails getResourceDetails(Long resourceId) {
		List<Object[]> rows = PersistenceHandler.queryRows("SELECT IPADDRESS, DOMAINNAME, OSTYPE, SSHPORT, RDPPORT, VNCPORT FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		ResourceDetails details = new ResourceDetails();
		details.setResourceId(resourceId);
		details.setDnsName((String) row[0]);
		details.setDomainName((String) row[1]);
		details.setResourceType((String) row[2]);
		details.setSshPort(PersistenceHandler.toLong(row[3]));
		details.setPort(PersistenceHandler.toLong(row[4]));
		details.setVNCPort(PersistenceHandler.toLong(row[5]));
		return details;
	}

	/**
	 * The status of the user's latest request for the account's password, 0 when the resource is
	 * under access control and nothing was requested, -1 when access control is off.
	 */
	public static Long getResourceAccessControlStatus(Long accountId, Long userId) {
		Long resourceId = getResourceIdFromAccountId(accountId);
		Long accessControlId = AccessControlUtils.getResourceAccessControlId(resourceId);
		if (accessControlId == null || !AccessControlUtils.isAccessControlAllowed(accessControlId)) {
			return -1L;
		}
		Long status = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT STATUS FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND USER_ID = ? ORDER BY REQUESTID DESC", getPasswdId(accountId), userId));
		return status == null ? 0L : status;
	}

	public static int getExpiredPasswords() {
		return 0;
	}

	public static String getDBVersionString(String database) {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			return metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion() + ", " + database;
		} catch (SQLException e) {
			return database + ", unknown";
		}
	}

	public static boolean isPrivateKeyAvailableForAccountWithViewPermission(Long accountId) {
		return false;
	}

	public static boolean isPrivateKeyEnabledForAccount(Long accountId) {
		return false;
	}

	/** Shares the resource with every user other than its owner. */
	public static void performGlobalOwnership(long resourceId) {
		PersistenceHandler.execute("INSERT INTO Ptrx_ResourceUser (RESOURCEID, SHAREDUSERID) SELECT ?, u.USER_ID FROM AaaUser u WHERE u.USER_ID NOT IN (SELECT USERID FROM Ptrx_Owner WHERE RESOURCEID = ?) AND u.USER_ID NOT IN (SELECT SHAREDUSERID FROM Ptrx_ResourceUser WHERE RESOURCEID = ?)", resourceId, resourceId, resourceId);
	}

	public static void removeGlobalOwnership(long resourceId) {
		PersistenceHandler.execute("DELETE FROM Ptrx_ResourceUser WHERE RESOURCEID = ?", resourceId);
	}

	public static void removeFavouriteConnectionForResource(long resourceId) {
		PersistenceHandler.execute("DELETE FROM Ptrx_FavouritePasswords WHERE ACCOUNTID IN (SELECT ACCOUNTID FROM Ptrx_Account WHERE RESOURCEID = ?)", resourceId);
	}
}

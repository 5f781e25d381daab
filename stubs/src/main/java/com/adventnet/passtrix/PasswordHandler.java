// Stands in for the host application's PasswordHandler: the base query of the password (connection)
// list views. The query is a derived table, so callers can append WHERE and GROUP BY over its
// column names (PTRX_RID, PTRX_AID, PTRX_RNAME, ...).
package com.adventnet.passtrix;

import javax.servlet.http.HttpServletRequest;

public class PasswordHandler {

	private static final String BASE_COLUMNS = "r.RESOURCEID AS PTRX_RID, a.ACCOUNTID AS PTRX_AID, r.RESOURCENAME AS PTRX_RNAME, r.RESOURCEDESC AS PTRX_DESC, "
			+ "r.DOMAINNAME AS DOMAINNAME, a.LOGINNAME AS PTRX_LNAME, a.PASSWDID AS PTRX_PWD, CAST(NULL AS VARCHAR(255)) AS PTRX_ATYPE, r.IPADDRESS AS PTRX_DNSN, "
			+ "r.DEPARTMENT AS PTRX_DEPT, r.LOCATION AS PTRX_LOTN, r.OSTYPE AS PTRX_OSTYPE, r.RESOURCEURL AS PTRX_RURL, "
			+ "CAST(NULL AS VARCHAR(255)) AS C1, CAST(NULL AS VARCHAR(255)) AS C2, CAST(NULL AS VARCHAR(255)) AS C3, CAST(NULL AS VARCHAR(255)) AS C4, CAST(NULL AS VARCHAR(255)) AS C5, CAST(NULL AS VARCHAR(255)) AS C6, CAST(NULL AS VARCHAR(255)) AS C7, CAST(NULL AS VARCHAR(255)) AS C8, CAST(NULL AS VARCHAR(255)) AS C9, CAST(NULL AS VARCHAR(255)) AS C10, CAST(NULL AS VARCHAR(255)) AS C11, CAST(NULL AS VARCHAR(255)) AS C12, CAST(NULL AS VARCHAR(255)) AS C13, CAST(NULL AS VARCHAR(255)) AS C14, CAST(NULL AS VARCHAR(255)) AS C15, CAST(NULL AS VARCHAR(255)) AS C16, CAST(NULL AS VARCHAR(255)) AS C17, CAST(NULL AS VARCHAR(255)) AS C18, CAST(NULL AS VARCHAR(255)) AS C19, CAST(NULL AS VARCHAR(255)) AS C20, CAST(NULL AS VARCHAR(255)) AS C21, CAST(NULL AS VARCHAR(255)) AS C22, CAST(NULL AS VARCHAR(255)) AS C23, CAST(NULL AS VARCHAR(255)) AS C24";

	private static final String ACCOUNT_COLUMNS = ", CAST(NULL AS VARCHAR(255)) AS A1, CAST(NULL AS VARCHAR(255)) AS A2, CAST(NULL AS VARCHAR(255)) AS A3, CAST(NULL AS VARCHAR(255)) AS A4, CAST(NULL AS VARCHAR(255)) AS A5, CAST(NULL AS VARCHAR(255)) AS A6, CAST(NULL AS VARCHAR(255)) AS A7, CAST(NULL AS VARCHAR(255)) AS A8, CAST(NULL AS VARCHAR(255)) AS A9, CAST(NULL AS VARCHAR(255)) AS A10, CAST(NULL AS VARCHAR(255)) AS A11, CAST(NULL AS VARCHAR(255)) AS A12, CAST(NULL AS VARCHAR(255)) AS A13, CAST(NULL AS VARCHAR(255)) AS A14, CAST(NULL AS VARCHAR(255)) AS A15, CAST(NULL AS VARCHAR(255)) AS A16, CAST(NULL AS VARCHAR(255)) AS A17, CAST(NULL AS VARCHAR(255)) AS A18, CAST(NULL AS VARCHAR(255)) AS A19, CAST(NULL AS VARCHAR(255)) AS A20, CAST(NULL AS VARCHAR(255)) AS A21, CAST(NULL AS VARCHAR(255)) AS A22, CAST(NULL AS VARCHAR(255)) AS A23, CAST(NULL AS VARCHAR(255)) AS A24, "
			+ "CAST(NULL AS VARCHAR(255)) AS PTRX_NOTES, cd.CONNECTION_TYPE_ID AS CONNECTION_TYPE";

	/**
	 * The resources the user owns or that are shared with the user; with isManagedOwned only the
	 * owned ones.
	 */
	public static String getComputedQuery(HttpServletRequest request, boolean isOptimized, boolean isDisabledView, boolean isManagedOwned) {
		Long userId = PersistenceHandler.getUserId(request);
		return buildQuery(userId.longValue(), isOptimized, isManagedOwned);
	}

	public static String getComputedQuery(Long userId, boolean isOptimized) {
		return buildQuery(userId.longValue(), isOptimized, false);
	}

	/**
	 * The optimized form leaves out the account fields, the notes and the connection type.
	 */
	private static String buildQuery(long userId, boolean isOptimized, boolean ownedOnly) {
		String visible = "r.RESOURCEID IN (SELECT RESOURCEID FROM Ptrx_Owner WHERE USERID = " + userId + ")";
		if (!ownedOnly) {
			visible = "(" + visible + " OR r.RESOURCEID IN (SELECT RESOURCEID FROM Ptrx_ResourceUser WHERE SHAREDUSERID = " + userId + "))";
		}
		return "SELECT * FROM (SELECT " + BASE_COLUMNS + (isOptimized ? "" : ACCOUNT_COLUMNS)
				+ " FROM Ptrx_Resource r LEFT JOIN Ptrx_Account a ON a.RESOURCEID = r.RESOURCEID"
				+ (isOptimized ? "" : " LEFT JOIN AMP_CONNECTION_DETAILS cd ON cd.RESOURCE_ID = r.RESOURCEID")
				+ " WHERE " + visible + ") PTRX_PASSWORDS";
	}
}

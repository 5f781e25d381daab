// Stands in for the host application's PMPReportUtils: keeps audit rows readable after their
// resource or account is deleted.
package com.adventnet.passtrix;

public class PMPReportUtils {

	/** Audit rows of a deleted resource no longer point at it. */
	public static void updateUserAuditResourceId(Long resourceId) {
		PersistenceHandler.execute("UPDATE Ptrx_UserAudit SET RESOURCEID = 0, ACCOUNTID = 0 WHERE RESOURCEID = ?", resourceId);
	}

	/** Audit rows of a deleted account no longer point at it. */
	public static void updateUserAuditAccountId(String accountName, String resourceName) {
		PersistenceHandler.execute("UPDATE Ptrx_UserAudit SET ACCOUNTID = 0 WHERE LOGINNAME = ? AND RESOURCENAME = ?", accountName, resourceName);
	}
}

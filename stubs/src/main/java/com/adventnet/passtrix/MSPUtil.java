// Stands in for the host application's MSPUtil (multi-tenant organisations). MSP is disabled and
// every request belongs to the default organisation "1".
package com.adventnet.passtrix;

import java.util.Hashtable;

public class MSPUtil {

	public static boolean isMSPEnabled = false;

	private static MSPUtil instance = new MSPUtil();

	public static MSPUtil getInstance() {
		return instance;
	}

	public Hashtable<String, String> getMSPCriteriaForQuery() {
		return new Hashtable<String, String>();
	}

	public static String getOrgIdFromThreadLocal() {
		String orgId = PMPThreadLocal.getOrganization();
		return isValid(orgId) ? orgId : "1";
	}

	public static boolean isValid(Object value) {
		return value != null && !"".equals(value.toString()) && !"null".equals(value.toString());
	}

	public static String getAuditTableName() {
		return "Ptrx_UserAudit";
	}

	public static boolean isMSPUserInThreadLocal() {
		return "true".equals(PMPThreadLocal.getIsMSPUser());
	}

	public static boolean isMSPAdminOnOtherOrg() {
		return false;
	}

	public static boolean isMSPOrgInThread() {
		return String.valueOf(getMSPOrgId()).equals(getOrgIdFromThreadLocal());
	}

	public static boolean isMSPUserOnOtherOrg() {
		return false;
	}

	public static Long getMSPOrgId() {
		return 1L;
	}

	public static Long getUserId(String userName, Long orgId) {
		return PersistenceHandler.getUserId(userName);
	}

	public static String getLogoFileName() {
		return "logo.png";
	}
}

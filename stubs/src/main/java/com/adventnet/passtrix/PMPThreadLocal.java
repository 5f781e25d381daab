// Stands in for the host application's PMPThreadLocal: per-thread request markers.
package com.adventnet.passtrix;

public class PMPThreadLocal {

	private static final ThreadLocal<String> isMSPAdmin = new ThreadLocal<String>();
	private static final ThreadLocal<String> isMSPUser = new ThreadLocal<String>();
	private static final ThreadLocal<String> isClientCall = new ThreadLocal<String>();
	private static final ThreadLocal<String> skipOrganizationFilter = new ThreadLocal<String>();
	private static final ThreadLocal<String> organization = new ThreadLocal<String>();
	private static final ThreadLocal<String> customString = new ThreadLocal<String>();

	public static String getIsMSPAdmin() {
		return isMSPAdmin.get();
	}

	public static void setIsMSPAdmin(String value) {
		isMSPAdmin.set(value);
	}

	public static String getIsMSPUser() {
		return isMSPUser.get();
	}

	public static void setIsMSPUser(String value) {
		isMSPUser.set(value);
	}

	public static void setIsClientCall(String value) {
		isClientCall.set(value);
	}

	public static void setSkipOrganizationFilter(String value) {
		skipOrganizationFilter.set(value);
	}

	public static String getOrganization() {
		return organization.get();
	}

	public static void setOrganization(String orgId) {
		organization.set(orgId);
	}

	public static String getCustomString() {
		return customString.get();
	}
}

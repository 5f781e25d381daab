// Stands in for the host application's organisations: one default organisation "1", MSP off.
package com.adventnet.passtrix.organization;

import com.adventnet.passtrix.PMPConstants;

import java.util.HashMap;

public class OrganizationUtil {

	private static final OrganizationUtil INSTANCE = new OrganizationUtil();

	private static final Long DEFAULT_ORG_ID = 1L;

	/**
	 * Work done once per organisation; it receives the organisation id.
	 */
	public interface OrganizationTask {
		Object execute(Long orgId) throws Exception;
	}

	private OrganizationUtil() {
	}

	public static OrganizationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The default organisation owns the whole id range.
	 */
	public HashMap<Long, Long[]> getOrganizationIdRange() {
		HashMap<Long, Long[]> range = new HashMap<Long, Long[]>();
		range.put(DEFAULT_ORG_ID, new Long[] { 1L, PMPConstants.PMP_MAX_VALUE });
		return range;
	}

	public Long getOrganizationIdForUser(Long userId) {
		return DEFAULT_ORG_ID;
	}

	public static String getAgentKeyForOrgId(String orgId) {
		return orgId;
	}

	public static String getMSPOrgId() {
		return DEFAULT_ORG_ID.toString();
	}

	public static String getOrgDisplayName(String orgId) {
		return "Default";
	}

	public static String getOrganizationName(Long orgId) {
		return "Default";
	}

	public static boolean isUserManagingAnyOrg(Long userId) {
		return false;
	}

	public static void doThisForAllOrg(OrganizationTask task) throws Exception {
		task.execute(DEFAULT_ORG_ID);
	}
}

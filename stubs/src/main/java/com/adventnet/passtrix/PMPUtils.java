// Stands in for the host application's PMPUtils: settings (the product's defaults; nothing is
// stored), names of users, accounts and resources, and small helpers.
package com.adventnet.passtrix;

import com.sshtools.terminal.vt.VirtualTerminal;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class PMPUtils {

	/** The settings that are on by default; every other setting is off. */
	private static final Set<String> ENABLED_SETTINGS = new HashSet<String>(Arrays.asList("IS_GLOBAL_SHARE", "GLOBAL_SHARE_AMP", "RETRIEVE_PASSWORD", "SUPPORTLINK"));

	private static final Map<String, VirtualTerminal> virtualTerminals = new ConcurrentHashMap<String, VirtualTerminal>();

	public static boolean isSettingEnabled(String key) {
		return ENABLED_SETTINGS.contains(key);
	}

	public static boolean isUserOptionEnabled(Long userId, String key) {
		return false;
	}

	public static String getAccountName(Long accountId) {
		return (String) PersistenceHandler.queryValue("SELECT LOGINNAME FROM Ptrx_Account WHERE ACCOUNTID = ?", accountId);
	}

	public static String getUserName(Long userId) {
		return PersistenceHandler.getUserName(userId);
	}

	public static String getUserAuditName(Long userId) {
		return PersistenceHandler.getUserName(userId);
	}

	public static String getUserAuditName(Long userId, boolean withLoginName) {
		return PersistenceHandler.getUserName(userId);
	}

	public static Long getResourceOwnerId(Long resourceId) {
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT USERID FROM Ptrx_Owner WHERE RESOURCEID = ?", resourceId));
	}

	/** The numbers among the strings; anything else is left out. */
	public static Long[] getValidLongArrayFromStringArray(String[] values) {
		List<Long> numbers = new ArrayList<Long>();
		if (values != null) {
			for (String value : values) {
				try {
					numbers.add(Long.valueOf(value.trim()));
				} catch (Exception e) {
					// not a number
				}
			}
		}
		return numbers.toArray(new Long[0]);
	}

	public static String getMessage(String key) {
		return "";
	}

	/** Minutes. */
	public static int getSessionTimeOut() {
		return 30;
	}

	public static String getDomainName(Long resourceId) {
		return (String) PersistenceHandler.queryValue("SELECT DOMAINNAME FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	public static String getresourceURL(Long resourceId) {
		return (String) PersistenceHandler.queryValue("SELECT RESOURCEURL FROM Ptrx_Resource WHERE RESOURCEID = ?", resourceId);
	}

	public static ArrayList getAutoLogonHelper(String osType, HttpServletRequest request) {
		return new ArrayList();
	}

	public static boolean allowWinLocalAccSession(Long userId, Long resourceId) {
		return true;
	}

	public static boolean isCustomLoginAllowedForUser(Long userId) {
		return false;
	}

	public static boolean hasVirtualTerminal(String auditId) {
		return virtualTerminals.containsKey(auditId);
	}

	public static VirtualTerminal removeVirtualTerminal(String auditId) {
		return virtualTerminals.remove(auditId);
	}

	/** The recording file of a session, under the data folder. */
	public static String constructFileNameWithDetails(String type, String auditId, boolean withPath, boolean isPart) {
		String fileName = type + "_" + auditId + ".rec";
		if (!withPath) {
			return fileName;
		}
		return new File(new File(System.getProperty("amp.data.dir", "data"), "recordings"), fileName).getPath();
	}

	public static void setBrowserType(HttpServletRequest request, String browserType) {
		request.getSession().setAttribute("BROWSER_TYPE", browserType);
	}

	public static String getBrowserType(HttpServletRequest request) {
		return (String) request.getSession().getAttribute("BROWSER_TYPE");
	}

	public static void getUserSkin(Long userId) {
	}

	public static boolean isCompulsoryPassChangeNeedForUser(Long userId, String primaryAuthMode) {
		return false;
	}

	public static boolean isProductRegistered() {
		return false;
	}

	public static int getNumberOfPasswords() {
		Long count = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT COUNT(*) FROM Ptrx_Account"));
		return count == null ? 0 : count.intValue();
	}

	public static int getNumberOfUsers() {
		Long count = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT COUNT(*) FROM AaaUser"));
		return count == null ? 0 : count.intValue();
	}

	public static int getUserGroupCount() {
		Long count = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT COUNT(DISTINCT USERGROUPID) FROM Ptrx_UserGroupMembers"));
		return count == null ? 0 : count.intValue();
	}

	public static int getNonCompliantPasswords() {
		return 0;
	}

	public static String getDefaultUsersPasswordNotChangedList() {
		return null;
	}

	public static boolean isDefaultUsersPassChangeBandShowNeed(Long userId) {
		return false;
	}

	public static boolean isShowNeedAssistance() {
		return false;
	}

	public static boolean isExternalLocationChanged() {
		return false;
	}

	public static boolean isBannerMsgDisabledGlobally() {
		return true;
	}

	public static boolean isBannerMsgDisabledForUser(Long userId) {
		return true;
	}

	/** The key the views use to read encrypted columns; passwords are kept plain here. */
	public static String getEnterpriseInfo() {
		return "";
	}
}

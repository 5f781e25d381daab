/*
 * Records connection and resource audit events and fans each one out to its configured outputs.
 * The connectionAudit overloads fill in defaults and funnel into the twelve-argument version,
 * which writes one audit row, records password access and schedules e-mail, syslog and SNMP trap
 * alerts on a shared scheduler. getAuditTableName picks the per-organization audit table from
 * thread-local organization state, so the caller's thread must carry that state when these methods
 * run. The resourceAudit methods hand off to PersistenceHandler unchanged.
 */
package com.calvodex.amp.audit;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.EventLoggingUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.passtrix.tasks.PasswordActionNotify;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AMPAuditUtils {
	/**
	 * Messages are logged under PersistenceHandler's logger name, not this class's.
	 */
	private static Logger log = Logger.getLogger(PersistenceHandler.class.getName());

	/**
	 * Shared pool of ten threads that runs every deferred task here, each one second after it is
	 * scheduled.
	 */
	static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(10);

	/**
	 * Defaults: reason "REASON_TBC", which the main overload treats as "to be confirmed", client
	 * type 1, no shared user, time or helpdesk id, and the table chosen for the current thread's
	 * organization.
	 */
	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, "REASON_TBC", null, null, auditTableName,
				1, null);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, null, null, auditTableName, 1,
				null);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, Long operatedTime, String reason) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, null, operatedTime,
				auditTableName, 1, null);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, sharedUserName, null,
				auditTableName, 1, null);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName, Long operatedTime, int clientType) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, sharedUserName, operatedTime,
				auditTableName, clientType, null);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName, String helpdeskRequestId) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, sharedUserName, null,
				auditTableName, 1, helpdeskRequestId);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName, Long operatedTime, int clientType,
			String helpdeskRequestId) throws Exception {
		String auditTableName = getAuditTableName();
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, sharedUserName, operatedTime,
				auditTableName, clientType, helpdeskRequestId);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName, Long operatedTime, String auditTableName, int clientType)
			throws Exception {
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, sharedUserName, operatedTime,
				auditTableName, clientType, null);
	}

	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName, Long operatedTime, String auditTableName, int clientType,
			String helpdeskRequestId) throws Exception {
		return connectionAudit(sysName, userName, loginUser, ipAddress, type, reason, sharedUserName, operatedTime,
				auditTableName, clientType, helpdeskRequestId, null);
	}

	/**
	 * Returns the DataObject holding the saved row when the event type is audited, and an empty
	 * one otherwise.
	 */
	public static DataObject connectionAudit(String sysName, String userName, String loginUser, String ipAddress,
			String type, String reason, String sharedUserName, Long operatedTime, final String auditTableName,
			int clientType, String helpdeskRequestId, Long sessionId) throws Exception {

		DataObject audit = PersistenceHandler.getNewDO();

		try {
			// One reason feeds three outputs, kept apart so the "to be confirmed" case can give
			// each output its own placeholder.
			String auditAllowedReason = reason, notifyActionReason = reason, eventLogReason = reason;

			// The session id comes from the SSO cookie only when none is passed and clientType is
			// outside 2 to 8. For example, types 1 and 9 look it up and type 5 keeps null.
			if (sessionId == null && !(clientType > 1 && clientType < 9)) {
				String sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
				sessionId = AuditUtils.getSessionIdFromSSO(sessionSSO);
			}

			// "REASON_TBC" stores a null reason in the audit row, "-" in the password action
			// record and the localized N/A text in syslog and SNMP messages.
			if (reason != null && reason.equals("REASON_TBC")) { // tobeConfirmed
				auditAllowedReason = null;
				notifyActionReason = "-";
				eventLogReason = I18N.getMsg("java.AddAccountAction.NA");
			}

			// Null becomes an empty string, so the row never stores a null helpdesk id.
			if (helpdeskRequestId == null || helpdeskRequestId.equals("")) {
				helpdeskRequestId = "";
			}

			final Long operationId = AuditUtils.getAuditOperationTypeId(type);
			// The same event type is checked separately for the table row, notification, syslog
			// and SNMP trap. Each flag gates only its own output.
			final boolean isAuditAllowed = AuditUtils.getAuditStatus(type, "ResourceAudit", false);
			final boolean isNotifyAllowed = AuditUtils.getAuditStatus(type, "ResourceAudit", true);
			final boolean isSyslogAllowed = AuditUtils.getAuditStatus(type, "ResourceAudit", "SYSLOG");
			final boolean isSnmpTrapAllowed = AuditUtils.getAuditStatus(type, "ResourceAudit", "SNMPTRAP");
			final String isNotifyGloballyAllowed = AuditUtils.getAuditNotify("ResourceAudit");
			final String osType = PersistenceHandler.getOSType(sysName);
			Long loginUserId = PersistenceHandler.getUserId(loginUser);
			// A nonzero user id gives the user's audit display name. Zero falls back to the raw
			// login name.
			String operatedBy = loginUserId != 0 ? PMPUtils.getUserAuditName(loginUserId) : loginUser;

			Long currentTime = System.currentTimeMillis();

			// A caller-supplied time replaces the current time in the row, the password action and
			// every alert.
			if (operatedTime != null) {
				currentTime = operatedTime;
			}

			if (isAuditAllowed) {
				String threadMarker = PMPThreadLocal.getCustomString();
				// Writes made by the client replication thread are credited to "System" from
				// localhost. A real reason gets the replication note appended, so "Reset" becomes
				// "Reset. " plus the note. A null, "null", empty or N/A reason is replaced by the
				// note alone.
				if (MSPUtil.isValid(threadMarker) && threadMarker.equals("CLIENT_REPLICATION_THREAD")) {
					operatedBy = "System";
					loginUser = "System";
					ipAddress = "localhost";

					auditAllowedReason = isValid(auditAllowedReason)
							&& !auditAllowedReason.equals(I18N.getMsg("java.AddAccountAction.NA"))
									? (auditAllowedReason + ". "
											+ I18N.getMsg("java.admin.ClientReplication_Audit_Reason"))
									: I18N.getMsg("java.admin.ClientReplication_Audit_Reason");
				}

				Row auditRow = new Row(auditTableName);

				auditRow.set("RESOURCENAME", sysName);

				// Null account names become "N/A", and the lookup below skips "N/A".
				userName = userName == null ? "N/A" : userName;
				Long accountId = new Long(0);
				Long resourceId = new Long(0);

				// Ids are looked up only for events other than resource deletion. Account
				// deletions skip the account lookup.
				if (!type.equals(AuditConstants.resourceDeleted)) {

					if (sysName != null && !sysName.equals("N/A")) {
						resourceId = PersistenceHandler.getResourceId(sysName, null);
					}

					if (userName != null && !userName.equals("N/A") && resourceId != null && resourceId != 0
							&& !type.equals(AuditConstants.accountDeleted)
							&& !type.equals("Account Deleted Locally")) {
						accountId = PersistenceHandler.getAccountId(resourceId, userName);
					}

				} else if (type.equals(AuditConstants.resourceDeleted)) {

					// The id is read now, on the caller's thread. The update of user audit records
					// runs one second later on the pool.
					final Long deletedResourceId = PersistenceHandler.getResourceId(sysName, null);
					SCHEDULER.schedule(() -> {
						log.log(Level.INFO, "Going to send mail alerts....");
						try {
							PMPReportUtils.updateUserAuditResourceId(deletedResourceId);
						} catch (Exception ex) {
							log.log(Level.INFO,
									"Debug Print : Issue in Persistence Handler while executing - PMPReportUtils.updateUserAuditResourceId("
											+ deletedResourceId + ");" + ex.getMessage(),
									ex);
						}
					}, 1, TimeUnit.SECONDS);

				}
				// Account deletions update user audit account references at once, unlike the
				// deferred resource update above.
				if (type.equals(AuditConstants.accountDeleted)
						|| type.equals("Account Deleted Locally")) {
					PMPReportUtils.updateUserAuditAccountId(userName, sysName);
				}

				// Null ids from a failed lookup are stored as 0, the same value used when no
				// lookup ran.
				if (accountId == null) {
					accountId = new Long(0);
				}

				if (resourceId == null) {
					resourceId = new Long(0);
				}

				auditRow.set("LOGINNAME", userName);
				// USERNAME is always "N/A". The account name goes to LOGINNAME and the acting user
				// to LUSER and OPERATEDBY.
				auditRow.set("USERNAME", "N/A");

				auditRow.set("LUSER", loginUser);
				auditRow.set("OPERATEDBY", operatedBy);
				auditRow.set("LASTACCESSEDTIME", new Timestamp(currentTime));
				auditRow.set("IPADDRESS", ipAddress);

				auditRow.set("OPERATIONTYPE", operationId);

				auditRow.set("REASON", auditAllowedReason);
				auditRow.set("HELPDESKREQUESTID", helpdeskRequestId);

				if (sharedUserName != null) {
					auditRow.set("NAME", sharedUserName);
				} else {
					auditRow.set("NAME", "N/A");
				}
				auditRow.set("OSTYPE", osType);
				auditRow.set("RESOURCEID", resourceId);
				auditRow.set("ACCOUNTID", accountId);
				auditRow.set("CLIENTTYPE", clientType);
				auditRow.set("SESSION_ID", sessionId);

				audit.addRow(auditRow);
				// The row is persisted before any alert is scheduled, so an exception here skips
				// password tracking and all alerts.
				PersistenceHandler.update(audit);
			}

			// This runs whether or not table auditing is allowed. A PASS_ACCESSED action is
			// recorded only when both the resource and account lookups return non-null ids.
			if (type.equals(AuditConstants.passwordRetrieved)) {
				Long resId = PersistenceHandler.getResourceId(sysName, null);
				Long accId = PersistenceHandler.getAccountId(resId, userName);
				if (accId != null && resId != null) {
					PasswordActionNotify.updatePasswordAction(accId, "PASS_ACCESSED", null, loginUser, ipAddress,
							currentTime, notifyActionReason);
				}
			}

			// Several parameters were reassigned above, so effectively final copies are needed for
			// use inside the lambdas.
			final String resourceName = sysName, accName = userName, operatedUser = operatedBy,
					operationType = type, operatedIp = ipAddress;
			final Long cTime = currentTime;

			// Thread-local organization and MSP flags are read here because the scheduled tasks
			// run on pool threads that lack the caller's thread-local values.
			final String organizationId = MSPUtil.getOrgIdFromThreadLocal();
			final String isMSPUser = PMPThreadLocal.getIsMSPUser();
			final String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();

			// E-mail alerts need the global notify setting to be exactly the string "true" and
			// notification enabled for this event type.
			if (isNotifyGloballyAllowed != null && isNotifyGloballyAllowed.equals("true") && isNotifyAllowed) {
				final String actionReason = notifyActionReason;
				SCHEDULER.schedule(() -> {
					log.log(Level.INFO, "Going to send mail alerts....");
					try {
						// In MSP mode the captured organization context is set again on the pool
						// thread before the alert call.
						if (MSPUtil.isMSPEnabled) {
							PMPThreadLocal.setIsClientCall("true");
							PMPThreadLocal.setSkipOrganizationFilter("false");
							PMPThreadLocal.setOrganization(organizationId);
							PMPThreadLocal.setIsMSPUser(isMSPUser);
							PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
						}

						AuditUtils.resourceAuditNotify(resourceName, accName, operatedUser,
								new Timestamp(cTime).toString(), operatedIp, operationType, actionReason);
					} catch (Exception ex) {
						log.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}, 1, TimeUnit.SECONDS);
			}

			// Syslog messages use the event-log reason and the localized N/A text for the extra
			// field.
			if (EventLoggingUtils.isSyslogConfigured() && isSyslogAllowed) {
				final String actionReason = eventLogReason;
				SCHEDULER.schedule(() -> {
					log.log(Level.INFO, "Going to send syslog alerts....");
					try {
						if (MSPUtil.isMSPEnabled) {
							PMPThreadLocal.setIsClientCall("true");
							PMPThreadLocal.setSkipOrganizationFilter("false");
							PMPThreadLocal.setOrganization(organizationId);
							PMPThreadLocal.setIsMSPUser(isMSPUser);
							PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
						}

						EventLoggingUtils.sendSyslogMessage(operationType, operatedUser,
								new Timestamp(cTime).toString(), operatedIp, resourceName, accName, actionReason,
								I18N.getMsg("java.AddAccountAction.NA"), "connectionAudit");
					} catch (Exception ex) {
						log.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}, 1, TimeUnit.SECONDS);
			}

			// SNMP traps use the same reason but pass a literal "NA" for the extra field.
			if (EventLoggingUtils.isSNMPTrapConfigured() && isSnmpTrapAllowed) {
				final String actionReason = eventLogReason;
				SCHEDULER.schedule(() -> {
					log.log(Level.INFO, "Going to send Snmp Trap alerts....");
					try {
						if (MSPUtil.isMSPEnabled) {
							PMPThreadLocal.setIsClientCall("true");
							PMPThreadLocal.setSkipOrganizationFilter("false");
							PMPThreadLocal.setOrganization(organizationId);
							PMPThreadLocal.setIsMSPUser(isMSPUser);
							PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
						}

						EventLoggingUtils.sendSnmpTrap(operationType, operatedUser,
								new Timestamp(cTime).toString(), operatedIp, resourceName, accName, actionReason,
								"NA", "connectionAudit");
					} catch (Exception ex) {
						log.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}, 1, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			// Every failure is logged and swallowed. The caller gets the DataObject as built so
			// far, which may hold no row or an unsaved row.
			log.log(Level.SEVERE, e.getMessage(), e);
		}

		return audit;
	}

	/**
	 * Uses the organization-specific table whenever one applies, without the home-organization
	 * exception.
	 */
	public static String getAuditTableName() {
		return getAuditTableName(false);
	}

	/**
	 * The default is "Ptrx_UserAudit". In MSP mode an organization id other than null or "1"
	 * selects its own table, so id "7" gives "AMP_OrgConnectionAudit_7".
	 */
	public static String getAuditTableName(Boolean retrieveHomeOrganization) {
		String auditTableName = "Ptrx_UserAudit";

		if (MSPUtil.isMSPEnabled) {
			// the home organization table is kept when it is requested for an MSP user or an MSP admin on another organization
			if (!retrieveHomeOrganization || (!MSPUtil.isMSPUserInThreadLocal() && !MSPUtil.isMSPAdminOnOtherOrg())) {

				String orgId = MSPUtil.getOrgIdFromThreadLocal();
				if (orgId != null && !orgId.equals("1")) {
					auditTableName = "AMP_OrgConnectionAudit_" + orgId;
				}
			}
		}

		return auditTableName;
	}

	/**
	 * Rejects null, the literal text "null" and the empty string. Any other value, including
	 * whitespace, passes.
	 */
	public static boolean isValid(Object value) {
		return value != null && !value.equals("null") && !value.equals("");
	}

	/**
	 * Passes straight to PersistenceHandler. No table name is chosen here, unlike in
	 * connectionAudit.
	 */
	public static DataObject resourceAudit(String connectionName, String accountName, String userName, String ipAddress,
			String operationType) throws Exception {
		return PersistenceHandler.resourceAudit(connectionName, accountName, userName, ipAddress, operationType);
	}

	public static DataObject resourceAudit(String connectionName, String accountName, String userName, String ipAddress,
			String operationType, String reason) throws Exception {
		return PersistenceHandler.resourceAudit(connectionName, accountName, userName, ipAddress, operationType,
				reason);
	}
}

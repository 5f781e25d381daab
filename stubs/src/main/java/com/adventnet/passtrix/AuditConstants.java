// Stands in for the host application's AuditConstants: the names of the audit operation types.
package com.adventnet.passtrix;

import com.adventnet.i18n.I18N;

public class AuditConstants {

	public static String passwordRetrieved = getI18NMsg("java.AuditConstants.passwordRetrieved");
	public static String passwordRetrieveFailed = getI18NMsg("java.AuditConstants.passwordRetrieveFailed");
	public static String accessForbidden = getI18NMsg("java.AuditConstants.accessForbidden");
	public static String chatHistory = getI18NMsg("java.AuditConstants.chatHistory");
	public static String sessionPlayback = getI18NMsg("java.AuditConstants.sessionPlayback");
	public static String sessionTerminated = getI18NMsg("java.AuditConstants.sessionTerminated");
	public static String resourceDeleted = getI18NMsg("java.AuditConstants.resourceDeleted");
	public static String accountDeleted = getI18NMsg("java.AuditConstants.accountDeleted");
	public static String accessControlChanged = getI18NMsg("java.AuditConstants.accessControlChanged");
	public static String bulkResourceOperationTriggered = getI18NMsg("java.AuditConstants.bulkResourceOperationTriggered");
	public static String uploadSFTPFailed = getI18NMsg("java.AuditConstants.uploadSFTPFailed");
	public static String downloadSFTPFailed = getI18NMsg("java.AuditConstants.downloadSFTPFailed");
	public static String transferSFTPFailed = getI18NMsg("java.AuditConstants.transferSFTPFailed");
	public static String sftpDeleteFailed = getI18NMsg("java.AuditConstants.sftpDeleteFailed");

	public static String getI18NMsg(String key) {
		return I18N.getMsg(key);
	}
}

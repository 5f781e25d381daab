// Stands in for the host application's AuditUtils: audit operation types (Ptrx_AuditConfiguration,
// their base-language names in Ptrx_LanguageMapping) and the audit settings. Every operation type
// is audited; notify, syslog and SNMP trap alerts are off.
package com.adventnet.passtrix;

import com.adventnet.passtrix.utils.I18NUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditUtils {

	private static Logger logger = Logger.getLogger(AuditUtils.class.getName());

	public static Collection<String> AMP_OPERATION_TYPES = new ArrayList<String>();

	public static List<String> OPERATION_TYPES_LIST = new ArrayList<String>();

	/**
	 * The id of the operation type; a type not configured yet is added.
	 */
	public static synchronized Long getAuditOperationTypeId(String operationType) {
		if (operationType == null) {
			return null;
		}
		Long confId = PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT CONF_ID FROM Ptrx_AuditConfiguration WHERE OPERATION_TYPE = ?", operationType));
		if (confId == null) {
			try {
				confId = PersistenceHandler.insert("INSERT INTO Ptrx_AuditConfiguration (OPERATION_TYPE) VALUES (?)", operationType);
				// the host ships each operation type with its name in the base language
				PersistenceHandler.execute("INSERT INTO Ptrx_LanguageMapping (BASELANGUAGE, LANGUAGEID, TRANSLATEDLANGUAGE) VALUES (?, ?, ?)",
						operationType, I18NUtil.getLanguageId(null), operationType);
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Cannot add the audit operation type " + operationType, e);
			}
		}
		return confId;
	}

	public static String getAuditOperationTypeFromId(Long confId) {
		return (String) PersistenceHandler.queryValue("SELECT OPERATION_TYPE FROM Ptrx_AuditConfiguration WHERE CONF_ID = ?", confId);
	}

	public static boolean getAuditStatus(String operationType, String category, boolean notify) {
		return !notify;
	}

	public static boolean getAuditStatus(String operationType, String category, String channel) {
		return false;
	}

	public static String getAuditNotify(String category) {
		return "false";
	}

	public static Long getSessionIdFromSSO(String ssoId) {
		if (ssoId == null) {
			return null;
		}
		return PersistenceHandler.toLong(PersistenceHandler.queryValue("SELECT SESSION_ID FROM AaaAccHttpSession WHERE SSO_ID = ?", ssoId));
	}

	public static void resourceAuditNotify(String resourceName, String accountName, String operatedBy, String timestamp, String ipAddress, String operationType, String reason) {
		logger.log(Level.FINE, "Audit notification is off; {0} not sent", operationType);
	}
}

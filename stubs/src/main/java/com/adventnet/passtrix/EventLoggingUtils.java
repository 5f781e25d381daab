// Stands in for the host application's EventLoggingUtils (syslog and SNMP trap forwarding of
// audits). Neither is configured.
package com.adventnet.passtrix;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLoggingUtils {

	private static Logger logger = Logger.getLogger(EventLoggingUtils.class.getName());

	public static boolean isSyslogConfigured() {
		return false;
	}

	public static boolean isSNMPTrapConfigured() {
		return false;
	}

	public static void sendSyslogMessage(String operationType, String operatedBy, String time, String ipAddress, String resourceName, String accountName, String reason, String na, String source) {
		logger.log(Level.FINE, "Syslog not configured; {0} not sent", operationType);
	}

	public static void sendSnmpTrap(String operationType, String operatedBy, String time, String ipAddress, String resourceName, String accountName, String reason, String na, String source) {
		logger.log(Level.FINE, "SNMP trap not configured; {0} not sent", operationType);
	}
}

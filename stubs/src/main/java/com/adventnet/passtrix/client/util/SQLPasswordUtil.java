// Stands in for the host application's SQL session agent (the remote SQL machine is not reached).
package com.adventnet.passtrix.client.util;

public class SQLPasswordUtil {

	public static boolean getSessionAlive(String auditId, String agentKey) {
		return false;
	}

	public static void terminateSQLSession(String auditId, String agentKey) {
	}
}

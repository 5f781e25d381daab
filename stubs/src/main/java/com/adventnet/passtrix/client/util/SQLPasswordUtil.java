// Stands in for the host application's SQL session agent: its sessions are those the session
// gateway (SessionGateway) opened for SQL (the remote SQL machine is not reached).
package com.adventnet.passtrix.client.util;

import com.toremote.gateway.client.SessionGateway;

import java.io.IOException;

public class SQLPasswordUtil {

	public static boolean getSessionAlive(String auditId, String agentKey) {
		return SessionGateway.liveSession("AUDITID", Long.valueOf(auditId)) != null;
	}

	public static void terminateSQLSession(String auditId, String agentKey) throws IOException {
		SessionGateway.end("AUDITID", Long.valueOf(auditId), "TERMINATED");
	}
}

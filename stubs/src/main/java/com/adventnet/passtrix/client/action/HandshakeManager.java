// Stands in for the host application's remote-session gateway handshake manager (the RDP/VNC gateway is not reached).
package com.adventnet.passtrix.client.action;

import com.adventnet.passtrix.discovery.DiscoveryUtils;

import java.util.logging.Logger;

public class HandshakeManager {

	private static Logger logger = Logger.getLogger(HandshakeManager.class.getName());

	public static HandshakeManager manager = new HandshakeManager();

	public HandshakeManager() {
	}

	/**
	 * No gateway session runs on this host, so there is none to terminate.
	 */
	public boolean terminateSession(String sessionId) {
		logger.fine("No gateway session " + sessionId + " to terminate");
		return false;
	}

	public static String getDomainName(Long resourceId) {
		return DiscoveryUtils.getDomainName(resourceId);
	}

	public static void pauseSession(String sessionId) {
		logger.fine("No gateway session " + sessionId + " to pause");
	}

	public static void resumeSession(String sessionId) {
		logger.fine("No gateway session " + sessionId + " to resume");
	}
}

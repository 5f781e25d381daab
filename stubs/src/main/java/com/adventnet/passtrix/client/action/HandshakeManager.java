// Stands in for the host application's handshake manager: its hold on the sessions of the
// remote-session gateway (the stand-in SessionGateway).
package com.adventnet.passtrix.client.action;

import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.toremote.gateway.client.SessionGateway;

import java.io.IOException;

public class HandshakeManager {

	public static HandshakeManager manager = new HandshakeManager();

	public HandshakeManager() {
	}

	/**
	 * Ends the live gateway session; false when it is not live.
	 */
	public boolean terminateSession(String sessionId) throws IOException {
		return SessionGateway.end("SESSIONID", sessionId, "TERMINATED");
	}

	public static String getDomainName(Long resourceId) {
		return DiscoveryUtils.getDomainName(resourceId);
	}

	public static void pauseSession(String sessionId) throws IOException {
		SessionGateway.hold(sessionId, true);
	}

	public static void resumeSession(String sessionId) throws IOException {
		SessionGateway.hold(sessionId, false);
	}
}

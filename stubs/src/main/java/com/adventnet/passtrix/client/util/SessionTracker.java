// Stands in for the host application's remote-session key generator.
package com.adventnet.passtrix.client.util;

import java.util.UUID;

public class SessionTracker {

	public static String generateUniqueRDPConnectKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String generateUniqueRDPPlayerKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}

// Stands in for the host application's remote-session key generator: it remembers each key it
// issues, so that the session gateway (SessionGateway) takes a key once, for the use it was issued for.
package com.adventnet.passtrix.client.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionTracker {

	public static final String CONNECT = "connect";

	public static final String PLAYER = "player";

	private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();

	public static String generateUniqueRDPConnectKey() {
		return issue(CONNECT);
	}

	public static String generateUniqueRDPPlayerKey() {
		return issue(PLAYER);
	}

	private static String issue(String use) {
		String key = UUID.randomUUID().toString().replace("-", "");
		issued.put(key, use);
		return key;
	}

	/**
	 * True when the key was issued for this use and not taken yet; it is taken now.
	 */
	public static boolean take(String key, String use) {
		return key != null && issued.remove(key, use);
	}
}

package com.calvodex.amp.restapi.utils;

import org.json.JSONObject;

/**
 * The HTTPS gateway's session API. The gateway's API is not reachable here, so no gateway session
 * is ever found.
 */
public class HttpsGatewayAPIUtils {

	/**
	 * The details of the gateway session; an empty object, as there is no session.
	 */
	public static JSONObject getGatewaySessionDetails(String host, String webUrl, String jSessionId) {
		return new JSONObject();
	}
}

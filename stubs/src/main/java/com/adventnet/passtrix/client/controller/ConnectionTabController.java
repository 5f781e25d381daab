// Stands in for the host application's connection tab controller (used only outside the remote-access-only edition).
package com.adventnet.passtrix.client.controller;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionTabController {

	/**
	 * The host's own connection list is not part of the remote-access-only edition, so it lists none.
	 */
	public static JSONObject getResourceListForViewName(HttpServletRequest request, String viewName) {
		JSONObject json = new JSONObject();
		json.put("IS_SUCCESS", true);
		json.put("RESOURCES", new JSONArray());
		return json;
	}
}

// Stands in for the host application's dashboard charts (the password distribution chart has no data).
package com.adventnet.passtrix.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardUtils {

	public static JSONObject getMainDashBoardJson(String filter, String chartType, Long userId, String chartName) {
		JSONObject chart = new JSONObject();
		chart.put("chartType", chartType);
		chart.put("chartName", chartName);
		chart.put("data", new JSONArray());
		return chart;
	}
}

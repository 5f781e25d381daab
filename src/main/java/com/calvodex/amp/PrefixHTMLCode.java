/*
 * Gathers into one JSON object the request's context path, HTML-encoded, the theme directory
 * chosen for the request and the product build number, each read once per call.
 */
package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The values the page head needs before the application loads.
 */
public class PrefixHTMLCode {

	public static JSONObject getPrefixHTMLModel(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		json.put("CONTEXT_PATH", PasstrixliteUtil.encodeHTML(request.getContextPath()));
		json.put("THEME_DIR", ThemesAPI.getThemeDirForRequest(request));
		json.put("BUILD_NUMBER", PersistenceHandler.getProductBuildNumber());
		return json;
	}
}

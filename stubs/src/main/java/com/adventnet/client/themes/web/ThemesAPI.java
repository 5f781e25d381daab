// Stands in for the host web client framework: the theme lookup.
package com.adventnet.client.themes.web;

import javax.servlet.http.HttpServletRequest;

public class ThemesAPI {

	public static String getThemeDirForRequest(HttpServletRequest request) {
		return request.getContextPath() + "/themes/passtrix";
	}
}

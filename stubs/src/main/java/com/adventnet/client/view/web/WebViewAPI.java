// Stands in for the host web client framework: request helpers of the view layer.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class WebViewAPI {

	public static boolean isAjaxRequest(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}
}

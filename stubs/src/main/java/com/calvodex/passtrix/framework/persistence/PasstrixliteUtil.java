// Stands in for the host framework's request and system-property helper.
package com.calvodex.passtrix.framework.persistence;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.client.util.ClientUtil;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public class PasstrixliteUtil {

	/**
	 * The login name of the signed-in user of the request.
	 */
	public static String getUserName(HttpServletRequest request) {
		Principal principal = request.getUserPrincipal();
		return principal == null ? null : principal.getName();
	}

	/**
	 * The login name of the signed-in user this thread serves.
	 */
	public static String getLoginName() {
		return AuthUtil.getUserCredential() == null ? null : AuthUtil.getUserCredential().getLoginName();
	}

	public static String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	public static String getSystemProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	/**
	 * As ClientUtil.encodeToHtml, and the single quote too.
	 */
	public static String encodeHTML(String value) {
		return value == null ? null : ClientUtil.encodeToHtml(value).replace("'", "&#39;");
	}
}

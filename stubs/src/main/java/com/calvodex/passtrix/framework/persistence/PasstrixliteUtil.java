// Stands in for the host framework's request and system-property helper.
package com.calvodex.passtrix.framework.persistence;

import com.adventnet.authentication.util.AuthUtil;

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

	public static String encodeHTML(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

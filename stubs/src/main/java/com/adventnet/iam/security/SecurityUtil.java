// Stands in for the host security framework's CSRF helper.
package com.adventnet.iam.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	public static final String CSRF_COOKIE_NAME = "csrfcookie";

	/**
	 * The value of the request's CSRF cookie, or null when it has none.
	 */
	public static String getCSRFCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (CSRF_COOKIE_NAME.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}

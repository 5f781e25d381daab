// Stands in for the host application's request filter: the SSO session id read from the request cookie.
package com.adventnet.passtrix.client;

public class PassTrixFilter {

	/**
	 * Set per request by the sign-in stand-in; null when the request carries no SSO session.
	 */
	public static ThreadLocal<String> sessionIDSSOFromCookie = new ThreadLocal<String>();
}

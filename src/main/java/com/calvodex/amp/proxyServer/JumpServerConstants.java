/*
 * Holds string constants naming the HTTP and HTTPS protocols.
 */
package com.calvodex.amp.proxyServer;

public class JumpServerConstants {

	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
}

// Stands in for the host application's server identity (a single server).
package com.adventnet.passtrix.server.util;

public class ServerUtil {

	public static long getServerId() {
		return 1L;
	}
}

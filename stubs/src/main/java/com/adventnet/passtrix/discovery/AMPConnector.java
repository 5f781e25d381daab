// Stands in for the host application's hook through which it calls into the module.
package com.adventnet.passtrix.discovery;

public class AMPConnector {

	/**
	 * Set by the module's service when it starts.
	 */
	public static AMPAccessInterface ampAccess;
}

// Stands in for the host application's build numbers and start-up key handling.
package com.adventnet.passtrix.utils;

public class StandAloneUtils {

	public static final String PMP_BUILD_NO = "1000";

	public static final String AMP_BUILD_NO = "1000";

	/**
	 * The data needs no master key on this host.
	 */
	public static void openMasterSymmetricKey() {
	}
}

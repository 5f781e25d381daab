// Stands in for the host application's installation details.
package com.adventnet.passtrix.utils;

public class PMPApplicationResourcesUtil {

	public static String getPMPBitness() {
		return System.getProperty("os.arch", "").contains("64") ? "64" : "32";
	}
}

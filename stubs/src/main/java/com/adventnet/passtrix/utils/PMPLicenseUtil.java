// Stands in for the host application's licence category: the remote-access product, not an MSP edition.
package com.adventnet.passtrix.utils;

public class PMPLicenseUtil {

	public static String getProductCategory() {
		return "RAM";
	}

	public static boolean isMSPEdition() {
		return false;
	}
}

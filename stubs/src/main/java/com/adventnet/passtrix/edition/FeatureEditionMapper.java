// Stands in for the host application's edition mapper: the free edition of the remote-access product.
package com.adventnet.passtrix.edition;

import com.adventnet.tools.prevalent.Wield;

public class FeatureEditionMapper {

	public static boolean isRAMOnly() {
		return true;
	}

	/**
	 * The free licence runs the remote-access module.
	 */
	public static boolean isRAMLicensed() {
		return "F".equals(Wield.getInstance().getUserType());
	}

	public static boolean isSSLLicensed() {
		return false;
	}

	public static boolean isSSHLicensed() {
		return false;
	}

	public static boolean isStandardEdition() {
		return true;
	}

	public static boolean isStandardNGEdition() {
		return false;
	}
}

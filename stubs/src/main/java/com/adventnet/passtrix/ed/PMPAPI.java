// Stands in for the host application's encryption/decryption API.
package com.adventnet.passtrix.ed;

public class PMPAPI {

	public static boolean isCustomEDClassInUse() {
		return false;
	}
}

// Stands in for the host application's TwoFactorAuthUtils. Two-factor sign-in is not configured.
package com.adventnet.passtrix;

public class TwoFactorAuthUtils {

	public static boolean isTwoFactorEnabledForUser(Long userId) {
		return false;
	}

	public static boolean isTwoFactorEnabled(String type) {
		return false;
	}
}

// Stands in for the host application's two-factor (TOTP) secret key of a user.
package com.adventnet.passtrix.twofactor;

public class SecretKey {

	private final Long userId;

	private SecretKey(Long userId) {
		this.userId = userId;
	}

	/**
	 * No TOTP key is enrolled on this host, so every user gets a key whose TOTP status is off.
	 */
	public static SecretKey getUserSecretKey(Long userId) {
		return new SecretKey(userId);
	}

	public boolean isTotpStatus() {
		return false;
	}
}

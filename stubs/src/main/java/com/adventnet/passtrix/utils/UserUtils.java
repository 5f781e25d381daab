// Stands in for the host application's user details: every user is a local (not imported) user.
package com.adventnet.passtrix.utils;

public class UserUtils {

	public static final Long LOCAL_USER = 1L;

	public static boolean isImportedUser(Long userId) {
		return false;
	}

	public static Long getUserType(Long userId) {
		return LOCAL_USER;
	}
}

// Stands in for the host application's role helper.
package com.adventnet.passtrix.role.util;

public class RoleUtil {

	public static final String ADMINISTRATOR = "Administrator";

	public static boolean isAdminRole(String roleName) {
		return ADMINISTRATOR.equals(roleName);
	}
}

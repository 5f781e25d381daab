// Stands in for the host framework's string helper.
package com.adventnet.passtrix.fw.string;

public class StringUtil {

	/**
	 * Null, empty and "null" are not valid.
	 */
	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
	}
}

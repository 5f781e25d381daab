// Stands in for the host application's audit feed: the icon and theme of each operation type.
package com.adventnet.passtrix.utils;

import java.util.HashMap;
import java.util.Map;

public class AuditsFeedUtils {

	private static final String[] DEFAULT_ICON_THEME = new String[] { "audit", "default" };

	/**
	 * Upper-cased operation type to {icon, theme}; every operation type has the plain icon and theme.
	 */
	public static Map feedIconThemeMap = new HashMap<String, String[]>() {
		@Override
		public String[] get(Object key) {
			String[] value = super.get(key);
			return value == null ? DEFAULT_ICON_THEME : value;
		}
	};
}

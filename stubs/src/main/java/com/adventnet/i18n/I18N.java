// Stands in for the host framework's message lookup (I18N). There is no message bundle: a
// message is its key, followed by its arguments.
package com.adventnet.i18n;

public class I18N {

	public static String getMsg(String key) {
		return key;
	}

	public static String getMsg(String key, Object... args) {
		StringBuilder message = new StringBuilder(String.valueOf(key));
		if (args != null) {
			for (Object arg : args) {
				message.append(' ').append(arg);
			}
		}
		return message.toString();
	}

	public static String generateI18NScript() {
		return "var I18N = { getMsg : function(key) { return key; } };";
	}
}

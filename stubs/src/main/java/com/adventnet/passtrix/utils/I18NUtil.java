// Stands in for the host application's I18NUtil. There is no message bundle: a message is its
// key, followed by its arguments.
package com.adventnet.passtrix.utils;

import com.adventnet.i18n.I18N;

import java.util.ResourceBundle;

public class I18NUtil {

	public static Boolean isLanguageAllowed = false;

	public static String getMsg(String key) {
		return I18N.getMsg(key);
	}

	public static String getMsg(String key, String[] args) {
		return I18N.getMsg(key, (Object[]) args);
	}

	public static String getMsg(ResourceBundle bundle, String key, String[] args) {
		return I18N.getMsg(key, (Object[]) args);
	}

	public static ResourceBundle getDefaultResourceBundle() {
		return null;
	}

	public static String getLanguageId(String userName) {
		return "en_US";
	}

	public static String getUserLanguageCode(Long userId) {
		return "en";
	}
}

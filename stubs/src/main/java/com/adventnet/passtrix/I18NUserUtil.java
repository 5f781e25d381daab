// Stands in for the host application's I18NUserUtil (messages in the signed-in user's language).
package com.adventnet.passtrix;

import com.adventnet.i18n.I18N;

public class I18NUserUtil {

	public static String getMsg(String key) {
		return I18N.getMsg(key);
	}
}

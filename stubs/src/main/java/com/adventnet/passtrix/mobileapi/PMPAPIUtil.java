// Stands in for the host application's REST/mobile API settings (neither is enabled).
package com.adventnet.passtrix.mobileapi;

import com.adventnet.passtrix.utils.I18NUtil;

import java.util.HashMap;

public class PMPAPIUtil {

	private static final PMPAPIUtil INSTANCE = new PMPAPIUtil();

	private PMPAPIUtil() {
	}

	public static PMPAPIUtil getInstance() {
		return INSTANCE;
	}

	public static HashMap getRestAPIDetailsForUser(Long userId) {
		HashMap details = new HashMap();
		details.put("ISRESTAPIENABLED", false);
		return details;
	}

	public static boolean isMobileAccessAllowed(Long userId) {
		return false;
	}

	public static String getClientType(Integer clientType) {
		return I18NUtil.getMsg("java.PMPAPIUtil.client_type_" + clientType);
	}
}

// Stands in for the host application's help-desk integration (outside this edition, never configured).
package com.adventnet.passtrix.utils;

import java.util.HashMap;

public class HelpDeskUtil {

	public enum HelpDeskEntities {
		HELPDESK_NOT_CONFIGURED((byte) 0),
		HELPDESK_NOT_REQUIRED((byte) 1),
		HELPDESK_REQUIRED_VALIDATION_MANDATORY((byte) 2);

		public byte validationLevel;

		HelpDeskEntities(byte validationLevel) {
			this.validationLevel = validationLevel;
		}
	}

	/**
	 * No help desk answers, so no request is valid.
	 */
	public static HashMap checkViewHelpDesk(String requestId, Long passwordId, Long userId, String operation) {
		HashMap result = new HashMap();
		result.put("RESULT", Boolean.FALSE);
		result.put("HDACCESS", Boolean.FALSE);
		result.put("AUDITREASON", I18NUtil.getMsg("java.HelpDeskUtil.not_configured"));
		return result;
	}

	public static boolean isHelpDeskRetrieve(Long userId) {
		return false;
	}

	public static boolean isHelpDeskIntegrateConfigured() {
		return false;
	}

	public static boolean isHelpDeskAccessControlConfigured(Long accessControlId) {
		return false;
	}
}

// Stands in for the host application's session-recording helper (no recording agent is reached).
package com.adventnet.passtrix.client.util;

public class RecordingAutoLogonUtil {

	/**
	 * No recorded play is kept on this host, so nothing is deleted.
	 */
	public static boolean deleteRecordedPlay(String auditId, boolean approve) {
		return false;
	}
}

package com.calvodex.amp.websessionrecording.externalstorage;

/**
 * External storage applications for web session recordings. No external storage application is
 * reachable here, so none is ever enabled and recordings stay in the recordings folder.
 */
public class WebRecordingIntegrationUtils {

	/**
	 * The name of the enabled storage application; null, as none is enabled.
	 */
	public static String getEnabledAppName() {
		return null;
	}
}

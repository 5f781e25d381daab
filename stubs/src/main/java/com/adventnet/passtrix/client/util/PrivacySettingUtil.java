// Stands in for the host application's privacy settings.
package com.adventnet.passtrix.client.util;

public class PrivacySettingUtil {

	public static boolean isEncryptExportEnabled() {
		return false;
	}
}

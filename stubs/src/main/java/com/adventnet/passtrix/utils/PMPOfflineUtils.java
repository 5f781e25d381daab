// Stands in for the host application's offline export settings (no offline export).
package com.adventnet.passtrix.utils;

public class PMPOfflineUtils {

	public static boolean isOfflineFileExported(Long userId) {
		return false;
	}

	public static String getOfflineFileStatus(Long userId, boolean isDetailed) {
		return "";
	}

	public static boolean isExportToXLSEnabled(Long userId) {
		return false;
	}

	public static boolean isXLSReasonEnabled(Long userId) {
		return false;
	}
}

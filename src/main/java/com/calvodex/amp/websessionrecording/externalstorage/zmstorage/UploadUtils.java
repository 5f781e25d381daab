package com.calvodex.amp.websessionrecording.externalstorage.zmstorage;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uploads of recordings to the external storage application. No external storage application is
 * reachable here and none is enabled (WebRecordingIntegrationUtils.getEnabledAppName), so nothing
 * is uploaded and the recording stays where it is.
 */
public class UploadUtils {
	private static Logger logger = Logger.getLogger(UploadUtils.class.getName());

	public static void uploadAutoLogonFile(File file, long auditId) {
		logger.log(Level.FINE, "No external storage is enabled; recording {0} of audit {1} is not uploaded", new Object[] { file, auditId });
	}
}

// Stands in for the host application's session-recording helper. A recorded session is its
// Ptrx_RecordedSessionInfo row (written by the session gateway) and its file in the recordings
// folder, named as PMPUtils.constructFileNameWithDetails names it.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecordingAutoLogonUtil {

	private static Logger logger = Logger.getLogger(RecordingAutoLogonUtil.class.getName());

	/**
	 * Deletes the recorded file of the session; false when the session or its file is not there.
	 * The session's row stays, as its audit does.
	 */
	public static boolean deleteRecordedPlay(String auditId, boolean approve) {
		try {
			DataObject recording = PersistenceHandler.getObjects("Ptrx_RecordedSessionInfo", "AUDITID", Long.valueOf(auditId));
			if (!recording.containsTable("Ptrx_RecordedSessionInfo")) {
				return false;
			}
			String type = (String) recording.getFirstValue("Ptrx_RecordedSessionInfo", "TYPE");
			return new File(PMPUtils.constructFileNameWithDetails(type.toUpperCase(), auditId, true, false)).delete();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not delete the recording of session " + auditId, e);
			return false;
		}
	}
}

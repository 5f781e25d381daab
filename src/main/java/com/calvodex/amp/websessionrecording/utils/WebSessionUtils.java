package com.calvodex.amp.websessionrecording.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.websessionrecording.externalstorage.WebRecordingIntegrationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Web session recordings: the files in the recordings folder and their rows, kept through
 * WebSessionDbUtils. A recording is written to a temporary file while it is alive and moved into
 * the recordings folder when it is closed.
 */
public class WebSessionUtils {
	private static Logger logger = Logger.getLogger(WebSessionUtils.class.getName());

	private static final String PENDING = "Pending";

	/**
	 * Closed recordings older than this many days are purged.
	 */
	private static final int RETENTION_DAYS = Integer.getInteger("amp.recordings.retention.days", 30);

	/**
	 * Org "1", a null org, or MSP being off all use the shared table. Any other org gets a
	 * suffixed table, as the SFTP session tables do.
	 */
	public static String getWebsiteRecordedSessionTableName() {
		String tableName = "AMP_WebsiteRecordedSessionInfo";
		if (MSPUtil.isMSPEnabled) {
			String orgId = MSPUtil.getOrgIdFromThreadLocal();
			if (orgId != null && !"1".equals(orgId)) {
				tableName = "AMP_OrgWebsiteRecordedSessionInfo_" + orgId;
			}
		}
		return tableName;
	}

	/**
	 * The recordings folder: the system property amp.recordings.dir, else "recordings" under the
	 * data folder.
	 */
	private static File getRecordingsFolder() {
		return new File(System.getProperty("amp.recordings.dir",
				new File(System.getProperty("amp.data.dir", "data"), "recordings").getPath()));
	}

	/**
	 * Origin 2 is a recording made through the HTTPS gateway; every other code is the browser
	 * extension's.
	 */
	public static String convertOrigin(int origin) {
		return origin == 2 ? "HTTPS Gateway" : "Browser Extension";
	}

	/**
	 * The host part of a URL; a URL without a scheme is read as http. Anything that does not parse
	 * comes back unchanged.
	 */
	public static String getDomain(String url) {
		if (!StringUtil.isValid(url)) {
			return url;
		}
		try {
			String host = new URL(url.contains("://") ? url : "http://" + url).getHost();
			return StringUtil.isValid(host) ? host : url;
		} catch (Exception e) {
			return url;
		}
	}

	public static Boolean isSessionRecordingEnableGlobally(Boolean isGateway) {
		return PMPUtils.isSettingEnabled(Boolean.TRUE.equals(isGateway) ? "HTTPS_GATEWAY_RECORDING" : "WEB_SESSION_RECORDING");
	}

	/**
	 * True when a resource whose URL has the URL's domain has web session recording on.
	 */
	public static boolean isUrlConfigured(String url) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEURL"), getDomain(url), QueryConstants.DOMAIN_MATCH);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_Resource", criteria);
			Iterator<Row> rows = dataObj.getRows("Ptrx_Resource");
			while (rows.hasNext()) {
				Boolean isRecorded = rows.next().getBoolean("WEB_SESSION_RECORDING");
				if (isRecorded == null) {
					return false;
				}
				if (isRecorded) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking whether the url is configured", e);
		}
		return false;
	}

	public static JSONObject getWebSessionRecordingViewPermissions(Long userId) throws Exception {
		JSONObject permissions = new JSONObject();
		permissions.put("HAS_ROLE_VIEW_RECORDINGS", PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionRecording").roleName));
		permissions.put("HAS_ROLE_CONFIGURE_RECORDING", PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionRecording_Configure_Global").roleName));
		permissions.put("IS_WEB_SESSION_RECORDING_ENABLED", isSessionRecordingEnableGlobally(false));
		permissions.put("IS_GATEWAY_RECORDING_ENABLED", isSessionRecordingEnableGlobally(true));
		permissions.put("PENDING_DELETE_REQUESTS", WebSessionDbUtils.getNoOfPendingRequestForDeleteWebsiteSessionPlay(userId));
		return permissions;
	}

	/**
	 * Stores a part of a recording. Without "recordingId" in the params a new recording starts
	 * (audited by addRecordingAudit) in a temporary file; with it, the part is appended to that
	 * recording, which must be alive and belong to sessionId. "isLastChunk" true closes the
	 * recording and moves its file into the recordings folder.
	 */
	public static JSONObject storeRecordedSession(JSONObject requestParams, InputStream uploadedInputStream, String sessionId) throws Exception {
		JSONObject response = new JSONObject();
		String recordingId = requestParams.optString("recordingId", null);
		File recordingFile;
		if (!StringUtil.isValid(recordingId)) {
			File tempFolder = new File(getRecordingsFolder(), "temp");
			tempFolder.mkdirs();
			recordingFile = File.createTempFile("websession_", ".rec", tempFolder);
			if (!requestParams.has("loggedInSessionId") && StringUtil.isValid(sessionId)) {
				requestParams.put("loggedInSessionId", sessionId);
			}
			recordingId = String.valueOf(WebSessionDbUtils.addRecordingAudit(requestParams, recordingFile.getPath()));
		} else {
			Row recordingRow = getRecordingRow(Long.valueOf(recordingId));
			if (recordingRow == null || Boolean.TRUE.equals(recordingRow.getBoolean("ISMOVED"))
					|| !(StringUtil.isValid(sessionId) ? sessionId : requestParams.optString("loggedInSessionId")).equals(recordingRow.getString("SESSIONID"))) {
				response.put("IS_SUCCESS", false);
				return response;
			}
			recordingFile = new File(recordingRow.getString("LOCATION"));
		}
		if (uploadedInputStream != null) {
			try (OutputStream out = new FileOutputStream(recordingFile, true)) {
				uploadedInputStream.transferTo(out);
			}
		}
		WebSessionDbUtils.updateLastAccessedTime(recordingId);
		if (requestParams.optBoolean("isLastChunk")) {
			closeRecording(getRecordingRow(Long.valueOf(recordingId)));
		}
		response.put("IS_SUCCESS", true);
		response.put("RECORDING_ID", Long.valueOf(recordingId));
		return response;
	}

	/**
	 * Closes the recordings of a web session that are still alive.
	 */
	public static void moveAllUnclosedSessions(String sessionId) {
		try {
			String websiteRecordingTable = getWebsiteRecordedSessionTableName();
			Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "SESSIONID"), sessionId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(websiteRecordingTable, "ISMOVED"), false, QueryConstants.EQUAL));
			closeRecordings(PersistenceHandler.getObjects(websiteRecordingTable, criteria));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while closing the recordings of session " + sessionId, e);
		}
	}

	/**
	 * Closes every recording whose file was not moved yet, as after a restart.
	 */
	public static void moveUnmovedFiles() {
		try {
			String websiteRecordingTable = getWebsiteRecordedSessionTableName();
			closeRecordings(PersistenceHandler.getObjects(websiteRecordingTable, "ISMOVED", false));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while moving unmoved web session recordings", e);
		}
	}

	private static void closeRecordings(DataObject recordingsDO) {
		Iterator<Row> rows = recordingsDO.getRows(getWebsiteRecordedSessionTableName());
		while (rows.hasNext()) {
			Row recordingRow = rows.next();
			try {
				closeRecording(recordingRow);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while closing recording " + recordingRow.get("RECORDING_ID"), e);
			}
		}
	}

	/**
	 * Moves the temporary file into the recordings folder and marks the recording closed. A
	 * recording without a file only ends, with no duration; an ended one has a DURATION.
	 */
	private static void closeRecording(Row recordingRow) throws Exception {
		Object recordingId = recordingRow.get("RECORDING_ID");
		String location = recordingRow.getString("LOCATION");
		File recordingFile = location == null ? null : new File(location);
		if (recordingFile != null && recordingFile.isFile()) {
			File recordingsFolder = getRecordingsFolder();
			recordingsFolder.mkdirs();
			File destinationFile = new File(recordingsFolder, "websession_" + recordingId + ".rec");
			Files.move(recordingFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Timestamp startTime = recordingRow.getTimestamp("START_TIME");
			Timestamp lastModifiedTime = recordingRow.getTimestamp("LAST_MODIFIED_TIME");
			long minutes = startTime == null || lastModifiedTime == null ? 0
					: TimeUnit.MILLISECONDS.toMinutes(lastModifiedTime.getTime() - startTime.getTime());
			boolean isExternalStorageConfigured = StringUtil.isValid(WebRecordingIntegrationUtils.getEnabledAppName());
			WebSessionDbUtils.updateFileMoveStatus(destinationFile, recordingId, true, false, destinationFile.length(),
					isExternalStorageConfigured, false, String.valueOf(minutes), false);
		} else if (recordingRow.get("DURATION") == null) {
			WebSessionDbUtils.updateTempDuration(recordingRow.getLong("RECORDING_ID"));
		}
	}

	private static Row getRecordingRow(long recordingId) throws Exception {
		String websiteRecordingTable = getWebsiteRecordedSessionTableName();
		DataObject recordingDO = PersistenceHandler.getObjects(websiteRecordingTable, "RECORDING_ID", recordingId);
		return recordingDO.getFirstRow(websiteRecordingTable);
	}

	/**
	 * Marks the recording's deletion as pending, requested by the user of the request.
	 */
	public static boolean raiseDeleteSessionPlayBackRequest(long recordingId, HttpServletRequest request) {
		try {
			Long userId = PersistenceHandler.getUserId(request);
			if (userId == null || getRecordingRow(recordingId) == null) {
				return false;
			}
			WebSessionDbUtils.setApprovalStatus(recordingId, userId);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while raising the delete request of recording " + recordingId, e);
			return false;
		}
	}

	/**
	 * Decides a pending delete request raised by another user: approval deletes the file and the
	 * row and audits it; rejection clears the request.
	 */
	public static boolean handleApproveRejectStatusOfDelete(long recordingId, boolean isApprove, HttpServletRequest request) {
		try {
			Long userId = PersistenceHandler.getUserId(request);
			String websiteRecordingTable = getWebsiteRecordedSessionTableName();
			DataObject recordingDO = PersistenceHandler.getObjects(websiteRecordingTable, "RECORDING_ID", recordingId);
			Row recordingRow = recordingDO.getFirstRow(websiteRecordingTable);
			if (recordingRow == null || userId == null || !PENDING.equals(recordingRow.getString("PLAYSTATUS"))
					|| userId.equals(recordingRow.getLong("DELETEPLAYREQUESTUSERID"))) {
				return false;
			}
			if (isApprove) {
				deleteRecording(recordingRow);
				PersistenceHandler.resourceAudit(recordingRow.getString("RESOURCE_NAME"), recordingRow.getString("ACCOUNTNAME"),
						PersistenceHandler.getUserName(userId), request.getRemoteAddr(), AMPAuditConstants.websiteRecordingDeleted,
						PersistenceHandler.getUserName(recordingRow.getLong("DELETEPLAYREQUESTUSERID")));
			} else {
				recordingRow.set("PLAYSTATUS", null);
				recordingRow.set("DELETEPLAYREQUESTUSERID", null);
				recordingDO.updateRow(recordingRow);
				PersistenceHandler.update(recordingDO);
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling the delete request of recording " + recordingId, e);
			return false;
		}
	}

	private static void deleteRecording(Row recordingRow) throws Exception {
		String location = recordingRow.getString("LOCATION");
		if (location != null) {
			Files.deleteIfExists(new File(location).toPath());
		}
		String websiteRecordingTable = getWebsiteRecordedSessionTableName();
		PersistenceHandler.delete(new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingRow.get("RECORDING_ID"), QueryConstants.EQUAL));
	}

	/**
	 * Deletes, in every organisation, the closed recordings that started before the retention
	 * period, with their files.
	 */
	public static void purgeWebRecordedSessionAuditForAllOrgs() {
		try {
			OrganizationUtil.doThisForAllOrg(org -> {
				String websiteRecordingTable = getWebsiteRecordedSessionTableName();
				Timestamp purgeBefore = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS));
				Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "START_TIME"), purgeBefore, QueryConstants.LESS_THAN)
						.and(new Criteria(Column.getColumn(websiteRecordingTable, "IS_ALIVE"), false, QueryConstants.EQUAL));
				Iterator<Row> rows = PersistenceHandler.getObjects(websiteRecordingTable, criteria).getRows(websiteRecordingTable);
				while (rows.hasNext()) {
					deleteRecording(rows.next());
				}
				return null;
			});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while purging web session recordings", e);
		}
	}

	/**
	 * Copies the files of the closed recordings from oldLocation to newLocation. A copy to the
	 * secondary location marks them backed up; a changed primary location becomes their location.
	 */
	public static void copyWebSessionsFromPrimToSec(String newLocation, String oldLocation, boolean isSecondary, boolean isLocationChange) {
		try {
			String websiteRecordingTable = getWebsiteRecordedSessionTableName();
			File newFolder = new File(newLocation);
			newFolder.mkdirs();
			Iterator<Row> rows = PersistenceHandler.getObjects(websiteRecordingTable, "ISMOVED", true).getRows(websiteRecordingTable);
			while (rows.hasNext()) {
				Row recordingRow = rows.next();
				File recordingFile = new File(recordingRow.getString("LOCATION"));
				File sourceFile = new File(oldLocation, recordingFile.getName());
				if (!sourceFile.isFile()) {
					continue;
				}
				File destinationFile = new File(newFolder, sourceFile.getName());
				Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (isSecondary || isLocationChange) {
					WebSessionDbUtils.updateFileMoveStatus(isSecondary ? recordingFile : destinationFile, recordingRow.get("RECORDING_ID"), true,
							isSecondary || Boolean.TRUE.equals(recordingRow.getBoolean("BACKUP_STATUS")), recordingRow.getLong("LENGTH"),
							Boolean.TRUE.equals(recordingRow.getBoolean("EXTERNAL_STORAGE_STATUS")),
							Boolean.TRUE.equals(recordingRow.getBoolean("IS_UPLOADED_EXTERNAL_STORAGE")), recordingRow.getString("DURATION"), false);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while copying web session recordings to " + newLocation, e);
		}
	}
}

/*
 * Builds select queries over the website recorded session table, whose name is resolved at runtime
 * through WebSessionUtils, and reads or writes recording rows and resource and account flags
 * through PersistenceHandler. A recording row is created by addRecordingAudit with a placeholder
 * FILENAME, and the RECORDING_ID it returns keys the later calls. updateLastAccessedTime refreshes
 * that row, updateFileMoveStatus or updateTempDuration close it, and updateUploadStatus flips its
 * upload flag. The flag readers catch every exception, log it and return their defaults, while the
 * recording writers pass exceptions to the caller. setApprovalStatus marks a row Pending, and
 * getDeleteViewQuery and the pending counter then show that row to other users.
 */
package com.calvodex.amp.websessionrecording.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.PersistenceUtil;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIPasswordUtil;
import com.adventnet.passtrix.utils.CalendarFilterUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless static helpers; the logger is the only field, and every method can be called without
 * setup.
 */
public class WebSessionDbUtils {
	private static Logger logger = Logger.getLogger(WebSessionDbUtils.class.getName());

	/**
	 * Projects recording columns under the alias names the session list reads, with no join and no
	 * criteria, so every row in the table matches. ISALIVE is returned as a column, not used as a
	 * filter.
	 */
	public static SelectQuery getActiveSessionQuery() {

		// The table name comes from a call, not a constant, so each query and update in this class
		// targets whatever table that call returns.
		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		SelectQuery query = new SelectQueryImpl(new Table(websiteRecordingTable));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RECORDING_ID", "AUDITID"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCE_NAME", "RESOURCENAME"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "ACCOUNTNAME", "LOGINNAME"));
		// ACCOUNTNAME is projected a second time, so the same value is available under both
		// LOGINNAME and LUSER.
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "ACCOUNTNAME", "LUSER"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "LAST_MODIFIED_TIME", "LASTACCESSEDTIME"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "IPADDRESS", "IPADDRESS"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "OPERATIONTYPE", "OPERATIONTYPE"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "REASON", "REASON"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "USERNAME", "OPERATEDBY"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCEID", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "ACCOUNTID", "ACCOUNTID"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "LENGTH", "LENGTH"));
		// The ORIGIN column is exposed under the alias TYPE, and RESOURCE_URL below is exposed as
		// DNSNAME.
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "ORIGIN", "TYPE"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "FILENAME", "FILENAME"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "NUMERICID", "NUMERICID"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "SESSIONID", "SESSIONID"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "HELPDESKREQUESTID", "HELPDESKREQUESTID"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "IS_ALIVE", "ISALIVE"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCE_URL", "DNSNAME"));

		return query;
	}

	public static SelectQuery getAuditViewQuery() {
		// Delegates with both dates null. Whether any date filter results depends on
		// CalendarFilterUtil.buildDateRangeCriteria; when it returns null, no criteria is added.
		return getAuditViewQuery(null, null);
	}

	/**
	 * The recording columns are aliased in table-qualified form, while the external storage
	 * columns keep their bare names, so result rows are read by those exact keys.
	 */
	public static SelectQuery getAuditViewQuery(String calendarStartDate, String calendarEndDate) {
		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		SelectQuery query = new SelectQueryImpl(new Table(websiteRecordingTable));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "RECORDING_ID", "AMP_WebsiteRecordedSessionInfo.RECORDING_ID"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "USERNAME", "AMP_WebsiteRecordedSessionInfo.USERNAME"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "ACCOUNTNAME", "AMP_WebsiteRecordedSessionInfo.ACCOUNTNAME"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCE_URL",
				"AMP_WebsiteRecordedSessionInfo.RESOURCE_URL"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "ISMOVED", "AMP_WebsiteRecordedSessionInfo.ISMOVED"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "START_TIME", "AMP_WebsiteRecordedSessionInfo.START_TIME"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "ORIGIN", "AMP_WebsiteRecordedSessionInfo.ORIGIN"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCE_NAME",
				"AMP_WebsiteRecordedSessionInfo.RESOURCE_NAME"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "IPADDRESS", "AMP_WebsiteRecordedSessionInfo.IPADDRESS"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "LENGTH", "AMP_WebsiteRecordedSessionInfo.LENGTH"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "DURATION", "AMP_WebsiteRecordedSessionInfo.DURATION"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "IS_ALIVE", "AMP_WebsiteRecordedSessionInfo.IS_ALIVE"));

		// These columns come from the left-joined storage table, so a recording with no matching
		// storage row still appears, with these three values empty.
		query.addSelectColumn(Column.getColumn("AMP_WebsiteRecordedSessionExternalStorageInfo", "RECORDING_ID",
				"RECORDING_ID"));
		query.addSelectColumn(Column.getColumn("AMP_WebsiteRecordedSessionExternalStorageInfo", "FILE_KEY", "FILE_KEY"));
		query.addSelectColumn(Column.getColumn("AMP_WebsiteRecordedSessionExternalStorageInfo", "ORG_ID", "ORG_ID"));
		// The join matches rows on RECORDING_ID in both tables, and LEFT_JOIN keeps every
		// recording row whether or not a storage row exists.
		Join join = new Join(websiteRecordingTable, "AMP_WebsiteRecordedSessionExternalStorageInfo",
				new String[] { "RECORDING_ID" }, new String[] { "RECORDING_ID" }, Join.LEFT_JOIN);

		// The organisation id is read from the current thread, so this query must be built on the
		// thread that carries the request's organisation.
		Criteria orgIdCriteria = new Criteria(
				Column.getColumn("AMP_WebsiteRecordedSessionExternalStorageInfo", "ORG_ID"),
				MSPUtil.getOrgIdFromThreadLocal(), QueryConstants.EQUAL);
		// Because the criteria belongs to the join, it limits which storage rows are attached, not
		// which recordings are returned.
		join.setCriteria(orgIdCriteria);

		query.addJoin(join);
		Criteria dateRangeCriteria = CalendarFilterUtil.buildDateRangeCriteria(websiteRecordingTable, "START_TIME",
				calendarStartDate, calendarEndDate);

		// When a date range applies, it is and-ed onto any criteria already on the query;
		// otherwise it becomes the whole criteria.
		if (dateRangeCriteria != null) {
			Criteria existing = query.getCriteria();

			query.setCriteria(existing != null ? existing.and(dateRangeCriteria) : dateRangeCriteria);
		}

		return query;
	}

	/**
	 * Lists recordings with a pending play or delete request raised by someone other than userId,
	 * so a requester never sees their own request in this view.
	 */
	public static SelectQuery getDeleteViewQuery(Long userId) {

		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		SelectQuery query = new SelectQueryImpl(new Table(websiteRecordingTable));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "RECORDING_ID", "AMP_WebsiteRecordedSessionInfo.RECORDING_ID"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "USERNAME", "AMP_WebsiteRecordedSessionInfo.USERNAME"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "ACCOUNTNAME", "AMP_WebsiteRecordedSessionInfo.ACCOUNTNAME"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCE_URL",
				"AMP_WebsiteRecordedSessionInfo.RESOURCE_URL"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "START_TIME", "AMP_WebsiteRecordedSessionInfo.START_TIME"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "ORIGIN", "AMP_WebsiteRecordedSessionInfo.ORIGIN"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "RESOURCE_NAME",
				"AMP_WebsiteRecordedSessionInfo.RESOURCE_NAME"));
		query.addSelectColumn(Column.getColumn(websiteRecordingTable, "DELETEPLAYREQUESTUSERID",
				"AMP_WebsiteRecordedSessionInfo.DELETEPLAYREQUESTUSERID"));
		query.addSelectColumn(
				Column.getColumn(websiteRecordingTable, "PLAYSTATUS", "AMP_WebsiteRecordedSessionInfo.PLAYSTATUS"));

		// NOT_EQUAL on DELETEPLAYREQUESTUSERID leaves out the rows whose request came from userId.
		Criteria webSessionCriteria = new Criteria(Column.getColumn(websiteRecordingTable, "DELETEPLAYREQUESTUSERID"),
				userId, QueryConstants.NOT_EQUAL);
		// The extra false argument appears only here.
		// getNoOfPendingRequestForDeleteWebsiteSessionPlay builds the same Pending filter without
		// it.
		webSessionCriteria = webSessionCriteria
				.and(new Criteria(Column.getColumn(websiteRecordingTable, "PLAYSTATUS"), "Pending", QueryConstants.EQUAL,
						false));
		query.setCriteria(webSessionCriteria);
		return query;
	}

	/**
	 * Returns the resource's WEB_SESSION_RECORDING flag. It returns false when no Ptrx_Resource
	 * row exists for the id or when the lookup throws.
	 */
	public static boolean isSessionRecordingEnabledAtResourceLevel(long resourceId) {

		boolean isSessionRecordingEnabled = false;
		try {

			// The fetch is by primary column, so getRow below takes the single resource row when
			// the table is present.
			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			if (dataObject.containsTable("Ptrx_Resource")) {
				Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
				isSessionRecordingEnabled = (boolean) dataObjectRow.getBoolean("WEB_SESSION_RECORDING");
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception in isSessionRecordingEnabledAtResourceLevel", exception);
		}
		return isSessionRecordingEnabled;

	}

	/**
	 * Same lookup as isSessionRecordingEnabledAtResourceLevel, but it reads
	 * GATEWAY_SESSION_RECORDING.
	 */
	public static boolean isGatewaySessionRecordingEnabledAtResourceLevel(long resourceId) {

		boolean isSessionRecordingEnabled = false;
		try {

			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			if (dataObject.containsTable("Ptrx_Resource")) {
				Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
				isSessionRecordingEnabled = (boolean) dataObjectRow.getBoolean("GATEWAY_SESSION_RECORDING");
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception in isGatewaySessionRecordingEnabledAtResourceLevel", exception);
		}
		return isSessionRecordingEnabled;

	}

	/**
	 * Function is used to get both Manual and Gateway Session Recording Settings.
	 * 
	 * @param resourceId
	 * @return recordingSettings
	 */
	public static HashMap getRecordingSettingsAtResourceLevel(long resourceId) {

		// The map stays empty when no resource row exists or the lookup fails, so a get on either
		// key then returns null, not false.
		HashMap<String, Boolean> recordingSettings = new HashMap<String, Boolean>();
		try {

			// One fetch serves both flags, so the web and gateway values come from the same row.
			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			if (dataObject.containsTable("Ptrx_Resource")) {
				Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
				recordingSettings.put("WEB_SESSION_RECORDING", (boolean) dataObjectRow.getBoolean("WEB_SESSION_RECORDING"));
				recordingSettings.put("GATEWAY_SESSION_RECORDING", (boolean) dataObjectRow.getBoolean("GATEWAY_SESSION_RECORDING"));
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception in getRecordingSettingsAtResourceLevel", exception);
		}
		return recordingSettings;

	}

	/**
	 * True only when the resource's RESOURCEURL passes StringUtil.isValid; a missing resource or a
	 * failed lookup gives false.
	 */
	public static boolean isResourceUrlConfiguredForResource(long resourceId) {

		boolean isResourceUrlConfigured = false;

		try {
			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			if (dataObject.containsTable("Ptrx_Resource")) {

				Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
				isResourceUrlConfigured = StringUtil.isValid(dataObjectRow.getString("RESOURCEURL"));

			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while checking is Resource Url Configured For Resource", exception);
		}

		return isResourceUrlConfigured;
	}

	/**
	 * Function is used to get Web and Gateway Session Recording Status for an
	 * account.
	 * 
	 * @param accountId
	 * @return resultMap
	 */
	public static HashMap webSessionRecordingAccountStatus(Long accountId) {

		// The raw map holds four keys, web, gateway, rdp_recording and cli_recording. It stays
		// empty when the account row is missing or the lookup throws.
		HashMap resultMap = new HashMap();
		try {
			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Account", "ACCOUNTID", accountId);
			if (dataObject.containsTable("Ptrx_Account")) {
				Row dataObjectRow = dataObject.getRow("Ptrx_Account");
				// Each flag needs both the global setting and the account column. With
				// WEB_SESSION_RECORDING enabled globally but false on the account, web is false.
				// When the setting is off, && skips reading the column.
				resultMap.put("web", PMPUtils.isSettingEnabled("WEB_SESSION_RECORDING") && dataObjectRow.getBoolean("WEB_SESSION_RECORDING"));
				resultMap.put("gateway", PMPUtils.isSettingEnabled("HTTPS_GATEWAY_RECORDING") && dataObjectRow.getBoolean("HTTPS_GATEWAY_RECORDING"));
				resultMap.put("rdp_recording", PMPUtils.isSettingEnabled("RECORDRDPSESSION") && dataObjectRow.getBoolean("RECORDRDPSESSION"));
				resultMap.put("cli_recording", PMPUtils.isSettingEnabled("RECORDCLISESSION") && dataObjectRow.getBoolean("RECORDCLISESSION"));
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while checking web Session Recording Account Status", exception);
		}
		return resultMap;
	}

	/**
	 * Returns the resource's WEB_SESSION_RECORDING_DISBALE_DUPLICATE column. It returns false when
	 * the resource row is missing or the lookup throws.
	 */
	public static boolean webSessionRecordingDuplicateURL(Long resourceId) {

		Boolean isDuplicateDisabled = false;
		try {
			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			if (dataObject.containsTable("Ptrx_Resource")) {
				Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
				isDuplicateDisabled = dataObjectRow.getBoolean("WEB_SESSION_RECORDING_DISBALE_DUPLICATE");
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while checking web Session Recording Duplicate URL", exception);
		}
		return isDuplicateDisabled;
	}

	/**
	 * All three keys start false, so callers always get a full map. They are overwritten only when
	 * the global WEB_SESSION_RECORDING setting is on and the resource row exists.
	 */
	public static Map<String, Boolean> webSessionRecordingDetails(Long resourceId) {

		HashMap<String, Boolean> recordingDetailsMap = new HashMap<String, Boolean>();
		recordingDetailsMap.put("urlLaunch", false);
		recordingDetailsMap.put("duplicateDisable", false);
		recordingDetailsMap.put("wssEnabled", false);
		try {
			// With the global setting off, no database read happens and the result is all false.
			if (PMPUtils.isSettingEnabled("WEB_SESSION_RECORDING")) {
				DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
				if (dataObject.containsTable("Ptrx_Resource")) {
					Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
					// The puts run in order, so an exception after the first one leaves urlLaunch
					// set and the other two at false.
					recordingDetailsMap.put("urlLaunch", dataObjectRow.getBoolean("WEB_SESSION_RECORDING_URL_LAUNCH"));
					recordingDetailsMap.put("duplicateDisable", dataObjectRow.getBoolean("WEB_SESSION_RECORDING_DISBALE_DUPLICATE"));
					recordingDetailsMap.put("wssEnabled", dataObjectRow.getBoolean("WEB_SESSION_RECORDING"));
				}
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while checking web Session Recording Details", exception);
		}

		return recordingDetailsMap;
	}

	/**
	 * Reads WEB_SESSION_RECORDING like isSessionRecordingEnabledAtResourceLevel, but takes a Long
	 * id and holds the value in a Boolean before returning.
	 */
	public static boolean webSessionRecordingResourceStatus(Long resourceId) {

		Boolean isWebSessionRecordingEnabled = false;

		try {
			DataObject dataObject = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resourceId);
			if (dataObject.containsTable("Ptrx_Resource")) {

				Row dataObjectRow = dataObject.getRow("Ptrx_Resource");
				isWebSessionRecordingEnabled = dataObjectRow.getBoolean("WEB_SESSION_RECORDING");
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while checking web Session Recording Resource Status", exception);
		}
		return isWebSessionRecordingEnabled;
	}

	/**
	 * Finalises a recording. It points LOCATION at the moved file, clears the FILENAME placeholder
	 * and stores the size, backup and storage flags, the duration text and the completion flag. If
	 * no row matches recordingId it does nothing, and persistence errors propagate.
	 */
	public static void updateFileMoveStatus(File destinationFile, Object recordingId, boolean fileMoveStatus, boolean isBackedup,
			Long fileSize, boolean isExternalStorageConfigured, boolean isUploadedToExternalStorage, String minutes, boolean completionStatus)
			throws Exception {

		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingId,
				QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects(websiteRecordingTable, criteria);
		if (dataObj.containsTable(websiteRecordingTable)) {
			Row rowToEdit = dataObj.getRow(websiteRecordingTable, criteria);
			// destinationFile is only read when a row exists, so a null file matters only for an
			// existing recording.
			rowToEdit.set("LOCATION", destinationFile.getPath());
			// FILENAME was set to TEMPORARY_FILE by addRecordingAudit; nulling it here lets
			// LOCATION alone carry the stored path.
			rowToEdit.set("FILENAME", null);

			rowToEdit.set("ISMOVED", fileMoveStatus);

			rowToEdit.set("LENGTH", fileSize);
			rowToEdit.set("BACKUP_STATUS", isBackedup);
			rowToEdit.set("EXTERNAL_STORAGE_STATUS", isExternalStorageConfigured);
			rowToEdit.set("IS_UPLOADED_EXTERNAL_STORAGE", isUploadedToExternalStorage);
			rowToEdit.set("DURATION", minutes);
			rowToEdit.set("IS_ALIVE", completionStatus);

			// updateRow marks the edited row as changed in the DataObject, and persistence.update
			// then writes that change back.
			dataObj.updateRow(rowToEdit);

			PersistenceHandler.persistence.update(dataObj);
		}

	}

	/**
	 * Sets only IS_UPLOADED_EXTERNAL_STORAGE through a direct update query, with no prior read. If
	 * no row has this RECORDING_ID, nothing matches.
	 */
	public static void updateUploadStatus(Long recordingId, Boolean isUploadedToExternalStorage) throws DataAccessException {

		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();

		UpdateQuery update = new UpdateQueryImpl(websiteRecordingTable);
		update.setCriteria(new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingId,
				QueryConstants.EQUAL));
		update.setUpdateColumn("IS_UPLOADED_EXTERNAL_STORAGE", isUploadedToExternalStorage);
		PersistenceHandler.persistence.update(update);

	}

	/**
	 * Inserts a new recording row from the request parameters and the temporary location, writes a
	 * "recording initiated" resource audit, and returns the generated RECORDING_ID. Persistence
	 * failures propagate before the audit is written.
	 */
	public static Long addRecordingAudit(JSONObject requestParams, String location) throws Exception {

		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();

		DataObject websiteSessionRecordingDO = PersistenceHandler.getNewDO();

		// optLong returns 0 when the key is absent. clientType is compared with 19 below, and the
		// audit call reads the same key again through optInt.
		long clientType = requestParams.optLong("clientType");
		// optLong never returns null, so accountId is 0, not null, when the parameter is missing.
		Long accountId = requestParams.optLong("accountId");

		// -1 marks "no resourceId sent". In that case the resource is derived from the account on
		// the next lines.
		Long resourceId = requestParams.optLong("resourceId", -1);
		String accountName = PMPUtils.getAccountName(accountId);
		if (resourceId == -1) {
			resourceId = PMPNotificationUtils.getResourceId(accountId);
		}
		// The default argument is evaluated before optString runs, so getResourceName is called
		// even when resourceName is supplied.
		String resourceName = requestParams.optString("resourceName", PersistenceHandler.getResourceName(resourceId));
		String dnsName = ResourceUtils.getDNSName(resourceId);

		String ipAddress = requestParams.optString("ipAddress");
		String loggedInUserName = requestParams.optString("loggedInUserName");
		int origin = requestParams.optInt("origin", 1);

		String resourceURL;
		if (StringUtil.isValid(accountName)) {
			// With a valid account name, the stored URL belongs to the account's own resource,
			// looked up from accountId, not from the resourceId resolved above.
			resourceURL = getResourceURLName(ResourceUtils.getResourceIdFromAccountId(accountId));
		} else {
			// Without an account, take the host of the URL sent by the client; an unparsable URL leaves it empty
			try {
				// The resourceUrl key takes precedence, and recordingUrl is read only when
				// resourceUrl is absent.
				resourceURL = new URL(requestParams.optString("resourceUrl", requestParams.optString("recordingUrl"))).getHost();
			} catch (Exception e) {
				resourceURL = "";
			}
		}
		// An invalid name falls back to a URL search as the user in LOGGEDINUSERID, which is 0
		// when that key is absent. That search yields "" when nothing matches.
		resourceName = StringUtil.isValid(resourceName) ? resourceName : getResourceNameFromUrl(resourceURL, requestParams.optLong("LOGGEDINUSERID"));

		Row newRecordingRow = new Row(websiteRecordingTable);

		newRecordingRow.set("SESSIONID", requestParams.optString("loggedInSessionId"));
		newRecordingRow.set("USERNAME", requestParams.optString("loggedInUserName"));
		// For clientType 19 the resource's DNS name is stored; for every other value, the URL
		// resolved above is stored.
		newRecordingRow.set("RESOURCE_URL", clientType == 19 ? dnsName : resourceURL);
		// The placeholder marks an unfinished file until updateFileMoveStatus sets FILENAME to
		// null and records the final LOCATION.
		newRecordingRow.set("FILENAME", "TEMPORARY_FILE");
		newRecordingRow.set("LOCATION", location);
		newRecordingRow.set("ACCOUNTNAME", accountName);
		newRecordingRow.set("ORIGIN", WebSessionUtils.convertOrigin(origin));
		newRecordingRow.set("IPADDRESS", ipAddress);
		newRecordingRow.set("RESOURCE_NAME", resourceName);
		// One timestamp feeds both columns, so a new recording starts with equal start and
		// last-modified times.
		Long currentTime = System.currentTimeMillis();
		newRecordingRow.set("START_TIME", new Timestamp(currentTime));
		newRecordingRow.set("LAST_MODIFIED_TIME", new Timestamp(currentTime));

		websiteSessionRecordingDO.addRow(newRecordingRow);

		PersistenceHandler.persistence.update(websiteSessionRecordingDO);

		// RECORDING_ID is never set above, so it is read back from the DataObject after
		// persistence.update has stored the row.
		Row createdRow = websiteSessionRecordingDO.getRow(websiteRecordingTable, newRecordingRow);
		Long recordingId = createdRow.getLong("RECORDING_ID");

		// loggedInSessionId is stored as text in SESSIONID but passed here through optLong, which
		// gives 0 when the value is not numeric.
		PersistenceHandler.resourceAudit(resourceName, accountName, loggedInUserName, ipAddress,
				AMPAuditConstants.websiteRecordingInitiated, WebSessionUtils.convertOrigin(origin), requestParams.optInt("clientType"),
				Long.valueOf(requestParams.optLong("loggedInSessionId")));

		return recordingId;

	}

	/**
	 * Searches the resources visible to userId by the URL's domain and returns the first resource
	 * name. It returns "" when there is no match or the search throws.
	 */
	private static String getResourceNameFromUrl(String resourceURL, long userId) {
		try {
			Criteria criteria = PMPAPIPasswordUtil.getSearchCriteria("ResourceTable", "RESOURCE", "RESOURCEURL", WebSessionUtils.getDomain(resourceURL));

			Map resDetails = PMPAPIUtils.getSharedResourcesforApi(userId, "ALLMYPASSWORD", 0, 1, null, null, null, criteria);
			resDetails.remove("totalRows");
			// The result map is read as eight entries per resource once totalRows is removed. Nine
			// entries become 8, which gives 1 and reads resName0; seven remaining entries give 0
			// and return "".
			int resDetailsSize = resDetails.size() / 8;
			for (int i = 0; i < resDetailsSize; i++) {
				String resNameKey = "resName" + i;
				// The loop returns during its first pass, so only resName0 is ever read.
				return (String) resDetails.get(resNameKey);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking urlDetailsMap", e);
		}
		return "";
	}

	/**
	 * Returns the first RESOURCEURL value of the Ptrx_Resource row with this id, or null without
	 * any query when resourceID is null.
	 */
	public static String getResourceURLName(Long resourceID) throws DataAccessException {
		String resourceURL = null;
		if (resourceID != null) {
			Column column = Column.getColumn("Ptrx_Resource", "RESOURCEID");
			Criteria crit = new Criteria(column, resourceID, QueryConstants.EQUAL);
			DataObject dataObj = PersistenceHandler.persistence.get("Ptrx_Resource", crit);
			resourceURL = (String) dataObj.getFirstValue("Ptrx_Resource", "RESOURCEURL");

		}
		return resourceURL;
	}

	/**
	 * Refreshes LAST_MODIFIED_TIME, which getActiveSessionQuery exposes as LASTACCESSEDTIME, and
	 * returns the SESSIONID stored at insert. It returns null when no row matches.
	 */
	public static String updateLastAccessedTime(String recordingId) throws Exception {
		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();

		String sessionId = null;
		Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingId, QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects(websiteRecordingTable, criteria);
		if (dataObj.containsTable(websiteRecordingTable)) {
			Row rowToEdit = dataObj.getRow(websiteRecordingTable, criteria);
			Long currentTime = System.currentTimeMillis();
			sessionId = rowToEdit.getString("SESSIONID");
			rowToEdit.set("LAST_MODIFIED_TIME", new Timestamp(currentTime));
			dataObj.updateRow(rowToEdit);

			PersistenceHandler.persistence.update(dataObj);
		}

		return sessionId;
	}

	/**
	 * Marks the recording's play or delete request as Pending and records the requesting user.
	 * From then on it appears in getDeleteViewQuery and in the pending count for every other user.
	 */
	public static void setApprovalStatus(long recordingId, Long userId) throws Exception {
		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingId, QueryConstants.EQUAL);
		DataObject dataObject = PersistenceHandler.getObjects(websiteRecordingTable, criteria);
		if (dataObject.containsTable(websiteRecordingTable)) {
			// RECORDING_ID matches at most one recording, so the first row is the target row.
			Row firstRow = dataObject.getFirstRow(websiteRecordingTable);
			firstRow.set("PLAYSTATUS", "Pending");
			firstRow.set("DELETEPLAYREQUESTUSERID", userId);
			dataObject.updateRow(firstRow);
			PersistenceHandler.update(dataObject);
		}
	}

	/**
	 * Counts Pending requests raised by users other than userId. It returns -1 on any failure,
	 * logged at INFO with only the message, so callers can tell an error from 0.
	 */
	public static Long getNoOfPendingRequestForDeleteWebsiteSessionPlay(Long userId) {
		try {

			String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
			SelectQuery query = new SelectQueryImpl(Table.getTable(websiteRecordingTable));
			query.setCriteria(new Criteria(Column.getColumn(websiteRecordingTable, "PLAYSTATUS"), "Pending", QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(websiteRecordingTable, "DELETEPLAYREQUESTUSERID"), userId, QueryConstants.NOT_EQUAL)));
			return PersistenceUtil.getRowCount(query);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			return -1L;
		}
	}

	/**
	 * Sets the caller-named column to status on every Ptrx_Account row whose RESOURCEID matches.
	 * Failures are logged, not thrown.
	 */
	public static void changeAccountSettings(boolean status, long resourceId, String column) {
		try {

			Criteria criteria = new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_Account", criteria);
			if (dataObj.containsTable("Ptrx_Account")) {
				// Every account of the resource gets the same value, and each row is marked
				// changed before the single update below writes them together.
				Iterator<Row> iterator = dataObj.getRows("Ptrx_Account");
				while (iterator.hasNext()) {
					Row currentRow = iterator.next();
					currentRow.set(column, status);
					dataObj.updateRow(currentRow);
				}
			}

			PersistenceHandler.persistence.update(dataObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception whilechangeAccountSettings", e);
		}
	}

	/**
	 * Combines the launch and duplicate flags of resources that match the URL's domain, are
	 * visible to userId, and have the chosen recording flag on. If one match has URL_LAUNCH set
	 * and another has DISBALE_DUPLICATE set, both results are true.
	 */
	public static JSONObject urlDetailsMap(String connectionUrl, boolean isGateway, Long userId) {
		JSONObject urlDetailsMap = new JSONObject();
		urlDetailsMap.put("urlLaunch", false);
		urlDetailsMap.put("duplicateDisable", false);
		try {
			// The helper applies getDomain once more to the domain it receives before searching.
			ArrayList<Long> resourceIds = getOwnedAndSharedResourceIdsFromUrl(WebSessionUtils.getDomain(connectionUrl), userId);
			Criteria criteria = new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEURL"), WebSessionUtils.getDomain(connectionUrl), QueryConstants.DOMAIN_MATCH);

			// isGateway decides which recording flag a resource must have set to count toward the
			// result.
			if (isGateway) {
				criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_Resource", "GATEWAY_SESSION_RECORDING"), true, QueryConstants.EQUAL));
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_Resource", "WEB_SESSION_RECORDING"), true, QueryConstants.EQUAL));
			}
			// Limiting to the visible resource ids keeps resources the user cannot see from
			// setting either flag.
			criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resourceIds.toArray(), QueryConstants.IN));
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_Resource", criteria);
			Iterator<Row> rows = dataObj.getRows("Ptrx_Resource");
			while (rows.hasNext()) {
				Row appRow = rows.next();
				// Flags are only ever switched to true, so the result is an OR across all matching
				// rows.
				if (appRow.getBoolean("WEB_SESSION_RECORDING_URL_LAUNCH")) {
					urlDetailsMap.put("urlLaunch", true);
				}
				if (appRow.getBoolean("WEB_SESSION_RECORDING_DISBALE_DUPLICATE")) {
					urlDetailsMap.put("duplicateDisable", true);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking urlDetailsMap", e);
		}

		return urlDetailsMap;
	}

	/**
	 * Collects resId0 through resId(n-1), where n is the map size after removing totalRows,
	 * divided by eight. Twenty-four remaining entries give ids 0 to 2. On failure the list holds
	 * whatever was added before the exception.
	 */
	private static ArrayList<Long> getOwnedAndSharedResourceIdsFromUrl(String domain, Long userId) {
		ArrayList<Long> resIds = new ArrayList();
		try {
			Criteria criteria = PMPAPIPasswordUtil.getSearchCriteria("ResourceTable", "RESOURCE", "RESOURCEURL", WebSessionUtils.getDomain(domain));
			// Identical to the name and id lookups except for 0 in place of 1 as the fourth
			// argument.
			Map resDetails = PMPAPIUtils.getSharedResourcesforApi(userId, "ALLMYPASSWORD", 0, 0, null, null, null, criteria);
			resDetails.remove("totalRows");
			int resDetailsSize = resDetails.size() / 8;
			for (int i = 0; i < resDetailsSize; i++) {
				String resIdKey = "resId" + i;
				resIds.add((Long) resDetails.get(resIdKey));
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking urlDetailsMap", e);
		}
		return resIds;
	}

	/**
	 * Closes a recording without final file details. DURATION becomes "-" and IS_ALIVE false, and
	 * LOCATION, FILENAME and LENGTH stay as they were.
	 */
	public static void updateTempDuration(Long recordingId) throws Exception {

		String websiteRecordingTable = WebSessionUtils.getWebsiteRecordedSessionTableName();
		Criteria criteria = new Criteria(Column.getColumn(websiteRecordingTable, "RECORDING_ID"), recordingId,
				QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects(websiteRecordingTable, criteria);
		if (dataObj.containsTable(websiteRecordingTable)) {
			Row rowToEdit = dataObj.getRow(websiteRecordingTable, criteria);
			rowToEdit.set("DURATION", "-");
			rowToEdit.set("IS_ALIVE", false);
			dataObj.updateRow(rowToEdit);

			PersistenceHandler.persistence.update(dataObj);
		}

	}

	/**
	 * Same search as getResourceNameFromUrl, but it returns resId0. It returns null when fewer
	 * than eight entries remain or the search throws.
	 */
	public static Long getResourceIdFromUrl(String resourceURL, long userId) {
		try {
			Criteria criteria = PMPAPIPasswordUtil.getSearchCriteria("ResourceTable", "RESOURCE", "RESOURCEURL", WebSessionUtils.getDomain(resourceURL));
			Map resDetails = PMPAPIUtils.getSharedResourcesforApi(userId, "ALLMYPASSWORD", 0, 1, null, null, null, criteria);
			resDetails.remove("totalRows");
			int resDetailsSize = resDetails.size() / 8;
			for (int i = 0; i < resDetailsSize; i++) {
				String resIdKey = "resId" + i;
				return ((Long) resDetails.get(resIdKey));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking urlDetailsMap", e);
		}
		return null;
	}
}

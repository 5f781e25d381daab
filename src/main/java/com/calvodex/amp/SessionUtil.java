/*
 * Builds the JSON model behind a paged list of recorded remote sessions, and deletes a recorded
 * session or its chat on request. getAllSessions and refreshSessionModel pack their arguments into
 * a parameter object for getSessionModel. That method queries recorded-session rows joined to
 * their user audit rows, filters them by liveness, audit id, connection type, search text and the
 * caller's role, and turns each row into a JSON entry with permission flags and action
 * descriptors. The permission helpers read the current user from the authentication credential, so
 * they and getSessionModel need a request that carries one. deleteRecordedSession first asks
 * isDeleteAllowed, then deletes and writes a resource audit entry for either outcome.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.ChatUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the logger is the sole shared state and is used just for finest-level
 * tracing of the session query.
 */
public class SessionUtil {
	
	private static Logger logger = Logger.getLogger(SessionUtil.class.getName());
	
	/**
	 * Loads one page of at most 100 sessions whose audit id is below startAuditId. With org.json,
	 * putting a null value leaves the key absent, so a null startAuditId makes getSessionModel
	 * load the first page, and a null searchOption or searchText skips the search filter.
	 */
	public static JSONObject getAllSessions (Long startAuditId, int sessionType, int connectionType, String searchOption, String searchText) {
		JSONObject paramModel = new JSONObject();
		paramModel.put("START_AUIDT_ID", startAuditId);
		paramModel.put("SESSION_TYPE", sessionType);
		paramModel.put("CONNECTION_TYPE", connectionType);
		paramModel.put("SEARCH_OPTION", searchOption);
		paramModel.put("SEARCH_TEXT", searchText);
		paramModel.put("IS_REFRESH", false);
		return getSessionModel(paramModel);
	}
	
	/**
	 * Fetches every matching session with an audit id above maxAuditId, with no 100-row cap;
	 * passing -1 falls back to a normal first-page load inside getSessionModel.
	 */
	public static JSONObject refreshSessionModel (Long maxAuditId, int sessionType, 
			int connectionType, String searchOption, String searchText) {
		JSONObject paramModel = new JSONObject();
		paramModel.put("IS_REFRESH", true);
		paramModel.put("MAX_AUDIT_ID", maxAuditId);
		paramModel.put("SESSION_TYPE", sessionType);
		paramModel.put("CONNECTION_TYPE", connectionType);
		paramModel.put("SEARCH_OPTION", searchOption);
		paramModel.put("SEARCH_TEXT", searchText);
		return getSessionModel(paramModel);
	}
	
	/**
	 * Returns SESSION_MODEL, an array of session entries; RECENT_AUDIT_ID, the audit id of the
	 * last row processed, for the caller to send back as the next page's start id; and
	 * MAX_AUDIT_ID, the id of the first row, for the next refresh. Any exception inside the query
	 * or row loop is printed, and whatever was built so far is still returned.
	 */
	public static JSONObject getSessionModel (JSONObject paramModel) {
		boolean isRefresh = paramModel.getBoolean("IS_REFRESH");
		Long startAuditId = null, maxAuditId = null;
		Long currentMaxAuditId = null;
		if (isRefresh) {
			maxAuditId = paramModel.getLong("MAX_AUDIT_ID");
			// A -1 maximum means the caller has no earlier result, so the call is run as an
			// initial load, with the page range applied and no audit id bound.
			if (maxAuditId == -1) {
				isRefresh = false;
			}
		} else {
			if (paramModel.has("START_AUIDT_ID")) {
				startAuditId = paramModel.getLong("START_AUIDT_ID");
			}
		}
		int sessionType = paramModel.getInt("SESSION_TYPE");
		int connectionType = paramModel.getInt("CONNECTION_TYPE");
		String searchOption = null, searchText = null;
		if (paramModel.has("SEARCH_OPTION") && paramModel.has("SEARCH_TEXT")) {
			searchOption = paramModel.getString("SEARCH_OPTION");
			searchText = paramModel.getString("SEARCH_TEXT");
		}
		// Page size; it is applied only to non-refresh loads.
		int limit = 100;
		JSONObject sessionModel = new JSONObject();
		JSONArray sessionModelArray = new JSONArray();
		// Starts as the caller's cursor, or -1, so an empty result hands the same cursor back.
		Long recentAuditId = startAuditId != null ? startAuditId : -1;
		// Session type 0 selects completed sessions and any other value selects live ones; the
		// ISALIVE filter below uses the inverse of this flag.
		boolean isCompletedSession = sessionType == 0;
		try{
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Ptrx_RecordedSessionInfo"));
			// Rows come back newest first by last access time, which is why the first row's audit
			// id becomes MAX_AUDIT_ID.
			selectQuery.addSortColumn(new SortColumn(new Column("Ptrx_UserAudit", "LASTACCESSEDTIME"), false));
			
			selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "AUDITID","PTRX_RECORDEDSESSIONINFO.AUDITID"));
			selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "ISALIVE"));
			selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "ISSPARKSSH"));
			selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "NUMERICID"));
			selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "SESSIONID"));
			selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "TYPE"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "ACCOUNTID"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "RESOURCEID"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "AUDITID"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "IPADDRESS"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "LASTACCESSEDTIME"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "RESOURCENAME"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "LUSER"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "OPERATEDBY"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit", "CLIENTTYPE"));
			// Being an inner join, this drops recorded sessions that have no matching user audit
			// row.
			selectQuery.addJoin(new Join("Ptrx_RecordedSessionInfo", "Ptrx_UserAudit", new String [] {"AUDITID"}, new String[] {"AUDITID"}, Join.INNER_JOIN));
			if (!isRefresh) {
				// Range(1, 100) limits a page to its first 100 rows; refresh loads are not capped.
				selectQuery.setRange(new Range(1, limit));
			}
			// For example, session type 0 gives ISALIVE = false, which lists only finished
			// recordings.
			Criteria criteria = new Criteria(new Column("Ptrx_RecordedSessionInfo", "ISALIVE"), !isCompletedSession, QueryConstants.EQUAL);
			if (isRefresh) {
				// Refresh keeps only sessions newer than the caller's known maximum.
				criteria = criteria.and(new Criteria(new Column("Ptrx_RecordedSessionInfo", "AUDITID"), maxAuditId, QueryConstants.GREATER_THAN));
			} else {
				if (startAuditId != null) {
					// Paging keeps only sessions older than the last one the caller already holds.
					criteria = criteria.and(new Criteria(new Column("Ptrx_RecordedSessionInfo", "AUDITID"), startAuditId, QueryConstants.LESS_THAN));
				}
			}
			// Connection type 0 means every type; otherwise the code is mapped to its stored name,
			// for example 2 becomes "ssh".
			if (connectionType != 0) {
				String connectionTypeString = getConnectionType(connectionType);
				criteria = criteria.and(new Criteria(new Column("Ptrx_RecordedSessionInfo", "TYPE"), connectionTypeString, QueryConstants.EQUAL, false));
			}
			// The option is parsed as a number: 0 searches resource names and 1 searches the
			// operated-by user, both with CONTAINS; other numbers add no filter. A non-numeric
			// option throws, and the outer catch then returns an empty SESSION_MODEL.
			if (searchOption != null && searchText != null && !searchText.isEmpty()) {
				switch(Integer.parseInt(searchOption)) {
					case 0 : 
						Criteria searchCriteria = new Criteria(new Column("Ptrx_UserAudit", "RESOURCENAME"), searchText, QueryConstants.CONTAINS);
						criteria = criteria.and(searchCriteria);
						break;
					case 1 : 
						searchCriteria = new Criteria(new Column("Ptrx_UserAudit", "OPERATEDBY"), searchText, QueryConstants.CONTAINS);
						criteria = criteria.and(searchCriteria);
						break;
				}
			}
			Long loginUserId = AuthUtil.getUserCredential().getUserId();
			String roleName = PMPUserUtil.getUserRole(loginUserId);
			// Users without an admin role only see connection types returned for them by AMPUtils,
			// ANDed in as an IN list.
			if(!RoleUtil.isAdminRole(roleName)) {
				ArrayList<String> userConnType = AMPUtils.getUserBasedConnectionTypesNames(loginUserId, true);
				String[] userConnTypeStr = userConnType.toArray(new String[0]);
				Criteria userConnTypeCrit = new Criteria(new Column("Ptrx_RecordedSessionInfo","TYPE"),userConnTypeStr,QueryConstants.IN,false);
				criteria = criteria.and(userConnTypeCrit);
			}
			selectQuery.setCriteria(criteria);
			logger.finest("Going to execute query - "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
			DataObject sessionDO = PersistenceHandler.persistence.get(selectQuery);
			logger.finest("isRefresh - "+isRefresh);
			logger.finest(sessionDO.size("Ptrx_RecordedSessionInfo")+" rows of table PTRX_RECOREDEDSESSIONINFO fetched");
			if (sessionDO!=null && sessionDO.containsTable("Ptrx_RecordedSessionInfo")) {
				Iterator<Row> rowIterator = sessionDO.getRows("Ptrx_RecordedSessionInfo");
				while(rowIterator.hasNext()) {
					Row recordedSessionRow =  rowIterator.next();
					// Looks up the user audit row joined to this recorded-session row in the same
					// data object.
					Row userAuditRow = sessionDO.getRow("Ptrx_UserAudit", recordedSessionRow);
					// Set only once, from the first and therefore newest row.
					if (currentMaxAuditId == null) {
						currentMaxAuditId = (Long) recordedSessionRow.get("AUDITID");
					}
					String connectionName = (String) userAuditRow.get("RESOURCENAME");
					Long connectionId = (Long) userAuditRow.get("RESOURCEID");
					boolean isActive = (Boolean) recordedSessionRow.get("ISALIVE");
					Long auditId = (Long) recordedSessionRow.get("AUDITID");
					String sessionId = (String) recordedSessionRow.get("SESSIONID");
					Long numericId = (Long) recordedSessionRow.get("NUMERICID");
					Long accountId = (Long) userAuditRow.get("ACCOUNTID");
					String loginUser  = (String) userAuditRow.get("LUSER");
					String operatedByUser = (String) userAuditRow.get("OPERATEDBY");
					String ipAddress = (String) userAuditRow.get("IPADDRESS");
					String connectionTypeString = (String) recordedSessionRow.get("TYPE");
					boolean isSparkSSH = (Boolean) recordedSessionRow.get("ISSPARKSSH");
					Long resourceId = connectionId;
					JSONObject sessionDetails = new JSONObject();
					// Overwritten on every row, so it ends as the audit id of the last row on the
					// page.
					recentAuditId = auditId;
					Timestamp timeStamp = (Timestamp) userAuditRow.get("LASTACCESSEDTIME");
					// Formats as abbreviated month, day, year, then 12-hour time with an AM/PM
					// marker.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
					String date = dateFormat.format(timeStamp);
					boolean isOwner = false;
					// A resource id of 0 skips the owner lookup, leaving isOwner false.
					if (resourceId != 0L)
					{
						isOwner =  PMPUtils.getResourceOwnerId(resourceId).equals(loginUserId);
					}
					sessionDetails.put("TIME_STAMP", date);	
					sessionDetails.put("AUDIT_ID", auditId);	
					sessionDetails.put("SESSION_ID", sessionId);	
					sessionDetails.put("NUMERIC_ID", numericId);
					sessionDetails.put("CONNECTION_NAME", connectionName);
					sessionDetails.put("OPERATED_BY", operatedByUser);
					sessionDetails.put("IPADDRESS", ipAddress);
					sessionDetails.put("IS_COMPLETE", !isActive);
					sessionDetails.put("CONNECTION_TYPE", connectionTypeString);
					sessionDetails.put("IS_SPARK_SSH", isSparkSSH);
					JSONArray sessionAction = new JSONArray();
					Long[] accIds = new Long[] {new Long(accountId)};
					// Owners can always reach the connection. Others can reach it only if it is
					// not private for them and the authorization check returns a non-null result.
					// The flag is published only for completed sessions, as is_accessable.
					boolean isConnectionAccessible = true;
					if (isOwner) {
						isConnectionAccessible = true;
					}
					else if(!AMPUtils.isPrivateConnectionForUser(resourceId, loginUserId)) {
						isConnectionAccessible = AuthorizationUtil.isAccessControlAuthorized(loginUserId, accIds) != null;
					}
					else {
						isConnectionAccessible = false;
					}
					
					// Live sessions get join/terminate flags and actions; completed ones get a
					// playback action.
					if (isActive) {
						sessionDetails.put("IS_ACTIVE", true);
						// The same flag is written under both upper- and lower-case keys, so
						// readers of either key see one value.
						sessionDetails.put("is_active", true);
						JSONObject action = new JSONObject();
						String loginUserName = AuthUtil.getUserCredential().getLoginName();
						// Compares the session's login user from the audit row with the current
						// login name to mark the caller's own sessions.
						if (loginUser.equals(loginUserName)) {
							sessionDetails.put("IS_OWNER_SESSION", true);
						}
						else {
							sessionDetails.put("IS_OWNER_SESSION", false);
						}
						// When joining is allowed, the join (type 0) and terminate (type 1)
						// actions are built as clickable. When it is not, both are built as type 3
						// with disabled classes. IS_TERMINATE_ALLOWED comes from its own check in
						// both cases.
						if (isJoinAllowedForUser(loginUser, accountId)) {
							sessionDetails.put("IS_JOIN_ALLOWED", true);
							// Collaboration is off for SQL sessions and for SSH sessions not run
							// through Spark; these compare against the upper-case values stored in
							// TYPE.
							if ((!isSparkSSH && "SSH".equals(connectionTypeString)) || "SQL".equals(connectionTypeString)) {
								sessionDetails.put("IS_COLLABORATE_ALLOWED", false);
							}
							else {
								sessionDetails.put("IS_COLLABORATE_ALLOWED", true);
							}
							if (isTerminateAllowedForUser(accountId)) {
								sessionDetails.put("IS_TERMINATE_ALLOWED", true);
							}
							else {
								sessionDetails.put("IS_TERMINATE_ALLOWED", false);
							}
							action.put("ACTION_TYPE", 0);
							action.put("ACTION_DISPLAY_NAME", "amp.connection.join");
							action.put("ACTION_CLASS", "cursor_hand");
							sessionAction.put(action);
							action = new JSONObject();
							action.put("ACTION_TYPE", 1);
							action.put("ACTION_DISPLAY_NAME", "amp.connection.terminate");
							action.put("ACTION_CLASS", "cursor_hand");
							sessionAction.put(action);
						}
						else {
							sessionDetails.put("IS_JOIN_ALLOWED", false);
							sessionDetails.put("IS_COLLABORATE_ALLOWED", false);
							if (isTerminateAllowedForUser(accountId)) {
								sessionDetails.put("IS_TERMINATE_ALLOWED", true);
							}
							else {
								sessionDetails.put("IS_TERMINATE_ALLOWED", false);
							}
							action.put("ACTION_TYPE", 3);
							action.put("ACTION_DISPLAY_NAME", "amp.connection.join");
							action.put("ACTION_CLASS", "action_join_disabled");
							sessionAction.put(action);
							
							action = new JSONObject();
							action.put("ACTION_TYPE", 3);
							action.put("ACTION_DISPLAY_NAME", "amp.connection.terminate");
							action.put("ACTION_CLASS", "action_terminate_disabled");
							sessionAction.put(action);
						}
					} else {
						// Tooltip text: the localized login-name label plus the session's login
						// user, followed by the client type when the audit row records one.
						String operatedByTip = I18NUserUtil.getMsg("java.GeneralTransformer.Login_Name_")+loginUser;
						Integer clientType = (Integer) userAuditRow.get("CLIENTTYPE");
						if (clientType != null) {
							operatedByTip = operatedByTip + ", "+I18NUserUtil.getMsg("java.AuditTransformer.accessed_from")+" "+PMPAPIUtil.getClientType(clientType);
						}
						JSONObject action = new JSONObject();
						action.put("ACTION_TYPE", 2);
						action.put("ACTION_DISPLAY_NAME", "amp.connection.playback");
						action.put("ACTION_CLASS", "cursor_hand");
						sessionAction.put(action);
						sessionDetails.put("IS_ACTIVE", false);
						sessionDetails.put("is_active", false);
						// Each key triggers its own call, so the owner and privacy lookups run
						// twice per completed row.
						sessionDetails.put("IS_PLAYBACK_ALLOWED", isPlaybackAllowedForUser(loginUser, accountId));
						sessionDetails.put("is_playback_allowed", isPlaybackAllowedForUser(loginUser, accountId));
						// The recording path is built from the upper-cased connection type and the
						// audit id.
						String constructedFileName = PMPUtils.constructFileNameWithDetails(connectionTypeString.toUpperCase(), auditId.toString(), true, false);
						File recordedFile = new File(constructedFileName);
						boolean isFileExists = recordedFile.exists();				
						if (!isFileExists) {
							// With split recordings enabled, the first part is stored with an "_0" suffix
							if (PMPUtils.isSettingEnabled("ENABLE_SSH_SPLIT")) {
								// Splits at the last dot and inserts "_0", so a name ending
								// "name.ext" is checked again as "name_0.ext".
								int index = constructedFileName.lastIndexOf(".");
								String [] nameSplit = new String[] {constructedFileName.substring(0, index), constructedFileName.substring(index)};
								constructedFileName = nameSplit[0] + "_0" + nameSplit[1];
								recordedFile = new File(constructedFileName);
								isFileExists = recordedFile.exists();
							}
						}
						sessionDetails.put("is_accessable", isConnectionAccessible);
						sessionDetails.put("is_recorded_file_exists", isFileExists);
						sessionDetails.put("OPERATED_BY_TIP", operatedByTip);
					}
					sessionDetails.put("ACTIONS", sessionAction);
					sessionModelArray.put(sessionDetails);
				}
			}
		}
		catch (Exception e){
			// The error is only printed; the partial model built so far is still returned below.
			e.printStackTrace();
		}
		// MAX_AUDIT_ID is omitted when no row was read, so the caller keeps its previous value.
		if (currentMaxAuditId != null) {
			sessionModel.put("MAX_AUDIT_ID", currentMaxAuditId);
		}
		sessionModel.put("RECENT_AUDIT_ID", recentAuditId);
		sessionModel.put("SESSION_MODEL", sessionModelArray);
		return sessionModel;
	}

	/**
	 * Maps UI codes to stored type names: 1 rdp, 2 ssh, 3 vnc, 4 sql, 5 https. Any other code
	 * returns null.
	 */
	private static String getConnectionType(int connectionType) {
		String connectionTypeString =  null;
		switch(connectionType) {
			case 2 : 
				connectionTypeString = "ssh";
				break;
			case 4 : 
				connectionTypeString = "sql";
				break;
			case 1 : 
				connectionTypeString = "rdp";
				break;
			case 3 : 
				connectionTypeString = "vnc";
				break;
			case 5 : 
				connectionTypeString = "https";
				break;
			default : 
				break;
		
		}
		return connectionTypeString;
	}
	
	/**
	 * Refuses the caller's own session and callers without the RemoteSessionJoin feature role. It
	 * also refuses when the connection is private for the caller, or when the access control
	 * status is non-null and not -1. For example, a status of -1 or null allows the join, while
	 * any other status denies it.
	 */
	private static boolean isJoinAllowedForUser(String loginUser, Long accountId) throws Exception {
		boolean isJoinAllowed = true;
		String loginUserName = AuthUtil.getUserCredential().getLoginName();
		if (loginUser != null && loginUser.equals(loginUserName)) {
			return false;
		}
		Long userId = AuthUtil.getUserCredential().getUserId();
		if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionJoin").roleName)) {
			return false;
		}
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		Long accessControlStatus = ResourceUtils.getResourceAccessControlStatus(accountId, userId);
		if (AMPUtils.isPrivateConnectionForUser(resourceId, userId) || (accessControlStatus != null && !accessControlStatus.equals(-1L) )) {
			isJoinAllowed = false;
		}
		return isJoinAllowed;
	}
	
	/**
	 * Owners of the resource may always play back. Everyone else is refused only when AMPUtils
	 * reports the connection as private in general, not per user.
	 */
	private static boolean isPlaybackAllowedForUser(String loginUser, Long accountId) throws Exception {
		boolean isPlayBackAllowed = true;
		Long loginUserId = AuthUtil.getUserCredential().getUserId();
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		ResourceUtils.getResourceAccessControlStatus(accountId, loginUserId);
		boolean isOwner = false;
		if (resourceId != 0L)
		{
			isOwner =  PMPUtils.getResourceOwnerId(resourceId).equals(loginUserId);
		}
		if (isOwner) {
			return true;
		}
		if (AMPUtils.isPrivateConnection(resourceId)) {
			isPlayBackAllowed = false;
		}
		return isPlayBackAllowed;
	}
	
	/**
	 * Needs both the RemoteSessionTermination feature role and a connection that is not private
	 * for the caller; otherwise it returns false.
	 */
	private static boolean isTerminateAllowedForUser(Long accountId) throws Exception {
		boolean isTerminateAllowed = false;
		Long userId = AuthUtil.getUserCredential().getUserId();
		Long resourceId = ResourceUtils.getResourceIdFromAccountId(accountId);
		if (PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("RemoteSessionTermination").roleName) && !AMPUtils.isPrivateConnectionForUser(resourceId, userId)) {
			isTerminateAllowed = true;
		}
		return isTerminateAllowed;
	}
	
	/**
	 * Reads AUDIT_ID, IS_CHAT, IS_APPROVE, USER_ID, USER_NAME and IPADDRESS from params. For both
	 * flags only the exact string "true" counts as set. Returns MESSAGE and IS_SUCCESS.
	 */
	public static JSONObject deleteRecordedSession(JSONObject params) throws Exception {
		JSONObject status = new JSONObject();
		String auditId = params.getString("AUDIT_ID");
		String isChat = params.getString("IS_CHAT");
		String isApprove = params.getString("IS_APPROVE");
		Long userId = params.getLong("USER_ID");
		// A refused delete returns before any lookup, deletion or audit entry.
		if(!isDeleteAllowed(Long.parseLong(auditId),userId)){
			status.put("MESSAGE", I18NUtil.getMsg("java.Session_Playback.Notdeleted"));
			status.put("IS_SUCCESS", false);
			return status;
		}
		boolean resIsChat = false;
		boolean resIsApprove = false;
		if ((isChat != null) && ("true".equals(isChat))) {
			resIsChat = true;
		}
		if ((isApprove != null) && ("true".equals(isApprove))) {
			resIsApprove = true;
		}
		String auditTableName = MSPUtil.getAuditTableName();
		Criteria auditIdCriteria = new Criteria(new Column(auditTableName, "AUDITID"), auditId, QueryConstants.EQUAL);
		DataObject auditDO = PersistenceHandler.getObjects(auditTableName, auditIdCriteria);
		// When several rows match, the loop keeps the last one as the source of the resource and
		// account names.
		Iterator it = auditDO.getRows(auditTableName);
		String loginUserName = params.getString("USER_NAME");
		Row auditRow = null;
		while(it.hasNext()) {
			auditRow = (Row) it.next();
		}			
		String resourceName = (String)auditRow.get("RESOURCENAME");
		String accName = (String)auditRow.get("LOGINNAME");
		Timestamp lastaccesstime = (Timestamp) auditRow.get("LASTACCESSEDTIME");
		long recordStartTime = lastaccesstime.getTime();		
		String ipAddr = params.getString("IPADDRESS");
		boolean isDelete = false;
		// Deletes the chat history when IS_CHAT is set, otherwise the recorded playback, passing
		// the approve flag through. Both branches write a resource audit entry whether the delete
		// succeeds or is rejected, each with its own message key.
		if (resIsChat) {
			isDelete = ChatUtils.deleteChat(auditId, resIsApprove);
			if (isDelete) {
				PersistenceHandler.resourceAudit(resourceName, accName, loginUserName, ipAddr, AuditConstants.chatHistory, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.Chat_history.delete", new String[] {loginUserName}));
				status.put("MESSAGE", I18NUtil.getMsg("java.chat_history.deleted"));
				status.put("IS_SUCCESS", true);
			}
			else {
				PersistenceHandler.resourceAudit(resourceName, accName, loginUserName, ipAddr, AuditConstants.chatHistory, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.Chat_history.delete.reject", new String[] {loginUserName}));
				status.put("MESSAGE", I18NUtil.getMsg("java.chat_history.Notdeleted"));
				status.put("IS_SUCCESS", false);
			}
		}
		else {
			isDelete = RecordingAutoLogonUtil.deleteRecordedPlay(auditId, resIsApprove);
			if (isDelete) {
				PersistenceHandler.resourceAudit(resourceName, accName, loginUserName, ipAddr, AuditConstants.sessionPlayback, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.Session_Playback.delete", new String[] {loginUserName}));
				status.put("MESSAGE", I18NUtil.getMsg("java.Session_Playback.deleted"));
				status.put("IS_SUCCESS", true);
			}
			else {
				PersistenceHandler.resourceAudit(resourceName, accName, loginUserName, ipAddr, AuditConstants.sessionPlayback, I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.Session_Playback.delete.reject", new String[] {loginUserName}));
				status.put("MESSAGE", I18NUtil.getMsg("java.Session_Playback.Notdeleted"));
				status.put("IS_SUCCESS", false);
			}
		}
		return status;		
	}
	
	/**
	 * Reads the resource id of the audit row with this id from the current audit table; it returns
	 * null when no such row is found.
	 */
	public static Long getResourceIdFromAuditId(Long auditId) throws Exception{
		String auditTableName = MSPUtil.getAuditTableName();
		DataObject auditDO = PersistenceHandler.persistence.get(auditTableName, new Criteria(Column.getColumn(auditTableName, "AUDITID"), auditId, QueryConstants.EQUAL));
		Long resourceId = null;
		if (auditDO != null && auditDO.containsTable(auditTableName)) {
			resourceId= (Long) auditDO.getFirstValue(auditTableName, "RESOURCEID");
		}
		return resourceId;
	}
	
	/**
	 * Deletion is allowed for the resource owner, or for anyone when the connection is not
	 * private; a resource id of 0 never counts as owned.
	 */
	public static boolean isDeleteAllowed(Long auditId,Long userId) throws Exception {
		Long resourceId = getResourceIdFromAuditId(auditId);
		boolean isOwner = false;
		if (resourceId != 0L)
		{
			isOwner =  PMPUtils.getResourceOwnerId(resourceId).equals(userId);
		}
		if (!isOwner && AMPUtils.isPrivateConnection(resourceId)) {
			return false;
		}
		return true;
	}
}

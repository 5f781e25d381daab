/*
 * Exposes connection, remote-app, command-control, web session recording and SFTP transfer
 * operations to callers through the AMPAccessInterface contract, as one shared object. Most
 * methods hand their arguments unchanged to a static method in another class and return its
 * result, so the state they read and write lives in those classes, not in this object. A few
 * methods do work of their own first: removeNotification builds a notification,
 * getConnectionTypeId maps search text to an id with a default, and several overloads fill fixed
 * null arguments before delegating. Callers get the object from getInstance, except for
 * getGatewaySettingsFromDB, which is static.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.discovery.AMPAccessInterface;
import com.adventnet.passtrix.role.RoleTree;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPIntegUtil;
import com.calvodex.amp.AMPRequestUtils;
import com.calvodex.amp.AMPUtils;
import com.calvodex.amp.ConnectionUtils;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.utils.GatewayServerCustomPropertyUtils;
import com.calvodex.amp.restapi.utils.HttpsGatewayAPIUtils;
import com.calvodex.amp.sftp.SFTPDBUtils;
import com.calvodex.amp.sftp.SFTPUtils;
import com.calvodex.amp.websessionrecording.externalstorage.WebRecordingIntegrationUtils;
import com.calvodex.amp.websessionrecording.externalstorage.zmstorage.UploadUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionDbUtils;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;
import com.toremote.gateway.client.SessionInformation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The util class to communicate between PMP and AMP
 */
public class PMPAccessUtil implements AMPAccessInterface {
	/**
	 * The constructor is private, so getInstance is the only way to get an instance. Every method
	 * here passes straight to a util class, so behaviour changes belong in those classes, not
	 * here.
	 */
	private PMPAccessUtil() {
	}
	/**
	 * Holds the object created by getInstance. It stays null until the first call, and nothing in
	 * this class resets it afterwards.
	 */
	private static PMPAccessUtil instance = null;
	/**
	 * Only getConnectionTypeId writes to this logger, to record the exception it catches instead
	 * of rethrowing.
	 */
	private static Logger logger = Logger.getLogger(PMPAccessUtil.class.getName());

	/**
	 * Creates the shared instance on the first call and returns the same one afterwards. The null
	 * check is not synchronized.
	 */
	public static PMPAccessUtil getInstance() {
		// The class keeps no per-instance fields, so any object this creates behaves the same as
		// any other.
		if (instance == null) {
			instance = new PMPAccessUtil();
		}
		return instance;
	}

	public void updateConnectionDetails(Long resId, String connectionType) throws Exception {
		// Exceptions from the delegate reach the caller unchanged through the throws clause.
		AMPRequestUtils.updateConnectionDetails(resId, connectionType);
	}

	public void connectionAudit(String sysName, String accName, String userName, String userIPAddress,
			String auditMessage, String reason) throws Exception {
		// The six strings keep their order. The reason comes after the audit message, so swapping
		// the last two arguments records different text.
		AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage, reason);
	}

	public void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID, String tableName,
			String columnName) throws Exception {
		// The query is passed by reference, so any change the delegate makes to it shows up in the
		// caller's own SelectQuery.
		ConnectionUtils.addConnectionTypeUserMapSelectQuery(selectQuery, userID, tableName, columnName);
	}

	/**
	 * Static, so it can be called without getInstance. The settings come from
	 * AMPUtils.getGateWaySettingsRestApi.
	 */
	public static Properties getGatewaySettingsFromDB() throws Exception {
		return AMPUtils.getGateWaySettingsRestApi();
	}
	
	/**
	 * The three overloads differ only in the order and type of their arguments. (Long, String,
	 * Long) passes the logged-in user, and (Long, Long, String) passes an account id. Swapping the
	 * id and the connection type selects a different overload.
	 */
	public JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionType,Long loggedInUserId) throws Exception {
		// The logged-in user id goes last, after the connection type.
		return ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, connectionType,loggedInUserId);
	}
	
	public JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionType) throws Exception {
		// This form passes neither a user id nor an account id.
		return ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, connectionType);
	}

	public JSONObject getConnectionAdvSettingsJSON(Long resourceId, Long accountId, String connectionType)
			throws Exception {
		// The account id sits between the resource id and the connection type, unlike the user id
		// in the three-argument overload above.
		return ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, accountId, connectionType);
	}

	public Map<String, String> getRemoteAppDetails(Long applicationId) throws Exception {
		return AMPUtils.getRemoteAppDetails(applicationId);
	}

	public boolean addConnectionTypeForUser(String[] connectionType, long userId) throws Exception {
		return AMPUtils.addConnectionTypeForUser(connectionType, userId);
	}

	public ArrayList<String> getUserBasedConnectionTypesNames(Long userId, boolean isName) throws Exception {
		return AMPUtils.getUserBasedConnectionTypesNames(userId, isName);
	}

	/**
	 * notifyUser takes a list, so the single user is wrapped in a one-element list. The
	 * notification carries only NOTIFICATION_TYPE 10.
	 */
	public void removeNotification(Long userId) throws Exception {
		// Each call builds a new list, so the caller's id is never added to a shared collection.
		List<Long> userIdAsList = new ArrayList<Long>();
		userIdAsList.add(userId);
		JSONObject notificationObject = new JSONObject();
		notificationObject.put("NOTIFICATION_TYPE", 10);
		// Exceptions from notifyUser propagate, unlike in getConnectionTypeId below.
		AMPNotificationUtils.notifyUser(userIdAsList, notificationObject);
	}

	/**
	 * Returns 1L when nothing matches or when any exception occurs. The exception is logged, not
	 * thrown.
	 */
	public Long getConnectionTypeId(String connTypeSearch) {
		// This is the result when no branch matches. For example, "telnet" is not part of rdp, vnc
		// or ssh and is not "https", so the method returns 1L.
		Long connType = 1L;
		// The names rdp, vnc and ssh share no letter, so a non-empty search text matches at most
		// one of the three substring checks.
		try {
			// The check is reversed: it asks whether the search text is part of the name, not the
			// other way round. For example, "sh" or "s" selects ssh, and "rd" selects rdp. A null
			// search throws NullPointerException here, which is caught, so the result is 1L.
			if ("rdp".contains(connTypeSearch)) {
				// contains is case-sensitive. "r", "dp" and "rdp" all reach this line, but "RDP"
				// does not and falls back to 1L.
				connType = AMPUtils.getConnectionTypeId("rdp");
			}
			// The checks are not exclusive. When the search text is part of more than one name,
			// the later match overwrites the earlier result.
			if ("vnc".contains(connTypeSearch)) {
				connType = AMPUtils.getConnectionTypeId("vnc");
			}
			if ("ssh".contains(connTypeSearch)) {
				connType = AMPUtils.getConnectionTypeId("ssh");
			}
			// https needs an exact match, unlike the substring checks above.
			if ("https".equals(connTypeSearch)) {
				// Text such as "http" or "HTTPS" matches neither this check nor the substring
				// checks, so it returns 1L.
				connType = AMPUtils.getConnectionTypeId("https");
			}
		} catch (Exception e) {
			// The stack trace is logged at SEVERE and the method then returns normally with
			// connType.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return connType;
	}

	public boolean isVaildConnCount() throws Exception {
		return AMPUtils.isVaildConnCount();
	}

	public LinkedHashMap<String, Integer> getConnectionTypeMap() throws Exception {
		return AMPUtils.getConnectionTypeMap();
	}

	@Override
	public String getConnectionType(Long resourceId) throws Exception {
		// The resource id is passed unchanged, and the delegate's string is returned as is.
		return AMPUtils.getConnectionType(resourceId);
		
	}

	@Override
	public String getConnectionTypeName(Long connectionTypeId) throws Exception {
		return AMPUtils.getConnectionTypeName(connectionTypeId);
		
	}

	@Override
	public void updatePrivateConnectionDetails(Long resId, Long userId) throws Exception {
		// Both ids are passed unchanged. The delegate decides what a private connection row holds.
		AMPUtils.updatePrivateConnectionDetails(resId, userId);
	}

	@Override
	public void deletePrivateConnectionDetails(Long resId, Long userId) throws Exception {
		AMPUtils.deletePrivateConnectionDetails(resId, userId);
	}

	@Override
	public List<Long> getManageResourceIds() throws Exception {
		// The list is returned exactly as the delegate builds it. No filtering happens here.
		return AMPUtils.getManageResourceIds();
	}

	@Override
	public Boolean isPrivateConnection(Long resourceId) throws Exception {
		return AMPUtils.isPrivateConnection(resourceId);
	}

	@Override
	public Boolean isOwnedConnection(Long resourceId) throws Exception 
	{
		return AMPUtils.isOwnedConnection(resourceId);
	}
	
	@Override
	public Boolean isPrivateConnectionForUser(Long resourceId, Long userId) throws Exception 
	{
		return AMPUtils.isPrivateConnectionForUser(resourceId, userId);
	}

	@Override
	public void revokeSharePermission() throws Exception 
	{
		// The interface method revokeSharePermission maps to deleteSharepermissions. It takes no
		// arguments, so it names no resource or user to act on.
		AMPUtils.deleteSharepermissions();
	}

	@Override
	public HashMap<String, Long[]> isConnectionGroupAccesible(Long loginId, Long[] connGrpIdArr) {
		// This method declares no checked exception, unlike its neighbours, so the delegate cannot
		// throw one through it.
		return AMPUtils.isConnectionGroupAccesible(loginId, connGrpIdArr);
	}

	@Override
	public void replicateOwnerPrivateConn() throws Exception 
	{
		// Takes no arguments, so what gets replicated depends only on the delegate.
		AMPUtils.replicateOwnerPrivateConn();
	}
	
	
	/**
	 * 
	 * @return AMPConnectionTypes as JSON Object
	 * @throws Exception
	 */
	public JSONObject getAMPConnectionTypes() throws Exception {
		return ConnectionUtils.getAMPConnectionTypes();
	}

	@Override
	public String getConnectionProtocol(Long resourceId) throws Exception {
		// Uses the same protocol lookup as ConnectionsAdvSettingsUtils, so the protocol returned
		// here selects the same settings table.
		return ConnectionUtils.getProtocol(resourceId, true);
	}

	public void addConnectionDetails(Long resourceId, String syncType) throws Exception {
		// syncType is passed unchanged, and the delegate decides how each value is handled.
		AMPIntegUtil.addConnectionDetails(resourceId, syncType);
	}

	public Long addSharedRemoteAppList(String[] remoteAppIds) throws Exception {
		// The string ids are converted with PMPUtils.getValidLongArrayFromStringArray first. The
		// Long[] overload below skips that conversion.
		return RemoteAppUtil.addSharedRemoteAppList(PMPUtils.getValidLongArrayFromStringArray(remoteAppIds));
	}
	
	public Long addSharedRemoteAppList(Long[] remoteAppIds) throws Exception {
		// The Long ids reach RemoteAppUtil directly, without the string conversion done by the
		// overload above.
		return RemoteAppUtil.addSharedRemoteAppList(remoteAppIds);
	}

	public JSONObject getRemoteAppMappingTableDetails(String operationType) {
		// There is no throws clause, so any failure must be handled inside RemoteAppUtil.
		return RemoteAppUtil.getRemoteAppMappingTableDetails(operationType);
	}

	public JSONObject getRemoteAppModelForResource(Long resourceId) throws Exception {
		return RemoteAppUtil.getRemoteAppModelForResource(resourceId);
	}

	public boolean isRemoteAppListExist(Long sharedRemoteAppListId) {
		return RemoteAppUtil.isRemoteAppListExist(sharedRemoteAppListId);
	}

	public JSONObject getSharedRemoteApp(Long accountId, Long userId) throws Exception {
		// The two-argument form passes no access type. The three-argument overload below adds one.
		return RemoteAppUtil.getSharedRemoteApp(accountId, userId);
	}

	public JSONObject getSharedRemoteApp(Long accountId, Long userId, String accessType) throws Exception {
		// accessType is passed as the caller gives it.
		return RemoteAppUtil.getSharedRemoteApp(accountId, userId, accessType);
	}

	public Long getAllowedConnectionUserCount() {
		// Returns the delegate's count unchanged, including a null if the delegate returns one.
		return AMPUserUtil.getAllowedConnectionUserCount();
	}

	public HashMap<Long, Boolean> isConnectionTypeRoleMap() {
		return AMPUserUtil.isConnectionTypeRoleMap();
	}

	public boolean isConnectionTypeRole(Long roleId) {
		return AMPUserUtil.isConnectionTypeRole(roleId);
	}

	public JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId) throws Exception {
		// The two-argument form passes no access type. The overload below adds a precomputed one.
		return RemoteAppUtil.getSharedRemoteAppForDomainAuthentication(resourceId, userId);
	}

	public JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId, String calculatedAccessType)
			throws Exception {
		// The access type is expected to be computed already by the caller, and it is not
		// recalculated here.
		return RemoteAppUtil.getSharedRemoteAppForDomainAuthentication(resourceId, userId,calculatedAccessType);
	}

	public boolean isFileTransferAllowed(Long resourceId) {
		// The file-transfer and advanced-setting checks below are per resource and take the
		// resource id as given.
		return AMPUtils.isFileTransferAllowed(resourceId);
	}

	public boolean isAdvancedSettingAllowed(Long resourceId) {
		return AMPUtils.isAdvancedSettingAllowed(resourceId);
	}
	
	public boolean isRemoteAppAllowed(Long userId) {
		// This user-level check pairs with removeRemoteAppShareForUser. The check asks whether
		// remote apps are allowed, and the removal takes away existing shares.
		return AMPUserUtil.isRemoteAppAllowed(userId);
	}

	public void removeRemoteAppShareForUser(Long userId) {
		RemoteAppUtil.removeRemoteAppShareForUser(userId);
	}

	public boolean isRemoteAppAllowedForRole(Long roleId) {
		// This role-level check pairs with removeRemoteAppShareForRoleUsers below, which acts on
		// every user of the role through the delegate.
		return RemoteAppUtil.isRemoteAppAllowedForRole(roleId);
	}

	public void removeRemoteAppShareForRoleUsers(Long roleId) {
		RemoteAppUtil.removeRemoteAppShareForRoleUsers(roleId);
	}

	public String[] getConnectionTypeRoleCategoryName() {
		return AMPUserUtil.getConnectionTypeRoleCategoryName();
	}

	public boolean isRemoteAppFeatureUsed() throws Exception {
        return RemoteAppUtil.isRemoteAppFeatureUsed();
	}

	public void updateGatewayAttr(Map<String, String> data) throws Exception {
		// The map is passed by reference. Keys and values are read by AMPUtils.updateGatewayAttr.
		AMPUtils.updateGatewayAttr(data);
	}

	public boolean doesCommandsGroupExist() {
		return CommandControlUtils.doesCommandsGroupExist();
	}

	public JSONObject getCommandsForHandshakeParam(Long accountId, Long resourceId, String userName) {
		// Arguments keep the order account, resource, user name, the same as in the delegate.
		return CommandControlUtils.getCommandsForHandshakeParam(accountId,resourceId,userName);
	}
	public JSONObject getLevelComputedCommands(Long accountId,Long resourceId,String userName) {
		// Takes the same three arguments as getCommandsForHandshakeParam but asks a different
		// delegate method.
		return CommandControlUtils.getLevelComputedCommands(accountId,resourceId,userName);
	}

	@Override
	public boolean isCommandControlConfigured(Long accountId, long resourceId, String userName) {
		// resourceId is a primitive long in this signature, so a null Long from a caller fails on
		// unboxing before the delegate runs.
		return CommandControlUtils.isCommandControlConfigured(accountId,resourceId,userName);
	}

	public ArrayList<String> getCommandGroupsForAccountAsStringArray(Long accountId) {
		// The account and resource forms below return group ids as strings, the same form the
		// update methods take.
		return CommandControlUtils.getCommandGroupsForAccountAsStringArray(accountId);
	}

	public ArrayList<String> getCommandGroupsForResourceAsStringArray(Long resourceId) {
		return CommandControlUtils.getCommandGroupsForResourceAsStringArray(resourceId);
		
	}

	public void updateCommandGroupIdsForAccountInDO(ArrayList<String> commandGroupIds, Row accountRow, DataObject dataObject) {
		// Returns nothing, so the delegate's result reaches the caller only through the Row and
		// DataObject it passed in.
		CommandControlUtils.updateCommandGroupIdsForAccountInDO(commandGroupIds,accountRow,dataObject);
		
	}

	public void updateCommandGroupIdsForResourceInDO(ArrayList<String> commandGroupIds, Row resourceRow, DataObject dataObject) {
		// Same in-place pattern as the account version, applied to a resource row.
		CommandControlUtils.updateCommandGroupIdsForResourceInDO(commandGroupIds,resourceRow,dataObject);
		
	}

	public void PrepopulateAMPTables() throws Exception {
		// The method name PrepopulateAMPTables maps to populateAMPTablesFromXML.
		AMPOrgUtil.populateAMPTablesFromXML();
		
	}
	public boolean isCommandAllowed(String command, SessionInformation sessionInformation) {
		// The session information object is handed over unchanged. The delegate decides whether
		// the command is allowed.
		return CommandControlUtils.isCommandAllowed(command, sessionInformation);
	}

    public Boolean isHttpsGatewayServerRunning() {
		// Always asks about the HTTPS gateway by passing true.
		return HttpJumpServerUtil.isJumpServerRunning(true);
	}

	public Set<String> getValidRemoteAppIds(String[] remoteAppIdsStringArray, Long resourceId) throws Exception {
		// The string ids and the resource id go to RemoteAppUtil, which returns the set of ids.
		return RemoteAppUtil.getValidRemoteAppIds(remoteAppIdsStringArray,resourceId);
	}
	
	public boolean isRemoteAppAssociated(Long accountId) throws Exception {
		// The account id goes to ConnectionUtils, not RemoteAppUtil.
		return ConnectionUtils.isRemoteAppAssociated(accountId);
	}

    /**
     * recordingId is a primitive long, so a null Long from a caller fails on unboxing before the
     * delegate runs.
     */
    public boolean handleApproveRejectStatusOfDelete(long recordingId, boolean isApprove,
			HttpServletRequest request) {
		return WebSessionUtils.handleApproveRejectStatusOfDelete(recordingId, isApprove, request);
	}

	public boolean isResourceUrlConfiguredForResource(Long resourceId) {
		return WebSessionDbUtils.isResourceUrlConfiguredForResource(resourceId);
	}

    public boolean raiseDeleteSessionPlayBackRequest(long recordingId, HttpServletRequest request) {
		// As in handleApproveRejectStatusOfDelete, recordingId is a primitive long, so a null Long
		// fails on unboxing before the delegate runs.
		return WebSessionUtils.raiseDeleteSessionPlayBackRequest(recordingId, request);
	}

    public void moveAllUnclosedSessions(String sessionid) {
		// The session id string is passed unchanged.
		WebSessionUtils.moveAllUnclosedSessions(sessionid);
	}

	public JSONObject getWebSessionRecordingViewPermissions(Long userId) throws Exception {
		return WebSessionUtils.getWebSessionRecordingViewPermissions(userId);
	}

	public Long getNoOfPendingRequestForDeleteWebsiteSessionPlay(Long userId) {
		return WebSessionDbUtils.getNoOfPendingRequestForDeleteWebsiteSessionPlay(userId);
	}

	public HashMap webSessionRecordingAccountStatus(Long accountId) {
		// The raw HashMap return type carries no key or value types, so callers must cast the
		// entries they read.
		return WebSessionDbUtils.webSessionRecordingAccountStatus(accountId);
	}

    public JSONObject storeRecordedSession(JSONObject requestParams, InputStream uploadedInputStream,
			String sessionId) throws Exception {
		// This method neither reads nor closes the stream. That is left to the delegate or the
		// caller.
		return WebSessionUtils.storeRecordedSession(requestParams, uploadedInputStream, sessionId);
	}

    public void purgeWebRecordedSessionAuditForAllOrgs() {
		WebSessionUtils.purgeWebRecordedSessionAuditForAllOrgs();
	}

	public boolean isUrlConfigured(String urlToCheck) {
		return WebSessionUtils.isUrlConfigured(urlToCheck);
	}

	public Boolean isSessionRecordingEnableGlobally(Boolean isGateway) {
		// isGateway is a boxed Boolean and is passed unchanged, so a null reaches the delegate.
		return WebSessionUtils.isSessionRecordingEnableGlobally(isGateway);
	}

	public JSONObject urlDetailsMap(String urlFromGatewaySession, boolean isGateway, Long userId) {
		// The gateway flag here is a primitive boolean, so it can never be null, unlike the
		// Boolean above.
		return WebSessionDbUtils.urlDetailsMap(urlFromGatewaySession, isGateway, userId);
	}

	public boolean isSessionRecordingEnabledAtResourceLevel(Long resourceId) {
		return WebSessionDbUtils.isSessionRecordingEnabledAtResourceLevel(resourceId);
	}

	public Map webSessionRecordingDetails(Long resID) {
		// The raw Map return type leaves key and value types unchecked, as with
		// webSessionRecordingAccountStatus.
		return WebSessionDbUtils.webSessionRecordingDetails(resID);
	}

	public SelectQuery getActiveSessionQuery() {
		// Returns the delegate's query object, which callers may extend before running it.
		return WebSessionDbUtils.getActiveSessionQuery();
	}

	public void changeAccountSettings(boolean webSessionRecording, Long resourceId, String webSessionRecording1) {
		// The boolean and the string setting are passed side by side. The delegate decides how
		// they relate.
		WebSessionDbUtils.changeAccountSettings(webSessionRecording, resourceId, webSessionRecording1);
	}

	public boolean isGatewaySessionRecordingEnabledAtResourceLevel(Long resourceId) {
		// This check is separate from isSessionRecordingEnabledAtResourceLevel and calls a
		// different delegate method.
		return WebSessionDbUtils.isGatewaySessionRecordingEnabledAtResourceLevel(resourceId);
	}

	public HashMap getRecordingSettingsAtResourceLevel(Long resourceId) {
		return WebSessionDbUtils.getRecordingSettingsAtResourceLevel(resourceId);
	}

	public String getEnabledAppName() {
		return WebRecordingIntegrationUtils.getEnabledAppName();
	}

	public void uploadAutoLogonFile(File file, long auditId) {
		// auditId is a primitive long, so a null Long from a caller fails on unboxing.
		UploadUtils.uploadAutoLogonFile(file, auditId);
	}

	public String getWebsiteRecordedSessionTableName() {
		return WebSessionUtils.getWebsiteRecordedSessionTableName();
	}

	public JSONObject getGatewaySessionDetails(String host, String webUrl, String jSessionId) {
		// host, webUrl and jSessionId keep their order into the delegate.
		return HttpsGatewayAPIUtils.getGatewaySessionDetails(host, webUrl, jSessionId);
	}

	public Boolean isOldGatewayModel() {
		// The method name isOldGatewayModel maps to isOldModel in the custom property utility.
		return GatewayServerCustomPropertyUtils.isOldModel();
	}

	public boolean isCategoryConnType(ArrayList<Long> categoryIndices)
			throws Exception {
		// The category check is delegated to RoleTree.
		return RoleTree.isCategoryConnType(categoryIndices);
	}

	public Long getUsersInConnectionRole(Long[] userIdsLong) throws Exception {
		return AMPUserUtil.getUsersInConnectionRole(userIdsLong);
	}

	public String getAmpSnmpTrapOID(String operationType) throws Exception {
		// Objects.toString with a null default returns null rather than the text "null" when no
		// OID is found. Otherwise it returns the OID's toString.
		return Objects.toString(AmpPamSnmpTrapOID.getOidForOperation(operationType), null);
	}

	public Long getResourceIdFromUrl(String recordingUrl, Long userId) {
		// recordingUrl and userId are passed unchanged.
		return WebSessionDbUtils.getResourceIdFromUrl(recordingUrl, userId);
	}

	public void moveUnmovedFiles() {
		WebSessionUtils.moveUnmovedFiles();
	}

	public void copyWebSessionsFromPrimToSec(String newLocation, String oldLocation, boolean isSecondary, boolean isLocationChange) {
		// The four arguments keep their order: new location, old location, then the two flags.
		WebSessionUtils.copyWebSessionsFromPrimToSec(newLocation, oldLocation, isSecondary, isLocationChange);
    }

	@Override
	public String getSFTPSessionTableName() {
		// Returns the table name as the delegate computes it.
		return SFTPUtils.getSFTPSessionTableName();
	}

	@Override
	public String getSFTPTransferInfoTableName() {
		// The interface name getSFTPTransferInfoTableName maps to
		// getSFTPSessionTransferInfoTableName.
		return SFTPUtils.getSFTPSessionTransferInfoTableName();
	}

	public void createSFTPSessionTablesOrganization(Long orgId) {
		// The organization id is passed unchanged.
		SFTPUtils.createSFTPSessionTablesOrganization(orgId);
	}

	/**
	 * The method name is kept as spelled, and it calls saveSFTPTransferDetails. The second
	 * argument of the delegate is always null from this method, so callers cannot set it.
	 */
	public Long saveSFPTransferDetails(Long auditId, String sshKey, String fromResource, String toResource,
									   String fromFilePath, String toFilePath, String fileName, Long fileSize,
									   Long transferStartedTime, int transferType) {
		// Every caller argument moves one slot right in the delegate call, after auditId and the
		// fixed null.
		return SFTPDBUtils.saveSFTPTransferDetails(auditId,null,sshKey,fromResource,toResource,fromFilePath,toFilePath,fileName,fileSize,transferStartedTime,transferType);
	}

	public void updateDeleteTransferDetails(Long auditId, String sshKey, String fromResource, String fromFilePath, JSONArray deleteOperationDetails) {
		// The second argument is always null, as in saveSFPTransferDetails.
		SFTPDBUtils.updateDeleteTransferDetails(auditId, null, sshKey, fromResource, fromFilePath, deleteOperationDetails);
	}

	public void updateTransferStatus(Long transferId, int transferStatus) {
		// This two-argument form calls a separate two-argument delegate method, not the
		// four-argument one with defaults.
		SFTPDBUtils.updateTransferStatus(transferId, transferStatus);
	}

	/**
	 * Same as the four-argument form with failureReason null.
	 */
	public void updateTransferStatus(Long transferId, int transferStatus, int failedAtPercentage) {
		SFTPDBUtils.updateTransferStatus(transferId, transferStatus, failedAtPercentage, null);
	}

	public void updateTransferStatus(Long transferId, int transferStatus, int failedAtPercentage, String failureReason) {
		// All four values reach the delegate as given, including a null failureReason.
		SFTPDBUtils.updateTransferStatus(transferId, transferStatus, failedAtPercentage, failureReason);
	}

	public String getOperationTitle(int transferType, int transferStatus) {
		// Both int codes are passed unchanged, and the delegate returns the title text.
		return SFTPUtils.getOperationTitle(transferType,transferStatus);
	}

	public String getTotalTimeTaken(Long transferStartTime, Long transferEndTime) {
		// Start and end times are passed unchanged, and the delegate formats the difference.
		return SFTPUtils.getTotalTimeTaken(transferStartTime,transferEndTime);
	}

	public JSONObject getActiveSFTPTransfersCount(Long userId){
		// The method name here differs from the delegate activeSFTPTransfersCount.
		return SFTPDBUtils.activeSFTPTransfersCount(userId);
	}

}

package com.calvodex.amp.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.discovery.AMPAccessInterface;
import com.calvodex.amp.AMPRequestUtils;
import com.calvodex.amp.AMPUtils;
import com.calvodex.amp.ConnectionUtils;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 *	Any Util function which is to be accessed from PMP, should be exposed through AccessUtil.
 *	Create a new function in AMPAccessInterface and implement the method here.
 *	Through AccessUtil \ AMPAccessInterface, PMP can call the required method or function.
 *
 */
public class PMPAccessUtil implements AMPAccessInterface {

	/**
	 * Instances are obtained only through getInstance.
	 */
	private PMPAccessUtil() {
	}

	private static PMPAccessUtil instance = null;
	private static Logger logger = Logger.getLogger(PMPAccessUtil.class.getName());
	
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static PMPAccessUtil getInstance() {
		
		if(instance == null) {
			instance = new PMPAccessUtil();
		}
		
		return instance;
	}

	@Override
	public void updateConnectionDetails(Long resId, String connectionType) throws Exception {

		AMPRequestUtils.updateConnectionDetails(resId, connectionType);	
		
	}

	@Override
	public void connectionAudit(String sysName , String accName ,String userName, String userIPAddress , String auditMessage, String reason) throws Exception{

		AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage, reason);
		
	}

	@Override
	public void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID, String tableName, String columnName) throws Exception{
		
		ConnectionUtils.addConnectionTypeUserMapSelectQuery(selectQuery, userID, tableName, columnName);
	}
	
	/**
	 * Static and not an interface method, so it cannot be reached through an AMPAccessInterface
	 * reference.
	 */
	public static Properties getGatewaySettingsFromDB() throws Exception
	{	
		return AMPUtils.getGateWaySettingsRestApi();
	}

	@Override
	public JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionType) throws Exception
	{
		return ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, connectionType);
	}

	@Override
	public Map<String,String> getRemoteAppDetails(Long applicationId) throws Exception {
		return AMPUtils.getRemoteAppDetails(applicationId);
	}

	@Override
	public boolean addConnectionTypeForUser(String[] connectionType,long userId) throws Exception{
		return AMPUtils.addConnectionTypeForUser(connectionType, userId);
	}

	@Override
	public ArrayList<String> getUserBasedConnectionTypesNames(Long userId, boolean isName) throws Exception{
		return AMPUtils.getUserBasedConnectionTypesNames(userId, isName);
	}
	
	public void removeNotification(Long userId) throws Exception
	{
		// The notification goes to this single user.
		List<Long> userIdAsList = new ArrayList<Long>();		
		userIdAsList.add(userId);

		JSONObject notificationObject = new JSONObject();		
		// Only the type field is sent, with no other payload.
		notificationObject.put("NOTIFICATION_TYPE", 10);
		
		AMPNotificationUtils.notifyUser(userIdAsList, notificationObject);
	}

	@Override
	public String getConnectionType(Long resourceId) throws Exception {
		return AMPUtils.getConnectionType(resourceId);
		
	}
	@Override
	public Long getConnectionTypeId(String connTypeSearch) {
		// 1L is returned when no branch matches or when a lookup throws. Errors are logged, not
		// rethrown.
		Long connType = 1L;
		try {
	                	// This tests whether the literal contains the search text, so fragments
	                	// match. For example, "dp" takes this branch, and "s" or "h" match only
	                	// the ssh branch. The rdp branch passes the search text itself to the
	                	// lookup, while the others pass the full literal, so "dp" is looked up as
	                	// "dp". A null search makes contains throw; the catch handles it and 1L is
	                	// returned.
	                	if("rdp".contains(connTypeSearch)){
						connType = AMPUtils.getConnectionTypeId(connTypeSearch);
					}
					// These checks are independent, so a later match overwrites an earlier one.
					if("vnc".contains(connTypeSearch)){
						connType = AMPUtils.getConnectionTypeId("vnc");
					}
					if("ssh".contains(connTypeSearch)){
						connType = AMPUtils.getConnectionTypeId("ssh");
					}
					// https needs an exact match, unlike the substring checks above.
					if("https".equals(connTypeSearch)){
						connType = AMPUtils.getConnectionTypeId("https");
					}
					
	        } catch(Exception e) {
	            logger.log(Level.SEVERE, e.getMessage(), e);
	        }
		return connType;
	}
	
	@Override
	public String getConnectionTypeName(Long connectionTypeId) throws Exception {
		return AMPUtils.getConnectionTypeName(connectionTypeId);
		
	}

    @Override
    public boolean isVaildConnCount() throws Exception {
        return AMPUtils.isVaildConnCount();
    }

    @Override
    public LinkedHashMap<String, Integer> getConnectionTypeMap() throws Exception {
        return AMPUtils.getConnectionTypeMap();
    }

	@Override
	public void updatePrivateConnectionDetails(Long resId, Long userId) throws Exception {
		AMPUtils.updatePrivateConnectionDetails(resId, userId);
	}

	@Override
	public void deletePrivateConnectionDetails(Long resId, Long userId) throws Exception {
		AMPUtils.deletePrivateConnectionDetails(resId, userId);
	}

	@Override
	public List<Long> getManageResourceIds() throws Exception {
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
		AMPUtils.deleteSharepermissions();
	}

	@Override
	public HashMap<String, Long[]> isConnectionGroupAccesible(Long loginId, Long[] connGrpIdArr) {
		return AMPUtils.isConnectionGroupAccesible(loginId, connGrpIdArr);
	}

	@Override
	public void replicateOwnerPrivateConn() throws Exception 
	{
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
	
}

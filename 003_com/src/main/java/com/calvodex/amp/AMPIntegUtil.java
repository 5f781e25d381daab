package com.calvodex.amp;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point for connection operations. Most methods delegate to AMPPMPIntegUtil; the rest add
 * access flags, audit entries or a per-organisation table name on top.
 */
public class AMPIntegUtil {

    private static Logger logger =
        Logger.getLogger(AMPIntegUtil.class.getName());

    
    public static JSONObject addVNCConnection(String userName, String userIPAddress, String sysName, String accName,
            String password, String ipAddress, String domainName, Long vncPort, Boolean isEdit,
            String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled,
            String oldAccName, String oldResName) throws Exception {

        // The four port arguments are positional in the order ssh, rdp, vnc, sql. Each wrapper
        // fills its own slot and passes 0L for the others, so swapping two arguments stores the
        // port under the wrong protocol without any error.
        return addConnection (userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, 0L, vncPort, 0L, isEdit, 
                sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null);
    }
 
    public static JSONObject addSSHConnection(String userName, String userIPAddress, String sysName, String accName,
        String password, String ipAddress, String domainName, Long sshPort, Boolean isEdit,
        String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled,
        String oldAccName, String oldResName) throws Exception {

        return addConnection (userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, 0L, 0L, 0L, isEdit, 
                sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null);
    }

    public static JSONObject addRDPConnection(String userName, String userIPAddress, String sysName, String accName,
            String password, String ipAddress, String domainName, Long rdpPort, Boolean isEdit,
            String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled,
            String oldAccName, String oldResName) throws Exception {

        return addConnection (userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, rdpPort, 0L, 0L, isEdit, 
            sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null);
    }
    
    public static JSONObject addTelnetConnection (String userName, String userIPAddress, String sysName, String accName,
        String password, String ipAddress, String domainName, Boolean isEdit,
        String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled,
        String oldAccName, String oldResName) throws Exception {
    	    	
    	// Telnet takes no port parameter, so all four port slots are 0L.
    	return addConnection (userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, 0L, 0L, 0L, isEdit, 
                sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null);
    	
    }
    
    public static JSONObject addSqlConnection(String userName, String userIPAddress, String sysName, String accName,
        String password, String ipAddress, String defaultDb, Long sqlPort, Boolean isEdit,
        String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled,
        String oldAccName, String oldResName, Properties mssqlProps, String oracleSid, String connection_mode) throws Exception {
    
        // The SQL wrapper passes null in the domain slot. It carries the database name, MSSQL
        // properties, Oracle SID and connection mode in the trailing arguments, which every other
        // wrapper leaves null.
        return addConnection (userName, userIPAddress, sysName, accName, password, ipAddress, null, 0L, 0L, 0L, sqlPort, isEdit, 
            sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connection_mode);
    }
    
    public static JSONObject addConnection(String userName, String userIPAddress, String sysName, String accName,
            String password, String ipAddress, String domainName, Long sshPort, 
            Long rdpPort, Long vncPort, Long sqlPort, Boolean isEdit,
            String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled,
            String oldAccName, String oldResName, String defaultDb, 
            Properties mssqlProps, String oracleSid, String connection_mode ) throws Exception {
        
        return AMPPMPIntegUtil.addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 
            sshPort, rdpPort, vncPort, sqlPort, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, 
            oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connection_mode);
    }    

    public static void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID, String tableName, String columnName) throws Exception{
        ConnectionUtils.addConnectionTypeUserMapSelectQuery(selectQuery, userID, tableName, columnName);
    }

    public static JSONArray getResourceActionsMenuJson(HttpServletRequest request) throws Exception {
		return AMPPMPIntegUtil.getResourceActionsMenuJson(request);
	}
    
    public static JSONObject getAllResDetails() throws Exception {
        return AMPPMPIntegUtil.getAllResDetails();
    }

    public static JSONObject sendConnectionRequest(HttpServletRequest request) throws Exception {
		return AMPPMPIntegUtil.sendConnectionRequest(request);
	}
    
 	/**
 	 * When checkout is refused, the response holds only is_accessable=false and the delegate is
 	 * never called.
 	 */
 	public static JSONObject checkoutConnection(HttpServletRequest request) throws Exception{
        JSONObject response = new JSONObject();
        if(!ConnectionUtils.isCheckoutAllowed(request))
        {
            response.put("is_accessable",false);
        }
        else
        {
            response = AMPPMPIntegUtil.checkoutConnection(request);
            response.put("is_accessable",true);
        }
        return response;
    }

    public static JSONObject checkinConnection(HttpServletRequest request) throws Exception{
        JSONObject response = new JSONObject();
        // The empty object created above is replaced. is_accessable is always true here because
        // check-in performs no access check.
        response = AMPPMPIntegUtil.checkinConnection(request);
        response.put("is_accessable",true);
        return response;
    }

    public static JSONObject getConnectionDetails(HttpServletRequest request) throws Exception {
    	JSONObject connection = new JSONObject();
    	
    	connection = AMPPMPIntegUtil.getConnectionDetails(request);
        // The key is read exactly as spelled, "REOURCE_ID". org.json's get throws if the key is
        // missing, and the cast fails unless the value is a Long.
        Long resId = (Long) connection.get("REOURCE_ID");
        String protocol = ConnectionUtils.getProtocol(resId, true);
        connection.put("PROTOCOL", protocol);
     
        Boolean isTicketingEnabled = PMPUtils.isSettingEnabled("ENFORCERESETHELPDESK");
        connection.put("ISTICKETINGENABLED", isTicketingEnabled);
        
	    return connection;
    }
    
    public static JSONObject deleteConnections(HttpServletRequest request) throws Exception{
        String[] deleteIDs = AuthorizationUtil.getParameterValues(request,"RESOURCE_IDS");
        Long[] resourceIdArray = PMPUtils.getValidLongArrayFromStringArray(deleteIDs);
        // Names are collected before the delete runs. The audit loop below reads from this map
        // rather than looking anything up afterwards.
        Map<String,String> nameMap = AMPPMPIntegUtil.getResourceAndAccountName(Arrays.asList(resourceIdArray));
        JSONObject response = AMPPMPIntegUtil.deleteConnections(request);
        String loginUser = PersistenceHandler.getUserName(PersistenceHandler.getUserId(request));
        String ipAddress = ClientUtil.getRemoteHost(request);
        String responseMessage = "";
        if (response.getBoolean("IS_SUCCESS")) {
        	// This writes one audit entry per resource name. Map keys are unique, so two deleted
        	// resources sharing a name produce a single entry. An empty map leaves the message as
        	// an empty string even on success.
        	for (String resourceName : nameMap.keySet()) {
        		responseMessage = I18NUtil.getMsg("amp.connection.connection_delete_success");
        		String accountName = nameMap.get(resourceName);
            	AMPAuditUtils.connectionAudit(resourceName, accountName, loginUser, 
            			ipAddress, AMPAuditConstants.CONNECTION_DELETED, responseMessage);
        	}
        }
        else {
        	// A failure is audited once, with placeholder text for resource, account and reason,
        	// because no per-resource outcome is taken from the response.
        	AMPAuditUtils.connectionAudit(I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, 
        			ipAddress, AMPAuditConstants.CONNECTION_DELETE_FAILED, I18NUtil.getMsg("java.AddAccountAction.NA"));
    		responseMessage = I18NUtil.getMsg("amp.connection.connection_delete_failure");
        }
        // REASON is stripped before returning, and the client gets MESSAGE in its place.
        if (response.has("REASON")) {
        	response.remove("REASON");
        }
        response.put("MESSAGE", responseMessage);
        return response;
    }
    
    public static String getConnectionAuditTableName() {
    	return getConnectionAuditTableName(false);
    }
    /**
     * Without MSP, the base table name is always returned. With MSP, organisation "1" or no
     * organisation uses the base name and any other gets a suffix, e.g. org "7" gives
     * "AMP_ConnectionAudit_7". retrieveHomeOrganization is unboxed here, so it must not be null
     * when MSP is enabled.
     */
    public static String getConnectionAuditTableName(Boolean retrieveHomeOrganization) {
    	String auditTableName = "AMP_ConnectionAudit";
    	if(MSPUtil.isMSPEnabled) {
			// Asking for the home organisation as an MSP user, or as an MSP admin on another org,
			// skips the org suffix.
			if(retrieveHomeOrganization && (MSPUtil.isMSPUserInThreadLocal() || MSPUtil.isMSPAdminOnOtherOrg())) {
				return auditTableName;
			}
			String orgId =  MSPUtil.getOrgIdFromThreadLocal();
			if(orgId != null) {
				if(!"1".equals(orgId)){
					auditTableName += "_"+orgId;
				}
			}
		}
    	return auditTableName;
    }
    
    public static byte[] downloadFilesRemotely(String name,String dir,String key) {
		// The short form passes null for the IP address and user name.
		return downloadFilesRemotely(name, dir, key, null, null);
    }
    public static byte[] downloadFilesRemotely(String name,String dir,String key,String ipAddress,String userName) {
		return AMPPMPIntegUtil.downloadFilesRemotely(name, dir, key, ipAddress, userName);
    }

    public static JSONObject transfersFiles(byte[] data,String fileName,String key,String keyDESC,
    										String ipAddress,String userName) {
        return AMPPMPIntegUtil.transfersFiles(data, fileName, key, keyDESC, ipAddress, userName);
    }
    
    public static JSONObject uploadLocalFiles(HttpServletRequest request)throws Exception {

		return AMPPMPIntegUtil.uploadLocalFiles(request);
    }

    public static JSONObject getRemoteDirectory(long rId) {

        return AMPPMPIntegUtil.getRemoteDirectory(rId);
    }

    public static JSONObject cdBack(String key) {

        return AMPPMPIntegUtil.cdBack(key);
    }
    
    public static JSONObject cdUp(String dirName,String key) {

        return AMPPMPIntegUtil.cdUp(dirName, key);
    }

    public static void setGatewayPort(String port) throws IOException {
        AMPPMPIntegUtil.setGatewayPortProperty(port);
    }

    public static Properties getWieldProperties() {
        return AMPPMPIntegUtil.getWieldProperties();
    }

    public static JSONObject getWindowsDomainDetails() throws Exception {
        return AMPPMPIntegUtil.getWindowsDomainDetails();
    }

    public static JSONObject getTransferEligibleConnections() throws Exception {
		// Only the RDP and SSH connection types are listed. The null first argument is passed
		// through as is.
		ArrayList<Long> connectionTypeIdList=new ArrayList<>();
        connectionTypeIdList.add(AMPUtils.getConnectionTypeId("rdp"));
        connectionTypeIdList.add(AMPUtils.getConnectionTypeId("ssh"));
        return AMPPMPIntegUtil.getAllResDetails(null,connectionTypeIdList);
	}

}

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
 * Thin facade over AMPPMPIntegUtil and ConnectionUtils. Most methods pass their arguments through
 * unchanged, and a few add response fields or audit entries.
 */
public class AMPIntegUtil {

    /** The logger. */
    private static Logger logger = Logger.getLogger(AMPIntegUtil.class.getName());

    /**
     * Only the VNC port slot carries a value. The SSH, RDP and SQL ports are 0L, and the SQL-only
     * arguments are null.
     */
    public static JSONObject addVNCConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long vncPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {
        return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, 0L, vncPort, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);
    }

    /**
     * The port goes in the first Long slot, which is the SSH port. The other three ports are 0L.
     */
    public static JSONObject addSSHConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long sshPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {
        return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, 0L, 0L, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);

    }

    /**
     * The port goes in the second Long slot, which is the RDP port.
     */
    public static JSONObject addRDPConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long rdpPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {

        return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, rdpPort, 0L, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);
    }

    /**
     * Telnet takes no port, so all four port slots are 0L.
     */
    public static JSONObject addTelnetConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {
        return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, 0L, 0L, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);
    }

    /**
     * The domain slot is null here. The SQL port goes in the fourth Long slot, and defaultDb,
     * mssqlProps, oracleSid and connection_mode fill the trailing arguments.
     */
    public static JSONObject addSqlConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String defaultDb, Long sqlPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, Properties mssqlProps, String oracleSid, String connection_mode, boolean privateConnection) throws Exception {
        return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, null, 0L, 0L, 0L, sqlPort, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connection_mode, privateConnection);
    }

    /**
     * The four ports are positional Longs in the order ssh, rdp, vnc, sql. Swapping two of them
     * still compiles but sends the port to the wrong protocol.
     */
    public static JSONObject addConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long sshPort, Long rdpPort, Long vncPort, Long sqlPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, String defaultDb, Properties mssqlProps, String oracleSid, String connection_mode, boolean privateConnection) throws Exception {
        return AMPPMPIntegUtil.addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, rdpPort, vncPort, sqlPort, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connection_mode, privateConnection);
    }

    public static void addConnectionTypeUserMapSelectQuery(SelectQuery seledeleteConnectionsctQuery, Long userID, String tableName, String columnName) throws Exception {
        ConnectionUtils.addConnectionTypeUserMapSelectQuery(seledeleteConnectionsctQuery, userID, tableName, columnName);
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

    public static JSONObject checkoutConnection(HttpServletRequest request) throws Exception {
        JSONObject response = new JSONObject();
        // When checkout is refused, the delegate is never called and only is_accessable=false is
        // returned.
        if (!ConnectionUtils.isCheckoutAllowed(request)) {
            response.put("is_accessable", false);
        } else {
            // The delegate's object replaces the empty one, so is_accessable is added to whatever
            // it returned.
            response = AMPPMPIntegUtil.checkoutConnection(request);
            response.put("is_accessable", true);
        }
        return response;
    }

    public static JSONObject checkinConnection(HttpServletRequest request) throws Exception {
        JSONObject response = new JSONObject();
        // The delegate's object replaces the empty one. Checkin always reports is_accessable=true.
        response = AMPPMPIntegUtil.checkinConnection(request);
        response.put("is_accessable", true);
        return response;
    }

    public static JSONObject getConnectionDetails(HttpServletRequest request) throws Exception {
        JSONObject connection = new JSONObject();

        connection = AMPPMPIntegUtil.getConnectionDetails(request);
        // The key is read exactly as spelled here. JSONObject.get throws if the key is missing,
        // and the cast needs a Long value.
        Long resId = (Long) connection.get("REOURCE_ID");

        String protocol = ConnectionUtils.getProtocol(resId, true);
        connection.put("PROTOCOL", protocol);

        // ISTICKETINGENABLED mirrors the ENFORCERESETHELPDESK setting.
        Boolean isTicketingEnabled = PMPUtils.isSettingEnabled("ENFORCERESETHELPDESK");
        connection.put("ISTICKETINGENABLED", isTicketingEnabled);

        return connection;
    }

    public static JSONObject deleteConnections(HttpServletRequest request) throws Exception {

        String[] deleteIDs = AuthorizationUtil.getParameterValues(request, "RESOURCE_IDS");
        Long[] resourceIdArray = PMPUtils.getValidLongArrayFromStringArray(deleteIDs);
        // Names are resolved before deleteConnections runs, and the audit loop below uses only
        // this map. The map is keyed by resource name, so two IDs sharing a name produce a single
        // audit entry.
        Map<String, String> nameMap = AMPPMPIntegUtil.getResourceAndAccountName(Arrays.asList(resourceIdArray));
        JSONObject response = AMPPMPIntegUtil.deleteConnections(request);
        String loginUser = PersistenceHandler.getUserName(PersistenceHandler.getUserId(request));
        String ipAddress = ClientUtil.getRemoteHost(request);
        String responseMessage = "";
        // On success, each resolved name gets its own audit entry. If the map is empty, nothing is
        // audited and MESSAGE stays the empty string.
        if (response.getBoolean("IS_SUCCESS")) {
            for (String resourceName : nameMap.keySet()) {
                responseMessage = I18NUtil.getMsg("amp.connection.connection_delete_success");
                String accountName = nameMap.get(resourceName);
                AMPAuditUtils.connectionAudit(resourceName, accountName, loginUser, ipAddress, AMPAuditConstants.CONNECTION_DELETED, responseMessage);
            }
        } else {
            // A failed delete writes a single audit entry with placeholder names, however many IDs
            // were sent.
            AMPAuditUtils.connectionAudit(I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AMPAuditConstants.CONNECTION_DELETE_FAILED, I18NUtil.getMsg("java.AddAccountAction.NA"));
            responseMessage = I18NUtil.getMsg("amp.connection.connection_delete_failure");
        }
        // REASON is dropped from the reply, and MESSAGE is the only text returned.
        if (response.has("REASON")) {
            response.remove("REASON");
        }
        response.put("MESSAGE", responseMessage);
        return response;
    }

    public static String getConnectionAuditTableName() {

        // Defaults to the current organization's table rather than the home one.
        return getConnectionAuditTableName(Boolean.FALSE);

    }

    /**
     * Picks the audit table for the organization in the thread local. For example, org "5" maps to
     * AMP_ConnectionAudit_5, while org "1", a null org or MSP disabled map to AMP_ConnectionAudit.
     * With retrieveHomeOrganization set, an MSP user or an admin working on another org gets the
     * base table.
     */
    public static String getConnectionAuditTableName(Boolean retrieveHomeOrganization) {
        String auditTableName = "AMP_ConnectionAudit";

        if (MSPUtil.isMSPEnabled) {
            if (retrieveHomeOrganization && (MSPUtil.isMSPUserInThreadLocal() || MSPUtil.isMSPAdminOnOtherOrg())) {
                return auditTableName;
            }
            String orgId = MSPUtil.getOrgIdFromThreadLocal();
            if (orgId != null && !"1".equals(orgId)) {
                auditTableName += "_" + orgId;
            }
        }
        return auditTableName;
    }

    public static byte[] downloadFilesRemotely(String name, String dir, String key) {
        // No client address or user name is passed for this overload.
        return downloadFilesRemotely(name, dir, key, null, null);
    }

    public static byte[] downloadFilesRemotely(String name, String dir, String key, String ipAddress, String userName) {
        return AMPPMPIntegUtil.downloadFilesRemotely(name, dir, key, ipAddress, userName);
    }

    public static JSONObject transfersFiles(byte[] data, String fileName, String key, String keyDESC, String ipAddress, String userName) {
        return AMPPMPIntegUtil.transfersFiles(data, fileName, key, keyDESC, ipAddress, userName);
    }

    public static JSONObject uploadLocalFiles(HttpServletRequest request) throws Exception {
        return AMPPMPIntegUtil.uploadLocalFiles(request);
    }

    public static JSONObject getRemoteDirectory(long rId) {
        return AMPPMPIntegUtil.getRemoteDirectory(rId);
    }
    
    public static JSONObject cdBack(String key) {
        return AMPPMPIntegUtil.cdBack(key);
    }

    public static JSONObject cdUp(String dirName, String key) {
        return AMPPMPIntegUtil.cdUp(dirName, key);
    }

    public static Properties getWieldProperties() {

        return AMPPMPIntegUtil.getWieldProperties();

    }

    public static JSONObject getWindowsDomainDetails() throws Exception {
        return AMPPMPIntegUtil.getWindowsDomainDetails();
    }

    /**
     * Only RDP and SSH connections are eligible for transfer.
     */
    public static JSONObject getTransferEligibleConnections() throws Exception {
        ArrayList<Long> connectionTypeIdList = new ArrayList<Long>();
        connectionTypeIdList.add(AMPUtils.getConnectionTypeId("rdp"));
        connectionTypeIdList.add(AMPUtils.getConnectionTypeId("ssh"));
        return AMPPMPIntegUtil.getAllResDetails(null, connectionTypeIdList);
    }
}

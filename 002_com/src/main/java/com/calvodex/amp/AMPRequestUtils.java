package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * AMPRequestUtils This class is used for message data conversion for AMP
 * related requests
 */
public class AMPRequestUtils {

    /** The logger. */
    private static Logger logger = Logger.getLogger(AMPRequestUtils.class.getName());

    /**
     * grep Sub Resource API
     *
     * @param endPointPath
     * @param index
     * @return the path segment at index, or null if there is none
     */
    public static String grepSubResource(String[] endPointPath, int index) {

        // Returns the segment only if index is within the array. For example, length 5 with index
        // 4 returns the last segment, and index 5 returns null. Expects a non-negative index.
        if (endPointPath.length >= (index + 1)) {
            return endPointPath[index];
        }
        return null;
    }

    /**
     * grep Resource API
     *
     * @param request
     * @param endPointPath
     * @return eventType
     * @throws Exception
     */
    public static String grepResource(HttpServletRequest request, String[] endPointPath) throws Exception {
        // Fewer than 3 segments is a bad request. With exactly 3, the event type comes from the
        // requestType parameter, where null or empty means invalid_endpoint. Otherwise segment 3
        // is the event type.
        if (endPointPath.length < 3) {
            return "bad_request";
        } else if (endPointPath.length == 3) {
            String reqType = request.getParameter("requestType");
            if (reqType != null && !("".equals(reqType))) {
                return reqType;
            }
            return "invalid_endpoint";
        }
        return endPointPath[3];
    }

    /**
     * add Connection Handler
     *
     * @param request
     * @param endPointPath
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject addConnectionHandler(HttpServletRequest request, String[] endPointPath) throws Exception {
        // The connection type is segment 4, which is null when the path has 4 or fewer segments.
        String connectionType = grepSubResource(endPointPath, 4);
        StringBuilder clientMessage = new StringBuilder();
        JSONObject clientResponse = new JSONObject();
        // Stays the failure text unless the delegate reports status true.
        String responseMessage = I18NUtil.getMsg("amp.connection.connection_add_failure");
        // The connection-count limit is checked before any parameter is read.
        boolean isValid = AMPUtils.isVaildConnCount();
        if(isValid) {
            if (connectionType != null) {
                try {
                    String userName = request.getUserPrincipal().getName();
                    String userIPAddress = ClientUtil.getRemoteHost(request);
                    String accName = request.getParameter("addConnUsername");
                    String password = request.getParameter("addConnPassword");
                    String sysName = request.getParameter("addConnConnectionName");
                    String ipAddress = request.getParameter("addConnIPAddress");
                    String domainName = request.getParameter("addConnDomain");
                    String sqlType = request.getParameter("addSqlType");
                    String defaultDb = request.getParameter("addConnDb");
                    request.getParameter("addSqlType");
                    // A missing addConnPort throws NullPointerException, and a non-numeric one
                    // throws NumberFormatException. Both land in the catch below.
                    Long port = Long.parseLong(request.getParameter("addConnPort").toString());
                    String isAccessControlEnabled = request.getParameter("isAccessControl");
                    String isEditField = request.getParameter("isEdit");
                    String oldAccName = request.getParameter("RSN");
                    String oldResName = request.getParameter("prevResourceName");
                    String connection_mode = request.getParameter("connection_mode");
                    String mssql_instanceName = request.getParameter("mssql_instanceName");
                    String mssql_auth = request.getParameter("mssql_auth");
                    String oracle_sid = request.getParameter("oracle_sid");
                    String isPrivateConnectionEnabled = request.getParameter("isPrivateConn");
                    Properties mssqlProps = new Properties();

                    // MSSQL properties are built only for sql requests that carry mssql_auth.
                    // Properties rejects null values, so a missing instance name or
                    // connection_mode throws here.
                    if (connectionType.equals("sql") && mssql_auth != null) {
                        mssqlProps.setProperty("MSSQL_INSTANCE_NAME", mssql_instanceName);
                        mssqlProps.setProperty("MSSQL_PORT", port.toString());
                        mssqlProps.setProperty("MSSQL_CONNECTION", connection_mode);
                        // Windows authentication also needs an account name, and the branch is
                        // skipped without one.
                        if("win_auth".trim().equals(mssql_auth) && accName != null) {
                            mssqlProps.setProperty("MSSQLAUTH", "WIN_AUTH");
                            mssqlProps.setProperty("DOMAINNAME", "DOMAINNAME");
                            mssqlProps.setProperty("WIN_ACCNAME", accName);
                        }
                        // mssql_auth requires accName, because a null value makes setProperty
                        // throw.
                        if(mssql_auth.trim().equals("mssql_auth")) {
                            mssqlProps.setProperty("MSSQLAUTH", "MSSQL_AUTH");
                            mssqlProps.setProperty("MSSQLACCNAME", accName);
                        }
                    }

                    HashMap<String, String> resourceHash = new HashMap<String, String>();
                    HashMap<String, String[]> udfHash = new HashMap<String, String[]>();
                    boolean isEdit = false;
                    // Presence alone counts, so isEdit=false still means an edit.
                    if (isEditField != null) {
                        isEdit = true;
                    }
                    boolean accessControlEnabled = false; 
                    boolean privateConnection = true;
                    if (isAccessControlEnabled != null) {
                        accessControlEnabled = true;
                    }
                    // The isPrivateConn parameter works inversely: its presence turns
                    // privateConnection off.
                    if (isPrivateConnectionEnabled != null) {
                        privateConnection = false;
                    }
                    // With global sharing disabled, every connection is private without access
                    // control, whatever the request sent.
                    if (!PMPUtils.isSettingEnabled("IS_GLOBAL_SHARE")) {
                        privateConnection = true;
                        accessControlEnabled = false;
                    }
                    // sysType applies to VNC and RDP only. SSH always uses Linux, and SQL uses
                    // addSqlType.
                    String sysType = "Windows";
                    if (MSPUtil.isValid(domainName)) {
                        sysType = "WindowsDomain";
                    }

                    if (connectionType.equals("ssh")) {
                        clientResponse = AMPIntegUtil.addSSHConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, "Linux", resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, privateConnection);
                    } else if (connectionType.equals("vnc")) {
                        // VNC connections are always stored under the account name anonymous.
                        clientResponse = AMPIntegUtil.addVNCConnection(userName, userIPAddress, sysName, "anonymous", password, ipAddress, domainName, port, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, privateConnection);
                    } else if (connectionType.equals("rdp")) {
                        clientResponse = AMPIntegUtil.addRDPConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, privateConnection);
                    } else if (connectionType.equals("sql")) {
                        clientResponse = AMPIntegUtil.addSqlConnection(userName, userIPAddress, sysName, accName, password, ipAddress, defaultDb, port, isEdit, sqlType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, mssqlProps, oracle_sid, connection_mode, privateConnection);
                    }

                    // Only a Boolean true status counts as success, since a string "true" is not
                    // equal.
                    if (clientResponse.get("status").equals(true)) {
                        responseMessage = I18NUtil.getMsg("amp.connection.connection_edit_success");
                        if (!isEdit) {
                            // These keys contain spaces and must hold Long values, otherwise the
                            // cast throws.
                            long resourceId = (long) clientResponse.get("resource ID");
                            long accountId = (long) clientResponse.get("account ID");
                            // New connections also get an AMP_CONNECTION_DETAILS row and default
                            // advanced settings. Edits skip both.
                            updateConnectionDetails(resourceId, connectionType);
                            ConnectionsAdvSettingsUtils.setConnectionAdvSettings(resourceId,accountId,connectionType,null);
                            responseMessage = I18NUtil.getMsg("amp.connection.connection_add_success");
                        }
                        // The audit reason carries a protocol prefix. For example, an RDP add
                        // gives "RDP " + CONNECTION_ADDED.
                        String auditMessage = isEdit ? AMPAuditConstants.CONNECTION_MODIFIED : AMPAuditConstants.CONNECTION_ADDED;
                        String reason = auditMessage;
                        if (connectionType.equals("rdp")) {
                            reason = "RDP " + auditMessage;
                        } else if (connectionType.equals("ssh")) {
                            reason = "SSH " + auditMessage;
                        } else if (connectionType.equals("vnc")) {
                            reason = "VNC " + auditMessage;
                        } else if (connectionType.equals("sql")) {
                            reason = "SQL " + auditMessage;
                        } else {
                            reason = auditMessage;
                        }
                        AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage, reason);
                    }
                } catch (Exception e) {
                    clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed"));
                    logger.log(Level.SEVERE, I18N.getMsg("java.amp.addConnection.Failed"), e);
                }
            } else {
                clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed_invalidType"));
            }
            clientResponse.put("IS_SUCCESS", clientResponse.get("status"));
            clientResponse.put("MESSAGE", responseMessage);
        } else {
            // Over the connection limit, nothing is created and the reply is a plain failure.
            responseMessage = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");
            clientResponse.put("IS_SUCCESS", false);
            clientResponse.put("MESSAGE", responseMessage);
        }        
        return clientResponse;
    }
    
    /**
     * Persists one AMP_CONNECTION_DETAILS row that maps the resource to its connection-type id,
     * through a fresh DataObject passed to PersistenceHandler.update.
     */
    public static void updateConnectionDetails(long resourceId, String connectionType) throws Exception{
        DataObject connectionDetailsDO = PersistenceHandler.getNewDO();
        Row connectionDetailsRow = new Row("AMP_CONNECTION_DETAILS");
        connectionDetailsRow.set("RESOURCE_ID", resourceId);
        connectionDetailsRow.set("CONNECTION_TYPE_ID", AMPUtils.getConnectionSyncTypeId(connectionType));
        connectionDetailsDO.addRow(connectionDetailsRow);
        PersistenceHandler.update(connectionDetailsDO);
    }
}

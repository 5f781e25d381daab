/*
 * Handles REST-style connection requests: it picks the resource and sub-resource out of a split
 * endpoint path, and adds or edits SSH, VNC, RDP, SQL or HTTPS connections from request
 * parameters. addConnectionHandler checks the connection-count limit and edit rights, works out
 * the sharing flags, and hands the request to the AMPIntegUtil method for its type. A returned
 * status of true leads to extra steps: for a new connection a row in AMP_CONNECTION_DETAILS and
 * default advanced settings, then an audit entry in both cases. Every outcome is reported to the
 * client as an IS_SUCCESS and MESSAGE pair in one JSONObject.
 */
package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.UserMenuHandler;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Only static helpers, so no instance state is shared between requests apart from the logger.
 */
public class AMPRequestUtils {

    private static Logger logger = Logger.getLogger(AMPRequestUtils.class.getName());

    /**
     * Returns the path segment at the given index only when the array is long enough, so callers
     * get null for a missing segment. For example, a path of length 4 asked for index 4 fails the
     * check 4 >= 5 and yields null.
     */
    public static String grepSubResource(String[] endPointPath, int index) {
        if (endPointPath.length >= index + 1) {
            return endPointPath[index];
        }
        return null;
    }

    /**
     * Segment 3 names the resource. A three-segment path has no such segment, so the requestType
     * parameter is used instead. Shorter paths give "bad_request", and a missing or empty
     * parameter gives "invalid_endpoint". A path of length 5 returns element 3.
     */
    public static String grepResource(HttpServletRequest request, String[] endPointPath) throws Exception {
        if (endPointPath.length < 3)
            return "bad_request";

        if (endPointPath.length == 3) {
            String reqType = request.getParameter("requestType");
            if (reqType == null || "".equals(reqType))
                return "invalid_endpoint";

            return reqType;
        }

        return endPointPath[3];
    }

    /**
     * Adds or edits a connection whose type (ssh, vnc, rdp, sql or https)
     * is taken from index 4 of the endpoint path.
     */
    public static JSONObject addConnectionHandler(HttpServletRequest request, String[] endPointPath) throws Exception {
        // Null when the path has fewer than five segments; that case is reported later as an
        // invalid type.
        String connectionType = grepSubResource(endPointPath, 4);
        StringBuilder clientMessage = new StringBuilder();
        JSONObject clientResponse = new JSONObject();
        // Default message, kept whenever no later step replaces it, for example when a type
        // handler returns a status of false without throwing.
        String responseMessage = I18NUtil.getMsg("amp.connection.connection_add_failure");
        // The connection-count check is made up front and gates both adds and edits.
        boolean isValid = AMPUtils.isVaildConnCount();
        boolean isEdit = false;
        String oldResName = null;
        Long userID = null;
        boolean isConnRestricted = false;

        // Any value of isEdit, even an empty one, switches to edit mode; only its presence is
        // tested.
        if (request.getParameter("isEdit") != null) {
            isEdit = true;
        }
        oldResName = request.getParameter("prevResourceName");
        userID = PersistenceHandler.getUserId(request);
        // Edit rights are checked against the resource looked up by its previous name, before any
        // parameter is parsed. A restricted user gets an unauthorized-access audit and the
        // edit-failure message, and nothing is changed.
        if (isEdit) {
            Long resId = PersistenceHandler.getResourceId(oldResName, null);
            isConnRestricted = UserMenuHandler.isConnectionActionRestricted(resId,userID);
        }

        if (isConnRestricted) {
            AuthorizationUtil.unauthorizedAccessAudit(request);
            clientResponse.put("IS_SUCCESS", false);
            clientResponse.put("MESSAGE", I18NUtil.getMsg("amp.connection.connection_edit_failure"));
        } else {
            if (isValid) {
                if (connectionType != null) {
                    try {
                        String userName = request.getUserPrincipal().getName();
                        String userIPAddress = ClientUtil.getRemoteHost(request);
                        String accName = request.getParameter("addConnUsername");
                        String password = request.getParameter("addConnPassword"); //No I18N
                        String sysName = request.getParameter("addConnConnectionName");
                        String ipAddress = request.getParameter("addConnIPAddress");
                        String domainName = request.getParameter("addConnDomain");
                        String sqlType = request.getParameter("addSqlType");
                        String defaultDb = request.getParameter("addConnDb");
                        // A missing or non-numeric port throws here. The outer catch takes it, and
                        // the response has no status, so IS_SUCCESS ends up false.
                        Long port = Long.parseLong(request.getParameter("addConnPort").toString());
                        String isAccessControlEnabled = request.getParameter("isAccessControl");
                        String oldAccName = request.getParameter("RSN");
                        String connection_mode = request.getParameter("connection_mode");
                        String mssql_instanceName = request.getParameter("mssql_instanceName");
                        String mssql_auth = request.getParameter("mssql_auth");
                        String oracle_sid = request.getParameter("oracle_sid");
                        String isPrivateConnectionEnabled = request.getParameter("isPrivateConn");
                        Properties mssqlProps = new Properties();

                        // MSSQL properties are only filled for SQL requests that carry mssql_auth.
                        // Windows authentication also needs an account name, and a missing domain
                        // is stored as an empty string.
                        if (connectionType.equals("sql") && mssql_auth != null) {
                            mssqlProps.setProperty("MSSQL_INSTANCE_NAME", mssql_instanceName); // No I18N
                            mssqlProps.setProperty("MSSQL_PORT", port.toString());   //No I18N
                            mssqlProps.setProperty("MSSQL_CONNECTION", connection_mode); //No I18N
                            if ("win_auth".trim().equals(mssql_auth) && accName != null) {
                                mssqlProps.setProperty("MSSQLAUTH", "WIN_AUTH"); // No I18N
                                mssqlProps.setProperty("DOMAINNAME", domainName == null ? "" : domainName);   // No I18N
                                mssqlProps.setProperty("WIN_ACCNAME", accName);   // No I18N
                            }
                            if (mssql_auth.trim().equals("mssql_auth")) {
                                mssqlProps.setProperty("MSSQLAUTH", "MSSQL_AUTH");    // No I18N
                                mssqlProps.setProperty("MSSQLACCNAME", accName);   // No I18N
                            }
                        }


                        HashMap<String, String> resourceHash = new HashMap<>();
                        HashMap<String, String[]> udfHash = new HashMap<>();
                        boolean accessControlEnabled = false;
                        // The flag means private. The isPrivateConn parameter, when present, turns
                        // it off, so the connection is shared.
                        boolean privateConnection = true; // default value is private
                        if (isAccessControlEnabled != null) {
                            accessControlEnabled = true;
                        }
                        if (isPrivateConnectionEnabled != null) {
                            privateConnection = false;
                        }
                        // The order of these checks matters. With global sharing off, the
                        // connection is forced private with no access control. The non-owner check
                        // comes after that, so an edit by someone other than the owner still ends
                        // up shared even then.
                        if (!PMPUtils.isSettingEnabled("IS_GLOBAL_SHARE")) {
                            /* If this setting is not enabled, then connections added will always be private */
                            privateConnection = true;
                            accessControlEnabled = false;
                        }
                        if (isEdit && !PersistenceHandler.isResourceOwner(oldResName, userID)) {
                            /* If connection is modified by another user then share state is globalShare */
                            privateConnection = false;
                        }
                        // VNC, RDP and HTTPS use this system type. It becomes WindowsDomain only
                        // when MSPUtil.isValid accepts the domain. SSH always passes "Linux", and
                        // SQL passes the requested SQL type.
                        String sysType = "Windows";
                        if (MSPUtil.isValid(domainName)) {
                            sysType = "WindowsDomain";
                        }
                        // Each type handler fills clientResponse, and later steps read its
                        // "status", "resource ID" and "account ID" keys.
                        if (connectionType.equals("ssh")) {
                            clientResponse = AMPIntegUtil.addSSHConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, "Linux", resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, privateConnection);
                        } else if (connectionType.equals("vnc")) {
                            // VNC connections are stored under the fixed account name "anonymous".
                            clientResponse = AMPIntegUtil.addVNCConnection(userName, userIPAddress, sysName, "anonymous", password, ipAddress, domainName, port, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, privateConnection);
                        } else if (connectionType.equals("rdp")) {
                            clientResponse = AMPIntegUtil.addRDPConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, privateConnection);
                        } else if (connectionType.equals("sql")) {
                            clientResponse = AMPIntegUtil.addSqlConnection(userName, userIPAddress, sysName, accName, password, ipAddress, defaultDb, port, isEdit, sqlType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, mssqlProps, oracle_sid, connection_mode, privateConnection);
                        }
                        /*
                         * HTTPS connections have their own flow: the optional
                         * certificate is imported into the keystore and the
                         * target connection details are stored.
                         * */
                        else if (connectionType.equals("https")) {
                            // The certificate import is skipped when no certificate name is given,
                            // so HTTPS connections can be added without one.
                            String certificateName = request.getParameter("certificateName");
                            try { // To import certificate into keystore.
                                if (certificateName != null && !certificateName.isEmpty()) {
                                    HttpsTargetConnectionUtil.importCertificateIntoKeyStore(request);
                                    logger.log(Level.FINE, "Certificate imported into keystore");
                                } else {
                                    logger.log(Level.INFO, "No certificate provided by user");
                                }
                            } catch (Exception e) {
                                // Any import failure is rethrown as a generic exception, and the
                                // outer catch handles it. If the message mentions "empty", the
                                // status is set to false and the keystore-empty message is chosen
                                // first, so the client sees that message with IS_SUCCESS false.
                                logger.log(Level.SEVERE, e.getMessage(), e);
                                if(e.getMessage().contains("empty")){
                                    clientResponse.put("status", false);
                                    responseMessage = I18NUtil.getMsg("amp.connection.keystore_empty");
                                }
                                throw new Exception("Failed to import certificate into keystore");
                            }

                            // Trimming the connection url
                            ipAddress = HttpsTargetConnectionUtil.trimHttpConnectionUrl(ipAddress);

                            // To create a https connection
                            clientResponse  = AMPIntegUtil.addHTTPSConnection(
                                    userName,
                                    userIPAddress,
                                    sysName,
                                    "anonymous",  // Username is anonymous for HTTPS.
                                    "",  // Password is empty
                                    ipAddress,
                                    domainName,
                                    port,
                                    isEdit,
                                    sysType,
                                    resourceHash,
                                    udfHash,
                                    oldAccName,
                                    oldResName,
                                    privateConnection);

                            // A missing or false status is turned into an exception. This skips
                            // storing the target details and the audit, and the client gets the
                            // failure result.
                            if (!clientResponse.has("status") || !clientResponse.getBoolean("status")) {
                                throw new Exception();
                            } else {
                                Long resourceId = clientResponse.getLong("resource ID");
                                // The stored target details are keyed by the resource ID the
                                // connection handler returned, so this step must come after the
                                // connection is saved.
                                if (isEdit) { // Calling edit logic for httpsConnection
                                    HttpsTargetConnectionUtil.editTargetConnectionDetails(
                                            certificateName,
                                            sysName,
                                            resourceId,
                                            ipAddress);
                                } else {  // add logic
                                    HttpsTargetConnectionUtil.addTargetConnectionDetails(
                                            certificateName,
                                            sysName,
                                            resourceId,
                                            ipAddress);
                                }
                            }
                        }

                        // Success handling for every type. The edit-success message is set first
                        // and replaced for adds, once the add-only steps below have run.
                        if (clientResponse.get("status").equals(true)) {
                            responseMessage = I18NUtil.getMsg("amp.connection.connection_edit_success");
                            if (!isEdit) {
                                // adding entry to AMP_CONNECTION_DETAILS
                                long resourceId = (long) clientResponse.get("resource ID");
                                long accountId = (long) clientResponse.get("account ID");
                                updateConnectionDetails(resourceId, connectionType);
                                ConnectionsAdvSettingsUtils.setConnectionAdvSettings(resourceId, accountId, connectionType, null);
                                responseMessage = I18NUtil.getMsg("amp.connection.connection_add_success");
                            }

                            // Audit the connection add/edit operation
                            String auditMessage = isEdit ? AMPAuditConstants.CONNECTION_MODIFIED :
                                    AMPAuditConstants.CONNECTION_ADDED;
                            // The audit message stays unprefixed, and only the reason gets the
                            // type. An SSH add, for example, gives "SSH " followed by the
                            // connection-added constant.
                            String reason = auditMessage;
                            // The connection type is prefixed to the reason for audit reporting.

                            if (connectionType.equals("rdp")) {
                                reason = "RDP " + auditMessage;
                            } else if (connectionType.equals("ssh")) {
                                reason = "SSH " + auditMessage;
                            } else if (connectionType.equals("vnc")) {
                                reason = "VNC " + auditMessage;
                            } else if (connectionType.equals("sql")) {
                                reason = "SQL " + auditMessage;
                            }else if(connectionType.equals("https")){
                                reason = "HTTPS " + auditMessage;
                            } else {
                                reason = auditMessage;
                            }
                            // The account name from the request is audited. For HTTPS and VNC this
                            // may differ from the "anonymous" name actually stored.
                            AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage, reason);
                        }
                    } catch (Exception e) {
                        // Exceptions from any step above end here. They are logged with their
                        // stack trace, and whatever message was chosen so far stays in the
                        // response.
                        clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed"));
                        logger.log(Level.SEVERE, I18N.getMsg("java.amp.addConnection.Failed"), e);
                    }
                } else {
                    clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed_invalidType"));
                }
                // a missing or unknown connection type leaves no status; report it as a failure
                clientResponse.put("IS_SUCCESS", clientResponse.has("status") ? clientResponse.get("status") : false);
                clientResponse.put("MESSAGE", responseMessage);
            } else {
                // Reached when the connection-count check fails; no parameter is read and nothing
                // is stored.
                responseMessage = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");
                clientResponse.put("IS_SUCCESS", false);
                clientResponse.put("MESSAGE", responseMessage);
            }
        }
        return clientResponse;
    }

    /**
     * Stores the connection type of a newly added resource as a new AMP_CONNECTION_DETAILS row.
     * The type ID comes from AMPUtils.getConnectionSyncTypeId. It is called only on the add path,
     * so an edit leaves the existing row as it is.
     */
    public static void updateConnectionDetails(long resourceId, String connectionType) throws Exception {
        DataObject connectionDetailsDO = PersistenceHandler.getNewDO();
        Row connectionDetailsRow = new Row("AMP_CONNECTION_DETAILS");
        connectionDetailsRow.set("RESOURCE_ID", resourceId);
        connectionDetailsRow.set("CONNECTION_TYPE_ID", AMPUtils.getConnectionSyncTypeId(connectionType));
        connectionDetailsDO.addRow(connectionDetailsRow);
        // Persists the new data object holding just this one row; failures propagate to the
        // caller's catch block.
        PersistenceHandler.update(connectionDetailsDO);
    }
}

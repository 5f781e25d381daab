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

public class AMPRequestUtils {

    private static Logger logger = Logger.getLogger(AMPRequestUtils.class.getName());

    /**
     * Returns null when the path has no segment at index, so callers must null-check; index is
     * expected to be non-negative.
     */
    public static String grepSubResource(String[] endPointPath, int index) {
        if (endPointPath.length >= index + 1) {
            return endPointPath[index];
        }
        return null;
    }

    /**
     * Fewer than three segments is "bad_request". With exactly three, the resource comes from the
     * requestType parameter, and a missing or empty value gives "invalid_endpoint". Otherwise
     * segment 3 is the resource.
     */
    public static String grepResource(HttpServletRequest request, String[] endPointPath) throws Exception {
        if (endPointPath.length < 3) {
            return "bad_request";
        } else if (endPointPath.length == 3) {
            String reqType = request.getParameter("requestType");
            if(reqType != null && !"".equals(reqType)){
                return reqType;
            } else {
                return "invalid_endpoint";
            }
        }
        return endPointPath[3];
    }

    /**
     * The connection type is path segment 4, for example ssh, vnc, rdp or sql. The
     * connection-count check runs before anything else, so no connection is created once the limit
     * is reached.
     */
    public static JSONObject addConnectionHandler(HttpServletRequest request, String[] endPointPath) throws Exception
    {
        String connectionType = grepSubResource(endPointPath, 4);
        StringBuilder clientMessage = new StringBuilder();
        JSONObject clientResponse = new JSONObject();
        // Stays the failure message unless a handler reports status true.
        String responseMessage = I18NUtil.getMsg("amp.connection.connection_add_failure");
        boolean isValid = AMPUtils.isVaildConnCount();
        if (isValid) {
        if(connectionType != null){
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
                String sid_dbName = request.getParameter("addSqlType");
                // A missing or non-numeric addConnPort throws here, and the catch below turns that
                // into the generic add-failure path.
                Long port = Long.parseLong(request.getParameter("addConnPort").toString());
                String isEditField = request.getParameter("isEdit");
                String oldAccName =request.getParameter("RSN");
                String oldResName = request.getParameter("prevResourceName");
                String connection_mode=request.getParameter("connection_mode");
                String mssql_instanceName=request.getParameter("mssql_instanceName");
                String mssql_auth=request.getParameter("mssql_auth");
                String oracle_sid=request.getParameter("oracle_sid");
                String isPrivateConnectionEnabled = request.getParameter("isPrivateConn");
                Properties mssqlProps= new Properties();
                // The MSSQL properties are only filled for sql requests that send mssql_auth.
                // Otherwise an empty Properties is passed on.
                if (connectionType.equals("sql") && mssql_auth!=null ){
                    mssqlProps.setProperty("MSSQL_INSTANCE_NAME", mssql_instanceName);
                    mssqlProps.setProperty("MSSQL_PORT", port.toString());
                    mssqlProps.setProperty("MSSQL_CONNECTION", connection_mode);
                    if("win_auth".trim().equals(mssql_auth) && accName!=null){
                      mssqlProps.setProperty("MSSQLAUTH", "WIN_AUTH");
                      mssqlProps.setProperty("DOMAINNAME", "DOMAINNAME");
                      mssqlProps.setProperty("WIN_ACCNAME", accName);
                    }
                    if(mssql_auth.trim().equals("mssql_auth")){
                        mssqlProps.setProperty("MSSQLAUTH", "MSSQL_AUTH");
                        mssqlProps.setProperty("MSSQLACCNAME", accName);
                    }
                }
                HashMap<String, String> resourceHash = new HashMap<>();
                HashMap<String, String[]> udfHash = new HashMap<>();
                boolean isEdit = false;
                // Edit mode depends only on whether isEdit is present, not on its value.
                if(isEditField!=null){
                    isEdit = true;
                }
                // Sending isPrivateConn at all, whatever its value, requests a shared connection.
                boolean privateConnection = true; //By default creating private connections
                if(isPrivateConnectionEnabled!=null){
                    privateConnection = false;
                }
                // This check must run after the isPrivateConn check. When IS_GLOBAL_SHARE is off
                // it forces the connection back to private, overriding the request.
                if(!PMPUtils.isSettingEnabled("IS_GLOBAL_SHARE")){ //By Default, the connection will be created privately(Only by that user & can not be shared to anyone).
                    privateConnection = true;
                }
                // Only the vnc and rdp handlers receive sysType. A valid domain turns it into
                // WindowsDomain.
                String sysType = "Windows";
                if(MSPUtil.isValid(domainName)) {
                    sysType = "WindowsDomain";
                }
                if (connectionType.equals("ssh"))
                {
                    String linuxType = "Linux";
                    clientResponse = AMPIntegUtil.addSSHConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, port, isEdit, linuxType, resourceHash, udfHash, oldAccName, oldResName,privateConnection);
				} else if(connectionType.equals("vnc")) {
                    // VNC connections are always stored under this fixed account name, and
                    // addConnUsername is ignored.
                    String userAccName = "anonymous";
                    clientResponse = AMPIntegUtil.addVNCConnection(userName, userIPAddress, sysName, userAccName,  password, ipAddress, domainName, port, isEdit,sysType,resourceHash, udfHash, oldAccName, oldResName, privateConnection);

                } else if(connectionType.equals("rdp")) {
                    clientResponse = AMPIntegUtil.addRDPConnection(userName, userIPAddress, sysName, accName,  password, ipAddress, domainName, port, isEdit,sysType,resourceHash, udfHash, oldAccName, oldResName,privateConnection);
				} else if (connectionType.equals("sql"))
				{

                    clientResponse = AMPIntegUtil.addSqlConnection(userName, userIPAddress, sysName, accName, password, ipAddress, defaultDb,port, isEdit, sqlType, resourceHash, udfHash, oldAccName, oldResName, mssqlProps, oracle_sid, connection_mode,privateConnection);

				}
				if (clientResponse.get("status").equals(true)) {
					responseMessage = I18NUtil.getMsg("amp.connection.connection_edit_success");
					// Only new connections get a connection-type row and default advanced
					// settings. Both need the resource and account IDs returned by the add call.
					if (!isEdit) {
						long resourceId = (Long) clientResponse.get("resource ID");
						long accountId = (Long) clientResponse.get("account ID");
                        updateConnectionDetails(resourceId, connectionType);

                        ConnectionsAdvSettingsUtils.setConnectionAdvSettings(resourceId,accountId,connectionType,null);
						
                        responseMessage = I18NUtil.getMsg("amp.connection.connection_add_success");
        			
					}
					
					// The audit reason carries a type prefix, for example "RDP " followed by the
					// added or modified constant. The unprefixed constant is passed as the
					// message.
					String auditMessage= isEdit ? AMPAuditConstants.CONNECTION_MODIFIED : AMPAuditConstants.CONNECTION_ADDED;
					String reason =auditMessage;
					 if (connectionType.equals("rdp")) {
						 reason = ("RDP "+auditMessage);
					} else if (connectionType.equals("ssh")) {
						reason= ("SSH "+auditMessage);
					} else if (connectionType.equals("vnc")) {
						reason = ("VNC "+auditMessage);
					} else if (connectionType.equals("sql")) {
						reason = ("SQL "+auditMessage);
					}else{
					
						reason= auditMessage;
					}		
					 AMPAuditUtils.connectionAudit(sysName,accName,userName,userIPAddress,auditMessage,reason);
					 
					}
                } catch (Exception e) {
                    clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed", new Object[0]));
                    logger.log(Level.SEVERE, I18N.getMsg("java.amp.addConnection.Failed", new Object[0]), e);
                }
            } else {
                clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed_invalidType", new Object[0]));
            }
            clientResponse.put("IS_SUCCESS", clientResponse.get("status"));
            clientResponse.put("MESSAGE", responseMessage);
            return clientResponse;
        } else {
            // This branch is reached when the connection-count check fails.
            responseMessage = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");
            clientResponse.put("IS_SUCCESS", false);
            clientResponse.put("MESSAGE", responseMessage);

        }
        return clientResponse;
    }

    /**
     * Adds one AMP_CONNECTION_DETAILS row that links the resource to the sync type ID for its
     * connection type.
     */
    public static void updateConnectionDetails(long resourceId, String connectionType) throws Exception {
		
    	DataObject connectionDetailsDO = PersistenceHandler.getNewDO();
    	Row connectionDetailsRow = new Row("AMP_CONNECTION_DETAILS");
    	connectionDetailsRow.set("RESOURCE_ID", resourceId);
    	connectionDetailsRow.set("CONNECTION_TYPE_ID", AMPUtils.getConnectionSyncTypeId(connectionType));
    	connectionDetailsDO.addRow(connectionDetailsRow);
    	PersistenceHandler.update(connectionDetailsDO);
    }

}

package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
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
 * Turns REST endpoint segments and the add-connection form into calls on AMPIntegUtil, and records
 * audit entries for successful adds and edits.
 */
public class AMPRequestUtils {

	private static Logger logger = Logger.getLogger(AMPRequestUtils.class.getName());
	
	/**
	 * Returns null rather than throwing when the path is too short: index 4 needs at least 5
	 * segments. A negative index still throws.
	 */
	public static String grepSubResource(String[] endPointPath,int index){
		if(endPointPath.length >= index+1){
			return endPointPath[index];
		}
		return null ;		
	}
	
	/**
	 * Fewer than 3 segments give "bad_request". Exactly 3 fall back to the requestType parameter,
	 * and a missing or empty value gives "invalid_endpoint". With 4 or more segments, segment 3 is
	 * used as is.
	 */
	public static String grepResource(HttpServletRequest request,String[] endPointPath) throws Exception{
		if(endPointPath.length < 3){
			return "bad_request";
		}
		else if(endPointPath.length == 3){
			String reqType = request.getParameter("requestType");
			if(reqType == null || "".equals(reqType)){
				return "invalid_endpoint";
			}
			return reqType ;
		}		
		return endPointPath[3];
	}
	
    public static JSONObject addConnectionHandler(HttpServletRequest request,String[] endPointPath) throws Exception  
    {
        // A null type (fewer than 5 segments) skips all parameter handling and reports the
        // invalid-type failure.
        String connectionType = AMPRequestUtils.grepSubResource(endPointPath, 4);
        StringBuilder clientMessage = new StringBuilder();
        JSONObject clientResponse = new JSONObject();
		// This stays the failure text unless the delegate returns status true.
		String responseMessage = I18NUtil.getMsg("amp.connection.connection_add_failure");
		boolean isValid = AMPUtils.isVaildConnCount();
        if (isValid) {
	        if(connectionType != null){
		        try{            		    
		                String userName = request.getUserPrincipal().getName();
		                String userIPAddress = ClientUtil.getRemoteHost(request);
		                String accName = (String) request.getParameter("addConnUsername");
		                String password = (String) request.getParameter("addConnPassword");
		                String sysName = (String) request.getParameter("addConnConnectionName");
		                String ipAddress = (String) request.getParameter("addConnIPAddress");
		                String domainName = (String) request.getParameter("addConnDomain");
		                String sqlType = (String) request.getParameter("addSqlType");
		                String defaultDb = (String) request.getParameter("addConnDb");
				request.getParameter("addSqlType");
		                // addConnPort is required for every type. A missing value throws on
		                // toString and a non-numeric one throws NumberFormatException; both end in
		                // the catch below.
		                Long port = Long.parseLong(request.getParameter("addConnPort").toString());  
		                String isAccessControlEnabled = (String) request.getParameter("isAccessControl");
		                String isEditField = (String) request.getParameter("isEdit");
		                String oldAccName = (String) request.getParameter("RSN");
		                String oldResName = (String) request.getParameter("prevResourceName");
		                String connection_mode = (String) request.getParameter("connection_mode");
		                
		                String mssql_instanceName = (String) request.getParameter("mssql_instanceName");
		                String mssql_auth = (String) request.getParameter("mssql_auth");
		                String oracle_sid = (String) request.getParameter("oracle_sid");
		                
		                Properties mssqlProps =  new Properties();
		                
		                // MSSQL properties are filled only for sql with mssql_auth present;
		                // otherwise the empty Properties is passed. Properties rejects null
		                // values, so a missing instance name or connection mode throws here.
		                if (connectionType.equals("sql") && mssql_auth != null) {
			                mssqlProps.setProperty("MSSQL_INSTANCE_NAME", mssql_instanceName);
			                mssqlProps.setProperty("MSSQL_PORT", port.toString());
			                mssqlProps.setProperty("MSSQL_CONNECTION", connection_mode);
					        if ("win_auth".trim().equals(mssql_auth) && accName != null) {
					        	mssqlProps.setProperty("MSSQLAUTH", "WIN_AUTH" );
                                mssqlProps.setProperty("DOMAINNAME", "DOMAINNAME" );
                                mssqlProps.setProperty("WIN_ACCNAME", accName );		
					        }
					        if (mssql_auth.trim().equals("mssql_auth")) {
					        	mssqlProps.setProperty("MSSQLAUTH", "MSSQL_AUTH" );
                                mssqlProps.setProperty("MSSQLACCNAME", accName );
					        }
		                }
		                
		                HashMap<String, String> resourceHash = new HashMap<String, String>();
		                HashMap<String, String[]> udfHash = new HashMap<String, String[]>();
		        		// Presence alone sets the flag, so any value of isEdit, including "false",
		        		// means edit. The same holds for isAccessControl.
		        		boolean isEdit = false;
		                if (isEditField != null) {
		                	isEdit = true;
		        		}
		                
		        		boolean accessControlEnabled = false;
		    	        if(isAccessControlEnabled != null) {
		    	        	accessControlEnabled= true;
		    	        }
		                
		    	        
			                // sysType applies only to VNC and RDP. SSH always sends "Linux" and
			                // SQL sends the addSqlType value.
			                String sysType = "Windows";
	                        if (MSPUtil.isValid(domainName)) {
	                            sysType = "WindowsDomain";
	                        }
		                if (connectionType.equals("ssh")){ 
		                    clientResponse = AMPIntegUtil.addSSHConnection(userName, userIPAddress, sysName, accName, password,
                                ipAddress, domainName, port,isEdit, "Linux",
                                resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName);
		                }
		                   
		        		else if(connectionType.equals("vnc")) {
		               	    // VNC connections are stored with the fixed account name "anonymous",
		               	    // whatever addConnUsername holds.
		               	    clientResponse = AMPIntegUtil.addVNCConnection(userName, userIPAddress, sysName, "anonymous", password,
                                ipAddress, domainName, port,isEdit, sysType,
                                resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName);
		                }
		        		else if(connectionType.equals("rdp")) {
		                   clientResponse = AMPIntegUtil.addRDPConnection(userName, userIPAddress, sysName, accName, password,
                                    ipAddress, domainName, port,isEdit, sysType,
                                    resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName);
		                }
				else if(connectionType.equals("sql")) {
		                    clientResponse = AMPIntegUtil.addSqlConnection(userName, userIPAddress, sysName, accName, password,
                                    ipAddress, defaultDb, port, isEdit, sqlType,
                                      resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, mssqlProps, oracle_sid, connection_mode);
		                } 		        		
		                // For a type other than ssh, vnc, rdp or sql, no delegate is called and
		                // clientResponse is still empty. get then throws for the missing status,
		                // and the catch below handles it. Only a Boolean true counts as success.
		                if (clientResponse.get("status").equals(true)) 
	            		{            			
		                	responseMessage = I18NUtil.getMsg("amp.connection.connection_edit_success");
                    		if (!isEdit) {
                    			// These keys contain spaces and are read exactly as returned. Both
                    			// values are cast to Long and unboxed.
                    			long resourceId = (Long) clientResponse.get("resource ID");
		                        long accountId =  (Long) clientResponse.get("account ID");
		                        // Connection details and default advanced settings are written
		                        // only for new connections, once the resource ID is known; edits
		                        // skip both.
		                        updateConnectionDetails(resourceId, connectionType);
		                        ConnectionsAdvSettingsUtils.setConnectionAdvSettings(resourceId, accountId, connectionType, null);
		                        responseMessage = I18NUtil.getMsg("amp.connection.connection_add_success");
                    		}
		                	// The audit reason carries a protocol prefix, e.g. an added RDP
		                	// connection gets "RDP " followed by CONNECTION_ADDED.
		                	String auditMessage = (isEdit) ? AMPAuditConstants.CONNECTION_MODIFIED : AMPAuditConstants.CONNECTION_ADDED;
			        		String reason = auditMessage;
                        	if (connectionType.equals("rdp")) {
                                reason = "RDP "+auditMessage;
		                    }
		                    else if (connectionType.equals("ssh")) {
		                        reason = "SSH "+auditMessage;
		                    }
		                    else if (connectionType.equals("vnc")) {
		                        reason = "VNC "+auditMessage;
		                    }
				            else if (connectionType.equals("sql")) {
		                        reason = "SQL "+auditMessage;
		                    }
                        	else {
                            	reason = auditMessage;
		                    }
                        	// Only successful adds and edits are audited here; failures are logged
                        	// but not audited.
                        	AMPAuditUtils.connectionAudit(sysName, accName, userName, 
			            			userIPAddress, auditMessage, reason);	               	    		
	            		}
		            }
		            catch (Exception e) {
		                clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed"));
		                logger.log(Level.SEVERE, I18N.getMsg("java.amp.addConnection.Failed"), e);
	                }     	            
	            }
	            else {
	            	clientMessage.append(I18N.getMsg("java.amp.addConnection.Failed_invalidType"));
	            }  			
            // a missing or unknown connection type leaves no status; report it as a failure
            clientResponse.put("IS_SUCCESS", clientResponse.has("status") ? clientResponse.get("status") : false);
            clientResponse.put("MESSAGE", responseMessage);
			}	
        else {
        	// When the connection count check fails, no request parameter is read and nothing is
        	// created.
        	responseMessage = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");
        	clientResponse.put("IS_SUCCESS",false);
        	clientResponse.put("MESSAGE", responseMessage);
        }
        return clientResponse;
    }
    
    /**
     * Writes one AMP_CONNECTION_DETAILS row linking the resource to the sync type ID derived from
     * connectionType.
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

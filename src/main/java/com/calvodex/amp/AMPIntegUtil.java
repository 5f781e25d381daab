/*
 * Static entry points for remote connections: adding or editing RDP, SSH, VNC, Telnet, SQL and
 * HTTPS connections, checkout and checkin, deletion with audit entries, SFTP browsing and file
 * operations, and keeping a resource's connection-type row in AMP_CONNECTION_DETAILS. Most methods
 * pass their arguments straight to AMPPMPIntegUtil or ConnectionUtils. The others add checks,
 * audit entries or extra response keys around that call. getRemoteDirectory runs its access checks
 * in a fixed order, and any of them can return early. Only then does it build the SSH credentials
 * and open the SFTP listing. The static logger is the class's only field, and the MSP organisation
 * is read from the thread-local context.
 */
package com.calvodex.amp;

import com.adventnet.cli.transport.Credentials;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.virtualterminal.UploadSCP;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.sftp.SFTPDBUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPIntegUtil {

	/**
	 * Shared by every method here for error logs and the FINEST tracing of credential choices in
	 * getRemoteDirectory.
	 */
	private static Logger logger = Logger.getLogger(AMPIntegUtil.class.getName());

	/**
	 * The four protocol wrappers without privateConnection feed the 22-argument addConnection,
	 * placing their own port in its slot (SSH, RDP, VNC, SQL order) and 0 in the other three.
	 */
	public static JSONObject addVNCConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String domainName,Long vncPort,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,boolean accessControlEnabled,String oldAccName,String oldResName) throws Exception{
		return addConnection(userName,userIPAddress,sysName,accName,password,ipAddress,domainName,0l,0l,vncPort,0l,isEdit,sysType,resourceHash,udfHash,accessControlEnabled,oldAccName,oldResName,null,null,null,null);
	}

	public static JSONObject addSSHConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String domainName,Long sshPort,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,boolean accessControlEnabled,String oldAccName,String oldResName) throws Exception{
		return addConnection(userName,userIPAddress,sysName,accName,password,ipAddress,domainName,sshPort,0l,0l,0l,isEdit,sysType,resourceHash,udfHash,accessControlEnabled,oldAccName,oldResName,null,null,null,null);
	}

	public static JSONObject addRDPConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String domainName,Long rdpPort,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,boolean accessControlEnabled,String oldAccName,String oldResName) throws Exception{
		return addConnection(userName,userIPAddress,sysName,accName,password,ipAddress,domainName,0l,rdpPort,0l,0l,isEdit,sysType,resourceHash,udfHash,accessControlEnabled,oldAccName,oldResName,null,null,null,null);
	}

	/**
	 * Telnet has no port slot of its own, so all four ports are passed as 0.
	 */
	public static JSONObject addTelnetConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String domainName,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,boolean accessControlEnabled,String oldAccName,String oldResName)throws Exception{
		return addConnection(userName,userIPAddress,sysName,accName,password,ipAddress,domainName,0l,0l,0l,0l,isEdit,sysType,resourceHash,udfHash,accessControlEnabled,oldAccName,oldResName,null,null,null,null);

	}

	/**
	 * The domain name is passed as null, and defaultDb, mssqlProps, oracleSid and connection_mode
	 * fill the SQL-only trailing arguments.
	 */
	public static JSONObject addSqlConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String defaultDb,Long sqlPort,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,boolean accessControlEnabled,String oldAccName,String oldResName,Properties mssqlProps,String oracleSid,String connection_mode) throws Exception{
		return addConnection(userName,userIPAddress,sysName,accName,password,ipAddress,null,0l,0l,0l,sqlPort,isEdit,sysType,resourceHash,udfHash,accessControlEnabled,oldAccName,oldResName,defaultDb,mssqlProps,oracleSid,connection_mode);
	}

	/**
	 * Passes privateConnection to the delegate as false, so connections added through this
	 * overload and its wrappers are never private.
	 */
	public static JSONObject addConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String domainName,Long sshPort,Long rdpPort,Long vncPort,Long sqlPort,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,boolean accessControlEnabled,String oldAccName,String oldResName,String defaultDb,Properties mssqlProps,String oracleSid,String connection_mode) throws Exception{
		return AMPPMPIntegUtil.addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, rdpPort,  vncPort, sqlPort, isEdit, sysType, resourceHash, udfHash, oldAccName, oldResName,defaultDb, mssqlProps, oracleSid, connection_mode,false);
	}

	/**
	 * The privateConnection overloads mirror the ones above but carry the flag through the
	 * 23-argument addConnection.
	 */
	public static JSONObject addVNCConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long vncPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {
		return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, 0L, vncPort, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);
	}

	public static JSONObject addSSHConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long sshPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {
		return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, 0L, 0L, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);

	}

	public static JSONObject addRDPConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long rdpPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {

		return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, rdpPort, 0L, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);
	}

	public static JSONObject addTelnetConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, boolean privateConnection) throws Exception {
		return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, 0L, 0L, 0L, 0L, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, null, null, null, null, privateConnection);
	}

	public static JSONObject addSqlConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String defaultDb, Long sqlPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, Properties mssqlProps, String oracleSid, String connection_mode, boolean privateConnection) throws Exception {
		return addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, null, 0L, 0L, 0L, sqlPort, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connection_mode, privateConnection);
	}

	/**
	 * Forwards every argument unchanged, including accessControlEnabled and privateConnection.
	 */
	public static JSONObject addConnection(String userName, String userIPAddress, String sysName, String accName, String password, String ipAddress, String domainName, Long sshPort, Long rdpPort, Long vncPort, Long sqlPort, Boolean isEdit, String sysType, HashMap resourceHash, HashMap udfHash, boolean accessControlEnabled, String oldAccName, String oldResName, String defaultDb, Properties mssqlProps, String oracleSid, String connection_mode, boolean privateConnection) throws Exception {
		return AMPPMPIntegUtil.addConnection(userName, userIPAddress, sysName, accName, password, ipAddress, domainName, sshPort, rdpPort, vncPort, sqlPort, isEdit, sysType, resourceHash, udfHash, accessControlEnabled, oldAccName, oldResName, defaultDb, mssqlProps, oracleSid, connection_mode, privateConnection);
	}

	/**
	 * An HTTPS connection fills none of the four port slots; its target URL is kept by the caller
	 * through HttpsTargetConnectionUtil once the resource exists.
	 */
	public static JSONObject addHTTPSConnection(String userName,String userIPAddress,String sysName,String accName,String password,String ipAddress,String domainName,Long httpsPort,Boolean isEdit,String sysType,HashMap resourceHash,HashMap udfHash,String oldAccName,String oldResName,boolean privateConnection) throws Exception{
		// Passes false for accessControlEnabled whatever the caller intended, along with zeros in
		// all four port slots.
		return addConnection(userName,userIPAddress,sysName,accName,password,ipAddress,domainName,0l,0l,0l,0l,isEdit,sysType,resourceHash,udfHash,false,oldAccName,oldResName,null,null,null,null,privateConnection);
	}
	
 	/**
 	 * Lets callers add the connection-type/user mapping join without depending on ConnectionUtils
 	 * directly.
 	 */
 	public static void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userId, String tablename, String columnName) throws Exception {
        ConnectionUtils.addConnectionTypeUserMapSelectQuery(selectQuery, userId, tablename, columnName);
	}

	public static JSONArray getResourceActionsMenuJson(HttpServletRequest request) throws Exception {
		// Unlike the other delegates, this one needs an AMPPMPIntegUtil instance because the menu
		// builder is an instance method.
		return  new AMPPMPIntegUtil().getResourceActionsMenuJson(request);
	}

	public static JSONObject getAllResDetails() throws Exception {
		return  AMPPMPIntegUtil.getAllResDetails();
	}

	public static JSONObject sendConnectionRequest(HttpServletRequest request) throws Exception {
		return  AMPPMPIntegUtil.sendConnectionRequest(request);
	}
	/**
	 * When ConnectionUtils refuses the checkout, the delegate is never called and the reply holds
	 * only is_accessable=false. Otherwise the delegate's reply is returned with is_accessable=true
	 * added.
	 */
	public static JSONObject  checkoutConnection(HttpServletRequest request) throws Exception {
	    JSONObject response =new JSONObject();
	    if(!ConnectionUtils.isCheckoutAllowed(request)){
	        response.put("is_accessable",false);
        }
        else {
	        response= AMPPMPIntegUtil.checkoutConnection(request);
            response.put("is_accessable",true);
        }
		return  response;
	}
	/**
	 * Unlike checkout, no permission check is made here, so is_accessable is always true.
	 */
	public static JSONObject checkinConnection(HttpServletRequest request)throws Exception{
		JSONObject response=AMPPMPIntegUtil.checkinConnection(request);
        response.put("is_accessable",true);
		return response;
	}
	public static JSONObject getConnectionDetails(HttpServletRequest request)throws Exception{
		// The resource id is read under the key "REOURCE_ID" exactly as spelled, which must match
		// the key the delegate writes; the value must be a Long or the cast throws.
		JSONObject connection=AMPPMPIntegUtil.getConnectionDetails(request);
		Long resId=(Long)connection.get("REOURCE_ID");
		// Adds the resource's protocol and whether the ENFORCERESETHELPDESK setting is on, so the
		// caller gets both in one reply.
		String protocol = ConnectionUtils.getProtocol(resId,true);
		connection.put("PROTOCOL",protocol);
		Boolean isTicketingEnabled = PMPUtils.isSettingEnabled("ENFORCERESETHELPDESK");
		connection.put("ISTICKETINGENABLED",isTicketingEnabled);
		return connection;
	}
	/**
	 * Resource and account names are fetched before the delete runs, so the audit entries use the
	 * names as they stood before deletion.
	 */
	public static JSONObject deleteConnections(HttpServletRequest request)throws Exception{
		String[] deleteIDs =AuthorizationUtil.getParameterValues(request, "RESOURCE_IDS");
		Long[] resourceIdArray = PMPUtils.getValidLongArrayFromStringArray(deleteIDs);
		// The map is keyed by resource name, so two ids with the same resource name produce only
		// one audit entry.
		Map<String,String> nameMap = AMPPMPIntegUtil.getResourceAndAccountName(Arrays.asList(resourceIdArray));
		JSONObject response =AMPPMPIntegUtil.deleteConnections(request);
		String loginUser =PersistenceHandler.getUserName(PersistenceHandler.getUserId(request));
		String ipAddress =ClientUtil.getRemoteHost(request);
		String responseMessage = "";
		// On success there is one CONNECTION_DELETED audit per resource name. If the map is empty,
		// no audit is written and MESSAGE stays the empty string.
		if(response.getBoolean("IS_SUCCESS")){
			for(String resourceName : nameMap.keySet()){
				responseMessage = I18NUtil.getMsg("amp.connection.connection_delete_success");
				String accountName = nameMap.get(resourceName);
				AMPAuditUtils.connectionAudit(resourceName, accountName, loginUser, ipAddress, AMPAuditConstants.CONNECTION_DELETED, responseMessage);
			}
		}else{
			// On failure a single CONNECTION_DELETE_FAILED entry is written with "not applicable"
			// text in place of names, whatever the number of ids requested.
			AMPAuditUtils.connectionAudit(I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AMPAuditConstants.CONNECTION_DELETE_FAILED, I18NUtil.getMsg("java.AddAccountAction.NA"));
			responseMessage = I18NUtil.getMsg("amp.connection.connection_delete_failure");
		}
		// The delegate's REASON is dropped so the client sees only the localised MESSAGE set
		// below.
		if(response.has("REASON")){
			response.remove("REASON");
		}
		response.put("MESSAGE",responseMessage);

		return response;
	}

	/**
	 * Same as passing false, so the table is chosen from the current thread's organisation.
	 */
	public static String getConnectionAuditTableName() {
		return getConnectionAuditTableName(false);
	}

	/**
	 * Organisation 1 and a missing organisation use the base table; any other organisation gets
	 * its own suffixed table. For example, orgId "5" gives "AMP_ConnectionAudit_5".
	 */
	public static String getConnectionAuditTableName(Boolean retrieveHomeOrganization) {
		String auditTableName = "AMP_ConnectionAudit";
		if(MSPUtil.isMSPEnabled) {
			//enable this parameter for user logins to fetch the audit trail of their own organization
			//if any other admin/webhook trying to fetch the audit of a user, then retrieveHomeOrganization parameter should be marked as false
			if(retrieveHomeOrganization && (MSPUtil.isMSPUserInThreadLocal() || MSPUtil.isMSPAdminOnOtherOrg())){
				return auditTableName;
			}
			// Reached when MSP is on and the home-organisation shortcut above did not apply.
			String orgId = MSPUtil.getOrgIdFromThreadLocal();
			if(orgId != null && !"1".equals(orgId)) {
				auditTableName = auditTableName+"_"+orgId;
			}
		}
		return auditTableName;
	}

	/**
	 * Passes the SFTP session key, source and destination paths and hosts unchanged to the
	 * delegate.
	 */
	public static JSONObject downloadFilesRemotely(String name, String dirName, String sshKey,String ipAddress,String userName,String srcDir,String srcResName,String destDir,String destResName,boolean isTransfer,Long userId, String clientTransferKey, String srcHostName, String destHostName){
		return AMPPMPIntegUtil.downloadFilesRemotely(name,dirName,sshKey,ipAddress, userName,srcDir,srcResName,destDir,destResName,isTransfer,userId,clientTransferKey,srcHostName,destHostName);
	}
	
	public static JSONObject transfersFiles(String fileName,String sshKey,String keyDESC,String ipAddress,String userName,String srcDir,String srcResName,String destDir,String destResName,String srcHostName,String destHostName,String clientTransferKey,Long userId,Long transferId){
		return AMPPMPIntegUtil.transfersFiles(fileName,sshKey,keyDESC,ipAddress,userName,srcDir,srcResName,destDir,destResName,srcHostName,destHostName,clientTransferKey,userId,transferId);
	}

	public static JSONObject uploadLocalFiles(HttpServletRequest request)throws Exception{
        return AMPPMPIntegUtil.uploadLocalFiles(request);
	}

	/**
	 * Every early return below keeps these defaults: isConnected false, IS_SUCCESS false and a
	 * connection-failed MESSAGE. Only the delegate call near the end can turn them to success.
	 */
	public static JSONObject getRemoteDirectory(HttpServletRequest request)throws Exception{
		JSONObject respJson = new JSONObject();		
		respJson.put("isConnected",false);
		respJson.put("IS_SUCCESS",false);
		respJson.put("MESSAGE",I18NUtil.getMsg("java.ReportUtil.Connection_Failed"));
		Long userId = PersistenceHandler.getUserId(request);
		// Parsed outside the try block, so a missing or non-numeric RESOURCEID throws
		// NumberFormatException to the caller instead of returning the failure JSON.
		Long resourceId =Long.parseLong(request.getParameter("RESOURCEID"));
		String res_syncType = PersistenceHandler.getSyncType(resourceId);
		if("windows".equals(res_syncType)){
			// Windows resources are refused here when the user may not open sessions with local
			// accounts on that resource.
			if(!PMPUtils.allowWinLocalAccSession(userId,resourceId)){
				respJson.put("MESSAGE",I18NUtil.getMsg("java.auto_logon.User_attempted_to_login_with_local_acc_when_disabled") );		
				return respJson;
			}
		}
		/*
		 * For Protocol disabled AG resources we are not allowing to establish sessions.
		 */
		if(AppGatewayMappingUtils.isConnectViaAG(resourceId)){
			respJson.put("MESSAGE",I18NUtil.getMsg("java.ReportUtil.Connection_Failed_AG_mapped") );		
			return respJson;
		}
		String accountId = request.getParameter("ACCOUNTID");
		String loginAccountPassword = request.getParameter("password");
		// A password parameter means the user is signing in with typed credentials rather than a
		// stored account.
		boolean isLoggedInAccount = null!=loginAccountPassword;
		boolean isDomainAuthentication = false;

		String userName = PasstrixliteUtil.getUserName(request);
		// With custom login allowed, the typed username replaces the portal user name for the
		// session.
		if(PMPUtils.isCustomLoginAllowedForUser(userId) && isLoggedInAccount){
			userName = request.getParameter("username");
		}

		String dnsName = ResourceUtils.getDNSName(resourceId);
		// Stays -1 for typed logins, so the later checks that compare it to resourceId treat a
		// typed login like a domain account.
		Long resIdFromAccId = -1l;
		String accName = null;

		try{
			if(!isLoggedInAccount){
				resIdFromAccId = PMPNotificationUtils.getResourceId(accountId);
				// A stored account that belongs to a different resource is a domain account, and
				// its password is used through that other resource's domain.
				if(!resourceId.equals(resIdFromAccId)){ 
					isDomainAuthentication = true;
				}
			}
			// -1 is used when no ACCOUNTID is sent, so the command-control lookup still gets a
			// number.
			Long accIdForCmdControl = (accountId==null)?-1:Long.parseLong(accountId);
			boolean isCommandControlConfigured = AMPConnector.ampAccess.isCommandControlConfigured(accIdForCmdControl,resourceId,userName);
			if(isCommandControlConfigured){
				respJson.put("commandControlConfigured",true);	
				return respJson;
			}
			respJson.put("commandControlConfigured",false);

			// The shared remote-app lookup is per account when the account belongs to this
			// resource, and per resource and user otherwise, including typed logins.
			JSONObject remoteAppModel = resIdFromAccId.equals(resourceId) ?AMPPMPIntegUtil.getSharedRemoteApp(new Long(accountId), userId):AMPPMPIntegUtil.getSharedRemoteAppForDomainAuthentication(resourceId,userId);
			boolean isRemoteAppOnlyShare = remoteAppModel.getBoolean("IS_REMOTE_APP_ONLY");
			if(isRemoteAppOnlyShare){
				respJson.put("isRemoteAppOnlyShare",true);	
				return respJson;
			}
			respJson.put("isRemoteAppOnlyShare",false);

			// A domain account not allowed on this resource is refused. A SESSION_FAILED audit is
			// written, and the reply lists, HTML-encoded, the resources covered by the user's
			// password request.
			if(accountId!=null && (!resIdFromAccId.equals(resourceId) && !AccessControlUtils.isDomainAccountAllowedForThisResource(resourceId,Long.valueOf(accountId),userId))){
				Long passID=ResourceUtils.getPasswdId(Long.valueOf(accountId));
				Long passReqID=AccessControlUtils.getPasswdReqID(passID, userId);
				String resList=AccessControlUtils.getPasswdReqDomainAccountResNames(passReqID);
				String accountName = PersistenceHandler.getResourceName(resourceId)+"\\"+PMPUtils.getAccountName(Long.valueOf(accountId));
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),PMPUtils.getAccountName(Long.valueOf(accountId)), PasstrixliteUtil.getUserName(request),ClientUtil.getRemoteHost(request), AMPAuditConstants.SESSION_FAILED,I18NUtil.getMsg("java.autologon.ConnectAutoLogon.Request_release_of_Domain_password", new String[] { accountName }));
				respJson.put("MESSAGE",I18NUtil.getMsg("jsp.resources.autologon.ConnectAutoLogon.Make_a_request_to_administrator_autologon_Domain_Account_Requested", new String[]{PasstrixliteUtil.encodeHTML(resList)}));
				respJson.put("reason",I18NUtil.getMsg( "jsp.resources.autologon.ConnectAutoLogon.Request_release_of_Domain_password"));
				respJson.put("isDomainLoginRestricted",true);	
				return respJson;
			}
			respJson.put("isDomainLoginRestricted",false);	

			boolean isPKIAuth = false;
			// Key authentication is only considered for stored accounts, and only when a private
			// key is both available to this user and enabled for the account.
			if(!isLoggedInAccount){
				boolean isPrivateKeyAvailable = ResourceUtils.isPrivateKeyAvailableForAccountWithViewPermission(Long.valueOf(accountId));
				boolean isPrivateKeyEnabled = ResourceUtils.isPrivateKeyEnabledForAccount(Long.valueOf(accountId));
				if(isPrivateKeyAvailable && isPrivateKeyEnabled){
					isPKIAuth = true;
				}
			}

			// Set before the credential helpers run, since they are given this same request.
			request.setAttribute("PROTOCOL","SFTP");

			Credentials cred [] = null;
			// Typed logins and domain accounts each produce exactly one credential, so no
			// landing-server chain is built for them.
			if(isLoggedInAccount ||isDomainAuthentication){
				String userAccountName = userName;
				String accountPassword=loginAccountPassword;
				boolean isSkipDomainName = Boolean.valueOf(PasstrixliteUtil.getSystemProperty("ssh.skipDomainName"));
				logger.log(Level.FINEST,"IS_DOMAIN_AUTHENTICATION : "+isDomainAuthentication);
				logger.log(Level.FINEST,"IS_LOGGED_IN_ACCOUNT : "+isLoggedInAccount);
				logger.log(Level.FINEST,"IS_SKIP_DOMAIN_NAME : "+isSkipDomainName);

				// The domain account logs in as DOMAIN\account, using the domain of the resource
				// that owns the account. The bare account name is used when ssh.skipDomainName is
				// true or that domain is empty, and the password is taken from the stored
				// password.
				if(isDomainAuthentication){
					String domainAccountName = PMPUtils.getAccountName(new Long(accountId));
					if(isSkipDomainName){
						userAccountName = domainAccountName;
					}else{
						String domainName = DiscoveryUtils.getDomainName(resIdFromAccId);
						if(null!=domainName && !"".equals(domainName)){
							userAccountName = DiscoveryUtils.getDomainName(resIdFromAccId)+"\\"+domainAccountName;
						}else{
							userAccountName = domainAccountName;
						}
					}
					accountPassword = PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(new Long(accountId)));
				}else {
					if(isSkipDomainName){
						// Strips everything up to the first backslash. For example, "CORP\\alice"
						// becomes "alice", and a name without a backslash is unchanged because
						// indexOf returns -1 and the substring starts at 0.
						userAccountName = userAccountName.substring(userAccountName.indexOf("\\")+1, userAccountName.length());
					}
				}
				Credentials cre = LandingServerUtils.getCredentialObjectForDomain(resourceId,userAccountName,accountPassword,"SSH");
				cred= new Credentials[1];
				cred[0]=cre;
				// A domain session is audited under the credential's login name, which includes
				// any domain prefix. A typed login is audited under the user name.
				accName = isDomainAuthentication?cred[cred.length-1].getLoginName():userName;
			}
			else{
				// For a landing-server resource, constructCredentials leaves either an error
				// message String or a Credentials array in the CREDENTIALS request attribute. The
				// String is returned as MESSAGE.
				if(LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported()){
					LandingServerUtils.constructCredentials(resourceId,Long.valueOf(accountId),request,false);
					Object credArr =  request.getAttribute("CREDENTIALS");
					if(credArr instanceof String){
						respJson.put("MESSAGE",credArr);
						return respJson;
					}
					cred = (Credentials[] ) credArr;

				}else{
					cred= new Credentials[1];
					Credentials cre = LandingServerUtils.getCredentialObject(resourceId,Long.valueOf(accountId),request,false,isPKIAuth);
					cred[0]=cre;
				}
				// The last credential is the one for the target resource, so its login name names
				// the session in audits.
				accName = cred[cred.length-1].getLoginName();
			}

			// The audit row is created before connecting, and its id links the delegate's listing
			// and the saved session details.
			Long auditId = AMPUtils.getAuditIdSFTP(request, userId, PersistenceHandler.getUserName(userId), dnsName, accName, request.getParameter("password")!=null,isPKIAuth);
			AMPPMPIntegUtil.getRemoteDirectory(cred,resourceId,userId,dnsName,accName,respJson,auditId);
			// Session details are saved only on success. On failure, the delegate's reason, or
			// "not applicable", is wrapped in the SFTP-failure message, HTML-encoded and audited
			// as SESSION_FAILED.
			if(respJson.getBoolean("IS_SUCCESS")){
				SFTPDBUtils.saveSFTPSessionDetails(auditId, userId);
			}else{
				String reason=respJson.has("reason")?respJson.getString("reason"):I18NUtil.getMsg("java.AddAccountAction.NA");
				reason=I18NUtil.getMsg("java.sftp.audit_reason.sftp_session_fail",new String[]{reason});
				respJson.put("reason",PasstrixliteUtil.encodeHTML(reason));
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),accName, PasstrixliteUtil.getUserName(request),
						ClientUtil.getRemoteHost(request),AMPAuditConstants.SESSION_FAILED,reason);
			}
		}
		catch (Exception ex){
			logger.log(Level.SEVERE,ex.getMessage(),ex);	
		}
		return respJson; 
	}

	/**
	 * Navigation calls identify the open SFTP session by its key and pass the user and client
	 * address for the delegate's checks.
	 */
	public static JSONObject cdBack(String sshKey,Long userId,String userName,String ipAddress){
		return AMPPMPIntegUtil.cdBack(sshKey,userId,userName,ipAddress);
	}

	public static JSONObject cdUp(String dirName,String sshKey,Long userId,String userName,String ipAddress){
		return AMPPMPIntegUtil.cdUp(dirName,sshKey,userId,userName,ipAddress);
	}

	/**
	 * Returns whatever Properties object the delegate builds.
	 */
	public static Properties getWieldProperties() {

		return AMPPMPIntegUtil.getWieldProperties();

	}
	public static JSONObject getWindowsDomainDetails() throws Exception {

		return AMPPMPIntegUtil.getWindowsDomainDetails();

	}

	/**
	 * RDP and SSH connection type ids are looked up by name and passed with the sync-type list,
	 * limiting the listing to resources that can take part in a transfer.
	 */
	public static JSONObject getTransferEligibleConnections() throws Exception {
		ArrayList<Long> connectionTypeIdList = new ArrayList<Long>();
		connectionTypeIdList.add(AMPUtils.getConnectionTypeId("rdp"));
		connectionTypeIdList.add(AMPUtils.getConnectionTypeId("ssh"));
		ArrayList<String> synctypeList = new ArrayList<String>();
		// Only these three sync types, and RDP and SSH connections, are passed to the resource lookup.
		synctypeList.add("WindowsDomain");
		synctypeList.add("windows");
		synctypeList.add("Linux");
		return  AMPPMPIntegUtil.getAllResDetails(synctypeList, connectionTypeIdList);
	}
	
	/**
	 * Keeps at most one AMP_CONNECTION_DETAILS row per resource, matching its sync type. A null
	 * type id removes the row, the same type leaves it alone, a different type updates it, and a
	 * missing row is inserted.
	 */
	public static void addConnectionDetails(Long resourceId, String syncType) throws Exception {
		Long typeId = AMPUtils.getTypeIdFromSyncType(syncType);

		DataObject dataObject = PersistenceHandler.persistence.get("AMP_CONNECTION_DETAILS", new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

		if(typeId != null){
			if(dataObject != null && dataObject.containsTable("AMP_CONNECTION_DETAILS")){
				Long oldTypeId = (Long)dataObject.getFirstValue("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID");
				// Returning here skips a needless update when the stored type already matches.
				if(typeId.equals(oldTypeId)){
					return;
				}
				UpdateQuery update = new UpdateQueryImpl("AMP_CONNECTION_DETAILS");
				update.setUpdateColumn("RESOURCE_ID", resourceId);
				update.setUpdateColumn("CONNECTION_TYPE_ID", typeId);
				update.setCriteria(new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
				PersistenceHandler.persistence.update(update);
			}
			else{
				Row connectionDetailsRow = new Row("AMP_CONNECTION_DETAILS");
				connectionDetailsRow.set("RESOURCE_ID",resourceId);
				connectionDetailsRow.set("CONNECTION_TYPE_ID",typeId);
				// The new row is added to the DataObject returned by the lookup above and
				// persisted from there.
				dataObject.addRow(connectionDetailsRow);
				
				PersistenceHandler.persistence.add(dataObject);
			}
		}
		else{
			// A sync type with no connection type leaves the resource without a connection-details
			// row.
			if(dataObject != null && dataObject.containsTable("AMP_CONNECTION_DETAILS")){
				PersistenceHandler.persistence.delete(new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			}
		}
	}
	
	/**
	 * The OS types and connection types are passed as strings and filtered by the delegate.
	 */
	public static Hashtable getAllOwnedResources(Long userID, String osTypes, String connectionTypes){
		return AMPPMPIntegUtil.getAllOwnedResources(userID, osTypes, connectionTypes);
	}
	
	/**
	 * The delegate also receives the login user and client address for its audit entries.
	 */
	public static void writeFilesToZip(String homeDir,String[] fileArray, String zipFileName, String sshObjectKey, String presyncFolder, String loginUserName,String loginIPaddress) {
		AMPPMPIntegUtil.writeFilesToZip(homeDir,fileArray, zipFileName, sshObjectKey, presyncFolder, loginUserName, loginIPaddress);
	}
	/**
	 * Copies the file to the stream in 4096-byte chunks. The caller keeps ownership of outStream,
	 * which is neither flushed nor closed here.
	 */
	public static void writeFileinOutPutStream(OutputStream outStream, File tempFile) throws IOException {
			FileInputStream inputStream = null;
		try {

			inputStream = new FileInputStream(tempFile);

			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
		}
		catch (Exception ex){
			logger.log(Level.SEVERE,ex.getMessage(),ex);
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	//SFTP
	public static JSONObject deleteSFTPFiles(HttpServletRequest request){
		JSONObject resultJson = new JSONObject();
		String[] fileArray = AuthorizationUtil.getParameterValues(request, "file_name");
		String sshObjectKey = request.getParameter("sshObj");
		String loginUserName = "";
		String loginIPaddress ="";
		// Starts empty so the failure reason can still be built if reading the working directory
		// throws.
		String present_working_dir = "";
		try {
			loginUserName = PasstrixliteUtil.getUserName(request);
			loginIPaddress = ClientUtil.getRemoteHost(request);
			Long user_id = PersistenceHandler.getUserId(request);
			// The working directory is read first so a later failure reason can name the folder
			// where the delete was attempted.
			present_working_dir = UploadSCP.getPwd(sshObjectKey);

			if(!UploadSCP.isSFTPSessionAccessible(sshObjectKey, user_id, loginUserName, loginIPaddress)){
				logger.log(Level.SEVERE, "Users don't have permission to access this SFTP session");
				resultJson.put("IS_SUCCESS",false);
				resultJson.put("MESSAGE", I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_upload"));
				return resultJson;
			}
			resultJson = AMPPMPIntegUtil.deleteSFTPFiles(fileArray,sshObjectKey,loginUserName,loginIPaddress);
		}
		catch (Exception ex) {
			// Any exception, including one from the permission check, is audited as
			// sftpDeleteFailed with the folder name and "SFTP", and that text also becomes the
			// reply's MESSAGE.
			String reason = I18NUtil.getMsg("java.audit.reason.sftp_delete_fail_bulk.generic_msg",new String[]{present_working_dir,"SFTP"});
			addSFTPStatusAudit(sshObjectKey, AuditConstants.sftpDeleteFailed, reason, loginUserName, loginIPaddress);
			resultJson.put("IS_SUCCESS",false);
			resultJson.put("MESSAGE", reason);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return resultJson;
	}

	/**
	 * option, sortOrder and isRecLoad are passed through unchanged, and their meaning is decided
	 * by the delegate.
	 */
	public static JSONObject operateFolder(String sshKey, Long userId, String userName, String ipAddress,int option,int sortOrder,boolean isRecLoad, String presentWorkingDir){
		return AMPPMPIntegUtil.operateFolder(sshKey,userId,userName,ipAddress,option,sortOrder,isRecLoad,presentWorkingDir);
	}
	/**
	 * Records an SFTP operation result against the session identified by sshObjKey, with the login
	 * user and client address.
	 */
	public static void addSFTPStatusAudit(String sshObjKey,String operationType,String reason,String loginUser,String loginIP) {
		AMPPMPIntegUtil.addSFTPStatusAudit(sshObjKey,operationType,reason,loginUser,loginIP);
	}
	
}

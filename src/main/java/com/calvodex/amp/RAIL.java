/*
 * Builds the JSON model a client page uses to open an RDP session to a stored resource account.
 * getRAILModel first checks connection access and loads account and resource details through the
 * three-argument getRDPDetails. It then runs access-control checks that can return early with
 * is_accessable false. If those pass, it assembles a URL query string in para from login
 * credentials, reason, ticket, identifiers, per-resource advanced settings and optional remote-app
 * launch arguments, and it writes audit records along the way. The two-argument getRDPDetails
 * builds a similar detail object for a single account. All methods read shared static and
 * thread-local state: the persistence handle, the gateway port, the org and MSP values, and the
 * SSO cookie.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.passtrix.client.action.HandshakeManager;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.PasswordUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAIL {

    private static Logger logger = Logger.getLogger(RAIL.class.getName());

    /**
     * Convenience overload that passes a null audit id, so the full method may create a fresh
     * audit entry unless another condition suppresses it.
     */
    public static JSONObject getRAILModel(HttpServletRequest request) throws Exception{
        return getRAILModel(request, null);
    }

    /**
     * Reads ACCOUNT_ID (required) and the optional otherCredAccId, password, isOpenInNewWindow,
     * reason, remoteAppId and TICKET_ID request parameters. Early returns leave only
     * is_accessable, plus access_control_state and resList or connectionName on denial, so callers
     * must check is_accessable before reading other keys.
     */
    public static JSONObject getRAILModel(HttpServletRequest request, Long auditId) throws Exception {

        JSONObject railModel = new JSONObject();

        if(!ConnectionUtils.isConnectionAccessable(request)) {

            railModel.put("is_accessable", false);
            return railModel;
        }

        // Long.parseLong throws NumberFormatException when ACCOUNT_ID is absent or not numeric, so
        // that parameter is a precondition.
        Long baseAccountId = Long.parseLong(request.getParameter("ACCOUNT_ID")); //base
        String otherCredId = request.getParameter("otherCredAccId"); // optional

        //if otherCredId is -1 it can consider as reset it back.
        boolean isUseOtherCred = otherCredId != null && !"-1".equals(otherCredId);

        // The -1 sentinel flows into getRDPDetails, where it matches no account row, so only the
        // base account's data is used there.
        Long otherCredAccId = (isUseOtherCred) ? Long.parseLong(otherCredId) : -1L;

        JSONObject rdpDetails = getRDPDetails(baseAccountId,otherCredAccId,auditId);

        Long resourceId   = rdpDetails.getLong("resourceId");
        Long userId       = PersistenceHandler.getUserId(request);
        // accountId is the account actually used for the checks and the query string: the other
        // credential when one is chosen, else the base account; a typed password later replaces it
        // with -1.
        Long accountId    = (otherCredAccId != -1) ? otherCredAccId : baseAccountId;

        boolean isDomainAccountAllowedForThisResource = AccessControlUtils.isDomainAccountAllowedForThisResource(new Long(resourceId),accountId,userId);

        int status = 0;
        // Both inner branches set a non-zero status (20 when restricted resource names exist, 21
        // otherwise), so this path always ends the method with is_accessable false.
        if(!isDomainAccountAllowedForThisResource) {
            //checks domainAccount is Allowed for which Resources
            Long passID=ResourceUtils.getPasswdId(accountId);
            Long passReqID = AccessControlUtils.getPasswdReqID(passID,userId);
            String resList = AccessControlUtils.getPasswdReqDomainAccountResNames(passReqID);
            if(resList!=null){
                status = 20;
                railModel.put("resList", resList);
            }else{
                status = 21;
                railModel.put("connectionName", rdpDetails.getString("resourceName"));
            }
            if(status != 0) {

                railModel.put("is_accessable", false);
                railModel.put("access_control_state", status);
                return railModel;
            }
        } else {

            // Any non-zero result from isChangePasswordAllowed denies the session and is passed
            // back unchanged as access_control_state.
            status = AccessControlUtils.isChangePasswordAllowed(PersistenceHandler.getPasswordId(accountId),userId); //check change password allowed or not
            if(status != 0) {

                railModel.put("is_accessable", false);
                railModel.put("access_control_state", status);
                return railModel;
            }
        }

        String passwordAD = request.getParameter("password");

        rdpDetails.put("ipAddress",ClientUtil.getRemoteHost(request));

        String resourceName   = rdpDetails.getString("resourceName");
        String domainName     = rdpDetails.getString("domainName");
        String accountName    = rdpDetails.getString("accountName");

        String dnsName  = ResourceUtils.getDNSName(resourceId);

        int sessionTimeout = PMPUtils.getSessionTimeOut();

        Long gatewayPort = PersistenceHandler.sparkGatewayPort;

        String host = request.getServerName();

        Boolean isOpenInNewWindow = Boolean.valueOf(request.getParameter("isOpenInNewWindow"));

        String reason  = request.getParameter("reason");

        boolean isLandingServerConfigured=LandingServerUtils.isResourceAssociatedForLandingServer(resourceId)&& Roles.FeatureRole.get("LandingServer").isEditionSupported();

        String remoteAppId = request.getParameter("remoteAppId");

        boolean isPasswordEntered = false;

        String para = "";

        String loginUserName = PMPUtils.getUserName(userId);

        if(MSPUtil.isValid(passwordAD)) {

            /*password enabled */
            isPasswordEntered=true;

            Long userType=UserUtils.getUserType(userId);
            boolean isLDAPUser=userType.equals(3L);

            if (isLDAPUser) {
                accountName=loginUserName;
                // Falls back to an empty domain when the ldap.domain_name system property is
                // unset, keeping later string concatenation and the audit reason free of a null
                // value.
                domainName = System.getProperty("ldap.domain_name"); //fetch domain name from system property
                domainName = domainName == null ? "" : domainName;
            }
            else if (loginUserName.indexOf("\\") != -1) {
                accountName = loginUserName.substring(loginUserName.indexOf("\\") + 1, loginUserName.length());
                domainName = loginUserName.substring(0, loginUserName.indexOf("\\"));
            }
            else if(userType.equals(2L)){
                accountName = loginUserName;
                domainName = "";
            }

            // The credential pair is placed at the front of para with a trailing "&", so later
            // fields append directly. Setting accountId to -1 makes the query string and later
            // calls carry the sentinel instead of the stored account.
            para = "username=" + accountName + "&password=" + URLEncoder.encode(passwordAD, "UTF-8") + "&";
            railModel.put("userName", accountName);
            railModel.put("password", passwordAD);
            accountId = -1L;
        }

        // An audit id supplied by the caller is also replaced by -1, so in any of these four cases
        // the query string carries auditId=-1 and no new audit or checkout record is written here.
        if(auditId != null || isOpenInNewWindow || isLandingServerConfigured||remoteAppId!=null) {
            auditId  = -1l;
        }
        else {

         /* 1) Audit add here
            2) record check out here
         */
            String auditReason = "";
            // The audit reason text has three forms: password entered, stored account without a
            // domain, and stored account with a domain. The caller's reason is appended after " -
            // " when present.
            if(isPasswordEntered) {
                auditReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PMPUtils.PasswordEntered_Reason", new String[] { dnsName})+(reason == null ? "": " - " +reason);
            } else if(domainName == null || domainName.length() == 0){
                auditReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PMPUtils.Retrieved_by_helperName__auto_0", new String[] {"RDP",I18NUtil.getMsg("java.PMPUtils.Connect_to_the_machine")+accountName+'@'+resourceName + " (" +dnsName+ ")"})+(reason == null ? "" : " - " +reason);
            } else {
                // The Java literal "\\\\" puts two backslash characters between domain and account
                // in the audit text.
                auditReason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PMPUtils.Retrieved_by_helperName__auto_0", new String[] {"RDP",I18NUtil.getMsg("java.PMPUtils.Connect_to_the_machine")+domainName+"\\\\"+accountName+'@'+resourceName + " (" +dnsName+ ")"})+(reason == null ? "" : " - " +reason);
            }
            // With other credentials the audit resource name is taken from the other account's
            // resource rather than from the base resource.
            auditId = (isUseOtherCred) ? AMPUtils.getAuditId(AMPUtils.getResourceNameFromAccountId(otherCredAccId),accountName,"RDP",isPasswordEntered,auditReason) : AMPUtils.getAuditId(resourceName,accountName,"RDP",isPasswordEntered,auditReason);
            // The password-accessed record and the recent-password entry are written only when the
            // stored credential is used, not when the user typed a password.
            if(!isPasswordEntered) {
                PersistenceHandler.PasswordAccessed(resourceName, accountName, userId);
                PasswordUtils.setRecentPassword(accountId, userId);
            }
        }

        //To update used other account Id in resource
        if(isUseOtherCred){
            AMPUtils.updateUsedOtherAccountId(resourceId, otherCredAccId , userId);
        }
        // When css.path is unset, the THEME_DIR request attribute is used; the ""+ concatenation
        // turns a missing attribute into the text "null" rather than a null reference.
        String csspath = System.getProperty("css.path",""+(String) request.getAttribute("THEME_DIR"));
        String titleChange = System.getProperty("rdp.windowtitle.reverse","false");


        // The reason is URL-encoded for para but stored raw in the model; with no reason, both get
        // the placeholder "-".
        if(reason != null) {
            para = para + "isReason=true&reason="+URLEncoder.encode(reason, "UTF-8")+"&";
            railModel.put("isReason", true);
            railModel.put("reason", reason);
        } else {
            para = para + "isReason=false&reason=-&";
            railModel.put("isReason", false);
            railModel.put("reason", "-");
        }

        String ticketId = request.getParameter("TICKET_ID");

        if(ticketId != null) {
            para += "helpdeskRequestId="+URLEncoder.encode(ticketId, "UTF-8")+"&";
        }

        // para does not end with "&" here, so each later segment supplies its own leading
        // separator. resourceId, accountId and auditId are the values decided above, such as -1
        // after a typed password or a suppressed audit.
        para = para + "resourceId="+resourceId+"&accountId="+accountId+"&sessionIdFromSSO="+rdpDetails.getString("sessionIdFromSSO")+"&auditId="+auditId+"&username="+URLEncoder.encode(accountName, "UTF-8")+"&domainname="+domainName+"&orgId="+rdpDetails.getString("orgId")+"&isMSPAdmin="+rdpDetails.getString("isMSPAdmin")+"&ipAddress="+rdpDetails.getString("ipAddress")+"&operatedBy="+userId+"&PMPRDPIDENTIFIER="+rdpDetails.getString("PMPRDPIDENTIFIER");

        // Colour depth defaults to "16" unless the resource's advanced settings contain a
        // server_bpp key, matched case-insensitively.
        String server_bpp = "16";

        JSONObject advSettings = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId,"rdp");

        Iterator<String> keys = advSettings.keys();

        // Every advanced setting except server_bpp is appended as "&key=value" in iteration order.
        // Example: a setting {"console":"true"} adds "&console=true".
        while(keys.hasNext()){

            String key = keys.next();
            if("server_bpp".equalsIgnoreCase(key)){

                server_bpp = (String) advSettings.get(key);
            }else{

                para = para +"&"+key+"="+advSettings.get(key);
            }
        }
        boolean isLandingServerViaRemoteApp=false;
        // Only the first hop of the landing-server sequence matters. When its resource's OS type
        // is windows or windowsdomain, the session starts the target through a remote app on that
        // landing server. Any exception, such as a missing RESOURCEID1 or a null OS type, leaves
        // the flag false.
        if(isLandingServerConfigured) {
            Long landingServerId = LandingServerUtils.getAssociatedLandingServerId(new Long(resourceId));
            JSONArray landingServerSequence = LandingServerUtils.getLandingServerSequence(new Long(resourceId), new Long(accountId), landingServerId, null, null);
            JSONObject firstHop = landingServerSequence.getJSONObject(0);
            Long landingServerResourceId = -5L;
            try {
                landingServerResourceId = (Long) firstHop.get("RESOURCEID1");
                String landingServerConnType = PersistenceHandler.getOSType(landingServerResourceId).toLowerCase();
                 switch (landingServerConnType) {
                     case "windowsdomain":
                     case "windows":
                         isLandingServerViaRemoteApp = true;
                 }
            } catch (Exception e) {
                isLandingServerViaRemoteApp = false;
            }
        }
        // The landing-server route takes precedence over an explicit remoteAppId, so remoteAppId
        // is not added to the model in that case.
        if(isLandingServerViaRemoteApp){
            String targetDNSName = ResourceUtils.getDNSName(new Long(resourceId));
            String targetAccountName = PMPUtils.getAccountName(new Long(accountId));
            String targetPassword = URLEncoder.encode(PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(new Long(accountId))),"UTF-8");
            String targetDomainName = HandshakeManager.getDomainName(ResourceUtils.getResourceIdFromAccountId(new Long(accountId)));
            String exeAliasName = System.getProperty("remoteapp.landingserver.customappname", "AMP_REMOTEAPP").trim();
            // The program arguments are four double-quoted values: target DNS name, target domain,
            // target account and the URL-encoded target password. The executable alias comes from
            // a system property that defaults to AMP_REMOTEAPP.
            para = para+"&startProgram=app&exe=||"+exeAliasName+"&args=\""+targetDNSName+"\" \""+targetDomainName+"\" \""+targetAccountName+"\" \""+targetPassword+"\"";
        }else if(remoteAppId != null){
            // Looks up the stored app name and params for remoteAppId; parseLong throws if the
            // parameter is not numeric.
            Map<String,String> remoteAppData = AMPUtils.getRemoteAppDetails(Long.parseLong(remoteAppId));
            String appName = remoteAppData.get("appName");
            String params = remoteAppData.get("params");
            para = para+"&startProgram=app&exe=||"+appName+"&args="+params;
            railModel.put("remoteAppId", remoteAppId);
        }

        railModel.put("IS_TITLE_CHANGE", titleChange);
        railModel.put("CONTEXT_PATH", request.getContextPath());
        railModel.put("HOST", host);
        railModel.put("GATEWAY_PORT", gatewayPort);
        railModel.put("SERVER_BPP", server_bpp);
        railModel.put("CSS_PATH" , csspath);

        // Values are JavaScript-encoded for embedding in script.
        railModel.put("ENCODED_DNS_NAME", IAMEncoder.encodeJavaScript(dnsName));
        railModel.put("ENCODED_ACCOUNT_NAME", IAMEncoder.encodeJavaScript(accountName));
        railModel.put("RESOURCE_NAME", resourceName);
        railModel.put("ENCODED_RESOURCE_NAME", IAMEncoder.encodeJavaScript(rdpDetails.getString("resourceName")));
        railModel.put("ENCODED_DOMAIN_NAME", IAMEncoder.encodeJavaScript(rdpDetails.getString("domainName")));
        railModel.put("ENCODED_DOMAIN_NAME", IAMEncoder.encodeJavaScript(domainName));
        railModel.put("ENCODED_LOGIN_USER_NAME",IAMEncoder.encodeJavaScript(loginUserName));

        railModel.put("ACCOUNT_ID", accountId);
        railModel.put("RESOURCE_ID", resourceId);
        railModel.put("PARAM", para);
        railModel.put("ELEMENT_ID", "CONN_"+baseAccountId);
        railModel.put("SESSION_TIME_OUT", sessionTimeout);
        railModel.put("is_accessable", true);
        railModel.put("DNS_NAME",dnsName);

        // The welcome message stays an empty string when the setting is off or no message is
        // stored, so WELCOME_MESSAGE is always a non-null string.
        boolean isShowWelcomeMessage = PMPUtils.isSettingEnabled("SHOW_WELCOME_MSG");
        String welcomeMessage = "";
        if(isShowWelcomeMessage) {
            welcomeMessage = PMPUtils.getMessage("SESSION_WELCOME_MSG");
            welcomeMessage = welcomeMessage != null ? welcomeMessage : "";
        }
        railModel.put("WELCOME_MESSAGE", welcomeMessage);
        return railModel;
    }

    /**
     * Loads the base and the other account rows in one IN query; the base row must exist, since
     * its RESOURCEID is read directly. The domain comes from the other account's resource when
     * that row is found, otherwise from the base resource. A new unique RDP connect key is
     * generated on every call.
     */
    public static JSONObject getRDPDetails(Long baseAccId,Long otherAccId,Long auditId) throws Exception {

        JSONObject rdpDetails = new JSONObject();

        DataObject accountDO =  PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), new Long[]{baseAccId,otherAccId}, QueryConstants.IN));
        Long resourceId = accountDO.getRow("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), baseAccId, QueryConstants.EQUAL)).getLong("RESOURCEID");
        Row otherAccRow = accountDO.getRow("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), otherAccId, QueryConstants.EQUAL));
        Long resId = -1L;
        if(null != otherAccRow){
            resId = otherAccRow.getLong("RESOURCEID");
        }
        String resourceName = PersistenceHandler.getResourceName(resourceId);
        String accountName = "";
        // The account name follows the same rule as getRAILModel's accountId: the other account
        // unless the sentinel -1 was given.
        if (otherAccId != -1) {
            accountName = PMPUtils.getAccountName(otherAccId);
        }else {
            accountName = PMPUtils.getAccountName(baseAccId);
        }
        String orgId = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
        String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();

        String domainName = "";
        if(resId != -1) {
            domainName = AMPUtils.getDomainName(resId);
        } else {
            domainName = AMPUtils.getDomainName(resourceId);
        }
        // The SSO session id is read from a thread-local filled by the request filter, so it
        // reflects only the current request thread.
        String sessionIdFromSSO = PassTrixFilter.sessionIDSSOFromCookie.get();
        String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();

        // Without css.path, the theme path is built under server.dir, falling back to server.home,
        // and ends with "V" plus the build number.
        String cssPath = System.getProperty("css.path");
        if(cssPath == null) {
            String homeDir = System.getProperty("server.dir");
            String serverHome = homeDir == null ? System.getProperty("server.home") : homeDir;
            cssPath = serverHome+ File.separator+"webapps"+File.separator+"PassTrix"+File.separator+"themes"+File.separator+"passtrix"+File.separator+"V"+ StandAloneUtils.PMP_BUILD_NO;
        }

        // Domain and MSP-admin values are normalised to empty strings so callers can call
        // getString on them without a null value reaching the output.
        if(domainName == null) {
            domainName = "";
        }
        if(isMSPAdmin == null) {
            isMSPAdmin = "";
        }

        rdpDetails.put("resourceId", resourceId);
        rdpDetails.put("resourceName", resourceName);
        rdpDetails.put("orgId", orgId);
        rdpDetails.put("isMSPAdmin", isMSPAdmin);
        rdpDetails.put("accountName", accountName);
        rdpDetails.put("PMPRDPIDENTIFIER", pmpRDPId);
        rdpDetails.put("domainName", domainName);
        rdpDetails.put("sessionIdFromSSO", sessionIdFromSSO);
        rdpDetails.put("host", ClientUtil.getServerName());
        rdpDetails.put("port", PersistenceHandler.sparkGatewayPort);
        rdpDetails.put("jscssPath", cssPath);

        return rdpDetails;
    }
	/**
	 * Single-account variant that also records accountId, auditId, client address and operator. An
	 * audit entry is created through the three-argument AMPUtils.getAuditId only when auditId is
	 * null; otherwise the given id is kept.
	 */
	public static JSONObject getRDPDetails(Long accountId, Long auditId) throws Exception {
		JSONObject rdpDetails = new JSONObject();
		DataObject accountDO = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		Row row	= accountDO.getFirstRow("Ptrx_Account");
		Long resourceId	= (Long)row.get("RESOURCEID");
		String resourceName	= PersistenceHandler.getResourceName(resourceId);
		String accountName	= PMPUtils.getAccountName(new Long(accountId));
		// The client address is derived from the host name on the current authentication
		// credential, not from an HTTP request.
		String ipAddress	= ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		auditId	= (auditId==null)?AMPUtils.getAuditId(resourceName,accountName,"RDP"):auditId;
		String orgId	= OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
		String isMSPAdmin	= PMPThreadLocal.getIsMSPAdmin();
		String loginUserName	= AuthUtil.getUserCredential().getLoginName();
		String domainName	= AMPUtils.getDomainName(resourceId);
		String operatedBy = loginUserName.replace("\\", "\\\\");
		String sessionIdFromSSO = PassTrixFilter.sessionIDSSOFromCookie.get();
		String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();
		String cssPath	= System.getProperty("css.path");
		if(cssPath==null){
			String homeDir = System.getProperty("server.dir");
			String serverHome= (homeDir==null)?System.getProperty("server.home"):homeDir;
			cssPath	=serverHome+File.separator+"webapps"+File.separator+"PassTrix"+File.separator+"themes"+File.separator+"passtrix"+File.separator+"V"+StandAloneUtils.PMP_BUILD_NO;
		}
		if(domainName==null){
			domainName="";
		}
		if(isMSPAdmin==null){
			isMSPAdmin="";
		}
		rdpDetails.put("resourceId",resourceId );
		rdpDetails.put("accountId",accountId );
		rdpDetails.put("resourceName",resourceName );
		rdpDetails.put("auditId",auditId );
		rdpDetails.put("orgId",orgId );
		rdpDetails.put("isMSPAdmin",isMSPAdmin );
		rdpDetails.put("accountName",accountName );
		rdpDetails.put("PMPRDPIDENTIFIER",pmpRDPId );
		rdpDetails.put("domainName",domainName );
		rdpDetails.put("ipAddress",ipAddress );
		rdpDetails.put("operatedBy",operatedBy );
		rdpDetails.put("sessionIdFromSSO",sessionIdFromSSO);
		rdpDetails.put("host",ClientUtil.getServerName() );
		rdpDetails.put("port",PersistenceHandler.sparkGatewayPort);
		rdpDetails.put("jscssPath",cssPath);
		return rdpDetails;
	}
}

package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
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
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAIL {
	private static Logger logger = Logger.getLogger(RAIL.class.getName());

	public static JSONObject getRAILModel(HttpServletRequest request) throws Exception {
		return getRAILModel(request, null);
	}
	public static JSONObject getRAILModel(HttpServletRequest request, Long auditId) throws Exception {
		JSONObject railModel = new JSONObject();
		if(!ConnectionUtils.isConnectionAccessable(request)){
			railModel.put("is_accessable", false);
			return railModel;
		}
		Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));				
		JSONObject rdpDetails= getRDPDetails(accountId,auditId);
		Long resourceId = rdpDetails.getLong("resourceId");		
		String dnsName = ResourceUtils.getDNSName(new Long(resourceId));
		
		int sessionTimeout = PMPUtils.getSessionTimeOut();
		Long gatewayPort = PersistenceHandler.sparkGatewayPort;
		String host = request.getServerName();
		String csspath = System.getProperty("css.path", "" + (String) request.getAttribute("THEME_DIR"));
		String titleChange = System.getProperty("rdp.windowtitle.reverse","false");
		String rawUserName = URLEncoder.encode(rdpDetails.getString("accountName"), "UTF-8");
		String para = "resourceId="+resourceId+"&accountId="+rdpDetails.getLong("accountId")+"&sessionIdFromSSO="+rdpDetails.getString("sessionIdFromSSO")+"&auditId="+rdpDetails.getLong("auditId")+"&username="+rawUserName+"&domainname="+ rdpDetails.getString("domainName")+"&orgId="+ rdpDetails.getString("orgId")+"&isMSPAdmin="+ rdpDetails.getString("isMSPAdmin")+"&ipAddress="+ rdpDetails.getString("ipAddress")+"&operatedBy="+ rdpDetails.getString("operatedBy")+"&"+"PMPRDPIDENTIFIER"+"="+ rdpDetails.getString("PMPRDPIDENTIFIER");
		String server_bpp = "16";

		JSONObject jsonObject = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, "rdp");
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()){
			String key = keys.next();
			if("server_bpp".equalsIgnoreCase(key)){
				server_bpp = (String) jsonObject.get(key);
				continue;
			}
			para= para+"&"+key+"="+jsonObject.get(key);    
		}

		boolean isLandingServerConfigured = false;
		boolean isLandingServerViaRemoteApp = false;
		isLandingServerConfigured = LandingServerUtils.isResourceAssociatedForLandingServer(new Long(resourceId)) && Roles.FeatureRole.get("LandingServer").isEditionSupported();
		if(isLandingServerConfigured){
			Long landingServerId = LandingServerUtils.getAssociatedLandingServerId(new Long(resourceId));
			JSONArray jsonArr = LandingServerUtils.getLandingServerSequence(new Long(resourceId), new Long(accountId), landingServerId, null, null);
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			Long landingServerResourceId = -5L;
			try{
				landingServerResourceId = (Long) jsonObj.get("RESOURCEID1");
				String landingServerConnType = PersistenceHandler.getOSType(landingServerResourceId).toLowerCase();
				switch(landingServerConnType){
					case "windowsdomain": isLandingServerViaRemoteApp = true;break;
					case "windows": isLandingServerViaRemoteApp = true;break;
				}
			}catch(Exception e){
				isLandingServerViaRemoteApp = false;
			}
		}
		if (isLandingServerViaRemoteApp) {
			String targetDNSName = ResourceUtils.getDNSName(new Long(resourceId));
			String targetAccountName = PMPUtils.getAccountName(new Long(accountId));
			String targetPassword = URLEncoder.encode(PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(new Long(accountId))),"UTF-8");
			String targetDomainName = HandshakeManager.getDomainName(ResourceUtils.getResourceIdFromAccountId(new Long(accountId)));
			String exeAliasName = (System.getProperty("remoteapp.landingserver.customappname","AMP_REMOTEAPP")).trim();
			para= para+"&startProgram=app&exe=||"+exeAliasName+"&args="+"\""+targetDNSName+"\" \""+targetDomainName+"\" \""+targetAccountName+"\" \""+targetPassword+"\"";
		}else {
			String remoteAppId = request.getParameter("remoteAppId");
			if(remoteAppId!=null){
				Map<String, String> remoteAppData = new HashMap<String,String>();
				remoteAppData = AMPUtils.getRemoteAppDetails(Long.parseLong(remoteAppId));
				String appName = remoteAppData.get("appName");
				String params = remoteAppData.get("params");
				para= para+"&startProgram=app&exe=||"+appName+"&args="+params;
			}
		}

		railModel.put("IS_TITLE_CHANGE", titleChange);
		railModel.put("CONTEXT_PATH", request.getContextPath());	
		railModel.put("HOST", host);
		railModel.put("GATEWAY_PORT", gatewayPort);
		railModel.put("SERVER_BPP", server_bpp);	
		railModel.put("CSS_PATH", csspath);	
		railModel.put("ENCODED_DNS_NAME", IAMEncoder.encodeJavaScript(rdpDetails.getString("domainName")));
		railModel.put("ENCODED_ACCOUNT_NAME", IAMEncoder.encodeJavaScript(rdpDetails.getString("accountName")));
		railModel.put("RESOURCE_NAME", rdpDetails.getString("resourceName"));
		railModel.put("ENCODED_DOMAIN_NAME", IAMEncoder.encodeJavaScript(rdpDetails.getString("domainName")));
		railModel.put("ENCODED_LOGIN_USER_NAME", IAMEncoder.encodeJavaScript(rdpDetails.getString("operatedBy")));
		railModel.put("ACCOUNT_ID", rdpDetails.getLong("accountId"));
		railModel.put("RESOURCE_ID", resourceId);
		railModel.put("PARAM", para);
		railModel.put("ELEMENT_ID", "CONN_"+rdpDetails.getLong("accountId"));
		railModel.put("SESSION_TIME_OUT", sessionTimeout);
		railModel.put("is_accessable", true);
		railModel.put("DNS_NAME", dnsName);
		{
			boolean isShowWelcomeMessage = PMPUtils.isSettingEnabled("SHOW_WELCOME_MSG");
			String welcomeMessage = "";
			if (isShowWelcomeMessage) {
				welcomeMessage = PMPUtils.getMessage("SESSION_WELCOME_MSG");
				welcomeMessage = welcomeMessage != null ? welcomeMessage : "";
			}
			railModel.put("WELCOME_MESSAGE", welcomeMessage);
		}
		return railModel;
	}
	public static JSONObject getRDPDetails(Long accountId, Long auditId) throws Exception {
		JSONObject rdpDetails = new JSONObject();
		DataObject dobj = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, 0));
		Row row	= dobj.getFirstRow("Ptrx_Account");
		Long resourceId	= (Long)row.get("RESOURCEID");
		String resourceName	= PersistenceHandler.getResourceName(resourceId);
		String accountName	= PMPUtils.getAccountName(new Long(accountId));
		String ipAddress	= ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		auditId	= (auditId==null)?AMPUtils.getAuditId(resourceName,accountName,"RDP"):auditId;
		String orgId	= OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
		String isMSPAdmin	= PMPThreadLocal.getIsMSPAdmin();
		String loginUserName	= AuthUtil.getUserCredential().getLoginName();
		String domainName	= AMPUtils.getDomainName(resourceId);
		String operatedBy = loginUserName.replace("\\", "\\\\");
		String sessionIdFromSSO = (String)PassTrixFilter.sessionIDSSOFromCookie.get();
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

/*
 * Builds the JSON model a browser SSH terminal uses to connect through the gateway for one
 * account. After the access check it loads the account row to find its resource, then gathers
 * names, the organization key and a fresh connect key. It reuses or obtains an audit id and packs
 * these into the PARAM query string: fixed terminal defaults first, then the resource's advanced
 * SSH settings. Optional system properties set the terminal size, and the welcome message is added
 * when that setting is on.
 */
package com.calvodex.amp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.io.File;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SSH {

	public static JSONObject getSSHModel(HttpServletRequest request) throws Exception {
		return getSSHModel(request, null);
	}
	public static JSONObject getSSHModel(HttpServletRequest request, Long auditId) throws Exception {
	
		JSONObject sshModel = new JSONObject();
		if (!ConnectionUtils.isConnectionAccessable(request)) {
			sshModel.put("is_accessable", false);
			return sshModel;
		}
		Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));		
		DataObject accountDO = PersistenceHandler.persistence.get("Ptrx_Account", new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		// The account is expected to exist, and its RESOURCEID column gives the resource for every
		// later lookup.
		Row row = accountDO.getFirstRow("Ptrx_Account");
		Long resourceId = (Long) row.get("RESOURCEID");
		String dnsName = ResourceUtils.getDNSName(new Long(resourceId));
		// Landing-server support needs both the resource association and an edition that supports
		// the LandingServer feature.
		boolean isLandingServerConfigured = LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported();
		String resourceName = PersistenceHandler.getResourceName(resourceId);
		String orgId = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
		String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
		String accountName = PMPUtils.getAccountName(new Long(accountId));
		String domainName = AMPUtils.getDomainName(resourceId);
		String pmpRDPId = SessionTracker.generateUniqueRDPConnectKey();
		String cssPath = System.getProperty("css.path");
		String host = request.getServerName();
		Long gatewayPort = PersistenceHandler.sparkGatewayPort;
		// A caller-supplied audit id is reused as is. A null one is obtained from
		// AMPUtils.getAuditId using the resource name, account name and protocol SSH.
		auditId	= (auditId==null)?AMPUtils.getAuditId(resourceName,accountName,"SSH"):auditId;
		if (cssPath == null) {
			 String homeDir = System.getProperty("server.dir");
			 String serverHome= (homeDir==null)?System.getProperty("server.home"):homeDir;
			 cssPath = serverHome + File.separator + "webapps" + File.separator + "PassTrix" + File.separator + "themes" + File.separator + "passtrix" + File.separator + "V" + StandAloneUtils.PMP_BUILD_NO;
		}
		if (domainName == null) {
			domainName = "";
		}
		// Empty rather than null, so the query string reads isMSPAdmin= instead of
		// isMSPAdmin=null.
		if (isMSPAdmin == null) {
			isMSPAdmin = "";
		}
		// For example, resource 5, account 7 and audit 9 give
		// resourceId=5&accountId=7&auditId=9&orgId=..., then the connect key under
		// PMPRDPIDENTIFIER, clipboard mapping, and a 240 by 42 terminal at font size 13.
		String param = "resourceId="+resourceId+"&accountId="+accountId+"&auditId="+auditId+"&orgId="+orgId+"&isMSPAdmin="+isMSPAdmin+"&protocol="+"SSH"+"&"+"PMPRDPIDENTIFIER"+"="+pmpRDPId+"&mapClipboard=on&cols=240&rows=42&fontSize=13&pasteCap=3";
		JSONObject jsonObject = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId, "ssh");
		Iterator<String> keys = jsonObject.keys();
		// Each advanced setting is appended as &key=value, in the order the JSON object's iterator
		// yields the keys.
		while(keys.hasNext()){
			String key = keys.next();
			param= param+"&"+key+"="+jsonObject.get(key);    
		}
		sshModel.put("PARAM", param);
		// CONNECTION_HEIGHT is set only when the property is non-empty. A value that is not an
		// integer after trimming makes parseInt throw out of the method; the width below works the
		// same way.
		if(((System.getProperty("sshHeight"))!=null && !(System.getProperty("sshHeight")).isEmpty())){
			int sshHeight = Integer.parseInt(System.getProperty("sshHeight").trim());
			sshModel.put("CONNECTION_HEIGHT", sshHeight);
		}
		if(((System.getProperty("sshWidth"))!=null && !(System.getProperty("sshWidth")).isEmpty())){
			int sshWidth = Integer.parseInt(System.getProperty("sshWidth").trim());
			sshModel.put("CONNECTION_WIDTH", sshWidth);
		}
		sshModel.put("HOST", host);
		sshModel.put("GATEWAY_PORT", gatewayPort);
		// The element id is CONN_ followed by the account id, so account 7 gives CONN_7.
		sshModel.put("ELEMENT_ID", "CONN_"+accountId);
		sshModel.put("RESOURCE_NAME", PersistenceHandler.getResourceName(resourceId));
		sshModel.put("ACCOUNT_ID", accountId);
		sshModel.put("RESOURCE_ID", resourceId);
		sshModel.put("is_accessable", true);
		sshModel.put("IS_LANDING_SERVER_CONFIGURED", isLandingServerConfigured);
		sshModel.put("DNS_NAME", dnsName);
		boolean isShowWelcomeMessage = PMPUtils.isSettingEnabled("SHOW_WELCOME_MSG");
		String welcomeMessage = "";
		if(isShowWelcomeMessage){
			welcomeMessage = PMPUtils.getMessage("SESSION_WELCOME_MSG");
			welcomeMessage = welcomeMessage != null ? welcomeMessage : "";
		}
		sshModel.put("WELCOME_MESSAGE", welcomeMessage);
		return sshModel;
		
	}
}

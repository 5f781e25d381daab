/*
 * Builds the model a client needs to open a VNC connection to the resource behind the ACCOUNT_ID
 * request parameter. After an access check, it resolves the resource id, DNS name, names and an
 * audit id. It then composes a query string holding the resource, audit, organization and a fresh
 * connect key, followed by the resource's advanced VNC settings. It returns that string with the
 * gateway port, host, element id and an optional welcome message.
 */
package com.calvodex.amp;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class VNC {
	
	/**
	 * Passing null makes the two-argument form look up the audit id itself.
	 */
	public static JSONObject getVNCModel (HttpServletRequest request) throws Exception{ 
		
		return getVNCModel(request,null);
	}
	
	public static JSONObject getVNCModel (HttpServletRequest request, Long auditId) throws Exception {
		JSONObject vncModel = new JSONObject();
		// When access is denied, the model holds only is_accessable false, so callers must check
		// that key before reading any other.
		if (!ConnectionUtils.isConnectionAccessable(request)) {
			vncModel.put("is_accessable", false);
			return vncModel;			
		}
		Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
		Long resourceId = AMPUtils.getResourceId(accountId);
		String dnsName = ResourceUtils.getDNSName(new Long(resourceId));
		String orgId=OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
		String protocol = "VNC";
		String host = request.getServerName(); 
		String resourceName = PersistenceHandler.getResourceName(resourceId);
		String accountName = PMPUtils.getAccountName(accountId);
		// A caller-supplied audit id is kept, while null triggers a lookup by resource name,
		// account name and the VNC protocol.
		auditId = (auditId == null) ? AMPUtils.getAuditId(resourceName, accountName, "VNC"):auditId;
		
		// The accountId parameter is always the fixed value -2. The real account id appears only
		// in the model's ACCOUNT_ID and ELEMENT_ID.
		String param = "resourceId="+resourceId+"&accountId="+-2+"&auditId="+auditId+"&orgId="+orgId+"&isMSPAdmin="+PMPThreadLocal.getIsMSPAdmin()+"&"+"PMPRDPIDENTIFIER"+"="+SessionTracker.generateUniqueRDPConnectKey()+"&protocol="+protocol;
		JSONObject jsonObject = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId,"vnc");
		Iterator<String> keys = jsonObject.keys();
		// Each advanced setting is appended as &key=value in the iterator's order. For example, a
		// setting named depth with value 24 adds "&depth=24".
		while(keys.hasNext())
		{
			String key = keys.next();
			param = param+"&"+key+"="+jsonObject.get(key);
		}
		vncModel.put("RESOURCE_ID", resourceId);
		vncModel.put("PARAM", param);
		vncModel.put("GATEWAY_PORT", PersistenceHandler.sparkGatewayPort);
		vncModel.put("HOST", host);
		vncModel.put("ELEMENT_ID", "CONN_"+accountId);
		vncModel.put("RESOURCE_NAME", PersistenceHandler.getResourceName(resourceId));
		vncModel.put("ACCOUNT_ID", accountId);
		vncModel.put("is_accessable", true);
		vncModel.put("DNS_NAME", dnsName);
		
		boolean isShowWelcomeMessage =  PMPUtils.isSettingEnabled("SHOW_WELCOME_MSG");
		String welcomeMessage = "";		
		if (isShowWelcomeMessage) {
			welcomeMessage =  PMPUtils.getMessage("SESSION_WELCOME_MSG");
			// A null message becomes an empty string, so WELCOME_MESSAGE is always a string and is
			// empty when the setting is off.
			welcomeMessage =  welcomeMessage != null ? welcomeMessage : "";
		}
		vncModel.put("WELCOME_MESSAGE", welcomeMessage);
		
		return vncModel;
	}
}

/*
 * Builds the JSON model for opening a SQL connection to an account's resource. It returns early
 * with is_accessable false when the access check fails. Otherwise it adds the resource and account
 * ids, the local host name, the gateway port, the DNS name and an optional welcome message.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SQL {

	public static JSONObject getSQLModel(HttpServletRequest request) throws Exception {
		return getSQLModel(request, null);
	}
	public static JSONObject getSQLModel(HttpServletRequest request, Long auditId) throws Exception {
	JSONObject sqlModel = new JSONObject();
	if(!ConnectionUtils.isConnectionAccessable(request)){
		sqlModel.put("is_accessable", false);
		return sqlModel;
	}
	String serverName = AuthUtil.getLocalHostName();
	long port = PersistenceHandler.sparkGatewayPort;
	// ACCOUNT_ID must be present and numeric, or parseLong throws out of this method.
	Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));				
	Long resourceId	= AMPUtils.getResourceId(accountId);	
	String dnsName	= ResourceUtils.getDNSName(new Long(resourceId));
	sqlModel.put("RESOURCE_ID", resourceId);
	sqlModel.put("ACCOUNT_ID", accountId);
	sqlModel.put("SERVER_NAME", serverName);
	sqlModel.put("PORT", port);
	sqlModel.put("is_accessable", true);
	sqlModel.put("DNS_NAME", dnsName);
	boolean isShowWelcomeMessage = PMPUtils.isSettingEnabled("SHOW_WELCOME_MSG");
	String welcomeMessage = "";
	if(isShowWelcomeMessage){
		welcomeMessage = PMPUtils.getMessage("SESSION_WELCOME_MSG");
		// A null message is stored as an empty string, as it is when the setting is off, so
		// WELCOME_MESSAGE is always present.
		welcomeMessage = welcomeMessage != null ? welcomeMessage : "";
	}
	sqlModel.put("WELCOME_MESSAGE", welcomeMessage);
	return sqlModel;
	
	}
}

/*
 * Builds the JSON payload that starts the main page for a logged-in user. getAmpIndex reads
 * session, browser, role, organization, license, alert and message-board state from the request
 * and from static helpers, and returns it under uppercase keys. getLoginData calls getAmpIndex
 * first and adds a few lower-case login keys to the same object. Both methods set the session's
 * PMP_LOGIN_FLAG to "FALSE". When the session holds a RELOGIN attribute, both return early with
 * just RELOGIN=true. Both need an authenticated principal on the request, and both open the master
 * symmetric key before most per-user lookups.
 */
package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AgentPasswordResetHandler;
import com.adventnet.passtrix.MSPConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.PrivacySettingUtil;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.MessageBoardUtils;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.passtrix.utils.PMPOfflineUtils;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.tools.prevalent.Wield;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Stateless holder for the two static payload builders; it keeps no fields, so all state comes
 * from the request, the session and the static helpers it calls.
 */
public class AMPIndex {
	/**
	 * Returns the getAmpIndex payload plus login keys: status, uname, fullName, isSlave, isMSP,
	 * defaultTab and SESSION_TIMEOUT. In MSP mode it also adds orgDispName, orgFullName and
	 * isMSPAdmin. Because data starts as the getAmpIndex object, every uppercase key from that
	 * method is already present, and any lower-case key set here sits alongside them.
	 */
	public static JSONObject getLoginData(HttpServletRequest request) throws Exception{
		JSONObject data =  getAmpIndex(request);
		HttpSession session = request.getSession();

		// The id comes from the request first; it may be replaced below when an MSP user is
		// working in another organization.
		Long userId = PersistenceHandler.getUserId(request);
		// Needs an authenticated principal; without one, getUserPrincipal returns null and this
		// line throws a NullPointerException.
		String userName = request.getUserPrincipal().getName();
		String fullName = PMPUtils.getUserAuditName(userId);

		Boolean isSlave = false;
		// Either replication flavour counts as a slave here, so a standby of either database kind
		// reports isSlave=true.
		if(ClientUtil.isSlave() || ClientUtil.isMSSQLSlave ){
			isSlave = true;
		}

		session.setAttribute("PMP_LOGIN_FLAG", "FALSE");

		// This check comes after PMP_LOGIN_FLAG is reset, so even a relogin response leaves the
		// flag at "FALSE". In that case getAmpIndex has already returned just RELOGIN, so data
		// holds nothing else.
		if ((session.getAttribute("RELOGIN")) != null) {
			data.put("RELOGIN", true);
			return data;
		}
		StandAloneUtils.openMasterSymmetricKey();

		// An MSP user viewing another organization is looked up again by name in the MSP
		// organization, so later queries use that account's id.
		if(MSPUtil.isMSPUserOnOtherOrg()){
			userId = MSPUtil.getUserId(userName,MSPUtil.getMSPOrgId());
		}

		boolean isMSP = MSPUtil.isMSPEnabled;
		boolean isMSPUser = false;
		boolean isMSPAdmin = true;
		boolean isManagingOrg = false;
		String orgIdStr = null;
		String mspOrgId = null;
		String orgDispName = "";
		String orgFullName = "";
		boolean isMSPOrg = true;
		boolean isMSPUserOnOtherOrg = false;
		// The organization id comes from the thread-local context. When the user is an MSP user
		// and that id is not valid, it falls back to the organization stored for the user.
		// Long.valueOf on the final id needs a numeric string, or it throws NumberFormatException.
		if(isMSP){
			isManagingOrg = OrganizationUtil.isUserManagingAnyOrg(userId);
			mspOrgId =  OrganizationUtil.getMSPOrgId() ;
			orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
			if(!(mspOrgId.toString().equals(orgIdStr.toString()))){
				isMSPOrg = false;
			}
			isMSPUser = MSPUtil.isMSPUserInThreadLocal();
			if(isMSPUser){
				isMSPUserOnOtherOrg = MSPUtil.isMSPUserOnOtherOrg();
				if(!MSPUtil.isValid(orgIdStr)){
					orgIdStr = OrganizationUtil.getInstance().getOrganizationIdForUser(userId).toString();
				}
			}
			// isMSPAdmin starts true and stays true only when the user has the Administrator role
			// and is also an MSP user; any other combination clears it.
			if(!(request.isUserInRole("Administrator") && isMSPUser)){
				isMSPAdmin = false;
			}
			orgDispName = OrganizationUtil.getOrgDisplayName(orgIdStr);
			orgFullName = OrganizationUtil.getOrganizationName(Long.valueOf(orgIdStr));
			data.put("orgDispName", orgDispName);
			data.put("orgFullName", orgFullName);
			data.put("isMSPAdmin", isMSPAdmin);
		}
		String displayName = OrganizationUtil.getOrgDisplayName(""+MSPUtil.getMSPOrgId());
		boolean isAdminType = PMPUserUtil.isUserWithAdminTypeRole(userId);

		Boolean isSuper = request.isUserInRole("Password Administrator");
		Boolean isLangAllowed = I18NUtil.isLanguageAllowed;
		String logo =MSPUtil.getLogoFileName();

	    String type="";
		Wield wield = Wield.getInstance();
		type = wield.getUserType();
		wield.getEvaluationDays();
		String isPerpetual = wield.getEvaluationExpiryDate();
		boolean isTrialLicense = false;
		boolean isFreeLicense = false;
		boolean isSubscriptionLicense = false;
		boolean isSubscriptionLicensePerpetual = false;
		// License flags come from the single-letter user type: "T" sets trial, "F" sets free and
		// "R" sets subscription. Any other value leaves all three false.
		if("T".equals(type)){
			isTrialLicense = true;
		}
		if("F".equals(type)){
			isFreeLicense = true;
		}
		if("R".equals(type)){
			isSubscriptionLicense = true;
			// A subscription counts as perpetual only when the expiry string is exactly "never".
			if("never".equals(isPerpetual)){
				isSubscriptionLicensePerpetual = true;
			}
			Properties userTypeProp =  wield.getModuleProperties("LicenseDetails");
			if(userTypeProp!=null && userTypeProp.getProperty("licenseusertype")!= null){
				String licUserType = userTypeProp.getProperty("licenseusertype");
				// An "R" license whose LicenseDetails module has licenseusertype "Extended" is
				// reported as a trial instead. The perpetual flag set just above stays as it was.
				if("Extended".equals(licUserType)){
					isSubscriptionLicense = false;
					isTrialLicense = true;
				}
			}
		}

		data.put("status", true);
		data.put("uname", userName);

		data.put("fullName", fullName);
		data.put("isSlave", isSlave);
		data.put("isMSP", isMSP);
		// The client opens the ConnectionsView tab first.
		data.put("defaultTab", "ConnectionsView");
		data.put("SESSION_TIMEOUT", PMPUtils.getSessionTimeOut());

		return data;

	}

	/**
	 * Collects everything the main page needs and returns it as a JSONObject. Boolean flags are
	 * often written as pairs such as IS_FREE_LICENSE and IS_NOT_FREE_LICENSE, or set only when
	 * true, so the client can test a key's presence or value directly. The steps run in order:
	 * session and CSS setup, the relogin short-circuit, browser detection, per-user counts, MSP
	 * organization data, the message board, alert counts, license bands, and then the puts.
	 */
	public static JSONObject getAmpIndex(HttpServletRequest request) throws Exception{
		JSONObject response = new JSONObject();
		HttpSession session = request.getSession();
		// viewContext and themeDir are read here; themeDir is replaced further down by the
		// session's THEME_DIR.
		ViewContext viewContext = (ViewContext) request.getAttribute("VIEW_CTX");
		String themeDir = ThemesAPI.getThemeDirForRequest(request);

		// Only the exact values "TRUE" and "FALSE" change the session's PERSONALIZE attribute. Any
		// other value, or no parameter, leaves it as it was.
		if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("TRUE")) {
			session.setAttribute("PERSONALIZE", "TRUE");
		}
		if (request.getParameter("PERSONALIZE") != null && request.getParameter("PERSONALIZE").equals("FALSE")) {
			session.setAttribute("PERSONALIZE", "FALSE");
		}

		// The result is discarded. This call still fails with a NullPointerException when the
		// request has no principal.
		request.getUserPrincipal().getName();

	    // The CSS path tries the css.path system property, then the request's THEME_DIR, then the
	    // session's. The literal "null" is checked because "" + a null String yields "null". For
	    // example, a missing request attribute produces "null", which sends the lookup on to the
	    // session.
	    String csspath = System.getProperty("css.path");
	    if(csspath==null || csspath.trim().equals("") || csspath.trim().equals("null")) {
	        csspath = "" + (String) request.getAttribute("THEME_DIR");
	    }
	    if(csspath==null || csspath.trim().equals("") || csspath.trim().equals("null")) {
	        csspath = "" + (String) request.getSession().getAttribute("THEME_DIR");
	    }
	    // The css.path property is set only while unset or "null". Since system properties are
	    // JVM-wide, the first request to get here fixes the value for all later requests.
	    if(System.getProperty("css.path")==null || "null".equals(System.getProperty("css.path"))) {
	        System.setProperty( "css.path", csspath );
	    }
	    // Backslashes are turned into forward slashes so a Windows path works as a URL path, for
	    // example "a\\b" becomes "a/b".
	    csspath = csspath.replace("\\", "/");
	    themeDir="" + (String) request.getSession().getAttribute("THEME_DIR");

	    String submitType = "submit", slaveTitle = "", submitClass = "save_btn", nextClass = "next_spl";
	    // On a slave server, the submit control becomes a plain button with disabled styles and a
	    // tooltip saying the slave may not submit.
	    if(ClientUtil.isSlave() || ClientUtil.isMSSQLSlave){
		   submitType = "button";
		   slaveTitle = "onmouseover=\"Tip('" + I18N.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to") + "',this)\" onmouseout=\"UnTip(this)\"";
		   submitClass = "save_btn_disabled";
		   nextClass = "nextd_spl";
	    }

	    // Counts four sharing and access roles and gives each 27 pixels. For example, holding
	    // three of them gives featureCount 3 and HEIGHT "81px", and holding none gives "0px".
	    int featureCount = 0;
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_Share_WithUser").roleName))
			featureCount++;
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_Share_WithUserGroup").roleName))
			featureCount++;
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_TransferOwnership").roleName))
			featureCount++;
		if(request.isUserInRole(Roles.FeatureRole.get("AccessControl").roleName))
			featureCount++;
		String height = String.valueOf((featureCount*27))+"px";

		Long userId = PersistenceHandler.getUserId(request);
	   	session.setAttribute("PMP_LOGIN_FLAG","FALSE");

	   	// Same early return as in getLoginData. Nothing has been put yet, so the response holds
	   	// only RELOGIN=true.
	   	if ((session.getAttribute("RELOGIN")) != null) {
	   		response.put("RELOGIN", true);
			return response;
	   	}

	   	String browserName = request.getHeader("user-agent");
		String addonUrl = "";
		// The browser type is stored only once per session. A user agent containing "MSIE", or
		// matching both Trident/7 and rv followed by a space or colon and "1" or "11", is recorded
		// as "IE", and any other agent, including a missing one, as "FF". LOGIN_THROUGH_API is
		// cleared only at that same first visit.
		if(session.getAttribute("BROWSER_TYPE") == null){

			if(browserName != null && ((browserName.indexOf("MSIE") > -1) || (browserName.matches(".*Trident/7.*") && browserName.matches(".*rv[ :]1?1.*")))){
				PMPUtils.setBrowserType(request, "IE");

			} else {
				PMPUtils.setBrowserType(request, "FF");
			}
			request.getSession().removeAttribute("LOGIN_THROUGH_API");

		}
		// The add-on link is chosen on every request by the same IE test. A user agent containing
		// "Chrome" gets the first store link, and any other the second. A missing user agent
		// leaves addonUrl empty.
		if(browserName != null){
			if(browserName != null && ((browserName.indexOf("MSIE") > -1) || (browserName.matches(".*Trident/7.*") && browserName.matches(".*rv[ :]1?1.*")))){
				addonUrl = MSPConstants.IE_ADDON_URL;
			}else{
				if(browserName.indexOf("Chrome")!=-1){
					addonUrl = "https://chrome.google.com/webstore/detail/password-manager-pro/hfdkpbblioghdghhkdppipefbchgpohn";
				}
				else{
					addonUrl = "https://addons.mozilla.org/en-US/firefox/addon/passwordmanagerpro/";
				}
			}
		}

	   // Opens the master symmetric key before the per-user counts, offline-file status and other
	   // lookups below.
	   StandAloneUtils.openMasterSymmetricKey();
	   String type="";
	   String criteria = (String) session.getAttribute("CRITERIA");
	   String criteriaStr = (String) session.getAttribute("CRITERIASTR");

	   String userName = request.getUserPrincipal().getName();
		// Same MSP remapping as in getLoginData, so the counts below use the MSP-organization
		// account's id.
		if (MSPUtil.isMSPUserOnOtherOrg()) {
		userId =  MSPUtil.getUserId(userName, MSPUtil.getMSPOrgId());
	   }
		PMPUtils.getUserSkin(userId);
		String fullName = PMPUtils.getUserAuditName(userId);
		String tableName = (String) session.getAttribute("TABLENAME");
		boolean isRequired = PMPUtils.isSettingEnabled("PERSONALTAB");
		boolean option = PMPUtils.isUserOptionEnabled(userId,"PERSONALTAB");
		boolean isEnableSupport = PMPUtils.isSettingEnabled("SUPPORTLINK");
		int noOfNonCompliantPasswords = PMPUtils.getNonCompliantPasswords();
		// Each agent count is filtered by operation type and status. Only whether a count is zero
		// matters below, where each nonzero count adds one to agentAlert.
		int noOfPasswordChangeTriggered = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"CHANGEPASSWORD","NOT_STARTED");
		int noOfPasswordChangeCompleted = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"CHANGEPASSWORD","SUCCESS");
		int noOfPasswordVerifyTriggered = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"VERIFYPASSWORD","NOT_STARTED");
		int noOfPasswordVerifyCompleted = AgentPasswordResetHandler.getNoOfAgentOperation(userId,"VERIFYPASSWORD","SUCCESS");
		int noOfExpiredPasswords = ResourceUtils.getExpiredPasswords();
		 int noOfOutOfSyncPasswords = PMPNotificationUtils.getOutOfsyncPass();
		 int noOfPasswordRequests = AccessControlUtils.getAdminPasswordRequests(userId);
		 int noOfOrgManageRequests = AccessControlUtils.getOrganizationRequestsForAdmin(userId);
		 boolean isOfflineFileExported = PMPOfflineUtils.isOfflineFileExported(userId);
		String offlineContent = PMPOfflineUtils.getOfflineFileStatus(userId,false);
		boolean isAutoLogonHelperEnabled =PMPUtils.isSettingEnabled("AUTOLOGONHELPER");
		boolean isSubOuPropEnabled = PMPUtils.isSettingEnabled("subOuEnableProperty");
		boolean isExportShown = PMPOfflineUtils.isExportToXLSEnabled(userId);
		boolean isReasonForExport = PMPOfflineUtils.isXLSReasonEnabled(userId);
		boolean isMobileAccessAllowed = PMPAPIUtil.isMobileAccessAllowed(userId);
		// Host and port joined by a colon, for example "server:7272" for a host named server on
		// port 7272.
		String bookmarkletServer = ClientUtil.getServerName()+":"+ClientUtil.getServerPort();

		String productCategory = com.adventnet.passtrix.utils.PMPLicenseUtil.getProductCategory();

		boolean isShowNeedAssistance = PMPUtils.isShowNeedAssistance();

		boolean isDefaultUsersPassChangeBandShowNeed = PMPUtils.isDefaultUsersPassChangeBandShowNeed(userId);

		Wield wield = Wield.getInstance();
		boolean isMSP = MSPUtil.isMSPEnabled;
		boolean isMSPUser = false;
		boolean isMSPAdmin = true;
		boolean isManagingOrg = false;
		String orgIdStr = null;
		String mspOrgId=null;
		String orgDispName = "";
		String orgFullName = "";
		boolean isMSPOrg = true;
		boolean isMSPUserOnOtherOrg = false;
		// Same organization resolution as in getLoginData. isMSPOrg stays true only when the
		// thread's organization id equals the MSP organization id, and it feeds the
		// external-recording decision further down.
		if(isMSP){
			isManagingOrg = OrganizationUtil.isUserManagingAnyOrg(userId);
			mspOrgId =  OrganizationUtil.getMSPOrgId() ;
			orgIdStr = MSPUtil.getOrgIdFromThreadLocal();
			if(!(mspOrgId.toString().equals(orgIdStr.toString()))){
				isMSPOrg = false;
			}
			isMSPUser = MSPUtil.isMSPUserInThreadLocal();
			if(isMSPUser){
				isMSPUserOnOtherOrg = MSPUtil.isMSPUserOnOtherOrg();
				if(!MSPUtil.isValid(orgIdStr)){
					orgIdStr = OrganizationUtil.getInstance().getOrganizationIdForUser(userId).toString();
				}
			}
			if(!(request.isUserInRole("Administrator") && isMSPUser)){
				isMSPAdmin = false;
			}
			orgDispName = OrganizationUtil.getOrgDisplayName(orgIdStr);
			orgFullName = OrganizationUtil.getOrganizationName(Long.valueOf(orgIdStr));
		}
		String displayName = OrganizationUtil.getOrgDisplayName(""+MSPUtil.getMSPOrgId());

		int alert = 0;
		int agentAlert = 0;
		// The message-board properties must contain Boolean notifyAdmin and isAlert and Integer
		// days and hours. A missing or differently typed entry throws when it is unboxed below.
		Properties msgBrdProps = MessageBoardUtils.getMessageBoardDetails();
		String message = (String)msgBrdProps.get("message");
		// Quotes are escaped and the text is HTML-encoded before links are added, so the anchor
		// tags inserted below are not encoded themselves.
		message = ClientUtil.encodeToHtml(ClientUtil.escapeChars(message,"\\'"));
		// Turn words that look like URLs into links, line by line
		if(message != null && !message.trim().equals("")){
			String messageLines[] = message.split("<br>");
			message = "";
			if(messageLines != null) {
				for (int j = 0;j < messageLines.length; j++) {
					String lineWords[] = messageLines[j].split(" ");
					if(lineWords != null) {
						for (int i = 0; i < lineWords.length; i++) {
							if(ClientUtil.validateInput("(?i)(http://|https://|ftp://|www\\.).*",lineWords[i])){
								message += " <a href=\""+lineWords[i]+"\" target=\"blank\" style=\"color:#046AD8;text-decoration:underline;\">"+lineWords[i]+"</a>";
							}
							else{
							    message += " "+lineWords[i];
							}
						}
					}
					message += "<br>";
				}
			}
		}
		boolean notifyAdmin = ((Boolean)msgBrdProps.get("notifyAdmin")).booleanValue();
		boolean isAlert = ((Boolean)msgBrdProps.get("isAlert")).booleanValue();
		int msgBrdDays = ((Integer)msgBrdProps.get("days")).intValue();
		int hours = ((Integer)msgBrdProps.get("hours")).intValue();
		String users = (String)msgBrdProps.get("userName");
		String timeStamp = (String)msgBrdProps.get("timeStamp");
		// The alert box has four fixed HTML fragments: the timestamp goes into the header, the
		// processed message into the scrolling content div, and the poster names after the "Posted
		// by" label.
		String html1 = "<table width=340  border=0 cellspacing=0 cellpadding=0><tr><td colspan=2 rowspan=2 align=center valign=middle class=msg_brd_bg><table  border=0 width=100% align=center cellpadding=0 cellspacing=0><tr><td height=25 align=left valign=top><span class=msg_alerts>" + I18N.getMsg("jsp.xmlhttp.AjaxResponse.Message_Alerts") + "</span> <span class=msg_info> (";
		String html2 = ")</span></td></tr><tr><td align=left valign=top><div class=msg_content>";
		String html3 = "</div></td></tr><tr><td align=right valign=bottom class=msg_info>" + I18N.getMsg("jsp.xmlhttp.AjaxResponse.Posted_by") + " <img class='icon_size_16' src=themes/passtrix/images/admin.png align=absmiddle><font class='red_link'>";
		String html4 = "</font></td></tr></table></td><td class=msg_tr_bg width=4 height=5 align=left valign=top><img src = themes/passtrix/images/spacer.gif width=4 height=5 style=float:left;></td> </tr><tr><td class=msg_rmid_bg width=4>&nbsp;</td></tr> <tr><td class=msg_lb_bg width=6 height=6><img src = themes/passtrix/images/spacer.gif width=6 height=6 style=float:left;></td><td class=msg_bmid_bg><img src = themes/passtrix/images/spacer.gif width=150 height=6></td><td class=msg_rb_bg><img src = themes/passtrix/images/spacer.gif width=4 height=6></td></tr></table><script>setNiceScroll('.msg_content','10px',true,false);</script>";
		String finalMessage = html1 + timeStamp + html2 + message + html3 + users + html4;
		 boolean isSuperAdminPresent = false;
		 // A null or empty list leaves the count at 0 and isSuperAdminPresent false.
		 ArrayList superAdminList = PMPNotificationUtils.getSuperAdminUserIds(false);
		 int sAdminCount = 0;
		if(superAdminList !=null)
		{
			if(!superAdminList.isEmpty())
			{
				isSuperAdminPresent = true;
				sAdminCount = superAdminList.size();
			}
		}
		String titleText = I18N.getMsg(".index.Super_Administrator_Alert");
		// Exactly one super administrator switches the title to its singular message key; zero, or
		// two and more, keep the general alert title.
		if(sAdminCount == 1){
			titleText = I18N.getMsg(".index.SuperAdmin_Number");
		}
		// alert counts how many of the five notification categories are nonzero, not their totals.
		// For example, 3 expired passwords and 2 password requests give alert = 2. agentAlert does
		// the same for the four agent counts, giving a value from 0 to 4.
		if(noOfNonCompliantPasswords!=0){
			alert++;
		}
		if(noOfExpiredPasswords!=0){
			alert++;
		}
		if(noOfOutOfSyncPasswords != 0){
			alert++;
		}
		if(noOfPasswordRequests != 0){
			alert++;
		}
		if(noOfOrgManageRequests != 0){
			alert++;
		}
		if(noOfPasswordChangeTriggered != 0){
			agentAlert++;
		}
		if(noOfPasswordChangeCompleted != 0){
			agentAlert++;
		}
		if(noOfPasswordVerifyTriggered != 0){
			agentAlert++;
		}
		if(noOfPasswordVerifyCompleted != 0){
			agentAlert++;
		}
		// With no table stored in the session, the table name defaults to "Search".
		if(tableName==null){
		  tableName="Search";
		}
		String browserType = PMPUtils.getBrowserType(request);
		boolean isAdminType = PMPUserUtil.isUserWithAdminTypeRole(userId);
		Boolean isSuper = request.isUserInRole("Password Administrator");
		Boolean isLangAllowed = I18NUtil.isLanguageAllowed;
		String logo = MSPUtil.getLogoFileName();
		long currentTime = System.currentTimeMillis();

		// Build the version reference, e.g. version=pmp_win_64_<build>
		String reference = "version=";
		// Each part of the reference is picked by a flag: MSP or not, Windows or Linux, and 64-bit
		// or any other bitness, which counts as 32.
		reference += isMSP ? "pmp_msp_" : "pmp_";
		reference += ClientUtil.isWindows ? "win_" : "lin_";
		reference += "64".equals(PMPApplicationResourcesUtil.getPMPBitness()) ? "64_" : "32_";
		reference += StandAloneUtils.PMP_BUILD_NO;
		String demoReference = isMSP ? "pmp_msp_demo" : "pmp_demo";

		// Same license decoding as in getLoginData. Here days is also kept, because it drives the
		// expiry band and meter below.
		type = wield.getUserType();
		long days = wield.getEvaluationDays();
		String isPerpetual = wield.getEvaluationExpiryDate();
		boolean isTrialLicense = false;
		boolean isFreeLicense = false;
		boolean isSubscriptionLicense = false;
		boolean isSubscriptionLicensePerpetual = false;
		if("T".equals(type)){
			isTrialLicense = true;
		}
		if("F".equals(type)){
			isFreeLicense = true;
		}
		if("R".equals(type)){
			isSubscriptionLicense = true;
			if("never".equals(isPerpetual)){
				isSubscriptionLicensePerpetual = true;
			}
			Properties userTypeProp =  wield.getModuleProperties("LicenseDetails");
			if(userTypeProp!=null && userTypeProp.getProperty("licenseusertype")!= null){
				String licUserType = userTypeProp.getProperty("licenseusertype");
				if("Extended".equals(licUserType)){
					isSubscriptionLicense = false;
					isTrialLicense = true;
				}
			}
		}

		String arrowClassName = "selorgarrow";
		String orgSelectBoxClassName = "orgselbox";
		String defaultUsersPassNotChangedList = null;
		boolean showDefaultUsersPassNotChangedList = false;
		boolean showLicenseTrialBand = false;
		boolean showRemoteSessionRecordingExternal = false;
		boolean loadBannerBand = false;
		String value = "";
		String trialMeterValue = "";
		String mspURLString = "";
		// Only users with the License role who need the default-users band get the list. A
		// non-null list takes priority: the else-if means the license band is never shown in the
		// same response.
		if(request.isUserInRole(Roles.FeatureRole.get("License").roleName) && isDefaultUsersPassChangeBandShowNeed ){
			defaultUsersPassNotChangedList = PMPUtils.getDefaultUsersPasswordNotChangedList();
		}
		if(defaultUsersPassNotChangedList != null){
			arrowClassName = "selorgarrowband";
			orgSelectBoxClassName = "orgselboxband";
			showDefaultUsersPassNotChangedList = true;
		}else if( isAdminType && !isSubscriptionLicensePerpetual
		               && request.isUserInRole(Roles.FeatureRole.get("License").roleName) && days <= 29  ){

			reference += "&expiry_days="+ days;
			if (PMPLicenseUtil.isMSPEdition()) {
				mspURLString = "msp/";
			}

			arrowClassName = "selorgarrowband";
			orgSelectBoxClassName = "orgselboxband";
			// A free license shows the band with empty texts. A negative days value shows the
			// expired message but leaves trialMeterValue empty. A type that is neither trial nor
			// subscription leaves value empty for 0, 1 or more days.
			if(!isFreeLicense) {
				if(days < 0){
					value = I18N.getMsg(".index.License_expired_Restart_as_free");
				}else if(days == 0){
					if(isTrialLicense){
						value = I18N.getMsg(".index.Trial_period_expires",new Object[]{I18N.getMsg(".index.today")});
					}else if(isSubscriptionLicense){
						value = I18N.getMsg(".index.Subscription_period_expires",new Object[]{I18N.getMsg(".index.today")});
					}
					trialMeterValue = value;
				}else if(days == 1){
					if(isTrialLicense){
						value = I18N.getMsg(".index.Trial_period_expires",new Object[]{I18N.getMsg(".index.tomorrow")}) ;
					}else if(isSubscriptionLicense){
						value = I18N.getMsg(".index.Subscription_period_expires",new Object[]{I18N.getMsg(".index.tomorrow")}) ;
					}
					trialMeterValue = value;
				}else{
					// The end date is today plus days, formatted as "MMM d, yyyy" in the default
					// locale. For example, 12 days from March 3 shows "Mar 15" of the same year.
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_YEAR, (int)days);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
					if(isTrialLicense){
						value = I18N.getMsg(".index.Trial_period_valid_till",new Object[]{sdf.format(calendar.getTime())});
						trialMeterValue = I18N.getMsg(".index.Trial_period_expires_in",new Object[]{days});
					}else if(isSubscriptionLicense){
						value = I18N.getMsg(".index.Subscription_period_valid_till",new Object[]{sdf.format(calendar.getTime())});
						trialMeterValue = I18N.getMsg(".index.Subscription_period_expires_in",new Object[]{days});
					}
				}
			}
			showLicenseTrialBand = true;
		}

		// External recording is offered only on a non-trial license, in the MSP organization, or
		// whenever MSP is off, with the storage location unchanged and the RemoteSessionRecording
		// role held.
		if(!isTrialLicense && !PMPUtils.isExternalLocationChanged() && isMSPOrg && request.isUserInRole(Roles.FeatureRole.get("RemoteSessionRecording").roleName)){
			showRemoteSessionRecordingExternal = true;
		}

		if(!isTrialLicense && isAdminType && !PMPUtils.isBannerMsgDisabledGlobally() && !PMPUtils.isBannerMsgDisabledForUser(userId)  ){
			loadBannerBand = true;
		}

		if(!isSubOuPropEnabled && request.isUserInRole(Roles.FeatureRole.get("ActiveDirectory").roleName)){
			response.put("IS_SUB_OU_PROP_ENABLED", true);
		}

		// && binds tighter than ||, so this sets the flag for a Password Administrator when the
		// support link setting is on, or for any other user who has the Support role.
		if( isSuper && isEnableSupport || !isSuper && request.isUserInRole(Roles.FeatureRole.get("Support").roleName)){
			response.put("setQckLksIfNotInCurrView", true);
		}

		String expMeterClass = "";
		// The meter color depends on days: more than 19 is green, 10 to 19 is orange, and 9 or
		// fewer, including negative values, is red. For example, 15 days gives "expmeter_orange".
		if(days > 19){
			expMeterClass = "expmeter_green";
		} else if(days > 9){
			expMeterClass = "expmeter_orange";
		} else{
			expMeterClass = "expmeter_red";
		}

		String serverName=request.getServerName();
		// Both helpers return the object that later puts go into, so response is reassigned to
		// their result before anything else is added.
		response = ConnectionUtils.getTroubleShootModel(response,serverName);
		response = ConnectionUtils.getUserBasedAMPConnectionTypesInit(response,userId);
		response.put("USER_ID", userId);
		response.put("IS_MSP_ORG", isMSPOrg);
		response.put("IS_MSP", isMSP);
		response.put("IS_MSP_USER", isMSPUser);
		response.put("IS_DEMO", ClientUtil.isDemo);
		response.put("ADD_ON_URL", addonUrl);
		response.put("ORG_DISPLAY_NAME", orgDispName);
		response.put("IS_MOBILE_ACCESS_ALLOWED", isMobileAccessAllowed);
		response.put("FULL_NAME", fullName);
		response.put("USER_NAME", userName);
		response.put("HTML_ENCODED_USER_NAME", IAMEncoder.encodeHTMLAttribute(userName));
		response.put("HAS_ROLE_PMP_SETTINGS", request.isUserInRole(Roles.FeatureRole.get("PMPSettings").roleName));
		response.put("HAS_ROLE_LICENSE", request.isUserInRole(Roles.FeatureRole.get("License").roleName));
		response.put("HAS_ROLE_ADMIN_TITLE_TAB", request.isUserInRole(Roles.FeatureRole.get("Admin_Title_Tab").roleName));
		response.put("HAS_ROLE_SUPPORT",  request.isUserInRole(Roles.FeatureRole.get("Support").roleName));

		response.put("HAS_ROLE_RESOURCE_ADD", request.isUserInRole(Roles.FeatureRole.get("Resource_Add").roleName));
		response.put("HAS_ROLE_RESOURCE_GROUP_ADD", request.isUserInRole(Roles.FeatureRole.get("ResourceGroup_Add").roleName));
		response.put("HAS_ROLE_USER_ADD", request.isUserInRole(Roles.FeatureRole.get("User_Add").roleName));
		response.put("HAS_ROLE_USER_GROUP_ADD", request.isUserInRole(Roles.FeatureRole.get("UserGroup_Add").roleName));
		response.put("HAS_ROLE_RESOURCE_IMPORT", request.isUserInRole(Roles.FeatureRole.get("Resource_Import").roleName));

		response.put("HAS_ROLE_USER", request.isUserInRole(Roles.FeatureRole.get("User").roleName));
		response.put("HAS_ROLE_PASSWORD_POLICY", request.isUserInRole(Roles.FeatureRole.get("PasswordPolicy").roleName));
		response.put("HAS_ROLE_AUDIT", request.isUserInRole(Roles.FeatureRole.get("Audit").roleName));
		response.put("HAS_ROLE_CUSTOM_REPORT", request.isUserInRole(Roles.FeatureRole.get("CustomReport").roleName));

		response.put("HAS_ROLE_USER_GROUP", request.isUserInRole(Roles.FeatureRole.get("UserGroup").roleName) );
		response.put("HAS_ROLE_SHARE_WITH_USER_GROUP", request.isUserInRole(Roles.FeatureRole.get("Share_WithUserGroup").roleName));
		response.put("HAS_ROLE_RESOURCE_GROUP", request.isUserInRole(Roles.FeatureRole.get("ResourceGroup").roleName) );
		response.put("HAS_ROLE_ACTIVE_DIRECTORY", request.isUserInRole(Roles.FeatureRole.get("ActiveDirectory").roleName));
		response.put("HAS_ROLE_LDAP_SERVER", request.isUserInRole(Roles.FeatureRole.get("LDAPServer").roleName));
		response.put("HAS_ROLE_SMART_CARD", request.isUserInRole(Roles.FeatureRole.get("SmartCard").roleName));
		// Export permission needs both the ExportPassword role and an admin-type role; otherwise
		// the key is left out, not set to false.
		if(request.isUserInRole(Roles.FeatureRole.get("ExportPassword").roleName) &&  isAdminType){
			response.put("IS_EXPORT_PASSWORD_ALLOWED", true);
		}

		response.put("IS_IMPORTED_USER", UserUtils.isImportedUser(userId));
		response.put("IS_NOT_IMPORTED_USER", !(UserUtils.isImportedUser(userId)));
		response.put("IS_MSP_USER_ON_OTHER_ORG", isMSPUserOnOtherOrg);
		response.put("IS_ENCRYPT_EXPORT_ENABLED", PrivacySettingUtil.isEncryptExportEnabled());
		// The same IE test as above sets IS_BROWSER_IE. IS_BROWSER_NON_IE is set otherwise, unless
		// the agent contains "Edge", or "Chrome" together with "op" in its lowercase form, or
		// "Safari" without "Chrome". Those agents get neither flag, while a missing user agent
		// gets IS_BROWSER_NON_IE.
		if(browserName != null && ((browserName.indexOf("MSIE") > -1) || (browserName.matches(".*Trident/7.*") && browserName.matches(".*rv[ :]1?1.*")))){
			response.put("IS_BROWSER_IE", true);
		}
		else if(!(browserName != null && ((browserName.indexOf("Edge") > -1) || (browserName.indexOf("Chrome") > -1 && browserName.toLowerCase().indexOf("op") > -1) 
				|| (browserName.indexOf("Chrome") == -1 && browserName.indexOf("Safari") != -1) ))){
			response.put("IS_BROWSER_NON_IE", true);
		}
		response.put("IS_FULL_NAME_NOT_EQUALS_USER_NAME", !(fullName.equals(userName)));
		// lastIndexOf splits at the final @, so "a@b@c" gives "a@b". A name without @ leaves both
		// keys out.
		if(userName.lastIndexOf("@")!=-1){
			response.put("USER_NAME_CONTAIN_AT", true);
			response.put("USER_NAME_CONCAT_BEFORE_AT", userName.substring(0,userName.lastIndexOf("@")));
		}
		
		if(request.isUserInRole(Roles.FeatureRole.get("User").roleName) || request.isUserInRole(Roles.FeatureRole.get("ResourceGroup").roleName ) || request.isUserInRole(Roles.FeatureRole.get("Report_Utils").roleName) || request.isUserInRole(Roles.FeatureRole.get("Audit").roleName)  || request.isUserInRole(Roles.FeatureRole.get("Resource").roleName)){
			response.put("IS_SUPER_ADMIN_DIV", true);
		}
		
		if(request.isUserInRole(Roles.FeatureRole.get("RemoteSessionJoin").roleName) || request.isUserInRole(Roles.FeatureRole.get("MSPOrg_Approve").roleName)|| request.isUserInRole(Roles.FeatureRole.get("AccessControl_Authorize").roleName)||request.isUserInRole(Roles.FeatureRole.get("HelpDeskIntegration").roleName)|| request.isUserInRole(Roles.FeatureRole.get("Report_Utils").roleName) || request.isUserInRole(Roles.FeatureRole.get("RoleCustomization").roleName) ){
			response.put("IS_ALARM_DIV", true);	
		}
		if(request.isUserInRole(Roles.FeatureRole.get("User").roleName) || request.isUserInRole(Roles.FeatureRole.get("ResourceGroup").roleName ) || request.isUserInRole(Roles.FeatureRole.get("Report_Utils").roleName) || request.isUserInRole(Roles.FeatureRole.get("Audit").roleName) || request.isUserInRole(Roles.FeatureRole.get("Resource").roleName)){
			response.put("IS_SUPER_ADMIN_ALERT_DIV", true);
		}
		response.put("IS_MANAGING_ORG", isMSPUser && isManagingOrg);
		response.put("OFFLINE_CONTENT", offlineContent);
		// The sender address falls back to the global notification sender when the user's email is
		// missing, empty, the localized "not available" text, or one of two placeholder addresses.
		if(isShowNeedAssistance){
			String senderEmailId = PersistenceHandler.getEmail(userId);
			if(senderEmailId == null || senderEmailId.equals("")
					|| senderEmailId.equals(I18N.getMsg("java.ReportUtil.Not_Available"))
					|| senderEmailId.equals("localhost@localdomain.com")
					|| senderEmailId.equals("admin@vendor.example")){
				senderEmailId = PMPNotificationUtils.getSenderMailId();
			}
			response.put("SENDER_EMAIL_ID", senderEmailId);
		}
		response.put("IS_FREE_LICENSE", isFreeLicense);
		response.put("IS_NOT_FREE_LICENSE", !isFreeLicense);
		response.put("IS_TRIAL_LICENSE", isTrialLicense);
		response.put("IS_FREE_LICENSE_OR_TRIAL_LICENSE", isFreeLicense || isTrialLicense);
		response.put("VALUE", value);
		response.put("DAYS", days);
		response.put("IS_TRIAL_OR_FREE_LICENSE", isTrialLicense || isFreeLicense);
		response.put("DEFAULT_USERS_PASSWORD_NOT_CHANGED_LIST", defaultUsersPassNotChangedList);
		response.put("SHOW_DEFAULT_USERS_PASSWORD_NOT_CHANGED", showDefaultUsersPassNotChangedList);
		response.put("SHOW_REMOTE_SESSION_RECORDING_EXTERNAL", showRemoteSessionRecordingExternal);
		response.put("SHOW_LICENSE_TRIAL_BAND", showLicenseTrialBand);
		response.put("LOAD_BANNER_BAND", loadBannerBand);
		response.put("TITLE_TEXT", titleText);
		response.put("ORG_FULL_NAME", orgFullName);
		response.put("HTML_ENCODE_ORG_FULL_NAME", IAMEncoder.encodeHTMLAttribute(orgFullName));
		response.put("TABLE_NAME", tableName);
		response.put("IS_BROWSER_TYPE_IE", "IE".equals(browserType));
		response.put("IS_OFFLINE_FILE_EXPORTED", isOfflineFileExported);
		response.put("IS_SLAVE", ClientUtil.isSlave());
		response.put("IS_SLAVE_SERVER", ClientUtil.isSlaveServer);
		response.put("IS_MSSQL_SLAVE", ClientUtil.isMSSQLSlave());
		response.put("IS_PGSQL_SLAVE", ClientUtil.isPGSQLSlave());
		// Discovery is allowed with the Resource_Discover role when MSP is off, when the thread is
		// in the MSP organization, or when client organizations may discover. Exactly one of the
		// two discovery keys is set.
		if(request.isUserInRole(Roles.FeatureRole.get("Resource_Discover").roleName) && (!MSPUtil.isMSPEnabled
				|| MSPUtil.isMSPOrgInThread() || DiscoveryUtils.isDiscoveryInClientOrgAllowed())){
			response.put("IS_RESOURCE_DISCOVER_ALLOWED", true);
		} else {
			response.put("IS_RESOURCE_DISCOVER_NOT_ALLOWED", true);
		}
		response.put("IS_EXPORT_SHOWN", isExportShown);
		response.put("IS_REASON_FOR_EXPORT", isReasonForExport);
		response.put("IS_WINDOWS", ClientUtil.isWindows);
		response.put("IS_MANAGING_ORG", isMSPUser && isManagingOrg);
		response.put("ORG_ID_STRING", orgIdStr);
		response.put("ARROW_CLASS_NAME", arrowClassName);
		response.put("ORG_SELECT_BOX_CLASS_NAME", orgSelectBoxClassName);
		response.put("IS_SHOW_NEED_ASSISTANCE", isShowNeedAssistance);
		response.put("PRODUCT_CATEGORY", productCategory);
		response.put("TRIAL_METER_VALUE", trialMeterValue);
		response.put("IF_DAYS_GE_ZERO", days >= 0);
		// The meter width is (days + 1) × 3.2 percent. For example, 9 days gives "32.0%", and 29
		// days gives "96.0%".
		response.put("EXP_METER_CONTENT_STYLE", (days+1)*3.2+"%");
		response.put("EXP_METER_CLASS", expMeterClass);
		response.put("USER_PREF", ClientUtil.getUserPerf());
		response.put("CSS_PATH", csspath);
		response.put("HEIGHT", height);
		response.put("IS_STANDARD_EDITION", FeatureEditionMapper.isStandardEdition());
		response.put("IS_STANDARD_N_G_EDITION", FeatureEditionMapper.isStandardNGEdition());
		response.put("CONTEXT_PATH",request.getContextPath());
		response.put("MSP_URL_STRING", mspURLString);
		response.put("REFERENCE", reference);
		response.put("IS_STANDARD_OR_STANDARD_N_G_EDITION", FeatureEditionMapper.isStandardEdition() || FeatureEditionMapper.isStandardNGEdition());
		response.put("IS_WINDOWS_OR_IS_DEMO", ClientUtil.isWindows || ClientUtil.isDemo);
		response.put("IS_NOT_SLAVE_SERVER", !ClientUtil.isSlaveServer);
		// JSONObject.put replaces the USER_NAME value set earlier from the principal, so the
		// client receives the name stored for userId.
		response.put("USER_NAME", PMPUtils.getUserName(userId));
		response.put("USER_ROLE_NAME", PMPUserUtil.getUserRoleDisplayName(userId));
		return response;
	}

}

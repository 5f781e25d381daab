/*
 * Reads access-control workflow settings from an HTTP request, saves them for each resource the
 * caller owns, and builds JSON views of the stored settings for one account or for bulk editing.
 * enableAccessControl parses the on/off flags and the auto-approval time windows. It then replaces
 * each owned resource's access-control record through AccessControlUtils in a fixed order and
 * writes one audit entry per resource with a readable reason. getAccessControldetails gathers the
 * stored settings for an account's resource, plus user and group lists split into included and
 * excluded. getBulkAccessControlDetails adds reset permission, helpdesk flags and every user and
 * group to the applicable-connections JSON.
 */
package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPAccessControl {
	/**
	 * Only enableAccessControl logs through this, and its records go under the AMPIntegUtil logger
	 * name.
	 */
	private static Logger logger = Logger.getLogger(AMPIntegUtil.class.getName());

	/**
	 * Always returns a JSON with IS_SUCCESS and MESSAGE instead of throwing. An invalid time
	 * window still returns IS_SUCCESS true, but carries the error MESSAGE set inside the loop. Any
	 * exception returns IS_SUCCESS false, though resources handled before the exception stay
	 * updated.
	 */
	public static JSONObject enableAccessControl(HttpServletRequest request) {
		JSONObject resultJson = new JSONObject();
		String reqTimeout = request.getParameter("REQ_TIMEOUT");
        String checkoutTimeout = request.getParameter("CHECKOUT_TIMEOUT");
        String reminderMins = request.getParameter("REMINDER_MINUTES");
        String graceTime = request.getParameter("GRACE_TIME");
        String checkinTime = request.getParameter("CHECKIN_TIME");
        String dual_approval = request.getParameter("IS_DUAL");
        String reasonChecked = request.getParameter("IS_REASON");
        String remindChecked = request.getParameter("IS_REMIND");
        String graceTimeChecked = request.getParameter("IS_GRACETIME");
        String autoCheckinChecked = request.getParameter("AUTO_CHECKIN");
        // Never read from a request parameter; it becomes "on" only when autoapprove_option is
        // "helpdesk".
        String helpdesk_approval = null;
        String autoApprove = request.getParameter("AUTOAPPROVE");
        int fromTimerHours = 0;
        int toTimerHours = 0;
        int fromTimerMins = 0;
        int toTimerMins  = 0;
        int autoapprovalday = 0;
        boolean isAutoApprove =false;
        boolean isAlltimeAutoApprove =false;
        // The caller's id, used below to decide which resources may be changed.
        Long user_id = PersistenceHandler.getUserId(request);
        String loginUser = request.getUserPrincipal().getName();
        try {
            String ipAddress = ClientUtil.getRemoteHost(request);
            // Maps a day index, taken from dayOfWeek_k, to an array of
            // FROM_HRS/FROM_MINS/TO_HRS/TO_MINS windows. It stays empty unless the "time" option
            // is chosen.
            HashMap<Integer,JSONArray> autoApprovalDayTime = new HashMap<Integer,JSONArray>();
            // Auto-approval is on only when the checkbox value is exactly "on". A missing or other
            // value leaves every auto-approval option off.
            if (autoApprove != null && autoApprove.equals("on")){
                isAutoApprove =true;
                String autoApproveOption = request.getParameter("autoapprove_option");
                if(autoApproveOption != null && autoApproveOption.equals("time")) {
                    // Scans rows k 0 to 7 and up to four slots j per row, with the two digits
                    // joined into the name. For example, k=2 and j=1 reads "timesOfTheDay_21".
                    // Each value has the form "HH:MM|HH:MM", so "09:30|17:00" gives from 9:30 to
                    // 17:00. A value without "|" or ":", or with non-numeric parts, throws, and
                    // the outer catch reports failure.
                    for (int k = 0; k < 8; k++) {
                        JSONArray autoApprovalTimeConfPerDay = new JSONArray();
                        for (int j = 0; j < 4; j++) {
                            if (request.getParameter("timesOfTheDay_" + k + j) != null) {
                                String timeConfiguration = request.getParameter("timesOfTheDay_" + k + j);
                                String[] timeConfig = timeConfiguration.split("\\|");
                                String[] fromTime = timeConfig[0].split(":");
                                String[] toTime = timeConfig[1].split(":");
                                fromTimerHours = Integer.parseInt(fromTime[0]);
                                toTimerHours = Integer.parseInt(toTime[0]);
                                fromTimerMins = Integer.parseInt(fromTime[1]);
                                toTimerMins = Integer.parseInt(toTime[1]);
                                // The day key comes from dayOfWeek_k, not from k itself. Without
                                // that parameter the parsed window is dropped silently.
                                if (request.getParameter("dayOfWeek_" + k) != null) {
                                    autoapprovalday = Integer.parseInt(request.getParameter("dayOfWeek_" + k));
                                    // All four parts must be in range, or the window is skipped.
                                    // Processing goes on, and only MESSAGE records the problem.
                                    if (isValidTime(fromTimerHours, true) && isValidTime(toTimerHours, true) && isValidTime(fromTimerMins, false) && isValidTime(toTimerMins, false)) {

                                        JSONObject autoApprovalMultipleTime = new JSONObject();
                                        autoApprovalMultipleTime.put("FROM_HRS", fromTimerHours);
                                        autoApprovalMultipleTime.put("FROM_MINS", fromTimerMins);
                                        autoApprovalMultipleTime.put("TO_HRS", toTimerHours);
                                        autoApprovalMultipleTime.put("TO_MINS", toTimerMins);
                                        // Several rows naming the same day append to that day's
                                        // existing array instead of replacing it.
                                        if (autoApprovalDayTime.containsKey(autoapprovalday)) {
                                            autoApprovalDayTime.get(autoapprovalday).put(autoApprovalMultipleTime);
                                        } else {
                                            // JSONArray.put returns the same array, so the fresh
                                            // per-row array holding this window is what gets
                                            // stored.
                                            autoApprovalDayTime.put(autoapprovalday, autoApprovalTimeConfPerDay.put(autoApprovalMultipleTime));
                                        }
                                    } else {
                                        resultJson.put("MESSAGE", I18N.getMsg("jsp.ViewError.An_error_when_processing_the"));
                                    }
                                }
                            }
                        }
                    }
                }else if(("helpdesk").equals(autoApproveOption) && autoApproveOption != null){
                    helpdesk_approval = "on";
                }else if(autoApproveOption != null && ("day").equals(autoApproveOption)){
                    // "day" approves at all times; no windows are stored, so autoApprovalDayTime
                    // stays empty.
                    isAlltimeAutoApprove =true;
                }
            }
            // These flags depend only on whether the parameter is present, not on its value, so
            // even an empty value turns one on.
            boolean isDual = false;
            if (dual_approval != null) {
                isDual = true;
            }

            boolean isReason = false;
            if (reasonChecked != null) {
                isReason = true;
            }

            boolean isRemind = false;
            if (remindChecked != null) {
                isRemind = true;
            }

            boolean isGraceTime = false;
            if (graceTimeChecked != null) {
                isGraceTime = true;
            }

            boolean autoCheckinTime = false;
            if (autoCheckinChecked != null) {
                autoCheckinTime = true;
            }
            boolean isHelpDesk = false;
            if(helpdesk_approval != null){
                isHelpDesk = true;
            }

            String reset = request.getParameter("IS_RESET");
            boolean isReset = false;
            if (reset != null) {
                isReset = true;
            }


            // Accepts several RESOURCEID values and falls back to the single parameter when none
            // come back. If that is also absent, new Long(null) throws NumberFormatException and
            // the call reports failure.
            String resId[] = AuthorizationUtil.getParameterValues(request, "RESOURCEID");
            if(resId.length == 0){
                resId = new String[] { request.getParameter("RESOURCEID") };
            }
            boolean isOwner = false;
            long resourceId;
            Long oldAccessControlId;
            ArrayList apprAdmin;
            // Resources the caller does not own are skipped silently and still count toward an
            // overall success.
            for (int j = 0; j < resId.length; j++) {
                resourceId = new Long(resId[j]).longValue();
                isOwner = PersistenceHandler.isResourceOwner(PersistenceHandler.getResourceName(resourceId), user_id);
                if (isOwner) {
                    oldAccessControlId = AccessControlUtils.getResourceAccessControlId(resourceId);
                    String resourceName = PersistenceHandler.getResourceName(resourceId);
                    apprAdmin = new ArrayList();
                    // The approver list holds only the resource owner.
                    apprAdmin.add(PMPUtils.getResourceOwnerId(resourceId));
                    // The same user and group selections apply to every resource in the request.
                    String users[] = AuthorizationUtil.getParameterValues(request, "USERS");
                    String[] groups = AuthorizationUtil.getParameterValues(request, "ExcludePasswordUserGroup1");
                    // Writes the new settings row first, because the id fetched next must exist.
                    // The mapping, auto-approval windows, admins, users and groups are then each
                    // written against the new id, with the old id passed alongside. Reordering
                    // these calls would attach data to a missing or stale id.
                    AccessControlUtils.updateAccessControlDetails(oldAccessControlId, resourceId, "Ptrx_ResourceAccessControl", reqTimeout, checkoutTimeout, reminderMins, isReset, isDual, isReason, isRemind, isGraceTime, graceTime, autoCheckinTime, checkinTime, isAutoApprove,isHelpDesk,1,isAlltimeAutoApprove,false);
                    Long newAccessControlId = AccessControlUtils.getTableSpecificAccessControlId("Ptrx_ResourceAccessControl", resourceId);
                    AccessControlUtils.updateAccessControlResourceMappingTable(newAccessControlId, resourceId);
                    AccessControlUtils.updateAccessControlAutoApprovalDetails(oldAccessControlId, newAccessControlId, autoApprovalDayTime);
                    AccessControlUtils.updateAccessControlAdmins(oldAccessControlId, newAccessControlId, apprAdmin);
                    AccessControlUtils.updateAccessControlUsers(oldAccessControlId, newAccessControlId, users, groups);
                    AccessControlUtils.updateAccessControlGroups(oldAccessControlId, newAccessControlId, groups);
                    // The reason stays the "not applicable" text unless auto-approval is enabled;
                    // the "day" option keeps that text too.
                    StringBuilder auditReason = new StringBuilder(I18NUtil.getMsg("java.AddAccountAction.NA"));
                    if(isAutoApprove){
                        if(isHelpDesk){
                        	auditReason= new StringBuilder(I18NUtil.getMsg("java.AccessControlAction.Access_control_workflow_configuration_raised")).append(" ").append(I18NUtil.getMsg("java.AccessControlAction.helpdesk"));
                        }else {
                          // Index 0 is the every-day key and 1 to 7 run Sunday to Saturday, so a
                          // stored day outside 0 to 7 makes the lookup below throw.
                          String[] daytodisplay ={"jsp.resource.AccessControlView.Everyday",
                                 "jsp.resource.AccessControlView.Sunday",
                                 "jsp.resource.AccessControlView.Monday",
                                 "jsp.resource.AccessControlView.Tuesday",
                                 "jsp.resource.AccessControlView.Wednesday",
                                 "jsp.resource.AccessControlView.Thursday",
                                 "jsp.resource.AccessControlView.Friday",
                                 "jsp.resource.AccessControlView.Saturday"};
                            // count tracks days already written and timeConfIndex tracks windows
                            // within the current day. The first window overall starts the
                            // sentence, a later window on the same day appends "and between …",
                            // and the first window of a later day appends "and on <day> between
                            // …". Days appear in the map's iteration order.
                            int count = 0;
                            for (Map.Entry<Integer, JSONArray> entry : autoApprovalDayTime.entrySet()) {
                        	JSONArray multipleTimeConfForDay = entry.getValue();
                        	  int length = multipleTimeConfForDay.length();
                        	  int timeConfIndex = 0;
                        	  for(int i =0;i<length;i++){
                        	  JSONObject timeConf = (JSONObject) multipleTimeConfForDay.get(i);
                              fromTimerHours = timeConf.getInt("FROM_HRS");
                              fromTimerMins = timeConf.getInt("FROM_MINS");
                              toTimerHours = timeConf.getInt("TO_HRS");
                              toTimerMins = timeConf.getInt("TO_MINS");
                              int autoday = entry.getKey();
                              String fromHrStr =String.format("%02d", fromTimerHours); 
                              String toHrStr = String.format("%02d", toTimerHours); 
                              String toMinsStr = String.format("%02d", toTimerMins); 
                              String fromMinsStr =String.format("%02d", fromTimerMins); 
                              // A window of 00:00 to 00:00 is shown as 00:00 to 24:00, a whole
                              // day.
                              if(fromTimerHours== 0 && fromTimerMins == 0 && toTimerHours == 0 && toTimerMins == 0){
                                  toHrStr ="24";
                              }
                              String and_msg = I18NUtil.getMsg("and");
                              if(count ==0 && timeConfIndex ==0) {
                                  auditReason = new StringBuilder(I18NUtil.getMsg("java.AccessControlAction.Access_control_workflow_configuration_raised")).append(" ").append(I18NUtil.getMsg("on")).append(" ").append(I18NUtil.getMsg(daytodisplay[autoday])).append(" ").append(I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.AccessControlAction.between__0__1", new String[] {fromHrStr, fromMinsStr, toHrStr, toMinsStr}));
                              } else if(timeConfIndex>0) {
                                  auditReason.append(and_msg).append(" ").append(I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.AccessControlAction.between__0__1", new String[] {fromHrStr, fromMinsStr, toHrStr, toMinsStr}));
                              } else{
                                  auditReason.append(" ").append(and_msg).append(" ").append(I18NUtil.getMsg("on")).append(" ").append(I18NUtil.getMsg(daytodisplay[autoday])).append(" ").append(I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.AccessControlAction.between__0__1", new String[] {fromHrStr, fromMinsStr, toHrStr, toMinsStr}));
                              }
                              timeConfIndex++;
                          }
                         count++;
                       }
                      }
                    }
                    // One audit entry per owned resource, recorded under the caller's login name
                    // and remote host.
                    AMPAuditUtils.connectionAudit(resourceName, I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AuditConstants.accessControlChanged, auditReason.toString());

                }
            }

            resultJson.put("IS_SUCCESS", true);
            // optString keeps the invalid-time message from the parse loop if one was set;
            // otherwise the success message is used.
            resultJson.put("MESSAGE", resultJson.optString("MESSAGE", I18N.getMsg("java.BulkAccessControlAction.Access_Control_has_been_changed")));
        } catch (Exception e) {
            // This message is a fixed English string, unlike the localized texts used elsewhere.
            resultJson.put("IS_SUCCESS", false);
            resultJson.put("MESSAGE", "Error occured while configuring Access Control");
            logger.log(Level.SEVERE,"Error occured while configuring Access Control",e);
        }
		return resultJson;
	}

    /**
     * Long.parseLong throws when accountId is missing or not numeric, and the exception reaches
     * the caller. Numeric settings are wrapped as one-element arrays holding "value=<n>". For
     * example, a reminder of 15 gives ["value=15"].
     */
    public static JSONObject getAccessControldetails(HttpServletRequest request) throws Exception {
        JSONObject access_control = new JSONObject();
        Long accId = Long.parseLong(request.getParameter("accountId"));
        Long resId = PMPNotificationUtils.getResourceId(accId);
        String acc_name = PMPUtils.getAccountName(accId);
		String req_value = "value=";
		Long accessControlId = AccessControlUtils.getResourceAccessControlId(resId);
		ArrayList admins = AccessControlUtils.getAccessControlAdmins(accessControlId, true);
        ArrayList users = AccessControlUtils.getAccessControlUsers(accessControlId, true);
		int reqTimeout = AccessControlUtils.getRequestTimeout(accessControlId);
		int chkTimeout = AccessControlUtils.getCheckoutTimeout(accessControlId);
		int reminderMins = AccessControlUtils.getReminderMins(accessControlId);
        int graceTime = AccessControlUtils.getGraceTime(accessControlId);
        int autoCheckinTime = AccessControlUtils.getAutoCheckInTime(accessControlId);
        boolean isReason = AccessControlUtils.isReasonChecked(accessControlId);
        boolean isRemind = AccessControlUtils.isRemindChecked(accessControlId);
        boolean isGraceTime = AccessControlUtils.isGraceTimeChecked(accessControlId);
        boolean autoCheckin = AccessControlUtils.autoCheckinEnabled(accessControlId);
        boolean isAccessControlEnabled = AccessControlUtils.isAccessControlAllowed(accessControlId);
        boolean isAutoapproveEnable = AccessControlUtils.isAutoApproveEnabled(accessControlId);
        boolean isAutoApprovalEnabledForADay = AccessControlUtils.isAutoApproveAllTimeEnabled(accessControlId);
        boolean isHelpDeskConfigured = HelpDeskUtil.isHelpDeskIntegrateConfigured();
        boolean isHelpdeskSDP = AccessControlUtils.isHelpdeskSDP(accessControlId);
        // Helpdesk auto-approval is reported only when this control has helpdesk configured and
        // the global HELPDESKCONF setting is on.
        boolean isAutoApprovalEnabledForHelpDesk = HelpDeskUtil.isHelpDeskAccessControlConfigured(accessControlId)&& PMPUtils.isSettingEnabled("HELPDESKCONF");
        HashMap<Integer,JSONArray> autoApproveTime = AccessControlUtils.getAutoApprovalTime(accessControlId);
        boolean isHelpDesk = false;
        if(Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported()){
            isHelpDesk = true;
        }
		// With no admins, checkout timeout is shown as 30 whatever is stored.
		if (admins.size() == 0) {
               chkTimeout = 30;
		}

        // A stored request timeout of 5 gives "value=5". A timeout of 0 gives "value=2" when there
        // are no admins, and stays "value=" when admins exist.
        if (reqTimeout != 0) {
            req_value = req_value + reqTimeout;
        } else if (admins.size() == 0) {
            req_value = req_value + "2";
        }
            // USER_COUNT is the size of the raw excluded-user list, taken before
            // getExcludedUsersList filters out CLI users.
            int count = users.size();
		// The account id is passed as getAllUsersList's second argument.
		ArrayList<JSONObject> all_users = getAllUsersList(accessControlId,accId);
		ArrayList<JSONObject> excluded_users = getExcludedUsersList(accId, users);
		// Group names are loaded first so that getAllGroupList can filter on them. Only then is
		// the variable replaced with the name/id JSON list.
		ArrayList excludedGroups = AccessControlUtils.getAccessControlExcludedGroups(accessControlId, false);
		ArrayList<JSONObject> all_groups = getAllGroupList(accId,excludedGroups);
		excludedGroups = getExcludedGroupList(accId,excludedGroups);
		access_control.put("RESOURCE_ID", resId);
		access_control.put("ACCOUNT_ID", accId);
        access_control.put("ACCOUNT_NAME", new Object[] { acc_name });
        access_control.put("IS_ACCESS_CONTROL_ENABLED", isAccessControlEnabled);
        access_control.put("ISREASON", isReason);
        access_control.put("ISREMIND", isRemind);
        access_control.put("REMINDER_MINS", new Object[] { "value=" + reminderMins });
        access_control.put("IS_GRACE_TIME", isGraceTime);
        access_control.put("GRACE_TIME", new Object[] { "value=" + graceTime });
        access_control.put("AUTO_CHECKIN", autoCheckin);
        access_control.put("AUTO_CHECKIN_TIME", new Object[] { "value=" + autoCheckinTime });
        access_control.put("REQ_VALUE", new Object[] { req_value });
		access_control.put("CHK_TIMEOUT", chkTimeout);
        access_control.put("IS_AUTO_APPROVAL", isAutoapproveEnable);
        access_control.put("IS_AUTO_APPROVAL_ENABLED_FOR_DAY", isAutoApprovalEnabledForADay);
        access_control.put("IS_AUTO_APPROVAL_ENABLED_FOR_HELPDESK", isAutoApprovalEnabledForHelpDesk);
        access_control.put("IS_HELP_DESK_CONFIGURED", isHelpDeskConfigured);
        access_control.put("IS_HELP_DESK_SDP", isHelpdeskSDP);
        access_control.put("IS_HELP_DESK", isHelpDesk);
        access_control.put("AUTO_APPROVE_TIME", autoApproveTime);
		access_control.put("ALL_USERS", all_users);
		access_control.put("EXCLUDED_USERS", excluded_users);
		access_control.put("ALL_GROUPS", all_groups);
		access_control.put("EXCLUDED_GROUPS", excludedGroups);
		access_control.put("USER_COUNT", count);
        return access_control;
    }

    /**
     * Each map value is read as [username, first name]. One JSON object is built per entry, in the
     * map's iteration order.
     */
    private static ArrayList<JSONObject> getAllUsersList(Long accCtrlId,Long resourceId) throws Exception {
        ArrayList<JSONObject> users_array = new ArrayList<JSONObject>();
		Map<Long,String[]> allUsers = AccessControlUtils.getAccessControlNotExculedeUsers(accCtrlId,resourceId,true);
        Set<Long> keys = allUsers.keySet();
        Iterator<Long> itr = keys.iterator();
        JSONObject users_json;
        Long key;
        String[] user;
        while (itr.hasNext()) {
            key = itr.next();
			user = allUsers.get(key);
            users_json = new JSONObject();
			users_json.put("USERNAME", user[0]);
            users_json.put("USERID", key);
			users_json.put("FIRSTNAME", user[1]);
            users_array.add(users_json);
        }
		return users_array;
    }

    /**
     * Element types are not fixed, so each id goes through toString before Long.valueOf. A user is
     * listed unless it is a CLI user without REST API access. The first argument receives the
     * account id from its caller.
     */
    private static ArrayList<JSONObject> getExcludedUsersList(Long resourceId, ArrayList users) throws Exception {
        ArrayList<JSONObject> users_array = new ArrayList<JSONObject>();
        JSONObject users_json;
        HashMap restApiDetail ;
        for (int i = 0; i < users.size(); i++) {
            PMPAPIUtil.getInstance();
            restApiDetail = PMPAPIUtil.getRestAPIDetailsForUser(Long.valueOf(users.get(i).toString()));
            boolean isRestApiEnabled = false;
            // A null or empty detail map leaves REST API access off, which excludes CLI users.
            if(restApiDetail != null && restApiDetail.size() != 0){
                isRestApiEnabled = (boolean) restApiDetail.get("ISRESTAPIENABLED");
            }
            if(!PMPAPIUtils.isCliUserExists(Long.valueOf(users.get(i).toString())) || (PMPAPIUtils.isCliUserExists(Long.valueOf(users.get(i).toString())) && isRestApiEnabled)) {
                users_json = new JSONObject();
                // Only USERNAME is HTML-attribute encoded; LOGIN_NAME is stored as returned.
                users_json.put("USERNAME", IAMEncoder.encodeHTMLAttribute(PMPUtils.getUserName(Long.valueOf(users.get(i).toString()))));
                users_json.put("USERID", users.get(i));
                users_json.put("LOGIN_NAME", PMPUtils.getUserAuditName(Long.valueOf(users.get(i).toString()), true));
                users_array.add(users_json);
            }
        }
		return users_array;
    }
	
	/**
	 * Overload that applies no exclusions, used by the bulk view.
	 */
	private static ArrayList<JSONObject> getAllGroupList(Long accountId) throws Exception{
        return getAllGroupList(accountId,null);
    }
    /**
     * Builds one GROUPNAME/GROUPID object per group, skipping names found in excludedGroups. A
     * null list keeps every group.
     */
    private static ArrayList<JSONObject> getAllGroupList(Long accountId,ArrayList excludedGroups) throws Exception {
        ArrayList<JSONObject> all_group = new ArrayList<JSONObject>();
        HashMap<String, Long> allGroupIds = AccessControlUtils.getAllUserGroupsIds(accountId);
        Set<String> groupNames = allGroupIds.keySet();
        Iterator<String> itr = groupNames.iterator();
        JSONObject group_json;
        String groupName;
        while (itr.hasNext()) {
            groupName = itr.next();
            if(excludedGroups !=null && excludedGroups.contains(groupName)){
                continue;
            }
            group_json = new JSONObject();
            group_json.put("GROUPNAME", groupName);
            group_json.put("GROUPID", allGroupIds.get(groupName));
            all_group.add(group_json);
        }
        return all_group;
    }
    /**
     * Ids are resolved by group name from the same lookup as getAllGroupList. For a name missing
     * from that lookup, org.json's put with a null value leaves GROUPID out of the object.
     */
    private static ArrayList<JSONObject> getExcludedGroupList(Long accountId,ArrayList excludedGroups) throws Exception {
        ArrayList<JSONObject> excluded_group = new ArrayList<JSONObject>();
        HashMap<String, Long> allGroupIds = AccessControlUtils.getAllUserGroupsIds(accountId);
        JSONObject group_json;
        for (int i = 0; i < excludedGroups.size(); i++) {
            group_json = new JSONObject();
            group_json.put("GROUPNAME", excludedGroups.get(i).toString());
            group_json.put("GROUPID", allGroupIds.get(excludedGroups.get(i)));
            excluded_group.add(group_json);
        }
		return excluded_group;
    }

    /**
     * Both user and group lists are requested with -1 as their ids. IS_HELP_DESK_CONFIGURED is a
     * one-element array here but a plain boolean in getAccessControldetails, so readers of the two
     * views must handle both shapes.
     */
    public static JSONObject getBulkAccessControlDetails(HttpServletRequest request) throws Exception {
            JSONObject accessControlJson = ManageConnections.getallApplicableConnections(request);
    		boolean isResetallowed = false;
    		 if(request.isUserInRole(Roles.FeatureRole.get("PasswordReset_Remote").roleName)){
    			 isResetallowed= true;
    			}
    		 boolean isHelpDeskConfigured = HelpDeskUtil.isHelpDeskIntegrateConfigured();
    		 boolean isHelpDesk = false;
    	        if(Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported()){
    	            isHelpDesk = true;
    	        }
    		 ArrayList<JSONObject> all_users = getAllUsersList(-1L, -1L);
    		 ArrayList<JSONObject> all_groups = getAllGroupList(-1L);
    		 accessControlJson.put("ISRESET_ALLOWED", isResetallowed);
    		 accessControlJson.put("IS_HELP_DESK_CONFIGURED",new Object[] { isHelpDeskConfigured });
    		 accessControlJson.put("IS_HELP_DESK",isHelpDesk);
    		 accessControlJson.put("ALL_USERS", all_users);
    		 accessControlJson.put("ALL_GROUPS", all_groups);
    		 return accessControlJson;
        }
    /**
     * Both bounds are inclusive: hours 0 to 23 and minutes 0 to 59. For example, 24 fails as an
     * hour but passes as a minute.
     */
    private static boolean isValidTime(int entry,boolean isHours){
        if(isHours &&  (entry >= 0 && entry <= 23)) {
            return true;
        } else if(!isHours && (entry >= 0 && entry <= 59)){
            return true;
        }
        return false;
    }

}

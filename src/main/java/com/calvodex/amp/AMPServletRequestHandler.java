/*
 * Turns requests from the remote-application, gateway and connection-settings screens into calls
 * on AMPUtils, ConnectionsAdvSettingsUtils and the access-control helpers, and returns JSON built
 * from the results. Handlers that change connections first remove the resource IDs the requesting
 * user is restricted from. They then delegate the change and write audit records through
 * AMPAuditUtils, tagged with the principal name and remote host. The addAudit overloads do the
 * per-name audit fan-out for the remove and associate handlers. No state is shared between calls
 * apart from the static logger.
 */
package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPApplicationResourcesUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static request handlers; each method reads everything it needs from the
 * HttpServletRequest passed in.
 */
public class AMPServletRequestHandler {

    /**
     * The logger is created with AMPUtils' class name, so records from this class appear under
     * that logger and follow its level settings.
     */
    private static Logger logger = Logger.getLogger(AMPUtils.class.getName());

    /**
     * Collects only the gateway settings present in the request into a map and hands it to
     * AMPUtils.updateGatewayAttr. The reply gets a localized MESSAGE and IS_SUCCESS, and exactly
     * one audit record is written: the failure one from the catch block or the success one after
     * it.
     */
    public static JSONObject updateGatewaySettings(HttpServletRequest request) throws Exception {

        JSONObject json = new JSONObject();
        String userName = request.getUserPrincipal().getName();
        String userIPAddress = ClientUtil.getRemoteHost(request);
        Map<String, String> data = new HashMap<>();
        // These locals are both the request parameter names and the map keys, so each stored key
        // matches the parameter it came from.
        String TLSv1 = "TLSv1", TLSv1_1 = "TLSv1.1", TLSv1_2 = "TLSv1.2", port = "port", recording = "recording", sslProtocols = "sslProtocols", recwarning = "recwarning", cipherSuites = "cipherSuites";
        try {
            String settingValue = request.getParameter(port);
            if (settingValue != null) {
                data.put(port, settingValue);
            }

            settingValue = request.getParameter(recording);
            if (settingValue != null) {
                data.put(recording, settingValue);
            }

            // With exactly three values, the fixed ordered list is stored without checking the
            // names. Otherwise known names are appended in request order and unknown ones are
            // skipped, e.g. ["TLSv1.2","TLSv1"] gives "TLSv1.2,TLSv1".
            String[] selectedProtocols = AuthorizationUtil.getParameterValues(request, sslProtocols);
			// Reset to empty so that an absent sslProtocols parameter still stores "" under that
			// key, unlike the other settings, which are left out when absent.
			settingValue = "";
			if (selectedProtocols != null) {
                if (selectedProtocols.length == 3) { // all three protocols selected
                    settingValue = TLSv1 + "," + TLSv1_1 + "," + TLSv1_2;
                }
                else {
                    for (int i = 0; i < selectedProtocols.length; i++) {
                        if (TLSv1.equals(selectedProtocols[i])) {
                            if (i == 0) {
                                settingValue = TLSv1;
                            }
                            else {
                                settingValue += ","+TLSv1;
                            }
                        }
                        else if (TLSv1_1.equals(selectedProtocols[i])) {
                            if (i == 0) {
                                settingValue = TLSv1_1;
                            }
                            else {
                                settingValue += ","+TLSv1_1;
                            }
                        }
                        else if (TLSv1_2.equals(selectedProtocols[i])) {
                            if (i == 0) {
                                settingValue = TLSv1_2;
                            }
                            else {
                                settingValue += ","+TLSv1_2;
                            }
                        }
                    }
                }
            }
			// Written unconditionally, so every update carries an sslProtocols value, possibly
			// empty.
			data.put(sslProtocols, settingValue);

            settingValue = request.getParameter(recwarning);
            if (settingValue != null) {
                // Only the value "1" becomes "true"; any other submitted value, including "0" or
                // "yes", becomes "false".
                data.put(recwarning, ("1".equals(settingValue)?"true":"false"));
            }

            settingValue = request.getParameter(cipherSuites);
            if (settingValue != null) {
                data.put(cipherSuites, settingValue);
            }

            AMPUtils.updateGatewayAttr(data);
            json.put("MESSAGE", I18N.getMsg("amp.gatewaysettings.msg.upda.success"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            json.put("IS_SUCCESS", false);
            json.put("MESSAGE", I18N.getMsg("amp.gateway_settings.updated.fail"));
            AMPAuditUtils.connectionAudit("Gateway Settings", "N/A", userName, userIPAddress, AMPAuditConstants.GATEWAY_SETTINGS_UPDATE_FAIL);
            return json;
        }
        // Reached only when the whole try block completed, so the MESSAGE set inside it is paired
        // with success here.
        json.put("IS_SUCCESS", true);
        AMPAuditUtils.connectionAudit("Gateway Settings", "N/A", userName, userIPAddress, AMPAuditConstants.GATEWAY_SETTINGS_UPDATE);
        return json;
    }
    
    /**
     * Edits when isEdit is "true" and appId is present, otherwise adds when either name is given.
     * If neither branch runs, an empty JSON is returned and an audit record with an empty message
     * is still written. A non-numeric appId makes Long.parseLong throw out of the method.
     */
    public static JSONObject addRemoteApp(HttpServletRequest request) throws Exception {

        JSONObject json = new JSONObject();
        String userName = request.getUserPrincipal().getName();
        String userIPAddress = ClientUtil.getRemoteHost(request);
        String isEditStr =  request.getParameter("isEdit");
        String refName = request.getParameter("referenceName");
        String appName = request.getParameter("applicationName");
        String appParams = request.getParameter("appParameters");
        // Stays empty when no branch runs; the audit call below runs regardless.
        String auditMessage="";
        if("true".equals(isEditStr)){
            String appId = request.getParameter("appId");
            if(appId != null){
                json = AMPUtils.updateRemoteApp(refName, appName, appParams,Long.parseLong(appId) );
                if (json.getBoolean("IS_SUCCESS")) {
                    auditMessage=AMPAuditConstants.REMOTEAPP_EDIT;
                } else {
                    auditMessage=AMPAuditConstants.REMOTEAPP_EDIT_FAIL;
                }
            }
        } else if (refName != null || appName != null) {
            json = AMPUtils.addRemoteApp(refName, appName, appParams);
            if (json.getBoolean("IS_SUCCESS")) {
                auditMessage=AMPAuditConstants.REMOTEAPP_ADD;
            } else {
                auditMessage=AMPAuditConstants.REMOTEAPP_ADD_FAIL;
            }
        }
        AMPAuditUtils.connectionAudit(refName, "N/A", userName, userIPAddress, auditMessage);
        return json;
    }

    /**
     * One query fetches the requested applications with their mapping rows left-joined. An
     * application with no mapping row is deleted, and one with any mapping is reported as in use.
     * Example: IDs 5 and 7 where 7 is mapped deletes only 5 and sets the partial-deletion MESSAGE,
     * because two IDs were sent.
     */
    public static JSONObject removeRemoteApp(HttpServletRequest request) throws Exception {
        String userName = request.getUserPrincipal().getName();
        String userIPAddress = ClientUtil.getRemoteHost(request);
        String[] appIdStrArr = AuthorizationUtil.getParameterValues(request, "app_ids");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
        query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
        query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"));
        query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_NAME"));
        // left join: applications without a mapping row are not in use
        query.addJoin(new Join("AMP_REMOTE_APPLICATIONS", "AMP_REMOTE_APPLICATIONS_MAPPING" , new String[] {"APPLICATION_ID"}, new String[] {"APPLICATION_ID"}, Join.LEFT_JOIN));
        // IN criteria over the raw request IDs restricts both the applications and their joined
        // mapping rows.
        Criteria appIdsCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"),
                appIdStrArr, QueryConstants.IN);
        query.setCriteria(appIdsCriteria);
        DataObject appData = PersistenceHandler.persistence.get(query);
        List<String> appTobeDeleted = new ArrayList<String>();
        List<String> appNotDeleted = new ArrayList<String>();
        List<String> appIdsToBeDeleted = new ArrayList<String>();
        if(appData.containsTable("AMP_REMOTE_APPLICATIONS")) {
            Iterator<Row> itr = appData.getRows("AMP_REMOTE_APPLICATIONS");
            while (itr.hasNext()) {
                Row appRow = itr.next();
                String appId = appRow.get("APPLICATION_ID").toString();
                String name = (String) appRow.get("APPLICATION_NAME");
                // The mapping lookup runs against the DataObject already fetched, so no extra
                // query is made per application.
                Criteria appCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appId,
                    QueryConstants.EQUAL);
                if (appData.getRow("AMP_REMOTE_APPLICATIONS_MAPPING", appCriteria) == null) {
                    appIdsToBeDeleted.add(appId);
                    appTobeDeleted.add(name);
                } else {
                    appNotDeleted.add(name);
                }
            }
        }
        
        // Called even when every application is mapped and the ID array is empty; the delete audit
        // depends only on the returned IS_SUCCESS.
        JSONObject json = AMPUtils.removeRemoteApp(appIdsToBeDeleted.toArray(new String[0]));
        if ((json.getBoolean("IS_SUCCESS"))) {
            addAudit(appTobeDeleted, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DELETE);
        }
        // Overwrites whatever MESSAGE removeRemoteApp returned. A request for a single ID gets the
        // configured-failure text, and a request for several gets the partial-deletion text.
        if (appNotDeleted.size()!=0) {
            addAudit(appNotDeleted, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED);
            if(appIdStrArr.length == 1){
                json.put("MESSAGE", I18N.getMsg(AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED));
            }else{
                json.put("MESSAGE", I18N.getMsg("amp.remoteApp.deleted.partially"));
            }
        }
        return json;
    }

    /**
     * Writes one audit record per name with account "N/A". A failure on one name is logged at
     * FINEST and the loop moves on to the next.
     */
    public static void addAudit(List<String> names, String userName, String userIPAddress, String auditMessage) {
        names.forEach(refName -> {
            try {
                AMPAuditUtils.connectionAudit(refName, "N/A", userName, userIPAddress, auditMessage);
            } catch (Exception e) {
                logger.log(Level.FINEST, e.getMessage(), e);
            }
        });
    }

    /**
     * Audits each array entry against accName. The reason text is formatted with resName first and
     * the entry second, and per-entry failures are logged without stopping the loop.
     */
    public static void addAudit(JSONArray names, String userName, String userIPAddress, String auditMessage, String reasonInI18, String resName, String accName) {
        for(int i = 0; i < names.length(); i++){
            try {
                AMPAuditUtils.connectionAudit(names.getString(i), accName, userName, userIPAddress, auditMessage, I18N.getMsg(reasonInI18, resName, names.getString(i)));
            } catch (Exception e) {
                logger.log(Level.FINEST, e.getMessage(), e);
            }
        }
    }

    /**
     * Keys are connection names and values are their account names, used as the audit's account
     * field. The reason text is formatted with the connection name first and name second.
     */
    public static void addAudit(JSONObject names, String userName, String userIPAddress, String auditMessage, String reasonInI18, String name) {
        Set<String> connNames = names.keySet();
        connNames.forEach(connName -> {
            try {
                AMPAuditUtils.connectionAudit(connName, names.getString(connName), userName, userIPAddress, auditMessage, I18N.getMsg(reasonInI18, connName, name));
            } catch (Exception e) {
                logger.log(Level.FINEST, e.getMessage(), e);
            }
        });
    }

    /**
     * Only the exact string "true" counts as success, with MESSAGE fixed to "SUCCESS"; any other
     * text is passed through as the failure MESSAGE.
     */
    private static JSONObject getResultJSON(String msg, JSONObject json) {
        if ("true".equals(msg)) {
            json.put("IS_SUCCESS", true);
            json.put("MESSAGE", "SUCCESS");
        } else {
            json.put("MESSAGE", msg);
            json.put("IS_SUCCESS", false);
        }
        return json;
    }

    /**
     * Copies AMPUtils' answer for the refName parameter into the isNameExists key.
     */
    public static JSONObject isRemoteAppRefNameExists(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        String name = request.getParameter("refName");
        boolean isNameExists = AMPUtils.isRemoteAppRefNameExists(name);
        if(isNameExists) {
            json.put("isNameExists", true);
        } else {
            json.put("isNameExists", false);
        }
        return json;
    }

    /**
     * Returns null when accId is missing or empty; a non-numeric value makes Long.parseLong throw.
     */
    public static JSONObject getRemoteAppsForAssociate(HttpServletRequest request) throws DataAccessException {
        String accIdString = request.getParameter("accId");
        if(accIdString != null && !"".equals(accIdString)) {
            Long accId = Long.parseLong(accIdString);
            return AMPUtils.getAllAppsForAssociate(accId);
        } 
        return null;
    }

    /**
     * Associates the selected applications with the accounts the user may access, passing false to
     * AMPUtils.associateRemoteApp. On success, the returned associated and disassociated
     * JSONArrays are audited. On failure, one audit names the resource of the first requested
     * account ID.
     */
    public static JSONObject associateRemoteApp(HttpServletRequest request) throws Exception {
        String userName = request.getUserPrincipal().getName();
        String userIPAddress = ClientUtil.getRemoteHost(request);
        String[] applicationIds = AuthorizationUtil.getParameterValues(request, "selectedApps");
        Long userId = PersistenceHandler.getUserId(request);
        String[] accountIds = AuthorizationUtil.getParameterValues(request, "accId");
        Long[] resIdArray = PMPUtils.getValidLongArrayFromStringArray(accountIds);
        List<Long> allowedResIds = new ArrayList<>();
        allowedResIds.addAll(Arrays.asList(resIdArray));
        // Drops restricted IDs before association, e.g. accounts 10 and 11 with 11 restricted pass
        // only "10" on.
        allowedResIds.removeAll(AccessControlUtils.getRestrictedConnections(resIdArray, userId));
        // Each remaining Long is turned into its decimal string, since AMPUtils.associateRemoteApp
        // takes String arrays.
        JSONObject json = AMPUtils.associateRemoteApp(Arrays.stream(allowedResIds.toArray()).map(String::valueOf).toArray(String[]::new), applicationIds, false);
        if ((json.getBoolean("IS_SUCCESS"))) {
            String resName = json.getString("name");
            JSONArray associatedNames = (JSONArray) json.get("associatedNames");
            JSONArray disAssociatedNames = (JSONArray) json.get("disAssociateds");
            String accName = json.getString("accName");
            if (associatedNames.length() > 0) {  
                addAudit(associatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE, "java.remote_app.associate.to", resName, accName);
            }
            if (disAssociatedNames.length() > 0) {  
                addAudit(disAssociatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE, "java.remote_app.disassociate.from", resName, accName);
            }
        } else {
            // Uses the first raw request ID even if it was filtered out as restricted above.
            String resName = PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountIds[0])));
            AMPAuditUtils.connectionAudit(resName, "N/A", userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
        }
        return json;
    }

    /**
     * Returns null when resourceId is missing or empty. Otherwise the stored advanced settings are
     * returned with the connection's protocol added under PROTOCOL.
     */
    public static JSONObject getAdvConnectionSettings(HttpServletRequest request) throws Exception {
        String resourceIdString = request.getParameter("resourceId");
        if(resourceIdString != null && !"".equals(resourceIdString)) {
            Long resourceId = Long.parseLong(resourceIdString);
            JSONObject json = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId);
            String protocol = ConnectionUtils.getProtocol(resourceId,true);
            json.put("PROTOCOL", protocol);
            return json;
        }
        return null;
    }

    /**
     * Applies the request's advanced settings to each requested resource that is neither
     * restricted for the user nor of protocol "sql". Each applied resource gets an audit record
     * with a protocol-specific message. Skipped resources do not affect IS_SUCCESS. Example:
     * resource 1 (rdp) succeeds and resource 2 (ssh) fails, giving IS_SUCCESS false and the
     * failure message.
     */
    public static JSONObject setConnectionAdvSettingsJSON(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String[] resIDs = AuthorizationUtil.getParameterValues(request, "RESOURCEID");
        boolean isSuccess = true;
        boolean status = true;
        Long userId = PersistenceHandler.getUserId(request);
        List<Long> restrictedConnIds = AccessControlUtils.getRestrictedConnections(PMPUtils.getValidLongArrayFromStringArray(resIDs), userId);

        for (int i = 0; i < resIDs.length; i++) {
            if(!restrictedConnIds.contains(Long.parseLong(resIDs[i]))) {
                String protocol = ConnectionUtils.getProtocol(Long.parseLong(resIDs[i]),true);
                if (!protocol.equals("sql")) {
                    // Reassigned for every processed resource, so a failure on one resource only
                    // reaches the overall result through isSuccess below.
                    status = ConnectionsAdvSettingsUtils.setConnectionAdvSettings(Long.parseLong(resIDs[i]),request);
                    String userName = request.getUserPrincipal().getName();
                    String userIPAddress = ClientUtil.getRemoteHost(request);
                    String sysName = PersistenceHandler.getResourceName(Long.parseLong(resIDs[i]));
                    // The account name comes from the first account ID listed for the resource.
                    String accName = PMPUtils.getAccountName((Long) PersistenceHandler.getAccountId(Long.parseLong(resIDs[i])).get(0));
                    String auditMessage = null;
                    if (protocol.equals("rdp")) {
                        auditMessage = status ? AMPAuditConstants.RDP_CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
                    } else if (protocol.equals("ssh")) {
                        auditMessage = status ? AMPAuditConstants.SSH_CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
                    } else if (protocol.equals("vnc")) {
                        auditMessage = status ? AMPAuditConstants.VNC_CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
                    } else if ("https".equals(protocol)) {
                        auditMessage = AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED;
                        status = true;
                    }else {
                        auditMessage = status ? AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED : AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
                    }
                    AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage);
                    if (!status) {
                        isSuccess = false;
                    }
                }
            }
        }
        json.put("IS_SUCCESS",isSuccess);
        String responseMessage = isSuccess ? I18NUtil.getMsg("amp.connection.connection_adv_setting_success") : I18NUtil.getMsg("amp.connection.connection_adv_setting_failure");
        json.put("MESSAGE",responseMessage);
        return json;
    }

    /**
     * Builds the page model for the security-warning view. If any lookup throws, the stack trace
     * is printed and the partly filled JSON is returned.
     */
    public static JSONObject getJsonForSecurityWarning(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        boolean isXMLHTTP = WebViewAPI.isAjaxRequest(request);
        try{
            String themesDir  = ThemesAPI.getThemeDirForRequest(request);
            String filename = MSPUtil.getLogoFileName();

            json.put("themesDir",themesDir);
            json.put("contextPath",request.getContextPath());
            // Stores the isAjaxRequest result under the isNotXMLHTTP key exactly as returned.
            json.put("isNotXMLHTTP", isXMLHTTP);
            json.put("filename", filename);
            json.put("manageKeyModel", AMPUtils.getJsonForManageKeys());
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Mirrors associateRemoteApp from the application side by passing true. The returned
     * associatedNames and disAssociateds are then JSONObjects mapping connection name to account
     * name, which the JSONObject overload of addAudit consumes.
     */
    public static JSONObject associateConnectionsToApp(HttpServletRequest request) throws Exception {
        String userName = request.getUserPrincipal().getName();
        String userIPAddress = ClientUtil.getRemoteHost(request);
        String[] applicationIds = AuthorizationUtil.getParameterValues(request, "appId");
        String[] accountIds = AuthorizationUtil.getParameterValues(request, "selectedConnections");
        Long userId = PersistenceHandler.getUserId(request);
        Long[] resIdArray = PMPUtils.getValidLongArrayFromStringArray(accountIds);
        List<Long> allowedResIds = new ArrayList<>();
        allowedResIds.addAll(Arrays.asList(resIdArray));
        allowedResIds.removeAll(AccessControlUtils.getRestrictedConnections(resIdArray, userId));
        JSONObject json = AMPUtils.associateRemoteApp(Arrays.stream(allowedResIds.toArray()).map(String::valueOf).toArray(String[]::new), applicationIds, true);
        if ((json.getBoolean("IS_SUCCESS"))) {
            String appName = json.getString("name");
            JSONObject associatedNames = (JSONObject) json.get("associatedNames");
            JSONObject disAssociatedNames = (JSONObject) json.get("disAssociateds");
            if (associatedNames.length() > 0) {  
                addAudit(associatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE, "java.remote_app.associate.to", appName);
            }
            if (disAssociatedNames.length() > 0) {  
                addAudit(disAssociatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE, "java.remote_app.disassociate.from", appName);
            }
        } else {
            // On failure, the audit names the first requested application as resolved by
            // AMPUtils.getRemoteAppNames.
            String appName = AMPUtils.getRemoteAppNames(applicationIds)[0];
            AMPAuditUtils.connectionAudit(appName, "N/A", userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
        }
        return json;
    }

    /**
     * Builds the query suffix "version=<os>_<bits>_<build>&expiry_days=<days>" from the platform,
     * bitness, build number and evaluation days. For example, 64-bit Windows, build 12000 and 30
     * days gives "version=win_64_12000&expiry_days=30". The suffix is appended to each of three
     * contact URLs that differ only in request_for.
     */
    public static JSONObject getTrailUrls(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        long days = Wield.getInstance().getEvaluationDays();
        StringBuilder reference = new StringBuilder("version=");
        reference.append( ( ClientUtil.isWindows ? "win_" : "lin_" ) );
        reference.append( ( "64".equals( PMPApplicationResourcesUtil.getPMPBitness() ) ? "64_" : "32_") );
        reference.append( StandAloneUtils.PMP_BUILD_NO );
        reference.append("&expiry_days="+days);
        String refStr = reference.toString();
        json.put("personalDemoUrl", "https://www.vendor.example/session-management/get-in-touch.html?request_for=demo&"+refStr);
        json.put("moreUsersUrl", "https://www.vendor.example/session-management/get-in-touch.html?request_for=admins&"+refStr);
        json.put("salesUrl", "https://www.vendor.example/session-management/get-in-touch.html?request_for=quote&"+refStr);
        json.put("IS_SUCCESS", true);
        return json;
    }
	/**
	 * When isFromAssociateRemoteApp is true, every record is filed under name with the reason
	 * formatted as (name, entry). Otherwise each entry is filed under its own name with the
	 * arguments reversed. The try encloses the whole loop, so the first failure stops the
	 * remaining records.
	 */
	public static void addAudit(JSONArray names, String userName, String userIPAddress, String auditMessage,
			String reasonInI18, String name, boolean isFromAssociateRemoteApp) {
		try {
			for (int i = 0; i < names.length(); i++) {
				if (isFromAssociateRemoteApp) {
					AMPAuditUtils.connectionAudit(name, "N/A", userName, userIPAddress, auditMessage,
							I18N.getMsg(reasonInI18, new Object[] { name, names.getString(i) }));
				} else {
					AMPAuditUtils.connectionAudit(names.getString(i), "N/A", userName, userIPAddress, auditMessage,
							I18N.getMsg(reasonInI18, new Object[] { names.getString(i), name }));
				}
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, e.getMessage(), e);
		}
	}
}

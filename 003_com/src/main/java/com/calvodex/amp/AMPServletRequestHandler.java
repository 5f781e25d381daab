package com.calvodex.amp;

import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPServletRequestHandler {

	/**
	 * Log records use the AMPUtils class name as the logger name, so level settings for that name
	 * also apply to this class.
	 */
	private static Logger logger = Logger.getLogger(AMPUtils.class.getName());

	public static JSONObject updateGatewaySettings(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = request.getUserPrincipal().getName();
		String userIPAddress = ClientUtil.getRemoteHost(request);
		Map<String, String> data = new HashMap();
		String sslProtocols = "";
		try {
			String temp = request.getParameter("port");
			if (temp != null) {
				data.put("port", temp);
				// The port is applied here, before the stored attributes are updated below.
				AMPIntegUtil.setGatewayPort(temp);
			}
			temp = request.getParameter("recording");
			if (temp != null) {
				data.put("recording", temp);
			}
			String[] tempArray = AuthorizationUtil.getParameterValues(request, "sslProtocols");
			if (tempArray != null) {
				// Any three selected values are written as the full list, in this fixed order.
				if (tempArray.length == 3) {
					sslProtocols = "TLSv1,TLSv1.1,TLSv1.2";
				} else {
					// Builds a comma-separated list in request order. For example, [TLSv1.2,
					// TLSv1] gives "TLSv1.2,TLSv1". Values other than these three protocol names
					// are not added.
					for (int i = 0; i < tempArray.length; i++) {
						if ("TLSv1".equals(tempArray[i])) {
							if (i == 0) {
								sslProtocols = "TLSv1";
							} else {
								sslProtocols += ",TLSv1";
							}
						} else if ("TLSv1.1".equals(tempArray[i])) {
							if (i == 0) {
								sslProtocols = "TLSv1.1";
							} else {
								sslProtocols += ",TLSv1.1";
							}
						} else if ("TLSv1.2".equals(tempArray[i])) {
							if (i == 0) {
								sslProtocols = "TLSv1.2";
							} else {
								sslProtocols += ",TLSv1.2";
							}
						}
					}
				}
			}
			// Always stored, even when no protocol was sent; in that case the value is an empty
			// string.
			data.put("sslProtocols", sslProtocols);
			temp = request.getParameter("recwarning");
			if (temp != null) {
				// Only "1" maps to "true"; any other value, including an empty one, maps to
				// "false".
				data.put("recwarning", "1".equals(temp) ? "true" : "false");
			}
			// The request parameter name and the stored key differ; both must stay as they are.
			temp = request.getParameter("chipersuits");
			if (temp != null) {
				data.put("cipherSuites", temp);
			}

			AMPUtils.updateGatewayAttr(data);
			json.put("MESSAGE", I18N.getMsg("amp.gatewaysettings.msg.upda.success"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			json.put("IS_SUCCESS", false);
			json.put("MESSAGE", I18N.getMsg("amp.gateway_settings.updated.fail"));
			AMPAuditUtils.connectionAudit("Gateway Settings", "N/A", userName, userIPAddress,
					AMPAuditConstants.GATEWAY_SETTINGS_UPDATE_FAIL);
			return json;
		}
		json.put("IS_SUCCESS", true);
		AMPAuditUtils.connectionAudit("Gateway Settings", "N/A", userName, userIPAddress,
				AMPAuditConstants.GATEWAY_SETTINGS_UPDATE);
		return json;
	}

	public static JSONObject addRemoteApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = request.getUserPrincipal().getName();
		String userIPAddress = ClientUtil.getRemoteHost(request);
		String isEditStr = request.getParameter("isEdit");
		String refName = request.getParameter("referenceName");
		String appName = request.getParameter("applicationName");
		String appParams = request.getParameter("appParameters");
		String msg = "";
		String auditMessage = "";
		// An edit needs appId. Without it, the empty JSON is returned and the audit below gets an
		// empty message.
		if ("true".equals(isEditStr)) {
			String appId = request.getParameter("appId");
			if (appId != null) {
				// A non-numeric appId throws NumberFormatException out of this method.
				json = AMPUtils.updateRemoteApp(refName, appName, appParams, Long.parseLong(appId));
				if (json.getBoolean("IS_SUCCESS")) {
					auditMessage = AMPAuditConstants.REMOTEAPP_EDIT;
				} else {
					auditMessage = AMPAuditConstants.REMOTEAPP_EDIT_FAIL;
				}
			}
		} else if (refName != null || appName != null) {
			json = AMPUtils.addRemoteApp(refName, appName, appParams);
			if (json.getBoolean("IS_SUCCESS")) {
				auditMessage = AMPAuditConstants.REMOTEAPP_ADD;
			} else {
				auditMessage = AMPAuditConstants.REMOTEAPP_ADD_FAIL;
			}
		}
		// Written on every path, including when neither branch ran.
		AMPAuditUtils.connectionAudit(refName, "N/A", userName, userIPAddress, auditMessage);
		return json;
	}

	public static JSONObject removeRemoteApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = request.getUserPrincipal().getName();
		String userIPAddress = ClientUtil.getRemoteHost(request);
		String[] appIdStrArr = AuthorizationUtil.getParameterValues(request, "app_ids");
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS"));
		query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
		query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"));
		query.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_NAME"));
		query.addJoin(new Join("AMP_REMOTE_APPLICATIONS", "AMP_REMOTE_APPLICATIONS_MAPPING",
				new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, 1));
		Criteria cri = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), appIdStrArr, 8);
		// limit the query to the selected applications
		DataObject appData = null;
		// With no selected ids, no query runs and removeRemoteApp is called with an empty array.
		if (appIdStrArr != null && appIdStrArr.length > 0) {
			query.setCriteria(cri);
			appData = PersistenceHandler.persistence.get(query);
		}
		List<String> appTobeDeleted = new ArrayList();
		List<String> appNotDeleted = new ArrayList();
		List<String> appIdsToBeDeleted = new ArrayList();
		if (appData != null && appData.containsTable("AMP_REMOTE_APPLICATIONS")) {
			Iterator<Row> itr = appData.getRows("AMP_REMOTE_APPLICATIONS");
			while (itr.hasNext()) {
				Row appRow = itr.next();
				String appId = appRow.get("APPLICATION_ID").toString();
				String name = (String) appRow.get("APPLICATION_NAME");
				Criteria appCriteria = new Criteria(
						Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appId, 0);
				// An application that still has any mapping row is not deleted; it is reported as
				// not deleted instead.
				if (appData.getRow("AMP_REMOTE_APPLICATIONS_MAPPING", appCriteria) == null) {
					appIdsToBeDeleted.add(appId);
					appTobeDeleted.add(name);
				} else {
					appNotDeleted.add(name);
				}
			}
		}
		json = AMPUtils.removeRemoteApp(appIdsToBeDeleted.toArray(new String[0]));
		// The delete audit depends on the delete result. The configured-failure audit below is
		// written either way.
		if (json.getBoolean("IS_SUCCESS")) {
			addAudit(appTobeDeleted, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DELETE);
		}
		if (appNotDeleted.size() != 0) {
			addAudit(appNotDeleted, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED);
			// appNotDeleted can only be non-empty when appData was loaded, so appIdStrArr is
			// non-null here. A single selection gets the specific reason; several selections get
			// the partial-delete message.
			if (appIdStrArr.length == 1) {
				json.put("MESSAGE", I18N.getMsg(AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED, new Object[0]));
			} else {
				json.put("MESSAGE", I18N.getMsg("amp.remoteApp.deleted.partially"));
			}
		}
		return json;
	}

	/**
	 * An audit failure for one name is logged at FINEST, and the remaining names are still
	 * audited.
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
	 * Unlike the list overload, the first exception stops auditing the remaining entries.
	 */
	public static void addAudit(JSONArray names, String userName, String userIPAddress, String auditMessage,
			String reasonInI18, String name, boolean isFromAssociateRemoteApp) {
		try {
			for (int i = 0; i < names.length(); i++) {
				// From associate-remote-app, the subject is name and the message arguments are
				// (name, entry). Otherwise, each entry is the subject and the arguments are
				// (entry, name).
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

	private static JSONObject getResultJSON(String msg, JSONObject json) {
		// Only the literal "true" counts as success; any other msg is returned as the message.
		if ("true".equals(msg)) {
			json.put("IS_SUCCESS", true);
			json.put("MESSAGE", "SUCCESS");
		} else {
			json.put("MESSAGE", msg);
			json.put("IS_SUCCESS", false);
		}
		return json;
	}

	public static JSONObject isRemoteAppRefNameExists(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String name = request.getParameter("refName");
		boolean isNameExists = AMPUtils.isRemoteAppRefNameExists(name);
		if (isNameExists) {
			json.put("isNameExists", true);
		} else {
			json.put("isNameExists", false);
		}
		return json;
	}

	public static JSONObject getRemoteAppsForAssociate(HttpServletRequest request) throws DataAccessException {
		String accIdString = request.getParameter("accId");
		// A missing or empty accId yields null rather than an empty object. A non-numeric accId
		// throws.
		if ((accIdString == null) || ("".equals(accIdString))) {
			return null;
		}
		Long accId = Long.parseLong(accIdString);

		return AMPUtils.getAllAppsForAssociate(accId);
	}

	public static JSONObject associateRemoteApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = request.getUserPrincipal().getName();
		String userIPAddress = ClientUtil.getRemoteHost(request);

		String[] applicationIds = AuthorizationUtil.getParameterValues(request, "selectedApps");
		String[] accountIds = AuthorizationUtil.getParameterValues(request, "accId");

		// The third argument is false here and true in associateConnectionsToApp; the argument
		// order is accounts first, then applications.
		json = AMPUtils.assocaiateRemoteApp(accountIds, applicationIds, false);
		if (json.getBoolean("IS_SUCCESS")) {
			String resName = json.getString("name");
			// On success, the result must contain name, associatedNames and disAssociateds.
			JSONArray associatedNames = (JSONArray) json.get("associatedNames");
			JSONArray disAssociatedNames = (JSONArray) json.get("disAssociateds");
			if (associatedNames.length() > 0) {
				addAudit(associatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE,
						"java.remote_app.associate.to", resName, true);
			}
			if (disAssociatedNames.length() > 0) {
				addAudit(disAssociatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE,
						"java.remote_app.disassociate.from", resName, true);
			}
		} else {
			// Only the first account id names the failure audit, so accountIds must be non-empty
			// here.
			String resName = PersistenceHandler
					.getResourceName(ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountIds[0])));
			AMPAuditUtils.connectionAudit(resName, "N/A", userName, userIPAddress,
					AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
		}
		return json;
	}

	public static JSONObject getAdvConnectionSettings(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String resourceIdString = request.getParameter("resourceId");
		// Returns null when resourceId is missing or empty.
		if ((resourceIdString == null) || ("".equals(resourceIdString))) {
			return null;
		}
		Long resourceId = Long.parseLong(resourceIdString);
		json = ConnectionsAdvSettingsUtils.getConnectionAdvSettingsJSON(resourceId);
		String protocol = ConnectionUtils.getProtocol(resourceId, true);
		json.put("PROTOCOL", protocol);
		return json;
	}

	public static JSONObject setConnectionAdvSettingsJSON(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String resourceIDs = request.getParameter("RESOURCEID");
		// RESOURCEID is a required comma-separated list of numeric ids, for example "12,15".
		String[] resIDs = resourceIDs.split(",");
		boolean isSuccess = true;
		boolean status = true;
		for (int i = 0; i < resIDs.length; i++) {
			String protocol = ConnectionUtils.getProtocol(Long.valueOf(Long.parseLong(resIDs[i])), true);
			// SQL resources are skipped without an audit and do not affect IS_SUCCESS. If every id
			// is SQL, the result is a success.
			if (!protocol.equals("sql")) {
				status = ConnectionsAdvSettingsUtils.setConnectionAdvSettings(Long.valueOf(Long.parseLong(resIDs[i])),
						request);
				String userName = request.getUserPrincipal().getName();
				String userIPAddress = ClientUtil.getRemoteHost(request);
				String sysName = PersistenceHandler.getResourceName(Long.parseLong(resIDs[i]));
				// The audited account name comes from the first account id of the resource.
				String accName = PMPUtils.getAccountName(
						(Long) PersistenceHandler.getAccountId(Long.parseLong(resIDs[i])).get(0));
				String auditMessage = null;
				if (protocol.equals("rdp")) {
					auditMessage = status ? AMPAuditConstants.RDP_CONNECTION_ADV_SETTING_MODIFIED
							: AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				} else if (protocol.equals("ssh")) {
					auditMessage = status ? AMPAuditConstants.SSH_CONNECTION_ADV_SETTING_MODIFIED
							: AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				} else if (protocol.equals("vnc")) {
					auditMessage = status ? AMPAuditConstants.VNC_CONNECTION_ADV_SETTING_MODIFIED
							: AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				} else {
					auditMessage = status ? AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED
							: AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED;
				}
				AMPAuditUtils.connectionAudit(sysName, accName, userName, userIPAddress, auditMessage);
				// One failure makes the overall result false, but the remaining resources are
				// still processed.
				if (!status) {
					isSuccess = false;
				}
			}
		}
		json.put("IS_SUCCESS", isSuccess);
		String responseMessage = isSuccess ? I18NUtil.getMsg("amp.connection.connection_adv_setting_success")
				: I18NUtil.getMsg("amp.connection.connection_adv_setting_failure");
		json.put("MESSAGE", responseMessage);
		return json;
	}

	public static JSONObject getJsonForSecurityWaring(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		boolean isXMLHTTP = WebViewAPI.isAjaxRequest(request);
		try {
			String themesDir = ThemesAPI.getThemeDirForRequest(request);
			String filename = MSPUtil.getLogoFileName();
			json.put("themesDir", themesDir);
			json.put("contextPath", request.getContextPath());
			// This key holds the value of isAjaxRequest as returned.
			json.put("isNotXMLHTTP", isXMLHTTP);
			json.put("filename", filename);
			json.put("manageKeyModel", AMPUtils.getJsonForManageKeys());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}

	public static JSONObject associateConnectionsToApp(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String userName = request.getUserPrincipal().getName();
		String userIPAddress = ClientUtil.getRemoteHost(request);

		String[] applicationIds = AuthorizationUtil.getParameterValues(request, "appId");
		String[] accountIds = AuthorizationUtil.getParameterValues(request, "selectedConnections");

		json = AMPUtils.assocaiateRemoteApp(accountIds, applicationIds, true);
		if (json.getBoolean("IS_SUCCESS")) {
			String appName = json.getString("name");
			JSONArray associatedNames = (JSONArray) json.get("associatedNames");
			JSONArray disAssociatedNames = (JSONArray) json.get("disAssociateds");
			if (associatedNames.length() > 0) {
				addAudit(associatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_ASSOCIATE,
						"java.remote_app.associate.to", appName, false);
			}
			if (disAssociatedNames.length() > 0) {
				addAudit(disAssociatedNames, userName, userIPAddress, AMPAuditConstants.REMOTEAPP_DISASSOCIATE,
						"java.remote_app.disassociate.from", appName, false);
			}
		} else {
			// Only the first application's name is used for the failure audit.
			String appName = AMPUtils.getRemoteAppNames(applicationIds)[0];
			AMPAuditUtils.connectionAudit(appName, "N/A", userName, userIPAddress,
					AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL);
		}
		return json;
	}

	public static JSONObject getTrailUrls(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		long days = Wield.getInstance().getEvaluationDays();
		StringBuilder reference = new StringBuilder("version=");
		reference.append(ClientUtil.isWindows ? "win_" : "lin_");
		// Any bitness other than "64" is reported as 32_.
		reference.append("64".equals(PMPApplicationResourcesUtil.getPMPBitness()) ? "64_" : "32_");
		reference.append(StandAloneUtils.PMP_BUILD_NO);
		// On 64-bit Windows with 30 evaluation days, this gives "version=win_64_", then the build
		// number, then "&expiry_days=30".
		reference.append("&expiry_days=" + days);
		String refStr = reference.toString();
		json.put("personalDemoUrl",
				"https://www.vendor.example/privileged-session-management/get-in-touch.html?request_for=demo&"
						+ refStr);
		json.put("moreUsersUrl",
				"https://www.vendor.example/privileged-session-management/get-in-touch.html?request_for=admins&"
						+ refStr);
		json.put("salesUrl",
				"https://www.vendor.example/privileged-session-management/get-in-touch.html?request_for=quote&"
						+ refStr);
		json.put("IS_SUCCESS", true);
		return json;
	}
}

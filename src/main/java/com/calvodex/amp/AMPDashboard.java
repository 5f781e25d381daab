/*
 * Collects figures for the AMP dashboard and the first page of connection audit feeds.
 * getAMPDashboard puts counts from persistence helpers and a password distribution chart into one
 * JSON object. The row-count helpers in this class turn any exception into zero.
 * loadInitialConnAuditFeeds reads up to 25 audit rows, highest ids first, limited to the half of
 * the audit id space this server uses. Each row is joined to its operation name in the user's
 * language and turned into a feed item with an icon and theme.
 */
package com.calvodex.amp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.AuditsFeedUtils;
import com.adventnet.passtrix.utils.DashBoardUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPDashboard {
	private static Logger log = Logger.getLogger(AMPDashboard.class.getName());

	public AMPDashboard() {
	}
	/**
	 * Counts from PMPUtils, ConnectionGroupUtils and AccessControlUtils are not guarded here, so
	 * their exceptions reach the caller. The three local counters give 0 on failure instead.
	 */
	public JSONObject getAMPDashboard(Long userId) throws Exception {
		JSONObject model = new JSONObject();
		model.put("noOfConnections", PMPUtils.getNumberOfPasswords());
		model.put("noOfUsers", PMPUtils.getNumberOfUsers());
		model.put("connectionGroupsCount", ConnectionGroupUtils.getConnectionGroupCount());
		model.put("userGroupsCount", PMPUtils.getUserGroupCount());
		model.put("pendingACRequests", AccessControlUtils.getAdminPasswordRequests(userId));
		model.put("noOfActiveConnections", noOfActiveConnections());
		model.put("remoteAppCount", getRemoteAppCount());
		model.put("noOfLandingServers", getLandingServerCount());
		model.put("dataForPasswordDistributionChart",DashBoardUtils.getMainDashBoardJson("", "pie", userId,"PASSWORDDISTRIBUTION"));
		return model;
	}

	/**
	 * Row count that PersistenceHandler reports for AMP_REMOTE_APPLICATIONS on APPLICATION_ID; any
	 * exception gives 0, so the dashboard shows zero rather than failing.
	 */
	public static Long getRemoteAppCount() {
		try {
			return PersistenceHandler.getRowCount("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID");
		} catch (Exception e) {
			return 0L;
		}
	}
	
	/**
	 * Same pattern for Ptrx_LandingServers on LANDINGSERVERID.
	 */
	public static Long getLandingServerCount() {
		try {
			return PersistenceHandler.getRowCount("Ptrx_LandingServers", "LANDINGSERVERID");
		} catch (Exception e) {
			return 0L;
		}
	}
	
	
	public static Long totalConnectionsTaken() {
		return null;
	}

	private JSONObject getTotalActiveConnectionJSONforChart() throws Exception {
		return null;
	}

	/**
	 * Counts Ptrx_RecordedSessionInfo through ISALIVE with the extra flags true and false; the
	 * result feeds noOfActiveConnections on the dashboard and is 0 on any exception.
	 */
	private int noOfActiveConnections() {
		try
		{
			return PersistenceHandler.getRowCount("Ptrx_RecordedSessionInfo", "ISALIVE", true, false);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Runs the same count as noOfActiveConnections, with the same zero fallback.
	 */
	private int noOfJumpServer() {
		try
		{
			return PersistenceHandler.getRowCount("Ptrx_RecordedSessionInfo", "ISALIVE", true,false);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private int noOfFTPSessions() {
		try
		{
			return PersistenceHandler.getRowCount("Ptrx_RecordedSessionInfo", "ISALIVE", true,false);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	private int noOfApprovalWaiting() {
		try
		{
			return PersistenceHandler.getRowCount("Ptrx_RecordedSessionInfo", "ISALIVE", true,false);
		}
		catch (Exception e)
		{
			return 0;
		}
	}


	/**
	 * Returns a JSON object whose auditfeedjsonmsg array holds up to 25 feed items. When the
	 * result has no audit rows, the key is absent and the object is empty. On any exception, null
	 * is returned after logging.
	 */
	public static JSONObject loadInitialConnAuditFeeds(Long userId) {
		try {
			String auditTableName = MSPUtil.getAuditTableName();
			JSONObject auditFeedJSON = new JSONObject();
			JSONArray auditFeedarr = new JSONArray();
			SelectQuery selectQuery = new SelectQueryImpl(new Table(auditTableName));
			selectQuery.addSelectColumn(new Column(auditTableName, "AUDITID"));
			selectQuery.addSelectColumn(new Column(auditTableName, "RESOURCENAME"));
			selectQuery.addSelectColumn(new Column(auditTableName, "OPERATEDBY"));
			selectQuery.addSelectColumn(new Column(auditTableName, "IPADDRESS"));
			selectQuery.addSelectColumn(new Column(auditTableName, "OPERATIONTYPE"));
			selectQuery.addSelectColumn(new Column(auditTableName, "NAME"));
			selectQuery.addSelectColumn(new Column(auditTableName, "USERNAME"));
			selectQuery.addSelectColumn(new Column(auditTableName, "LASTACCESSEDTIME"));
			selectQuery.addSelectColumn(new Column(auditTableName, "REASON"));
			int nextRowToBeFetched = 1;
			int limit = 25;
			// The range starts at row 1 and takes 25 rows. With AUDITID sorted with ascending set
			// to false, these are the highest ids within the id range below.
			selectQuery.setRange(new Range(nextRowToBeFetched, limit));
			selectQuery.addSortColumn(new SortColumn(auditTableName, "AUDITID",false));
			selectQuery.addSelectColumn(new Column("Ptrx_LanguageMapping", "*"));
			String userName =PersistenceHandler.getUserName(userId);
			String langId = I18NUtil.getLanguageId(userName);
			// Each audit row's OPERATIONTYPE is matched to a configuration CONF_ID, whose
			// OPERATION_TYPE is matched to a language mapping's BASELANGUAGE. The criteria keeps
			// only mappings in the user's language, and since both are inner joins, an audit row
			// needs such a mapping to be returned.
			selectQuery.addJoin(new Join(auditTableName, "Ptrx_AuditConfiguration", new String[]{"OPERATIONTYPE"}, new String[]{"CONF_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Ptrx_AuditConfiguration", "Ptrx_LanguageMapping", new String[]{"OPERATION_TYPE"}, new String[]{"BASELANGUAGE"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(new Column("Ptrx_LanguageMapping", "LANGUAGEID"), langId, QueryConstants.EQUAL);
			// a slave server reads the upper half of the audit id range
			Long startValue = 0L;
			// The two ranges meet at the midpoint. If PMP_MAX_VALUE were 100, a master would read
			// ids from 0 to 49 and a slave from 50 to 100.
			Long endValue = PMPConstants.PMP_MAX_VALUE / 2L - 1L;
			if(ClientUtil.isSlaveServer) {
				startValue = PMPConstants.PMP_MAX_VALUE / 2L;
				endValue = PMPConstants.PMP_MAX_VALUE;
			}
			Long[] auditIdRange = new Long[]{startValue, endValue};
			criteria = criteria.and(new Criteria(new Column(auditTableName, "AUDITID"), auditIdRange , QueryConstants.BETWEEN));
			selectQuery.setCriteria(criteria);
			DataObject auditDO = PersistenceHandler.persistence.get(selectQuery);
			RelationalAPI.getInstance().getSelectSQL(selectQuery);
			if (auditDO.containsTable(auditTableName)) {
				Iterator<?> it = auditDO.getRows(auditTableName);
				while (it.hasNext()) {
					Row auditRow = (Row) it.next();
					// The base-language operation name stays when no language row is linked to
					// this audit row in the data object.
					Row langMappingRow = auditDO.getRow("Ptrx_LanguageMapping", auditRow);
					String operationType = AuditUtils.getAuditOperationTypeFromId((Long) auditRow.get("OPERATIONTYPE"));
					if (langMappingRow != null) {
						operationType = (String) langMappingRow.get("TRANSLATEDLANGUAGE");
					}
					String resourceName = (String) auditRow.get("RESOURCENAME");
					String operatedBy = (String) auditRow.get("OPERATEDBY");
					String ipAddress = (String) auditRow.get("IPADDRESS");
					JSONObject feedItem = new JSONObject();
					feedItem.put("CONNECTION_NAME", resourceName);
					feedItem.put("NAME", auditRow.get("NAME"));
					feedItem.put("OPERATEDBY", operatedBy);
					feedItem.put("IPADDRESS", ipAddress);
					Timestamp time = (Timestamp) auditRow.get("LASTACCESSEDTIME");
					// Shown as abbreviated month, day, year, 12-hour clock and AM/PM marker. A
					// null LASTACCESSEDTIME throws and ends the method with null.
					DateFormat df = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
					feedItem.put("TIMESTAMP", df.format(time.getTime()));
					feedItem.put("OPERATIONTYPE", operationType);
					feedItem.put("USERNAME", auditRow.get("USERNAME"));
					feedItem.put("REASON", auditRow.get("REASON"));
					// Icon and theme are looked up by the untranslated operation name in upper
					// case, element 0 being the icon and element 1 the theme. A name missing from
					// the map throws, and the method returns null.
					String operationTypeBaseLang = AuditUtils.getAuditOperationTypeFromId((Long) auditRow.get("OPERATIONTYPE"));
					String[] iconFeedArray = (String[]) AuditsFeedUtils.feedIconThemeMap.get(operationTypeBaseLang.toUpperCase());
					feedItem.put("ICON", iconFeedArray[0]);
					feedItem.put("THEME", iconFeedArray[1]);
                    I18NUtil.getMsg("java.AuditsFeedUtils.MainDashBoard.AuditsFeedMsgUser", new String[] { operatedBy, ipAddress });
					auditFeedarr.put(feedItem);
				}
				auditFeedJSON.put("auditfeedjsonmsg", auditFeedarr);
			}
			return auditFeedJSON;
		} catch (Exception e) {
			e.printStackTrace();
			log.log(Level.INFO, e.getMessage());
			log.log(Level.FINEST, e.getMessage(), e);
		}
		return null;
	}		
}

/*
 * Builds the JSON model a client needs to join or collaborate on a recorded session named by the
 * AUDIT_ID request parameter. It loads the audit row joined to its recorded-session row and copies
 * out the resource name and, for sessions that are not SQL, the numeric id. It then adds the
 * current user's id, the gateway port, a CSS path and the request's host.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ShadowConnection {
	
	public static JSONObject getJoinOrCollaborateModel (HttpServletRequest request) throws Exception {
		JSONObject joinModel = new JSONObject();
		// A missing or non-numeric AUDIT_ID makes parseLong throw NumberFormatException, which
		// reaches the caller through the throws clause.
		Long auditId = Long.parseLong(request.getParameter("AUDIT_ID"));
		SelectQuery select = new SelectQueryImpl(new Table("Ptrx_UserAudit"));
		select.addSelectColumn(new Column("Ptrx_UserAudit", "*"));
		select.addSelectColumn(new Column("Ptrx_RecordedSessionInfo", "*"));
		// Because this is an inner join, an audit row with no recorded-session row returns
		// nothing, and both checks below then fail. The model then carries only the user, gateway,
		// CSS and host keys.
		select.addJoin(new Join("Ptrx_UserAudit", "Ptrx_RecordedSessionInfo", new String[] { "AUDITID" },
				new String[] { "AUDITID" }, Join.INNER_JOIN));
		select.setCriteria(new Criteria(new Column("Ptrx_UserAudit", "AUDITID"), auditId, QueryConstants.EQUAL));
		DataObject userAuditDO = PersistenceHandler.persistence.get(select);

		if (userAuditDO != null && userAuditDO.containsTable("Ptrx_UserAudit")) {
			Row row = userAuditDO.getFirstRow("Ptrx_UserAudit");
			String resourceName = (String) row.get("RESOURCENAME");
			joinModel.put("RESOURCE_NAME", resourceName);
		}
		
		if (userAuditDO != null && userAuditDO.containsTable("Ptrx_RecordedSessionInfo")) {
			Row row = userAuditDO.getFirstRow("Ptrx_RecordedSessionInfo");
			String type = (String) row.get("TYPE");
			// SQL sessions leave NUMERIC_ID out, so readers of the model must treat that key as
			// optional.
			if(!"SQL".equals(type)){
				Long numericId = ((Long) row.get("NUMERICID")).longValue();
				joinModel.put("NUMERIC_ID", numericId);
			}
		}
		String userName = AuthUtil.getUserCredential().getLoginName();
		Long userId = PersistenceHandler.getUserId(userName);
		joinModel.put("USER_ID", userId);
		Long gatewayPort = PersistenceHandler.sparkGatewayPort;
		joinModel.put("GATEWAY_PORT", gatewayPort);
		// The css.path system property wins when it is set. Otherwise THEME_DIR is joined to an
		// empty string, so a missing attribute becomes the text "null" rather than a null value.
		String csspath = System.getProperty("css.path", ""+(String)request.getAttribute("THEME_DIR"));
		joinModel.put("CSS_PATH", csspath);
		String host = request.getServerName(); 
		joinModel.put("HOST", host);
		return joinModel;
	}
}

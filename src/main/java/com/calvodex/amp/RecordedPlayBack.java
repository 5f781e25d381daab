/*
 * Builds the JSON model a recorded-session player page needs for one audit entry. It joins the
 * recording row to its user-audit row to get the session type and resource name, then adds the
 * gateway host and port, the organization's agent key and a fresh player key. Any exception is
 * logged, and the partly filled model is returned instead of being thrown.
 */
package com.calvodex.amp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RecordedPlayBack {
	
	public static JSONObject getPlayBackModel(HttpServletRequest request){
		JSONObject responseModel	= new JSONObject();
		Logger log	= Logger.getLogger(RecordedPlayBack.class.getName());
		try{			 
			Long gatewayPort = PersistenceHandler.sparkGatewayPort;
			String orgKey    = OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal());
			String pmpRdpId = "PMPRDPIDENTIFIER";
			String randomKey   = SessionTracker.generateUniqueRDPPlayerKey();
			// A missing or non-numeric AUDIT_ID makes parseLong throw, and the catch below then
			// returns an empty model.
			Long auditId	= Long.parseLong(request.getParameter("AUDIT_ID"));
			SelectQuery selectQuery=new SelectQueryImpl(new Table("Ptrx_RecordedSessionInfo"));
			selectQuery.addSelectColumn(new Column("Ptrx_RecordedSessionInfo","*"));
			selectQuery.addSelectColumn(new Column("Ptrx_UserAudit","*"));
			// This is an inner join on AUDITID, so a recording without a matching user-audit row
			// yields no rows at all.
			Join join=new Join("Ptrx_RecordedSessionInfo","Ptrx_UserAudit",new String[]{"AUDITID"},new String[]{"AUDITID"},Join.INNER_JOIN);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(new Criteria(new Column("Ptrx_RecordedSessionInfo","AUDITID"),auditId,QueryConstants.EQUAL));
			DataObject sessionDO = PersistenceHandler.persistence.get(selectQuery);
			// When no recording matches, TYPE and RESOURCE_NAME are left out, but the connection
			// fields below are still added.
			if(sessionDO!=null && sessionDO.containsTable("Ptrx_RecordedSessionInfo")){
				Row recSessionRow	= sessionDO.getFirstRow("Ptrx_RecordedSessionInfo");
				// Only the first recording row is used, together with the user-audit row joined to
				// it, even if several rows share the audit id.
				Row userAuditRow	= sessionDO.getRow("Ptrx_UserAudit", recSessionRow);
				String type	= (String)recSessionRow.get("TYPE");
				String resourceName	= (String)userAuditRow.get("RESOURCENAME");
				responseModel.put("TYPE", type);
				responseModel.put("RESOURCE_NAME", resourceName);
			}
			responseModel.put("AUDIT_ID", auditId);
			responseModel.put("HOST", request.getServerName());
			responseModel.put("GATEWAY_PORT", gatewayPort);
			responseModel.put("ORG_ID", orgKey);
			responseModel.put("PMP_RDP_ID", pmpRdpId);
			responseModel.put("PMP_RDP_KEY", randomKey);
		}catch(Exception e){
			// Only the message is logged, so the caller gets whatever keys were put before the
			// failure.
			log.severe(e.getMessage());
		}
		return responseModel;
	}

}

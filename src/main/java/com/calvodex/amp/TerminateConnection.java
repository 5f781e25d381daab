/*
 * Ends a live session found by its audit id and records the outcome. It loads the recorded-session
 * row with its matching audit row and builds a localized reason from the operator and the last
 * access time. It then picks a route by connection type: SQL sessions through the agent of the
 * current organization, SSH sessions that are not Spark through their in-process virtual terminal,
 * and all others through the handshake manager by session id. Each route writes a
 * SESSION_TERMINATED or SESSION_TERMINATE_FAILED audit and sets IS_SUCCESS.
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
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.action.HandshakeManager;
import com.adventnet.passtrix.client.util.SQLPasswordUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.sshtools.terminal.vt.VirtualTerminal;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class TerminateConnection {
	
	/**
	 * If no recorded session matches the audit id, the result is an empty object with no
	 * IS_SUCCESS key. Any exception yields IS_SUCCESS false instead of propagating.
	 */
	public static JSONObject terminate (Long auditId, String ipAddress) {
    	JSONObject terminateResponse = new JSONObject();	
        try {
    		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_RecordedSessionInfo"));
    		selectQuery.addSelectColumn(Column.getColumn("Ptrx_RecordedSessionInfo", "*"));
    		selectQuery.addSelectColumn(Column.getColumn("Ptrx_UserAudit", "*"));
    		selectQuery.setCriteria(new Criteria(new Column("Ptrx_RecordedSessionInfo", "AUDITID"), auditId, QueryConstants.EQUAL));
    		selectQuery.addJoin(new Join("Ptrx_RecordedSessionInfo", "Ptrx_UserAudit", new String[] {"AUDITID"}, new String[] {"AUDITID"},Join.INNER_JOIN));
    		DataObject sessionDO = PersistenceHandler.persistence.get(selectQuery);
			if (sessionDO != null && sessionDO.containsTable("Ptrx_RecordedSessionInfo")) {
				Row recordedSessionRow = sessionDO.getRow("Ptrx_RecordedSessionInfo");
				// Passing the session row picks the audit row joined to that particular session.
				Row userAuditRow = sessionDO.getRow("Ptrx_UserAudit",recordedSessionRow);

				Long accountId = (Long)userAuditRow.get("ACCOUNTID");
				String sessionId = (String)recordedSessionRow.get("SESSIONID");
				// Unboxing a null ISSPARKSSH throws, which the catch below reports as IS_SUCCESS
				// false.
				boolean isSparkSSH = (Boolean) recordedSessionRow.get("ISSPARKSSH");
				String connectionType = (String)recordedSessionRow.get("TYPE");
				
				new HandshakeManager();
				Long time = ((Timestamp)userAuditRow.get("LASTACCESSEDTIME")).getTime();
				// The pattern gives an abbreviated month, day, year, and a 12-hour time with an
				// AM/PM marker, using the default locale and time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
				String userSessionTime = dateFormat.format(time);
				String operatedBy = (String) userAuditRow.get("OPERATEDBY");
				String reason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.Session_Termination.done", new String[] {operatedBy, userSessionTime});
				
				if ("SQL".equals(connectionType)) {
					// The agent key is resolved from the organization id held in the thread local,
					// so this must run on a thread where that id was set. Only a session the agent
					// reports alive is terminated.
					if (SQLPasswordUtil.getSessionAlive(String.valueOf(auditId), OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal()))) {
						SQLPasswordUtil.terminateSQLSession(String.valueOf(auditId), OrganizationUtil.getAgentKeyForOrgId(MSPUtil.getOrgIdFromThreadLocal()));
						ConnectionUtils.addAudit(accountId, "SESSION_TERMINATED", connectionType, ipAddress, reason);
						terminateResponse.put("IS_SUCCESS", true);
					} else {
						ConnectionUtils.addAudit(accountId, "SESSION_TERMINATE_FAILED", connectionType, ipAddress, I18NUtil.getMsg("java.AddAccountAction.NA"));
						terminateResponse.put("IS_SUCCESS", false);
					}
				} else if (!isSparkSSH && "SSH".equals(connectionType)) {
	            	if (PMPUtils.hasVirtualTerminal(String.valueOf(auditId))) { 
						// The terminal is removed from the registry before it is disconnected, so
						// a second request for the same audit id finds none and reports failure.
						VirtualTerminal vt = PMPUtils.removeVirtualTerminal(String.valueOf(auditId));							
						String sessionTerminationMessage = I18NUtil.getMsg("java.TerminateSSHSession.TerminationMessage");
						// The termination message is written into the emulation before the
						// disconnect so the connected user can still see it.
						vt.getEmulation().writeString("\n" + sessionTerminationMessage);		
						vt.disconnect(true, null);
						ConnectionUtils.addAudit(accountId, "SESSION_TERMINATED", connectionType, ipAddress, reason);
						terminateResponse.put("IS_SUCCESS", true);
	           	 	} else {
						ConnectionUtils.addAudit(accountId, "SESSION_TERMINATE_FAILED", connectionType, ipAddress, I18NUtil.getMsg("java.AddAccountAction.NA"));
						terminateResponse.put("IS_SUCCESS", false);
					}
				} else if (HandshakeManager.manager.terminateSession(sessionId)) {
					terminateResponse.put("IS_SUCCESS", true);
					ConnectionUtils.addAudit(accountId, "SESSION_TERMINATED", connectionType, ipAddress, reason);
				} else {						
					// On failure, the operator and time reason is replaced by the not-applicable
					// message.
					reason = I18NUtil.getMsg("java.AddAccountAction.NA");
					ConnectionUtils.addAudit(accountId, "SESSION_TERMINATE_FAILED", connectionType, ipAddress, reason);
					terminateResponse.put("IS_SUCCESS", false);
				}
			}		
        } catch (Exception e) {
        	// An exception from any step, even one after the session was already ended, leaves
        	// IS_SUCCESS false.
        	terminateResponse.put("IS_SUCCESS", false);
			e.printStackTrace();
		}
        return terminateResponse;
	}
}

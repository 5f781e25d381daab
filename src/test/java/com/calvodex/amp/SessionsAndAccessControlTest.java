/*
 * Tests how connections are launched and governed: launch models and session audits, the request,
 * approve, check-out and check-in cycle of access control, bulk edits, login-time checks, live and
 * completed sessions at the session gateway, and recordings. start adds five connections once, in
 * a fixed order; later tests read their account and resource ids from the static fields. The
 * gateway and launch calls of TestServer open, join, close and play sessions, and the GET_SESSION
 * lists are searched by audit id through session. Approvals are written straight to
 * Ptrx_RequestRelease. Several tests add their own connections so their access-control settings do
 * not touch the shared ones.
 */
package com.calvodex.amp;

import static com.calvodex.amp.TestServer.form;
import static com.calvodex.amp.TestServer.get;
import static com.calvodex.amp.TestServer.getText;
import static com.calvodex.amp.TestServer.post;
import static com.calvodex.amp.TestServer.postText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Launching sessions and their events (J12), the access-control workflow from the tile (J13,
 * issue 11), login-time checks (J14), live and completed sessions at the session gateway (J15) and
 * their recordings (J16).
 */
class SessionsAndAccessControlTest
{
	/** Accounts (and resources) added by admin: shared ssh, ssh, rdp, rdp; private ssh. */
	static long ssh1, ssh2, rdp1, rdp2, priv;
	/**
	 * Resource ids of ssh2, rdp1 and rdp2; none is kept for ssh1 or priv.
	 */
	static long res2, res3, res4;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		// The order of these adds matters: the access-control test relies on res2 and res3 being
		// the second and third resources.
		ssh1 = add("ssh", "lin1", "22", true).getLong("account ID");
		JSONObject added = add("ssh", "lin2", "22", true);
		ssh2 = added.getLong("account ID");
		res2 = added.getLong("resource ID");
		added = add("rdp", "win1", "3389", true);
		rdp1 = added.getLong("account ID");
		res3 = added.getLong("resource ID");
		added = add("rdp", "win2", "3389", true);
		rdp2 = added.getLong("account ID");
		res4 = added.getLong("resource ID");
		// shared is false here, so the isPrivateConn field is left out of the form.
		priv = add("ssh", "private1", "22", false).getLong("account ID");
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestServer.stop();
	}

	static JSONObject add(String type, String name, String port, boolean shared) throws Exception
	{
		// With shared true the form also carries isPrivateConn=on; otherwise only type, name and
		// port are sent.
		return shared ? TestServer.addConnection(type, name, port, "isPrivateConn", "on") : TestServer.addConnection(type, name, port);
	}

	static JSONObject tile(String user, long accountId) throws Exception
	{
		// The tile as the named user sees it; CONNECTION_MAP is keyed by the account id as a
		// string.
		return get(user, "GET_CONNECTIONS", null).getJSONObject("CONNECTION_MAP").getJSONObject(String.valueOf(accountId));
	}

	static long auditIdOf(JSONObject model)
	{
		// Reads the audit id from the launch model's PARAM query, so "...&auditId=42&..." gives
		// 42. The test fails if the id is missing.
		Matcher m = Pattern.compile("auditId=(\\d+)").matcher(model.getString("PARAM"));
		assertTrue(m.find(), model.toString());
		return Long.parseLong(m.group(1));
	}

	static String audits() throws Exception
	{
		// The raw audit page; tests search it with contains for message keys.
		return TestServer.send(TestServer.request("admin", "/MSPConnectionAudit.ec").GET().build()).body();
	}

	@Test
	void launchModelsCarryTheGatewayParametersAndSessionEventsAreAudited() throws Exception
	{
		JSONObject ssh = get("user", "GET_SSH_MODEL", "ACCOUNT_ID=" + ssh1);
		assertTrue(ssh.getBoolean("is_accessable"), ssh.toString());
		assertEquals("CONN_" + ssh1, ssh.getString("ELEMENT_ID"));
		// The ssh launch PARAM carries fixed terminal settings (240 columns, 42 rows).
		assertTrue(ssh.getString("PARAM").contains("cols=240&rows=42&fontSize=13&pasteCap=3"), ssh.toString());
		JSONObject rdp = get("user", "GET_RDP_MODEL", "ACCOUNT_ID=" + rdp2 + "&otherCredAccId=-1");
		assertTrue(rdp.getBoolean("is_accessable"), rdp.toString());
		// Each launch model makes a new audit, and ids grow, so the rdp model asked for second has
		// the larger id.
		assertTrue(auditIdOf(rdp) > auditIdOf(ssh), rdp.toString());
		assertTrue(rdp.has("SERVER_BPP") && rdp.has("SESSION_TIME_OUT"), rdp.toString());
		// A VNC model for an RDP account carries accountId=-2 in its PARAM.
		assertTrue(get("user", "GET_VNC_MODEL", "ACCOUNT_ID=" + rdp2).getString("PARAM").contains("accountId=-2&"));

		assertTrue(post("user", "ADD_CONNECTION_AUDIT", form("TYPE", "SSH", "OPERATION_TYPE", "SESSION_ENDED", "ID", "" + ssh1)).getBoolean("IS_SUCCESS"));
		assertTrue(audits().contains("amp.audit_reason.ssh_session_ended"));
		// SQL sessions audit only their termination; a missing TYPE ends in an empty body
		assertFalse(post("user", "ADD_CONNECTION_AUDIT", form("TYPE", "SQL", "OPERATION_TYPE", "SESSION_STARTED", "ID", "" + ssh1)).getBoolean("IS_SUCCESS"));
		// postText returns the raw body, which is empty when TYPE is missing.
		assertEquals("", postText("user", "ADD_CONNECTION_AUDIT", form("OPERATION_TYPE", "SESSION_STARTED", "ID", "" + ssh1)));
	}

	@Test
	void accessControlledConnectionIsRequestedApprovedCheckedOutAndCheckedIn() throws Exception
	{
		// the second and third resources, so access-control ids and resource ids differ
		JSONObject enabled = post("admin", "enableAccessControl", form("RESOURCEID", "" + res2, "RESOURCEID", "" + res3, "REQ_TIMEOUT", "5", "CHECKOUT_TIMEOUT", "30"));
		assertTrue(enabled.getBoolean("IS_SUCCESS"), enabled.toString());
		// For the user, both enabled accounts show the request style, while ssh1, which was not
		// selected, stays uncontrolled.
		assertEquals("status_request", tile("user", ssh2).getString("CONNECTION_STATUS_STYLE"));
		assertEquals("status_request", tile("user", rdp1).getString("CONNECTION_STATUS_STYLE"));
		assertFalse(tile("user", ssh1).getBoolean("is_access_control_enabled"));
		// The admin's own tile is not marked, although getAccessControldetails reports the account
		// enabled.
		assertFalse(tile("admin", ssh2).getBoolean("is_access_control_enabled"));
		assertTrue(get("admin", "getAccessControldetails", "accountId=" + ssh2).getBoolean("IS_ACCESS_CONTROL_ENABLED"));
		// Of the two ids asked for, only res4, which has no access control, is listed.
		assertEquals("[" + res4 + "]", post("user", "getBulkAccessControlDetails", form("resIds", "" + res2, "resIds", "" + res4)).getJSONArray("CONNECTIONS").toString());

		assertFalse(get("user", "GET_SSH_MODEL", "ACCOUNT_ID=" + ssh2).getBoolean("is_accessable"));
		assertFalse(get("user", "GET_VNC_MODEL", "ACCOUNT_ID=" + rdp1).getBoolean("is_accessable"));
		// Checking out before any request gets only is_accessable false.
		assertEquals("{\"is_accessable\":false}", postText("user", "CHECKOUT_CONNECTION", form("ACCOUNT_ID", "" + ssh2)));
		assertTrue(post("user", "SEND_CONNECTION_REQUEST", form("ACCOUNT_ID", "" + ssh2, "reason", "maintenance")).getBoolean("IS_SUCCESS"));
		assertEquals("status_waiting", tile("user", ssh2).getString("CONNECTION_STATUS_STYLE"));
		// A request that is only waiting still cannot be checked out.
		assertFalse(post("user", "CHECKOUT_CONNECTION", form("ACCOUNT_ID", "" + ssh2)).getBoolean("is_accessable"));

		// the host approves the request
		UpdateQueryImpl approve = new UpdateQueryImpl("Ptrx_RequestRelease");
		approve.setUpdateColumn("STATUS", 2L);
		approve.setCriteria(new Criteria(Column.getColumn("Ptrx_RequestRelease", "USER_ID"), 2L, QueryConstants.EQUAL));
		// Exactly one request row for user 2 must be updated.
		assertEquals(1, PersistenceHandler.persistence.update(approve));
		assertEquals("status_check_out", tile("user", ssh2).getString("CONNECTION_STATUS_STYLE"));
		// After approval the user checks out, the tile offers check-in, launching works and the
		// admin sees the account in use.
		assertTrue(post("user", "CHECKOUT_CONNECTION", form("ACCOUNT_ID", "" + ssh2)).getBoolean("is_accessable"));
		assertTrue(tile("user", ssh2).getJSONObject("access_control_state").getBoolean("check_in"));
		assertTrue(get("user", "GET_SSH_MODEL", "ACCOUNT_ID=" + ssh2).getBoolean("is_accessable"));
		assertTrue(tile("admin", ssh2).getJSONObject("access_control_state").getBoolean("in_use"));

		// Check-in returns the tile to the request style, so each further use needs a new request.
		assertTrue(post("user", "CHECKIN_CONNECTION", form("ACCOUNT_ID", "" + ssh2)).getBoolean("is_accessable"));
		assertEquals("status_request", tile("user", ssh2).getString("CONNECTION_STATUS_STYLE"));
		assertFalse(get("user", "GET_SSH_MODEL", "ACCOUNT_ID=" + ssh2).getBoolean("is_accessable"));
	}

	@Test
	void bulkEditChangesThePortsOfTheSelectedConnectionsShortlyAfter() throws Exception
	{
		// Two RESOURCEID fields select both RDP connections for one new port.
		JSONObject edited = post("admin", "bulkEditConnection", form("RESOURCEID", "" + res3, "RESOURCEID", "" + res4, "connPort", "3390", "sharedConnectionSelect", "none"));
		assertTrue(edited.getBoolean("IS_SUCCESS"), edited.toString());
		// The edit shows up later, so this polls rdp2 every 100 ms for up to 10 s. Then rdp1 is
		// checked once, and ssh1, which was not selected, keeps port 22.
		long until = System.currentTimeMillis() + 10000;
		while (post("admin", "getConnectionDetails", form("ACCOUNT_ID", "" + rdp2)).getLong("RDP_PORT") != 3390 && System.currentTimeMillis() < until)
		{
			Thread.sleep(100);
		}
		assertEquals(3390, post("admin", "getConnectionDetails", form("ACCOUNT_ID", "" + rdp1)).getLong("RDP_PORT"));
		assertEquals(3390, post("admin", "getConnectionDetails", form("ACCOUNT_ID", "" + rdp2)).getLong("RDP_PORT"));
		assertEquals(22, post("admin", "getConnectionDetails", form("ACCOUNT_ID", "" + ssh1)).getLong("SSH_PORT"));
	}

	@Test
	void aBulkEditWithABadPortStillEditsTheOtherConnectionsAndReportsTheFailure() throws Exception
	{
		// An https connection whose address is a full URL.
		long web = TestServer.addConnection("https", "bulkweb", "443", "addConnIPAddress", "https://bulkweb.local/app").getLong("resource ID");
		// Reads rdp1's current port, which may already be 3390 after the other bulk-edit test, so
		// the check holds in any order.
		long port = post("admin", "getConnectionDetails", form("ACCOUNT_ID", "" + rdp1)).getLong("RDP_PORT");
		JSONObject edited = post("admin", "bulkEditConnection", form("RESOURCEID", "" + res3, "RESOURCEID", "" + web, "connPort", "33x9",
				"targetConnIPAddress", "https://bulkweb2.local/app", "sharedConnectionSelect", "none"));
		// "33x9" is not a number: the whole edit reports failure, yet the web connection gets its
		// new address and rdp1 keeps its port.
		assertFalse(edited.getBoolean("IS_SUCCESS"), edited.toString());
		// Here getConnectionDetails is asked by RESOURCE_ID instead of ACCOUNT_ID.
		assertTrue(post("admin", "getConnectionDetails", form("RESOURCE_ID", "" + web)).getString("DNS_NAME").contains("bulkweb2.local"));
		assertEquals(port, post("admin", "getConnectionDetails", form("ACCOUNT_ID", "" + rdp1)).getLong("RDP_PORT"));
	}

	@Test
	void anRdpLaunchCarriesTheDomainOfItsConnection() throws Exception
	{
		long accountId = TestServer.addConnection("rdp", "corp1", "3389", "addConnDomain", "CORP").getLong("account ID");
		// The surrounding & signs make this match a whole domainname parameter, not part of
		// another value.
		assertTrue(get("admin", "GET_RDP_MODEL", "ACCOUNT_ID=" + accountId + "&otherCredAccId=-1").getString("PARAM").contains("&domainname=CORP&"));
	}

	@Test
	void loginTimeChecksPassForAUserWithoutTwoFactor() throws Exception
	{
		JSONObject verified = post("user", "PASSWORD_RESET_AJAX_RESPONSE", form("type", "verifyGAuth"));
		// similar requires exactly these two keys with these values.
		assertTrue(new JSONObject("{\"verifyGAuth\":false,\"IS_SUCCESS\":true}").similar(verified), verified.toString());
		JSONObject authKey = post("user", "PASSWORD_RESET_AJAX_RESPONSE", form("type", "getIfAuthKeyLogin"));
		assertTrue(authKey.getBoolean("IS_SUCCESS") && !authKey.getBoolean("getIfAuthKeyLogin"), authKey.toString());
		assertFalse(post("user", "PASSWORD_RESET_AJAX_RESPONSE", form("type", "getIfPasswordChangeCompulsory")).getBoolean("getIfPasswordChangeCompulsory"));
		// An unhandled type answers "{}", and a request with no type answers an empty body.
		assertEquals("{}", postText("user", "PASSWORD_RESET_AJAX_RESPONSE", form("type", "PasswordRetrived")));
		assertEquals("", postText("user", "PASSWORD_RESET_AJAX_RESPONSE", ""));
	}

	/** The session with the audit id in a GET_SESSION or REFRESH_SESSION answer, or null. */
	static JSONObject session(JSONObject sessions, long auditId)
	{
		// Iterating a JSONArray yields Object, hence the casts; the first session with the audit
		// id is returned.
		for (Object session : sessions.getJSONArray("SESSION_MODEL"))
		{
			if (((JSONObject) session).getLong("AUDIT_ID") == auditId)
			{
				return (JSONObject) session;
			}
		}
		return null;
	}

	static JSONObject sessions(String user, int sessionType, int connectionType) throws Exception
	{
		// In these tests SESSION_TYPE 1 lists live sessions and 0 completed ones; CONNECTION_TYPE
		// 0 lists all, 2 SSH only and 4 SQL.
		return get(user, "GET_SESSION", "SESSION_TYPE=" + sessionType + "&CONNECTION_TYPE=" + connectionType);
	}

	@Test
	void sessionsOpenedAtTheGatewayAreListedByTypeAndJoined() throws Exception
	{
		JSONObject model = get("user", "GET_SSH_MODEL", "ACCOUNT_ID=" + ssh1);
		// Opening at the gateway with the model's PARAM starts the session; the gateway's JSON
		// answer gives its audit id.
		long ssh = new JSONObject(TestServer.gateway("user", "/open?" + model.getString("PARAM")).body()).getLong("AUDIT_ID");
		// a PMPRDPIDENTIFIER opens once; an unknown one is refused
		assertEquals(403, TestServer.gateway("user", "/open?" + model.getString("PARAM")).statusCode());
		assertEquals(403, TestServer.gateway("user", "/open?" + model.getString("PARAM").replaceAll("PMPRDPIDENTIFIER=\\w+", "PMPRDPIDENTIFIER=unknown")).statusCode());
		// launch returns JSON carrying the new session's AUDIT_ID.
		long rdp = TestServer.launch("user", "GET_RDP_MODEL", "ACCOUNT_ID=" + rdp2 + "&otherCredAccId=-1").getLong("AUDIT_ID");

		JSONObject live = sessions("admin", 1, 0);
		for (long auditId : new long[] { ssh, rdp })
		{
			JSONObject session = session(live, auditId);
			assertTrue(session.getBoolean("IS_JOIN_ALLOWED") && session.getBoolean("IS_TERMINATE_ALLOWED"), session.toString());
			assertEquals(0, session.getJSONArray("ACTIONS").getJSONObject(0).getInt("ACTION_TYPE"));
			assertEquals(1, session.getJSONArray("ACTIONS").getJSONObject(1).getInt("ACTION_TYPE"));
		}
		assertEquals("SSH", session(live, ssh).getString("CONNECTION_TYPE"));
		// the user sees its own sessions, the lower-case allowed types matching, and joins none
		assertFalse(session(sessions("user", 1, 0), rdp).getBoolean("IS_JOIN_ALLOWED"));
		// Filtering by connection type 2 keeps the SSH session and drops the RDP one.
		JSONObject sshOnly = sessions("admin", 1, 2);
		assertTrue(session(sshOnly, ssh) != null && session(sshOnly, rdp) == null, sshOnly.toString());

		long vnc = TestServer.launch("user", "GET_VNC_MODEL", "ACCOUNT_ID=" + rdp2).getLong("AUDIT_ID");
		// Given the previous MAX_AUDIT_ID, the refresh lists only newer sessions, here just the
		// VNC one; without it the body is empty.
		JSONObject refreshed = get("admin", "REFRESH_SESSION", "MAX_AUDIT_ID=" + live.getLong("MAX_AUDIT_ID") + "&SESSION_TYPE=1&CONNECTION_TYPE=0");
		assertEquals(vnc, refreshed.getJSONArray("SESSION_MODEL").getJSONObject(0).getLong("AUDIT_ID"));
		assertEquals(1, refreshed.getJSONArray("SESSION_MODEL").length());
		assertEquals("", getText("admin", "REFRESH_SESSION", "SESSION_TYPE=1&CONNECTION_TYPE=0"));

		JSONObject join = get("admin", "GET_JOIN_OR_COLLABORATE_MODEL", "AUDIT_ID=" + rdp);
		assertEquals("win2", join.getString("RESOURCE_NAME"));
		// The join uses the numeric and user ids from the join model, and the gateway answers with
		// the session's event log.
		String events = TestServer.gateway("admin", "/join?NUMERIC_ID=" + join.getLong("NUMERIC_ID") + "&USER_ID=" + join.getLong("USER_ID")).body();
		assertTrue(events.endsWith(" OPENED by user from 127.0.0.1\n"), events);
	}

	@Test
	void terminatingALiveSessionEndsItOnceAndMovesItToTheCompletedList() throws Exception
	{
		long rdp = TestServer.launch("user", "GET_RDP_MODEL", "ACCOUNT_ID=" + rdp2 + "&otherCredAccId=-1").getLong("AUDIT_ID");
		// A terminated session leaves the live list (type 1) and appears in the completed list
		// (type 0) as inactive.
		assertTrue(post("admin", "TERMINATE_CONNECTION", form("AUDIT_ID", "" + rdp)).getBoolean("IS_SUCCESS"));
		assertEquals(null, session(sessions("admin", 1, 0), rdp));
		assertFalse(session(sessions("admin", 0, 0), rdp).getBoolean("IS_ACTIVE"));
		// an ended session is not terminated again; the failure is audited
		assertFalse(post("admin", "TERMINATE_CONNECTION", form("AUDIT_ID", "" + rdp)).getBoolean("IS_SUCCESS"));
		assertTrue(audits().contains("amp.connection.session_terminate_failed"));

		// an SQL session, opened as the host's SQL agent would, ends through the agent
		JSONObject sql = get("user", "GET_SQL_MODEL", "ACCOUNT_ID=" + rdp2);
		// The SQL session is opened with the resource and account ids instead of a launch PARAM.
		long sqlAudit = new JSONObject(TestServer.gateway("user", "/open?RESOURCE_ID=" + sql.getLong("RESOURCE_ID") + "&ACCOUNT_ID=" + rdp2).body()).getLong("AUDIT_ID");
		assertEquals("SQL", session(sessions("admin", 1, 4), sqlAudit).getString("CONNECTION_TYPE"));
		assertTrue(post("admin", "TERMINATE_CONNECTION", form("AUDIT_ID", "" + sqlAudit)).getBoolean("IS_SUCCESS"));
		// Terminating it a second time gives a body of exactly IS_SUCCESS false.
		assertEquals("{\"IS_SUCCESS\":false}", postText("admin", "TERMINATE_CONNECTION", form("AUDIT_ID", "" + sqlAudit)));
	}

	@Test
	void aClosedSessionIsPlayedBackUntilItsOwnerDeletesTheRecording() throws Exception
	{
		JSONObject ssh = TestServer.launch("user", "GET_SSH_MODEL", "ACCOUNT_ID=" + ssh1);
		long auditId = ssh.getLong("AUDIT_ID");
		// Closes the session by the SESSION_ID from the launch answer.
		assertEquals(200, TestServer.gateway("user", "/close?SESSION_ID=" + ssh.getString("SESSION_ID")).statusCode());
		JSONObject completed = session(sessions("admin", 0, 0), auditId);
		assertTrue(completed.getBoolean("IS_PLAYBACK_ALLOWED") && completed.getBoolean("is_recorded_file_exists"), completed.toString());
		JSONObject playback = get("admin", "GET_PLAY_BACK_MODEL", "AUDIT_ID=" + auditId);
		assertEquals("SSH", playback.getString("TYPE"));
		assertEquals("lin1", playback.getString("RESOURCE_NAME"));
		// The playback key is added to this path for each request, from a fresh
		// GET_PLAY_BACK_MODEL.
		String player = "/play?AUDIT_ID=" + auditId + "&PMP_RDP_KEY=";
		String recording = TestServer.gateway("admin", player + playback.getString("PMP_RDP_KEY")).body();
		// The recording holds the OPENED event and ends with the CLOSED one.
		assertTrue(recording.contains(" OPENED by user ") && recording.endsWith(" CLOSED\n"), recording);

		JSONObject deleted = post("admin", "DELETE_RECORDED_SESSION", form("AUDITID", "" + auditId, "ISCHAT", "false", "ISAPPROVE", "true"));
		assertTrue(deleted.getBoolean("IS_SUCCESS"), deleted.toString());
		assertEquals("java.Session_Playback.deleted", deleted.getString("MESSAGE"));
		// A newly fetched key is used, so the 403 comes from the deleted recording and not from a
		// stale key.
		assertEquals(403, TestServer.gateway("admin", player + get("admin", "GET_PLAY_BACK_MODEL", "AUDIT_ID=" + auditId).getString("PMP_RDP_KEY")).statusCode());
		assertFalse(session(sessions("admin", 0, 0), auditId).getBoolean("is_recorded_file_exists"));
		// another user may not delete the recording of a private connection
		long privateAudit = auditIdOf(get("admin", "GET_SSH_MODEL", "ACCOUNT_ID=" + priv));
		JSONObject refused = post("user", "DELETE_RECORDED_SESSION", form("AUDITID", "" + privateAudit, "ISCHAT", "false", "ISAPPROVE", "true"));
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertEquals("java.Session_Playback.Notdeleted", refused.getString("MESSAGE"));
	}

	/** J31: access control is configured by the connection's owner only; an auto-approval hour out of range is reported. */
	@Test
	void onlyTheOwnerEnablesAccessControlAndABadAutoApprovalTimeIsReported() throws Exception
	{
		JSONObject added = add("rdp", "win3", "3389", true);
		String accountId = "accountId=" + added.getLong("account ID");
		// Two windows for day 1: 09:00 to 17:30, and 18:00 to 24:00, whose end hour is outside 0
		// to 23.
		String times = form("RESOURCEID", "" + added.getLong("resource ID"), "REQ_TIMEOUT", "5", "CHECKOUT_TIMEOUT", "30", "AUTOAPPROVE", "on",
				"autoapprove_option", "time", "dayOfWeek_1", "1", "timesOfTheDay_10", "09:00|17:30", "timesOfTheDay_11", "18:00|24:00");
		// The user's answer is ignored; the admin's details show that nothing was enabled.
		post("user", "enableAccessControl", times);
		assertFalse(get("admin", "getAccessControldetails", accountId).getBoolean("IS_ACCESS_CONTROL_ENABLED"));
		JSONObject enabled = post("admin", "enableAccessControl", times);
		// The admin gets an error message, yet access control is enabled, as the details below
		// show.
		assertEquals("jsp.ViewError.An_error_when_processing_the", enabled.getString("MESSAGE"), enabled.toString());
		JSONObject details = get("admin", "getAccessControldetails", accountId);
		assertTrue(details.getBoolean("IS_ACCESS_CONTROL_ENABLED"));
		// the good window is kept, the bad one dropped
		assertTrue(new JSONArray("[{\"FROM_HRS\":9,\"FROM_MINS\":0,\"TO_HRS\":17,\"TO_MINS\":30}]")
				.similar(details.getJSONObject("AUTO_APPROVE_TIME").getJSONArray("1")), details.toString());
		// The audit records the Sunday window that was kept, with its hours and minutes.
		assertTrue(audits().contains("Sunday java.AccessControlAction.between__0__1 09 00 17 30\""));
	}

	/** Issue 15: under access control the owner and a user exempted from it launch RDP without a request. */
	@Test
	void theOwnerAndAnExemptUserLaunchAnAccessControlledRdpConnection() throws Exception
	{
		JSONObject added = add("rdp", "win4", "3389", true);
		String launch = "ACCOUNT_ID=" + added.getLong("account ID") + "&otherCredAccId=-1";
		String control = form("RESOURCEID", "" + added.getLong("resource ID"), "REQ_TIMEOUT", "5", "CHECKOUT_TIMEOUT", "30");
		assertTrue(post("admin", "enableAccessControl", control).getBoolean("IS_SUCCESS"));
		assertTrue(get("admin", "GET_RDP_MODEL", launch).getBoolean("is_accessable"));
		// The user's raw answer is exactly is_accessable false, with no launch parameters.
		assertEquals("{\"is_accessable\":false}", getText("user", "GET_RDP_MODEL", launch));
		// Enabling again with USERS=2 exempts user 2, who can then launch without a request.
		assertTrue(post("admin", "enableAccessControl", control + "&USERS=2").getBoolean("IS_SUCCESS"));
		assertTrue(get("user", "GET_RDP_MODEL", launch).getBoolean("is_accessable"));
	}

	/** Access control on the resource, auto-approving all day on the day of the week (1 Sunday ... 7 Saturday). */
	static void autoApproveAllDay(long resourceId, int day) throws Exception
	{
		// A window from 00:00 to 00:00 stands for the whole day.
		assertTrue(post("admin", "enableAccessControl", form("RESOURCEID", "" + resourceId, "REQ_TIMEOUT", "5", "CHECKOUT_TIMEOUT", "30",
				"AUTOAPPROVE", "on", "autoapprove_option", "time", "dayOfWeek_1", "" + day, "timesOfTheDay_10", "00:00|00:00")).getBoolean("IS_SUCCESS"));
	}

	/**
	 * Issue 15: a request made in an auto-approval window is approved at once, then checked out,
	 * launched and checked in; made outside it, it waits.
	 */
	@Test
	void aRequestInAnAutoApprovalWindowIsApprovedAtOnceAndOutsideItWaits() throws Exception
	{
		JSONObject added = add("rdp", "win5", "3389", true);
		long account = added.getLong("account ID");
		String launch = "ACCOUNT_ID=" + account + "&otherCredAccId=-1";
		String request = form("ACCOUNT_ID", "" + account);
		// Calendar numbers days 1 Sunday to 7 Saturday, the same scheme autoApproveAllDay takes.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// today % 7 + 1 is tomorrow: Saturday 7 gives 1 (Sunday), and Tuesday 3 gives 4. The
		// window excludes today, so the request waits.
		autoApproveAllDay(added.getLong("resource ID"), today % 7 + 1);
		assertTrue(post("user", "SEND_CONNECTION_REQUEST", request).getBoolean("IS_SUCCESS"));
		assertEquals("status_waiting", tile("user", account).getString("CONNECTION_STATUS_STYLE"));
		// Check-in withdraws the waiting request before the second round.
		assertTrue(post("user", "CHECKIN_CONNECTION", request).getBoolean("IS_SUCCESS"));

		// Enabling again with today's day replaces the window, so the next request is approved at
		// once.
		autoApproveAllDay(added.getLong("resource ID"), today);
		assertTrue(post("user", "SEND_CONNECTION_REQUEST", request).getBoolean("IS_SUCCESS"));
		assertEquals("status_check_out", tile("user", account).getString("CONNECTION_STATUS_STYLE"));
		// Approved but not yet checked out, the connection still cannot be launched.
		assertFalse(get("user", "GET_RDP_MODEL", launch).getBoolean("is_accessable"));
		assertTrue(post("user", "CHECKOUT_CONNECTION", request).getBoolean("is_accessable"));
		assertTrue(tile("admin", account).getJSONObject("access_control_state").getBoolean("in_use"));
		assertTrue(get("user", "GET_RDP_MODEL", launch).getBoolean("is_accessable"));
		assertTrue(post("user", "CHECKIN_CONNECTION", request).getBoolean("IS_SUCCESS"));
		assertEquals("status_request", tile("user", account).getString("CONNECTION_STATUS_STYLE"));
	}
}

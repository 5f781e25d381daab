// Stands in for the remote-session gateway that the launch pages send the browser to (HOST and
// GATEWAY_PORT of the launch models): it reaches no remote machine. A session is its
// Ptrx_RecordedSessionInfo row, joined to the audit row of its launch, and its recording: a plain
// text file, one event a line, where PMPUtils.constructFileNameWithDetails names it. Requests
// (GET or POST, signed in as on the main port):
//   /open?<PARAM of an RDP, SSH or VNC launch model>  opens a session, once per PMPRDPIDENTIFIER
//   /open?RESOURCE_ID=..&ACCOUNT_ID=..                opens an SQL session, as the host's SQL agent would
//   /command?SESSION_ID=..&COMMAND=..                 a command typed in a live SSH session
//   /close?SESSION_ID=..                              ends a live session
//   /play?AUDIT_ID=..&PMP_RDP_KEY=..                  the recording (values of the playback model)
//   /join?NUMERIC_ID=..&USER_ID=..                    a live session's events so far (values of the join model)
// What is refused or not found answers 403.
package com.toremote.gateway.client;

import com.adventnet.mfw.Starter;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.SessionTracker;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;

public class SessionGateway extends HttpServlet
{
	private static Logger logger = Logger.getLogger(SessionGateway.class.getName());

	private static Server server;

	/** The SESSIONIDs of the live sessions on hold. */
	private static final Set<String> held = ConcurrentHashMap.newKeySet();

	/**
	 * Serves on the port of the system property amp.gateway.port (default 8443, 0 for a free one)
	 * and makes it the port the launch models name.
	 */
	public static synchronized void start() throws Exception
	{
		server = new Server(Integer.getInteger("amp.gateway.port", 8443));
		ServletContextHandler context = Starter.signedInContext();
		context.addServlet(SessionGateway.class, "/*");
		server.setHandler(context);
		server.start();
		PersistenceHandler.sparkGatewayPort = (long) ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		logger.info("Session gateway on port " + PersistenceHandler.sparkGatewayPort);
	}

	public static synchronized void stop() throws Exception
	{
		if (server != null)
		{
			server.stop();
			server = null;
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Object answer = null;
		try
		{
			String sessionId = request.getParameter("SESSION_ID");
			switch (String.valueOf(request.getPathInfo()))
			{
				case "/open":
					answer = request.getParameter("PMPRDPIDENTIFIER") == null ? openSQL(request) : open(request);
					break;
				case "/command":
					answer = command(sessionId, request.getParameter("COMMAND"));
					break;
				case "/close":
					answer = end("SESSIONID", sessionId, "CLOSED") ? new JSONObject().put("CLOSED", true) : null;
					break;
				case "/play":
					String auditId = request.getParameter("AUDIT_ID");
					answer = SessionTracker.take(request.getParameter("PMP_RDP_KEY"), SessionTracker.PLAYER)
							? recording(PersistenceHandler.queryValue("SELECT TYPE FROM Ptrx_RecordedSessionInfo WHERE AUDITID = ?", Long.valueOf(auditId)), auditId) : null;
					break;
				case "/join":
					Object[] session = liveSession("NUMERICID", Long.valueOf(request.getParameter("NUMERIC_ID")));
					answer = session == null ? null : recording(session[1], session[0]);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Gateway request " + request.getPathInfo() + " failed", e);
		}
		if (answer == null)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		response.setContentType(answer instanceof JSONObject ? "application/json" : "text/plain;charset=UTF-8");
		response.getWriter().write(answer.toString());
	}

	/**
	 * A launch model's PARAM: the session of its audit id, typed by its protocol (RDP names none).
	 */
	private static JSONObject open(HttpServletRequest request) throws Exception
	{
		if (!SessionTracker.take(request.getParameter("PMPRDPIDENTIFIER"), SessionTracker.CONNECT))
		{
			return null;
		}
		String protocol = request.getParameter("protocol");
		return open(Long.valueOf(request.getParameter("auditId")), protocol == null ? "RDP" : protocol.toUpperCase());
	}

	/**
	 * An SQL session on the account of the resource, with an audit of its own for the signed-in user.
	 */
	private static JSONObject openSQL(HttpServletRequest request) throws Exception
	{
		Long accountId = Long.valueOf(request.getParameter("ACCOUNT_ID"));
		Long resourceId = Long.valueOf(request.getParameter("RESOURCE_ID"));
		if (PersistenceHandler.queryValue("SELECT ACCOUNTID FROM Ptrx_Account WHERE ACCOUNTID = ? AND RESOURCEID = ?", accountId, resourceId) == null)
		{
			return null;
		}
		DataObject audit = PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId),
				request.getRemoteUser(), ClientUtil.getRemoteHost(request), AuditConstants.passwordRetrieved);
		return open((Long) audit.getFirstValue("Ptrx_UserAudit", "AUDITID"), "SQL");
	}

	private static synchronized JSONObject open(Long auditId, String type) throws Exception
	{
		List<Object[]> audits = PersistenceHandler.queryRows("SELECT ACCOUNTID, RESOURCEID, LUSER, IPADDRESS FROM Ptrx_UserAudit WHERE AUDITID = ?", auditId);
		if (audits.isEmpty() || PersistenceHandler.queryValue("SELECT AUDITID FROM Ptrx_RecordedSessionInfo WHERE AUDITID = ?", auditId) != null)
		{
			return null;
		}
		Object[] audit = audits.get(0);
		String sessionId = UUID.randomUUID().toString();
		Object numericId = PersistenceHandler.queryValue("SELECT COALESCE(MAX(NUMERICID), 0) + 1 FROM Ptrx_RecordedSessionInfo");
		PersistenceHandler.execute("INSERT INTO Ptrx_RecordedSessionInfo (AUDITID, ISALIVE, ISSPARKSSH, NUMERICID, SESSIONID, TYPE) VALUES (?, TRUE, ?, ?, ?, ?)",
				auditId, "SSH".equals(type), numericId, sessionId, type);
		record(type, auditId, "OPENED by " + audit[2] + " from " + audit[3]);
		JSONObject opened = new JSONObject().put("SESSION_ID", sessionId).put("NUMERIC_ID", numericId).put("AUDIT_ID", auditId).put("TYPE", type);
		if ("SSH".equals(type))
		{
			opened.put("COMMANDS", AMPConnector.ampAccess.getCommandsForHandshakeParam((Long) audit[0], (Long) audit[1], (String) audit[2]));
		}
		return opened;
	}

	/**
	 * Asks the module whether the command may run in the live SSH session (not on hold) and records the answer.
	 */
	private static JSONObject command(String sessionId, String command) throws Exception
	{
		Object[] session = liveSession("SESSIONID", sessionId);
		if (session == null || !"SSH".equals(session[1]) || held.contains(sessionId))
		{
			return null;
		}
		boolean allowed = AMPConnector.ampAccess.isCommandAllowed(command, new SessionInformation((Long) session[3], (Long) session[4], (String) session[5], (String) session[6]));
		record(session[1], session[0], (allowed ? "ALLOWED " : "BLOCKED ") + command);
		return new JSONObject().put("ALLOWED", allowed);
	}

	/**
	 * Ends the live session whose column has the value: the event goes into its recording, the row
	 * is no longer alive and has the recording's length. False when no such session is live.
	 */
	public static synchronized boolean end(String column, Object value, String event) throws IOException
	{
		Object[] session = liveSession(column, value);
		if (session == null)
		{
			return false;
		}
		held.remove(session[2]);
		File recording = record(session[1], session[0], event);
		PersistenceHandler.execute("UPDATE Ptrx_RecordedSessionInfo SET ISALIVE = FALSE, LENGTH = ? WHERE AUDITID = ?", recording.length(), session[0]);
		return true;
	}

	/**
	 * Puts the live session on hold, or releases it; false when that changes nothing.
	 */
	public static boolean hold(String sessionId, boolean hold) throws IOException
	{
		Object[] session = liveSession("SESSIONID", sessionId);
		if (session == null || !(hold ? held.add(sessionId) : held.remove(sessionId)))
		{
			return false;
		}
		record(session[1], session[0], hold ? "PAUSED" : "RESUMED");
		return true;
	}

	/**
	 * AUDITID, TYPE, SESSIONID, ACCOUNTID, RESOURCEID, LUSER and IPADDRESS of the live session whose
	 * column has the value; null when there is none.
	 */
	public static Object[] liveSession(String column, Object value)
	{
		List<Object[]> sessions = PersistenceHandler.queryRows("SELECT s.AUDITID, s.TYPE, s.SESSIONID, a.ACCOUNTID, a.RESOURCEID, a.LUSER, a.IPADDRESS"
				+ " FROM Ptrx_RecordedSessionInfo s INNER JOIN Ptrx_UserAudit a ON a.AUDITID = s.AUDITID WHERE s.ISALIVE = TRUE AND s." + column + " = ?", value);
		return sessions.isEmpty() ? null : sessions.get(0);
	}

	private static File recordingFile(Object type, Object auditId)
	{
		return new File(PMPUtils.constructFileNameWithDetails(type.toString(), auditId.toString(), true, false));
	}

	private static File record(Object type, Object auditId, String event) throws IOException
	{
		File recording = recordingFile(type, auditId);
		recording.getParentFile().mkdirs();
		Files.write(recording.toPath(), (Instant.now() + " " + event + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return recording;
	}

	/** The recording's content; null when there is none. */
	private static String recording(Object type, Object auditId) throws IOException
	{
		File recording = type == null ? null : recordingFile(type, auditId);
		return recording == null || !recording.isFile() ? null : new String(Files.readAllBytes(recording.toPath()), StandardCharsets.UTF_8);
	}
}

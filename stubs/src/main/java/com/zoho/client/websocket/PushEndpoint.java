// Stands in for the host push library's websocket endpoint: keeps the open sessions of each
// channel for PushNotifier and records each session's account and channel in WebSocketManager.
package com.zoho.client.websocket;

import com.adventnet.authentication.Credential;
import com.adventnet.passtrix.PersistenceHandler;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

public class PushEndpoint extends Endpoint
{
	private static Logger logger = Logger.getLogger(PushEndpoint.class.getName());

	private static final Map<String, Set<Session>> SESSIONS = new ConcurrentHashMap<String, Set<Session>>();

	private static final String CHANNEL = "channel";

	@Override
	public void onOpen(Session session, EndpointConfig config)
	{
		Principal principal = session.getUserPrincipal();
		if (!(principal instanceof Credential))
		{
			close(session, new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not signed in"));
			return;
		}
		String channel = ((ServerEndpointConfig) config).getPath().substring(1);
		// The row holds the user id: the module passes user ids as the "user account ids" it
		// notifies.
		if (PersistenceHandler.execute("INSERT INTO WebSocketManager (ACCOUNT_ID, ENDPOINT_NAME) VALUES (?, ?)", ((Credential) principal).getUserId(), channel) == 0)
		{
			close(session, new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Not registered"));
			return;
		}
		session.getUserProperties().put(CHANNEL, channel);
		SESSIONS.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(session);
	}

	@Override
	public void onClose(Session session, CloseReason closeReason)
	{
		String channel = (String) session.getUserProperties().remove(CHANNEL);
		if (channel != null && SESSIONS.get(channel).remove(session))
		{
			PersistenceHandler.execute("DELETE FROM WebSocketManager WHERE ACCOUNT_ID = ? AND ENDPOINT_NAME = ? FETCH FIRST 1 ROWS ONLY", ((Credential) session.getUserPrincipal()).getUserId(), channel);
		}
	}

	@Override
	public void onError(Session session, Throwable thr)
	{
		logger.log(Level.FINE, thr.getMessage(), thr);
	}

	/**
	 * The open sessions of a channel ("NotificationChannel", "ConnectionSocket").
	 */
	static List<Session> getSessions(String channel)
	{
		Set<Session> sessions = SESSIONS.get(channel);
		return sessions == null ? new ArrayList<Session>() : new ArrayList<Session>(sessions);
	}

	private static void close(Session session, CloseReason reason)
	{
		try
		{
			session.close(reason);
		}
		catch (IOException e)
		{
			logger.log(Level.FINE, e.getMessage(), e);
		}
	}
}

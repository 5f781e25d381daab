// Stands in for the host push library's notifier: sends a JSON message to the open websocket
// sessions of a channel, of given users or of given roles.
package com.zoho.client.websocket;

import com.adventnet.authentication.Credential;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

import org.json.JSONObject;

public class PushNotifier
{
	private static Logger logger = Logger.getLogger(PushNotifier.class.getName());

	private final String channel;
	private final List<Long> userAccountIds;
	private final List<String> roles;

	public PushNotifier(String channel, boolean flag)
	{
		this(channel, new ArrayList<Long>(), new ArrayList<String>(), flag);
	}

	public PushNotifier(String channel, List<Long> userAccountIds, List<String> roles, boolean flag)
	{
		this.channel = channel;
		this.userAccountIds = userAccountIds;
		this.roles = roles;
	}

	/**
	 * Sends to the channel's sessions of the users given at construction.
	 */
	public void notifyUser(JSONObject message)
	{
		for (Session session : PushEndpoint.getSessions(channel))
		{
			if (userAccountIds.contains(((Credential) session.getUserPrincipal()).getUserId()))
			{
				send(session, message);
			}
		}
	}

	/**
	 * Sends to the channel's sessions whose user holds any of the roles given at construction.
	 */
	public void notifyRole(JSONObject message)
	{
		for (Session session : PushEndpoint.getSessions(channel))
		{
			Credential credential = (Credential) session.getUserPrincipal();
			String userRole = credential.isAdmin() ? null : PMPUserUtil.getUserRole(credential.getUserId());
			for (String role : roles)
			{
				if (credential.isAdmin() || PMPUserUtil.isFeatureRoleOf(userRole, role))
				{
					send(session, message);
					break;
				}
			}
		}
	}

	/**
	 * Sends to every open session of the channel.
	 */
	public void notifyEndpoint(JSONObject message)
	{
		for (Session session : PushEndpoint.getSessions(channel))
		{
			send(session, message);
		}
	}

	private static void send(Session session, JSONObject message)
	{
		try
		{
			synchronized (session)
			{
				session.getBasicRemote().sendObject(message);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}
}

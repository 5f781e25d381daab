// Stands in for the host's other push-notification client; same as com.zoho.client.websocket.PushNotifier.
package com.zoho.mickeyclient.pushnotification;

import java.util.List;

public class PushNotifier extends com.zoho.client.websocket.PushNotifier
{
	public PushNotifier(String channel, boolean flag)
	{
		super(channel, flag);
	}

	public PushNotifier(String channel, List<Long> userAccountIds, List<String> roles, boolean flag)
	{
		super(channel, userAccountIds, roles, flag);
	}
}

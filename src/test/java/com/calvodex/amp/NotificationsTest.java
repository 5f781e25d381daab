/*
 * Tests push notifications over websockets. Client opens a websocket with Basic authentication and
 * queues each text message as JSON, and await drains that queue until a predicate matches.
 * socketRows polls the WebSocketManager table to see that each open socket is registered and that
 * closing removes it. One test drives a connection request through approval, check-out and
 * check-in, and checks which socket receives which notification type and what each user's
 * notification model counts. The other test checks that removeNotification sends a bare type-10
 * message. A single websocket container is created after the server starts and stopped before it.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.util.component.LifeCycle;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Push notifications (J29): the websocket endpoints, NotificationListener and removeNotification. */
class NotificationsTest
{
	/**
	 * Shared by every Client. It is stopped through Jetty's LifeCycle because the websocket API
	 * itself offers no stop.
	 */
	private static WebSocketContainer container;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		container = ContainerProvider.getWebSocketContainer();
	}

	@AfterAll
	static void stop() throws Exception
	{
		((LifeCycle) container).stop();
		TestServer.stop();
	}

	/** A signed-in websocket client whose text messages land in a queue. */
	static final class Client
	{
		/**
		 * Filled on the websocket's handler thread and read on the test thread; the blocking queue
		 * hands messages between the two.
		 */
		final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();

		final Session session;

		Client(String user, String channel) throws Exception
		{
			// Sends the user name as both the name and the password.
			String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
			// beforeRequest puts the header on the opening handshake, so the server knows the user
			// before the socket opens.
			ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator()
			{
				@Override
				public void beforeRequest(Map<String, List<String>> headers)
				{
					headers.put("Authorization", Collections.singletonList(auth));
				}
			}).build();
			session = container.connectToServer(new Endpoint()
			{
				@Override
				public void onOpen(Session session, EndpointConfig endpointConfig)
				{
					// The handler is added in onOpen, so messages are queued from the first one
					// the socket receives.
					session.addMessageHandler(new MessageHandler.Whole<String>()
					{
						@Override
						public void onMessage(String message)
						{
							messages.add(new JSONObject(message));
						}
					});
				}
			}, config, URI.create("ws://localhost:" + TestServer.port + "/" + channel));
		}

		/** The first message that matches, waiting at most 20 s; the ones before it go to skipped. */
		JSONObject await(Predicate<JSONObject> match, List<JSONObject> skipped) throws Exception
		{
			// Each poll waits only for the time left before this deadline, so the whole wait stays
			// within 20 s however many non-matching messages arrive.
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end)
			{
				JSONObject message = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (message != null && match.test(message))
				{
					return message;
				}
				// Non-matching messages are dropped when skipped is null.
				if (message != null && skipped != null)
				{
					skipped.add(message);
				}
			}
			// Reached on timeout; callers turn null into a failed assertNotNull.
			return null;
		}
	}

	/** The user's WebSocketManager rows, waiting at most 10 s for them to become the expected count. */
	static int socketRows(long userId, int expected) throws Exception
	{
		// Socket rows are written and deleted apart from the open and close calls, so this polls
		// every 50 ms. It returns the last count even if that never reached expected, so
		// assertEquals shows the real value.
		long end = System.currentTimeMillis() + 10000;
		int rows;
		while ((rows = socketRows(userId)) != expected && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		return rows;
	}

	static int socketRows(long userId) throws Exception
	{
		return ((Number) TestServer.value("SELECT COUNT(*) FROM WebSocketManager WHERE ACCOUNT_ID = ?", userId)).intValue();
	}

	static Predicate<JSONObject> state(int type, long accountId, long requestValue)
	{
		// PASSWORD_REQUEST_VALUE defaults to -1, so a message without it never matches a requested
		// value of 0, such as the check-in state.
		return m -> m.optInt("NOTIFICATION_TYPE") == type && m.optLong("ACCOUNT_ID") == accountId && m.optLong("PASSWORD_REQUEST_VALUE", -1) == requestValue;
	}

	@Test
	void requestLifecycleIsPushedToTheRequesterAndOthersAndListedAsPending() throws Exception
	{
		Client user = new Client("user", "ConnectionSocket");
		Client admin = new Client("admin", "ConnectionSocket");
		// One row per open client: account 2 is the user and account 1 is the admin.
		assertEquals(1, socketRows(2, 1));
		assertEquals(1, socketRows(1, 1));

		// a new connection reaches every open socket as a connection change (type 7)
		assertTrue(TestServer.addConnection("ssh", "acserver", "22").getBoolean("IS_SUCCESS"));
		// Waiting on the user's socket shows the change also reaches a user who did not add the
		// connection.
		JSONObject added = user.await(m -> m.optInt("NOTIFICATION_TYPE") == 7 && "acserver".equals(m.optString("CONNECTION_NAME")), null);
		assertNotNull(added, "connection added was not pushed");
		assertEquals("add", added.getString("ACTION"));
		// The account and resource ids are taken from the pushed message and drive the rest of the
		// test.
		long accountId = added.getLong("ACCOUNT_ID");
		long resourceId = added.getLong("RESOURCE_ID");
		// the host turns access control on: the owner (admin) approves requests
		AMPPMPIntegUtil.accessControlMethodForAMP(resourceId, "60", "60", "0", false, false, false, false, false, "0", false, "0", false, new HashMap(), false);

		// The same ACCOUNT_ID form serves the request, check-out and check-in calls.
		String account = TestServer.form("ACCOUNT_ID", String.valueOf(accountId));
		assertTrue(TestServer.post("user", "SEND_CONNECTION_REQUEST", account).getBoolean("IS_SUCCESS"));
		// the approver sees the request as a status change (type 6) and in its pending notifications
		assertNotNull(admin.await(state(6, accountId, 1), null), "approver not told of the request");
		// The admin's model counts one pending request, while the requester's own model counts
		// none.
		JSONObject adminModel = TestServer.get("admin", "GET_NOTIFICATION_MODEL", null);
		assertEquals(1, adminModel.getInt("NOTIFICATION_COUNT"), adminModel.toString());
		assertEquals("acserver", adminModel.getJSONArray("REQUESTS_FOR_APPROVAL").getJSONObject(0).getString("CONNECTION_NAME"));
		assertEquals(0, TestServer.get("user", "GET_NOTIFICATION_MODEL", null).getInt("NOTIFICATION_COUNT"));

		// the host approves: the requester gets the new state of its tile (type 9)
		UpdateQuery approve = new UpdateQueryImpl("Ptrx_RequestRelease");
		approve.setUpdateColumn("STATUS", 2L);
		approve.setCriteria(new Criteria(Column.getColumn("Ptrx_RequestRelease", "USER_ID"), 2L, QueryConstants.EQUAL));
		PersistenceHandler.persistence.update(approve);
		// Collects every message that arrives before the approval, so the loop below can check
		// that none of them is a status broadcast.
		List<JSONObject> before = new ArrayList<JSONObject>();
		assertNotNull(user.await(state(9, accountId, 2), before), "approval not pushed to the requester");
		for (JSONObject message : before)
		{
			// the requester is left out of the status broadcast of its own request
			assertTrue(message.getInt("NOTIFICATION_TYPE") != 6, message.toString());
		}
		JSONObject userModel = TestServer.get("user", "GET_NOTIFICATION_MODEL", null);
		// After approval the count moves to the requester, who sees the account under
		// APPROVED_REQUESTS, and the admin's count drops to 0.
		assertEquals(1, userModel.getInt("NOTIFICATION_COUNT"), userModel.toString());
		assertEquals(accountId, userModel.getJSONArray("APPROVED_REQUESTS").getJSONObject(0).getLong("ACCOUNT_ID"));
		assertEquals(0, TestServer.get("admin", "GET_NOTIFICATION_MODEL", null).getInt("NOTIFICATION_COUNT"));

		// check-out marks it in use; check-in ends the request and frees the tile
		assertTrue(TestServer.post("user", "CHECKOUT_CONNECTION", account).getBoolean("IS_SUCCESS"));
		// The request values seen here run from 1 requested, to 2 approved, to 3 checked out and
		// in use, to 0 after check-in.
		assertTrue(user.await(state(9, accountId, 3), null).getBoolean("IS_PASSWORD_INUSE"));
		assertTrue(TestServer.post("user", "CHECKIN_CONNECTION", account).getBoolean("IS_SUCCESS"));
		assertNotNull(user.await(state(9, accountId, 0), null), "check-in not pushed");

		// closing the client removes its WebSocketManager row
		user.session.close();
		// Closing the user's socket removes only its row; the admin's row is read once, without
		// waiting, and must still be 1.
		assertEquals(0, socketRows(2, 0));
		assertEquals(1, socketRows(1));
		admin.session.close();
		assertEquals(0, socketRows(1, 0));
	}

	@Test
	void removeNotificationTellsThatUser() throws Exception
	{
		Client user = new Client("user", "NotificationChannel");
		assertEquals(1, socketRows(2, 1));
		// Called in-process on the server's access interface for user 2, the same account as the
		// user client.
		AMPConnector.ampAccess.removeNotification(2L);
		JSONObject message = user.await(m -> true, null);
		assertNotNull(message);
		// similar compares the whole object, so the message must hold NOTIFICATION_TYPE 10 and no
		// other key.
		assertTrue(new JSONObject("{\"NOTIFICATION_TYPE\":10}").similar(message), message.toString());
		user.session.close();
		assertEquals(0, socketRows(2, 0));
	}
}

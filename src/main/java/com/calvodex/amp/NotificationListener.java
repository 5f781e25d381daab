/*
 * Polls the request-release table and the connection tables on a single daemon thread, compares
 * each reading with the previous one and pushes new, changed or vanished entries to users through
 * AMPNotificationUtils. initialize takes the first readings before scheduling, so a poll reports
 * only changes since the previous reading rather than every existing row. The executor is static
 * and shared across instances, so a later initialize stops the earlier poller.
 * getNotificationModel reuses the same request query and model builder to list one user's pending
 * requests, apart from the poller.
 */
package com.calvodex.amp;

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
import com.calvodex.amp.utils.AMPNotificationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pushes connection changes to the users' websockets. The host announces no change events here,
 * so the listener reads the connection requests (Ptrx_RequestRelease) and the connections every
 * few seconds on a daemon thread and pushes what differs from the last reading.
 */
public class NotificationListener
{
	private static Logger logger = Logger.getLogger(NotificationListener.class.getName());

	/**
	 * Used both as the initial delay and as the gap between the end of one poll and the start of
	 * the next.
	 */
	private static final long POLL_INTERVAL_SECONDS = 2;

	/**
	 * One listener runs at a time; a new one replaces the previous.
	 */
	private static ScheduledExecutorService poller;

	/**
	 * Previous reading of requests keyed by "passwordId:userId", replaced at the end of each
	 * request pass.
	 */
	private Map<String, JSONObject> lastRequests;

	/**
	 * Previous reading of connections keyed by account id.
	 */
	private Map<Long, JSONObject> lastConnections;

	public void initialize() throws Exception
	{
		// An exception from either read propagates before the synchronized block, so any earlier
		// poller keeps running.
		lastRequests = getRequests();
		lastConnections = getConnections();
		// The class lock guards the static poller, so concurrent initialize calls cannot leave two
		// pollers running.
		synchronized (NotificationListener.class)
		{
			if (poller != null)
			{
				// The old poller stops, while the old instance keeps its own snapshots.
				poller.shutdownNow();
			}
			poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "AMP-NotificationListener");
				// A daemon thread does not keep the JVM alive.
				thread.setDaemon(true);
				return thread;
			});
			// With a fixed delay, polls never overlap, so the snapshot fields are touched by one
			// thread at a time. The method reference binds this instance, so its snapshots are the
			// ones compared.
			poller.scheduleWithFixedDelay(this::poll, POLL_INTERVAL_SECONDS, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
		}
	}

	/**
	 * An exception ends the pass where it occurs; a snapshot that was not yet replaced stays, so
	 * its changes are found and pushed again on the next poll.
	 */
	private void poll()
	{
		try
		{
			Map<String, JSONObject> requests = getRequests();
			for (Map.Entry<String, JSONObject> request : requests.entrySet())
			{
				JSONObject lastRequest = lastRequests.get(request.getKey());
				// Only the state is compared, so a renamed account alone is not pushed. Example:
				// state 1 then 2 is pushed; 2 then 2 is not.
				if (lastRequest == null || lastRequest.getLong("PASSWORD_REQUEST_VALUE") != request.getValue().getLong("PASSWORD_REQUEST_VALUE"))
				{
					pushRequest(request.getValue());
				}
			}
			for (Map.Entry<String, JSONObject> lastRequest : lastRequests.entrySet())
			{
				if (!requests.containsKey(lastRequest.getKey()))
				{
					// The request ended (checked in, or withdrawn): the connection can be requested again.
					JSONObject endedRequest = new JSONObject(lastRequest.getValue().toString());
					// A null status stores state 0 and marks the connection not in use.
					putRequestState(endedRequest, null);
					pushRequest(endedRequest);
				}
			}
			lastRequests = requests;

			Map<Long, JSONObject> connections = getConnections();
			for (Map.Entry<Long, JSONObject> connection : connections.entrySet())
			{
				JSONObject lastConnection = lastConnections.get(connection.getKey());
				// similar compares the whole JSON content, so any field change, such as the URL or
				// connection type, is pushed as an edit.
				if (lastConnection == null || !lastConnection.similar(connection.getValue()))
				{
					pushConnection(connection.getValue(), lastConnection == null ? "add" : "edit");
				}
			}
			for (Map.Entry<Long, JSONObject> lastConnection : lastConnections.entrySet())
			{
				if (!connections.containsKey(lastConnection.getKey()))
				{
					// A removed connection is sent with its last known model.
					pushConnection(lastConnection.getValue(), "delete");
				}
			}
			lastConnections = connections;
		}
		catch (Exception e)
		{
			// Logged at FINE, so a failed poll is quiet at default logging levels.
			logger.log(Level.FINE, "Exception while reading connection changes", e);
		}
	}

	/**
	 * The requester gets the new state of the connection (type 9); the other users get the
	 * connection's status (type 6), so that approvers see new requests and everyone sees it in
	 * use or free again.
	 */
	private static void pushRequest(JSONObject requestModel)
	{
		try
		{
			// The name is added to the passed model itself, which can be an entry of the new
			// snapshot; the poll compares only the state, so this does not cause a false change.
			putRequesterName(requestModel);
			List<Long> requester = new ArrayList<Long>();
			// A model without USER_ID throws here; the exception is caught and logged below.
			requester.add(requestModel.getLong("USER_ID"));
			// Each call gets its own copy, so neither sees what the other adds.
			AMPNotificationUtils.updateConnectionStatusForUser(requester, new JSONObject(requestModel.toString()));
			AMPNotificationUtils.updateConnectionStatusExcludeUser(requester, new JSONObject(requestModel.toString()));
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception while pushing a connection request change", e);
		}
	}

	private static void pushConnection(JSONObject connectionModel, String action)
	{
		try
		{
			// Copying keeps ACTION out of the snapshot entry; otherwise similar would report every
			// connection as changed on the next poll.
			JSONObject model = new JSONObject(connectionModel.toString());
			model.put("ACTION", action);
			AMPNotificationUtils.updateConnectionModel(model);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception while pushing a connection change", e);
		}
	}

	/**
	 * The requester's name is read only for the models that leave the listener; the poll compares
	 * states alone.
	 */
	private static Collection<JSONObject> putRequesterName(Collection<JSONObject> requestModels)
	{
		// Changes each model in place and returns the same collection, so it can feed a JSONArray
		// directly.
		for (JSONObject requestModel : requestModels)
		{
			putRequesterName(requestModel);
		}
		return requestModels;
	}

	private static void putRequesterName(JSONObject requestModel)
	{
		requestModel.put("REQUESTER_NAME", PersistenceHandler.getUserName(requestModel.has("USER_ID") ? requestModel.getLong("USER_ID") : null));
	}

	private static void putRequestState(JSONObject requestModel, Long status)
	{
		// A null status becomes 0, so the getLong comparisons in poll and getRequestModels always
		// find a number.
		requestModel.put("PASSWORD_REQUEST_VALUE", status == null ? 0L : status);
		requestModel.put("ACCESS_CONTROL_STATE", ConnectionUtils.getConnectionTileStatus(status));
		// True only for status 3; equals returns false for a null status instead of throwing.
		requestModel.put("IS_PASSWORD_INUSE", Long.valueOf(3L).equals(status));
	}

	/**
	 * The requests with their account and resource.
	 */
	private static SelectQuery getRequestQuery()
	{
		SelectQuery query = new SelectQueryImpl(new Table("Ptrx_RequestRelease"));
		query.addSelectColumn(new Column("Ptrx_RequestRelease", "*"));
		// getRequestModels reads PASSWDID from the account row.
		query.addSelectColumn(new Column("Ptrx_Account", "PASSWDID"));
		// The inner join drops requests whose password has no account.
		query.addJoin(new Join("Ptrx_RequestRelease", "Ptrx_Account", new String[] { "PASSWDID" }, new String[] { "PASSWDID" }, Join.INNER_JOIN));
		addAccountAndResource(query);
		return query;
	}

	/**
	 * The account columns and, joined, the resource columns that getConnectionModel reads.
	 */
	private static void addAccountAndResource(SelectQuery query)
	{
		// Shared by the request and connection queries; these are the columns getConnectionModel
		// reads.
		query.addSelectColumn(new Column("Ptrx_Account", "ACCOUNTID"));
		query.addSelectColumn(new Column("Ptrx_Account", "RESOURCEID"));
		query.addSelectColumn(new Column("Ptrx_Account", "LOGINNAME"));
		query.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEID"));
		query.addSelectColumn(new Column("Ptrx_Resource", "RESOURCENAME"));
		// The inner join drops accounts without a resource.
		query.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
	}

	private static JSONObject getConnectionModel(Row accountRow, Row resourceRow)
	{
		// Holds the fields common to request and connection models; callers add the rest.
		JSONObject connectionModel = new JSONObject();
		connectionModel.put("ACCOUNT_ID", accountRow.getLong("ACCOUNTID"));
		connectionModel.put("RESOURCE_ID", accountRow.getLong("RESOURCEID"));
		connectionModel.put("CONNECTION_NAME", resourceRow.getString("RESOURCENAME"));
		connectionModel.put("ACCOUNT_NAME", accountRow.getString("LOGINNAME"));
		return connectionModel;
	}

	/**
	 * One model per request row, keyed by password and requester; of several rows of the same
	 * pair, the furthest state is kept.
	 */
	private static Map<String, JSONObject> getRequestModels(SelectQuery query) throws Exception
	{
		Map<String, JSONObject> requests = new HashMap<String, JSONObject>();
		DataObject requestDO = PersistenceHandler.persistence.get(query);
		Iterator<Row> rows = requestDO.getRows("Ptrx_RequestRelease");
		while (rows.hasNext())
		{
			Row requestRow = rows.next();
			// Finds the account row joined to this request within the same DataObject.
			Row accountRow = requestDO.getRow("Ptrx_Account", requestRow);
			Row resourceRow = accountRow == null ? null : requestDO.getRow("Ptrx_Resource", accountRow);
			// Rows missing an account or resource are skipped instead of failing the whole
			// reading.
			if (accountRow == null || resourceRow == null)
			{
				continue;
			}
			Long userId = requestRow.getLong("USER_ID");
			Long status = requestRow.getLong("STATUS");
			// Example: PASSWDID 42 and user 7 give "42:7".
			String key = requestRow.get("PASSWDID") + ":" + userId;
			JSONObject previous = requests.get(key);
			// Keeps the row with the higher status; a null status counts as 0. Example: rows for
			// "42:7" with status 1 then 3 keep 3; with 3 then 1, the later row is skipped; with
			// equal status the first is kept.
			if (previous != null && previous.getLong("PASSWORD_REQUEST_VALUE") >= (status == null ? 0L : status))
			{
				continue;
			}
			JSONObject requestModel = getConnectionModel(accountRow, resourceRow);
			requestModel.put("PASSWORD_ID", accountRow.getLong("PASSWDID"));
			requestModel.put("USER_ID", userId);
			putRequestState(requestModel, status);
			requests.put(key, requestModel);
		}
		return requests;
	}

	private static Map<String, JSONObject> getRequests() throws Exception
	{
		return getRequestModels(getRequestQuery());
	}

	/**
	 * The connections (accounts of resources with a connection type), keyed by account.
	 */
	private static Map<Long, JSONObject> getConnections() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(new Table("Ptrx_Account"));
		addAccountAndResource(query);
		query.addSelectColumn(new Column("Ptrx_Resource", "IPADDRESS"));
		query.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEURL"));
		query.addSelectColumn(new Column("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
		query.addSelectColumn(new Column("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
		// The inner join limits the result to resources with connection details.
		query.addJoin(new Join("Ptrx_Resource", "AMP_CONNECTION_DETAILS", new String[] { "RESOURCEID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Map<Long, JSONObject> connections = new HashMap<Long, JSONObject>();
		DataObject connectionDO = PersistenceHandler.persistence.get(query);
		Iterator<Row> rows = connectionDO.getRows("Ptrx_Account");
		while (rows.hasNext())
		{
			Row accountRow = rows.next();
			Row resourceRow = connectionDO.getRow("Ptrx_Resource", accountRow);
			Row connectionRow = resourceRow == null ? null : connectionDO.getRow("AMP_CONNECTION_DETAILS", resourceRow);
			// A missing resource row also leaves connectionRow null, so resourceRow is non-null
			// below.
			if (connectionRow == null)
			{
				continue;
			}
			JSONObject connectionModel = getConnectionModel(accountRow, resourceRow);
			connectionModel.put("DOMAIN_NAME", resourceRow.getString("IPADDRESS"));
			connectionModel.put("RESOURCE_URL", resourceRow.getString("RESOURCEURL"));
			connectionModel.put("CONNECTION_TYPE", connectionRow.getLong("CONNECTION_TYPE_ID"));
			// A later row for the same account id replaces the earlier model.
			connections.put(accountRow.getLong("ACCOUNTID"), connectionModel);
		}
		return connections;
	}

	/**
	 * The user's pending notifications: the requests waiting for this user's approval (on
	 * resources whose access control the user administers) and the user's own requests that are
	 * approved and can be checked out.
	 */
	public static JSONObject getNotificationModel(Long userId) throws Exception
	{
		SelectQuery approvalQuery = getRequestQuery();
		approvalQuery.addJoin(new Join("Ptrx_Account", "Ptrx_ResourceAccessControl", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		approvalQuery.addJoin(new Join("Ptrx_ResourceAccessControl", "Ptrx_AccessControlAdmins", new String[] { "ACCESSCONTROL_ID" }, new String[] { "ACCESSCONTROL_ID" }, Join.INNER_JOIN));
		// Pending requests (status 1) on resources this user administers, excluding the user's own
		// requests.
		approvalQuery.setCriteria(new Criteria(Column.getColumn("Ptrx_RequestRelease", "STATUS"), 1L, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Ptrx_AccessControlAdmins", "USER_ID"), userId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Ptrx_RequestRelease", "USER_ID"), userId, QueryConstants.NOT_EQUAL)));

		SelectQuery approvedQuery = getRequestQuery();
		// The user's own approved requests (status 2).
		approvedQuery.setCriteria(new Criteria(Column.getColumn("Ptrx_RequestRelease", "STATUS"), 2L, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Ptrx_RequestRelease", "USER_ID"), userId, QueryConstants.EQUAL)));

		JSONArray requestsForApproval = new JSONArray(putRequesterName(getRequestModels(approvalQuery).values()));
		JSONArray approvedRequests = new JSONArray(putRequesterName(getRequestModels(approvedQuery).values()));
		JSONObject notificationModel = new JSONObject();
		notificationModel.put("REQUESTS_FOR_APPROVAL", requestsForApproval);
		notificationModel.put("APPROVED_REQUESTS", approvedRequests);
		// The count is the sum of both lists, each already reduced to one entry per password and
		// requester.
		notificationModel.put("NOTIFICATION_COUNT", requestsForApproval.length() + approvedRequests.length());
		return notificationModel;
	}
}

/*
 * Collects the ACCOUNT_ID of every WebSocketManager row registered under one endpoint name and
 * returns them as a list of Longs. Both public methods run the same private query, which fetches
 * the endpoint's rows into a DataObject. They then walk those rows in the same way. The exclude
 * variant also drops listed accounts, but it does so by filtering the DataObject's rows in memory
 * rather than in the query.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebSocketUtils
{
	private static final String ALL = "*";
	
	/**
	 * Reads the WebSocketManager rows of the given endpoint with all columns; any further
	 * filtering happens afterwards on the returned DataObject.
	 */
	private static DataObject getActiveUserAccountIdDO(String endPointName) throws Exception
	{
		SelectQuery endPointQuery = new SelectQueryImpl(new Table("WebSocketManager"));
		endPointQuery.addSelectColumn(new Column("WebSocketManager",ALL));
		endPointQuery.setCriteria(new Criteria(new Column("WebSocketManager", "ENDPOINT_NAME"), endPointName, QueryConstants.EQUAL));
		return PersistenceHandler.persistence.get(endPointQuery);
	}

	public static List<Long> getActiveUserIds(String endPointName) throws Exception
	{
		// The result is never null: a null DataObject, or one without the WebSocketManager table,
		// yields an empty list. An account with several rows appears once per row.
		List<Long> activeUserAccountIds = new ArrayList<Long>();
		DataObject endPointDO = getActiveUserAccountIdDO(endPointName);
		if(endPointDO != null && endPointDO.containsTable("WebSocketManager"))
		{
			Iterator<Row> it = endPointDO.getRows("WebSocketManager");
			while(it.hasNext())
			{
				Row webSocketManagerRow = it.next();
				// The cast assumes ACCOUNT_ID holds a Long, and a null column value is added to
				// the list as null.
				Long accountId = (Long) webSocketManagerRow.get("ACCOUNT_ID");
				activeUserAccountIds.add(accountId);
			}
		}
		return activeUserAccountIds;
	}
	
	public static List<Long> getActiveUseridsExcludeIds(List<Long> excludeIds, String endPointName) throws Exception
	{
		List<Long> activeUserAccountIds = new ArrayList<Long>();
		DataObject endPointDO = getActiveUserAccountIdDO(endPointName);
		if(endPointDO != null && endPointDO.containsTable("WebSocketManager"))
		{
			// excludeIds must be non-null, since toArray is called on it before any row is read;
			// the NOT_IN criteria below takes the ids as an array.
			Long[] excludeIdArray = excludeIds.toArray(new Long[]{});
			// This criteria filters the rows already held in the DataObject, so no second query is
			// issued.
			Iterator<Row> it = endPointDO.getRows("WebSocketManager", new Criteria(new Column("WebSocketManager", "ACCOUNT_ID"), excludeIdArray, QueryConstants.NOT_IN));
			while(it.hasNext())
			{
				Row webSocketManagerRow = it.next();
				Long accountId = (Long) webSocketManagerRow.get("ACCOUNT_ID");
				activeUserAccountIds.add(accountId);
			}
		}
		return activeUserAccountIds;
	}
}

/*
 * Checks the server's table views over HTTP, where each view answers JSON rows that each carry a
 * cells object and a menu array. The start method builds the shared state that every test reads:
 * three connections, one group and one membership, made in that order. The cells and menus helpers
 * turn rows into sorted "key=value" strings, so a whole result can be compared in one assertEquals
 * whatever order the rows come in. One test adds a remote app, and no other test reads that view.
 */
package com.calvodex.amp;

import static com.calvodex.amp.TestServer.form;
import static com.calvodex.amp.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL-backed table views (J25) with their cells and row menus (J26). */
class TableViewsTest
{
	/**
	 * Account ID of the SSH connection web01, the only connection start puts in the group.
	 */
	static long web;

	/**
	 * Account ID of the RDP connection whose name holds a single quote; searches compare the
	 * ACCOUNTID cell against it to show the quoted name was found.
	 */
	static long quoted;

	/**
	 * Id of the group Prod, taken from the URL that the add call answers with.
	 */
	static long group;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		web = connection("ssh", "web01", "");
		quoted = connection("rdp", "o'brien", "");
		// db01 is the only connection given a SQL type, and the password view later shows that
		// type as its connection type.
		connection("sql", "db01", "MS SQL Server");
		JSONObject added = post("admin", "addConnectionGroup", form("GROUP_NAME", "Prod", "GROUP_DESCRIPTION", "", "PARENT_GROUP_ID", "0"));
		// The greedy pattern strips everything up to the last '=', so a URL ending in
		// "CONNECTION_GROUP_ID=7" leaves "7".
		group = Long.parseLong(added.getString("URL").replaceAll(".*=", ""));
		// With web01 as the single member, db01 and o'brien are the non-members the membership
		// test expects.
		assertTrue(post("admin", "BULK_ASSOCIATE_CONNECTION", form("CONNECTION_GROUP_ID", String.valueOf(group), "CONNECTION_ID", String.valueOf(web))).getBoolean("IS_SUCCESS"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestServer.stop();
	}

	/**
	 * Adds a connection as admin on port 1433 at host.local for every type, with the SQL form
	 * fields always sent. The setup fails unless IS_SUCCESS holds, and the new account ID is
	 * returned.
	 */
	static long connection(String type, String name, String sqlType) throws Exception
	{
		JSONObject added = TestServer.addConnection(type, name, "1433", "addConnIPAddress", "host.local", "addSqlType", sqlType,
				"addConnDb", "master", "mssql_auth", "mssql_auth", "connection_mode", "direct", "mssql_instanceName", "", "oracle_sid", "", "RSN", "");
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("account ID");
	}

	/** The rows of /&lt;view&gt;.ec?query, the query given as name/value pairs. */
	static JSONArray rows(String user, String view, String... query) throws Exception
	{
		HttpResponse<String> response = TestServer.send(TestServer.request(user, "/" + view + ".ec?" + form(query)).GET().build());
		// The message names the view and the query, and a non-200 answer stops before the body is
		// parsed.
		assertEquals(200, response.statusCode(), view + " " + String.join(",", query));
		return new JSONObject(response.body()).getJSONArray("rows");
	}

	/** One column of the rows, keyed by the first column named: "key=value" entries. */
	static String cells(JSONArray rows, String key, String column)
	{
		// A TreeMap sorts by key, so rows web01/member and db01/non-member give "{db01=...,
		// web01=...}" in either order; a key seen twice keeps only its last value.
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject cells = rows.getJSONObject(i).getJSONObject("cells");
			values.put(String.valueOf(cells.get(key)), cells.get(column));
		}
		return values.toString();
	}

	/**
	 * Each row's menu as one string of name:displayString items joined with no separator, keyed by
	 * CONNECTION_NAME and sorted; an item without displayString leaves an empty text after its
	 * colon.
	 */
	static String menus(JSONArray rows)
	{
		TreeMap<String, String> values = new TreeMap<String, String>();
		for (int i = 0; i < rows.length(); i++)
		{
			JSONArray menu = rows.getJSONObject(i).getJSONArray("menu");
			StringBuilder names = new StringBuilder();
			for (int m = 0; m < menu.length(); m++)
			{
				names.append(menu.getJSONObject(m).getString("name")).append(':').append(menu.getJSONObject(m).getJSONObject("options").optString("displayString"));
			}
			// getString needs a string CONNECTION_NAME cell in every row, so this helper suits
			// only views that carry that column.
			values.put(rows.getJSONObject(i).getJSONObject("cells").getString("CONNECTION_NAME"), names.toString());
		}
		return values.toString();
	}

	/**
	 * Reads the group's membership through three SELFILTER values, then applies the search
	 * parameters to the same view.
	 */
	@Test
	void groupAssociationTableSplitsMembersFromTheOthers() throws Exception
	{
		String id = String.valueOf(group);
		JSONArray members = rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SELFILTER", "MEMBER");
		assertEquals("{web01=amp.connection_group.status_member}", cells(members, "CONNECTION_NAME", "STATUS"));
		assertEquals("{web01=DissociateMenuItem:amp.connection_group.remove_from_group}", menus(members));
		JSONArray others = rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SELFILTER", "NONMEMBER");
		assertEquals("{db01=amp.connection_group.status_non_member, o'brien=amp.connection_group.status_non_member}", cells(others, "CONNECTION_NAME", "STATUS"));
		assertEquals("{db01=AssociateMenuItem:amp.connection_group.add_to_group, o'brien=AssociateMenuItem:amp.connection_group.add_to_group}", menus(others));
		// ALLCONNECTIONS lists all three connections, whatever their membership.
		assertEquals(3, rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SELFILTER", "ALLCONNECTIONS").length());

		// a group id that is not a number matches no membership
		assertEquals(0, rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id + ";drop", "SELFILTER", "MEMBER").length());
		// the ordinary user sees none of the admin's private connections
		assertEquals(0, rows("user", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id).length());

		// the name search takes a quote once; a column it does not know leaves the rows unfiltered
		assertEquals("{o'brien=" + quoted + "}", cells(rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SEARCH_COLUMN", "CONNECTION_NAME", "SEARCH_VALUE", "o'b"), "CONNECTION_NAME", "ACCOUNTID"));
		// In the next search "b" pairs with the first CONNECTION_NAME and "0" with the second, so
		// db01 and web01 match and o'brien, which has no 0, does not.
		assertEquals(3, rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SEARCH_COLUMN", "ACCOUNT_NAME", "SEARCH_VALUE", "zz").length());
		// two name searches must both hold; a column without a value is left out
		assertEquals("{db01=amp.connection_group.status_non_member, web01=amp.connection_group.status_member}",
				cells(rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SEARCH_COLUMN", "CONNECTION_NAME,CONNECTION_NAME", "SEARCH_VALUE", "b,0"), "CONNECTION_NAME", "STATUS"));
		// The single value "o'b" pairs with CONNECTION_NAME, so this gives the same result as the
		// quoted search alone.
		assertEquals("{o'brien=" + quoted + "}", cells(rows("admin", "GroupAssociationTableView", "CONNECTION_GROUP_ID", id, "SEARCH_COLUMN", "CONNECTION_NAME,ACCOUNT_NAME", "SEARCH_VALUE", "o'b"), "CONNECTION_NAME", "ACCOUNTID"));
	}

	/**
	 * The password view keyed by PTRX_RNAME shows SSH and RDP for the remote types and the SQL
	 * type from setup for db01.
	 */
	@Test
	void groupPasswordsListTheConnectionTypesAndSearchByWordsAndType() throws Exception
	{
		assertEquals("{db01=MS SQL Server, o'brien=RDP, web01=SSH}", cells(rows("admin", "GroupPasswordsAMP"), "PTRX_RNAME", "CONNECTION_TYPE"));
		// "o'b rien" is not a substring of the name, yet it finds o'brien, so the value is
		// searched word by word.
		assertEquals("{o'brien=RDP}", cells(rows("admin", "GroupPasswordsAMP", "SEARCH_COLUMN", "PTRX_RNAME", "SEARCH_VALUE", "o'b rien"), "PTRX_RNAME", "CONNECTION_TYPE"));
		assertEquals("{web01=SSH}", cells(rows("admin", "GroupPasswordsAMP", "SEARCH_COLUMN", "CONNECTION_TYPE", "SEARCH_VALUE", "SSH"), "PTRX_RNAME", "CONNECTION_TYPE"));
		// a database type is searched in the OS type's name
		assertEquals("{db01=MS SQL Server}", cells(rows("admin", "GroupPasswordsAMP", "SEARCH_COLUMN", "CONNECTION_TYPE", "SEARCH_VALUE", "sql"), "PTRX_RNAME", "CONNECTION_TYPE"));
		// Admin added all three connections, and the owned filter lists each of them.
		assertEquals(3, rows("admin", "GroupPasswordsAMP", "SELFILTER", "OWNEDCONNECTIONS").length());
		// a resource id leaves the filter's quoted column as it is; a column without a value is left out
		assertEquals(3, rows("admin", "GroupPasswordsAMP", "SELFILTER", "OWNEDCONNECTIONS", "RESOURCEID", String.valueOf(quoted)).length());
		assertEquals("{o'brien=RDP}", cells(rows("admin", "GroupPasswordsAMP", "SEARCH_COLUMN", "PTRX_RNAME,PTRX_DNSN", "SEARCH_VALUE", "o'b"), "PTRX_RNAME", "CONNECTION_TYPE"));
		// The connections admin added are not listed for the ordinary user.
		assertEquals(0, rows("user", "GroupPasswordsAMP").length());
	}

	/**
	 * The group view has one row, Prod, and its first menu item opens the association view for
	 * that group id, with a dialog text that names the group.
	 */
	@Test
	void groupAndRemoteAppViewsCarryTheirRowMenus() throws Exception
	{
		JSONArray groups = rows("admin", "ConnectionGroupView");
		assertEquals(1, groups.length());
		JSONArray menu = groups.getJSONObject(0).getJSONArray("menu");
		assertEquals("GroupAssociationMenuItem", menu.getJSONObject(0).getString("name"));
		assertEquals("GroupAssociationTableView.ec?CONNECTION_GROUP_ID=" + group, menu.getJSONObject(0).getJSONObject("options").getString("url"));
		assertTrue(menu.getJSONObject(0).getJSONObject("options").getString("dialogConfig").contains("associate_connection_to_group Prod"));
		assertEquals("menuAction", menu.getJSONObject(1).getJSONObject("options").getString("action"));
		assertEquals(0, rows("user", "ConnectionGroupView").length());

		// Adds the single remote app so that remoteAppTableView has a first row whose menu can be
		// read.
		assertTrue(post("admin", "addRemoteApp", form("referenceName", "Calc", "applicationName", "calc.exe", "appParameters", "")).getBoolean("IS_SUCCESS"));
		JSONArray apps = rows("admin", "remoteAppTableView");
		JSONObject edit = apps.getJSONObject(0).getJSONArray("menu").getJSONObject(0);
		assertEquals("EditRemoteAppMenuItem", edit.getString("name"));
		assertEquals("Tip('java.GeneralTransformer.Edit_RemoteApp',this);", edit.getJSONObject("options").getString("onMouseOverMethod"));
	}

	@Test
	void auditViewsListAndSearchTheConnectionAudit() throws Exception
	{
		JSONArray audit = rows("admin", "MSPConnectionAudit");
		// The calls made so far must have left at least five audit rows, and the message prints
		// them if they have not.
		assertTrue(audit.length() >= 5, audit.toString());
		String newest = audit.getJSONObject(0).getJSONObject("cells").getString("LASTACCESSEDTIME");
		String oldest = audit.getJSONObject(audit.length() - 1).getJSONObject("cells").getString("LASTACCESSEDTIME");
		// Rows come newest first, so the first row's LASTACCESSEDTIME text sorts at or after the
		// last row's.
		assertTrue(newest.compareTo(oldest) >= 0, newest + " " + oldest);

		// "group_created" is part of the key amp.audit.connection_group_created, and only the
		// creation of Prod matches it.
		JSONArray created = rows("admin", "MSPConnectionAudit", "SEARCH_COLUMN", "OPERATIONTYPE", "SEARCH_VALUE", "group_created");
		assertEquals("{Prod=amp.audit.connection_group_created}", cells(created, "CONNECTIONNAME", "OPERATIONTYPE"));
		// The quoted value finds the one audit row for adding o'brien.
		JSONArray quote = rows("admin", "MSPConnectionAudit", "SEARCH_COLUMN", "CONNECTIONNAME", "SEARCH_VALUE", "o'b");
		assertEquals("{o'brien=java.AuditConstants.amp_Connection_Added}", cells(quote, "CONNECTIONNAME", "OPERATIONTYPE"));
		// a column without a value is left out
		assertEquals(cells(quote, "CONNECTIONNAME", "OPERATIONTYPE"), cells(rows("admin", "MSPConnectionAudit", "SEARCH_COLUMN", "CONNECTIONNAME,OPERATIONTYPE", "SEARCH_VALUE", "o'b"), "CONNECTIONNAME", "OPERATIONTYPE"));
		// a column name that is no identifier drops the search
		assertEquals(audit.length(), rows("admin", "MSPConnectionAudit", "SEARCH_COLUMN", "1=1)--", "SEARCH_VALUE", "x").length());

		// No sessions have been recorded or opened, so both session views are empty, the active
		// one even when asked for the secondary server.
		assertEquals(0, rows("admin", "ACRecordedSession").length());
		assertEquals(0, rows("admin", "ACActiveRemoteSession", "server", "secondary").length());
		assertTrue(rows("admin", "MSPUserAudit").length() > 0);
	}
}

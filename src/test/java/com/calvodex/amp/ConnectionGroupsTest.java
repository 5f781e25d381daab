/*
 * Exercises connection-group endpoints for two logins, "admin" and "user", through TestServer. The
 * tests cover nesting, moving and deleting groups, the name and ownership rules, adding
 * connections to and removing them from groups, bulk access-control edits and favourites. Helpers
 * parse ids out of responses and render the tree and breadcrumb answers as compact strings, so a
 * single assertEquals checks a whole shape. The server is shared by the class, so the tree helper
 * keeps only the group names this class's nesting test creates.
 */
package com.calvodex.amp;

import static com.calvodex.amp.TestServer.form;
import static com.calvodex.amp.TestServer.get;
import static com.calvodex.amp.TestServer.getText;
import static com.calvodex.amp.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connection groups (J3), their members (J4), browsing connections (J5) and favourites (J6). */
class ConnectionGroupsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestServer.stop();
	}

	/**
	 * The id is parsed from the returned URL: indexOf finds "CONNECTION_GROUP_ID=", whose length
	 * is 20, so "...CONNECTION_GROUP_ID=42" yields 42. Anything after the digits would make
	 * parseLong fail. A parent of 0 puts the group at the top level.
	 */
	static long group(String user, String name, long parent) throws Exception
	{
		JSONObject added = post(user, "addConnectionGroup", form("GROUP_NAME", name, "GROUP_DESCRIPTION", name + " hosts", "PARENT_GROUP_ID", String.valueOf(parent)));
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		String url = added.getString("URL");
		return Long.parseLong(url.substring(url.indexOf("CONNECTION_GROUP_ID=") + 20));
	}

	/**
	 * This returns the account ID, not the resource ID, and the tests pass that value as
	 * CONNECTION_ID.
	 */
	static long connection(String type, String name) throws Exception
	{
		JSONObject added = TestServer.addConnection(type, name, "22");
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("account ID");
	}

	static JSONObject move(long group, long oldParent, long newParent) throws Exception
	{
		return get("admin", "moveConnectionGroup", "GROUP_ID=" + group + "&OLD_PARENT_ID=" + oldParent + "&CURRENT_PARENT_ID=" + newParent);
	}

	/** The tree as "name<parent" entries in the order given, of the groups this test made. */
	static String tree(JSONArray model)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.length(); i++)
		{
			JSONObject node = model.getJSONObject(i);
			// Padding with spaces makes this an exact word match: " Web " is found, while a name
			// such as "Webs" is not. A top-level node has parent "#"; others have "group_<id>".
			if (" Prod Web Inner Extra ".contains(" " + node.getString("text") + " "))
			{
				sb.append(node.getString("text")).append('<').append(node.getString("parent")).append(' ');
			}
		}
		return sb.toString().trim();
	}

	static String crumbs(long group) throws Exception
	{
		String body = getText("admin", "getBreadCrumbs", "GROUP_ID=" + group);
		// The body must be a JSON array. The assert prints the raw body before parsing is
		// attempted.
		assertTrue(body.endsWith("]"), body);
		JSONArray path = new JSONArray(body);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.length(); i++)
		{
			// Names are joined with "/" from the top down, for example "Prod/Web/Inner".
			sb.append(sb.length() > 0 ? "/" : "").append(path.getJSONObject(i).getString("GROUP_NAME"));
		}
		return sb.toString();
	}

	@Test
	void groupsNestMoveAndDeleteKeepingTheirLevels() throws Exception
	{
		long prod = group("admin", "Prod", 0);
		long web = group("admin", "Web", prod);
		long inner = group("admin", "Inner", web);
		long extra = group("admin", "Extra", prod);
		assertEquals("Prod/Web/Inner", crumbs(inner));
		// Entries appear in the order the model gives them, which here is by name: Extra, Inner,
		// Prod, Web.
		assertEquals("Extra<group_" + prod + " Inner<group_" + web + " Prod<# Web<group_" + prod,
				tree(new JSONArray(getText("admin", "getGroupTreeModel", null))));

		// Moving Web to the top level carries Inner with it, so the crumbs become "Web/Inner".
		JSONObject moved = move(web, prod, 0);
		assertTrue(moved.getBoolean("IS_SUCCESS"));
		assertEquals(web, moved.getLong("GROUP_ID"));
		assertEquals("Web/Inner", crumbs(inner));
		// Inner went from level 3 to 2 with its parent, so Extra (level 2) may now go under it;
		// Prod (level 1) may not (a group never moves below a deeper level).
		assertTrue(move(extra, prod, inner).getBoolean("IS_SUCCESS"));
		assertFalse(move(prod, 0, inner).getBoolean("IS_SUCCESS"));
		// nor under itself
		assertFalse(move(prod, 0, prod).getBoolean("IS_SUCCESS"));
		// Moving Prod from top level to top level is accepted.
		assertTrue(move(prod, 0, 0).getBoolean("IS_SUCCESS"));
		assertEquals("Web/Inner/Extra", crumbs(extra));

		// Deleting Web moves its child Inner up to Web's parent, the top level, and Extra stays
		// under Inner. The answer includes the new tree.
		JSONObject deleted = post("admin", "deleteAndMoveConnectionGroup", form("GROUP_ID", String.valueOf(web)));
		assertTrue(deleted.getBoolean("IS_SUCCESS"), deleted.toString());
		assertEquals("Extra<group_" + inner + " Inner<# Prod<#", tree(deleted.getJSONArray("TREE_MODEL")));
		// Inner is now at level 1 again: a level-1 group may go under it and back.
		assertTrue(move(prod, 0, inner).getBoolean("IS_SUCCESS"));
		assertTrue(move(prod, inner, 0).getBoolean("IS_SUCCESS"));

		// The request also names id 9999, which exists in no tree, and the deletion still reports
		// success. Only Prod remains of this test's groups.
		assertTrue(post("admin", "deleteConnectionGroup", form("GROUP_ID", String.valueOf(inner), "GROUP_ID", "9999")).getBoolean("IS_SUCCESS"));
		assertEquals("Prod<#", tree(new JSONArray(getText("admin", "getGroupTreeModel", null))));
		// Group 0 has no path, so the crumbs are an empty array.
		assertEquals("[]", getText("admin", "getBreadCrumbs", "GROUP_ID=0"));
	}

	@Test
	void groupNamesAreUniquePerOwnerAndOnlyOwnGroupsAreUsable() throws Exception
	{
		long ops = group("admin", "Ops", 0);
		long db = group("admin", "Db", 0);
		// A name of one space is refused as empty.
		JSONObject blank = post("admin", "addConnectionGroup", form("GROUP_NAME", " ", "PARENT_GROUP_ID", "0"));
		assertEquals("amp.connection_group.name_cannot_be_empty", blank.getString("MESSAGE"));
		assertEquals("amp.connection_group.name_already_exist", get("admin", "validateConnectionGroupName", "IS_EDIT=false&GROUP_NAME=Ops").getString("MESSAGE"));
		// Validating for edit with Ops's own id accepts its own name.
		assertTrue(get("admin", "validateConnectionGroupName", "IS_EDIT=true&GROUP_NAME=Ops&GROUP_ID=" + ops).getBoolean("IS_SUCCESS"));

		JSONObject clash = post("admin", "editConnectionGroup", form("GROUP_ID", String.valueOf(db), "GROUP_NAME", "Ops", "GROUP_DESCRIPTION", ""));
		assertEquals("amp.connection_group.group_name_invalid", clash.getString("MESSAGE"));
		// a POST answer keeps a name beyond Latin-1
		JSONObject renamed = post("admin", "editConnectionGroup", form("GROUP_ID", String.valueOf(db), "GROUP_NAME", "\u0141\u00f3d\u017a \u65e5\u672c", "GROUP_DESCRIPTION", ""));
		// The success message is the key followed by the new name, with Polish and Japanese
		// letters kept intact.
		assertEquals("amp.connection_group.group_edit_success \u0141\u00f3d\u017a \u65e5\u672c", renamed.getString("MESSAGE"));
		assertTrue(post("admin", "editConnectionGroup", form("GROUP_ID", String.valueOf(db), "GROUP_NAME", "Databases", "GROUP_DESCRIPTION", "")).getBoolean("IS_SUCCESS"));
		assertTrue(getText("admin", "getGroupTreeModel", null).contains("\"Databases\""));

		// The ordinary user may reuse the name but not nest under, read, rename or delete the admin's groups.
		assertTrue(get("user", "validateConnectionGroupName", "IS_EDIT=false&GROUP_NAME=Ops").getBoolean("IS_SUCCESS"));
		// The user cannot use the admin's group as a parent.
		JSONObject foreignParent = post("user", "addConnectionGroup", form("GROUP_NAME", "Mine", "PARENT_GROUP_ID", String.valueOf(ops)));
		assertEquals("amp.connection_group.invalid_parent_group_id_or_not_accessable", foreignParent.getString("MESSAGE"));
		// The same name "Ops" is accepted for the user, so names are unique per owner.
		long mine = group("user", "Ops", 0);
		JSONArray userTree = new JSONArray(getText("user", "getGroupTreeModel", null));
		// The user's tree holds only his own group, with id "group_<id>".
		assertEquals(1, userTree.length());
		assertEquals("group_" + mine, userTree.getJSONObject(0).getString("id"));
		// he moves his own group under his own group, but not the admin's
		long sub = group("user", "Sub", 0);
		assertTrue(get("user", "moveConnectionGroup", "GROUP_ID=" + sub + "&OLD_PARENT_ID=0&CURRENT_PARENT_ID=" + mine).getBoolean("IS_SUCCESS"));
		// Moving the admin's group answers with an empty body, and the crumbs that follow show it
		// did not move.
		assertEquals("", getText("user", "moveConnectionGroup", "GROUP_ID=" + ops + "&OLD_PARENT_ID=0&CURRENT_PARENT_ID=" + mine));
		assertEquals("Ops", crumbs(ops));
		assertEquals("", getText("user", "getConnectionsForGroup", "GROUP_ID=" + ops));
		assertFalse(post("user", "editConnectionGroup", form("GROUP_ID", String.valueOf(ops), "GROUP_NAME", "X")).getBoolean("IS_SUCCESS"));
		// This request answers IS_SUCCESS true, yet the admin's tree still lists Ops on the next
		// line.
		assertTrue(post("user", "deleteConnectionGroup", form("GROUP_ID", String.valueOf(ops))).getBoolean("IS_SUCCESS"));
		assertTrue(getText("admin", "getGroupTreeModel", null).contains("\"Ops\""));
	}

	@Test
	void connectionsJoinAndLeaveGroupsAndAreListedWithTheSubgroups() throws Exception
	{
		long ssh = connection("ssh", "web01");
		long rdp = connection("rdp", "win01");
		long vnc = connection("vnc", "vnc01");
		long site = group("admin", "Site", 0);
		long rack = group("admin", "Rack", site);

		// Both connections go into Rack by account ID, and the reply points to the audit.
		JSONObject bulk = post("admin", "BULK_ASSOCIATE_CONNECTION", form("CONNECTION_GROUP_ID", String.valueOf(rack), "CONNECTION_ID", String.valueOf(ssh), "CONNECTION_ID", String.valueOf(rdp)));
		assertTrue(bulk.getBoolean("IS_SUCCESS"));
		assertEquals("amp.connection_group.connection_association_success_check_audit", bulk.getString("MESSAGE"));
		// ssh is a member already and is skipped, vnc joins
		assertTrue(post("admin", "BULK_ASSOCIATE_CONNECTION", form("CONNECTION_GROUP_ID", String.valueOf(rack), "CONNECTION_ID", String.valueOf(ssh), "CONNECTION_ID", String.valueOf(vnc))).getBoolean("IS_SUCCESS"));
		// Listing Site includes the connections of its subgroup Rack, so all 3 appear.
		JSONObject model = get("admin", "getConnectionsForGroup", "GROUP_ID=" + site).getJSONObject("MODEL");
		assertEquals(3, model.getJSONArray("ALL_CONNECTIONS").length());
		// ACCOUNTID_VS_INDEX_MODEL maps an account id to a string index; vnc, the last to join, is
		// at "0".
		assertEquals("0", model.getJSONObject("ACCOUNTID_VS_INDEX_MODEL").getString(String.valueOf(vnc)));
		JSONObject tile = model.getJSONObject("CONNECTION_MAP").getJSONObject(String.valueOf(ssh));
		assertEquals("web01", tile.getString("CONNECTION_NAME"));
		assertEquals("SSH", tile.getString("PROTOCOL"));
		assertEquals("ssh-icon.svg", tile.getString("ICON"));
		assertEquals(-1, tile.getInt("PASSWORD_REQUEST_VALUE"));
		assertFalse(tile.getBoolean("is_access_control_enabled"));
		// Group 0 lists connections outside any group as well, rdp among them.
		assertTrue(get("admin", "getConnectionsForGroup", "GROUP_ID=0").getJSONObject("MODEL").getJSONObject("CONNECTION_MAP").has(String.valueOf(rdp)));

		// the single dissociation takes the account id in RESOURCE_ID
		assertTrue(post("admin", "DissociateConnectionFromGroup", form("CONNECTION_GROUP_ID", String.valueOf(rack), "RESOURCE_ID", String.valueOf(vnc))).getBoolean("IS_SUCCESS"));
		assertTrue(post("admin", "BULK_DISSOCIATE_CONNECTION", form("CONNECTION_GROUP_ID", String.valueOf(rack), "CONNECTION_ID", String.valueOf(rdp))).getBoolean("IS_SUCCESS"));
		// Only ssh is left in Rack once vnc and rdp are removed.
		assertEquals("[\"" + ssh + "\"]", get("admin", "getConnectionsForGroup", "GROUP_ID=" + rack).getJSONObject("MODEL").getJSONObject("CONNECTION_MAP").names().toString());
		assertTrue(post("admin", "AssociateConnectionToGroup", form("CONNECTION_GROUP_ID", String.valueOf(site), "RESOURCE_ID", String.valueOf(vnc), "ACCOUNT_ID", String.valueOf(vnc))).getBoolean("IS_SUCCESS"));
		// Site now holds vnc directly and ssh through Rack, 2 in all.
		assertEquals(2, get("admin", "getConnectionsForGroup", "GROUP_ID=" + site).getJSONObject("MODEL").getJSONArray("ALL_CONNECTIONS").length());

		// the tile of one account, the connection types and the ids the user may act on
		assertEquals("RDP", get("admin", "GET_CONNECTION_FOR_ACCOUNT", "ACCOUNT_ID=" + rdp).getString("PROTOCOL"));
		assertEquals(5, get("admin", "getAMPConnectionTypes", null).getJSONArray("amp_connection_type_details").length());
		JSONArray applicable = post("admin", "getallApplicableConnections", form("resIds", "1", "resIds", "2")).getJSONArray("CONNECTIONS");
		// The answer here repeats the ids that were sent, [1,2].
		assertEquals("[1,2]", applicable.toString());
	}

	@Test
	void bulkEditTurnsAccessControlOnByConnectionsAndOffByGroup() throws Exception
	{
		// a name too long for its column is refused but uses up a resource id: account ids differ from resource ids from here on
		assertFalse(TestServer.addConnection("ssh", "x".repeat(300), "22").getBoolean("IS_SUCCESS"));
		long[] accounts = new long[3];
		String[] resources = new String[3];
		for (int i = 0; i < 3; i++)
		{
			// isPrivateConn "on" shares each connection, so the user's tiles that accessControlOf
			// reads include them.
			JSONObject added = TestServer.addConnection("ssh", "ac0" + i, "22", "isPrivateConn", "on");
			accounts[i] = added.getLong("account ID");
			resources[i] = String.valueOf(added.getLong("resource ID"));
		}
		// One form carries all three RESOURCEID values, and access control is turned on for each
		// of them.
		assertTrue(post("admin", "bulkEditConnection", form("RESOURCEID", resources[0], "RESOURCEID", resources[1], "RESOURCEID", resources[2], "accessControlSelect", "enable")).getBoolean("IS_SUCCESS"));
		assertEquals("[true, true, true]", accessControlOf("[true, true, true]", accounts));

		long lab = group("admin", "Lab", 0);
		assertTrue(post("admin", "BULK_ASSOCIATE_CONNECTION", form("CONNECTION_GROUP_ID", String.valueOf(lab), "CONNECTION_ID", String.valueOf(accounts[0]), "CONNECTION_ID", String.valueOf(accounts[1]))).getBoolean("IS_SUCCESS"));
		// The group form reaches only Lab's members, accounts[0] and accounts[1]. accounts[2]
		// keeps access control on.
		assertTrue(post("admin", "bulkEditConnection", form("GROUPID", String.valueOf(lab), "accessControlSelect", "disable")).getBoolean("IS_SUCCESS"));
		assertEquals("[false, false, true]", accessControlOf("[false, false, true]", accounts));

		// the bulk configuration of the user's group offers its connections not under access control
		long shared = group("user", "Shared", 0);
		assertTrue(post("user", "BULK_ASSOCIATE_CONNECTION", form("CONNECTION_GROUP_ID", String.valueOf(shared), "CONNECTION_ID", String.valueOf(accounts[1]), "CONNECTION_ID", String.valueOf(accounts[2]))).getBoolean("IS_SUCCESS"));
		// Of the group's two connections, only accounts[1] has access control off, so it alone is
		// offered.
		JSONArray offered = ShellAndModelsTest.view("user", "/ConfigureGroupAdvSettings.ec?GROUP_ID=" + shared).getJSONArray("resIds");
		// The group is deleted before the assert, so it is removed even when the assert fails.
		assertTrue(post("user", "deleteConnectionGroup", form("GROUP_ID", String.valueOf(shared))).getBoolean("IS_SUCCESS"));
		assertEquals("[" + accounts[1] + "]", offered.toString());
	}

	/** is_access_control_enabled of the user's tiles, waited for until it is the expected (the bulk edit runs a second later). */
	static String accessControlOf(String expected, long[] accounts) throws Exception
	{
		String seen;
		// The loop polls every 200 ms for up to 10 s. It sleeps before each read, so there is
		// always at least one wait, and it returns the last value seen so a timeout shows the
		// actual list.
		long until = System.currentTimeMillis() + 10000;
		do
		{
			Thread.sleep(200);
			JSONObject tiles = get("user", "GET_CONNECTIONS", null).getJSONObject("CONNECTION_MAP");
			List<Boolean> enabled = new ArrayList<Boolean>();
			for (long account : accounts)
			{
				enabled.add(tiles.getJSONObject(String.valueOf(account)).getBoolean("is_access_control_enabled"));
			}
			seen = enabled.toString();
		}
		while (!seen.equals(expected) && System.currentTimeMillis() < until);
		return seen;
	}

	@Test
	void favouritesAreMarkedListedAndRemoved() throws Exception
	{
		long account = connection("ssh", "fav01");
		// The favourite endpoints answer with STATUS rather than IS_SUCCESS.
		assertTrue(post("admin", "ADD_FAVOURITE", form("ACCOUNT_ID", String.valueOf(account))).getBoolean("STATUS"));
		JSONObject favourites = get("admin", "GET_FAVOURITE_CONNECTIONS", null).getJSONObject("MODEL");
		assertEquals(1, favourites.getJSONArray("ALL_CONNECTIONS").length());
		assertEquals("icon-icon-favorite filled", favourites.getJSONObject("CONNECTION_MAP").getJSONObject(String.valueOf(account)).getString("FAVOURITE_CLASS"));
		assertEquals("icon-icon-favorite filled", get("admin", "GET_CONNECTION_FOR_ACCOUNT", "ACCOUNT_ID=" + account).getString("FAVOURITE_CLASS"));

		assertTrue(post("admin", "REMOVE_FAVOURITE", form("ACCOUNT_ID", String.valueOf(account))).getBoolean("STATUS"));
		assertEquals(0, get("admin", "GET_FAVOURITE_CONNECTIONS", null).getJSONObject("MODEL").getJSONArray("ALL_CONNECTIONS").length());
		// After removal the class loses its "filled" form and reads "icon-favorite".
		assertEquals("icon-favorite", get("admin", "GET_CONNECTION_FOR_ACCOUNT", "ACCOUNT_ID=" + account).getString("FAVOURITE_CLASS"));
	}
}

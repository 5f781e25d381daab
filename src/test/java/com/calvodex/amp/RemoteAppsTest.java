/*
 * Tests remote applications through admin requests: creating them, associating them with RDP
 * connections from either side, refusing to delete any that are still mapped, discovering what a
 * host publishes, and sharing an account for remote apps only. rdp and addApp wrap the add calls
 * and assert success. tileApps reads a connection's REMOTE_APPS from the admin's GET_CONNECTIONS
 * answer, or an empty string when the tile has none. The sharing test mixes HTTP calls with calls
 * on AMPConnector.ampAccess and a raw insert into the mapping table.
 */
package com.calvodex.amp;

import static com.calvodex.amp.TestServer.adminPost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.discovery.AMPAccessInterface;
import com.adventnet.passtrix.discovery.AMPConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Remote applications (J19): defined and associated with RDP connections, discovered on the Windows
 * hosts that stubs/src/main/resources/remote-app-hosts.txt lists, and accounts shared for them only.
 */
class RemoteAppsTest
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

	/** resource ID and account ID of a new RDP connection on the host, in domain CORP */
	static JSONObject rdp(String name, String host) throws Exception
	{
		// The pairs after the port are extra form fields; the CORP domain set here reappears as
		// the prefix of discovered app names.
		JSONObject added = TestServer.addConnection("rdp", name, "3389", "addConnUsername", "Administrator", "addConnIPAddress", host, "addConnDomain", "CORP");
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added;
	}

	static String tileApps(long accountId) throws Exception
	{
		// CONNECTION_MAP is keyed by the account id as a string.
		JSONObject tile = TestServer.get("admin", "GET_CONNECTIONS", null).getJSONObject("CONNECTION_MAP").getJSONObject("" + accountId);
		// An empty string means no app is associated, which the tests compare with "".
		return tile.getBoolean("is_remote_app_associated") ? tile.getJSONArray("REMOTE_APPS").toString() : "";
	}

	static long addApp(String refName, String appName) throws Exception
	{
		JSONObject added = adminPost("addRemoteApp", "referenceName", refName, "applicationName", appName, "appParameters", "");
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("appId");
	}

	@Test
	void anAppAssociatedWithAConnectionShowsInItsTileAndCannotBeDeletedWhileMapped() throws Exception
	{
		long accountId = rdp("win1", "win1.local").getLong("account ID");
		JSONObject other = rdp("win2", "win2.local");
		long otherId = other.getLong("account ID");
		long otherResourceId = other.getLong("resource ID");
		long paint = addApp("Paint", "mspaint.exe");
		// A second app with an existing reference name is refused even with a different
		// executable.
		assertFalse(adminPost("addRemoteApp", "referenceName", "Paint", "applicationName", "other.exe").getBoolean("IS_SUCCESS"));
		assertTrue(TestServer.get("admin", "isremoteAppRefNameExists", "refName=Paint").getBoolean("isNameExists"));

		JSONObject associated = adminPost("associateRemoteApp", "accId", "" + accountId, "selectedApps", "" + paint);
		assertTrue(associated.getBoolean("IS_SUCCESS"), associated.toString());
		assertTrue(tileApps(accountId).contains("\"APP_NAME\":\"Paint\""), tileApps(accountId));
		assertEquals("", tileApps(otherId));

		// Deleting a mapped app is refused with this message key, and the app remains.
		JSONObject refused = adminPost("deleteRemoteApp", "app_ids", "" + paint);
		assertEquals("amp.remoteApp.delete.fail.configured", refused.getString("MESSAGE"));
		assertTrue(TestServer.get("admin", "isremoteAppRefNameExists", "refName=Paint").getBoolean("isNameExists"));

		// moved to the other connection: still mapped, so only the unused app goes
		JSONObject moved = adminPost("associateConnectionsToApp", "appId", "" + paint, "selectedConnections", "" + otherId);
		assertTrue(moved.getBoolean("IS_SUCCESS"), moved.toString());
		assertEquals("", tileApps(accountId));
		assertTrue(tileApps(otherId).contains("Paint"));
		long unused = addApp("Unused", "unused.exe");
		// A raw form that repeats app_ids. Of the two ids only the unmapped app is removed, and
		// the answer reports a partial delete.
		JSONObject partly = TestServer.post("admin", "deleteRemoteApp", "app_ids=" + paint + "&app_ids=" + unused);
		assertEquals("amp.remoteApp.deleted.partially", partly.getString("MESSAGE"));
		assertFalse(TestServer.get("admin", "isremoteAppRefNameExists", "refName=Unused").getBoolean("isNameExists"));
		assertTrue(TestServer.get("admin", "isremoteAppRefNameExists", "refName=Paint").getBoolean("isNameExists"));

		// once the connection that used it is deleted, the app is free to go
		assertTrue(adminPost("DELETE_CONNECTIONS", "RESOURCE_IDS", "" + otherResourceId).getBoolean("IS_SUCCESS"));
		assertEquals("amp.remoteApp.deleted", adminPost("deleteRemoteApp", "app_ids", "" + paint).getString("MESSAGE"));
	}

	@Test
	void theAppsAWindowsHostPublishesAreListedAddedAndMapped() throws Exception
	{
		// The host name chooses which discovery answer the host gives; this one publishes three
		// apps.
		JSONObject win = rdp("apps1", "remoteapps-host");
		String resourceId = "" + win.getLong("resource ID");
		JSONObject fetched = adminPost("fetchRemoteAppList", "RESOURCEID", resourceId, "ACCOUNTID", "" + win.getLong("account ID"));
		assertTrue(fetched.getBoolean("IS_SUCCESS"), fetched.toString());
		JSONArray list = fetched.getJSONArray("remoteAppList");
		assertEquals(3, list.length());
		assertEquals("notepad", list.getJSONObject(0).getString("aliasName"));
		assertEquals("C:\\Windows\\System32\\notepad.exe", list.getJSONObject(0).getString("appName"));
		assertEquals("/p", list.getJSONObject(2).getString("parameter"));

		// Takes the first two discovered apps and renames their keys into the lower-case appname,
		// parameter and aliasname that addDiscoveredRemoteAppList reads.
		JSONArray chosen = new JSONArray();
		for (int i = 0; i < 2; i++)
		{
			JSONObject app = list.getJSONObject(i);
			chosen.put(new JSONObject().put("appname", app.getString("appName")).put("parameter", app.getString("parameter")).put("aliasname", app.getString("aliasName")));
		}
		JSONObject added = adminPost("addDiscoveredRemoteAppList", "RESOURCEID", resourceId, "REMOTEAPPLIST", chosen.toString());
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		assertEquals("amp.remoteApp.addedsuccessfully", added.getString("MESSAGE"));
		String tile = tileApps(win.getLong("account ID"));
		// Added apps are named with the domain as a prefix (CORP_notepad), and the third entry,
		// which was not chosen, is absent.
		assertTrue(tile.contains("CORP_notepad") && tile.contains("CORP_calc") && !tile.contains("wordpad"), tile);

		// Adding the same list again fails, and notAdded names the executables already present.
		JSONObject again = adminPost("addDiscoveredRemoteAppList", "RESOURCEID", resourceId, "REMOTEAPPLIST", chosen.toString());
		assertFalse(again.getBoolean("IS_SUCCESS"));
		assertTrue(again.getString("notAdded").contains("notepad.exe"), again.toString());
		assertEquals("amp.remoteApp.pleaseselectapp", adminPost("addDiscoveredRemoteAppList", "RESOURCEID", resourceId, "REMOTEAPPLIST", "[]").getString("MESSAGE"));

		// Host names that give a connection failure and a host with no published apps, each
		// reported with its own message key.
		JSONObject unknown = rdp("apps2", "unknown-host");
		assertEquals("amp.remoteApp.unabletoconnect", adminPost("fetchRemoteAppList", "RESOURCEID", "" + unknown.getLong("resource ID"),
				"ACCOUNTID", "" + unknown.getLong("account ID")).getString("MESSAGE"));
		JSONObject none = rdp("apps3", "no-remoteapps-host");
		assertEquals("amp.remoteApp.noremoteapp", adminPost("fetchRemoteAppList", "RESOURCEID", "" + none.getLong("resource ID"),
				"ACCOUNTID", "" + none.getLong("account ID")).getString("MESSAGE"));
	}

	@Test
	void anAccountSharedForRemoteAppsOnlyGivesTheUserItsAppsOnly() throws Exception
	{
		JSONObject win = rdp("shared1", "shared1.local");
		long accountId = win.getLong("account ID");
		long word = addApp("Word", "winword.exe");
		// Its answer is not checked; the next assertions show the association took effect.
		adminPost("associateRemoteApp", "accId", "" + accountId, "selectedApps", "" + word);
		String asUser = "RESOURCEID=" + win.getLong("resource ID") + "&ACCOUNTID=" + accountId;
		// Before any share, the user's view of the account is not remote-app-only.
		assertFalse(TestServer.post("user", "connectRemoteDirectory", asUser).getBoolean("isRemoteAppOnlyShare"));

		// the host shares the account with the user (USER_ID 2) for remote apps only
		AMPAccessInterface amp = AMPConnector.ampAccess;
		// Stores a list holding the Word app id and returns that list's id.
		Long listId = amp.addSharedRemoteAppList(new String[] { "" + word });
		// The mapping table's name and column names come from the server, so the insert is built
		// from them. The row ties the account to user 2 and to the list.
		JSONObject table = amp.getRemoteAppMappingTableDetails("USER");
		TestServer.insert("INSERT INTO " + table.getString("TABLE_NAME") + " (" + table.getString("ACCOUNT_COLUMN") + ", " + table.getString("ENTITY_COLUMN")
				+ ", " + table.getString("LIST_COLUMN") + ") VALUES (?, ?, ?)", accountId, 2L, listId);
		assertTrue(amp.isRemoteAppListExist(listId));
		assertTrue(TestServer.post("user", "connectRemoteDirectory", asUser).getBoolean("isRemoteAppOnlyShare"));
		assertTrue(amp.getSharedRemoteApp(accountId, 2L).getJSONArray("REMOTE_APPS").toString().contains("\"Word\""));
		// Only the user named in the share is limited; admin (user 1) is not.
		assertFalse(amp.getSharedRemoteApp(accountId, 1L).getBoolean("IS_REMOTE_APP_ONLY"));
		JSONObject associated = TestServer.get("admin", "GET_ASSOCIATED_REMOTE_APPS", "ENTITY_ID=" + accountId + "&USER_ENTITY_ID=2&OPERATION_TYPE=USER");
		assertTrue(associated.getBoolean("IS_REMOTE_APP_ONLY"), associated.toString());
		assertEquals("Word", associated.getJSONArray("REMOTE_APPS").getJSONObject(0).getString("APP_NAME"));

		// Removing user 2's share also deletes the shared list, as isRemoteAppListExist shows.
		amp.removeRemoteAppShareForUser(2L);
		assertFalse(amp.getSharedRemoteApp(accountId, 2L).getBoolean("IS_REMOTE_APP_ONLY"));
		assertFalse(amp.isRemoteAppListExist(listId));
	}
}

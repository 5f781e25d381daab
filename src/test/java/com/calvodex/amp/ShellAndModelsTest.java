/*
 * Checks the JSON models the web shell loads: login and licence data, index and JS values, the
 * dashboard audit feed, connection menus and the admin and connection page models, each for admin
 * and for the ordinary user. start() and stop() run all tests against one TestServer. The helpers
 * fetch a .ec view as JSON after asserting HTTP 200, pull one key out of every item of an array,
 * and read the connection group count from the dashboard. Because the server is shared, tests that
 * add groups count relative to the number they find first, and the test that changes admin's
 * connection types restores them in finally.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The app shell and licence context (J1), the dashboard (J2), the page models (J24) and the connection menus (J27). */
class ShellAndModelsTest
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
	 * GETs path as the given user, fails the test unless the status is 200, and parses the body as
	 * a JSON object.
	 */
	static JSONObject view(String user, String path) throws Exception
	{
		HttpResponse<String> response = TestServer.send(TestServer.request(user, path).GET().build());
		assertEquals(200, response.statusCode(), path);
		return new JSONObject(response.body());
	}

	/**
	 * Collects key from each object in order, with null where it is missing, so a menu can be
	 * compared as a plain list.
	 */
	static List<Object> values(JSONArray items, String key)
	{
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < items.length(); i++)
		{
			values.add(items.getJSONObject(i).opt(key));
		}
		return values;
	}

	/**
	 * Reads connectionGroupsCount from the dashboard's context model; the feed test takes it
	 * before adding groups and expects a rise of exactly 26.
	 */
	static int groupCount() throws Exception
	{
		return view("admin", "/AMPDashboardView.ec").getJSONObject("viewTemplate").getJSONObject("contextModel").getInt("connectionGroupsCount");
	}

	@Test
	void shellCarriesTheUserAndTheFreeLicence() throws Exception
	{
		// admin is user 1 with the Administrator role; the ordinary user, checked below, is user 2
		// with the Password User role.
		JSONObject admin = TestServer.get("admin", "getlogindata", null);
		assertTrue(admin.getBoolean("status"));
		assertEquals("admin", admin.getString("uname"));
		assertEquals("ConnectionsView", admin.getString("defaultTab"));
		assertEquals(1, admin.getInt("USER_ID"));
		assertEquals("Administrator", admin.getString("USER_ROLE_NAME"));
		assertTrue(admin.getBoolean("IS_FREE_LICENSE"));
		assertFalse(admin.getBoolean("IS_TRIAL_LICENSE"));
		// the licence band shows for an administrator with the License role, without text on the free licence
		assertTrue(admin.getBoolean("SHOW_LICENSE_TRIAL_BAND"));
		assertEquals("", admin.getString("VALUE"));
		assertEquals(0, admin.getInt("DAYS"));
		assertEquals("expmeter_red", admin.getString("EXP_METER_CLASS"));
		assertEquals("3.2%", admin.getString("EXP_METER_CONTENT_STYLE"));
		assertTrue(admin.getString("REFERENCE").endsWith("&expiry_days=0"), admin.getString("REFERENCE"));

		// The initial model wraps the index data under AMP_INDEX, next to the HTML prefix data
		// that holds CONTEXT_PATH.
		JSONObject initial = TestServer.get("user", "GET_INITIAL_MODEL", null);
		JSONObject user = initial.getJSONObject("AMP_INDEX");
		assertTrue(initial.getJSONObject("PREFIX_HTML_CODE").has("CONTEXT_PATH"));
		assertEquals(2, user.getInt("USER_ID"));
		assertEquals("Password User", user.getString("USER_ROLE_NAME"));
		assertFalse(user.getBoolean("SHOW_LICENSE_TRIAL_BAND"));
		assertFalse(user.getString("REFERENCE").contains("expiry_days"));
		assertTrue(user.getBoolean("ssh") && user.getBoolean("rdp"));

		assertTrue(TestServer.get("admin", "GET_AMP_JS_VALUES", null).getBoolean("IS_ADMIN"));
		JSONObject js = TestServer.get("user", "GET_AMP_JS_VALUES", null);
		assertFalse(js.getBoolean("IS_ADMIN"));
		assertFalse(js.getBoolean("IS_EVALUATION_EDITION"));
		assertFalse(js.has("EVALUATION_DAYS"));
		assertEquals("RAM", js.getString("PRODUCT_CATEGORY"));

		String sales = TestServer.get("admin", "getTrailUrls", null).getString("salesUrl");
		// The sales URL ends with win or lin, 64 or 32, a number, then expiry_days=0 on the free
		// licence.
		assertTrue(sales.matches(".*request_for=quote&version=(win|lin)_(64|32)_\\d+&expiry_days=0"), sales);
		assertTrue(TestServer.get("admin", "GET_DEFAULT_TAB_NAME", null).has("DEFAULT_TAB_NAME"));
		// Without an X-Requested-With header isNotXMLHTTP comes back false; with the
		// XMLHttpRequest value it comes back true.
		assertFalse(TestServer.get("user", "getJSONForSecurityWarning", null).getBoolean("isNotXMLHTTP"));
		String ajax = TestServer.send(TestServer.request("user", "/amp/api/getJSONForSecurityWarning").header("X-Requested-With", "XMLHttpRequest").GET().build()).body();
		assertTrue(new JSONObject(ajax).getBoolean("isNotXMLHTTP"));
	}

	/**
	 * Fetches the user's index model with the given User-Agent header, to see how browser
	 * detection shapes it.
	 */
	static JSONObject index(String userAgent) throws Exception
	{
		return new JSONObject(TestServer.send(TestServer.request("user", "/amp/api/GET_INDEX_MODEL").header("User-Agent", userAgent).GET().build()).body());
	}

	@Test
	void theFirstIndexOfASessionFollowsTheBrowser() throws Exception
	{
		// The Chrome agent gets an add-on link to the Chrome store; the Trident agent sets both IE
		// flags and leaves out IS_BROWSER_NON_IE.
		JSONObject chrome = index("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
		assertTrue(chrome.getString("ADD_ON_URL").startsWith("https://chrome.google.com/"), chrome.getString("ADD_ON_URL"));
		JSONObject ie = index("Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko");
		assertTrue(ie.getBoolean("IS_BROWSER_IE") && ie.getBoolean("IS_BROWSER_TYPE_IE"), ie.toString());
		assertFalse(ie.has("IS_BROWSER_NON_IE"));
	}

	@Test
	void dashboardFeedShowsTheNewest25Audits() throws Exception
	{
		// Taken first because other tests also add groups to the shared server.
		int groups = groupCount();
		// 26 new groups each write an audit row, one more than the 25 the feed holds, so feed1
		// drops off: the feed runs from feed26 at index 0 down to feed2 at index 24.
		for (int i = 1; i <= 26; i++)
		{
			assertTrue(TestServer.post("admin", "addConnectionGroup", TestServer.form("GROUP_NAME", "feed" + i, "GROUP_DESCRIPTION", "", "PARENT_GROUP_ID", "0")).getBoolean("IS_SUCCESS"));
		}
		JSONArray feed = TestServer.get("user", "INITIAL_CONN_AUDIT_FEED", null).getJSONArray("auditfeedjsonmsg");
		assertEquals(25, feed.length());
		JSONObject newest = feed.getJSONObject(0);
		assertEquals("feed26", newest.getString("CONNECTION_NAME"));
		assertEquals("feed2", feed.getJSONObject(24).getString("CONNECTION_NAME"));
		assertEquals("admin", newest.getString("OPERATEDBY"));
		assertEquals("amp.audit.connection_group_created", newest.getString("OPERATIONTYPE"));
		// TIMESTAMP takes a form such as a three-letter month, day, comma, year and a 12-hour time
		// with AM or PM.
		assertTrue(newest.getString("TIMESTAMP").matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4} \\d{2}:\\d{2} (AM|PM)"), newest.getString("TIMESTAMP"));
		assertTrue(newest.has("ICON") && newest.has("THEME"));

		JSONObject dashboard = view("admin", "/AMPDashboardView.ec");
		assertEquals("amp-dashboard-loader", dashboard.getString("templateName"));
		assertEquals(groups + 26, dashboard.getJSONObject("viewTemplate").getJSONObject("contextModel").getInt("connectionGroupsCount"));
		// noOfUsers counts the two users, admin and user.
		assertEquals(2, dashboard.getJSONObject("viewTemplate").getJSONObject("contextModel").getInt("noOfUsers"));
	}

	@Test
	void connectionMenusFollowRolesAndConnectionTypes() throws Exception
	{
		// Restricting admin to ssh removes the rdp flag from the index and leaves only ssh under
		// the add button; the finally block clears the stored types again.
		assertTrue(TestServer.post("admin", "EditUserConnectionType", TestServer.form("USER_ID", "1", "CONNECTION_TYPE", "ssh")).getBoolean("IS_SUCCESS"));
		try
		{
			JSONObject index = TestServer.get("admin", "GET_INDEX_MODEL", null);
			assertTrue(index.getBoolean("ssh"));
			assertFalse(index.has("rdp"));

			view("admin", "/ManageConnectionView.ec");
			JSONObject top = TestServer.get("admin", "getcontextmodel", "contextView=ConnectionsView").getJSONObject("viewTemplate");
			assertTrue(top.getBoolean("hasTopMenubar"));
			JSONArray bar = top.getJSONObject("menuBarModel").getJSONArray("topMenuBar");
			// Admin's bar holds Add, Import from CSV and More Actions, and More Actions lists the
			// bulk edits and delete in this order.
			assertEquals(List.of("amp.manage.Connections.AddConnectionButton", "pmp.mid.Import_from_CSV", "jsp.ResourceView.More_Actions"), values(bar, "label"));
			JSONArray add = bar.getJSONObject(0).getJSONArray("sublist");
			assertEquals(List.of("ssh"), values(add, "actionParam"));
			assertEquals("addConnection", add.getJSONObject(0).getString("actionCall"));
			assertEquals(List.of("bulkadvancedSettings", "bulkEditConnection", "bulkAccessControl", "deleteConnection"),
					values(bar.getJSONObject(2).getJSONArray("sublist"), "actionCall"));
		}
		finally
		{
			// no stored types: every type again
			assertTrue(TestServer.post("admin", "EditUserConnectionType", TestServer.form("USER_ID", "1")).getBoolean("IS_SUCCESS"));
		}
		// With no stored types, rdp is on again for admin.
		assertTrue(TestServer.get("admin", "GET_INDEX_MODEL", null).getBoolean("rdp"));

		// the ordinary user manages connections but may not add, import, edit or delete them
		JSONArray left = view("user", "/ManageConnectionView.ec").getJSONObject("viewTemplate").getJSONObject("leftNavigModel").getJSONArray("leftNavigBar");
		assertEquals(List.of("ConnectionsView"), values(left, "actionCall"));
		JSONArray bar = TestServer.get("user", "getcontextmodel", "contextView=ConnectionsView").getJSONObject("viewTemplate")
				.getJSONObject("menuBarModel").getJSONArray("topMenuBar");
		// The user's bar keeps only More Actions, and its sublist is empty.
		assertEquals(List.of("jsp.ResourceView.More_Actions"), values(bar, "label"));
		assertEquals(0, bar.getJSONObject(0).getJSONArray("sublist").length());
	}

	@Test
	void pageModelsFollowTheUsersRolesAndTheRequest() throws Exception
	{
		// The user's admin menu has four sections; the first three are empty and the last holds
		// only the change-password link.
		JSONArray sections = view("user", "/Ampadmin.ec").getJSONArray("adminMenu");
		assertEquals(4, sections.length());
		for (int i = 0; i < 3; i++)
		{
			assertTrue(sections.getJSONObject(i).getBoolean("isEmpty"), sections.getJSONObject(i).toString());
		}
		assertEquals(List.of("/ChangeLoginPassword.ec?isViewFromAdminTab=true"), values(sections.getJSONObject(3).getJSONArray("menuItemsarray"), "url"));

		// Admin sees the gateway settings in the second section and the backup and key change
		// items in the third.
		sections = view("admin", "/Ampadmin.ec").getJSONArray("adminMenu");
		assertTrue(values(sections.getJSONObject(1).getJSONArray("menuItemsarray"), "url").contains("/GatewaySettingView.ec"));
		// the default organisation is the MSP organisation, so its items show
		assertTrue(values(sections.getJSONObject(2).getJSONArray("menuItemsarray"), "url").contains("/DBBackUpView.ec?isFromViewSch=false"));
		assertTrue(values(sections.getJSONObject(2).getJSONArray("menuItemsarray"), "href").contains("#/amp/Ampadmin/ChangeKey"));

		JSONObject connections = view("user", "/ConnectionsView.ec");
		assertEquals("components/amp-connections", connections.getString("templateName"));
		JSONObject leftNavig = connections.getJSONObject("viewTemplate").getJSONObject("leftNavigModel");
		// The user's left menu lists all, favourite and transfer items, without the
		// connection-group flag that admin's model sets.
		assertEquals(List.of("allConnections", "favouriteConnections", "transferFiles"), values(leftNavig.getJSONArray("leftMenu"), "ID"));
		assertFalse(leftNavig.has("IS_CONNECTION_GROUP_ROLE"));
		assertTrue(view("admin", "/ConnectionsView.ec").getJSONObject("viewTemplate").getJSONObject("leftNavigModel").getBoolean("IS_CONNECTION_GROUP_ROLE"));

		JSONObject table = TestServer.get("user", "getcontextmodel", "contextView=ConnectionsView").getJSONObject("viewTemplate");
		assertEquals("GroupPasswordsAMP", table.getString("tableViewName"));
		// The table params carry the user's id, 2, and the group type with its spaces encoded as
		// %20.
		assertEquals("USERID=2&VIEW_NAME=PasswordTab&GROUP_TYPE=All%20My%20Password", table.getString("tableParams"));
		JSONObject groupTable = TestServer.get("user", "getcontextmodel", "contextView=ConnectionGroupView").getJSONObject("viewTemplate");
		assertTrue(groupTable.getBoolean("isDefTableView"));
		assertFalse(groupTable.has("tableParams"));
		JSONObject discovery = TestServer.get("user", "getcontextmodel", "contextView=DiscoveryHomeView").getJSONObject("viewTemplate").getJSONObject("discoveryParams");
		assertEquals("profileType=4", discovery.getString("discoveryProfileType"));
		// this server is a master
		assertFalse(discovery.getBoolean("isSlaveServer"));

		JSONObject added = TestServer.post("admin", "addConnectionGroup", TestServer.form("GROUP_NAME", "Prod", "GROUP_DESCRIPTION", "servers", "PARENT_GROUP_ID", "0"));
		// The new group's id is the text after CONNECTION_GROUP_ID= in the reply's URL.
		String groupId = added.getString("URL").replaceAll(".*CONNECTION_GROUP_ID=", "");
		JSONObject edit = view("admin", "/EditConnectionGroup.ec?GROUP_ID=" + groupId);
		assertEquals("components/edit-connection-group", edit.getString("templateName"));
		assertEquals("Prod", edit.getString("GROUP_NAME"));
		assertEquals("servers", edit.getString("GROUP_DESCRIPTION"));
		// An unknown id returns a model without templateName, while a non-numeric id makes the
		// server answer 500.
		assertFalse(view("admin", "/EditConnectionGroup.ec?GROUP_ID=999999").has("templateName"));
		assertEquals(500, TestServer.send(TestServer.request("admin", "/EditConnectionGroup.ec?GROUP_ID=x").GET().build()).statusCode());
	}
}

/*
 * Checks the server's cap of ten connections through TestServer's admin requests. One test tops
 * the list up to ten, sees an eleventh add refused with a message about the limit, and then frees
 * a place by deleting one. The other test clears every connection and adds eight. It then imports
 * a five-row CSV, which fails once the total reaches ten. Both tests share one server per class,
 * so neither relies on the order in which they run.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence's connection limit, on a database of its own. */
class LicenceLimitTest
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

	@Test
	void connectionsCanBeAddedUntilTheLicenceLimitAndDeletingOneFreesItsPlace() throws Exception
	{
		// The loop starts after the connections already present, so it only adds enough to reach
		// ten; with 3 existing it adds host4 to host10, which is 7 calls.
		int count = TestServer.get("admin", "GET_CONNECTIONS", null).getJSONArray("ALL_CONNECTIONS").length();
		// Holds the answer of the last successful add. The test needs fewer than ten connections
		// at the start so that this is set before the delete below.
		JSONObject last = null;
		for (int i = count + 1; i <= 10; i++)
		{
			last = TestServer.addConnection("ssh", "host" + i, "22");
			assertTrue(last.getBoolean("IS_SUCCESS"), last.toString());
		}
		JSONObject refused = TestServer.addConnection("ssh", "host11", "22");
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertTrue(refused.getString("MESSAGE").contains("Only_resources_are_allowed"), refused.toString());

		// The add answer reports its id under "resource ID", with a space, unlike RESOURCE_ID in
		// the GET_CONNECTIONS listing.
		assertTrue(TestServer.post("admin", "DELETE_CONNECTIONS", TestServer.form("RESOURCE_IDS", String.valueOf(last.getLong("resource ID")))).getBoolean("IS_SUCCESS"));
		// Reusing the refused name shows that the refused add left nothing behind and that the
		// delete freed exactly one place.
		JSONObject again = TestServer.addConnection("ssh", "host11", "22");
		assertTrue(again.getBoolean("IS_SUCCESS"), again.toString());
	}

	/** Deletes every connection: the import test starts and ends without any, whatever ran before. */
	static void deleteAllConnections() throws Exception
	{
		JSONArray all = TestServer.get("admin", "GET_CONNECTIONS", null).getJSONArray("ALL_CONNECTIONS");
		List<String> form = new ArrayList<String>();
		// The form is a flat name/value list: each connection adds the key RESOURCE_IDS and then
		// its id, so two connections give four entries and all are deleted in one request.
		for (int i = 0; i < all.length(); i++)
		{
			form.add("RESOURCE_IDS");
			form.add(String.valueOf(all.getJSONObject(i).getLong("RESOURCE_ID")));
		}
		// With no connections there is nothing to delete, so no request is sent.
		if (!form.isEmpty())
		{
			assertTrue(TestServer.adminPost("DELETE_CONNECTIONS", form.toArray(new String[0])).getBoolean("IS_SUCCESS"));
		}
	}

	/** Issue 15: with 8 connections, a CSV import of 5 rows stops at the limit of 10. */
	@Test
	void aCsvImportStopsAtTheLicenceLimit() throws Exception
	{
		deleteAllConnections();
		for (int i = 1; i <= 8; i++)
		{
			assertTrue(TestServer.addConnection("ssh", "web" + i, "22").getBoolean("IS_SUCCESS"));
		}
		// Its own CookieManager lets the cookies set by the upload be sent again with the mapping
		// request that follows.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StringBuilder csv = new StringBuilder();
		for (int i = 1; i <= 5; i++)
		{
			// Each row is name,type,host,user,password, which matches the column indexes given in
			// the mapping below (conn_name=0 through password=4).
			csv.append("csv").append(i).append(",ssh,csv").append(i).append(".local,root,pw\n");
		}
		assertEquals(200, ImportAndSettingsTest.importFile(browser, csv.toString()).getInt("status"));
		JSONObject imported = ImportAndSettingsTest.map(browser, "phase=TWO&conn_name=0&conn_type=1&conn_dns=2&username=3&password=4");
		// 8 existing plus 5 rows would make 13, so the import as a whole reports failure, yet the
		// count below shows two rows were stored before it stopped at 10.
		assertFalse(imported.getBoolean("IS_SUCCESS"), imported.toString());
		assertEquals("amp.ImportConnectionAction.Only_resources_are_allowed", imported.getString("MESSAGE"));
		assertEquals(10, TestServer.get("admin", "GET_CONNECTIONS", null).getJSONArray("ALL_CONNECTIONS").length());
		deleteAllConnections();
	}
}

package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		int count = TestServer.get("admin", "GET_CONNECTIONS", null).getJSONArray("ALL_CONNECTIONS").length();
		JSONObject last = null;
		for (int i = count + 1; i <= 10; i++)
		{
			last = TestServer.addConnection("ssh", "host" + i, "22");
			assertTrue(last.getBoolean("IS_SUCCESS"), last.toString());
		}
		JSONObject refused = TestServer.addConnection("ssh", "host11", "22");
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertTrue(refused.getString("MESSAGE").contains("Only_resources_are_allowed"), refused.toString());

		assertTrue(TestServer.post("admin", "DELETE_CONNECTIONS", TestServer.form("RESOURCE_IDS", String.valueOf(last.getLong("resource ID")))).getBoolean("IS_SUCCESS"));
		JSONObject again = TestServer.addConnection("ssh", "host11", "22");
		assertTrue(again.getBoolean("IS_SUCCESS"), again.toString());
	}
}

package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Adding connections and listing them (J5, J7) and the licence's connection limit. */
class ConnectionsTest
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

	static JSONObject add(String type, String name, String port) throws Exception
	{
		return TestServer.post("admin", "addconnection/" + type, TestServer.form("addConnUsername", "root", "addConnPassword", "pw",
				"addConnConnectionName", name, "addConnIPAddress", name + ".local", "addConnPort", port, "addConnDomain", ""));
	}

	@Test
	void addedConnectionsAreListedWithTheirProtocolsUntilTheLicenceLimit() throws Exception
	{
		assertTrue(add("ssh", "lin1", "22").getBoolean("IS_SUCCESS"));
		assertTrue(add("rdp", "win1", "3389").getBoolean("IS_SUCCESS"));
		JSONObject map = TestServer.get("admin", "GET_CONNECTIONS", null).getJSONObject("CONNECTION_MAP");
		assertEquals(2, map.length());
		StringBuilder protocols = new StringBuilder();
		for (String id : map.keySet())
		{
			protocols.append(map.getJSONObject(id).getString("CONNECTION_NAME")).append('=').append(map.getJSONObject(id).getString("PROTOCOL")).append(' ');
		}
		assertTrue(protocols.toString().contains("lin1=SSH"), protocols.toString());
		assertTrue(protocols.toString().contains("win1=RDP"), protocols.toString());

		for (int i = 3; i <= 10; i++)
		{
			assertTrue(add("ssh", "host" + i, "22").getBoolean("IS_SUCCESS"));
		}
		JSONObject refused = add("ssh", "host11", "22");
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertTrue(refused.getString("MESSAGE").contains("Only_resources_are_allowed"), refused.toString());
	}
}

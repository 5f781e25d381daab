/*
 * Exercises the server's SSH command-control endpoints through TestServer and checks their effect
 * by calling the host's command check in process. The command and group helpers post the admin
 * forms, assert success and return the new ids, so each test builds its own commands and groups on
 * a server shared by the whole class. Tests then attach groups at account, resource or
 * connection-group level and assert which typed lines the check accepts. They confirm the recorded
 * result through an SQL read of the audit table and through the event stream of a gateway session.
 * Every test uses its own connection, command and group names, because data made by one test stays
 * in the shared server.
 */
package com.calvodex.amp;

import static com.calvodex.amp.TestServer.adminPost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.toremote.gateway.client.SessionInformation;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSH command control (J20): commands, command groups, their association and the host's check of typed commands. */
class CommandControlTest
{
	/**
	 * The server starts once before any test of the class, so all tests share its database and
	 * anything one test creates is still there for the next.
	 */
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
	 * The test fails here with the server's full answer when IS_SUCCESS is false, so a caller only
	 * ever receives a real COMMAND_ID.
	 */
	static long command(String name) throws Exception
	{
		JSONObject added = adminPost("addSshCommand", "commandName", name);
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("COMMAND_ID");
	}

	/**
	 * The form is built by hand so commandIds can repeat once per id. For example, ids 4 and 7
	 * append "&commandIds=4&commandIds=7". With no ids the group is posted without commands.
	 * isAllowList true makes an allow list and false makes a block list.
	 */
	static long group(String name, boolean isAllowList, long... commandIds) throws Exception
	{
		StringBuilder form = new StringBuilder(TestServer.form("groupName", name, "isAllowList", "" + isAllowList));
		for (long id : commandIds)
		{
			form.append("&commandIds=").append(id);
		}
		JSONObject added = TestServer.post("admin", "addCommandGroup", form.toString());
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("GROUP_ID");
	}

	/** resource ID and account ID of a new SSH connection */
	static JSONObject ssh(String name) throws Exception
	{
		return TestServer.addConnection("ssh", name, "22");
	}

	/**
	 * The check runs in process rather than over HTTP, with a session for user "admin" from
	 * "localhost" built from the connection's account and resource ids. The level-precedence rules
	 * asserted below are decided by this call.
	 */
	static boolean allowed(JSONObject connection, String typed)
	{
		return AMPConnector.ampAccess.isCommandAllowed(typed,
				new SessionInformation(connection.getLong("account ID"), connection.getLong("resource ID"), "admin", "localhost"));
	}

	/** the reasons of the latest commands audited on the account's resource, newest first */
	static List<String> audits(long accountId, int count) throws Exception
	{
		List<String> reasons = new ArrayList<String>();
		// Audit rows carry a resource name rather than an account id, so the query reaches them
		// through the account's resource. It keeps only operation types ending in command_executed
		// and binds the account id as its single parameter.
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT a.REASON FROM Ptrx_UserAudit a JOIN Ptrx_AuditConfiguration t ON t.CONF_ID = a.OPERATIONTYPE"
						+ " JOIN Ptrx_Account acc ON acc.ACCOUNTID = ? JOIN Ptrx_Resource r ON r.RESOURCEID = acc.RESOURCEID AND r.RESOURCENAME = a.RESOURCENAME WHERE t.OPERATION_TYPE LIKE '%command_executed' ORDER BY a.AUDITID DESC"))
		{
			ps.setLong(1, accountId);
			try (ResultSet rs = ps.executeQuery())
			{
				// The size is checked before rs.next(), so no row beyond count is fetched. When
				// fewer rows exist the list is simply shorter.
				while (reasons.size() < count && rs.next())
				{
					reasons.add(rs.getString(1));
				}
			}
		}
		return reasons;
	}

	@Test
	void commandsAndGroupsAreAddedListedAndValidatedOnce() throws Exception
	{
		// The name has two spaces. The list later shows "tail -f" and "TAIL -f" is refused as a
		// duplicate, so the server stores the name with its whitespace collapsed and compares
		// names without case.
		long tail = command("tail  -f");
		JSONObject again = adminPost("addSshCommand", "commandName", "TAIL -f");
		assertFalse(again.getBoolean("IS_SUCCESS"));
		assertEquals("amp.command_control.command_name_exists", again.getString("MESSAGE"));
		// "tail -f" is now taken, so validation fails, while the unused "head" passes.
		assertFalse(TestServer.get("admin", "validateCommandName", TestServer.form("commandName", "tail -f")).getBoolean("IS_VALID"));
		assertTrue(TestServer.get("admin", "validateCommandName", TestServer.form("commandName", "head")).getBoolean("IS_VALID"));
		// Validating for edit with the command's own id accepts its own name.
		assertTrue(TestServer.get("admin", "validateCommandNameForEdit", TestServer.form("commandName", "tail -f", "commandId", "" + tail)).getBoolean("IS_VALID"));
		assertTrue(TestServer.get("admin", "getAllCommands", null).getJSONArray("COMMANDS").toString().contains("\"tail -f\""));

		long logs = group("logs", true, tail);
		// Group names also clash without case: "LOGS" is refused after "logs".
		assertFalse(adminPost("addCommandGroup", "groupName", "LOGS").getBoolean("IS_SUCCESS"));
		assertFalse(TestServer.get("admin", "validateCommandGroupName", TestServer.form("groupName", "logs")).getBoolean("IS_VALID"));
		JSONArray cards = TestServer.get("admin", "getCommandGroupDetailsForCardView", null).getJSONArray("COMMAND_GROUPS");
		JSONObject card = null;
		// Cards of groups from other tests may be listed too, so the loop scans them all and keeps
		// the one whose GROUP_ID matches.
		for (int i = 0; i < cards.length(); i++)
		{
			card = cards.getJSONObject(i).getLong("GROUP_ID") == logs ? cards.getJSONObject(i) : card;
		}
		assertEquals("tail -f", card.getJSONArray("COMMANDS").getJSONObject(0).getString("COMMAND_NAME"));
		assertTrue(card.getBoolean("IS_ALLOW_LIST"));

		// deleting a command takes it out of its group
		assertTrue(adminPost("deleteCommand", "commandId", "" + tail).getBoolean("IS_SUCCESS"));
		// The group survives the deletion of its only command and is left with zero commands. It
		// is then deleted on its own.
		assertEquals(0, TestServer.get("admin", "getCommandsForCommandGroup", TestServer.form("groupId", "" + logs)).getJSONArray("COMMANDS").length());
		assertTrue(adminPost("deleteCommandsGroup", "groupId", "" + logs).getBoolean("IS_SUCCESS"));
	}

	@Test
	void theAccountsGroupJudgesTypedCommandsUntilTheGroupIsDeleted() throws Exception
	{
		JSONObject lin = ssh("lin1");
		long accountId = lin.getLong("account ID");
		long halt = command("halt");
		// isAllowList false makes a block list: only the listed commands are refused.
		long blocked = group("no-halt", false, halt);
		assertTrue(adminPost("associateCommandGroupToAccount", "accountId", "" + accountId, "groupIds", "" + blocked).getBoolean("IS_SUCCESS"));
		JSONArray selected = TestServer.get("admin", "getAccountCommandGroups", TestServer.form("accountId", "" + accountId)).getJSONArray("selectedGroups");
		assertEquals(blocked, selected.getJSONObject(0).getLong("GROUP_ID"));

		// Matching ignores extra spaces and arguments ("halt  -p"), checks each part of a chained
		// line ("ls && halt"), and matches whole words only, so "halted" passes.
		assertFalse(allowed(lin, "halt"));
		assertFalse(allowed(lin, "halt  -p"));
		assertFalse(allowed(lin, "ls && halt"));
		assertTrue(allowed(lin, "ls -l"));
		assertTrue(allowed(lin, "halted"));
		// each typed line is audited; a refused one says so
		assertEquals("[halted, ls -l, amp.command_control.command_blocked ls && halt]", audits(accountId, 3).toString());

		// Deleting the group also removes it from the account, which is then left with no group at
		// all, and "halt" passes again.
		JSONObject deleted = adminPost("deleteCommandsGroup", "groupId", "" + blocked);
		assertTrue(deleted.getBoolean("IS_SUCCESS"), deleted.toString());
		assertEquals(0, TestServer.get("admin", "getAccountCommandGroups", TestServer.form("accountId", "" + accountId)).getJSONArray("selectedGroups").length());
		assertTrue(allowed(lin, "halt"));
	}

	@Test
	void aLiveGatewaySessionAsksTheGroupsForEachCommandAndTakesNoneOnHold() throws Exception
	{
		JSONObject lin = ssh("lin6");
		long blocked = group("no-dd", false, command("dd"));
		adminPost("associateCommandGroupToAccount", "accountId", "" + lin.getLong("account ID"), "groupIds", "" + blocked);
		// Launching the SSH model returns the block list computed for the account, which here
		// holds only "dd".
		JSONObject session = TestServer.launch("admin", "GET_SSH_MODEL", "ACCOUNT_ID=" + lin.getLong("account ID"));
		assertEquals("[\"dd\"]", session.getJSONObject("COMMANDS").getJSONArray("BLOCKED_COMMANDS").toString());
		String sessionId = session.getString("SESSION_ID");
		// Each typed command is appended to this prefix and sent to the gateway, which answers
		// ALLOWED as JSON.
		String typed = "/command?SESSION_ID=" + sessionId + "&COMMAND=";
		assertFalse(new JSONObject(TestServer.gateway("admin", typed + "dd").body()).getBoolean("ALLOWED"));
		assertTrue(new JSONObject(TestServer.gateway("admin", typed + "uptime").body()).getBoolean("ALLOWED"));

		// While the session is paused, a typed command gets HTTP 403 instead of a verdict and is
		// not kept for later. The event list below therefore has no entry for that "uptime".
		TestServer.get("admin", "PAUSE_CONNECTION", "AUDIT_SES_ID=" + sessionId);
		assertEquals(403, TestServer.gateway("admin", typed + "uptime").statusCode());
		TestServer.get("admin", "RESUME_CONNECTION", "AUDIT_SES_ID=" + sessionId);
		assertTrue(new JSONObject(TestServer.gateway("admin", typed + "who").body()).getBoolean("ALLOWED"));
		String events = TestServer.gateway("admin", "/join?NUMERIC_ID=" + session.getLong("NUMERIC_ID") + "&USER_ID=1").body();
		// The first line of the join stream is skipped. Every other line is cut after its first
		// space, so a line such as "<prefix> BLOCKED dd" becomes "BLOCKED dd".
		assertEquals("[BLOCKED dd, ALLOWED uptime, PAUSED, RESUMED, ALLOWED who]", events.lines().skip(1).map(line -> line.substring(line.indexOf(' ') + 1)).toList().toString());
	}

	@Test
	void theAccountLevelOverridesTheResourceLevelWhichOverridesTheResourceGroupLevel() throws Exception
	{
		JSONObject lin = ssh("lin2");
		String accountId = "" + lin.getLong("account ID");
		String resourceId = "" + lin.getLong("resource ID");
		long ls = command("ls");
		long cat = command("cat");
		long onlyLs = group("only-ls", true, ls);
		long onlyCat = group("only-cat", true, cat);
		long noLs = group("no-ls", false, ls);

		JSONObject connectionGroup = adminPost("addConnectionGroup", "GROUP_NAME", "ops", "GROUP_DESCRIPTION", "", "PARENT_GROUP_ID", "0");
		assertTrue(connectionGroup.getBoolean("IS_SUCCESS"), connectionGroup.toString());
		// The connection-group id is whatever follows "CONNECTION_GROUP_ID=" in the returned URL.
		String connectionGroupId = connectionGroup.getString("URL").replaceAll(".*CONNECTION_GROUP_ID=", "");
		adminPost("AssociateConnectionToGroup", "CONNECTION_GROUP_ID", connectionGroupId, "RESOURCE_ID", resourceId, "ACCOUNT_ID", accountId);
		// At resource-group level "only-cat" is an allow list, so "cat x" passes and "ls" is
		// refused.
		assertTrue(adminPost("associateCommandGroupToResourceGroup", "resourceGroupId", connectionGroupId, "groupIds", "" + onlyCat).getBoolean("IS_SUCCESS"));
		assertTrue(allowed(lin, "cat x"));
		assertFalse(allowed(lin, "ls"));

		// A resource-level group replaces the resource-group one: now only "ls" passes.
		adminPost("associateCommandGroupToResource", "resourceId", resourceId, "groupIds", "" + onlyLs);
		assertTrue(allowed(lin, "ls"));
		assertFalse(allowed(lin, "cat x"));

		adminPost("associateCommandGroupToAccount", "accountId", accountId, "groupIds", "" + noLs);
		// The account-level block list "no-ls" wins. LEVEL reports ACCOUNT, "ls" is refused, and
		// "cat x" passes even though the resource allows only "ls".
		assertEquals("ACCOUNT", AMPConnector.ampAccess.getLevelComputedCommands(lin.getLong("account ID"), lin.getLong("resource ID"), "admin").getString("LEVEL"));
		assertFalse(allowed(lin, "ls"));
		assertTrue(allowed(lin, "cat x"));

		assertTrue(adminPost("clearAssociatedCommandGroupsForAccount", "accountId", accountId).getBoolean("IS_SUCCESS"));
		// With the account cleared, the resource's "only-ls" applies again.
		assertTrue(allowed(lin, "ls"));
		// an unknown group is refused and the mapping kept
		assertFalse(adminPost("associateCommandGroupToResource", "resourceId", resourceId, "groupIds", "999999").getBoolean("IS_SUCCESS"));
		// "ls" still passes, which shows the refused update left the resource's "only-ls" mapping
		// in place.
		assertTrue(allowed(lin, "ls"));
	}

	@Test
	void theHostSavesTheGroupsOfAnAccountWithTheAccount() throws Exception
	{
		JSONObject lin = ssh("lin3");
		long group = group("host-set", false, command("kill"));
		// The row carries only ACCOUNTID, which is all the update needs to find the account's
		// group mappings.
		Row accountRow = new Row("Ptrx_Account");
		accountRow.set("ACCOUNTID", lin.getLong("account ID"));
		// There are two rounds: first with the group id, then with an empty list that removes it.
		// After each round the stored ids must equal the given ones, and "kill -9 1" passes only
		// in the empty round.
		for (String[] ids : new String[][] { { "" + group }, {} })
		{
			DataObject save = PersistenceHandler.getNewDO();
			AMPConnector.ampAccess.updateCommandGroupIdsForAccountInDO(new ArrayList<String>(List.of(ids)), accountRow, save);
			// The update only fills the DataObject. The add stores it, and the asserts then read
			// the stored state.
			PersistenceHandler.persistence.add(save);
			assertEquals(List.of(ids), AMPConnector.ampAccess.getCommandGroupsForAccountAsStringArray(lin.getLong("account ID")));
			assertEquals(ids.length == 0, allowed(lin, "kill -9 1"));
		}
	}

	@Test
	void aCsvOfThreeCommandsImportsThreeAndSkipsThemTheSecondTime() throws Exception
	{
		// The file has a header and three rows. The quoted second row has a comma inside its
		// description, so quotes must be honoured, and "who" has no description at all.
		// ADDED_COMMANDS keeps file order with the quotes removed.
		byte[] csv = "command,description\nuptime,load\n\"grep -r\",\"search, recursively\"\nwho\n".getBytes(StandardCharsets.UTF_8);
		JSONObject imported = new JSONObject(TestServer.upload("admin", "ImportCommandsCSV", null, "file", "commands.csv", csv));
		assertTrue(imported.getBoolean("IS_SUCCESS"), imported.toString());
		assertEquals(3, imported.getInt("ADDED_COUNT"));
		assertEquals("[\"uptime\",\"grep -r\",\"who\"]", imported.getJSONArray("ADDED_COMMANDS").toString());
		assertTrue(TestServer.get("admin", "getAllCommands", null).toString().contains("search, recursively"));

		// On a second import all three names exist, so every row is skipped and IS_SUCCESS is
		// false.
		JSONObject again = new JSONObject(TestServer.upload("admin", "ImportCommandsCSV", null, "file", "commands.csv", csv));
		assertFalse(again.getBoolean("IS_SUCCESS"));
		assertEquals(3, again.getInt("SKIPPED_COUNT"));
	}

	/** accounts/resources/resource groups the group is associated with, as its card counts them */
	static String levels(long groupId) throws Exception
	{
		// The result reads "accounts/resources/resource groups commands", for example "2/1/1 1".
		// It is "deleted" when no card has the id.
		for (Object card : TestServer.get("admin", "getCommandGroupDetailsForCardView", null).getJSONArray("COMMAND_GROUPS"))
		{
			JSONObject group = (JSONObject) card;
			if (group.getLong("GROUP_ID") == groupId)
			{
				return group.getInt("ACCOUNT_COUNT") + "/" + group.getInt("RESOURCE_COUNT") + "/" + group.getInt("RESOURCE_GROUP_COUNT") + " " + group.getInt("COMMAND_COUNT");
			}
		}
		return "deleted";
	}

	@Test
	void bulkOperationsConfigureAndClearEachLevelAndDeleteSeveralCommandsAndGroups() throws Exception
	{
		JSONObject lin4 = ssh("lin4");
		JSONObject lin5 = ssh("lin5");
		// No level parameter is sent with the two account ids. The counts below show 2 accounts
		// configured, so the account level is taken.
		String accounts = TestServer.form("entityIds", "" + lin4.getLong("account ID"), "entityIds", "" + lin5.getLong("account ID"));
		String resourceId = "" + lin4.getLong("resource ID");
		String connectionGroupId = adminPost("addConnectionGroup", "GROUP_NAME", "bulk-ops", "GROUP_DESCRIPTION", "", "PARENT_GROUP_ID", "0")
				.getString("URL").replaceAll(".*CONNECTION_GROUP_ID=", "");
		long poweroff = command("poweroff");
		long telinit = command("telinit");
		long noPoweroff = group("no-poweroff", false, poweroff);
		long noTelinit = group("no-telinit", false, telinit);
		// The leading "&" lets this string be appended to other forms. It is stripped with
		// substring(1) when it stands alone.
		String both = "&groupIds=" + noPoweroff + "&groupIds=" + noTelinit;

		assertTrue(TestServer.post("admin", "bulkConfigureCommandsGroup", accounts + both).getBoolean("IS_SUCCESS"));
		assertTrue(TestServer.post("admin", "bulkConfigureCommandsGroup", "level=RESOURCE&entityIds=" + resourceId + both).getBoolean("IS_SUCCESS"));
		assertTrue(adminPost("bulkConfigureCommandsGroup", "level", "RESOURCEGROUP", "entityIds", connectionGroupId, "groupIds", "" + noPoweroff).getBoolean("IS_SUCCESS"));
		// "no-poweroff" went to 2 accounts, 1 resource and 1 resource group, while "no-telinit"
		// skipped the resource group, hence "2/1/0 1".
		assertEquals("2/1/1 1", levels(noPoweroff));
		assertEquals("2/1/0 1", levels(noTelinit));
		assertFalse(allowed(lin5, "telinit"));

		// This clears the account level of both accounts. lin5 has nothing at resource level, so
		// "telinit" passes for it.
		assertTrue(TestServer.post("admin", "clearAssociatedCommandsGroup", accounts).getBoolean("IS_SUCCESS"));
		assertTrue(allowed(lin5, "telinit"));
		// lin4 falls back to its resource's groups
		assertFalse(allowed(lin4, "telinit"));
		assertTrue(adminPost("clearAssociatedCommandGroupsForResource", "resourceId", resourceId).getBoolean("IS_SUCCESS"));
		assertTrue(adminPost("clearAssociatedCommandGroupsForResourceGroup", "resourceGroupId", connectionGroupId).getBoolean("IS_SUCCESS"));
		// With every level cleared, each group still holds its one command.
		assertEquals("0/0/0 1", levels(noPoweroff));
		assertEquals("0/0/0 1", levels(noTelinit));

		assertTrue(TestServer.post("admin", "bulkDeleteCommands", "commandIds=" + poweroff + "&commandIds=" + telinit).getBoolean("IS_SUCCESS"));
		// Bulk-deleting the commands leaves both groups in place with zero commands.
		assertEquals("0/0/0 0", levels(noPoweroff));
		assertEquals("0/0/0 0", levels(noTelinit));
		assertTrue(TestServer.post("admin", "bulkDeleteCommandsGroup", both.substring(1)).getBoolean("IS_SUCCESS"));
		assertEquals("deleted", levels(noPoweroff));
		assertEquals("deleted", levels(noTelinit));
	}
}

/*
 * Adds connections of several protocols through TestServer.addConnection, and an HTTPS connection
 * through a hand-built multipart upload. It then checks from the "admin" and "user" sides who
 * sees, edits, reads the password of and deletes them. seenBy reduces a user's tile list to sorted
 * "name=PROTOCOL" strings, and details reads one connection back by resource id. The server is
 * shared by the class, so the asserts check presence rather than exact counts.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.amp.TestServer.addConnection;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adding and editing connections (J5, J7), their details and deletion (J9), the per-user
 * connection types (J10).
 */
class ConnectionsTest
{
	/** A self-signed certificate (CN=t3.local). */
	private static final String CERTIFICATE = """
			-----BEGIN CERTIFICATE-----
			MIICyTCCAbGgAwIBAgIIJZFxNUdhWEUwDQYJKoZIhvcNAQELBQAwEzERMA8GA1UE
			AxMIdDMubG9jYWwwHhcNMjYxMjE3MDcyMDA1WhcNMjYxMjI3MDcyMDA1WjATMREw
			DwYDVQQDEwh0My5sb2NhbDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB
			AJ+2+8SasUhMpnrbJDdTWe7rFd7jbg/BQW6XDhQQFRBqQt7lHrSTA5VSIAt8ITZk
			S2Yr58qMmmH05lxpO6i/SHwg0KhuF254BfFHO7NRUHIiz5pIZivWSwspCcNttTyJ
			bcQzegDIXC5kPMJI1aiCCs9H/XFlHtsETzykIrPxZppKnubiaTvKN0Ok2WrFf92Z
			nLO9Hdv9mCKFwohhVsBQsb5hf83FI6nFAFgVNVCXBKIo1ptZaIOBPpHgvxSSzlxT
			0BPRUzrWNQIbEG9pbgi5uXFERnMyhEe5ReBbYq/QrrQk4Eh3fAFSUwQggxlmesp1
			ne+ylyTqFDC5axsXVOND3ssCAwEAAaMhMB8wHQYDVR0OBBYEFKNGOK7zBKSB8gDh
			r1FB2dO883DZMA0GCSqGSIb3DQEBCwUAA4IBAQAyD5kKPBmFA8WcR4vGOkSAzDnT
			9/EyWMbLYx0NPUW84bwoTzPzrg/w336wU5X7nIqC0L46CCn3noc5RvdKFs1dLhhV
			X0XX3L7xvu2DzdXyJn8hIwD7ErasfM6Yw9mlZdsu6XPYfo4CGUWdeM//KKIEZlzi
			BO45z2jtCOfn/XOBtYhS7Gekm1At46oAIV75RqIsp4jELzDhiNYhQ1DpHO7TmEqK
			mjPkb2MGikHos6PSmQkNQnybVC5+9HekQdKDMYlqTFy5IW8pORjBZXVtIgETu+aA
			/CEwKgWkC5PDVMudI48RWlGboIEB5wSm83iyeCBf1BdnN4mS8M1xk4jrHL9+
			-----END CERTIFICATE-----
			""";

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

	/** "name=PROTOCOL" of each connection the user sees (an HTTPS tile has no PROTOCOL). */
	static Set<String> seenBy(String user) throws Exception
	{
		// A TreeSet sorts the entries and merges duplicates, so two SSH tiles both named web01
		// count as one entry.
		Set<String> seen = new TreeSet<String>();
		JSONArray all = TestServer.get(user, "GET_CONNECTIONS", null).getJSONArray("ALL_CONNECTIONS");
		for (int i = 0; i < all.length(); i++)
		{
			// optString yields "" for a missing PROTOCOL, so an HTTPS tile reads "web03=".
			seen.add(all.getJSONObject(i).getString("CONNECTION_NAME") + "=" + all.getJSONObject(i).optString("PROTOCOL"));
		}
		return seen;
	}

	static JSONObject details(String resourceId) throws Exception
	{
		return TestServer.post("admin", "getConnectionDetails", TestServer.form("RESOURCE_ID", resourceId));
	}

	@Test
	void addedConnectionsAreSharedOnlyWhenAskedAndEditableByTheirOwner() throws Exception
	{
		// isPrivateConn "on" shares the connection with other users, as the "user" check below
		// shows.
		JSONObject ssh = addConnection("ssh", "web01", "22", "isPrivateConn", "on");
		assertTrue(ssh.getBoolean("IS_SUCCESS"), ssh.toString());
		assertEquals("amp.connection.connection_add_success", ssh.getString("MESSAGE"));
		assertTrue(addConnection("rdp", "win01", "3389").getBoolean("IS_SUCCESS"));
		assertTrue(addConnection("vnc", "vnc01", "5900", "isPrivateConn", "on").getBoolean("IS_SUCCESS"));
		// A SQL connection also needs its server type and database name.
		assertTrue(addConnection("sql", "db01", "3306", "addSqlType", "MySQL Server", "addConnDb", "app").getBoolean("IS_SUCCESS"));
		assertTrue(seenBy("admin").containsAll(Set.of("web01=SSH", "win01=RDP", "vnc01=VNC", "db01=SQL")), seenBy("admin").toString());
		// without isPrivateConn a connection stays its owner's
		Set<String> seen = seenBy("user");
		assertTrue(seen.containsAll(Set.of("web01=SSH", "vnc01=VNC")) && !seen.contains("win01=RDP") && !seen.contains("db01=SQL"), seen.toString());
		// defaults of the advanced settings come with the new connection
		assertEquals("xterm", TestServer.post("admin", "getAdvConnectionSettings", TestServer.form("resourceId", String.valueOf(ssh.getLong("resource ID")))).getString("terminalType"));

		// The edit goes through the same add endpoint. isEdit being present (even with an empty
		// value) and prevResourceName "web01" select the existing connection. Its name, port and
		// username are then changed.
		JSONObject edit = addConnection("ssh", "web02", "2222", "isEdit", "", "prevResourceName", "web01", "RSN", "root", "addConnUsername", "admin2");
		assertTrue(edit.getBoolean("IS_SUCCESS"), edit.toString());
		assertEquals("amp.connection.connection_edit_success", edit.getString("MESSAGE"));
		JSONObject detail = details(String.valueOf(ssh.getLong("resource ID")));
		assertEquals("web02", detail.getString("RESOURCE_NAME"));
		assertEquals(2222, detail.getInt("SSH_PORT"));
		assertEquals("admin2", detail.getString("ACCOUNT_NAME"));
		assertEquals("ssh", detail.getString("PROTOCOL"));
		assertFalse(detail.getBoolean("ISTICKETINGENABLED"));

		// another user may not edit a connection kept private to its owner
		JSONObject refused = TestServer.post("user", "addconnection/rdp", TestServer.form("isEdit", "", "prevResourceName", "win01", "RSN", "root",
				"addConnUsername", "x", "addConnConnectionName", "win02", "addConnIPAddress", "w", "addConnPort", "3389"));
		// The user's edit is refused, and the next check shows win01 still listed under its old
		// name.
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertEquals("amp.connection.connection_edit_failure", refused.getString("MESSAGE"));
		assertTrue(seenBy("admin").contains("win01=RDP"));

		// A port that is not a number fails the add, and an unknown type such as telnet fails as
		// well.
		JSONObject badPort = addConnection("ssh", "bad01", "x22");
		assertFalse(badPort.getBoolean("IS_SUCCESS"));
		assertEquals("amp.connection.connection_add_failure", badPort.getString("MESSAGE"));
		assertFalse(addConnection("telnet", "tel01", "23").getBoolean("IS_SUCCESS"));
	}

	@Test
	void httpsConnectionTakesItsCertificateFromTheUpload() throws Exception
	{
		// The PEM text is sent as its ASCII bytes, which is the file part of the upload.
		JSONObject added = new JSONObject(https("web03", "https://web03.local/app/", CERTIFICATE.getBytes(StandardCharsets.US_ASCII)));
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		assertEquals("https", details(String.valueOf(added.getLong("resource ID"))).getString("PROTOCOL"));
		// a file that is no certificate stops the add before the connection is made
		JSONObject refused = new JSONObject(https("web04", "https://web04.local/", "not a certificate".getBytes(StandardCharsets.UTF_8)));
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertTrue(seenBy("admin").contains("web03="));
		assertFalse(seenBy("admin").contains("web04="));
	}

	/** POST addconnection/https as multipart: the form fields and the certificate file. */
	static String https(String name, String url, byte[] certificate) throws Exception
	{
		// The boundary carries nanoTime, so its text is unlikely to occur inside the field values
		// or the certificate.
		String boundary = "----t3" + System.nanoTime();
		StringBuilder head = new StringBuilder();
		String[] fields = { "addConnConnectionName", name, "addConnIPAddress", url, "addConnPort", "443", "addConnDomain", "", "certificateName", name + "-cert" };
		// Entries come in name/value pairs, and each pair becomes one form-data part.
		for (int i = 0; i < fields.length; i += 2)
		{
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part comes last. Its headers end with a blank line, and the raw certificate
		// bytes follow directly.
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"web.cer\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The body is the text parts, then the certificate bytes, then the closing boundary, which
		// ends with "--".
		byte[] body = new byte[start.length + certificate.length + end.length];
		System.arraycopy(start, 0, body, 0, start.length);
		System.arraycopy(certificate, 0, body, start.length, certificate.length);
		System.arraycopy(end, 0, body, start.length + certificate.length, end.length);
		return TestServer.send(TestServer.request("admin", "/amp/api/addconnection/https").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()).body();
	}

	@Test
	void userRestrictedToSshSeesOnlySshConnections() throws Exception
	{
		assertTrue(addConnection("ssh", "lin10", "22", "isPrivateConn", "on").getBoolean("IS_SUCCESS"));
		String win10 = "ACCOUNT_ID=" + addConnection("rdp", "win10", "3389", "isPrivateConn", "on").getLong("account ID");
		assertTrue(seenBy("user").containsAll(Set.of("lin10=SSH", "win10=RDP")));

		// The later seenBy("user") checks show that USER_ID 2 is the login "user". Restricting it
		// to "ssh" hides its other connection types.
		assertTrue(TestServer.post("admin", "EditUserConnectionType", TestServer.form("USER_ID", "2", "CONNECTION_TYPE", "ssh")).getBoolean("IS_SUCCESS"));
		assertEquals("[\"ssh\"]", TestServer.get("admin", "getUserBasedAMPConnectionTypes", "USERID=2").getJSONArray("amp_connection_type_details").toString());
		// Every tile the user still sees must end with "=SSH".
		for (String seen : seenBy("user"))
		{
			assertTrue(seen.endsWith("=SSH"), seen);
		}
		assertTrue(seenBy("user").contains("lin10=SSH"));
		// nor the tile of the RDP connection alone
		assertFalse(TestServer.getText("user", "GET_CONNECTION_FOR_ACCOUNT", win10).contains("win10"));
		// the administrator is not restricted
		assertTrue(seenBy("admin").contains("win10=RDP"));
		// The administrator still gets the RDP tile for the same account.
		assertEquals("RDP", TestServer.get("admin", "GET_CONNECTION_FOR_ACCOUNT", win10).getString("PROTOCOL"));

		// no types given lifts the restriction
		assertTrue(TestServer.post("admin", "EditUserConnectionType", TestServer.form("USER_ID", "2")).getBoolean("IS_SUCCESS"));
		assertTrue(seenBy("user").contains("win10=RDP"));
		// With the restriction lifted, the user gets the RDP tile for that account again.
		assertEquals("RDP", TestServer.get("user", "GET_CONNECTION_FOR_ACCOUNT", win10).getString("PROTOCOL"));
	}

	@Test
	void onlyTheOwnerSeesThePasswordAndOnlyTheOwnerOrAnAdministratorDeletes() throws Exception
	{
		JSONObject added = addConnection("ssh", "gone01", "22", "isPrivateConn", "on");
		String id = String.valueOf(added.getLong("resource ID"));
		String account = "ACCOUNT_ID=" + added.getLong("account ID");
		// The owner reads back the stored password "pw".
		assertEquals("pw", TestServer.get("admin", "getPasswordFieldValue", account).getString("passwordValue"));
		// the connection is shared, its password stays its owner's
		assertEquals("", TestServer.get("user", "getPasswordFieldValue", account).getString("passwordValue"));

		// The user's delete of a shared connection is refused without a REASON, and the connection
		// stays.
		JSONObject refused = TestServer.post("user", "DELETE_CONNECTIONS", TestServer.form("RESOURCE_IDS", id));
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertEquals("amp.connection.connection_delete_failure", refused.getString("MESSAGE"));
		assertFalse(refused.has("REASON"));
		assertTrue(seenBy("admin").contains("gone01=SSH"));

		JSONObject deleted = TestServer.post("admin", "DELETE_CONNECTIONS", TestServer.form("RESOURCE_IDS", id));
		assertTrue(deleted.getBoolean("IS_SUCCESS"));
		assertEquals("amp.connection.connection_delete_success", deleted.getString("MESSAGE"));
		assertFalse(seenBy("admin").contains("gone01=SSH"));
		assertFalse(seenBy("user").contains("gone01=SSH"));
		// The audit page is fetched with a raw GET. It must show both the deletion of gone01 and
		// the failed attempt made earlier by the user.
		String audit = TestServer.send(TestServer.request("admin", "/MSPConnectionAudit.ec").GET().build()).body();
		assertTrue(audit.contains("\"CONNECTIONNAME\":\"gone01\"") && audit.contains("amp_Connection_Deleted"), audit);
		assertTrue(audit.contains("amp_Connection_Delete_failed"), audit);
	}
}

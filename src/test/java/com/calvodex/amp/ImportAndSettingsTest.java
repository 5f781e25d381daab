/*
 * Drives the CSV import, advanced connection settings, gateway settings and discovery profiles
 * through TestServer's HTTP helpers, as admin and as user, and checks the JSON each answers. The
 * import takes two requests. Phase ONE posts the file as multipart/form-data and answers its
 * header names; phase TWO maps columns to fields by index. The rows wait in the HTTP session
 * between the phases, so both must go through one HttpClient with a CookieManager. Gateway
 * settings are read back from GatewaySettingView.ec after updates from the form and from the host,
 * which write the same values.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.discovery.AMPConnector;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Importing connections from CSV (J8), advanced settings (J11), gateway settings (J21), discovery profiles (J22). */
class ImportAndSettingsTest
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

	/** Phase ONE with the file as multipart/form-data; with a browser, in its session. */
	static JSONObject importFile(HttpClient browser, String content) throws Exception
	{
		// The boundary carries the current nanoTime so it is unlikely to occur in the CSV text.
		// The body holds one file part named "file" and ends with the closing boundary and its
		// trailing "--".
		String boundary = "----t3" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"connections.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ content + "\r\n--" + boundary + "--\r\n";
		HttpRequest.Builder request = TestServer.request("admin", "/amp/api/csv_conn_import?phase=ONE").header("Content-Type", "multipart/form-data; boundary=" + boundary);
		request.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		// With a browser the request goes in its cookie session, so a later map call finds the
		// rows this phase stored.
		return new JSONObject(browser == null ? TestServer.send(request.build()).body() : browser.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Takes only a browser because phase TWO maps the rows phase ONE left in that browser's
	 * session.
	 */
	static JSONObject map(HttpClient browser, String form) throws Exception
	{
		return new JSONObject(browser.send(TestServer.request("admin", "/amp/api/csv_conn_map").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void csvImportReadsTheFileThenAddsTheMappedRows() throws Exception
	{
		// A post without a multipart file gives 340 and an empty file 343. Row 2, the first data
		// row, is one column short, giving 345. Markup in a cell gives 342. Phase TWO with no
		// stored rows gives 911, and phase THREE answers an empty object.
		assertEquals(340, TestServer.post("admin", "csv_conn_import", "phase=ONE").getInt("status"));
		assertEquals(343, importFile(null, "").getInt("status"));
		JSONObject mismatch = importFile(null, "name,type,dns\nx,ssh\n");
		assertEquals(345, mismatch.getInt("status"));
		assertEquals("column count mismatch! row number: 2", mismatch.getString("message"));
		assertEquals(342, importFile(null, "name,type\n<script>x</script>,ssh\n").getInt("status"));
		assertEquals(911, TestServer.post("admin", "csv_conn_map", "phase=TWO").getInt("status"));
		assertEquals(0, TestServer.post("admin", "csv_conn_map", "phase=THREE").length());

		// the session keeps the rows between the two phases
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The file opens with a byte-order mark and has a padded " ssh ", a blank line and a "-"
		// user for csv3. Phase ONE still answers the five header names without the mark.
		JSONObject one = importFile(browser, "\uFEFFname,type,dns,user,pass\ncsv1, ssh ,csv1.local,root,pw\ncsv2,windows,csv2.local,adm,pw\n\ncsv3,vnc,csv3.local,-,pw\n");
		assertEquals(200, one.getInt("status"), one.toString());
		assertEquals("[\"name\",\"type\",\"dns\",\"user\",\"pass\"]", one.getJSONArray("data").toString());

		// Leaving out the password column is refused with 913. With all five columns and
		// isprivateconn=on the rows import.
		assertEquals(913, map(browser, "phase=TWO&conn_name=0&conn_type=1&conn_dns=2&username=3").getInt("status"));
		JSONObject two = map(browser, "phase=TWO&conn_name=0&conn_type=1&conn_dns=2&username=3&password=4&isprivateconn=on");
		assertTrue(two.getBoolean("IS_SUCCESS"), two.toString());
		// the header row is not imported
		assertEquals("amp.connections.importedSuccessfully", two.getString("MESSAGE"));
		// windows becomes RDP, vnc becomes VNC and the padded ssh becomes SSH, and the user sees
		// all three because they were imported as shared.
		assertTrue(ConnectionsTest.seenBy("user").containsAll(Set.of("csv1=SSH", "csv2=RDP", "csv3=VNC")), ConnectionsTest.seenBy("user") + " " + ConnectionsTest.seenBy("admin"));
		// the rows are gone with the import
		assertEquals(911, map(browser, "phase=TWO&conn_name=0&conn_type=1&conn_dns=2&username=3&password=4").getInt("status"));

		// with isDefaultConnType the type is given, not a column
		assertEquals(200, importFile(browser, "name,dns,user,pass\ncsv4,csv4.local,root,pw\n").getInt("status"));
		// conn_type holds the type name here, not an index, so the other column indexes move down
		// by one.
		JSONObject typed = map(browser, "phase=TWO&conn_name=0&conn_type=ssh&isDefaultConnType=true&conn_dns=1&username=2&password=3");
		assertEquals("amp.connections.importedSuccessfully", typed.getString("MESSAGE"));
		// without isprivateconn=on the imported connection stays its owner's
		assertTrue(ConnectionsTest.seenBy("admin").contains("csv4=SSH"));
		// No connection named "name" exists, so this file's header row was skipped as well.
		assertFalse(ConnectionsTest.seenBy("admin").contains("name=SSH"));
		assertFalse(ConnectionsTest.seenBy("user").contains("csv4=SSH"));
	}

	static JSONObject advSettings(long resourceId) throws Exception
	{
		// An empty body means the connection has no advanced settings, returned as null.
		String body = TestServer.postText("admin", "getAdvConnectionSettings", TestServer.form("resourceId", String.valueOf(resourceId)));
		return body.isEmpty() ? null : new JSONObject(body);
	}

	@Test
	void advancedSettingsAreStoredPerConnectionForEachOfSeveral() throws Exception
	{
		long ssh = TestServer.addConnection("ssh", "adv1", "22").getLong("resource ID");
		long rdp = TestServer.addConnection("rdp", "adv2", "3389").getLong("resource ID");
		long sql = TestServer.addConnection("sql", "adv3", "1433", "addSqlType", "MS SQL Server").getLong("resource ID");
		// A new RDP connection starts with keyboard 1033 and disk mapping on.
		assertEquals("1033", advSettings(rdp).getString("keyboard"));
		assertEquals("on", advSettings(rdp).getString("mapDisk"));

		// RESOURCEID repeats, so one update covers three connections. Each keeps only its
		// protocol's fields: SSH gets terminalType, RDP gets keyboard, serverbpp (read back as
		// server_bpp) and background, and the SQL connection gets none.
		JSONObject updated = TestServer.post("admin", "updateAdvConnectionSettings", TestServer.form("RESOURCEID", String.valueOf(ssh), "RESOURCEID", String.valueOf(rdp),
				"RESOURCEID", String.valueOf(sql), "terminalType", "vt100", "keyboard", "1031", "serverbpp", "24", "background", "on"));
		assertTrue(updated.getBoolean("IS_SUCCESS"), updated.toString());
		assertEquals("{\"PROTOCOL\":\"ssh\",\"terminalType\":\"vt100\"}", advSettings(ssh).toString());
		JSONObject rdpSettings = advSettings(rdp);
		assertEquals("rdp", rdpSettings.getString("PROTOCOL"));
		assertEquals("1031", rdpSettings.getString("keyboard"));
		assertEquals("24", rdpSettings.getString("server_bpp"));
		assertEquals("on", rdpSettings.getString("background"));
		// a flag not sent is off, and then left out
		assertFalse(rdpSettings.has("mapDisk"));
		// The SQL connection, and a request with no resourceId at all, both answer an empty body.
		assertEquals(null, advSettings(sql));
		assertEquals("", TestServer.postText("admin", "getAdvConnectionSettings", null));

		// an SSH update without a terminal type goes back to xterm
		assertTrue(TestServer.post("admin", "updateAdvConnectionSettings", TestServer.form("RESOURCEID", String.valueOf(ssh))).getBoolean("IS_SUCCESS"));
		assertEquals("xterm", advSettings(ssh).getString("terminalType"));
	}

	static JSONObject gatewaySettings() throws Exception
	{
		// The settings sit under gatewaySettingsData in the view's JSON.
		return new JSONObject(TestServer.send(TestServer.request("admin", "/GatewaySettingView.ec").GET().build()).body()).getJSONObject("gatewaySettingsData");
	}

	@Test
	void gatewaySettingsFromTheFormAndFromTheHostShareOneStore() throws Exception
	{
		// Of the four protocols posted, SSLv3 is dropped and the rest keep their posted order,
		// while recwarning "true" stays off.
		JSONObject updated = TestServer.post("admin", "updateGatewaySettings", TestServer.form("port", "9443", "recording", "true", "sslProtocols", "TLSv1.2",
				"sslProtocols", "TLSv1", "sslProtocols", "SSLv3", "sslProtocols", "TLSv1.1", "recwarning", "true", "cipherSuites", "TLS_AES_128_GCM_SHA256"));
		assertTrue(updated.getBoolean("IS_SUCCESS"), updated.toString());
		assertEquals("amp.gatewaysettings.msg.upda.success", updated.getString("MESSAGE"));
		JSONObject settings = gatewaySettings();
		assertEquals("9443", settings.getString("port"));
		assertEquals("TLSv1.2,TLSv1,TLSv1.1", settings.getString("sslProtocols"));
		// only "1" turns the warning on
		assertEquals("false", settings.getString("recwarning"));
		assertEquals("TLS_AES_128_GCM_SHA256", settings.getString("cipherSuites"));

		// three values stand for all three protocols, whatever they are
		TestServer.post("admin", "updateGatewaySettings", TestServer.form("sslProtocols", "a", "sslProtocols", "b", "sslProtocols", "c", "recwarning", "1"));
		// Any three posted values, even unknown ones, are stored as the fixed list
		// TLSv1,TLSv1.1,TLSv1.2, and recwarning "1" turns the warning on.
		assertEquals("TLSv1,TLSv1.1,TLSv1.2", gatewaySettings().getString("sslProtocols"));
		assertEquals("true", gatewaySettings().getString("recwarning"));

		// The host's map sets only the port. recording, set to true by the form, stays true, so
		// the host update leaves other keys as they were.
		Map<String, String> fromHost = new HashMap<String, String>();
		fromHost.put("port", "7443");
		AMPConnector.ampAccess.updateGatewayAttr(fromHost);
		settings = gatewaySettings();
		assertEquals("7443", settings.getString("port"));
		assertEquals("true", settings.getString("recording"));
		// a form without sslProtocols empties them
		TestServer.post("admin", "updateGatewaySettings", TestServer.form("port", "7443"));
		assertEquals("", gatewaySettings().getString("sslProtocols"));
	}

	@Test
	void linuxDiscoveryListsItsProfilesAndTheUsersConnections() throws Exception
	{
		// Three profiles are of type 4 and one of type 1. The type-4 listing holds two, A before
		// B, and omits Dummy_Linux_Discovery_Profile.
		for (Object[] profile : new Object[][] { { "B", "b", 4 }, { "Dummy_Linux_Discovery_Profile", "", 4 }, { "A", "a", 4 }, { "W", "w", 1 } })
		{
			TestServer.insert("INSERT INTO Ptrx_DiscoveryProfiles (NAME, DESCRIPTION, PROFILETYPE) VALUES (?, ?, ?)", profile);
		}
		JSONObject profiles = TestServer.get("admin", "getDiscoveryProfiles", "DISCOVERY_TYPE=4");
		assertEquals(2, profiles.getJSONArray("profiles").length(), profiles.toString());
		assertEquals("A", profiles.getJSONArray("profiles").getJSONObject(0).getString("NAME"));
		assertEquals("B", profiles.getJSONArray("profiles").getJSONObject(1).getString("NAME"));

		// disc2 is shared and disc1 is not: admin sees both, disc1 listed first, while the user
		// sees only disc2.
		TestServer.addConnection("ssh", "disc2", "22", "isPrivateConn", "on");
		TestServer.addConnection("ssh", "disc1", "22");
		JSONObject forAdmin = TestServer.get("admin", "getNewDiscoveryProfiles", "DISCOVERY_TYPE=4");
		assertEquals("discovery-profile-template", forAdmin.getString("templateName"));
		assertTrue(forAdmin.getBoolean("isLinux"));
		String names = forAdmin.getJSONArray("connections").toString();
		// An indexOf above 0 holds whenever the name is present, since the array text opens with a
		// bracket; the second check puts disc1 before disc2.
		assertTrue(names.indexOf("\"disc1\"") > 0 && names.indexOf("\"disc1\"") < names.indexOf("\"disc2\""), names);
		String forUser = TestServer.get("user", "getNewDiscoveryProfiles", "DISCOVERY_TYPE=4").getJSONArray("connections").toString();
		assertTrue(forUser.contains("\"disc2\"") && !forUser.contains("\"disc1\""), forUser);

		// Type 1 answers an empty object here, and a non-numeric type answers an empty body.
		assertEquals(0, TestServer.get("admin", "getNewDiscoveryProfiles", "DISCOVERY_TYPE=1").length());
		assertEquals("", TestServer.getText("admin", "getDiscoveryProfiles", "DISCOVERY_TYPE=linux"));
	}
}

/*
 * Drives the SFTP file manager and its transfer history end to end through TestServer, mostly as
 * admin, with the ordinary user as the outsider. start() boots the server and registers two SSH
 * connections, lin1 and lin2, whose resource and account ids go into the static fields every test
 * reads. Each resource's remote file system is a local folder, so tests seed files there, then
 * connect to get an sshObj session key that each later call carries. The helpers build the query
 * or form strings for download, transfer and history calls. All tests share one server and these
 * folders, so files written by one test stay in place for the others.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SFTP file manager (J17) and its transfer history panel (J18), on SSH connections as admin. */
class SftpTest
{
	/**
	 * Ids of lin1 and lin2, set once in start(); each test uses res1/acc1 as the source side and
	 * res2/acc2 as the destination side of its transfers.
	 */
	static long res1;
	static long acc1;
	static long res2;
	static long acc2;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		JSONObject one = addSsh("lin1");
		JSONObject two = addSsh("lin2");
		res1 = one.getLong("resource ID");
		acc1 = one.getLong("account ID");
		res2 = two.getLong("resource ID");
		acc2 = two.getLong("account ID");
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestServer.stop();
	}

	/**
	 * Adds an SSH connection with the given name on port 22 and returns the server's reply, from
	 * which start() reads the resource and account ids.
	 */
	static JSONObject addSsh(String name) throws Exception
	{
		return TestServer.addConnection("ssh", name, "22");
	}

	/** The folder that is the resource's remote file system. */
	static File folder(long resourceId)
	{
		// The path is resolved against the amp.data.dir system property, and mkdirs creates the
		// folder on first use, so tests can write files into it before any session opens.
		File folder = new File(System.getProperty("amp.data.dir"), "sftp/" + resourceId);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Opens an SFTP session for the resource with that account; on success the reply holds the
	 * listing of / and the sshObj key that every later call on the session needs.
	 */
	static JSONObject connect(long resourceId, long accountId) throws Exception
	{
		return TestServer.post("admin", "connectRemoteDirectory", TestServer.form("RESOURCEID", "" + resourceId, "ACCOUNTID", "" + accountId));
	}

	/**
	 * Flattens a listing reply into its file names in server order, separated by single spaces,
	 * with a slash after each directory; a folder sub and a file a.txt give "sub/ a.txt", and an
	 * empty list gives "" after the trim.
	 */
	static String names(JSONObject listing)
	{
		StringBuilder sb = new StringBuilder();
		JSONArray files = listing.getJSONArray("fileList");
		for (int i = 0; i < files.length(); i++)
		{
			sb.append(files.getJSONObject(i).getString("fileName")).append(files.getJSONObject(i).getBoolean("isDirectory") ? "/ " : " ");
		}
		return sb.toString().trim();
	}

	/**
	 * Sends a GET whose query carries one DownloadFileName parameter per file, and keeps the body
	 * as raw bytes so binary and zip contents can be compared exactly.
	 */
	static HttpResponse<byte[]> download(String key, String dir, String... files) throws Exception
	{
		StringBuilder query = new StringBuilder(TestServer.form("requestType", "DownloadFiles", "sshObj", key, "defaultDir", dir));
		for (String file : files)
		{
			query.append('&').append(TestServer.form("DownloadFileName", file));
		}
		return HttpClient.newHttpClient().send(TestServer.request("admin", "/amp/api/DownloadFiles?" + query).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Builds the transferFiles form for two sessions, both at /, with isSrcToDesc=true so files go
	 * from the first key to the second; the reverse transfer test swaps that text for false.
	 */
	static String transferForm(String from, String to, String... files)
	{
		StringBuilder form = new StringBuilder(TestServer.form("sshObj", from, "defaultDir", "/", "sshObjDESC", to, "defaultDirDESC", "/", "isSrcToDesc", "true"));
		for (String file : files)
		{
			form.append('&').append(TestServer.form("transferFileName", file));
		}
		return form.toString();
	}

	/**
	 * Fetches the transfer history; query carries the paging, cursor or keyword parameters, or is
	 * null for the default list.
	 */
	static JSONObject history(String query) throws Exception
	{
		return TestServer.get("admin", "getSFTPTransfersDetails", query);
	}

	/**
	 * Returns the first history row whose FILE_NAME matches, or null when no row does, so callers
	 * can also assert that a row is gone.
	 */
	static JSONObject entry(JSONObject history, String fileName)
	{
		JSONArray transfers = history.getJSONArray("sftp_transfers");
		for (int i = 0; i < transfers.length(); i++)
		{
			if (fileName.equals(transfers.getJSONObject(i).getString("FILE_NAME")))
			{
				return transfers.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	void fileManagerBrowsesUploadsDownloadsTransfersDeletesAndReleasesSessions() throws Exception
	{
		// Seeds lin1's remote tree with a.txt at the top and a folder sub holding b.txt and c.txt.
		Files.writeString(new File(folder(res1), "a.txt").toPath(), "alpha");
		new File(folder(res1), "sub").mkdirs();
		Files.writeString(new File(folder(res1), "sub/b.txt").toPath(), "beta");
		Files.writeString(new File(folder(res1), "sub/c.txt").toPath(), "gamma");

		// SSH and RDP connections take part, a VNC one does not
		TestServer.addConnection("rdp", "win1", "3389", "addConnUsername", "adm");
		TestServer.addConnection("vnc", "vnc1", "5900", "addConnUsername", "");
		// The reply is keyed by connection name and also carries the file_transfer_limit setting.
		JSONObject eligible = TestServer.post("admin", "GET_CONNECTIONS_FOR_TRANSFER", null);
		assertTrue(eligible.has("lin1") && eligible.has("lin2") && eligible.has("win1"), eligible.toString());
		assertFalse(eligible.has("vnc1"), eligible.toString());
		assertEquals(100, eligible.getInt("file_transfer_limit"));

		JSONObject connected = connect(res1, acc1);
		assertTrue(connected.getBoolean("IS_SUCCESS"), connected.toString());
		assertFalse(connected.getBoolean("commandControlConfigured"));
		// The folder sub is listed before a.txt, which alphabetical order alone would not give.
		assertEquals("sub/ a.txt", names(connected));
		String key = connected.getString("sshObj");
		assertTrue(key.startsWith(res1 + "_PMP_"), key);

		// Entering sub moves the session's current directory to /sub; the back call, with
		// isBack=true and an empty dirName, returns it to /.
		JSONObject inside = TestServer.post("admin", "goInsideFolder", TestServer.form("dirName", "sub", "sshObj", key, "isBack", "false", "colType", "0", "sortOrder", "0"));
		assertEquals("/sub", inside.getString("defaultDir"));
		assertEquals("b.txt c.txt", names(inside));
		JSONObject back = TestServer.post("admin", "goInsideFolder", TestServer.form("dirName", "", "sshObj", key, "isBack", "true", "colType", "0", "sortOrder", "0"));
		assertEquals("/", back.getString("defaultDir"));

		// 300000 random bytes from a fixed seed give the same non-text payload on every run for a
		// byte-for-byte round trip.
		byte[] content = new byte[300000];
		new Random(7).nextBytes(content);
		JSONObject uploaded = new JSONObject(TestServer.upload("admin", "uploadLocalFile", TestServer.form("sshObj", key, "defaultDir", "/"), "file", "up.bin", content));
		assertTrue(uploaded.getBoolean("IS_SUCCESS"), uploaded.toString());
		assertFalse(uploaded.getBoolean("isCloseDialog"));
		// A single file comes back under its own name rather than inside a zip.
		HttpResponse<byte[]> one = download(key, "/", "up.bin");
		assertEquals("attachment; filename=up.bin", one.headers().firstValue("Content-Disposition").orElse(""));
		assertArrayEquals(content, one.body());

		// several files come as one zip named after the folder
		HttpResponse<byte[]> several = download(key, "/sub", "b.txt", "c.txt");
		assertEquals("attachment; filename=sub.zip", several.headers().firstValue("Content-Disposition").orElse(""));
		Set<String> entries = new HashSet<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(several.body())))
		{
			// Records each entry as name:length; b.txt holds beta, 4 bytes, and c.txt holds gamma,
			// 5 bytes.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			{
				entries.add(e.getName() + ":" + zip.readAllBytes().length);
			}
		}
		assertEquals(Set.of("b.txt:4", "c.txt:5"), entries);

		String key2 = connect(res2, acc2).getString("sshObj");
		// The transfer copies up.bin from lin1's folder into lin2's, checked byte for byte.
		JSONObject transferred = TestServer.post("admin", "transferFiles", transferForm(key, key2, "up.bin"));
		assertTrue(transferred.getBoolean("IS_SUCCESS"), transferred.toString());
		assertArrayEquals(content, Files.readAllBytes(new File(folder(res2), "up.bin").toPath()));
		Files.writeString(new File(folder(res2), "r.txt").toPath(), "back");
		// With isSrcToDesc=false the same two keys move r.txt from the second session's folder
		// into the first.
		JSONObject reverse = TestServer.post("admin", "transferFiles", transferForm(key, key2, "r.txt").replace("isSrcToDesc=true", "isSrcToDesc=false"));
		assertTrue(reverse.getBoolean("IS_SUCCESS"), reverse.toString());
		assertEquals("back", Files.readString(new File(folder(res1), "r.txt").toPath()));

		// The delete reply carries the refreshed listing: up.bin is gone and r.txt, just brought
		// over from lin2, remains.
		JSONObject deleted = TestServer.post("admin", "deleteSFTPFiles", TestServer.form("file_name", "up.bin", "sshObj", key));
		assertTrue(deleted.getBoolean("IS_SUCCESS"), deleted.toString());
		assertEquals("sub/ a.txt r.txt", names(deleted));
		assertFalse(new File(folder(res1), "up.bin").exists());

		// a second window keeps the session until both let it go; disconnect closes at once
		assertTrue(TestServer.post("admin", "reserveUISession", TestServer.form("sshObj", key)).getBoolean("IS_SUCCESS"));
		assertFalse(TestServer.post("admin", "decrementUISession", TestServer.form("sshObj", key)).getBoolean("isDisconnected"));
		assertTrue(TestServer.post("admin", "decrementUISession", TestServer.form("sshObj", key)).getBoolean("isDisconnected"));
		// disconnectScpObj ends key2 at once without counting holders, after which both keys are
		// refused.
		TestServer.postText("admin", "disconnectScpObj", TestServer.form("sshObj", key2));
		for (String gone : new String[] { key, key2 })
		{
			JSONObject refused = TestServer.post("admin", "goInsideFolder", TestServer.form("dirName", "", "sshObj", gone, "isBack", "true", "colType", "0", "sortOrder", "0"));
			assertFalse(refused.getBoolean("IS_SUCCESS"), refused.toString());
		}
	}

	@Test
	void sessionsRefuseOtherUsersOversizedFilesAndCommandControl() throws Exception
	{
		// 1048577 bytes is one byte more than 1024*1024, which the test expects to exceed the 1 MB
		// limit set below.
		Files.write(new File(folder(res1), "big.bin").toPath(), new byte[1024 * 1024 + 1]);
		String key = connect(res1, acc1).getString("sshObj");
		String key2 = connect(res2, acc2).getString("sshObj");

		// The ordinary user presents admin's session key; the server refuses with an
		// unauthorised-access message and big.bin stays on disk.
		JSONObject foreign = TestServer.post("user", "deleteSFTPFiles", TestServer.form("file_name", "big.bin", "sshObj", key));
		assertFalse(foreign.getBoolean("IS_SUCCESS"));
		assertTrue(foreign.getString("MESSAGE").contains("unauthorised_access_to_sftp_session"), foreign.toString());
		assertTrue(new File(folder(res1), "big.bin").exists());

		// The limit is set only around these calls; the finally block clears the property so the
		// other tests run without it.
		System.setProperty("amp.sftp.fileSizeLimitMB", "1");
		try
		{
			String upload = TestServer.upload("admin", "uploadLocalFile", TestServer.form("sshObj", key, "defaultDir", "/"), "file", "big2.bin", new byte[1024 * 1024 + 1]);
			assertTrue(new JSONObject(upload).getString("MESSAGE").contains("transfer_limit_exceeded"), upload);
			assertFalse(new File(folder(res1), "big2.bin").exists());
			// A refused download answers with an error text in the body instead of the file
			// contents.
			String down = new String(download(key, "/", "big.bin").body(), StandardCharsets.UTF_8);
			assertTrue(down.contains("transfer_limit_exceeded"), down);
			JSONObject transfer = TestServer.post("admin", "transferFiles", transferForm(key, key2, "big.bin"));
			assertTrue(transfer.getString("MESSAGE").contains("transfer_limit_exceeded"), transfer.toString());
			assertFalse(new File(folder(res2), "big.bin").exists());
		}
		finally
		{
			System.clearProperty("amp.sftp.fileSizeLimitMB");
		}

		// a command group on the account refuses the SFTP session
		JSONObject lin3 = addSsh("lin3");
		long command = TestServer.post("admin", "addSshCommand", TestServer.form("commandName", "sftp-test-cmd")).getLong("COMMAND_ID");
		// A deny list (isAllowList=false) holding one command, attached to lin3's account; with it
		// in place, connect reports commandControlConfigured and returns no session key.
		long group = TestServer.post("admin", "addCommandGroup", TestServer.form("groupName", "no-rm", "commandIds", "" + command, "isAllowList", "false")).getLong("GROUP_ID");
		TestServer.post("admin", "associateCommandGroupToAccount", TestServer.form("accountId", "" + lin3.getLong("account ID"), "groupIds", "" + group));
		JSONObject refused = connect(lin3.getLong("resource ID"), lin3.getLong("account ID"));
		assertTrue(refused.getBoolean("commandControlConfigured"), refused.toString());
		assertFalse(refused.getBoolean("IS_SUCCESS"));
		assertFalse(refused.has("sshObj"));
	}

	@Test
	void historyListsTransfersWithStatusAndDurationPagesAndCloses() throws Exception
	{
		// One transfer of each kind, on names no other test uses, so entry() finds them among rows
		// the other tests leave behind.
		Files.writeString(new File(folder(res1), "h-down.txt").toPath(), "down");
		Files.writeString(new File(folder(res1), "h-move.txt").toPath(), "move");
		String key = connect(res1, acc1).getString("sshObj");
		String key2 = connect(res2, acc2).getString("sshObj");
		TestServer.upload("admin", "uploadLocalFile", TestServer.form("sshObj", key, "defaultDir", "/"), "file", "h-up.txt", "up".getBytes(StandardCharsets.UTF_8));
		download(key, "/", "h-down.txt");
		TestServer.post("admin", "transferFiles", transferForm(key, key2, "h-move.txt"));

		JSONObject all = history(null);
		// Each row gives name, TRANSFER_TYPE, FROM_RESOURCE and TO_RESOURCE: the upload is type 0
		// with only a destination, the download 1 with only a source, the transfer 2 with both;
		// null means the key is absent.
		String[][] expected = { { "h-up.txt", "0", null, "lin1" }, { "h-down.txt", "1", "lin1", null }, { "h-move.txt", "2", "lin1", "lin2" } };
		for (String[] e : expected)
		{
			JSONObject item = entry(all, e[0]);
			assertTrue(item != null, e[0] + " in " + all);
			assertEquals(Integer.parseInt(e[1]), item.getInt("TRANSFER_TYPE"));
			// Each of these completed transfers shows status 1 and a TOTAL_DURATION in hh:mm:ss
			// form.
			assertEquals(1, item.getInt("TRANSFER_STATUS"));
			assertTrue(item.getString("TOTAL_DURATION").matches("\\d\\d:\\d\\d:\\d\\d"), item.toString());
			assertEquals(e[2], item.optString("FROM_RESOURCE", null));
			assertEquals(e[3], item.optString("TO_RESOURCE", null));
		}
		int total = all.getJSONArray("sftp_transfers").length();
		// A non-numeric pageSize returns the same number of rows as the request with no query.
		assertEquals(total, history("pageSize=ABC").getJSONArray("sftp_transfers").length());

		// newest first, two a page; the next page starts after the cursor
		JSONObject page = history("pageSize=2");
		JSONArray items = page.getJSONArray("sftp_transfers");
		assertEquals(2, items.length());
		assertTrue(page.getBoolean("hasMore"));
		assertEquals("h-move.txt", items.getJSONObject(0).getString("FILE_NAME"));
		// cursorId is the id of the last row on the page; it and cursorTime are sent back to fetch
		// the next page.
		assertEquals(items.getJSONObject(1).getLong("TRANSFER_ID"), page.getLong("cursorId"));
		JSONObject next = history("pageSize=2&cursorId=" + page.getLong("cursorId") + "&cursorTime=" + page.getLong("cursorTime"));
		// The next page begins exactly at the third row of the full list.
		assertEquals(all.getJSONArray("sftp_transfers").getJSONObject(2).getLong("TRANSFER_ID"), next.getJSONArray("sftp_transfers").getJSONObject(0).getLong("TRANSFER_ID"));

		// The keyword filter leaves a single row here, so hasMore is false.
		JSONObject keyword = history("keyword=down");
		assertEquals(1, keyword.getJSONArray("sftp_transfers").length());
		assertFalse(keyword.getBoolean("hasMore"));

		// Closing one transfer drops only its row from the list; a close with no form fails with a
		// message, and closeAll empties the history.
		long closed = entry(all, "h-down.txt").getLong("TRANSFER_ID");
		assertTrue(TestServer.post("admin", "closeSFTPTransfer", TestServer.form("transferId", "" + closed)).getBoolean("isSuccess"));
		JSONObject after = history(null);
		assertEquals(null, entry(after, "h-down.txt"));
		assertEquals(total - 1, after.getJSONArray("sftp_transfers").length());
		assertEquals("Error closing transfer", TestServer.post("admin", "closeSFTPTransfer", null).getString("message"));
		assertTrue(TestServer.post("admin", "closeSFTPTransfer", TestServer.form("closeAll", "true")).getBoolean("isSuccess"));
		assertEquals(0, history(null).getJSONArray("sftp_transfers").length());
	}

	@Test
	void cancelStopsARunningDownload() throws Exception
	{
		// a named pipe holds the download open until the test writes to it
		File pipe = new File(folder(res1), "slow.pipe");
		// mkfifo has to be available and exit with 0; opening the pipe for reading then blocks
		// until a writer opens it.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		String key = connect(res1, acc1).getString("sshObj");
		// The download runs on another thread because it blocks on the pipe while this thread
		// finds and cancels it.
		CompletableFuture<HttpResponse<byte[]>> pending = CompletableFuture.supplyAsync(() -> {
			try
			{
				return download(key, "/", "slow.pipe");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		try
		{
			JSONObject running = null;
			// Polls the history every 50 ms for up to 20 s until slow.pipe shows status 0, the
			// in-progress state the cancel needs.
			for (long end = System.currentTimeMillis() + 20000; running == null && System.currentTimeMillis() < end; Thread.sleep(50))
			{
				JSONObject item = entry(history(null), "slow.pipe");
				running = item != null && item.getInt("TRANSFER_STATUS") == 0 ? item : null;
			}
			assertTrue(running != null, "download in progress");
			String form = TestServer.form("transferId", "" + running.getLong("TRANSFER_ID"), "auditId", "" + running.getLong("AUDITID"), "sshObjKey", key);
			// The ordinary user cannot cancel admin's transfer; admin can, with the transferId,
			// auditId and session key.
			assertFalse(TestServer.post("user", "cancelSFTPTransfer", form).getBoolean("isSuccess"));
			JSONObject cancel = TestServer.post("admin", "cancelSFTPTransfer", form);
			assertTrue(cancel.getBoolean("isSuccess"), cancel.toString());
		}
		finally
		{
			// Writing to the pipe unblocks the download if it is still waiting, so pending can
			// finish even when an assertion above failed.
			if (!pending.isDone())
			{
				try (FileOutputStream out = new FileOutputStream(pipe))
				{
					out.write("partial".getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		// The cancelled download ends with a JSON failure body, and its history row takes status 3
		// with a title that mentions the cancel.
		String body = new String(pending.get(20, TimeUnit.SECONDS).body(), StandardCharsets.UTF_8);
		assertFalse(new JSONObject(body).getBoolean("IS_SUCCESS"), body);
		JSONObject cancelled = entry(history(null), "slow.pipe");
		assertEquals(3, cancelled.getInt("TRANSFER_STATUS"));
		assertTrue(cancelled.getString("operation_title").contains("cancelled"), cancelled.toString());
	}
}

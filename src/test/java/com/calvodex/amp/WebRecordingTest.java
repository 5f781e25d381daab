package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPAccessInterface;
import com.adventnet.passtrix.discovery.AMPConnector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Web session recordings handed over by the host (issue 7, J16): stored, listed, deleted on approval, purged, copied. */
class WebRecordingTest
{
	static long accountId;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		accountId = TestServer.addConnection("ssh", "intranet", "22", "isPrivateConn", "on").getLong("account ID");
		// the host keeps the resource's URL
		UpdateQueryImpl url = new UpdateQueryImpl("Ptrx_Resource");
		url.setUpdateColumn("RESOURCEURL", "https://intranet.local/app");
		PersistenceHandler.persistence.update(url);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestServer.stop();
	}

	/** A request signed in as the user, as the host hands it over. */
	static HttpServletRequest requestOf(String user)
	{
		Principal principal = () -> user;
		return (HttpServletRequest) Proxy.newProxyInstance(WebRecordingTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getUserPrincipal".equals(method.getName()) ? principal : "getRemoteAddr".equals(method.getName()) ? "127.0.0.1" : null);
	}

	static JSONArray rows(String user, String view) throws Exception
	{
		String body = TestServer.send(TestServer.request(user, "/" + view + ".ec").GET().build()).body();
		return new JSONObject(body).getJSONArray("rows");
	}

	static List<Long> ids(JSONArray rows)
	{
		List<Long> ids = new ArrayList<Long>();
		for (Object row : rows)
		{
			ids.add(((JSONObject) row).getJSONObject("cells").getLong("AMP_WebsiteRecordedSessionInfo.RECORDING_ID"));
		}
		return ids;
	}

	static JSONObject store(AMPAccessInterface host, Long recordingId, boolean last, byte[] chunk) throws Exception
	{
		JSONObject params = new JSONObject().put("accountId", accountId).put("loggedInUserName", "user").put("ipAddress", "127.0.0.1")
				.put("origin", 2).put("isLastChunk", last);
		if (recordingId != null)
		{
			params.put("recordingId", recordingId.toString());
		}
		return host.storeRecordedSession(params, new ByteArrayInputStream(chunk), "websession-1");
	}

	@Test
	void storedRecordingsAreListedAndDeletedOnlyWhenAnotherUserApproves() throws Exception
	{
		AMPAccessInterface host = AMPConnector.ampAccess;
		long first = store(host, null, false, new byte[] { 1, 2 }).getLong("RECORDING_ID");
		assertTrue(store(host, first, true, new byte[] { 3 }).getBoolean("IS_SUCCESS"));
		long second = store(host, null, true, new byte[] { 4 }).getLong("RECORDING_ID");
		// a closed recording takes no more parts
		assertFalse(store(host, first, true, new byte[] { 5 }).getBoolean("IS_SUCCESS"));

		File folder = new File(System.getProperty("amp.data.dir"), "recordings");
		File firstFile = new File(folder, "websession_" + first + ".rec");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(firstFile.toPath()));
		assertTrue(new File(folder, "websession_" + second + ".rec").isFile());
		JSONArray listed = rows("admin", "ACWebsiteRecordedSession");
		assertTrue(ids(listed).containsAll(List.of(first, second)), listed.toString());
		JSONObject listedCells = listed.getJSONObject(0).getJSONObject("cells");
		assertEquals("https://intranet.local/app", listedCells.get("AMP_WebsiteRecordedSessionInfo.RESOURCE_URL"), listedCells.toString());
		assertEquals("HTTPS Gateway", listedCells.get("AMP_WebsiteRecordedSessionInfo.ORIGIN"));

		assertTrue(host.raiseDeleteSessionPlayBackRequest(first, requestOf("user")));
		assertEquals(0, rows("user", "WebsiteRecordedSessionDeleteApproval").length());
		JSONArray pending = rows("admin", "WebsiteRecordedSessionDeleteApproval");
		assertEquals(1, pending.length(), pending.toString());
		assertEquals(first, pending.getJSONObject(0).getJSONObject("cells").getLong("AMP_WebsiteRecordedSessionInfo.RECORDING_ID"));
		// the requester cannot approve their own request
		assertFalse(host.handleApproveRejectStatusOfDelete(first, true, requestOf("user")));
		assertTrue(host.handleApproveRejectStatusOfDelete(first, true, requestOf("admin")));
		assertFalse(firstFile.exists());
		assertFalse(ids(rows("admin", "ACWebsiteRecordedSession")).contains(first));
		String deletions = "";
		for (Object audit : rows("admin", "MSPUserAudit"))
		{
			JSONObject cells = ((JSONObject) audit).getJSONObject("cells");
			deletions += "java.AuditConstants.web_session_recording_deleted".equals(cells.get("OPERATIONTYPE")) ? cells.get("OPERATEDBY") + "<" + cells.get("REASON") : "";
		}
		assertEquals("admin<user", deletions);

		// a rejected request only clears the request
		assertTrue(host.raiseDeleteSessionPlayBackRequest(second, requestOf("user")));
		assertTrue(host.handleApproveRejectStatusOfDelete(second, false, requestOf("admin")));
		assertEquals(0, rows("admin", "WebsiteRecordedSessionDeleteApproval").length());
		assertTrue(ids(rows("admin", "ACWebsiteRecordedSession")).contains(second));
		assertTrue(new File(folder, "websession_" + second + ".rec").isFile());
	}

	@Test
	void purgeRemovesWhatIsPastRetentionAndCopyingToTheSecondaryLocationCopiesTheFiles() throws Exception
	{
		AMPAccessInterface host = AMPConnector.ampAccess;
		long old = store(host, null, true, new byte[] { 6 }).getLong("RECORDING_ID");
		long recent = store(host, null, true, new byte[] { 7, 8 }).getLong("RECORDING_ID");
		File folder = new File(System.getProperty("amp.data.dir"), "recordings");
		File secondary = new File(System.getProperty("amp.data.dir"), "secondary");
		host.copyWebSessionsFromPrimToSec(secondary.getPath(), folder.getPath(), true, false);
		assertArrayEquals(new byte[] { 6 }, Files.readAllBytes(new File(secondary, "websession_" + old + ".rec").toPath()));
		assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(secondary, "websession_" + recent + ".rec").toPath()));

		// as the host's clock would have it: started 31 and 29 days ago, retention 30 days by default
		for (long[] idAndDays : new long[][] { { old, 31 }, { recent, 29 } })
		{
			UpdateQueryImpl age = new UpdateQueryImpl("AMP_WebsiteRecordedSessionInfo");
			age.setUpdateColumn("START_TIME", new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(idAndDays[1])));
			age.setCriteria(new Criteria(Column.getColumn("AMP_WebsiteRecordedSessionInfo", "RECORDING_ID"), idAndDays[0], QueryConstants.EQUAL));
			assertEquals(1, PersistenceHandler.persistence.update(age));
		}
		host.purgeWebRecordedSessionAuditForAllOrgs();
		assertFalse(new File(folder, "websession_" + old + ".rec").exists());
		assertTrue(new File(folder, "websession_" + recent + ".rec").isFile());
		List<Long> listed = ids(rows("admin", "ACWebsiteRecordedSession"));
		assertFalse(listed.contains(old), listed.toString());
		assertTrue(listed.contains(recent), listed.toString());
	}
}

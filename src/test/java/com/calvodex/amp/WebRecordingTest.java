/*
 * Checks web session recordings that arrive as multipart uploads at the host calls, where each
 * upload appends a part to a file under the data folder's recordings folder and the views list the
 * stored rows. The store helper builds the request parameters: it leaves out recordingId to open a
 * new recording and sets isLastChunk to close one. A deletion needs a request from one user and an
 * approval from another, and the audit log records the approver and the requester. The second test
 * copies the files to another folder, ages two rows in the database, then restarts on the same
 * database so the start can purge the older one.
 */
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

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web session recordings handed over by the host through its calls /host/&lt;call&gt; (issue 17, J16):
 * stored, listed, deleted on approval, copied, purged at start.
 */
class WebRecordingTest
{
	/**
	 * Account ID of the HTTPS connection that every stored part names, so all recordings here
	 * belong to one connection.
	 */
	static long accountId;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		// The address carries a scheme and a path; the listed RESOURCE_URL later shows it without
		// the scheme.
		JSONObject added = TestServer.addConnection("https", "intranet", "443", "addConnIPAddress", "https://intranet.local/app");
		accountId = added.getLong("account ID");
		// the administrator turns gateway recording on for the connection
		host("admin", "changeAccountSettings", "webSessionRecording", "true", "resourceId", String.valueOf(added.getLong("resource ID")),
				"webSessionRecording1", "HTTPS_GATEWAY_RECORDING");
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestServer.stop();
	}

	/** POST /host/&lt;call&gt; as the user, the form made of the name/value pairs; the answer. */
	static String host(String user, String call, String... pairs) throws Exception
	{
		// The path begins with "/", so postText sends it as it is instead of under /amp/api.
		return TestServer.postText(user, "/host/" + call, TestServer.form(pairs));
	}

	/**
	 * Unlike the table-view helper, this one checks no status code; a body that is not JSON fails
	 * in the JSONObject constructor.
	 */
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
			// In these views the cell keys are qualified with the table name.
			ids.add(((JSONObject) row).getJSONObject("cells").getLong("AMP_WebsiteRecordedSessionInfo.RECORDING_ID"));
		}
		return ids;
	}

	/** The recorder's upload of a part of a recording of admin's web session through the HTTPS gateway. */
	static JSONObject store(Long recordingId, boolean last, byte[] chunk) throws Exception
	{
		JSONObject params = new JSONObject().put("accountId", accountId).put("loggedInUserName", "admin").put("ipAddress", "127.0.0.1")
				.put("origin", 2).put("clientType", 19).put("isLastChunk", last);
		// Without a recordingId the call opens a new recording and answers its RECORDING_ID; with
		// one, the part goes to that recording.
		if (recordingId != null)
		{
			params.put("recordingId", recordingId.toString());
		}
		// requestParams travels as JSON in the query string, and the bytes go as the file field
		// uploadedInputStream.
		return new JSONObject(TestServer.upload("admin", "/host/storeRecordedSession", TestServer.form("requestParams", params.toString(), "sessionId", "websession-1"),
				"uploadedInputStream", "part.rec", chunk));
	}

	@Test
	void uploadedRecordingsAreListedAndDeletedOnlyWhenAnotherUserApproves() throws Exception
	{
		// first gets two parts, [1,2] and then [3], which closes it; second is closed by its only
		// part.
		long first = store(null, false, new byte[] { 1, 2 }).getLong("RECORDING_ID");
		assertTrue(store(first, true, new byte[] { 3 }).getBoolean("IS_SUCCESS"));
		long second = store(null, true, new byte[] { 4 }).getLong("RECORDING_ID");
		// a closed recording takes no more parts
		assertFalse(store(first, true, new byte[] { 5 }).getBoolean("IS_SUCCESS"));

		File folder = new File(System.getProperty("amp.data.dir"), "recordings");
		File firstFile = new File(folder, "websession_" + first + ".rec");
		// Parts are appended in order, so the file holds 1, 2, 3.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(firstFile.toPath()));
		assertTrue(new File(folder, "websession_" + second + ".rec").isFile());
		JSONArray listed = rows("admin", "ACWebsiteRecordedSession");
		assertTrue(ids(listed).containsAll(List.of(first, second)), listed.toString());
		// Both recordings share the one connection, so whichever row is listed first carries the
		// same address and origin.
		JSONObject listedCells = listed.getJSONObject(0).getJSONObject("cells");
		// the gateway's client records the connection's address
		assertEquals("intranet.local/app", listedCells.get("AMP_WebsiteRecordedSessionInfo.RESOURCE_URL"), listedCells.toString());
		assertEquals("HTTPS Gateway", listedCells.get("AMP_WebsiteRecordedSessionInfo.ORIGIN"));

		// These host calls answer the plain text "true" or "false", not JSON.
		assertEquals("true", host("user", "raiseDeleteSessionPlayBackRequest", "recordingId", String.valueOf(first)));
		// Pending requests are shown to admin but not to the user who raised them.
		assertEquals(0, rows("user", "WebsiteRecordedSessionDeleteApproval").length());
		JSONArray pending = rows("admin", "WebsiteRecordedSessionDeleteApproval");
		assertEquals(1, pending.length(), pending.toString());
		assertEquals(first, pending.getJSONObject(0).getJSONObject("cells").getLong("AMP_WebsiteRecordedSessionInfo.RECORDING_ID"));
		// the requester cannot approve their own request
		assertEquals("false", host("user", "handleApproveRejectStatusOfDelete", "recordingId", String.valueOf(first), "isApprove", "true"));
		assertEquals("true", host("admin", "handleApproveRejectStatusOfDelete", "recordingId", String.valueOf(first), "isApprove", "true"));
		assertFalse(firstFile.exists());
		assertFalse(ids(rows("admin", "ACWebsiteRecordedSession")).contains(first));
		// Joins OPERATEDBY<REASON for every deletion entry, so one entry approved by admin with
		// the requester as reason gives "admin<user"; a missing or extra entry changes the string.
		String deletions = "";
		for (Object audit : rows("admin", "MSPUserAudit"))
		{
			JSONObject cells = ((JSONObject) audit).getJSONObject("cells");
			deletions += "java.AuditConstants.web_session_recording_deleted".equals(cells.get("OPERATIONTYPE")) ? cells.get("OPERATEDBY") + "<" + cells.get("REASON") : "";
		}
		assertEquals("admin<user", deletions);

		// a rejected request only clears the request
		assertEquals("true", host("user", "raiseDeleteSessionPlayBackRequest", "recordingId", String.valueOf(second)));
		assertEquals("true", host("admin", "handleApproveRejectStatusOfDelete", "recordingId", String.valueOf(second), "isApprove", "false"));
		assertEquals(0, rows("admin", "WebsiteRecordedSessionDeleteApproval").length());
		assertTrue(ids(rows("admin", "ACWebsiteRecordedSession")).contains(second));
		assertTrue(new File(folder, "websession_" + second + ".rec").isFile());
	}

	@Test
	void copyingToTheSecondaryLocationCopiesTheFilesAndAStartPurgesWhatIsPastRetention() throws Exception
	{
		// Two fresh single-part recordings, separate from any the other test left.
		long old = store(null, true, new byte[] { 6 }).getLong("RECORDING_ID");
		long recent = store(null, true, new byte[] { 7, 8 }).getLong("RECORDING_ID");
		File folder = new File(System.getProperty("amp.data.dir"), "recordings");
		File secondary = new File(System.getProperty("amp.data.dir"), "secondary");
		// The bytes of each file are compared in the secondary folder below.
		host("admin", "copyWebSessionsFromPrimToSec", "newLocation", secondary.getPath(), "oldLocation", folder.getPath(), "isSecondary", "true",
				"isLocationChange", "false");
		assertArrayEquals(new byte[] { 6 }, Files.readAllBytes(new File(secondary, "websession_" + old + ".rec").toPath()));
		assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(secondary, "websession_" + recent + ".rec").toPath()));

		// as the host's clock would have it: started 31 and 29 days ago, retention 30 days by default
		for (long[] idAndDays : new long[][] { { old, 31 }, { recent, 29 } })
		{
			UpdateQueryImpl age = new UpdateQueryImpl("AMP_WebsiteRecordedSessionInfo");
			// Each pair holds a recording id and an age in days, and START_TIME is set that far
			// back from now.
			age.setUpdateColumn("START_TIME", new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(idAndDays[1])));
			age.setCriteria(new Criteria(Column.getColumn("AMP_WebsiteRecordedSessionInfo", "RECORDING_ID"), idAndDays[0], QueryConstants.EQUAL));
			// Exactly one row must change, which shows that the id matched.
			assertEquals(1, PersistenceHandler.persistence.update(age));
		}
		// Unlike start, restart keeps the in-memory database and the data folder, so the purge at
		// start sees the aged rows: 31 days is past retention and 29 is not.
		TestServer.restart();
		assertFalse(new File(folder, "websession_" + old + ".rec").exists());
		assertTrue(new File(folder, "websession_" + recent + ".rec").isFile());
		// The listing must drop the purged row and keep the recent one.
		List<Long> listed = ids(rows("admin", "ACWebsiteRecordedSession"));
		assertFalse(listed.contains(old), listed.toString());
		assertTrue(listed.contains(recent), listed.toString());
	}
}

/*
 * Starts the test server once for the class and checks, through the host hook
 * AMPConnector.ampAccess, what the service's start leaves in the database and what the host can
 * look up. The start test adds an SFTP session with one unfinished and one finished transfer. It
 * clears the hook and runs AmpService.start again, as a host restart would. It then checks that
 * the start put the hook back, failed only the unfinished transfer, wrote a System audit and kept
 * a single password rule.
 */
package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.amp.TestServer.insert;
import static com.calvodex.amp.TestServer.value;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.discovery.AMPAccessInterface;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.calvodex.amp.service.AmpService;
import com.calvodex.amp.utils.PMPAccessUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start as the host runs it (J23) and the host-facing interface AMPConnector.ampAccess (J30). */
class HostInterfaceTest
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
	void startSetsTheDefaultRuleTheHostHookAndFailsTransfersLeftInProgress() throws Exception
	{
		// The first start installed PMPAccessUtil as the hook, and the default password rule has
		// id 1 with a maximum length of 50.
		assertTrue(AMPConnector.ampAccess instanceof PMPAccessUtil);
		assertEquals("Password with no constraints", value("SELECT PASSWDRULENAME FROM Ptrx_PasswordRule WHERE PASSWDRULEID = 1"));
		assertEquals(50, ((Number) value("SELECT MAXLENGTH FROM Ptrx_PasswordRule WHERE PASSWDRULEID = 1")).intValue());
		// cold start: the default commands were audited
		assertTrue(((Number) value("SELECT COUNT(*) FROM Ptrx_UserAudit a JOIN Ptrx_AuditConfiguration t ON t.CONF_ID = a.OPERATIONTYPE"
				+ " WHERE t.OPERATION_TYPE = 'amp.audit.command_control.add_command'")).intValue() > 0);

		// One audit row ties the SFTP session of user 1 to two uploads (type 0): a.txt still
		// running (status 0) and b.txt finished (status 1).
		long auditId = insert("INSERT INTO Ptrx_UserAudit (RESOURCENAME, OPERATEDBY, LASTACCESSEDTIME) VALUES ('lin1', 'admin', CURRENT_TIMESTAMP)");
		insert("INSERT INTO AMP_SFTPSessionsInfo (AUDITID, USER_ID) VALUES (?, 1)", auditId);
		long running = insert("INSERT INTO AMP_SFTPTransferInfo (AUDITID, FILE_NAME, TRANSFER_STATUS, TRANSFER_TYPE) VALUES (?, 'a.txt', 0, 0)", auditId);
		long done = insert("INSERT INTO AMP_SFTPTransferInfo (AUDITID, FILE_NAME, TRANSFER_STATUS, TRANSFER_TYPE) VALUES (?, 'b.txt', 1, 0)", auditId);
		// Only the status-0 row counts as active, so user 1 has one upload and no downloads.
		JSONObject active = AMPConnector.ampAccess.getActiveSFTPTransfersCount(1L);
		assertEquals(1, active.getInt("activeUploadsCount"), active.toString());
		assertEquals(0, active.getInt("activeDownloadsCount"));

		// the host restarts the service
		AMPConnector.ampAccess = null;
		// The hook was cleared just before, so the instanceof check after this call shows that
		// start sets it again.
		new AmpService().start();
		assertTrue(AMPConnector.ampAccess instanceof PMPAccessUtil);
		// After the restart the running transfer is failed (status 2) at 0 percent. The finished
		// one keeps status 1. A System audit from localhost is newer than the test's row, and no
		// transfer is left active.
		assertEquals(2, ((Number) value("SELECT TRANSFER_STATUS FROM AMP_SFTPTransferInfo WHERE TRANSFER_ID = ?", running)).intValue());
		assertEquals(0, ((Number) value("SELECT FAILED_AT_PERCENTAGE FROM AMP_SFTPTransferInfo WHERE TRANSFER_ID = ?", running)).intValue());
		assertEquals(1, ((Number) value("SELECT TRANSFER_STATUS FROM AMP_SFTPTransferInfo WHERE TRANSFER_ID = ?", done)).intValue());
		assertTrue(((Number) value("SELECT COUNT(*) FROM Ptrx_UserAudit WHERE OPERATEDBY = 'System' AND IPADDRESS = 'localhost' AND AUDITID > ?", auditId)).intValue() > 0);
		assertTrue(AMPConnector.ampAccess.getActiveSFTPTransfersCount(1L).isEmpty());
		// warm start: the rule is not added twice
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM Ptrx_PasswordRule")).intValue());
	}

	@Test
	void anAccountDeletionAuditedByTheHostUnlinksTheAccountsAudits() throws Exception
	{
		// Account 7's audit row has resource lin2 and login root, the same names the host passes
		// with accountDeleted. The call resets its ACCOUNTID to 0.
		long auditId = insert("INSERT INTO Ptrx_UserAudit (RESOURCENAME, LOGINNAME, ACCOUNTID, LASTACCESSEDTIME) VALUES ('lin2', 'root', 7, CURRENT_TIMESTAMP)");
		AMPConnector.ampAccess.connectionAudit("lin2", "root", "admin", "127.0.0.1", AuditConstants.accountDeleted, "removed");
		assertEquals(0, ((Number) value("SELECT ACCOUNTID FROM Ptrx_UserAudit WHERE AUDITID = ?", auditId)).intValue());
	}

	@Test
	void hostLooksUpConnectionTypesAndTransferDurations() throws Exception
	{
		AMPAccessInterface amp = AMPConnector.ampAccess;
		// Null and the partial name "http" both fall back to type 1, "sh" gives 2 as ssh does in
		// the map, and only the full "https" gives 5.
		assertEquals(1L, amp.getConnectionTypeId(null));
		assertEquals(2L, amp.getConnectionTypeId("sh"));
		assertEquals(5L, amp.getConnectionTypeId("https"));
		// https needs the whole name
		assertEquals(1L, amp.getConnectionTypeId("http"));
		assertEquals(Integer.valueOf(2), amp.getConnectionTypeMap().get("ssh"));
		// 90000000 ms is 90000 s, that is 25 hours, so hours are not wrapped at 24; a null start
		// gives zero.
		assertEquals("25:00:00", amp.getTotalTimeTaken(0L, 90000000L));
		assertEquals("00:00:00", amp.getTotalTimeTaken(null, 5L));
		// Type 1 with status 2 yields a title holding the download and failed keys.
		String title = amp.getOperationTitle(1, 2);
		assertTrue(title.contains("transfer_type.download") && title.contains("transfer_status.failed"), title);
	}
}

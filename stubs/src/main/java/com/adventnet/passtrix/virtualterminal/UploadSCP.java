// Stands in for the host application's SFTP session engine and for the remote machines it would
// reach: no SFTP server is contacted. Each resource's "remote" file system is a local folder of
// its own, <amp.sftp.dir>/<resource id> (amp.sftp.dir defaults to "sftp" under the data folder
// amp.data.dir, itself "data"). A session keeps its working directory in that folder; uploads,
// downloads and transfers copy files into and out of it.
package com.adventnet.passtrix.virtualterminal;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.persistence.DataObject;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.zoho.client.websocket.PushNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UploadSCP {

	private static Logger logger = Logger.getLogger(UploadSCP.class.getName());

	private static final int DEFAULT_SFTP_FILE_SIZE_LIMIT_MB = 100;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<String, SFTPSession> SESSIONS = new ConcurrentHashMap<String, SFTPSession>();

	private static final Map<Long, RunningTransfer> RUNNING_TRANSFERS = new ConcurrentHashMap<Long, RunningTransfer>();

	/**
	 * An open session on a resource's folder. Remote paths are absolute, "/" being the folder.
	 */
	public static class SFTPSession {
		private final String key;
		private final Long resourceId;
		private final String resourceName;
		private final String accountName;
		private final Long userId;
		private final Long auditId;
		private final File root;
		private String pwd = "/";
		private int uiSessions = 1;
		private int pendingTransfers = 0;
		private boolean closeRequested = false;

		SFTPSession(String key, Long resourceId, String resourceName, String accountName, Long userId, Long auditId, File root) {
			this.key = key;
			this.resourceId = resourceId;
			this.resourceName = resourceName;
			this.accountName = accountName;
			this.userId = userId;
			this.auditId = auditId;
			this.root = root;
		}

		public String getKey() {
			return key;
		}

		public String getResourceName() {
			return resourceName;
		}

		public String getAccountName() {
			return accountName;
		}

		public Long getUserId() {
			return userId;
		}

		public Long getAuditId() {
			return auditId;
		}

		public synchronized String getPwd() {
			return pwd;
		}

		public synchronized void setPwd(String pwd) {
			this.pwd = pwd;
		}

		/**
		 * The remote path of name in dir (the working directory when dir is null or empty); an
		 * absolute name stands alone. "." and ".." are resolved, and ".." stops at "/".
		 */
		public String resolve(String dir, String name) {
			String base = dir == null || dir.isEmpty() ? getPwd() : dir;
			String path = name == null || name.isEmpty() ? base : (name.startsWith("/") ? name : base + "/" + name);
			List<String> parts = new ArrayList<String>();
			for (String part : path.split("/")) {
				if (part.isEmpty() || ".".equals(part)) {
					continue;
				}
				if ("..".equals(part)) {
					if (!parts.isEmpty()) {
						parts.remove(parts.size() - 1);
					}
				} else {
					parts.add(part);
				}
			}
			return "/" + String.join("/", parts);
		}

		/**
		 * The local file of a resolved remote path.
		 */
		public File toFile(String remotePath) {
			return "/".equals(remotePath) ? root : new File(root, remotePath.substring(1));
		}
	}

	private static class RunningTransfer {
		private final String key;
		private final long total;
		private final long startTime = System.currentTimeMillis();
		private volatile long copied = 0;
		private volatile boolean cancelled = false;

		RunningTransfer(String key, long total) {
			this.key = key;
			this.total = total;
		}
	}

	/**
	 * The folder that stands in for a resource's remote file system.
	 */
	private static File getRemoteRoot(Long resourceId) {
		String base = System.getProperty("amp.sftp.dir", new File(System.getProperty("amp.data.dir", "data"), "sftp").getPath());
		return new File(base, String.valueOf(resourceId));
	}

	/**
	 * The host's folder for files on their way to the user or to another resource; the module's
	 * servlet reads downloads from the same place.
	 */
	public static File getTempDir() {
		return new File(PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "file_copy_temp_dir");
	}

	/**
	 * Opens a session on the resource's folder (created when missing) and answers it; its key is
	 * <resource id>_PMP_<random>_AID_<audit id>.
	 */
	public static SFTPSession connect(Long resourceId, String resourceName, String accountName, Long userId, Long auditId) throws IOException {
		File root = getRemoteRoot(resourceId);
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("Cannot create " + root);
		}
		String key = resourceId + "_PMP_" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + "_AID_" + auditId;
		SFTPSession session = new SFTPSession(key, resourceId, resourceName, accountName, userId, auditId, root.getCanonicalFile());
		SESSIONS.put(key, session);
		return session;
	}

	public static SFTPSession getSession(String sshObjKey) {
		return sshObjKey == null ? null : SESSIONS.get(sshObjKey);
	}

	/**
	 * A name of one entry of a directory: no separator, not "." or "..".
	 */
	public static boolean isPlainName(String name) {
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name) && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Bytes of a file, or of everything under a directory.
	 */
	public static long size(File file) {
		if (file.isDirectory()) {
			long total = 0;
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				total += size(children[i]);
			}
			return total;
		}
		return file.length();
	}

	public static boolean deleteTree(File file) {
		File[] children = file.isDirectory() ? file.listFiles() : null;
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		return file.delete();
	}

	/**
	 * Registers a running transfer so that it can be cancelled.
	 */
	public static void transferStarted(Long transferId, String sshObjKey, long totalBytes) {
		RUNNING_TRANSFERS.put(transferId, new RunningTransfer(sshObjKey, totalBytes));
	}

	public static void transferEnded(Long transferId) {
		RUNNING_TRANSFERS.remove(transferId);
	}

	public static long getTransferStartTime(Long transferId) {
		RunningTransfer transfer = RUNNING_TRANSFERS.get(transferId);
		return transfer == null ? System.currentTimeMillis() : transfer.startTime;
	}

	/**
	 * A session can close once its announced transfers are done; a count that no running transfer
	 * backs any more does not hold it open.
	 */
	private static boolean isIdle(SFTPSession session) {
		if (session.pendingTransfers == 0) {
			return true;
		}
		for (RunningTransfer transfer : RUNNING_TRANSFERS.values()) {
			if (session.getKey().equals(transfer.key)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isTransferCancelled(Long transferId) {
		RunningTransfer transfer = RUNNING_TRANSFERS.get(transferId);
		return transfer != null && transfer.cancelled;
	}

	/**
	 * How far the transfer got, 0 to 100.
	 */
	public static int getPercentage(Long transferId) {
		RunningTransfer transfer = RUNNING_TRANSFERS.get(transferId);
		if (transfer == null || transfer.total <= 0) {
			return 0;
		}
		return (int) Math.min(100, transfer.copied * 100 / transfer.total);
	}

	/**
	 * Copies a file or a directory tree for a transfer; false when it was cancelled, in which case
	 * a directory the copy created is removed again.
	 */
	public static boolean copy(File source, File target, Long transferId) throws IOException {
		boolean existed = target.exists();
		boolean completed = copyTree(source, target, transferId);
		if (!completed && !existed) {
			deleteTree(target);
		}
		return completed;
	}

	private static boolean copyTree(File source, File target, Long transferId) throws IOException {
		if (source.isDirectory()) {
			if (!target.isDirectory() && !target.mkdirs()) {
				throw new IOException("Cannot create " + target);
			}
			File[] children = source.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				if (!copyTree(children[i], new File(target, children[i].getName()), transferId)) {
					return false;
				}
			}
			return true;
		}
		try (InputStream in = new FileInputStream(source)) {
			return copy(in, target, transferId);
		}
	}

	/**
	 * Writes the stream to the file, stopping when the transfer is cancelled (false, and the
	 * partial file is removed).
	 */
	public static boolean copy(InputStream in, File target, Long transferId) throws IOException {
		RunningTransfer transfer = RUNNING_TRANSFERS.get(transferId);
		boolean completed = true;
		try (OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) != -1) {
				if (transfer != null && transfer.cancelled) {
					completed = false;
					break;
				}
				out.write(buffer, 0, read);
				if (transfer != null) {
					transfer.copied += read;
				}
			}
		}
		if (!completed) {
			target.delete();
		}
		return completed;
	}

	/**
	 * One of the transfers counted by markTransferInitiated has ended; a session whose
	 * disconnection waited for it closes.
	 */
	public static void transferDone(String sshObjKey) {
		SFTPSession session = getSession(sshObjKey);
		if (session == null) {
			return;
		}
		synchronized (session) {
			if (session.pendingTransfers > 0) {
				session.pendingTransfers--;
			}
			if (session.closeRequested && isIdle(session)) {
				SESSIONS.remove(sshObjKey);
			}
		}
	}

	/**
	 * The session exists and was opened by this user.
	 */
	public static boolean isSFTPSessionAccessible(String sshObjKey, Long userId, String userName, String ipAddress) {
		SFTPSession session = getSession(sshObjKey);
		return session != null && userId != null && userId.equals(session.getUserId());
	}

	/**
	 * Every named file (a directory counts with all it holds) is within the size limit.
	 */
	public static boolean isFileWithinLimit(List<String> files, String sshObjKey, String dir) {
		SFTPSession session = getSession(sshObjKey);
		if (session == null) {
			return false;
		}
		long limit = getSFTPFileSizeLimitInMB() * 1024L * 1024L;
		for (String name : files) {
			if (name != null && !name.isEmpty() && size(session.toFile(session.resolve(dir, name))) > limit) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts transfers about to start, so that a disconnection waits for them.
	 */
	public static void markTransferInitiated(String sshObjKey, int count) {
		SFTPSession session = getSession(sshObjKey);
		if (session != null) {
			synchronized (session) {
				session.pendingTransfers += count;
			}
		}
	}

	/**
	 * Reserves the session for one more window of the user interface.
	 */
	public static void markTransferInitiated(String sshObjKey) {
		SFTPSession session = getSession(sshObjKey);
		if (session != null) {
			synchronized (session) {
				session.uiSessions++;
			}
		}
	}

	/**
	 * A window of the user interface lets the session go; the last one closes it once no
	 * transfer is pending.
	 */
	public static JSONObject decrementUISession(String sshObjKey) {
		JSONObject json = new JSONObject();
		SFTPSession session = getSession(sshObjKey);
		if (session == null) {
			json.put("IS_SUCCESS", false);
			json.put("MESSAGE", "No such SFTP session");
			return json;
		}
		boolean disconnected = false;
		synchronized (session) {
			if (session.uiSessions > 0) {
				session.uiSessions--;
			}
			if (session.uiSessions == 0 && isIdle(session)) {
				SESSIONS.remove(sshObjKey);
				disconnected = true;
			}
		}
		json.put("IS_SUCCESS", true);
		json.put("MESSAGE", "UI session decremented successfully");
		json.put("isDisconnected", disconnected);
		return json;
	}

	/**
	 * Closes the session now, or after its pending transfers.
	 */
	public static void disconnectSFTP(String sshObjKey) {
		SFTPSession session = getSession(sshObjKey);
		if (session == null) {
			return;
		}
		synchronized (session) {
			session.closeRequested = true;
			if (isIdle(session)) {
				SESSIONS.remove(sshObjKey);
			}
		}
	}

	public static String getPwd(String sshObjKey) {
		SFTPSession session = getSession(sshObjKey);
		return session == null ? null : session.getPwd();
	}

	/**
	 * Bytes of the named file in dir (the working directory when null); 0 when it is not there.
	 */
	public static Long getFileSize(String sshObjKey, String dir, String fileName) {
		SFTPSession session = getSession(sshObjKey);
		if (session == null || fileName == null) {
			return 0L;
		}
		File file = session.toFile(session.resolve(dir, fileName));
		return file.exists() ? size(file) : 0L;
	}

	/**
	 * The setting amp.sftp.fileSizeLimitMB, 100 by default.
	 */
	public static int getSFTPFileSizeLimitInMB() {
		return Integer.getInteger("amp.sftp.fileSizeLimitMB", DEFAULT_SFTP_FILE_SIZE_LIMIT_MB);
	}

	/**
	 * A running transfer stops at its next block; one that is not running is left alone.
	 */
	public static void requestTransferCancel(Long transferId) {
		RunningTransfer transfer = transferId == null ? null : RUNNING_TRANSFERS.get(transferId);
		if (transfer != null) {
			transfer.cancelled = true;
		}
	}

	/**
	 * The key of the open session the transfer belongs to, or null.
	 */
	public static String findSSHObjKeyByTransferId(long transferId) {
		RunningTransfer transfer = RUNNING_TRANSFERS.get(transferId);
		if (transfer != null) {
			return transfer.key;
		}
		try {
			String tableName = AMPConnector.ampAccess.getSFTPTransferInfoTableName();
			DataObject transferData = PersistenceHandler.getObjects(tableName, "TRANSFER_ID", transferId);
			Object auditId = transferData.containsTable(tableName) ? transferData.getFirstValue(tableName, "AUDITID") : null;
			for (SFTPSession session : SESSIONS.values()) {
				if (auditId != null && session.getAuditId() != null && session.getAuditId().longValue() == ((Number) auditId).longValue()) {
					return session.getKey();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Audits the operation against the session's resource and account.
	 */
	public static void addSFTPStatusAudit(String sshObjKey, String operationType, String reason, String userName, String ipAddress) {
		SFTPSession session = getSession(sshObjKey);
		try {
			PersistenceHandler.resourceAudit(session == null ? null : session.getResourceName(), session == null ? null : session.getAccountName(), userName, ipAddress, operationType, reason);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SFTP audit failed", e);
		}
	}

	/**
	 * Whole megabytes, e.g. "0" below one megabyte.
	 */
	public static String convertBytes_To_MB(long bytes) {
		return String.valueOf(bytes / (1024L * 1024L));
	}

	public static String convertBytes_To_KB(long bytes) {
		return String.valueOf(bytes / 1024L);
	}

	/**
	 * Pushes the transfer's state to the user's notification channel.
	 */
	public static void sendTransferStatusToUser(Long userId, Long auditId, long transferId, String sshObjKey, int percentage, String fileName, int fileCount, int status, Object speed, String clientTransferKey, Object fromResource, Object toResource, Object fromPath, Object toPath, Object transferType, long startTime, long endTime, String message) {
		JSONObject notification = new JSONObject();
		notification.put("type", "SFTP_TRANSFER_STATUS");
		notification.put("TRANSFER_ID", transferId);
		notification.put("AUDITID", auditId);
		notification.put("sshObjKey", sshObjKey);
		notification.put("progress_percentage", percentage);
		notification.put("FILE_NAME", fileName);
		notification.put("FILE_COUNT", fileCount);
		notification.put("TRANSFER_STATUS", status);
		notification.put("speed", speed);
		notification.put("CLIENT_TRANSFER_KEY", clientTransferKey);
		notification.put("FROM_RESOURCE", fromResource);
		notification.put("TO_RESOURCE", toResource);
		notification.put("FROM_FILE_PATH", fromPath);
		notification.put("TO_FILE_PATH", toPath);
		notification.put("TRANSFER_TYPE", transferType);
		notification.put("TRANSFER_START_TIME_MS", startTime);
		notification.put("TRANSFER_END_TIME_MS", endTime);
		if (AMPConnector.ampAccess != null) {
			if (endTime > 0) {
				notification.put("TOTAL_DURATION", AMPConnector.ampAccess.getTotalTimeTaken(startTime, endTime));
			}
			if (transferType instanceof Integer) {
				notification.put("operation_title", AMPConnector.ampAccess.getOperationTitle((Integer) transferType, status));
			}
		}
		notification.put("MESSAGE", message);
		List<Long> userIds = new ArrayList<Long>();
		userIds.add(userId);
		try {
			new PushNotifier("NotificationChannel", userIds, new ArrayList<String>(), true).notifyUser(notification);
		} catch (Exception e) {
			logger.log(Level.FINE, "Transfer status of " + transferId + " not pushed", e);
		}
	}
}

/*
 * Helpers for tracking SFTP transfers. They pick the shared or per-organization table names from
 * the organization id held in thread-local state, and turn the transfer rows that SFTPDBUtils
 * loads into JSON for a UI panel, with localized titles, icons, sizes and durations. Close, cancel
 * and restart-cleanup calls are wrapped so callers get a success flag and a message as JSON.
 * Paging uses a cursor: the start time and id of the last row returned. Table names come from
 * thread-local state, so under MSP the caller's thread must carry the right organization, or rows
 * are looked up under a different table name.
 */
package com.calvodex.amp.sftp;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.virtualterminal.UploadSCP;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFTPUtils {
	
	// ==================== SFTP Transfer Status Constants ====================
	public static final int IN_PROGRESS = 0;
	public static final int COMPLETED = 1;
	public static final int FAILED = 2;
	public static final int CANCELLED = 3;
	
	// ==================== SFTP Transfer Type Constants ====================
	public static final int UPLOAD = 0;
	/**
	 * Type codes stored in TRANSFER_TYPE. buildTransferJson hides the source path for UPLOAD rows
	 * and the destination path for DOWNLOAD and DELETE rows.
	 */
	public static final int DOWNLOAD = 1;
	public static final int TRANSFER = 2;
	public static final int DELETE = 3;
	/**
	 * Renders the abbreviated month, day, year and a 12-hour clock with an AM/PM marker, using the
	 * JVM default locale. getFormattedTimeString applies it in the system default zone.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("MMM d, yyyy hh:mm a");
	private static final Logger LOGGER = Logger.getLogger(SFTPUtils.class.getName());
	/**
	 * Uses the shared table unless MSP is enabled and the thread-local org id is both non-null and
	 * not "1". In that case the id is appended, so org 42 maps to AMP_OrgSFTPSessionsInfo_42. Org
	 * "1" and a missing org id both fall back to the shared table.
	 */
	public static String getSFTPSessionTableName(){
		String tableName = "AMP_SFTPSessionsInfo";
		if(MSPUtil.isMSPEnabled){
			String orgId = MSPUtil.getOrgIdFromThreadLocal();
			if(orgId != null && !"1".equals(orgId)){
				tableName = "AMP_OrgSFTPSessionsInfo_"+orgId;
			}
		}
		return tableName;
	}
	
	/**
	 * Follows the same rule as the sessions table. The name must match the table SFTPDBUtils
	 * queried, because the detail listing only reads rows found under this exact name.
	 */
	public static String getSFTPSessionTransferInfoTableName(){
		String tableName = "AMP_SFTPTransferInfo";
		if(MSPUtil.isMSPEnabled){
			String orgId = MSPUtil.getOrgIdFromThreadLocal();
			if(orgId != null && !"1".equals(orgId)){
				tableName = "AMP_OrgSFTPTransferInfo_"+orgId;
			}
		}
		return tableName;
	}
	
	/**
	 * Creates the session and transfer table instances for a new organization, so the suffixed
	 * names above can resolve. If the first call throws, the second is skipped, and the error is
	 * only logged, so the caller never learns of the failure.
	 */
	public static void createSFTPSessionTablesOrganization(Long newOrgId) {
        try {
            DataAccess.createTableInstance("AMP_OrgSFTPSessionsInfo", newOrgId.toString(), null);
            DataAccess.createTableInstance("AMP_OrgSFTPTransferInfo", newOrgId.toString(), null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception caught while creating a new table : " + e.getMessage(), e);
        }
    }
	
	/**
	 * Localizes the type and the status separately, then passes both texts as arguments to the
	 * operation_title message. Unknown codes fall back to the transfer and in-progress keys
	 * through the two lookups below.
	 */
	public static String getOperationTitle(int transferType, int transferStatus) {
        String typeKey = SFTPUtils.getTransferTypeI18nKey(transferType);
        String statusKey = SFTPUtils.getTransferStatusI18nKey(transferStatus);
        return I18NUtil.getMsg("java.sftp.operation_title", new String[] {I18NUtil.getMsg(typeKey), I18NUtil.getMsg(statusKey)});
    }
	
	/**
	 * Any code outside 0 to 3 is labelled as a plain transfer rather than rejected.
	 */
	public static String getTransferTypeI18nKey(int transferType) {
        switch (transferType) {
            case UPLOAD:
                return "java.sftp.transfer_type.upload";
            case DOWNLOAD:
                return "java.sftp.transfer_type.download";
            case TRANSFER:
                return "java.sftp.transfer_type.transfer";
            case DELETE:
                return "java.sftp.transfer_type.delete";
            default:
                return "java.sftp.transfer_type.transfer";
        }
    }
	
	/**
	 * Any unrecognised status is labelled in progress.
	 */
	public static String getTransferStatusI18nKey(int transferStatus) {
        switch (transferStatus) {
            case IN_PROGRESS:
                return "java.sftp.transfer_status.in_progress";
            case COMPLETED:
                return "java.sftp.transfer_status.completed";
            case FAILED:
                return "java.sftp.transfer_status.failed";
            case CANCELLED:
                return "java.sftp.transfer_status.cancelled";
            default:
                return "java.sftp.transfer_status.in_progress";
        }
    }
    
    /**
     * No page size is given, so the effective page is SFTPDBUtils.MAXIMUM_SFTP_PAGE_SIZE. The
     * result is therefore capped at one maximum page, not every transfer the user has.
     */
    public static JSONArray getAllSFTPTransferDetailsForUser(Long userId) {
    	return getSFTPTransferDetailsForUser(userId, null, null, null).optJSONArray("sftp_transfers");
    }
    
    public static JSONObject getSFTPTransferDetailsForUser(Long userId, Integer pageSize, Long cursorId, Long cursorTime) {
		return getSFTPTransferDetailsForUser(userId, pageSize, cursorId, cursorTime, null);
	}

	/**
	 * A pageSize that is null, zero or negative becomes the maximum page size, and a larger one is
	 * cut down to it. Rows are emitted until the page is full. Finding one more row after that
	 * sets hasMore, so the DB query must return more than the page size for a next page to be
	 * signalled. If an exception occurs, the rows built so far are still returned.
	 */
	public static JSONObject getSFTPTransferDetailsForUser(Long userId, Integer pageSize, Long cursorId, Long cursorTime, String keyword) {
		JSONObject responseJson = new JSONObject();
		DataObject dataObject = null;
		JSONArray sftpTransfersJsonArray = new JSONArray();
		int effectivePageSize = pageSize != null && pageSize > 0 ? Math.min(pageSize, SFTPDBUtils.MAXIMUM_SFTP_PAGE_SIZE) : SFTPDBUtils.MAXIMUM_SFTP_PAGE_SIZE;
		boolean hasMore = false;
		Long nextCursorId = null;
		Long nextCursorTime = null;
		try {
			dataObject = SFTPDBUtils.getSFTPTransferDetailsForUser(userId, effectivePageSize, cursorId, cursorTime, keyword);
			String transferTableName = getSFTPSessionTransferInfoTableName();
			if (dataObject != null && dataObject.containsTable(transferTableName)) {
				Iterator<Row> transferRowIterator = dataObject.getRows(transferTableName);
				int processedCount = 0;
				while (transferRowIterator.hasNext()) {
					Row transferRow = transferRowIterator.next();
					Timestamp transferStartTime = transferRow.getTimestamp("TRANSFER_START_TIME");
					// The limit is checked before building JSON, so the extra row only marks
					// hasMore and is never emitted. Its start time is read but not used.
					if (processedCount >= effectivePageSize) {
						hasMore = true;
						break;
					}
					sftpTransfersJsonArray.put(buildTransferJson(transferRow));
					processedCount++;
					// The cursor keeps overwriting itself, so it ends up naming the last row
					// actually placed in the page.
					if (transferStartTime != null) {
						nextCursorTime = transferStartTime.getTime();
					}
					Object transferIdObj = transferRow.get("TRANSFER_ID");
					if (transferIdObj instanceof Number) {
						nextCursorId = ((Number)transferIdObj).longValue();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception caught while fetching SFTP transfer details for user : " + e.getMessage(), e);
		}
		responseJson.put("sftp_transfers", sftpTransfersJsonArray);
		responseJson.put("hasMore", hasMore);
		// A cursor is sent only when another page exists and both parts were found. Otherwise both
		// fields are explicit JSON nulls, which tells the client to stop paging.
		if (hasMore && nextCursorId != null && nextCursorTime != null) {
			responseJson.put("cursorId", nextCursorId);
			responseJson.put("cursorTime", nextCursorTime);
		} else {
			responseJson.put("cursorId", JSONObject.NULL);
			responseJson.put("cursorTime", JSONObject.NULL);
		}
		return responseJson;
	}
    
    private static JSONObject buildTransferJson(Row transferRow) {
        JSONObject transferJson = new JSONObject();
        String fromResource = transferRow.getString("FROM_RESOURCE");
        String toResource = transferRow.getString("TO_RESOURCE");
        
        // Common fields
        transferJson.put("TRANSFER_ID", transferRow.get("TRANSFER_ID"));
        transferJson.put("AUDITID", transferRow.get("AUDITID"));
        transferJson.put("FROM_RESOURCE", fromResource);
        transferJson.put("TO_RESOURCE", toResource);
        // TRANSFER_TYPE is re-read for each check. Only non-upload rows expose a source path, and
        // only rows that are neither downloads nor deletes expose a destination path.
        if(UPLOAD != transferRow.getInt("TRANSFER_TYPE")){
        	transferJson.put("FROM_FILE_PATH", transferRow.get("FROM_FILE_PATH"));
        	transferJson.put("SHOW_SOURCE_LOCATION", true);
        }
        if(DOWNLOAD != transferRow.getInt("TRANSFER_TYPE") && DELETE != transferRow.getInt("TRANSFER_TYPE")){
        	transferJson.put("TO_FILE_PATH", transferRow.get("TO_FILE_PATH"));
        	transferJson.put("SHOW_DESTINATION_LOCATION", true);
        }
        String fileName = transferRow.getString("FILE_NAME");
        transferJson.put("FILE_NAME", fileName);
        
        // The size is shown in MB, but when the MB text comes out exactly as "0 MB", the same byte
        // count is shown in KB instead.
        String size =  UploadSCP.convertBytes_To_MB(transferRow.getLong("FILE_SIZE")) + " MB"; 
		if("0 MB".equals(size)) {
			size = UploadSCP.convertBytes_To_KB(transferRow.getLong("FILE_SIZE")) + " KB";
		}
		transferJson.put("FILE_SIZE", size);
		
		Timestamp transferStartTime = transferRow.getTimestamp("TRANSFER_START_TIME");
        Timestamp transferEndTime = transferRow.getTimestamp("TRANSFER_END_TIME");

        if(transferStartTime != null){
        	 transferJson.put("TRANSFER_START_TIME", getFormattedTimeString(transferStartTime));
        	 transferJson.put("TRANSFER_START_TIME_MS", transferStartTime.getTime());
        }
        
        // Duration is reported only once an end time exists. If the start time is missing,
        // getTotalTimeTaken returns "00:00:00".
        if(transferEndTime != null){
        	transferJson.put("TRANSFER_END_TIME", getFormattedTimeString(transferEndTime));
        	transferJson.put("TOTAL_DURATION", getTotalTimeTaken(transferStartTime,transferEndTime));
        }
		transferJson.put("TRANSFER_STATUS", transferRow.get("TRANSFER_STATUS"));
		transferJson.put("TRANSFER_TYPE", transferRow.get("TRANSFER_TYPE"));
		
		int transferType = transferRow.getInt("TRANSFER_TYPE");
		int transferStatus = transferRow.getInt("TRANSFER_STATUS");
		transferJson.put("operation_title", getOperationTitle(transferType, transferStatus));
		// The extension is everything after the last dot. With no dot, lastIndexOf gives -1, so
		// the whole name is used. Matching is case-sensitive, so "report.PDF" yields "PDF" and
		// gets the generic document icon.
		transferJson.put("file_type_image", getFileTypeIcon(fileName.substring(fileName.lastIndexOf('.') + 1)));
		
        // Styling depends on status. In-progress rows get a cancel button but no
        // progress_percentage, and an in-progress DELETE gets no title_icon. Failed and cancelled
        // rows take their percentage from FAILED_AT_PERCENTAGE, and only failed rows carry
        // FAILURE_REASON.
        switch(transferStatus) {
        case IN_PROGRESS:
        	transferJson.put("progress_bar_class", "varient-uploading");
        	
        	transferJson.put("rightButtonTitle", (I18NUtil.getMsg("java.sftp.slider_panel.item.cancel_button")));
        	
        	if(UPLOAD == transferType) {
        		transferJson.put("title_icon", "icon-export");
        	} else if(DOWNLOAD == transferType) {
        		transferJson.put("title_icon", "icon-import");
        	} else if(TRANSFER == transferType) {
        		transferJson.put("title_icon", "icon-file-transfer");
        	}
        	
        	transferJson.put("showRightButton", true);
        	transferJson.put("title_icon_color", "deepskyblue");
			
			break;
        case COMPLETED:
        	transferJson.put("progress_percentage", "100");
        	transferJson.put("progress_bar_class", "varient-completed");
        	transferJson.put("title_icon_color", "green");
        	transferJson.put("title_icon", "icon-success");
        	transferJson.put("rightButtonTitle", I18NUtil.getMsg("java.sftp.slider_panel.item.close_button"));
        	
        	break;
    
        case FAILED:
        	transferJson.put("progress_percentage", transferRow.get("FAILED_AT_PERCENTAGE"));
        	transferJson.put("progress_bar_class", "varient-failed");
        	transferJson.put("title_icon_color", "red");
        	transferJson.put("FAILURE_REASON", transferRow.get("FAILURE_REASON"));
        	transferJson.put("title_icon", "icon-clear");
        	transferJson.put("rightButtonTitle", I18NUtil.getMsg("java.sftp.slider_panel.item.close_button"));
        	
        	break;
        case CANCELLED:
        	transferJson.put("progress_bar_class", "varient-failed");
        	transferJson.put("progress_percentage", transferRow.get("FAILED_AT_PERCENTAGE"));
        	transferJson.put("title_icon", "icon-clear");
        	transferJson.put("title_icon_color", "red");
        	transferJson.put("rightButtonTitle", I18NUtil.getMsg("java.sftp.slider_panel.item.close_button"));
        	
        	break;
			default:
				break;
 		} 
		// Gives the client both resource names as a pair, whether or not the path fields were
		// included above.
		transferJson.put("transferEndPoints", new String[] {fromResource, toResource});		
        return transferJson;
    }
    
    private static String getFileTypeIcon(String type) {
    	switch (type) {
            case "pdf": return "icon-pdf";
            case "xls":case "xlsx": return "icon-xls";
            default: return "icon-document";
        }
    }
    
    /**
     * Lets callers pass epoch milliseconds. A null on either side gives "00:00:00" before any
     * Timestamp is built.
     */
    public static String getTotalTimeTaken(Long transferStartTime, Long transferEndTime) {
    	if(transferStartTime == null || transferEndTime == null){
			return "00:00:00";
		}
    	return getTotalTimeTaken(new Timestamp(transferStartTime), new Timestamp(transferEndTime)); 
    }
    
    /**
     * Returns hours, minutes and seconds, truncating milliseconds. For example, 3,725,000 ms is
     * 3725 s, which gives 1 h, 2 min and 5 s, so "01:02:05". Hours do not wrap at 24, so 90,000 s
     * gives "25:00:00", and three or more digits of hours widen the field.
     */
    public static String getTotalTimeTaken(Timestamp transferStartTime, Timestamp transferEndTime) {
		if(transferStartTime == null || transferEndTime == null){
			return "00:00:00";
		}
		// Negative durations are clamped to zero
		long elapsedMillis = transferEndTime.getTime() - transferStartTime.getTime();
		if (elapsedMillis < 0) {
			elapsedMillis = 0;
		}
		long totalSeconds = elapsedMillis / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
 
    public static JSONObject closeSFTPTransfer(Long transferId) {
        return closeSFTPTransfer(transferId, false, null);
    }
    
    public static JSONObject closeSFTPTransfer(boolean isCloseAllTransfer, Long userId) {
        return closeSFTPTransfer(null, isCloseAllTransfer, userId);
    }
    
    /**
     * In close-all mode transferId is ignored and userId picks the rows. In single mode transferId
     * is required and userId is unused. The boolean from SFTPDBUtils alone decides success, and
     * any exception becomes a failure response carrying the exception message.
     */
    public static JSONObject closeSFTPTransfer(Long transferId, boolean isCloseAllTransfer, Long userId) {
        JSONObject responseJson = new JSONObject();
        
        try {
            if (!isCloseAllTransfer && transferId == null) {
                responseJson.put("isSuccess", false);
                responseJson.put("message", "Transfer ID is required");
                return responseJson;
            }
            
            boolean status = false;
            
            if(isCloseAllTransfer) {
                status = SFTPDBUtils.updateTransferShowInUIStatus(userId, isCloseAllTransfer);
            } else {
                status = SFTPDBUtils.updateTransferShowInUIStatus(transferId);
            }
            
            if (status) {
                responseJson.put("isSuccess", true);
                responseJson.put("message", "Transfer closed successfully");
            } else {
                responseJson.put("isSuccess", false);
                responseJson.put("message", "Failed to close transfer");
            }
            
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"Exception caught while closing SFTP transfer : " + exception.getMessage(), exception);
            responseJson.put("isSuccess", false);
            responseJson.put("message", "Error closing transfer: " + exception.getMessage());
        }
        
        return responseJson;
	}
    
    /**
     * auditId is only checked for null and is not passed on. Success means the cancel request was
     * handed to UploadSCP, not that the transfer has stopped.
     */
    public static JSONObject cancelSFTPTransfer(Long transferId, Long auditId) {
        JSONObject responseJson = new JSONObject();
        
        try {
            if (transferId == null || auditId == null) {
                responseJson.put("isSuccess", false);
                responseJson.put("message", "Transfer ID and Audit ID are required");
                return responseJson;
            }
            
            UploadSCP.requestTransferCancel(transferId);
            responseJson.put("isSuccess", true);
            responseJson.put("message", "Transfer cancellation requested");
            
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE,"Exception caught while cancelling SFTP transfer : " + exception.getMessage(), exception);
            responseJson.put("isSuccess", false);
            responseJson.put("message", "Error cancelling transfer: " + exception.getMessage());
        }
        
        return responseJson;
    }
    
    /**
     * Delegates to SFTPDBUtils. A failure is logged with its message and is not rethrown, so
     * callers cannot tell whether active transfers were terminated.
     */
    public static void terminateAllActiveTransfersOnApplicationRestart() {
    	try {
			SFTPDBUtils.terminateAllActiveTransfers();
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage(),exception);
		}
	}
   
    /**
     * Returns "-" for null, though buildTransferJson only calls this with non-null times. Times
     * are shown in the server's default zone, not the user's.
     */
    private static String getFormattedTimeString(Timestamp timestamp) {
        if(timestamp == null) {
            return "-";
        }
       return DATE_TIME_FORMATTER.format(timestamp.toInstant().atZone(ZoneId.systemDefault()));
    }
}

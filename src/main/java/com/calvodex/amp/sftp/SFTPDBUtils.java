/*
 * Records SFTP session and file-transfer rows in the database and reads them back for the transfer
 * list and the active-transfer counters. A session row keyed by AUDITID carries USER_ID, and
 * transfer rows share that AUDITID, so every per-user read or bulk hide joins the two tables on
 * AUDITID. saveSFTPTransferDetails writes a transfer as IN_PROGRESS and returns its TRANSFER_ID.
 * updateTransferStatus later moves that transfer to another status by this id, and
 * terminateAllActiveTransfers fails any transfer still IN_PROGRESS on this server. Delete
 * operations are stored in bulk as already finished and hidden rows. Methods catch and log
 * exceptions instead of throwing, and the non-void ones fall back to -1, null, false or a possibly
 * empty JSON object.
 */
package com.calvodex.amp.sftp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.virtualterminal.UploadSCP;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFTPDBUtils {

    private static final Logger LOGGER = Logger.getLogger(SFTPDBUtils.class.getName());
    /**
     * Equals 604,800,000 ms; subtracted from the current time to give the oldest
     * TRANSFER_START_TIME the transfer list will return.
     */
    private static final long LAST_7_DAYS_IN_MILLIS = 7 * 24 * 60 * 60 * 1000L; // 7 days in milliseconds
    public static final int DEFAULT_SFTP_PAGE_SIZE = 50;
    /**
     * Caps any requested page size and is also used when no positive size is given; the query then
     * asks for one row beyond it, so a single call returns at most 201 rows.
     */
    public static final int MAXIMUM_SFTP_PAGE_SIZE = 200;

    /**
     * Makes sure a session row exists for the audit id, so that later transfer rows for that audit
     * can be joined to a user. Calling it again for the same auditId adds nothing, because a row
     * is created only when the lookup finds none; a failure is logged and otherwise invisible to
     * the caller.
     */
    public static void saveSFTPSessionDetails(Long auditId, Long userId) {

        String sftpSessionTable = AMPConnector.ampAccess.getSFTPSessionTableName();

        try {
            DataObject sessionData = PersistenceHandler.getObjects(sftpSessionTable, new Criteria(Column.getColumn(sftpSessionTable, "AUDITID"), auditId, QueryConstants.EQUAL));
            if(!sessionData.containsTable(sftpSessionTable)) {
                Row sftpSessionRow = new Row(sftpSessionTable);
                sftpSessionRow.set("AUDITID", auditId);
                sftpSessionRow.set("USER_ID", userId);
                sessionData.addRow(sftpSessionRow);
            }
            // Runs in both branches; when the session was already present, the DataObject carries
            // no added row.
            PersistenceHandler.persistence.update(sessionData);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Records one transfer as IN_PROGRESS and returns its TRANSFER_ID, or -1 if anything throws;
     * that id is what updateTransferStatus and the single-transfer updateTransferShowInUIStatus
     * take. The session row and the transfer row go out in a single update of one DataObject, and
     * the session is created first if the audit has none.
     */
    public static Long saveSFTPTransferDetails(Long auditId, Long userId, String sshKey, String fromResource, String toResource, String fromFilePath, String toFilePath, String fileName, Long fileSize, Long transferStartedTime, int transferType){
        try {

            String sftpSessionTable = AMPConnector.ampAccess.getSFTPSessionTableName();
            String sftpTransferInfoTable =  AMPConnector.ampAccess.getSFTPTransferInfoTableName();


            // The session table is fetched so that its row and the new transfer row can be
            // persisted together by one update.
            DataObject transferData = PersistenceHandler.getObjects(sftpSessionTable, new Criteria(Column.getColumn(sftpSessionTable, "AUDITID"), auditId, QueryConstants.EQUAL));

            if(!transferData.containsTable(sftpSessionTable)) {
                Row sftpSessionRow = new Row(sftpSessionTable);
                sftpSessionRow.set("AUDITID", auditId);
                sftpSessionRow.set("USER_ID", userId);
                // A new session starts its counter at 1 for an upload, download or transfer and at
                // 0 for a delete.
                sftpSessionRow.set("ACTIVE_TRANSFERS_COUNT", SFTPUtils.DELETE != transferType ? 1 : 0);
                transferData.addRow(sftpSessionRow);
            }
            else if(SFTPUtils.DELETE != transferType) { // delete operations do not count as active transfers
                Row sftpSessionRow = transferData.getRow(sftpSessionTable);
                // Example: a session already holding ACTIVE_TRANSFERS_COUNT 2 becomes 3 when a
                // download is recorded; a delete leaves it at 2 because this branch is skipped.
                sftpSessionRow.set("ACTIVE_TRANSFERS_COUNT",sftpSessionRow.getInt("ACTIVE_TRANSFERS_COUNT")+1);
                transferData.updateRow(sftpSessionRow);
            }


            Row sftpTransferInfoRow = new Row(sftpTransferInfoTable);

            sftpTransferInfoRow.set("AUDITID", auditId);
            sftpTransferInfoRow.set("FROM_RESOURCE", fromResource);
            sftpTransferInfoRow.set("TO_RESOURCE", toResource);
            sftpTransferInfoRow.set("FROM_FILE_PATH", fromFilePath);
            // TO_FILE_PATH is left unset unless MSPUtil.isValid accepts the given path.
            if(MSPUtil.isValid(toFilePath)){
                sftpTransferInfoRow.set("TO_FILE_PATH", toFilePath);
            }
            sftpTransferInfoRow.set("FILE_NAME", fileName);

            if(MSPUtil.isValid(fileSize)){
                sftpTransferInfoRow.set("FILE_SIZE", fileSize);
            }
            else{
                // When the caller passes no size that MSPUtil.isValid accepts, the size is fetched
                // through UploadSCP from the source path and file name; this is the only use of
                // sshKey here.
                sftpTransferInfoRow.set("FILE_SIZE", UploadSCP.getFileSize(sshKey, fromFilePath, fileName));
            }

            // A null start time leaves TRANSFER_START_TIME unset, which also keeps the row out of
            // the seven-day list query, since a comparison against a missing value cannot match.
            if(transferStartedTime!=null) {
                sftpTransferInfoRow.set("TRANSFER_START_TIME", new Timestamp(transferStartedTime));
            }
            // Each new row starts IN_PROGRESS and leaves that state through updateTransferStatus
            // or terminateAllActiveTransfers.
            sftpTransferInfoRow.set("TRANSFER_STATUS", SFTPUtils.IN_PROGRESS);
            sftpTransferInfoRow.set("TRANSFER_TYPE", transferType);
            transferData.addRow(sftpTransferInfoRow);

            PersistenceHandler.persistence.update(transferData);

            // TRANSFER_ID is not set in this method, so it is read from the DataObject only after
            // the update.
            return transferData.getRow(sftpTransferInfoTable).getLong("TRANSFER_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return -1l;
    }

    /**
     * Stores a batch of finished delete operations for one audit, each described by a JSON object,
     * in a single update along with a session row created if missing. The rows are written with
     * SHOW_IN_UI false and type DELETE, so the transfer list never shows them and
     * activeSFTPTransfersCount never counts them. A null or empty array writes nothing.
     */
    public static void updateDeleteTransferDetails(Long auditId, Long userId, String sshKey, String fromResource, String fromFilePath, JSONArray deleteOperationDetails) {
        if (deleteOperationDetails == null || deleteOperationDetails.length() == 0) {
            return;
        }
        try {
            String sftpSessionTable = AMPConnector.ampAccess.getSFTPSessionTableName();
            String sftpTransferInfoTable = AMPConnector.ampAccess.getSFTPTransferInfoTableName();

            DataObject transferData = PersistenceHandler.getObjects(sftpSessionTable, new Criteria(Column.getColumn(sftpSessionTable, "AUDITID"), auditId, QueryConstants.EQUAL));

            // Unlike saveSFTPTransferDetails, this new session row gets no ACTIVE_TRANSFERS_COUNT
            // and an existing session is not touched, because deletes are not active transfers;
            // USER_ID is set only when supplied.
            if (!transferData.containsTable(sftpSessionTable)) {
                Row sftpSessionRow = new Row(sftpSessionTable);
                sftpSessionRow.set("AUDITID", auditId);
                if (userId != null) {
                    sftpSessionRow.set("USER_ID", userId);
                }
                transferData.addRow(sftpSessionRow);
            }

            for (int i = 0; i < deleteOperationDetails.length(); i++) {
                JSONObject operationDetail = deleteOperationDetails.optJSONObject(i);
                // Entries that are not JSON objects, or whose FILE_NAME is missing or rejected by
                // MSPUtil.isValid, are skipped silently while the rest of the batch is still
                // stored.
                if (operationDetail == null) {
                    continue;
                }

                String fileName = operationDetail.optString("FILE_NAME", null);
                if (!MSPUtil.isValid(fileName)) {
                    continue;
                }

                // Missing values fall back in a chain: start time to now, end time to the start
                // time, status to FAILED and size to 0. Example: an entry holding only FILE_NAME
                // a.log is stored as a failed delete of size 0 whose start and end are the same
                // current instant.
                long transferStartTime = operationDetail.optLong("TRANSFER_START_TIME", System.currentTimeMillis());
                long transferEndTime = operationDetail.optLong("TRANSFER_END_TIME", transferStartTime);
                int transferStatus = operationDetail.optInt("TRANSFER_STATUS", SFTPUtils.FAILED);
                String failureReason = operationDetail.optString("FAILURE_REASON", null);
                long fileSize = operationDetail.optLong("FILE_SIZE", 0L);

                Row sftpTransferInfoRow = new Row(sftpTransferInfoTable);
                sftpTransferInfoRow.set("AUDITID", auditId);
                sftpTransferInfoRow.set("FROM_RESOURCE", fromResource);
                // Delete operations have no target resource, so TO_RESOURCE is stored as an empty string.
                sftpTransferInfoRow.set("TO_RESOURCE", "");
                sftpTransferInfoRow.set("FROM_FILE_PATH", fromFilePath);
                sftpTransferInfoRow.set("FILE_NAME", fileName);
                sftpTransferInfoRow.set("FILE_SIZE", fileSize);

                sftpTransferInfoRow.set("TRANSFER_START_TIME", new Timestamp(transferStartTime));
                sftpTransferInfoRow.set("TRANSFER_END_TIME", new Timestamp(transferEndTime));
                sftpTransferInfoRow.set("TRANSFER_STATUS", transferStatus);
                sftpTransferInfoRow.set("TRANSFER_TYPE", SFTPUtils.DELETE);

                sftpTransferInfoRow.set("SHOW_IN_UI", false);

                // A reason is kept only for failed entries, so a reason sent with any other status
                // is dropped.
                if (SFTPUtils.FAILED == transferStatus && MSPUtil.isValid(failureReason)) {
                    sftpTransferInfoRow.set("FAILURE_REASON", failureReason);
                }

                transferData.addRow(sftpTransferInfoRow);

            }

            PersistenceHandler.persistence.update(transferData);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Shortcut with no percentage and no reason: a FAILED status set through it writes null into
     * FAILED_AT_PERCENTAGE and FAILURE_REASON, and CANCELLED writes null into
     * FAILED_AT_PERCENTAGE.
     */
    public static void updateTransferStatus(Long transferId, int transferStatus) {
        updateTransferStatus(transferId, transferStatus, null, null);
    }

    /**
     * Updates one transfer by TRANSFER_ID with a direct UPDATE, without reading the row first, so
     * an unknown id simply matches no row. The status decides which extra columns are written:
     * FAILED sets the percentage and reason, CANCELLED only the percentage, and IN_PROGRESS leaves
     * the end time alone.
     */
    public static void updateTransferStatus(Long transferId, int transferStatus, Integer failedAtPercentage, String failureReason) {
        String tableName = SFTPUtils.getSFTPSessionTransferInfoTableName();
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setUpdateColumn("TRANSFER_STATUS", transferStatus);
        if(SFTPUtils.FAILED == transferStatus) {
            updateQuery.setUpdateColumn("FAILED_AT_PERCENTAGE", failedAtPercentage);
            updateQuery.setUpdateColumn("FAILURE_REASON", failureReason);
        }
        if(SFTPUtils.CANCELLED == transferStatus) {
            updateQuery.setUpdateColumn("FAILED_AT_PERCENTAGE", failedAtPercentage);
        }
        // Any status other than in-progress ends the transfer
        if(SFTPUtils.IN_PROGRESS != transferStatus) {
            // The end time comes from this server's clock at the moment of the call, not from the
            // caller.
            updateQuery.setUpdateColumn("TRANSFER_END_TIME", new Timestamp(System.currentTimeMillis()));
        }

        Criteria criteria = new Criteria(Column.getColumn(tableName,"TRANSFER_ID"), transferId, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);

        try {
            PersistenceHandler.persistence.update(updateQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Passes no page size, cursor or keyword, so the default cap still applies: at most
     * MAXIMUM_SFTP_PAGE_SIZE plus one rows, newest first, from the last seven days.
     */
    public static DataObject getAllSFTPTransferDetailsForUser(Long userId) {
        return getSFTPTransferDetailsForUser(userId, null, null, null);
    }

    public static DataObject getSFTPTransferDetailsForUser(Long userId, Integer pageSize, Long cursorId, Long cursorTime) {
        return getSFTPTransferDetailsForUser(userId, pageSize, cursorId, cursorTime, null);
    }

    /**
     * Returns one page of the user's visible, non-delete transfers started in the last seven days,
     * newest first, or null if the query throws. Pages are chained by keyset: the caller passes
     * back the start time in millis and the TRANSFER_ID of the last row it received as cursorTime
     * and cursorId.
     */
    public static DataObject getSFTPTransferDetailsForUser(Long userId, Integer pageSize, Long cursorId, Long cursorTime, String keyword) {
        String transferInfoTableName = SFTPUtils.getSFTPSessionTransferInfoTableName();
        String sessionTableName = SFTPUtils.getSFTPSessionTableName();
        
        try {
            // Build the SELECT query step by step
            SelectQuery query = new SelectQueryImpl(Table.getTable(transferInfoTableName));
            
            // Select columns
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_ID"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "AUDITID"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "FROM_RESOURCE"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TO_RESOURCE"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "FROM_FILE_PATH"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TO_FILE_PATH"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "FILE_NAME"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "FILE_SIZE"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_START_TIME"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_END_TIME"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_STATUS"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_TYPE"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "FAILED_AT_PERCENTAGE"));
            query.addSelectColumn(Column.getColumn(transferInfoTableName, "FAILURE_REASON"));
            // Sorting with explicit tiebreaker for deterministic order
            query.addSortColumn(new SortColumn(transferInfoTableName, "TRANSFER_START_TIME", false)); // DESC
            query.addSortColumn(new SortColumn(transferInfoTableName, "TRANSFER_ID", false));        // DESC tiebreaker

            // Add join
            query.addJoin(new Join(transferInfoTableName, sessionTableName, 
                new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.INNER_JOIN));
            
            // Add WHERE criteria
            Criteria criteria = new Criteria(Column.getColumn(sessionTableName, "USER_ID"), userId, QueryConstants.EQUAL);
            // Only the user's own transfers reach the result, through the session row's USER_ID.
            // The inner join drops any transfer whose audit has no session row, and rows hidden
            // through updateTransferShowInUIStatus are filtered out here.
            criteria = criteria.and(new Criteria(Column.getColumn(transferInfoTableName, "SHOW_IN_UI"), true, QueryConstants.EQUAL));
            // Exclude delete operations
            criteria = criteria.and(new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_TYPE"), 
                SFTPUtils.DELETE, QueryConstants.NOT_EQUAL));
            // The window is measured from the moment of each query, so a row that has just passed
            // seven days drops out of later pages even if an earlier page could have shown it.
            Timestamp sevenDaysAgo = new Timestamp(System.currentTimeMillis() - LAST_7_DAYS_IN_MILLIS);
            criteria = criteria.and(new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_START_TIME"), 
                sevenDaysAgo, QueryConstants.GREATER_EQUAL));
            
            // Add keyword filter if provided
            if (keyword != null && !keyword.trim().isEmpty()) {
                // Example: the keyword " backup " is trimmed to backup and becomes the pattern
                // *backup*. A row matches when its file name, source resource or target resource
                // contains it, because the three tests are ORed and the result is then ANDed with
                // the filters above.
                Criteria filterCriteria = new Criteria(Column.getColumn(transferInfoTableName, "FILE_NAME"),
                        "*" + keyword.trim() + "*", QueryConstants.LIKE, false);
                filterCriteria = filterCriteria.or(new Criteria(Column.getColumn(transferInfoTableName, "FROM_RESOURCE"),
                        "*" + keyword.trim() + "*", QueryConstants.LIKE, false));
                filterCriteria = filterCriteria.or(new Criteria(Column.getColumn(transferInfoTableName, "TO_RESOURCE"),
                        "*" + keyword.trim() + "*", QueryConstants.LIKE, false));
                criteria = criteria.and(filterCriteria);
            }
            
            // Add cursor pagination if provided
            if (cursorTime != null && cursorId != null) {
                // The cursor applies only when both parts are given; with just one of them, the
                // first page is returned again.
                Timestamp cursorTimestamp = new Timestamp(cursorTime);
                // Get records older than cursor, or same time but lower ID
                Criteria olderByTime = new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_START_TIME"),
                        cursorTimestamp, QueryConstants.LESS_THAN);
                Criteria sameTimeOlderId = new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_START_TIME"),
                        cursorTimestamp, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_ID"),
                        cursorId, QueryConstants.LESS_THAN));
                // Example: with cursor time T and cursorId 42, the next page holds rows started
                // before T plus rows started exactly at T with an id below 42. This mirrors the
                // sort on start time descending and then id descending, so rows that share a start
                // time are neither repeated nor skipped across pages.
                criteria = criteria.and(olderByTime.or(sameTimeOlderId));
            }
            
            query.setCriteria(criteria);
            
            // Use the given pageSize when it is positive, otherwise the maximum page size
            // Fetch one extra to determine if there are more records
            if (pageSize != null && pageSize > 0) {
                // Validate and enforce maximum limit
                int validPageSize = Math.min(pageSize, MAXIMUM_SFTP_PAGE_SIZE);
                // Example: pageSize 30 requests 31 rows, and pageSize 500 is cut to 200 and
                // requests 201; a null, zero or negative size also requests 201.
                query.setRange(new Range(0, validPageSize + 1));
            } else {
                // Set a default limit to prevent unlimited results
                query.setRange(new Range(0, MAXIMUM_SFTP_PAGE_SIZE + 1));
            }
            
            return PersistenceHandler.persistence.get(query);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }


    /**
     * Hides a single transfer by id, whatever its status.
     */
    public static boolean updateTransferShowInUIStatus(Long transferId) {
        return updateTransferShowInUIStatus(transferId, null, false);
    }

    /**
     * Hides every finished transfer of the user; transfers still IN_PROGRESS stay visible.
     */
    public static boolean updateTransferShowInUIStatus(Long userId, boolean isCloseAll) {
        return updateTransferShowInUIStatus(null, userId, isCloseAll);
    }

    /**
     * Sets SHOW_IN_UI to false and reports whether the update touched any row. With isCloseAll
     * true, only userId is used and the update joins the session table to reach that user's
     * non-in-progress transfers; with it false, only transferId is used. Returns false when no row
     * matched or the update throws.
     */
    public static boolean updateTransferShowInUIStatus(Long transferId, Long userId, boolean isCloseAll) {
        String transferInfoTableName = SFTPUtils.getSFTPSessionTransferInfoTableName();
        UpdateQuery updateQuery = new UpdateQueryImpl(transferInfoTableName);
        updateQuery.setUpdateColumn("SHOW_IN_UI", false);

        Criteria criteria = null;
        if(isCloseAll) {
            String sessionTableName = SFTPUtils.getSFTPSessionTableName();

            updateQuery.addJoin(new Join(transferInfoTableName, sessionTableName, new String[] { "AUDITID" }, new String[] { "AUDITID" }, Join.INNER_JOIN));

            criteria = new Criteria(Column.getColumn(sessionTableName, "USER_ID"), userId, QueryConstants.EQUAL);
            // Only hide transfers that are no longer in progress
            criteria = criteria.and(new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_STATUS"),
                    SFTPUtils.IN_PROGRESS, QueryConstants.NOT_EQUAL));
        }
        else{
            criteria = new Criteria(Column.getColumn(transferInfoTableName,"TRANSFER_ID"), transferId, QueryConstants.EQUAL);
        }
        updateQuery.setCriteria(criteria);

        try {
            return PersistenceHandler.persistence.update(updateQuery) > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Builds a JSON object holding activeUploadsCount, activeDownloadsCount and
     * activeTransfersCount for the user's IN_PROGRESS rows. One query fetches all such rows, and
     * each count is then taken by filtering the fetched DataObject in memory by TRANSFER_TYPE;
     * delete rows are fetched but fall into none of the counts.
     */
    public static JSONObject activeSFTPTransfersCount(Long userId){
        JSONObject activeTransfersCount = new JSONObject();

        String sessionTableName = SFTPUtils.getSFTPSessionTableName();
        String transferInfoTableName = SFTPUtils.getSFTPSessionTransferInfoTableName();

        SelectQuery query = new SelectQueryImpl(Table.getTable(sessionTableName));
        query.addJoin(new Join(sessionTableName, transferInfoTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(sessionTableName, "SESSION_ID"));
        query.addSelectColumn(Column.getColumn(sessionTableName, "AUDITID"));
        query.addSelectColumn(Column.getColumn(transferInfoTableName, "AUDITID"));
        query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_ID"));
        query.addSelectColumn(Column.getColumn(transferInfoTableName, "TRANSFER_TYPE"));

        Criteria criteria = new Criteria(Column.getColumn(sessionTableName,"USER_ID"),userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_STATUS"), SFTPUtils.IN_PROGRESS, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        try {
            DataObject dataObject = PersistenceHandler.persistence.get(query);

            // When the user has no in-progress row, or the query throws, the object comes back
            // with none of the three keys, so a missing key means zero.
            if(dataObject.containsTable(transferInfoTableName)) {
                activeTransfersCount.put("activeUploadsCount",
                        dataObject.getDataObject(transferInfoTableName, new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_TYPE"), SFTPUtils.UPLOAD, QueryConstants.EQUAL))
                                .size(transferInfoTableName));
                activeTransfersCount.put("activeDownloadsCount",
                        dataObject.getDataObject(transferInfoTableName, new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_TYPE"), SFTPUtils.DOWNLOAD, QueryConstants.EQUAL))
                                .size(transferInfoTableName));
                activeTransfersCount.put("activeTransfersCount",
                        dataObject.getDataObject(transferInfoTableName, new Criteria(Column.getColumn(transferInfoTableName, "TRANSFER_TYPE"), SFTPUtils.TRANSFER, QueryConstants.EQUAL))
                                .size(transferInfoTableName));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return activeTransfersCount;
    }

    /**
     * Marks as FAILED, at 0 percent and with the shutdown reason message, every IN_PROGRESS
     * transfer tied to this server in every organization, and writes a failure audit entry for
     * each.
     */
    public static void terminateAllActiveTransfers() {
        try {
            // Table names and the server id are looked up inside the callback, so each
            // organization's run resolves them afresh; the callback returns null as its result.
            OrganizationUtil.doThisForAllOrg(orgId -> {
                String transferTableName = SFTPUtils.getSFTPSessionTransferInfoTableName();
                String auditTableName = MSPUtil.getAuditTableName();
                long currentServerId = ServerUtil.getServerId();

                SelectQuery query = new SelectQueryImpl(Table.getTable(transferTableName));

                // Join with the audit table
                query.addJoin(new Join(transferTableName, auditTableName,
                        new String[] { "AUDITID" }, new String[] { "AUDITID" }, Join.INNER_JOIN));

                // Join with Ptrx_ServerInfo using LEFT_JOIN to include all transfers
                query.addJoin(new Join(auditTableName, "Ptrx_ServerInfo",
                        new String[] { "SERVER_ID" }, new String[] { "SERVERID" }, Join.LEFT_JOIN));

                // Add criteria for active transfers
                Criteria criteria = new Criteria(Column.getColumn(transferTableName, "TRANSFER_STATUS"), SFTPUtils.IN_PROGRESS, QueryConstants.EQUAL);

                // Include both current server entries and NULL entries
                Column serverInfoServerIdColumn = Column.getColumn("Ptrx_ServerInfo", "SERVERID");
                // Because of the LEFT JOIN, an audit whose SERVER_ID has no Ptrx_ServerInfo row
                // yields a null SERVERID, so those transfers are failed here along with the
                // current server's. Transfers owned by another known server are left running.
                Criteria currentServerCriteria = new Criteria(serverInfoServerIdColumn, currentServerId, QueryConstants.EQUAL);
                Criteria missingServerCriteria = new Criteria(serverInfoServerIdColumn, null, QueryConstants.EQUAL);
                criteria = criteria.and(currentServerCriteria.or(missingServerCriteria));

                query.setCriteria(criteria);
                
                // Select the columns we need for processing
                query.addSelectColumn(Column.getColumn(transferTableName, "TRANSFER_ID"));
                query.addSelectColumn(Column.getColumn(transferTableName, "AUDITID"));
                query.addSelectColumn(Column.getColumn(transferTableName, "TRANSFER_TYPE"));

                DataObject dataObject = PersistenceHandler.persistence.get(query);

                if (dataObject.containsTable(transferTableName)) {
                    String failureReason = I18NUtil.getMsg("java.sftp.transfer_fail_on_shutdown.reason");

                    Iterator<Row> rows = dataObject.getRows(transferTableName);
                    while (rows.hasNext()) {
                        Row transferRow = rows.next();
                        // Each row is changed in the fetched DataObject and written out in one
                        // update after the loop, so the audit entries below are added before the
                        // status changes are persisted.
                        transferRow.set("TRANSFER_STATUS", SFTPUtils.FAILED);
                        transferRow.set("FAILED_AT_PERCENTAGE", 0);
                        transferRow.set("FAILURE_REASON", failureReason);

                        dataObject.updateRow(transferRow);

                        // The type maps to an audit operation: UPLOAD, DOWNLOAD and TRANSFER each
                        // get their own failed operation, and any other type, such as DELETE,
                        // falls to sftpDeleteFailed.
                        String operationType = transferRow.getInt("TRANSFER_TYPE") == SFTPUtils.UPLOAD ? AuditConstants.uploadSFTPFailed :
                                (transferRow.getInt("TRANSFER_TYPE") == SFTPUtils.DOWNLOAD ? AuditConstants.downloadSFTPFailed :
                                (transferRow.getInt("TRANSFER_TYPE") == SFTPUtils.TRANSFER ? AuditConstants.transferSFTPFailed : AuditConstants.sftpDeleteFailed));
                        String sshObjKeyByTransferId = UploadSCP.findSSHObjKeyByTransferId(transferRow.getLong("TRANSFER_ID"));
                        // The audit entry uses the SSH object key found for the transfer id and is
                        // attributed to System from localhost.
                        UploadSCP.addSFTPStatusAudit(sshObjKeyByTransferId, operationType, I18NUtil.getMsg("java.sftp.transfer_fail_on_shutdown.reason"), "System", "localhost");
                    }

                    PersistenceHandler.persistence.update(dataObject);
                }
                return null;
            });
        } catch (Exception e) {
            // Anything that escapes doThisForAllOrg is logged here, and the caller is not told of
            // the failure.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

}

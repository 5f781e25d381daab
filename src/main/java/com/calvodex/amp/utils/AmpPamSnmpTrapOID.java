/*
 * Translates audit operation names into numeric trap identifiers by filling one shared lookup
 * table when the class is first initialised and then answering single lookups from it. The static
 * block stores each AMPAuditConstants value as a key with a fixed Long, and getOidForOperation
 * reads that table by exact string match. It returns null for any operation that was never
 * registered. Because the table is static, every caller sees the same entries once class
 * initialisation has finished.
 */
package com.calvodex.amp.utils;

import com.calvodex.amp.audit.AMPAuditConstants;

import java.util.HashMap;

/**
 * Holds only static state and a static accessor, so nothing here depends on an instance being
 * created.
 */
public class AmpPamSnmpTrapOID {

    /**
     * Keyed by the String values the audit constants hold, not by the constants' names, so two
     * constants holding the same text share one entry. This declaration must stay above the static
     * block: the block reads the field by its simple name, and Java rejects that forward reference
     * before the declaration.
     */
    public static HashMap<String, Long> operationToOidMap = new HashMap<String,Long>();

    static {

        // Each put boxes its long literal into a Long. When two keys are equal strings, HashMap
        // keeps only the value from the later put and silently drops the earlier number. Nothing
        // checks that the numbers are distinct, so a new entry needs a value not already used in
        // this block. Example: REMOTEAPP_EDIT is stored with 20003L, so
        // getOidForOperation(AMPAuditConstants.REMOTEAPP_EDIT) returns 20003L.
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ADD, 20001L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DELETE, 20002L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_EDIT, 20003L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ASSOCIATE, 20004L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ADD_FAIL, 20005L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DELETE_FAIL, 20006L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_EDIT_FAIL, 20007L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL, 20008L);
        operationToOidMap.put(AMPAuditConstants.GATEWAY_SETTINGS_UPDATE, 20009L);
        operationToOidMap.put(AMPAuditConstants.GATEWAY_SETTINGS_UPDATE_FAIL, 20010L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DISASSOCIATE, 20011L);
        operationToOidMap.put(AMPAuditConstants.ADD_COMMAND, 20012L);
        operationToOidMap.put(AMPAuditConstants.ADD_COMMAND_FAILED, 20013L);
        operationToOidMap.put(AMPAuditConstants.EDIT_COMMAND_SUCCESS, 20014L);
        operationToOidMap.put(AMPAuditConstants.EDIT_COMMAND_FAILED, 20015L);
        operationToOidMap.put(AMPAuditConstants.DELETE_COMMAND, 20016L);
        operationToOidMap.put(AMPAuditConstants.ADD_COMMANDS_GROUP, 20017L);
        // Position in this block has no effect on lookups, since HashMap keeps no insertion order.
        // The success counterpart of this command-group edit is registered further down, and only
        // the string key decides which number comes back.
        operationToOidMap.put(AMPAuditConstants.EDIT_COMMANDS_GROUP_FAILED, 20019L);
        operationToOidMap.put(AMPAuditConstants.DELETE_COMMANDS_GROUP, 20020L);
        operationToOidMap.put(AMPAuditConstants.COMMAND_CONTROL_CONFIGURED, 20021L);
        operationToOidMap.put(AMPAuditConstants.COMMAND_CONTROL_REVOKED, 20022L);
        operationToOidMap.put(AMPAuditConstants.BULK_COMMAND_OPERATION, 20023L);
        operationToOidMap.put(AMPAuditConstants.BULK_COMMANDS_GROUP_OPERATION, 20024L);
        operationToOidMap.put(AMPAuditConstants.BULK_COMMAND_CONTROL_CONFIGURATION, 20025L);
        operationToOidMap.put(AMPAuditConstants.COMMAND_LIST_EXPORT, 20026L);
        operationToOidMap.put(AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, 20027L);
        operationToOidMap.put(AMPAuditConstants.COMMAND_DISSOCIATED_FROM_COMMAND_GROUP, 20028L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_CREATED, 20029L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_DELETED, 20030L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_EDITED, 20031L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_EDIT_FAILED, 20032L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_CREATE_FAILED, 20033L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_DELETE_FAILED, 20034L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_ASSOCIATED_TO_GROUP, 20035L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_DISSOCIATED_FROM_GROUP, 20036L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_ASSOCIATION_TO_GROUP_FAILED, 20037L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_DISSOCIATION_FROM_GROUP_FAILED, 20038L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_MOVED, 20039L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_GROUP_MOVE_FAILED, 20040L);
        operationToOidMap.put(AMPAuditConstants.BULK_CONNECTION_ASSOCIATE_TO_GROUP_TRIGGERED, 20041L);
        operationToOidMap.put(AMPAuditConstants.BULK_CONNECTION_DISSOCIATE_FROM_GROUP_TRIGGERED, 20042L);
        operationToOidMap.put(AMPAuditConstants.IMPORT_CONNECTION_FAILED, 20043L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_TYPE_ASSOCIATED, 20044L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_ADDED, 20045L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_DELETED, 20046L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_MODIFIED, 20047L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_DELETE_FAILED, 20048L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_ADV_SETTING_MODIFIED, 20049L);
        operationToOidMap.put(AMPAuditConstants.CONNECTION_ADV_SETTING_FAILED, 20050L);
        operationToOidMap.put(AMPAuditConstants.SESSION_COLLABORATED, 20051L);
        // Constant names switch between upper case and camel case from here on. Only the string
        // each constant holds matters to the lookup, and String matching is case-sensitive, so a
        // caller's text must equal the stored value exactly.
        operationToOidMap.put(AMPAuditConstants.jumpServerUpdated, 20052L);
        operationToOidMap.put(AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED, 20053L);
        operationToOidMap.put(AMPAuditConstants.SESSION_ENDED, 20054L);
        operationToOidMap.put(AMPAuditConstants.SESSION_TERMINATED, 20055L);
        operationToOidMap.put(AMPAuditConstants.SESSION_FAILED, 20056L);
        operationToOidMap.put(AMPAuditConstants.REMOTEAPP_DELETE_FAIL_CONFIGURED, 20057L);
        operationToOidMap.put(AMPAuditConstants.SESSION_TERMINATE_FAILED, 20058L);
        operationToOidMap.put(AMPAuditConstants.proxyConnectionAccessed, 20059L);
        operationToOidMap.put(AMPAuditConstants.jumpServerStopped, 20060L);
        operationToOidMap.put(AMPAuditConstants.VNC_CONNECTION_ADV_SETTING_MODIFIED, 20061L);
        operationToOidMap.put(AMPAuditConstants.jumpServerStartServerFailed, 20062L);
        operationToOidMap.put(AMPAuditConstants.TARGET_CONNECTION_ACCESSED, 20063L);
        operationToOidMap.put(AMPAuditConstants.SESSION_COLLABORATE_FAILED, 20064L);
        operationToOidMap.put(AMPAuditConstants.SESSION_COLLABORATE_ENDED, 20065L);
        operationToOidMap.put(AMPAuditConstants.jumpServerUpdateFailed, 20066L);
        operationToOidMap.put(AMPAuditConstants.SESSION_JOIN_ENDED, 20067L);
        operationToOidMap.put(AMPAuditConstants.EDIT_COMMANDS_GROUP_SUCCESS, 20068L);
        operationToOidMap.put(AMPAuditConstants.SESSION_STARTED, 20069L);
        operationToOidMap.put(AMPAuditConstants.SESSION_JOINED, 20070L);
        operationToOidMap.put(AMPAuditConstants.jumpServerRunning, 20071L);
        operationToOidMap.put(AMPAuditConstants.RDP_CONNECTION_ADV_SETTING_MODIFIED, 20072L);
        operationToOidMap.put(AMPAuditConstants.SESSION_JOIN_FAILED, 20073L);
        operationToOidMap.put(AMPAuditConstants.SSH_CONNECTION_ADV_SETTING_MODIFIED, 20074L);
        operationToOidMap.put(AMPAuditConstants.websiteRecordingInitiated, 20075L);
        operationToOidMap.put(AMPAuditConstants.websiteRecordingFailed, 20076L);
        operationToOidMap.put(AMPAuditConstants.websiteRecordingCompleted, 20077L);
        operationToOidMap.put(AMPAuditConstants.websiteRecordingDeleted, 20078L);
        operationToOidMap.put(AMPAuditConstants.storageAppSettings, 20079L);
        operationToOidMap.put(AMPAuditConstants.commandExecuted, 20080L);
        operationToOidMap.put(AMPAuditConstants.uploadInitiated, 20081L);
        operationToOidMap.put(AMPAuditConstants.uploadCancelled, 20082L);
        operationToOidMap.put(AMPAuditConstants.downloadInitiated, 20083L);
        operationToOidMap.put(AMPAuditConstants.downloadCancelled, 20084L);
        operationToOidMap.put(AMPAuditConstants.transferInitiated, 20085L);
        // The block runs once, when the class is initialised. The field is public and mutable, so
        // any later put or remove on it changes what every caller of getOidForOperation sees.
        operationToOidMap.put(AMPAuditConstants.transferCancelled, 20086L);
    }

    /**
     * Returns the Long stored for exactly this string, or null when the operation has no entry. A
     * null argument also yields null, because no put in the static block stores a null key.
     * Callers that unbox the result into a primitive long get a NullPointerException for unmapped
     * operations, so they should test for null first. Example: passing
     * AMPAuditConstants.REMOTEAPP_ASSOCIATE_FAIL returns 20008L.
     */
    public static Long getOidForOperation(String operationType){
        return operationToOidMap.get(operationType);
    }
}

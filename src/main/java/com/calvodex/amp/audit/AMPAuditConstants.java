/*
 * Holds message texts for audit entries covering sessions, connections, connection groups, remote
 * apps, gateway settings, command control, jump servers, web session recording and SFTP transfers.
 * Each field is filled once, when the class is first initialized, by passing a literal key to
 * I18NUtil.getMsg or AuditConstants.getI18NMsg. Static fields initialize in textual order, and if
 * any lookup throws, class initialization fails and every later use of the class fails with it.
 */
package com.calvodex.amp.audit;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.utils.I18NUtil;

/**
 * Every field is public and static with a method call as its initializer, so none is a
 * compile-time constant and readers get the looked-up text at run time.
 */
public class AMPAuditConstants {

    /**
     * Field names do not match their key wording (SESSION_STARTED reads a session_created key), so
     * trace a text by its key rather than by its field name.
     */
    public static final String SESSION_STARTED = I18NUtil.getMsg("amp.connection.session_created");
    public static final String SESSION_TERMINATED = I18NUtil.getMsg("amp.connection.session_terminated");
    public static final String SESSION_FAILED = I18NUtil.getMsg("amp.connection.session_error");

    /**
     * The shadow_session keys back the JOIN fields and the collaborate_session keys back the
     * COLLABORATE fields below, each family keeping the created, terminated and error shape of the
     * plain session triple.
     */
    public static final String SESSION_JOINED = I18NUtil.getMsg("amp.connection.shadow_session_created");
    public static final String SESSION_JOIN_ENDED = I18NUtil.getMsg("amp.connection.shadow_session_terminated");
    public static final String SESSION_JOIN_FAILED = I18NUtil.getMsg("amp.connection.shadow_session_error");

    public static final String SESSION_COLLABORATED = I18NUtil.getMsg("amp.connection.collaborate_session_created");
    public static final String SESSION_COLLABORATE_ENDED = I18NUtil.getMsg("amp.connection.collaborate_session_terminated");
    public static final String SESSION_COLLABORATE_FAILED = I18NUtil.getMsg("amp.connection.collaborate_session_error");


    /**
     * These four keys sit under the java.AuditConstants prefix while the advanced-setting pair
     * below uses amp.connection, so keys for one area do not share a single prefix.
     */
    public static final String CONNECTION_ADDED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Added");
    public static final String CONNECTION_DELETED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Deleted");
    public static final String CONNECTION_MODIFIED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Modified");
    public static final String CONNECTION_DELETE_FAILED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Delete_failed");
    public static final String CONNECTION_ADV_SETTING_MODIFIED = I18NUtil.getMsg("amp.connection.connection_adv_setting_modified");
    public static final String CONNECTION_ADV_SETTING_FAILED = I18NUtil.getMsg("amp.connection.connection_adv_setting_modification_failure");

    /**
     * Each remote app action here has a fail variant whose key appends .fail to the success key.
     */
    public static final String REMOTEAPP_ADD =I18NUtil.getMsg("amp.remoteApp.added");
    public static final String REMOTEAPP_DELETE =I18NUtil.getMsg("amp.remoteApp.deleted");
    public static final String REMOTEAPP_EDIT =I18NUtil.getMsg("amp.remoteApp.updated");
    public static final String REMOTEAPP_ASSOCIATE =I18NUtil.getMsg("amp.remoteApp.Associated");
    public static final String REMOTEAPP_DISASSOCIATE =I18NUtil.getMsg("amp.remoteApp.Disassociated");
    public static final String REMOTEAPP_ADD_FAIL =I18NUtil.getMsg("amp.remoteApp.added.fail");

	public static final String REMOTEAPP_DELETE_FAIL =I18NUtil.getMsg("amp.remoteApp.deleted.fail");
	/**
	 * A delete failure has two texts, a general one and one read from a delete.fail.configured
	 * key, so a failed delete can be recorded with either.
	 */
	public static final String REMOTEAPP_DELETE_FAIL_CONFIGURED =I18NUtil.getMsg("amp.remoteApp.delete.fail.configured");
    public static final String REMOTEAPP_EDIT_FAIL =I18NUtil.getMsg("amp.remoteApp.updated.fail");
    public static final String REMOTEAPP_ASSOCIATE_FAIL =I18NUtil.getMsg("amp.remoteApp.Associated.fail");

    public static final String GATEWAY_SETTINGS_UPDATE =I18NUtil.getMsg("amp.gateway_settings.updated");
    public static final String GATEWAY_SETTINGS_UPDATE_FAIL =I18NUtil.getMsg("amp.gateway_settings.updated.fail");

    /**
     * Every group action here (create, edit, delete, associate, dissociate, move) has a failure
     * text, listed in a block after its success texts rather than beside each one.
     */
    public static final String CONNECTION_GROUP_CREATED =I18NUtil.getMsg("amp.audit.connection_group_created");
    public static final String CONNECTION_GROUP_DELETED =I18NUtil.getMsg("amp.audit.connection_group_deleted");
    public static final String CONNECTION_GROUP_EDITED =I18NUtil.getMsg("amp.audit.connection_group_edited");
    public static final String CONNECTION_GROUP_EDIT_FAILED =I18NUtil.getMsg("amp.audit.connection_group_edit_failed");
    public static final String CONNECTION_GROUP_CREATE_FAILED =I18NUtil.getMsg("amp.audit.connection_group_creation_failed");
    public static final String CONNECTION_GROUP_DELETE_FAILED =I18NUtil.getMsg("amp.audit.connection_group_deletion_failed");

    public static final String CONNECTION_ASSOCIATED_TO_GROUP =I18NUtil.getMsg("amp.audit.connection_associated_to_group");
    public static final String CONNECTION_DISSOCIATED_FROM_GROUP =I18NUtil.getMsg("amp.audit.connection_dissociated_from_group");

    public static final String CONNECTION_ASSOCIATION_TO_GROUP_FAILED =I18NUtil.getMsg("amp.audit.connection_failed_to_associated_to_group");
    public static final String CONNECTION_DISSOCIATION_FROM_GROUP_FAILED =I18NUtil.getMsg("amp.audit.connection_failed_to_dissociated_from_group");

    public static final String CONNECTION_GROUP_MOVED =I18NUtil.getMsg("amp.audit.connection_group_moved");
    public static final String CONNECTION_GROUP_MOVE_FAILED =I18NUtil.getMsg("amp.audit.connection_group_move_failed");

    /**
     * This block mixes unrelated keys: an import failure, bulk group triggers, per-protocol
     * advanced-setting texts, session end texts and a user-type association.
     */
    public static final String IMPORT_CONNECTION_FAILED =I18NUtil.getMsg("amp.audit_operation_type.importConnectionFailed");
    public static final String BULK_CONNECTION_ASSOCIATE_TO_GROUP_TRIGGERED =I18NUtil.getMsg("amp.audit.bulk_connection_associate_to_group_triggered");
    public static final String BULK_CONNECTION_DISSOCIATE_FROM_GROUP_TRIGGERED =I18NUtil.getMsg("amp.audit.bulk_connection_dissociate_from_group_triggered");
    /**
     * RDP, SSH and VNC each get their own key, separate from the generic
     * CONNECTION_ADV_SETTING_MODIFIED above.
     */
    public static final String RDP_CONNECTION_ADV_SETTING_MODIFIED =I18NUtil.getMsg("amp.connection.rdp.connection_adv_setting_modified");
    public static final String SSH_CONNECTION_ADV_SETTING_MODIFIED =I18NUtil.getMsg("amp.connection.ssh.connection_adv_setting_modified");
    public static final String VNC_CONNECTION_ADV_SETTING_MODIFIED =I18NUtil.getMsg("amp.connection.vnc.connection_adv_setting_modified");
    public static final String SESSION_TERMINATE_FAILED =I18NUtil.getMsg("amp.connection.session_terminate_failed");
    public static final String SESSION_ENDED =I18NUtil.getMsg("amp.connection.session_ended");
    public static final String CONNECTION_TYPE_ASSOCIATED =I18NUtil.getMsg("amp.usertype.connectionTypeAssociated");
    /**
     * From here some fields use AuditConstants.getI18NMsg instead of I18NUtil.getMsg; moving a
     * field between the two helpers changes which method resolves its key even when the key string
     * stays the same.
     */
    public static final String ACCESS_CONTROL_CHANGED = AuditConstants.getI18NMsg("java.BulkAccessControlAction.Access_Control_Changed");
    public static final String ACCESS_CONTROL_DEACTIVATED = AuditConstants.getI18NMsg("java.AuditConstants.Access_Control_Deactivated");
    public static final String MANAGE_SHARE_GIVEN = AuditConstants.getI18NMsg("java.AuditConstants.ManageShare_Given");
    public static final String MANAGE_SHARE_REVOKED = AuditConstants.getI18NMsg("java.AuditConstants.ManageShare_Revoked");

    public static final String ACCESS_CONTROL_CHANGE_FAILED = AuditConstants.getI18NMsg("java.BulkAccessControlAction.Access_Control_Change_failed");

    /**
     * In this command-control block only adding and editing a command, and editing a command
     * group, have failure texts.
     */
    public static final String ADD_COMMAND = I18NUtil.getMsg("amp.audit.command_control.add_command");
    public static final String ADD_COMMAND_FAILED = I18NUtil.getMsg("amp.audit.command_control.add_command_failed");
    public static final String EDIT_COMMAND_SUCCESS = I18NUtil.getMsg("amp.audit.command_control.edit_command_success");
    public static final String EDIT_COMMAND_FAILED = I18NUtil.getMsg("amp.audit.command_control.edit_command_failed");
    public static final String DELETE_COMMAND = I18NUtil.getMsg("amp.audit.command_control.delete_command");
    public static final String ADD_COMMANDS_GROUP = I18NUtil.getMsg("amp.audit.command_control.add_commands_group");
    public static final String EDIT_COMMANDS_GROUP_SUCCESS = I18NUtil.getMsg("amp.audit.command_control.edit_commands_group_success");
    public static final String EDIT_COMMANDS_GROUP_FAILED = I18NUtil.getMsg("amp.audit.command_control.edit_commands_group_failed");
    public static final String DELETE_COMMANDS_GROUP = I18NUtil.getMsg("amp.audit.command_control.delete_commands_group");
    public static final String COMMAND_CONTROL_CONFIGURED = I18NUtil.getMsg("amp.audit.command_control.command_control_configured");
    public static final String COMMAND_CONTROL_REVOKED = I18NUtil.getMsg("amp.audit.command_control.command_control_revoked");
    public static final String BULK_COMMAND_OPERATION = I18NUtil.getMsg("amp.audit.command_control.bulk_command_operation_triggered");
    public static final String BULK_COMMANDS_GROUP_OPERATION = I18NUtil.getMsg("amp.audit.command_control.bulk_commands_group_operation_triggered");
    public static final String BULK_COMMAND_CONTROL_CONFIGURATION = I18NUtil.getMsg("amp.audit.command_control.bulk_command_control_triggered");
    public static final String COMMAND_LIST_EXPORT = I18NUtil.getMsg("amp.audit.commands_control.export_command_list");
    public static final String COMMAND_ASSOCIATED_TO_COMMAND_GROUP = I18NUtil.getMsg("amp.audit.operation_type.command_control.command_associated_to_group");
    public static final String COMMAND_DISSOCIATED_FROM_COMMAND_GROUP = I18NUtil.getMsg("amp.audit.operation_type.command_control.command_dissociated_from_group");

    /**
     * jumpServerUpdated, jumpServerUpdateFailed and the lowercase fields below are not final, so
     * any code can reassign them and later readers see the new value instead of the looked-up
     * text.
     */
    public static String jumpServerUpdated =I18NUtil.getMsg("amp.jump_server_audit.operation_type.jump_server_updated");
    public static String jumpServerUpdateFailed =I18NUtil.getMsg("amp.jump_server_audit.operation_type.jump_server_update_failed");
    public static final String TARGET_CONNECTION_ACCESSED =I18NUtil.getMsg("amp.jump_server_audit.target_accessed");
    public static final String TARGET_CONNECTION_ACCESS_DENIED =I18NUtil.getMsg("amp.jump_server_audit.target_access_denied");

    /**
     * This key sits under java.https, apart from the jump server keys around it.
     */
    public static String proxyConnectionAccessed = AuditConstants.getI18NMsg("java.https.proxy_connection_accessed");

    /**
     * These keys sit under amp.jump_server rather than amp.jump_server_audit and, unlike most keys
     * passed to AuditConstants.getI18NMsg here, have no java. prefix.
     */
    public static String jumpServerStopped = AuditConstants.getI18NMsg("amp.jump_server.server_stopped");
    public static String jumpServerRunning = AuditConstants.getI18NMsg("amp.jump_server.server_running");
    public static String jumpServerStartServerFailed = AuditConstants.getI18NMsg("amp.jump_server.server_start_failed");

    /**
     * Recording texts cover four outcomes: initiated, failed, completed and deleted.
     */
    public static String websiteRecordingInitiated = AuditConstants.getI18NMsg("java.AuditConstants.web_session_recording");
    public static String websiteRecordingFailed = AuditConstants.getI18NMsg("java.AuditConstants.web_session_recording_failed");
    public static String websiteRecordingCompleted = AuditConstants.getI18NMsg("java.AuditConstants.web_session_recording_completed");
    public static String websiteRecordingDeleted = AuditConstants.getI18NMsg("java.AuditConstants.web_session_recording_deleted");

    public static String storageAppSettings = AuditConstants.getI18NMsg("java.AuditConstants.storageApp_settings");
    /**
     * This key lives under the ssh_session command_control path and goes through
     * AuditConstants.getI18NMsg, unlike the command-control block above, which uses
     * I18NUtil.getMsg.
     */
    public static String commandExecuted = AuditConstants.getI18NMsg("amp.audit.operation_type.ssh_session.command_control.command_executed");

    /**
     * Upload, download and transfer each have an initiated and a cancelled text, and this group
     * holds no completion text.
     */
    public static String uploadInitiated = AuditConstants.getI18NMsg("java.audit.sftp.upload_initiated");
    public static String uploadCancelled = AuditConstants.getI18NMsg("java.audit.sftp.upload_cancelled");
    public static String downloadInitiated = AuditConstants.getI18NMsg("java.audit.sftp.download_initiated");
    public static String downloadCancelled = AuditConstants.getI18NMsg("java.audit.sftp.download_cancelled");
    public static String transferInitiated = AuditConstants.getI18NMsg("java.audit.sftp.transfer_initiated");
    public static String transferCancelled = AuditConstants.getI18NMsg("java.audit.sftp.transfer_cancelled");
}

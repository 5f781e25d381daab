package com.calvodex.amp.audit;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.utils.I18NUtil;

public class AMPAuditConstants {
	
	public static final String SESSION_STARTED = I18NUtil.getMsg("amp.connection.session_created");
	public static final String SESSION_TERMINATED = I18NUtil.getMsg("amp.connection.session_terminated");
	public static final String SESSION_FAILED = I18NUtil.getMsg("amp.connection.session_error");
	public static final String SESSION_JOINED = I18NUtil.getMsg("amp.connection.shadow_session_created");
	public static final String SESSION_JOIN_ENDED = I18NUtil.getMsg("amp.connection.shadow_session_terminated");
	public static final String SESSION_JOIN_FAILED = I18NUtil.getMsg("amp.connection.shadow_session_error");
	public static final String SESSION_COLLABORATED = I18NUtil.getMsg("amp.connection.collaborate_session_created");
	public static final String SESSION_COLLABORATE_ENDED = I18NUtil.getMsg("amp.connection.collaborate_session_terminated");
	public static final String SESSION_COLLABORATE_FAILED = I18NUtil.getMsg("amp.connection.collaborate_session_error");
	public static final String CONNECTION_ADDED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Added");
	public static final String CONNECTION_DELETED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Deleted");
	public static final String CONNECTION_MODIFIED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Modified");
	public static final String CONNECTION_DELETE_FAILED = I18NUtil.getMsg("java.AuditConstants.amp_Connection_Delete_failed");
	public static final String CONNECTION_ADV_SETTING_MODIFIED = I18NUtil.getMsg("amp.connection.connection_adv_setting_modified");
	public static final String CONNECTION_ADV_SETTING_FAILED = I18NUtil.getMsg("amp.connection.connection_adv_setting_modification_failure");
	public static final String REMOTEAPP_ADD = I18NUtil.getMsg("amp.remoteApp.added");
	public static final String REMOTEAPP_DELETE = I18NUtil.getMsg("amp.remoteApp.deleted");
	public static final String REMOTEAPP_EDIT = I18NUtil.getMsg("amp.remoteApp.updated");
	public static final String REMOTEAPP_ASSOCIATE = I18NUtil.getMsg("amp.remoteApp.Associated");
	public static final String REMOTEAPP_DISASSOCIATE = I18NUtil.getMsg("amp.remoteApp.Disassociated");
	public static final String REMOTEAPP_ADD_FAIL = I18NUtil.getMsg("amp.remoteApp.added.fail");
	public static final String REMOTEAPP_DELETE_FAIL = I18NUtil.getMsg("amp.remoteApp.deleted.fail");
	public static final String REMOTEAPP_DELETE_FAIL_CONFIGURED = I18NUtil.getMsg("amp.remoteApp.delete.fail.configured");
	public static final String REMOTEAPP_EDIT_FAIL = I18NUtil.getMsg("amp.remoteApp.updated.fail");
	public static final String REMOTEAPP_ASSOCIATE_FAIL = I18NUtil.getMsg("amp.remoteApp.Associated.fail");
	
	public static final String GATEWAY_SETTINGS_UPDATE = I18NUtil.getMsg("amp.gateway_settings.updated");
	public static final String GATEWAY_SETTINGS_UPDATE_FAIL = I18NUtil.getMsg("amp.gateway_settings.updated.fail");	

	public static final String CONNECTION_GROUP_CREATED = I18NUtil.getMsg("amp.audit.connection_group_created");
	public static final String CONNECTION_GROUP_DELETED = I18NUtil.getMsg("amp.audit.connection_group_deleted");
	public static final String CONNECTION_GROUP_EDITED = I18NUtil.getMsg("amp.audit.connection_group_edited");
	
	public static final String CONNECTION_GROUP_EDIT_FAILED = I18NUtil.getMsg("amp.audit.connection_group_edit_failed");
	public static final String CONNECTION_GROUP_CREATE_FAILED = I18NUtil.getMsg("amp.audit.connection_group_creation_failed");
	public static final String CONNECTION_GROUP_DELETE_FAILED = I18NUtil.getMsg("amp.audit.connection_group_deletion_failed");
	public static final String CONNECTION_ASSOCIATED_TO_GROUP = I18NUtil.getMsg("amp.audit.connection_associated_to_group");
	public static final String CONNECTION_DISSOCIATED_FROM_GROUP = I18NUtil.getMsg("amp.audit.connection_dissociated_from_group");
	public static final String CONNECTION_ASSOCIATION_TO_GROUP_FAILED = I18NUtil.getMsg("amp.audit.connection_failed_to_associated_to_group");
	public static final String CONNECTION_DISSOCIATION_FROM_GROUP_FAILED = I18NUtil.getMsg("amp.audit.connection_failed_to_dissociated_from_group");
	public static final String CONNECTION_GROUP_MOVED = I18NUtil.getMsg("amp.audit.connection_group_moved");
	public static final String CONNECTION_GROUP_MOVE_FAILED = I18NUtil.getMsg("amp.audit.connection_group_move_failed");
	
	public static final String IMPORT_CONNECTION_FAILED = I18NUtil.getMsg("amp.audit_operation_type.importConnectionFailed");
	public static final String BULK_CONNECTION_ASSOCIATE_TO_GROUP_TRIGGERED = I18NUtil.getMsg("amp.audit.bulk_connection_associate_to_group_triggered");
	public static final String BULK_CONNECTION_DISSOCIATE_FROM_GROUP_TRIGGERED = I18NUtil.getMsg("amp.audit.bulk_connection_dissociate_from_group_triggered");
	
	public static final String RDP_CONNECTION_ADV_SETTING_MODIFIED = I18NUtil.getMsg("amp.connection.rdp.connection_adv_setting_modified");
	public static final String SSH_CONNECTION_ADV_SETTING_MODIFIED = I18NUtil.getMsg("amp.connection.ssh.connection_adv_setting_modified");
	public static final String VNC_CONNECTION_ADV_SETTING_MODIFIED = I18NUtil.getMsg("amp.connection.vnc.connection_adv_setting_modified");
	public static final String SESSION_TERMINATE_FAILED = I18NUtil.getMsg("amp.connection.session_terminate_failed");
	public static final String SESSION_ENDED = I18NUtil.getMsg("amp.connection.session_ended");
	public static final String CONNECTION_TYPE_ASSOCIATED  = I18NUtil.getMsg("amp.usertype.connectionTypeAssociated");
	public static final String ACCESS_CONTROL_CHANGED = AuditConstants.getI18NMsg("java.BulkAccessControlAction.Access_Control_Changed");
	public static final String ACCESS_CONTROL_DEACTIVATED = AuditConstants.getI18NMsg("java.AuditConstants.Access_Control_Deactivated");
	public static final String MANAGE_SHARE_GIVEN = AuditConstants.getI18NMsg("java.AuditConstants.ManageShare_Given");
	public static final String MANAGE_SHARE_REVOKED = AuditConstants.getI18NMsg("java.AuditConstants.ManageShare_Revoked");
	
	public static final String ACCESS_CONTROL_CHANGE_FAILED = AuditConstants.getI18NMsg("java.BulkAccessControlAction.Access_Control_Change_failed");	
	public static final String JUMP_SERVER_UPDATED = I18NUtil.getMsg("amp.jump_server_audit.operation_type.jump_server_updated");
	public static final String JUMP_SERVER_UPDATE_FAILED = I18NUtil.getMsg("amp.jump_server_audit.operation_type.jump_server_update_failed");	
	public static final String TARGET_CONNECTION_ACCESSED = I18NUtil.getMsg("amp.jump_server_audit.target_accessed");
	public static final String TARGET_CONNECTION_ACCESS_DENIED = I18NUtil.getMsg("amp.jump_server_audit.target_access_denied");
	public static final String PROXY_CONNECTION_ACCESSED = AuditConstants.getI18NMsg("java.https.proxy_connection_accessed"); 
	public static final String JUMP_SERVER_STOPPED=AuditConstants.getI18NMsg("amp.jump_server.server_stopped");
	public static final String JUMP_SERVER_RUNNING=AuditConstants.getI18NMsg("amp.jump_server.server_running");

}

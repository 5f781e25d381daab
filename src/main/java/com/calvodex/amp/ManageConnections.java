/*
 * Handles connection-group requests: creating, editing and deleting groups, adding and removing
 * connections from a group, and filtering requested connections by access. Each handler reads
 * servlet parameters or ids from its caller and validates them through isGroupNameValid and
 * isValidParentGroupId. It then writes to AMP_CONNECTION_GROUPS or AMP_CONNECTION_GROUP_MEMBERS
 * through PersistenceHandler, records a success or failure audit entry, and returns a JSONObject
 * with IS_SUCCESS and a localized MESSAGE. The validation and audit steps read the logged-in user
 * from AuthUtil, so these methods need an authenticated user credential. The read-only lookups
 * hand straight off to AMPIntegUtil.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ManageConnections
{
	private static Logger logger = Logger.getLogger(ManageConnections.class.getName());
	
	/**
	 * Creates a group under PARENT_GROUP_ID. The name and parent are checked first, and each
	 * rejection returns early with IS_SUCCESS false and a failure audit. On success the response
	 * also tells the client to open the connection-association layout, passing the new group's
	 * generated GROUP_ID in the URL.
	 */
	public static JSONObject addConnectionGroup(HttpServletRequest request) throws Exception
	{
		logger.finest("In AddManageConnection.addConnectionGroup");
		
		JSONObject responseObject=new JSONObject();

		String connectionGroupName = request.getParameter("GROUP_NAME");
		String connectionGroupDescription = request.getParameter("GROUP_DESCRIPTION");
		// This parse runs outside the try block, so a missing or non-numeric parameter throws
		// NumberFormatException to the caller with no audit entry.
		Long parentGroupId = Long.parseLong(request.getParameter("PARENT_GROUP_ID"));
		
		String ipAddress= ClientUtil.getRemoteHost(request);
		Long userId = PersistenceHandler.getUserId(request);
		String userName = PersistenceHandler.getUserName(userId);
		
		// This is only a placeholder; getGroupLevel supplies the real level inside the try block.
		Long groupLevel = 1L;
		Long addedGroupId = null;
		
		// Name rules are checked before the parent, so a request that fails both checks reports
		// the name problem.
		JSONObject groupNameObject = isGroupNameValid(connectionGroupName);
		if(!groupNameObject.getBoolean("IS_SUCCESS"))
		{
			logger.info("Invalid connectionGroupName "+connectionGroupName );
			String message = groupNameObject.getString("MESSAGE");
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", message );
			AMPAuditUtils.connectionAudit(connectionGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName,
										ipAddress, AMPAuditConstants.CONNECTION_GROUP_CREATE_FAILED, message);
			return responseObject;
		}
		if(!isValidParentGroupId(parentGroupId))
		{
			logger.info("Invalid parent group ID " + parentGroupId);
			String message = I18NUtil.getMsg("amp.connection_group.invalid_parent_group_id_or_not_accessable");
			responseObject.put("MESSAGE", message);
			responseObject.put("IS_SUCCESS", false);
			AMPAuditUtils.connectionAudit(connectionGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName,
										ipAddress, AMPAuditConstants.CONNECTION_GROUP_CREATE_FAILED, message);
			return responseObject;
		}
		try
		{
			// The level is the parent's LEVEL plus one. For example, a parent at level 2 gives 3,
			// and parent id 0 gives 1.
			groupLevel = getGroupLevel(parentGroupId);
			Row connectGroupRow = new Row("AMP_CONNECTION_GROUPS");
			
			connectGroupRow.set("GROUP_NAME", connectionGroupName);
			connectGroupRow.set("GROUP_DESCRIPTION", connectionGroupDescription);
			connectGroupRow.set("PARENT_ID", parentGroupId);
			connectGroupRow.set("LEVEL", groupLevel);
			connectGroupRow.set("USER_ID", userId);
			
			String parentGroupName = ConnectionGroupUtils.getConnectionGroupName(parentGroupId);
			// The audit reason stays the generic not-applicable text unless the parent lookup
			// returns a non-empty name.
			String reason = I18NUtil.getMsg("java.AddAccountAction.NA");
			if(!"".equals(parentGroupName))
				reason = I18NUtil.getMsg("amp.audit.reason.connection_group_added_under_parent", new String[] {parentGroupName});
			
			DataObject connectionGroupDO = PersistenceHandler.getNewDO();
			
			connectionGroupDO.addRow(connectGroupRow);
			DataObject addedGroupObject = PersistenceHandler.update(connectionGroupDO);
			AMPAuditUtils.connectionAudit(connectionGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName,
					ipAddress, AMPAuditConstants.CONNECTION_GROUP_CREATED, reason);
			addedGroupId = (Long)addedGroupObject.getFirstValue("AMP_CONNECTION_GROUPS", "GROUP_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			AMPAuditUtils.connectionAudit(connectionGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName,
					ipAddress, AMPAuditConstants.CONNECTION_GROUP_CREATE_FAILED);
			responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.add_group_failed"));
			responseObject.put("IS_SUCCESS", false);
			return responseObject;
		}
		responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.group_added_successfully",new String[]{connectionGroupName}));
		responseObject.put("IS_SUCCESS", true);
		
		// The title embeds the user-supplied group name, so it is HTML-attribute encoded before
		// being placed in the response.
		responseObject.put("TITLE", IAMEncoder.encodeHTMLAttribute(I18NUtil.getMsg("amp.connection_group.associate_connection_to_group", new String[]{connectionGroupName})));
		responseObject.put("LAYOUT_NAME","components/connection-group-association");
		responseObject.put("APPEND_TO","#AMP_HOME");
		responseObject.put("URL","GroupAssociationTableView.ec?CONNECTION_GROUP_ID="+addedGroupId);
		 
		return responseObject;
	}
	
	/**
	 * Updates the name and description of an existing group. Every exception inside the try block,
	 * including an unparsable GROUP_ID, becomes an edit-failed audit and response rather than
	 * propagating.
	 */
	public static JSONObject EditConnectionGroup(HttpServletRequest request) throws Exception
	{
		JSONObject responseObject=new JSONObject();

		String ipAddress= ClientUtil.getRemoteHost(request);
		String userName = AuthUtil.getUserCredential().getLoginName();
		
		String newGroupName = request.getParameter("GROUP_NAME");
		String newGroupDescription = request.getParameter("GROUP_DESCRIPTION");
		
		try
		{
			Long groupId = Long.parseLong(request.getParameter("GROUP_ID"));
			
			// The same accessibility test used for parent ids confirms the current user may reach
			// the group being edited.
			if(!isValidParentGroupId(groupId))
			{
				logger.info("Invalid group ID " + groupId);
				AMPAuditUtils.connectionAudit(newGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_GROUP_EDIT_FAILED);
				responseObject.put("IS_SUCCESS", false);
				responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.edit_group_failed"));
				return responseObject;
			}
			
			// The old name and description are read before the update so the audit reason can show
			// the before and after values.
			Row row = ConnectionGroupUtils.getConnectionGroupDetails(groupId);
			String oldGroupName = (String)row.get("GROUP_NAME");
			String oldGroupDescription = (String)row.get("GROUP_DESCRIPTION");
			
			// Edit mode excludes this group's own id from the duplicate search, so saving with an
			// unchanged name passes.
			if(isGroupNameValid(true, newGroupName, groupId).getBoolean("IS_SUCCESS"))
			{
				UpdateQuery update = new UpdateQueryImpl("AMP_CONNECTION_GROUPS");
				update.setCriteria(new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.EQUAL));
				update.setUpdateColumn("GROUP_NAME", newGroupName);
				update.setUpdateColumn("GROUP_DESCRIPTION", newGroupDescription);
				PersistenceHandler.persistence.update(update);		

				String oldDetails = I18NUtil.getMsg("amp.audit.reason.connection_group_edit_reason_template",new String[]{oldGroupName ,oldGroupDescription});
				String newDetails = I18NUtil.getMsg("amp.audit.reason.connection_group_edit_reason_template",new String[]{newGroupName ,newGroupDescription});
				String reason = I18NUtil.getMsg("amp.audit.reason.group_details_changed",new String[]{oldDetails,newDetails});
				AMPAuditUtils.connectionAudit(oldGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_GROUP_EDITED, reason);
				responseObject.put("IS_SUCCESS", true);
				responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.group_edit_success",new String[]{newGroupName}));
			}
			else
			{
				// Both an empty name and a duplicate name end here with the same generic message.
				String message = I18NUtil.getMsg("amp.connection_group.group_name_invalid");
				AMPAuditUtils.connectionAudit(oldGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_GROUP_EDIT_FAILED, message);
				responseObject.put("IS_SUCCESS", false);
				responseObject.put("MESSAGE", message);
			}
		}
		catch(Exception e)
		{
			// The new name is audited here because the old name may not have been loaded when the
			// exception occurred.
			AMPAuditUtils.connectionAudit(newGroupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_GROUP_EDIT_FAILED);
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.edit_group_failed"));
		}
		return responseObject;	
	}

	/**
	 * Takes every GROUP_ID value in the request, converts them to Longs, and lets
	 * ConnectionGroupUtils.deleteAndMoveConnectionGroup do the work and build the response.
	 */
	public static JSONObject deleteConnectionGroup(HttpServletRequest request) throws Exception
	{	
		String[] groupIds = AuthorizationUtil.getParameterValues(request, "GROUP_ID");
		List<Long> groupIdsList = AMPUtils.convertStringArrayToLongList(groupIds);
		return ConnectionGroupUtils.deleteAndMoveConnectionGroup(groupIdsList);
	}
	
	public static JSONObject getAllResDetails() throws Exception {
	
		return AMPIntegUtil.getAllResDetails();
	}
	
	public static JSONObject getWindowsDomainDetails() throws Exception {
		
		return AMPIntegUtil.getWindowsDomainDetails();
	}
	
	/**
	 * Returns the requested resIds minus those AccessControlUtils reports as restricted for the
	 * user. For example, requested [5, 7, 9] with 7 restricted gives CONNECTIONS [5, 9].
	 */
	public static JSONObject getallApplicableConnections(HttpServletRequest request) throws Exception {
	
		JSONObject applicableConn=new JSONObject();
		
		Long userID = PersistenceHandler.getUserId(request);
		PersistenceHandler.getUserName(userID);
		
		String[] resIds = AuthorizationUtil.getParameterValues(request, "resIds");
		List<String> resIdList = Arrays.asList(resIds);
		// Each id is parsed with Long.parseLong, so one non-numeric value throws and fails the
		// whole request.
		List<Long> applicableConnList = resIdList.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
		
		// removeAll drops every occurrence of a restricted id, so a restricted id listed twice in
		// the request is removed both times.
		applicableConnList.removeAll(AccessControlUtils.getRestrictedConnections(PMPUtils.getValidLongArrayFromStringArray(resIds), userID));
	
		applicableConn.put("CONNECTIONS",applicableConnList);
	
		return applicableConn;
	}
	
	/**
	 * Create-mode check: there is no existing group id to exclude from the duplicate search.
	 */
	public static JSONObject isGroupNameValid(String connectionGroupName) throws Exception
	{
		return isGroupNameValid(false, connectionGroupName, null);
	}

	/**
	 * Returns IS_SUCCESS and, on failure, a MESSAGE. Duplicate names are looked up only among rows
	 * whose USER_ID is the logged-in user, so uniqueness is per user.
	 */
	public static JSONObject isGroupNameValid(boolean isEdit, String connectionGroupName, Long groupId) throws Exception
	{	
		JSONObject groupNameObject = new JSONObject();
		Long userId = AuthUtil.getUserCredential().getUserId();
		groupNameObject.put("IS_SUCCESS", true);
		// The method does not return here. The duplicate lookup below still runs, and if it finds
		// a match its message replaces the empty-name message.
		if(connectionGroupName == null || connectionGroupName.trim().isEmpty())
		{
			groupNameObject.put("IS_SUCCESS", false);
			groupNameObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.name_cannot_be_empty"));
		}
		Criteria criteria = new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_NAME"), connectionGroupName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("AMP_CONNECTION_GROUPS", "USER_ID"), userId, QueryConstants.EQUAL));
		if(isEdit)
		{
			// An edit with no group id is rejected at once, before any lookup.
			if(groupId == null)
			{
				groupNameObject.put("IS_SUCCESS", false);
				groupNameObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.group_name_invalid"));
				return groupNameObject;
			}
			// NOT_EQUAL leaves out the group being edited, so only other groups count as clashes.
			criteria = criteria.and(new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL));
		}
		DataObject matchingGroupsDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS",criteria);
		// A null result or zero matching rows means the name is free.
		if(matchingGroupsDO != null && matchingGroupsDO.size("AMP_CONNECTION_GROUPS") > 0)
		{
			groupNameObject.put("IS_SUCCESS", false);
			groupNameObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.name_already_exist"));
		}
		return groupNameObject;
	}

	/**
	 * Returns false for a null id, for a group the current user cannot access, or when the access
	 * check throws; the exception is logged so callers see a plain validation failure.
	 */
	private static boolean isValidParentGroupId(Long parentGroupId)
	{	
		Long userId = AuthUtil.getUserCredential().getUserId();
		try 
		{
			if(parentGroupId == null || !ConnectionGroupUtils.isGroupAccessibleForUser(parentGroupId, userId))
			{	
				return false;
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Computes the tree depth for a new child group. Id 0 means top level and gives 1. Otherwise
	 * the result is the parent's LEVEL plus one.
	 */
	private static Long getGroupLevel(Long parentGroupId) throws Exception 
	{
		Long groupLevel = 1L;
		// This comparison unboxes parentGroupId, so a null id would throw; addConnectionGroup
		// reaches it only after isValidParentGroupId has rejected null.
		if(parentGroupId != 0)
		{
			DataObject connectionGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS",
					new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"),
							parentGroupId, QueryConstants.EQUAL));
			// If no parent row is found, the level stays at 1.
			if(connectionGroupDO != null && connectionGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
			groupLevel = (Long) connectionGroupDO.getFirstValue("AMP_CONNECTION_GROUPS", "LEVEL") + 1;
		}
		return groupLevel;
	}

	/**
	 * Inserts one member row linking the group, user, account and resource. The connection and
	 * group name lookups run before the try block, so their failures propagate without an audit
	 * entry.
	 */
	public static JSONObject associateConnectionToGroup(Long groupId,Long resourceId,Long accountId,Long userId) throws Exception
	{
		JSONObject responseObject=new JSONObject();
		
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		
		String connectionName = PersistenceHandler.getResourceName(resourceId);
		String groupName = ConnectionGroupUtils.getConnectionGroupName(groupId);
		
		try
		{
			DataObject connectionGroupDO = PersistenceHandler.getNewDO();
			
			Row connectionGroupMemberRow = new Row("AMP_CONNECTION_GROUP_MEMBERS");
			
			connectionGroupMemberRow.set("GROUP_ID", groupId);
			connectionGroupMemberRow.set("USER_ID",userId);
			connectionGroupMemberRow.set("ACCOUNT_ID", accountId);
			connectionGroupMemberRow.set("RESOURCE_ID", resourceId);
			
			connectionGroupDO.addRow(connectionGroupMemberRow);
			PersistenceHandler.update(connectionGroupDO);
			
			String reason = I18NUtil.getMsg("amp.audit.reason.connection_associated_to_group",new String[]{groupName});
			AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_ASSOCIATED_TO_GROUP, reason);
			
			responseObject.put("MESSAGE",I18NUtil.getMsg("amp.connection_group.connection_added_to_group_successfully"));
			responseObject.put("IS_SUCCESS", true);
		}
		catch(Exception e)
		{
			String reason = I18NUtil.getMsg("amp.audit.reason.connection_association_to_group_failed",new String[]{groupName});
	        AMPAuditUtils.connectionAudit(connectionName,
	                        I18NUtil.getMsg("java.AddAccountAction.NA"),
	                        userName,
	                        ipAddress,
	                        AMPAuditConstants.CONNECTION_ASSOCIATION_TO_GROUP_FAILED, reason);
	        logger.log(Level.SEVERE, e.getMessage(), e);
	        responseObject.put("MESSAGE",I18NUtil.getMsg("amp.connection_group.connection_add_to_group_failed"));
			responseObject.put("IS_SUCCESS", false);
		}		
		return responseObject;
	}
	
	
	
	/**
	 * Removes the member rows whose ACCOUNT_ID equals connectionId within the given group.
	 * connectionId is also resolved to its resource id only to get a connection name for the
	 * audit.
	 */
	public static JSONObject dissociateConnectionFromGroup(Long groupId,Long connectionId ) throws Exception
	{
		JSONObject responseObject=new JSONObject();
		
		Long resourceId = PMPNotificationUtils.getResourceId(connectionId);
		String connectionName = PersistenceHandler.getResourceName(resourceId);
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		
		String groupName = ConnectionGroupUtils.getConnectionGroupName(groupId);
		
		try
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl("AMP_CONNECTION_GROUP_MEMBERS");
			
			Criteria deleteCriteria = new Criteria(new Column("AMP_CONNECTION_GROUP_MEMBERS", "ACCOUNT_ID"), connectionId, QueryConstants.EQUAL);
			deleteCriteria = deleteCriteria.and(new Criteria(new Column("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID"), groupId, QueryConstants.EQUAL));	
			deleteQuery.setCriteria(deleteCriteria);
			
			// The deleted row count is not checked, so the response reports success whenever the
			// delete runs without an exception, even if no row matched.
			PersistenceHandler.persistence.delete(deleteQuery);
			
			String reason = I18NUtil.getMsg("amp.audit.reason.connection_dissociated_from_group",new String[]{groupName});
			AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_DISSOCIATED_FROM_GROUP, reason);
			
			responseObject.put("MESSAGE",I18NUtil.getMsg("amp.connection_group.connection_removed_from_group_successfully"));
			responseObject.put("IS_SUCCESS", true);
		}
		catch(Exception e)
		{
			String reason = I18NUtil.getMsg("amp.audit.reason.connection_dissociation_from_group_failed",new String[]{groupName});
	        AMPAuditUtils.connectionAudit(connectionName,
	                        I18NUtil.getMsg("java.AddAccountAction.NA"),
	                        userName,
	                        ipAddress,
	                        AMPAuditConstants.CONNECTION_DISSOCIATION_FROM_GROUP_FAILED, reason);
	        logger.log(Level.SEVERE, e.getMessage(), e);
	        responseObject.put("MESSAGE",I18NUtil.getMsg("amp.connection_group.connection_remove_from_group_failed"));
			responseObject.put("IS_SUCCESS", false);
		}		
		return responseObject;
	}


	public static JSONObject getConnectionsEligibleForTransfer() throws Exception
	{	
		return AMPIntegUtil.getTransferEligibleConnections();
	}
}

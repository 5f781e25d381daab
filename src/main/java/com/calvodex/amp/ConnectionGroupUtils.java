package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceTabHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>ConnectionGroupUtils</code> contains utility methods for
 * connection groups
 */
public class ConnectionGroupUtils {

	
	private static Logger logger = Logger.getLogger(ConnectionGroupUtils.class.getName());
	
	/**
	 * Used to get name of any particular connection group,
	 * @param groupId
	 * @return group name
	 * @throws Exception if unable to get data from database
	 */
	public static String getConnectionGroupName(Long groupId) throws Exception
	{
		String groupName = "";
		Criteria criteria = new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		DataObject connectionGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", criteria);
		if(connectionGroupDO != null && connectionGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
			groupName = (String) connectionGroupDO.getFirstValue("AMP_CONNECTION_GROUPS", "GROUP_NAME");
		
		return groupName;
	}
	
	/**
	 * Used to get description of any particular connection group,
	 * @param groupId
	 * @return group description
	 * @throws Exception if unable to get data from database
	 */
	public static String getConnectionGroupDescription(Long groupId) throws Exception
	{
		String groupDescription = "";
		Criteria criteria = new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		DataObject connectionGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", criteria);
		if(connectionGroupDO != null && connectionGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
			groupDescription = (String) connectionGroupDO.getFirstValue("AMP_CONNECTION_GROUPS", "GROUP_DESCRIPTION");
		
		return groupDescription;
	}
	
	/*
	 * used to get level of group
	 */
	public static Long getGroupLevel(Long groupId) throws Exception
	{
		Long level = 0L;
		if(groupId.equals(0L))
			return level;
		
		DataObject groupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(new Column("AMP_CONNECTION_GROUPS","GROUP_ID"), groupId, QueryConstants.EQUAL));
		if(groupDO != null && groupDO.containsTable("AMP_CONNECTION_GROUPS"))
		{
			level = (Long) groupDO.getFirstValue("AMP_CONNECTION_GROUPS", "LEVEL");
		}else {
			throw new Exception("Invalid connection group Id");
		}
		
		return level;
	}
	
	/**
	 * Used to get connection group details of requested connection group
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static Row getConnectionGroupDetails(Long groupId) throws Exception
	{
		Row connectionGroupRow = null;
		Criteria criteria = new Criteria(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		DataObject connectionGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", criteria);
		if(connectionGroupDO != null && connectionGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
			connectionGroupRow = connectionGroupDO.getFirstRow("AMP_CONNECTION_GROUPS");
		
		return connectionGroupRow;
	}
	
	/**
	 * Gives list of id vs group name pair JSONObject for the given group ids
	 * @param groupIds
	 * @return
	 * @throws Exception if unable to get data from database
	 */
	public static JSONArray getGroupIdNamePair(String[] groupIds) throws Exception
	{
		JSONArray idNamePair = new JSONArray();
		List<Long> longGroupIds = AMPUtils.convertStringArrayToLongList(groupIds);
		Criteria criteria = ResourceTabHandler.getCompactCriteriaString(Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_ID"), longGroupIds, true);
		DataObject connectionGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", criteria);
		if(connectionGroupDO != null && connectionGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
		{
			Iterator it = connectionGroupDO.getRows("AMP_CONNECTION_GROUPS");
			while(it.hasNext())
			{
				JSONObject idNameObject = new JSONObject();
				Row row = (Row) it.next();
				idNameObject.put("GROUP_ID", row.get("GROUP_ID"));
				idNameObject.put("GROUP_NAME", row.get("GROUP_NAME"));
				idNamePair.put(idNameObject);
			}
		}
		return idNamePair;
	}
	
	/**
	 * <p><code>getConnectionGroups</code> used to get the connection groups of the current user.  
	 * Each element contains the group id and the group name.
	 * </p>
	 * @return   JSONArray contains all connection groups of the user.
	 */
	public static JSONArray getConnectionGroups() 
	{
		JSONArray objectArray = new JSONArray();
		try 
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			DataObject connectionGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(Column.getColumn("AMP_CONNECTION_GROUPS", "USER_ID"), userId, QueryConstants.EQUAL));
			if(connectionGroupDO != null && connectionGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
			{
				Iterator<Row> it = connectionGroupDO.getRows("AMP_CONNECTION_GROUPS");
				while(it.hasNext())
				{
					Row row = it.next();
					JSONObject connectionGroup = new JSONObject();
					connectionGroup.put("GROUP_ID", (Long) row.get("GROUP_ID"));	// No I18N
					connectionGroup.put("GROUP_NAME", (String) row.get("GROUP_NAME"));  // No I18N
					objectArray.put(connectionGroup);
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return objectArray;
	}
	
	/**
	 * Create JSONObject to be added for JSTree view
	 * @param row
	 * @return
	 * @throws Exception
	 */
	private static JSONObject getGroupAsObjectForJSTree(Row row) throws Exception
	{
		JSONObject groupObject = new JSONObject();
		JSONObject state = new JSONObject();
		state.put("opened", true);
		String groupIdString = new StringBuilder("group_").append((Long) row.get("GROUP_ID")).toString();
		Long parentId = (Long) row.get("PARENT_ID");
		String parentIdString = AMPConstants.DEFAULT_PARENT_ID.equals(parentId) ? "#" : new StringBuilder("group_").append(parentId).toString();
		String groupName = (String) row.get("GROUP_NAME");
		groupObject.put("id", groupIdString);
		groupObject.put("parent", parentIdString);
		groupObject.put("text", groupName);
		groupObject.put("state", state);
		return groupObject;
	}
	
	/**
	 * Get all rows with specific GROUP_LEVEL
	 * @param level
	 * @param dataObject
	 * @return
	 * @throws Exception
	 */
	private static Iterator<Row> getGroupWithLevel(Long level, DataObject dataObject) throws Exception
	{
		Iterator<Row> iterator = dataObject.getRows("AMP_CONNECTION_GROUPS", new Criteria(new Column("AMP_CONNECTION_GROUPS", "LEVEL"),level,QueryConstants.EQUAL)); //No I18N
		return iterator;
	}
	
	/**
	 * Get JSONObject of row
	 * @param row
	 * @return
	 */
	private static JSONObject getGroupAsObject(Row row)
	{
		JSONObject groupObject = new JSONObject();
		groupObject.put("GROUP_ID", (Long) row.get("GROUP_ID"));
		groupObject.put("PARENT_ID", (Long) row.get("PARENT_ID")); // No I18N
		groupObject.put("LEVEL", (Long) row.get("LEVEL")); // No I18N
		groupObject.put("GROUP_NAME", (String) row.get("GROUP_NAME")); //No I18N
		groupObject.put("CHILDREN", new JSONObject()); //No I18N
		return groupObject;
	}
	
	/**
	 * Get maximum GROUP_LEVEL for the tree
	 * @param dataObject
	 * @return
	 * @throws Exception
	 */
	private static Long getMaxLevel(DataObject dataObject) throws Exception
	{
		Long level =1L;
		dataObject.sortRows("AMP_CONNECTION_GROUPS", new SortColumn[] {new SortColumn(new Column("AMP_CONNECTION_GROUPS", "LEVEL"),false)}); // No I18N
		level = (Long) dataObject.getFirstValue("AMP_CONNECTION_GROUPS", "LEVEL"); // No I18N
		return level;
	}
	
	/**
	 * Get list of children of a particular GroupId
	 * @param groupId
	 * @return list of children id
	 * @throws Exception
	 */
	public static List<Long> getChildrenGroups(Long groupId) throws Exception
	{
		List<Long> childrenGroupList = new ArrayList<Long>();
		DataObject groupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(new Column("AMP_CONNECTION_GROUPS", "PARENT_ID"), groupId, QueryConstants.EQUAL)); //No I18N
		if(groupDO != null && groupDO.containsTable("AMP_CONNECTION_GROUPS")) // No I18N
		{
			Iterator<Row> rowIterator = groupDO.getRows("AMP_CONNECTION_GROUPS"); //No I18N
			while(rowIterator.hasNext())
			{
				Row row = rowIterator.next();
				childrenGroupList.add((Long)row.get("GROUP_ID")); //No I18N
			}
		}
		return childrenGroupList;
	}
	
	/**
	 * get the data of direct children groups of the given ParentGroup id
	 * @param parentGroupId
	 * @return
	 * @throws Exception
	 */
	public static Iterator<Row> getChildrenGroupRows(Long parentGroupId) throws Exception
	{
		Iterator<Row> childrenRows = null;
		DataObject groupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(Column.getColumn("AMP_CONNECTION_GROUPS", "PARENT_ID"), parentGroupId, QueryConstants.EQUAL));
		if(groupDO != null && groupDO.containsTable("AMP_CONNECTION_GROUPS"))
		{
			childrenRows = groupDO.getRows("AMP_CONNECTION_GROUPS");
		}
		return childrenRows;
	}
	
	/**
	 * get the parent id of the given group id
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static Long getParentId(Long groupId) throws Exception
	{
		Long parentId = AMPConstants.DEFAULT_PARENT_ID;
		DataObject groupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.EQUAL));
		if(groupDO != null && groupDO.containsTable("AMP_CONNECTION_GROUPS"))
		{
			parentId = (Long) groupDO.getFirstValue("AMP_CONNECTION_GROUPS", "PARENT_ID");
		}
		return parentId;
	}
	
	/**
	 * to get the connections associated to the given group ids
	 * @param groupIds
	 * @return
	 * @throws Exception
	 */
	private static JSONObject getConnections(Set<Long> groupIds) throws Exception
	{
		JSONArray connectionArray = new JSONArray();
		JSONObject connectionDetails = new JSONObject();
		JSONObject connectionMap = new JSONObject();
		JSONObject connections = new JSONObject();
		List<Long> groupIdList = new ArrayList (groupIds);
		Long userId = AuthUtil.getUserCredential().getUserId();
		String userName=PersistenceHandler.getUserName(userId);
		String emailId=PersistenceHandler.getEmail(userId);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID").distinct());
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS")); //No I18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));// No i18N
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID") ); // No i18N
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS","*"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID")); // no i18n
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS","CONNECTION_TYPE_ID")); // No i18n
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));

		// Access control columns and joins
		ConnectionUtils.addAccessControlSelectQuery(selectQuery);
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true)); //No I18N
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_GROUP_MEMBERS", new String[] { "ACCOUNTID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN)); //No I18N
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN)); // No I18N
		selectQuery.addJoin(new Join("Ptrx_Account","Ptrx_FavouritePasswords", new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN)); 
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[] { "RESOURCEID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
		Criteria groupIdCriteria = ResourceTabHandler.getCompactCriteriaString(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID"), groupIdList, true);
		selectQuery.setCriteria(groupIdCriteria);
		String roleName = PMPUserUtil.getUserRole(userId);
		if(!RoleUtil.isAdminRole(roleName)) {
			ConnectionUtils.addConnectionTypeUserMapSelectQuery(selectQuery, userId);
		}
		DataObject connectionDO = PersistenceHandler.persistence.get(selectQuery);
		
		SelectQuery remoteAppSelectQuery = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING")); // No I18N
		ConnectionUtils.addRemoteAppSelectQuery(remoteAppSelectQuery);
		DataObject remoteAppData = PersistenceHandler.persistence.get(remoteAppSelectQuery);
		
		JSONObject idVsIndexModel = new JSONObject();
		boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
		
		if(connectionDO != null && connectionDO.containsTable("Ptrx_Account")) {
			Long index = 0L;
			for(Iterator<Row> iterator = connectionDO.getRows("Ptrx_Account"); iterator.hasNext();){

				Row accountRow = iterator.next();
				Long accountId = (Long) accountRow.get("ACCOUNTID"); //No I18n
				Long passwordId = (Long) accountRow.get("PASSWDID"); //No I18n
				Row resourceRow = connectionDO.getRow("Ptrx_Resource", accountRow);
				Row ownerRow = connectionDO.getRow("Ptrx_Owner", accountRow);
				Row ownerNameRow = connectionDO.getRow ("AaaUser", ownerRow);
				Criteria favouriteCriteria = new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL); // No i18N
				favouriteCriteria = favouriteCriteria.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
				Row favouriteRow = connectionDO.getRow("Ptrx_FavouritePasswords", favouriteCriteria);
				Row connectionDetailsRow = connectionDO.getRow("AMP_CONNECTION_DETAILS", accountRow); // no i18n
				Row resourceAccessControlRow = connectionDO.getRow("Ptrx_ResourceAccessControl", accountRow);
				Row accessControlRow = resourceAccessControlRow == null ? null : connectionDO.getRow("Ptrx_AccessControl", resourceAccessControlRow);

				Long resourceId = (Long) accountRow.get("RESOURCEID");
				String accountName = (String) accountRow.get("LOGINNAME"); //No I18N
				String resourceName = (String) resourceRow.get("RESOURCENAME"); //No I18N
				String ownerName = (String) ownerNameRow.get("MIDDLE_NAME"); //No I18N
				String dns = (String) resourceRow.get("IPADDRESS"); //No i18N
				boolean isFavourite = favouriteRow != null;
				String favouriteClassName = ConnectionUtils.getFavouriteCssClassName(isFavourite); //No I18N
				Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID"); //No i18N
				String protocol = ConnectionUtils.getProtocol(connectionTypeId);
				boolean isHelpDeskApprove = accessControlRow == null ? false : ((Boolean) accessControlRow.get("HELPDESK_APPROVAL") && (Boolean) accessControlRow.get("STATUS"));
				isHelpDeskApprove &= isHelpDeskConfEnabled;
				connections.put(String.valueOf(accountId),accountName);
				
				JSONObject connectionObject = new JSONObject();
				connectionObject.put("ACCOUNT_ID", accountId);
				connectionObject.put("RESOURCE_ID", resourceId); // No I18n
				connectionObject.put("PASSWORD_ID", passwordId); // No I18n
				connectionObject.put("CONNECTION_NAME", resourceName); // No I18n
				connectionObject.put("ACCOUNT_NAME", accountName); //no I18n
				connectionObject.put("FAVOURITE_CLASS", favouriteClassName); // No I18n
				connectionObject.put("DOMAIN_NAME", dns); // No I18N
				connectionObject.put("HELPDESK_APPROVE", isHelpDeskApprove); // No I18N
				connectionObject.put("CONNECTION_REQUEST_APPROVER_NAME", ownerName); // No i18N
				connectionObject.put("CONNECTION_REQUESTER_EMAILID", emailId); // No i18N
				ConnectionUtils.setIconAndProtocol(protocol, connectionObject);
				ConnectionUtils.addAccessControlStateModel(accountRow, resourceRow, connectionDO, connectionObject, userName);
				ConnectionUtils.addRemoteAppModel(remoteAppData, connectionObject, accountId);
				connectionArray.put(connectionObject);
				connectionMap.put(accountId.toString(), connectionObject);
				
				// Index of the connection in the list sorted by resource name
				idVsIndexModel.put(String.valueOf(accountId), String.valueOf(index));
				index++;
				
			}
		}
		
		connectionDetails.put("ALL_CONNECTIONS", connectionArray);
		connectionDetails.put("CONNECTION_MAP", connectionMap);
		connectionDetails.put("ACCOUNTID_VS_INDEX_MODEL", idVsIndexModel);
		
		return connectionDetails;
	}
	
	/**
	 * Update the levels of the given groups and all their descendants by the given difference
	 * @param childrenGroupIdList
	 * @param levelDifference
	 * @throws Exception if unable to get data from database
	 */
	private static void updateChildrenLevelWithDifference(List<Long> childrenGroupIdList, Long levelDifference) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("AMP_CONNECTION_GROUPS");
		Column updateCriteriaColumn = Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_ID");
		for(int i=0;i<childrenGroupIdList.size();i++)
		{
			Long childGroupId = childrenGroupIdList.get(i);
			List<Long> children = getChildrenGroups(childGroupId);
			childrenGroupIdList.addAll(children);
			logger.log(Level.FINEST,"Children of group "+childGroupId+" appended to children list");
			DataObject currentChildrenDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(updateCriteriaColumn, childGroupId, QueryConstants.EQUAL));
			if(currentChildrenDO != null && currentChildrenDO.containsTable("AMP_CONNECTION_GROUPS"))
			{
				Long currentLevel = (Long) currentChildrenDO.getFirstValue("AMP_CONNECTION_GROUPS", "LEVEL");
				Long updatedLevel = currentLevel + levelDifference;
				if(updatedLevel <= 0L)
				{
					logger.log(Level.SEVERE, "INVALID GROUP LEVEL " + childrenGroupIdList.get(i)+" ----> "+currentLevel+" + ("+levelDifference+")");
					throw new Exception("INVALID GROUP LEVEL " + childrenGroupIdList.get(i)+" ----> "+currentLevel+" + ("+levelDifference+")");
				}
				updateQuery.setCriteria(new Criteria(updateCriteriaColumn, childGroupId, QueryConstants.EQUAL));
				updateQuery.setUpdateColumn("LEVEL", updatedLevel);
				PersistenceHandler.persistence.update(updateQuery);
			
				logger.log(Level.FINEST, "Group "+childGroupId+" level updated from "+currentLevel+" to "+updatedLevel);
			}
			
		}
	}
	
	/**
	 * Method to set the parent id of the children groups to the parent of the given parentGroupId
	 * @param childrenIds
	 * @param parentGroupId
	 * @throws Exception
	 */
	private static void updateChildrenParentIds(List<Long> childrenIds, Long parentGroupId) throws Exception
	{
		Long grandParentId = AMPConstants.DEFAULT_PARENT_ID.equals(parentGroupId) ? parentGroupId:getParentId(parentGroupId);
		Criteria childrenCriteria = ResourceTabHandler.getCompactCriteriaString(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), childrenIds, true); 
		UpdateQuery updateQuery = new UpdateQueryImpl("AMP_CONNECTION_GROUPS"); // No I18N
		updateQuery.setCriteria(childrenCriteria);
		updateQuery.setUpdateColumn("PARENT_ID", grandParentId); //No I18N
		PersistenceHandler.persistence.update(updateQuery);
	}
	
	/**
	 * Method to move the children of the given group under its parent and decrease their levels
	 * @param parentGroupId
	 * @throws Exception any errors
	 */
	private static void updateChildrenLevelForGroup(Long parentGroupId) throws Exception
	{
		List<Long> childrenList = getChildrenGroups(parentGroupId);
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		try
		{
			updateChildrenParentIds(childrenList, parentGroupId);
			String grandParentGroupName = ConnectionGroupUtils.getConnectionGroupName(ConnectionGroupUtils.getParentId(parentGroupId));
			String reason = I18NUtil.getMsg("amp.audit.reason.connection_group_moved_under_default_group");
			if(!"".equals(grandParentGroupName))
			{
				reason = I18NUtil.getMsg("amp.audit.reason.connection_group_moved_under_group",new String[] {grandParentGroupName});
			}
			for(Long id: childrenList)
			{
				String groupName = ConnectionGroupUtils.getConnectionGroupName(id);
				AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_MOVED,reason);
			}
		}
		catch(Exception e)
		{
			for(Long id: childrenList)
			{
				String groupName = ConnectionGroupUtils.getConnectionGroupName(id);
				AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_MOVE_FAILED);
			}
			throw new Exception(e);
		}
		ConnectionGroupUtils.updateChildrenLevelWithDifference(childrenList, -1L);
		
				
	}

	/**
	 * Gives JSONArray with the user's groups for JSTree, sorted by group name
	 * @return GroupLevel Model
	 * @throws Exception if unable to get data from database
	 */
	public static JSONArray getLinearGroupTreeModel() throws Exception
	{
		JSONArray groupModelArray = new JSONArray();
		Long userId = AuthUtil.getUserCredential().getUserId();
		DataObject connectiongroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(Column.getColumn("AMP_CONNECTION_GROUPS", "USER_ID"), userId, QueryConstants.EQUAL ));
		if(connectiongroupDO != null && connectiongroupDO.containsTable("AMP_CONNECTION_GROUPS"))
		{
			connectiongroupDO.sortRows("AMP_CONNECTION_GROUPS", new SortColumn[] {new SortColumn(Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_NAME"), true)});
			Iterator it = connectiongroupDO.getRows("AMP_CONNECTION_GROUPS");
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				JSONObject groupObject = getGroupAsObjectForJSTree(row);
				groupModelArray.put(groupObject);
			}
		}
		return groupModelArray;
	}

	/**
	 * used to get the connection list (grouped connection list)
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getConnectionsForGroup(Long groupId) throws Exception
	{
		Long userId = AuthUtil.getUserCredential().getUserId();
		if(!ConnectionGroupUtils.isGroupAccessibleForUser(groupId, userId))
		{
			throw new Exception("User "+userId+" does not have access to group "+groupId);
		}
		
		Set<Long> uniqueGroupIds = getChildrenIds(groupId);
				
		return getConnections(uniqueGroupIds);
	}
	
	/**
	 * <code>getApplicableConnectionsForGroup</code>
	 * used to get applicable connections(grouped connection list) not belongs to password access control for
	 * associating access control to group
	 * @param groupId
	 * @param userId
	 * @return Connection Object.
	 * @throws Exception
	 */
	public static JSONObject getApplicableConnectionsForGroup(Long groupId, Long userId) throws Exception
	{
		JSONObject connectionsDetails = new JSONObject();
		String userName=PersistenceHandler.getUserName(userId); 
		Iterator<Row> connections= getConnectionsRowForGroup(groupId);
		List<Long> applicableConnList = new ArrayList<Long>();

		if(connections != null)
		{
			while(connections.hasNext())
			{
				Row row= connections.next();
				Long connectionId=(Long)row.get("ACCOUNTID");
				applicableConnList.add(connectionId);
			}
		}
		ArrayList accessCtrlConnList = AccessControlUtils.getAccessControlEnabledResources(); // Gets set of resources which are enabled access control configuration
		for(int i=0;i<accessCtrlConnList.size() ;i++) { // Looping through list

			String resName=PersistenceHandler.getResourceName(((Number)accessCtrlConnList.get(i)).longValue());
			boolean isOwner = PersistenceHandler.isResourceOwner(resName,userName);
			if(isOwner) {
				accessCtrlConnList.remove(i);
				i--;
			}
		}

		applicableConnList.removeIf(accountId -> accessCtrlConnList.contains(ResourceUtils.getResourceIdFromAccountId(accountId))); // Removign connections whose resources are enabled with Access Control(Given Connection is not tied with Access control)
		connectionsDetails.put("CONNECTIONS",applicableConnList); // Putting Applicable Connection to JSONObject

		return connectionsDetails;
	}

	/**
	 * used to get children list ids
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static Set<Long> getChildrenIds(long groupId) throws Exception {
		List<Long> groupIdList = new ArrayList();
		groupIdList.add(groupId);	
		for(int i=0;i<groupIdList.size();i++)
		{
			List<Long> childrengroupList =getChildrenGroups(groupIdList.get(i));
			groupIdList.addAll(childrengroupList);
		}
		
		return new HashSet<Long>(groupIdList);
	}
	
	/**
	 * used to get the connection data(grouped connection list)
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static Iterator<Row> getConnectionsRowForGroup(Long groupId) throws Exception
	{
		Long userId = AuthUtil.getUserCredential().getUserId();
		if(!ConnectionGroupUtils.isGroupAccessibleForUser(groupId, userId))
		{
			throw new Exception("User "+userId+" does not have access to group "+groupId);
		}
		Iterator<Row> connections = null;
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account")); //No I18N
		selectQuery.addSelectColumn(new Column("Ptrx_Account", "ACCOUNTID")); //No I18N
		selectQuery.addSelectColumn(new Column("Ptrx_Account", "LOGINNAME")); //No I18N
		selectQuery.addSelectColumn(new Column("AMP_CONNECTION_GROUP_MEMBERS", "*")); //No I18N
		
		Join join = new Join("Ptrx_Account", "AMP_CONNECTION_GROUP_MEMBERS", new String[] { "ACCOUNTID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN); //No I18N
		selectQuery.addJoin(join);
		selectQuery.setCriteria(new Criteria(new Column("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID"), groupId, QueryConstants.EQUAL)); //No I18N
		String roleName = PMPUserUtil.getUserRole(userId);
		if(!RoleUtil.isAdminRole(roleName)) {
			selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "*"));
			selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[] { "RESOURCEID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			ConnectionUtils.addConnectionTypeUserMapSelectQuery(selectQuery, userId);
		}
		DataObject connectionDO = PersistenceHandler.persistence.get(selectQuery);
		if(connectionDO != null && connectionDO.containsTable("Ptrx_Account")) //No I18N
					connections = connectionDO.getRows("Ptrx_Account");
		
		return connections;
	}
	
	/**
	 * used to move group inter and intra tree to edit the nodes
	 * @param groupId
	 * @param oldParentId
	 * @param currentParentId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject moveGroup(Long groupId, Long oldParentId, Long currentParentId) throws Exception
	{
		JSONObject moveGroupResponse = new JSONObject();
		Long userId = AuthUtil.getUserCredential().getUserId();
		if(!isGroupAccessibleForUser(currentParentId, userId) || !isGroupAccessibleForUser(groupId, userId))
		{
			logger.log(Level.SEVERE, "Group id or current parent group id is not accessable for the user");
			throw new Exception("Group id or current parent group id is not accessable for the user");
		}
		moveGroupResponse.put("GROUP_ID", groupId);
		moveGroupResponse.put("OLD_PARENT_ID", oldParentId);
		moveGroupResponse.put("CURRENT_PARENT_ID", currentParentId);
		String oldParentGroupName = ConnectionGroupUtils.getConnectionGroupName(oldParentId);
		String newParentGroupName = ConnectionGroupUtils.getConnectionGroupName(currentParentId);
		String groupName = ConnectionGroupUtils.getConnectionGroupName(groupId);
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		try
		{
			if(oldParentId!= null && oldParentId.equals(currentParentId))
			{
				moveGroupResponse.put("IS_SUCCESS", true);
				return moveGroupResponse;
			}
			Long oldLevel = getGroupLevel(groupId);
			Long currentParentLevel = getGroupLevel(currentParentId);
			if(oldLevel < currentParentLevel || groupId.equals(currentParentId))
			{
				moveGroupResponse.put("IS_SUCCESS", false);
				return moveGroupResponse;
			}
			Long currentLevel = currentParentLevel +1;
			if(currentLevel <= 0)
			{
				logger.log(Level.SEVERE, new StringBuilder().append("INVALID LEVEL ").append(groupId).append(" ----> ").append(currentLevel).append(" + ").append(1).toString());
				throw new Exception(new StringBuilder().append("INVALID LEVEL ").append(groupId).append(" ----> ").append(currentLevel).append(" + ").append(1).toString());
			}
			//Update the current Parent and level of current group
			UpdateQuery update = new UpdateQueryImpl("AMP_CONNECTION_GROUPS"); // No I18N
			update.setCriteria(new Criteria(new Column("AMP_CONNECTION_GROUPS","GROUP_ID"), groupId, QueryConstants.EQUAL)); // No I18N
			update.setUpdateColumn("PARENT_ID", currentParentId); //No I18N
			update.setUpdateColumn("LEVEL", currentLevel); //No I18N
			PersistenceHandler.persistence.update(update);
			
			//get the children groups of the moved group and update their level with difference 
			List<Long> childrenGroups = getChildrenGroups(groupId);
			Long levelDifference =currentLevel - oldLevel;
			updateChildrenLevelWithDifference(childrenGroups, levelDifference);
			if("".equals(oldParentGroupName))
			{
				oldParentGroupName = "DEFAULT GROUP";
			}
			else if("".equals(newParentGroupName))
			{
				newParentGroupName = "DEFAULT GROUP";
			}
			String reason = I18NUtil.getMsg("amp.audit.reason.group_moved_from_to_group",new String[] {oldParentGroupName,newParentGroupName});
			AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_MOVED,reason);
			moveGroupResponse.put("IS_SUCCESS", true);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,e.getMessage(), e);
			String reason = I18NUtil.getMsg("amp.audit.reason.group_moved_failed_from_to_group",new String[] {oldParentGroupName,newParentGroupName});
			AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_MOVE_FAILED,reason);
			moveGroupResponse.put("IS_SUCCESS", false);
		}
		return moveGroupResponse;
		
	}
	
	/**
	 * Deletes the given groups and moves their children groups under the parent of the
	 * deleted group, decreasing the levels of the moved groups.
	 * @param groupIds
	 * @throws Exception if unable to connect to database or unable to delete or connection groups
	 * @return JSONObject containing IS_SUCCESS as true if the group was successfully deleted else false
	 */
	public static JSONObject deleteAndMoveConnectionGroup(List<Long> groupIds) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		boolean isSuccess = true;
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		Column criteriaColumn = Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_ID");
		Long userId = AuthUtil.getUserCredential().getUserId();
		for(Long groupId : groupIds)
		{
			if(!isGroupAccessibleForUser(groupId, userId))
			{
				logger.log(Level.SEVERE, "Group "+groupId+" is not accessible for User "+userId);
				continue;
			}
			String groupName = ConnectionGroupUtils.getConnectionGroupName(groupId);
			try {
				
				updateChildrenLevelForGroup(groupId);
				Criteria criteria = new Criteria(criteriaColumn, groupId, QueryConstants.EQUAL);
				DeleteQuery deleteQuery = new DeleteQueryImpl("AMP_CONNECTION_GROUPS");
				deleteQuery.setCriteria(criteria);
				PersistenceHandler.persistence.delete(deleteQuery);
				AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_DELETED);
			}catch(Exception e) {
				AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_DELETE_FAILED);
				isSuccess = false;
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		responseObject.put("IS_SUCCESS", isSuccess);
		if(isSuccess)
		{
			responseObject.put("MESSAGE", I18NUtil.getMsg("java.amp_connection_group.group_delete_success"));
			try {
				responseObject.put("TREE_MODEL", ConnectionGroupUtils.getLinearGroupTreeModel());
			}catch(Exception e) {
				logger.log(Level.SEVERE, "Unable to get model after connection group deleteion", e);
				responseObject.put("IS_SUCCESS", false);
			}
		}else {
			responseObject.put("MESSAGE",I18NUtil.getMsg("java.amp_connection_group.group_delete_fail_check_audit_for_details"));
		}
		
		return responseObject;
	}
	
	/**
	 * <code>deleteConnectionGroup</code> which is used to delete connection group.
	 * All the children groups of the deleted group are deleted as well.
	 * @param groupIds
	 * @return Connection object.
	 * @throws Exception
	 */
	public static JSONObject deleteConnectionGroup(List<Long> groupIds) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		boolean isSuccess = true;
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		Column criteriaColumn = new Column("AMP_CONNECTION_GROUPS", "GROUP_ID");
		Long userId = AuthUtil.getUserCredential().getUserId();
		for(Long groupId : groupIds)
		{
			if(!isGroupAccessibleForUser(groupId, userId))
			{
				logger.log(Level.SEVERE, "Group "+groupId+" is not accessible for User "+userId);
				continue;
			}
			String groupName = ConnectionGroupUtils.getConnectionGroupName(groupId);
			String reason=I18NUtil.getMsg("java.AddAccountAction.NA");
			try
			{
				try
				{
					deleteChildrenGroups(groupId);
				}
				catch (Exception e)
				{
					reason = I18NUtil.getMsg("amp.audit.reason.children_group_deletion_failed");
					throw new Exception(e);
				}
				Criteria criteria = new Criteria(criteriaColumn, groupId, QueryConstants.EQUAL);
				DeleteQuery deleteQuery = new DeleteQueryImpl("AMP_CONNECTION_GROUPS");
				deleteQuery.setCriteria(criteria);
				PersistenceHandler.persistence.delete(deleteQuery);
				AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_DELETED);
			}
			catch (Exception e)
			{
				AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_DELETE_FAILED, reason);
				isSuccess = false;
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		if(isSuccess)
		{
			responseObject.put("MESSAGE", I18NUtil.getMsg("java.amp_connection_group.group_delete_success"));
		}
		else
		{
			responseObject.put("MESSAGE",I18NUtil.getMsg("java.amp_connection_group.group_delete_failed"));

		}

		responseObject.put("IS_SUCCESS", isSuccess);
		return responseObject;
	}

	/**
	 * Used to delete all the children groups of a particular group
	 * @param parentGroupId
	 * @throws Exception if unable to connect to database or unable to get children group id or delete the same.
	 */
	private static void deleteChildrenGroups(Long parentGroupId) throws Exception
	{
		List<Long> childrenIds = getChildrenGroups(parentGroupId);
		HashMap<Long, String> childrenName = new HashMap<Long, String>();
		String userName = AuthUtil.getUserCredential().getLoginName();
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		for(int i=0;i<childrenIds.size();i++)
		{
			Long childId = childrenIds.get(i);
			String groupName = ConnectionGroupUtils.getConnectionGroupName(childId);
			childrenName.put(childId, groupName);
			List<Long> subGroupsOfChildren = getChildrenGroups(childId);
			childrenIds.addAll(subGroupsOfChildren);
		}
		try
		{
			Criteria childrenCriteria = ResourceTabHandler.getCompactCriteriaString(new Column("AMP_CONNECTION_GROUPS", "GROUP_ID"), childrenIds, true); //No I18N
			DeleteQuery deleteQuery = new DeleteQueryImpl("AMP_CONNECTION_GROUPS"); // No I18N
			deleteQuery.setCriteria(childrenCriteria);
			PersistenceHandler.persistence.delete(deleteQuery);
			String reason = I18NUtil.getMsg("amp.audit.reason.parent_group_deleted");
			for(Long id : childrenName.keySet())
			{
				String childName = childrenName.get(id);
				AMPAuditUtils.connectionAudit(childName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_DELETED,reason);
			}
		}
		catch(Exception e)
		{
			String reason = I18NUtil.getMsg("amp.audit.reason.children_group_deletion_failed");
			String notApplicableText = I18NUtil.getMsg("java.AddAccountAction.NA");
			AMPAuditUtils.connectionAudit(notApplicableText, notApplicableText, userName, ipAddress,AMPAuditConstants.CONNECTION_GROUP_DELETE_FAILED, reason);
			logger.log(Level.SEVERE,e.getMessage(), e);
			throw new Exception(e);
		}

	}

	/**
	 * get the direct sub groups and the connections of the given group
	 * together with its path from the root
	 * @param groupId
	 * @return
	 */
	public static JSONObject getPathTillRoot(Long groupId)throws Exception
	{
		JSONObject pathObject = new JSONObject();
		JSONObject subGroups = new JSONObject();
		JSONObject connectionObject = new JSONObject();

		Iterator<Row> childrenGroups = getChildrenGroupRows(groupId);
		if(childrenGroups != null)
		{
			while(childrenGroups.hasNext())
			{
				Row row = childrenGroups.next();
				Long subGroupId = (Long) row.get("GROUP_ID");
				String subGroupName = (String) row.get("GROUP_NAME");
				subGroups.put(String.valueOf(subGroupId), subGroupName);
			}			
		}

		Iterator<Row> connections = getConnectionsRowForGroup(groupId);
		if(connections != null)
		{
			while(connections.hasNext())
			{
				Row row = connections.next();
				Long connectionId = (Long) row.get("ACCOUNTID");
				String connectionName = (String) row.get("LOGINNAME");
				connectionObject.put(String.valueOf(connectionId), connectionName);
			}
		}
		JSONArray path = ConnectionGroupUtils.getPath(groupId);
		pathObject.put("SUB_GROUPS", subGroups);
		pathObject.put("CONNECTIONS", connectionObject);
		pathObject.put("PATH_FROM_ROOT", path);
		return pathObject;
	}

	/**
	 * get the path from the given group upto root
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getPath(Long groupId) throws Exception
	{
		JSONArray path = new JSONArray();
		ArrayList<JSONObject> pathObject = new ArrayList<JSONObject>();
		Long currentGroupId = groupId;
		Column criteriaColumn = Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_ID"); 
		while(true)
		{
			DataObject dataObject = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS", new Criteria(criteriaColumn, currentGroupId, QueryConstants.EQUAL)); //No i18N
			if(dataObject != null && dataObject.containsTable("AMP_CONNECTION_GROUPS"))
			{
				Row currentRow = dataObject.getFirstRow("AMP_CONNECTION_GROUPS");
				Long parentGroupId = (Long) currentRow.get("PARENT_ID");
				String groupName = (String) currentRow.get("GROUP_NAME");
				JSONObject currentGroupObject = new JSONObject();
				currentGroupObject.put("GROUP_ID", currentGroupId);
				currentGroupObject.put("GROUP_NAME", groupName);
				pathObject.add(0, currentGroupObject);
				currentGroupId = parentGroupId;

			}
			else
			{
				// group not found, the path cannot be followed further
				break;
			}
			if(currentGroupId.equals(0L))
				break;
		}
		for(JSONObject groupObj: pathObject)
		{
			path.put(groupObj);
		}
		return path;
	}
	
	/**
	 * Method used to get the number of connection groups
	 * @return number of connection groups
	 */
	public static Long getConnectionGroupCount()
	{
		try
		{
			return PersistenceHandler.getRowCount("AMP_CONNECTION_GROUPS","GROUP_ID");
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			return 0L;
		}
	}
	
	/**
	 * Method to associate the given account Ids to the specific group Id
	 * @param groupId
	 * @param accountIds
	 * @param userId
	 * @return JSONObject containing status of the query, whether has been success or not
	 */
	public static JSONObject bulkAssociateConnections(Long groupId, String[] accountIds, Long userId)
	{
		JSONObject responseObject = new JSONObject();
		responseObject.put("IS_SUCCESS",true);
		responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.connection_association_success_check_audit"));
		try
		{
			String userName = AuthUtil.getUserCredential().getLoginName();
			String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
			String groupName = getConnectionGroupName(groupId);
			Criteria criteria = new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "ACCOUNT_ID"), accountIds, QueryConstants.IN));
			DataObject existingConnections = PersistenceHandler.getObjects("AMP_CONNECTION_GROUP_MEMBERS", criteria);
			AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.BULK_CONNECTION_ASSOCIATE_TO_GROUP_TRIGGERED);
			for(String accountId: accountIds)
			{
				Row existingRow = existingConnections.getRow("AMP_CONNECTION_GROUP_MEMBERS", new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				if(existingRow == null)
				{
					Long resourceId = ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountId));
					String connectionName = PersistenceHandler.getResourceName(resourceId);
					try
					{
						DataObject newConnections = PersistenceHandler.getNewDO();
						Row row = new Row("AMP_CONNECTION_GROUP_MEMBERS");
						row.set("GROUP_ID", groupId);
						row.set("ACCOUNT_ID", accountId);
						row.set("RESOURCE_ID", resourceId);
						row.set("USER_ID", userId);
						newConnections.addRow(row);
						PersistenceHandler.update(newConnections);
						String reason = I18NUtil.getMsg("amp.audit.reason.connection_associated_to_group",new String[] {groupName});
						AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_ASSOCIATED_TO_GROUP,reason);
					}catch(Exception e)
					{
						String reason = I18NUtil.getMsg("amp.audit.reason.connection_association_to_group_failed",new String[] {groupName});
						AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_ASSOCIATION_TO_GROUP_FAILED,reason);
						logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
					}
				}

			}
		}catch(Exception e)
		{
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.connection_association_failed_check_audit"));
			logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}
		return responseObject;
	}
	
	/**
	 * Method to dissociate the given account Ids from the specific group Id
	 * @param groupId
	 * @param accountIds
	 * @return JSONObject containing status of the query, whether has been success or not
	 */
	public static JSONObject bulkDissociateConnections(Long groupId, String[] accountIds) 
	{
		JSONObject responseObject = new JSONObject();
		responseObject.put("IS_SUCCESS",true);
		responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.connection_association_success_check_audit"));
		try
		{
			String userName = AuthUtil.getUserCredential().getLoginName();
			String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
			String groupName = getConnectionGroupName(groupId);
			AMPAuditUtils.connectionAudit(groupName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress,AMPAuditConstants.BULK_CONNECTION_DISSOCIATE_FROM_GROUP_TRIGGERED);
			for(String accountId: accountIds)
			{
				Long resourceId = ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountId));
				String connectionName = PersistenceHandler.getResourceName(resourceId);
				try
				{
					Criteria criteria = new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID"), groupId, QueryConstants.EQUAL));
					PersistenceHandler.delete(criteria);
					String reason = I18NUtil.getMsg("amp.audit.reason.connection_dissociated_from_group",new String[] {groupName});
					AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_DISSOCIATED_FROM_GROUP,reason);
				}catch(Exception e)
				{
					String reason = I18NUtil.getMsg("amp.audit.reason.connection_dissociation_from_group_failed",new String[] {groupName});
					AMPAuditUtils.connectionAudit(connectionName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AMPAuditConstants.CONNECTION_DISSOCIATION_FROM_GROUP_FAILED,reason);
					logger.log(Level.SEVERE,e.getMessage(),e);
				}
			}
		}catch(Exception e)
		{
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", I18NUtil.getMsg("amp.connection_group.connection_dissociation_failed_check_audit"));
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return responseObject;
	}
	
	/**
	 * Check For ConnectionGroupId is Accessible for given UserId
	 * @param groupId
	 * @param userId
	 * @return true if group Id is accessible by user
	 */
	public static boolean isGroupAccessibleForUser(Long groupId, Long userId) throws Exception
	{
		boolean isAccessible = false;
		if(groupId != null && groupId.equals(0L))
			return true;
		Criteria criteria = new Criteria(Column.getColumn("AMP_CONNECTION_GROUPS", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AMP_CONNECTION_GROUPS", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject matchingGroupDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUPS",criteria);
		if(matchingGroupDO != null && matchingGroupDO.containsTable("AMP_CONNECTION_GROUPS"))
		{
			isAccessible = true;
		}
		return isAccessible;
		
	}

	/**
	 * @param connGrpId
	 * @return ArrayList - List of connn ids of the given conngrp id
	 */
	public static ArrayList getResourceIdsOfGroup(Long connGrpId) throws  Exception
	{
		try 
		{
			DataObject resourceDO = PersistenceHandler.getObjects("AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID", connGrpId);
			java.util.Iterator it = resourceDO.getRows("AMP_CONNECTION_GROUP_MEMBERS");
			ArrayList resourceIds = new ArrayList();
			while (it.hasNext())
			{
				Row memberRow = (Row) it.next();
				Long id = (Long) memberRow.get("RESOURCE_ID");
				resourceIds.add(id);
			}
			return resourceIds;
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO,e.getMessage(),e);
			return null;
		}
	} 
}

/*
 * Builds the JSON tile models for connection accounts and answers per-account questions about
 * access, checkout, favourites, remote applications and audit entries. The four tile-building
 * methods each root a SelectQuery at Ptrx_Account. Each one lets addAccessControlSelectQuery add
 * access-control joins and, for non-admin roles, lets addConnectionTypeUserMapSelectQuery add a
 * connection-type restriction, then fetches one DataObject of accounts plus a second of every
 * remote-application mapping. Each account row becomes a JSONObject filled inline and then by
 * setIconAndProtocol, addAccessControlStateModel and addRemoteAppModel, which read related rows
 * out of the same DataObject. Those three helpers take the user from AuthUtil's current
 * credential, so every tile method needs an authenticated caller even when a userId is passed in.
 * The remaining methods run small single-purpose queries and return booleans, ids, names or small
 * JSON responses.
 */
package com.calvodex.amp;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.PasswordUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is its only field.
 */
public class ConnectionUtils 
{
	/**
	 * Used for the FINE SQL trace of the single-tile query, the SEVERE log for an unknown
	 * application id and the swallowed errors of the favourite updates.
	 */
	private static Logger logger = Logger.getLogger(ConnectionUtils.class.getName());
	
	/**
	 * Lists every account on a resource the current user owns or has been shared on that also has
	 * a connection-details row, limited to the user's allowed connection types unless the role is
	 * admin. The result is {ALL_CONNECTIONS: [tile...], CONNECTION_MAP: {accountId: tile},
	 * ACCOUNTID_VS_INDEX_MODEL: {accountId: position}}. Both keys and positions in the index model
	 * are strings, so if the third tile has account id 512, the model maps "512" to "2".
	 */
	public static JSONObject fetchAccounts() throws Exception
	{
		JSONArray allAccounts = new JSONArray();
		JSONObject connectionObject = new JSONObject();
		JSONObject connectionMap = new JSONObject();
		
		// The user comes from the current request's credential, not from a parameter; the per-tile
		// helpers read the same credential.
		Long userId = AuthUtil.getUserCredential().getUserId();
				
	    String userName = PersistenceHandler.getUserName(userId);
	    String emailId = PersistenceHandler.getEmail(userId);
	    
		// Every joined table contributes its join key columns to the select list so the returned
		// DataObject keeps its rows related; getRow(table, accountRow) below relies on those keys
		// to find each account's resource, details, owner and access-control rows.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Ptrx_Account"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_ResourceUser", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_ResourceUser", "SHAREDUSERID"));
		
		// Adds access-control and request-release columns with left joins. Without this call the
		// access-control rows would be absent, and addAccessControlStateModel would put every tile
		// in its fallback state with PASSWORD_REQUEST_VALUE -1.
		addAccessControlSelectQuery(selectQuery);
		
		// Admin roles skip the connection-type restriction and see accounts of every type. For
		// other roles the restriction is set now so that getCriteria below returns it and it is
		// ANDed into the owner and share filter.
		String roleName = PMPUserUtil.getUserRole(userId);
		if(!RoleUtil.isAdminRole(roleName)){
		  addConnectionTypeUserMapSelectQuery(selectQuery,userId);
		}
		
		// Ascending by resource name; ALL_CONNECTIONS and the index model follow the order in
		// which getRows returns the account rows.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));
				
		// Inner joins to Ptrx_Resource and AMP_CONNECTION_DETAILS drop accounts whose resource
		// lacks either row. Favourites, owner and shared users are left joins, so a missing row
		// does not drop the account. The favourite join matches on ACCOUNTID alone and brings
		// every user's favourites for the account, which is why the loop filters by user.
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
		// Ptrx_ResourceUser is joined for the SHAREDUSERID criterion; none of its values go into
		// the tile.
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_ResourceUser", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		// The final filter is (owner = user OR shared with user) AND whatever restriction is
		// already on the query. Example: a resource owned by user 7 and shared with user 9 is
		// listed for both 7 and 9 but not for user 8, provided its connection type passes the
		// restriction.
		Criteria connTypeCriteria = selectQuery.getCriteria();
		Criteria cri = new Criteria(new Column("Ptrx_Owner","USERID"),userId,QueryConstants.EQUAL);
		cri = cri.or(new Criteria(new Column("Ptrx_ResourceUser","SHAREDUSERID"),userId,QueryConstants.EQUAL));
	    cri=cri.and(connTypeCriteria);
	    selectQuery.setCriteria(cri);

	    DataObject accountData = PersistenceHandler.persistence.get(selectQuery);
	    
	    // All remote-application mappings are fetched once, and addRemoteAppModel filters them per
	    // account in memory instead of querying once per tile.
	    SelectQuery remoteAppSelectQuery = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
	    addRemoteAppSelectQuery(remoteAppSelectQuery);
	    DataObject remoteAppData = PersistenceHandler.persistence.get(remoteAppSelectQuery);
	    
      // One tile per Ptrx_Account row in the DataObject; index counts tiles from 0 and is stored
      // as a string.
      Iterator<Row> accountIterator = accountData.getRows("Ptrx_Account");
      JSONObject idVsIndexModel = new JSONObject();
      Long index = 0L;
      // Read once before the loop and ANDed into every tile's HELPDESK_APPROVE.
      boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
      while (accountIterator.hasNext())
			{
				Row accountRow = accountIterator.next();
				
				Long accountId = (Long) accountRow.get("ACCOUNTID");
				Long passwordId = (Long) accountRow.get("PASSWDID");
				
				// getRow with a row argument follows the query's join keys to the related row,
				// here the resource sharing this account's RESOURCEID.
				Row resourceRow = accountData.getRow("Ptrx_Resource", accountRow);
				// An explicit user-and-account criterion is needed because the left join loaded
				// favourites of all users; matching only on the account would mark an account as a
				// favourite for everyone once anyone starred it.
				Criteria favouriteCriteria = new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL);
				favouriteCriteria = favouriteCriteria.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
				Row favouriteRow = accountData.getRow("Ptrx_FavouritePasswords", favouriteCriteria);
				Row connectionDetailsRow = accountData.getRow("AMP_CONNECTION_DETAILS", accountRow);
				// Reached in two steps through the resource-to-access-control mapping. It is null
				// when the resource has no mapping, and the left join keeps such accounts.
				Row resourceAccessControlRow = accountData.getRow("Ptrx_ResourceAccessControl", accountRow);
				Row accessControlRow = resourceAccessControlRow == null ? null : accountData.getRow("Ptrx_AccessControl", resourceAccessControlRow);
				Row ownerRow = accountData.getRow("Ptrx_Owner", accountRow);
				// The approver name comes from the owner's AaaUser row, found through the owner
				// row rather than the account row, and is read from its MIDDLE_NAME column.
				Row ownerNameRow = accountData.getRow("AaaUser", ownerRow);
				
				Long resourceId = (Long) accountRow.get("RESOURCEID");
				String resourceName = (String) resourceRow.get("RESOURCENAME");
				String accountName = (String) accountRow.get("LOGINNAME");
				String dns = (String) resourceRow.get("IPADDRESS");
				String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");
				
				boolean isFavourite = (favouriteRow != null);
				String favouriteClassName = getFavouriteCssClassName(isFavourite);
			
				// The connection type id is resolved to a protocol string through AMPUtils;
				// setIconAndProtocol later throws if that yields null.
				Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");
				
				String protocol = getProtocol(connectionTypeId);
				
				// True only when an access-control row exists, its HELPDESK_APPROVAL and STATUS
				// are both true, and the HELPDESKCONF setting is on. Example: HELPDESK_APPROVAL
				// true and STATUS true with the setting off gives false; with no access-control
				// row it is false without reading any column.
				boolean isHelpDeskApprove = accessControlRow == null ? false :  (((boolean) accessControlRow.get("HELPDESK_APPROVAL")) && ((boolean) accessControlRow.get("STATUS")));
				isHelpDeskApprove = isHelpDeskApprove & isHelpDeskConfEnabled;	
				
				// Without an access-control row the id -1 is what isReasonChecked receives.
				Long accesscontrolId = accessControlRow == null ? Long.valueOf(-1L) : (Long) accessControlRow.get("ACCESSCONTROL_ID");
				// These flags depend only on the user, the edition and global settings, so every
				// tile in the list gets the same values. RETRIEVAL_REASON is true when either the
				// global setting or the user's own option is on; the non-short-circuit | makes
				// both lookups run.
				boolean isHelpDeskSupported = Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported();
				boolean noRetrievalHelpDesk  =PMPUtils.isSettingEnabled("NORETRIEVALHELPDESK");
				boolean helpdeskRetrieve = HelpDeskUtil.isHelpDeskRetrieve(userId);
				boolean retrievalReason = (PMPUtils.isSettingEnabled("RETRIEVALREASON") | PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON"));
				boolean isReasonchecked = AccessControlUtils.isReasonChecked(accesscontrolId);

				// The tile keys match those written by the other tile builders in this class, so
				// renaming a key means changing each builder.
				JSONObject account = new JSONObject();
				account.put("ACCOUNT_ID",accountId);
				account.put("RESOURCE_ID",resourceId);
				account.put("PASSWORD_ID",passwordId);
				account.put("CONNECTION_NAME",resourceName);			
				account.put("ACCOUNT_NAME",accountName);		
				account.put("FAVOURITE_CLASS",favouriteClassName);
				account.put("DOMAIN_NAME",dns);
				account.put("HELPDESK_APPROVE", isHelpDeskApprove);
				account.put("CONNECTION_REQUEST_APPROVER_NAME",ownerName);
				account.put("CONNECTION_REQUESTER_EMAILID",emailId);
				account.put("IS_REASON_CHECKED", isReasonchecked);
				account.put("RETRIEVAL_REASON", retrievalReason);
				account.put("IS_HELPDESK_ENABLED",helpdeskRetrieve );
				account.put("IS_HELPDESK_SUPPORTED",isHelpDeskSupported);
				account.put("NORETIEVAL_HELPDESK_ENABLED", noRetrievalHelpDesk);

				// Adds ICON, PROTOCOL and upload/download flags; a null protocol throws here and
				// aborts the whole listing.
				setIconAndProtocol(protocol,account);
	            
				// Adds the status style and text, PASSWORD_REQUEST_VALUE, access_control_state and
				// is_access_control_enabled, using the request-release and owner rows already in
				// accountData.
				addAccessControlStateModel(accountRow,resourceRow, accountData,account,userName);
				
				// Adds is_remote_app_associated and, when applications are mapped, REMOTE_APPS for
				// this account from the prefetched mapping DataObject.
				addRemoteAppModel(remoteAppData,account,accountId);
				
				// The same JSONObject goes into both the array and the map, so both views show any
				// later change to the tile. The post-increment numbers the first tile "0".
				allAccounts.put(account);
				connectionMap.put(String.valueOf(accountId), account);
				idVsIndexModel.put(String.valueOf(accountId), String.valueOf(index++));		
			}
            connectionObject.put("ALL_CONNECTIONS",allAccounts);
            connectionObject.put("CONNECTION_MAP",connectionMap);
            connectionObject.put("ACCOUNTID_VS_INDEX_MODEL",idVsIndexModel);
        
		return connectionObject;
	}

	/**
	 * Builds one tile for accountId with the same fields as fetchAccounts. Unlike fetchAccounts it
	 * does not join Ptrx_ResourceUser or filter by owner or share. Its only filters are the
	 * account id and, for non-admin roles of userId, the connection-type restriction. userId
	 * drives the favourite lookup, the role check and the helpdesk and reason flags.
	 * setIconAndProtocol, addAccessControlStateModel and addRemoteAppModel use the logged-in
	 * user's credential instead.
	 */
	public static JSONObject getConnectionTileModelForAccount(Long accountId,Long userId) throws Exception
	{
		JSONObject connectionTileModel = new JSONObject();
		String userName = PersistenceHandler.getUserName(userId);
		String emailId = PersistenceHandler.getEmail(userId);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));
		
		addAccessControlSelectQuery(selectQuery);
		
		String roleName = PMPUserUtil.getUserRole(userId);
		if(!RoleUtil.isAdminRole(roleName)){
		  addConnectionTypeUserMapSelectQuery(selectQuery,userId);
		}
		
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));
				
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		// The favourite join carries its own criterion on this account and userId, so at most this
		// user's favourite row is joined, and getRow from the account row below can decide
		// favourite status without a further filter.
		Criteria favouriteCriteria = new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		favouriteCriteria = favouriteCriteria.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", favouriteCriteria, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
		// ANDs the account id with any connection-type restriction already set; it runs after
		// addConnectionTypeUserMapSelectQuery so that restriction is kept.
		Criteria accountIdCriteria = new Criteria(Column.getColumn("Ptrx_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		selectQuery.setCriteria(accountIdCriteria.and(selectQuery.getCriteria()));
		// Logs the generated SQL at FINE so the applied joins and criteria can be traced.
		logger.log(Level.FINE,"ConnectionUtil.getConnectionTileModelForAccount - SelectQuery - " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
		DataObject accountData = PersistenceHandler.persistence.get(selectQuery);
		
		SelectQuery remoteAppSelectQuery = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
	    addRemoteAppSelectQuery(remoteAppSelectQuery);
	    DataObject remoteAppData = PersistenceHandler.persistence.get(remoteAppSelectQuery);
		boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
		// The criteria fix a single ACCOUNTID, so the first account row is the requested account;
		// every later getRow is relative to it.
		Row accountRow = accountData.getFirstRow("Ptrx_Account");					
		Row resourceRow = accountData.getRow("Ptrx_Resource", accountRow);
		Row favouriteRow = accountData.getRow("Ptrx_FavouritePasswords", accountRow);
		Row connectionDetailsRow = accountData.getRow("AMP_CONNECTION_DETAILS", accountRow);
		Row resourceAccessControlRow = accountData.getRow("Ptrx_ResourceAccessControl", accountRow);
		Row accessControlRow = resourceAccessControlRow == null ? null : accountData.getRow("Ptrx_AccessControl", resourceAccessControlRow);
		Row ownerRow = accountData.getRow("Ptrx_Owner", accountRow);
		Row ownerNameRow = accountData.getRow("AaaUser", ownerRow);
		
		Long passwordId = (Long) accountRow.get("PASSWDID");
		Long resourceId = (Long) accountRow.get("RESOURCEID");
		String resourceName = (String) resourceRow.get("RESOURCENAME");
		String accountName = (String) accountRow.get("LOGINNAME");
		String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");
		String dns = (String) resourceRow.get("IPADDRESS");
		
		boolean isFavourite = (favouriteRow != null);
		String favouriteClassName = getFavouriteCssClassName(isFavourite);
	
		Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");			
		String protocol = getProtocol(connectionTypeId);
		// Same rule as in fetchAccounts: the access-control row is present, HELPDESK_APPROVAL and
		// STATUS are both true, and HELPDESKCONF is enabled.
		boolean isHelpDeskApprove = accessControlRow == null ? false :  (((boolean) accessControlRow.get("HELPDESK_APPROVAL")) && ((boolean) accessControlRow.get("STATUS")));
		isHelpDeskApprove = isHelpDeskApprove & isHelpDeskConfEnabled;	
		
		boolean isHelpDeskSupported = Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported();
		boolean noRetrievalHelpDesk  =PMPUtils.isSettingEnabled("NORETRIEVALHELPDESK");		
		boolean helpdeskRetrieve = HelpDeskUtil.isHelpDeskRetrieve(userId);
		
		Long accesscontrolId = accessControlRow == null ? Long.valueOf(-1L) : (Long) accessControlRow.get("ACCESSCONTROL_ID");
		boolean retrievalReason = (PMPUtils.isSettingEnabled("RETRIEVALREASON") | PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON"));
		boolean isReasonchecked = AccessControlUtils.isReasonChecked(accesscontrolId);

		connectionTileModel.put("ACCOUNT_ID",accountId);
		connectionTileModel.put("RESOURCE_ID",resourceId);
		connectionTileModel.put("PASSWORD_ID",passwordId);
		connectionTileModel.put("CONNECTION_NAME",resourceName);			
		connectionTileModel.put("ACCOUNT_NAME",accountName);		
		connectionTileModel.put("FAVOURITE_CLASS",favouriteClassName);
		connectionTileModel.put("DOMAIN_NAME",dns);
		connectionTileModel.put("HELPDESK_APPROVE", isHelpDeskApprove);
		connectionTileModel.put("CONNECTION_REQUEST_APPROVER_NAME",ownerName);
		connectionTileModel.put("CONNECTION_REQUESTER_EMAILID",emailId);
		connectionTileModel.put("IS_REASON_CHECKED", isReasonchecked);
		connectionTileModel.put("RETRIEVAL_REASON", retrievalReason);
		connectionTileModel.put("IS_HELPDESK_ENABLED",helpdeskRetrieve );
		connectionTileModel.put("IS_HELPDESK_SUPPORTED",isHelpDeskSupported);
		connectionTileModel.put("NORETIEVAL_HELPDESK_ENABLED", noRetrievalHelpDesk);

		setIconAndProtocol(protocol,connectionTileModel);
            
		addAccessControlStateModel(accountRow, resourceRow, accountData, connectionTileModel,userName);
		
		addRemoteAppModel(remoteAppData,connectionTileModel,accountId);
		
		return connectionTileModel;
	}
	
	/**
	 * Builds the tile for the logged-in user.
	 */
	public static JSONObject getConnectionTileModelForAccount(Long accountId) throws Exception
	{
		Long userId = AuthUtil.getUserCredential().getUserId();
		return getConnectionTileModelForAccount(accountId,userId);
	}

	/**
	 * Lists the accounts userId has marked as favourites, wrapped as {MODEL: {ALL_CONNECTIONS,
	 * CONNECTION_MAP, ACCOUNTID_VS_INDEX_MODEL}}, with the same tile fields as fetchAccounts. When
	 * the GLOBAL_SHARE_AMP setting is off, only favourites on resources userId owns are kept; when
	 * it is on, the ownership filter is dropped. Shared-user rows are not consulted.
	 */
	public static JSONObject getFavouriteConnections(Long userId) throws Exception 
	{		
		JSONObject favourite = new JSONObject();
		JSONObject connectionMap = new JSONObject();
		String userName = PersistenceHandler.getUserName(userId);
		String emailId = PersistenceHandler.getEmail(userId);
		// Every tile here is a favourite, so the filled class, the same string
		// getFavouriteCssClassName(true) returns, is used without looking up a favourite row.
		String favIconClass="icon-icon-favorite filled";
		JSONArray connectionsArray = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));
		
		addAccessControlSelectQuery(selectQuery);
		
		String roleName = PMPUserUtil.getUserRole(userId);
		if(!RoleUtil.isAdminRole(roleName)){
		  addConnectionTypeUserMapSelectQuery(selectQuery,userId);
		}
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "IPADDRESS"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));		
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		// Inner join, so accounts nobody has starred drop out; the USERID criterion below then
		// keeps only this user's favourites.
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
		Criteria connTypeCriteria = selectQuery.getCriteria();
		// Example: user 5 starred account 40 on a resource owned by user 6. With GLOBAL_SHARE_AMP
		// off, the owner condition removes it; with the setting on, it is listed.
		Criteria cri = new Criteria(new Column("Ptrx_FavouritePasswords","USERID"),userId,QueryConstants.EQUAL);
		if(!PMPUtils.isSettingEnabled("GLOBAL_SHARE_AMP")){
			cri = cri.and(new Criteria(new Column("Ptrx_Owner","USERID"), userId,QueryConstants.EQUAL));
		}
		// Admin roles put no restriction on the query, so the null check avoids ANDing a missing
		// criterion.
		if(connTypeCriteria != null)cri = cri.and(connTypeCriteria);
		selectQuery.setCriteria(cri);

		DataObject connectionDO = PersistenceHandler.persistence.get(selectQuery);
		
		SelectQuery remoteAppSelect = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
		addRemoteAppSelectQuery(remoteAppSelect);
	    DataObject remoteAppDO = PersistenceHandler.persistence.get(remoteAppSelect);
	    
		
		JSONObject idVsIndexModel = new JSONObject();
		Long index = 0L;
		boolean isHelpDeskConfEnabled = PMPUtils.isSettingEnabled("HELPDESKCONF");
		// An empty result leaves all three collections empty but still returns the MODEL wrapper.
		if(connectionDO!=null && connectionDO.containsTable("Ptrx_Account")){
			Iterator<Row> iterator = connectionDO.getRows("Ptrx_Account");
			
			while (iterator.hasNext()) {
				Row accountRow = iterator.next();
				Row resourceRow = connectionDO.getRow("Ptrx_Resource", accountRow);
				Row connectionDetailsRow = connectionDO.getRow("AMP_CONNECTION_DETAILS", accountRow);
				Row resourceAccessControlRow = connectionDO.getRow("Ptrx_ResourceAccessControl", accountRow);
				Row accessControlRow = resourceAccessControlRow == null ? null : connectionDO.getRow("Ptrx_AccessControl", resourceAccessControlRow);
				Row ownerRow = connectionDO.getRow("Ptrx_Owner", accountRow);
				Row ownerNameRow = connectionDO.getRow("AaaUser", ownerRow);
				
				Long accountId = (Long) accountRow.get("ACCOUNTID");
				Long passwordId = (Long) accountRow.get("PASSWDID");
				String connectionName = (String) resourceRow.get("RESOURCENAME");
				String accountName = (String) accountRow.get("LOGINNAME");
				String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");
				// Unboxed to a primitive long; the tile value is the same number that
				// fetchAccounts stores as a boxed id.
				long resourceId = (Long) resourceRow.get("RESOURCEID");
				String dns = (String) resourceRow.get("IPADDRESS");
				
				Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");
				String protocol = getProtocol(connectionTypeId);
				boolean isHelpDeskApprove = accessControlRow == null ? false :  (((boolean) accessControlRow.get("HELPDESK_APPROVAL")) && ((boolean) accessControlRow.get("STATUS")));
				isHelpDeskApprove = isHelpDeskApprove & isHelpDeskConfEnabled;	
				boolean isHelpDeskSupported = Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported();
				boolean noRetrievalHelpDesk  =PMPUtils.isSettingEnabled("NORETRIEVALHELPDESK");
				boolean helpdeskRetrieve = HelpDeskUtil.isHelpDeskRetrieve(userId);
				Long accesscontrolId = accessControlRow == null ? Long.valueOf(-1L) : (Long) accessControlRow.get("ACCESSCONTROL_ID");
				boolean retrievalReason = (PMPUtils.isSettingEnabled("RETRIEVALREASON") | PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON"));
				boolean isReasonchecked = AccessControlUtils.isReasonChecked(accesscontrolId);

				JSONObject connections = new JSONObject();
				connections.put("ACCOUNT_ID",accountId);
				connections.put("RESOURCE_ID",resourceId);
				connections.put("PASSWORD_ID",passwordId);
				connections.put("CONNECTION_NAME",connectionName);			
				connections.put("ACCOUNT_NAME",accountName);		
				connections.put("FAVOURITE_CLASS",favIconClass);
				connections.put("DOMAIN_NAME",dns);
				connections.put("HELPDESK_APPROVE", isHelpDeskApprove);
				connections.put("CONNECTION_REQUEST_APPROVER_NAME",ownerName);
				connections.put("CONNECTION_REQUESTER_EMAILID",emailId);
				connections.put("IS_REASON_CHECKED", isReasonchecked);
				connections.put("RETRIEVAL_REASON", retrievalReason);
				connections.put("IS_HELPDESK_ENABLED",helpdeskRetrieve );
				connections.put("IS_HELPDESK_SUPPORTED",isHelpDeskSupported);
				connections.put("NORETIEVAL_HELPDESK_ENABLED", noRetrievalHelpDesk);
				// The index is assigned before the tile is finished, but the tile is appended in
				// the same iteration, so the index still matches its array position.
				idVsIndexModel.put(String.valueOf(accountId), String.valueOf(index++));
				setIconAndProtocol(protocol,connections);
			
				addAccessControlStateModel(accountRow, resourceRow, connectionDO, connections,userName);
				addRemoteAppModel(remoteAppDO,connections,accountId);
				connectionsArray.put(connections);
				connectionMap.put(accountId.toString(),connections);
			}
		}
		JSONObject favConnectionObject = new JSONObject();
		favConnectionObject.put("ALL_CONNECTIONS",connectionsArray);
		favConnectionObject.put("CONNECTION_MAP",connectionMap);
		favConnectionObject.put("ACCOUNTID_VS_INDEX_MODEL",idVsIndexModel);		
		// org.json's put returns the receiver, so this returns the wrapper holding MODEL.
		return favourite.put("MODEL", favConnectionObject);
	}
	
	
	/**
	 * Lists accounts whose resource is mapped to userId in AMP_PRIVATE_CONNECTION_MAPPING, using
	 * the same MODEL wrapper and index model as getFavouriteConnections. Favourite status is
	 * looked up per account, and these tiles carry no HELPDESK_APPROVE key.
	 */
	public static JSONObject getOwnedConnections(Long userId) throws Exception {
		JSONObject favourite = new JSONObject();
		JSONObject connectionMap = new JSONObject();
		String userName = PersistenceHandler.getUserName(userId);
		String emailId = PersistenceHandler.getEmail(userId);
		JSONArray connectionsArray = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Ptrx_Account"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_FavouritePasswords", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AMP_PRIVATE_CONNECTION_MAPPING", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_PRIVATE_CONNECTION_MAPPING", "USER_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"));
		
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
		
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "MIDDLE_NAME"));
		
		addAccessControlSelectQuery(selectQuery);
		
		String roleName = PMPUserUtil.getUserRole(userId);
		if(!RoleUtil.isAdminRole(roleName)){
		  addConnectionTypeUserMapSelectQuery(selectQuery,userId);
		}
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_Resource","IPADDRESS"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));		
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_FavouritePasswords", new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},Join.LEFT_JOIN));
		// Inner join, so only resources with a private-connection mapping remain; the USER_ID
		// criterion then keeps the mappings for userId.
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_PRIVATE_CONNECTION_MAPPING", new String[]{"RESOURCEID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "AMP_CONNECTION_DETAILS", new String[]{"RESOURCEID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_Owner", "AaaUser", new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
		Criteria connTypeCriteria = selectQuery.getCriteria();
		Criteria cri = new Criteria(new Column("AMP_PRIVATE_CONNECTION_MAPPING","USER_ID"),userId,QueryConstants.EQUAL);
		if(connTypeCriteria != null)cri=cri.and(connTypeCriteria);
		selectQuery.setCriteria(cri);

		DataObject connectionDO = PersistenceHandler.persistence.get(selectQuery);
		
		SelectQuery remoteAppSelect = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
		addRemoteAppSelectQuery(remoteAppSelect);
	    DataObject remoteAppDO = PersistenceHandler.persistence.get(remoteAppSelect);
	    
		
		JSONObject idVsIndexModel = new JSONObject();
		Long index = 0L;
		if(connectionDO!=null && connectionDO.containsTable("Ptrx_Account")){
			Iterator<Row> iterator = connectionDO.getRows("Ptrx_Account");
			
			while (iterator.hasNext()) {
				Row accountRow = iterator.next();
				Row resourceRow = connectionDO.getRow("Ptrx_Resource", accountRow);
				Row connectionDetailsRow = connectionDO.getRow("AMP_CONNECTION_DETAILS", accountRow);
				Row resourceAccessControlRow = connectionDO.getRow("Ptrx_ResourceAccessControl", accountRow);
				Row accessControlRow = resourceAccessControlRow == null ? null : connectionDO.getRow("Ptrx_AccessControl", resourceAccessControlRow);
				Row ownerRow = connectionDO.getRow("Ptrx_Owner", accountRow);
				Row ownerNameRow = connectionDO.getRow("AaaUser", ownerRow);
				
				Long accountId = (Long) accountRow.get("ACCOUNTID");
				Long passwordId = (Long) accountRow.get("PASSWDID");
				String connectionName = (String) resourceRow.get("RESOURCENAME");
				String accountName = (String) accountRow.get("LOGINNAME");
				String ownerName = (String) ownerNameRow.get("MIDDLE_NAME");
				long resourceId = (Long) resourceRow.get("RESOURCEID");
				String dns = (String) resourceRow.get("IPADDRESS");
				
				Long connectionTypeId = (Long) connectionDetailsRow.get("CONNECTION_TYPE_ID");
				String protocol = getProtocol(connectionTypeId);
				
				// As in fetchAccounts, favourites of all users were left-joined, so the lookup is
				// narrowed to this user and account.
				Criteria favouriteCriteria = new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL);
				favouriteCriteria = favouriteCriteria.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
				Row favouriteRow = connectionDO.getRow("Ptrx_FavouritePasswords", favouriteCriteria);
				boolean isFavourite = (favouriteRow != null);
				String favouriteClassName = getFavouriteCssClassName(isFavourite);
				boolean isHelpDeskSupported = Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported();
				boolean noRetrievalHelpDesk  =PMPUtils.isSettingEnabled("NORETRIEVALHELPDESK");
				boolean helpdeskRetrieve = HelpDeskUtil.isHelpDeskRetrieve(userId);
				Long accesscontrolId = accessControlRow == null ? Long.valueOf(-1L) : (Long) accessControlRow.get("ACCESSCONTROL_ID");
				boolean retrievalReason = (PMPUtils.isSettingEnabled("RETRIEVALREASON") | PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON"));
				boolean isReasonchecked = AccessControlUtils.isReasonChecked(accesscontrolId);

				JSONObject connections = new JSONObject();
				connections.put("ACCOUNT_ID",accountId);
				connections.put("RESOURCE_ID",resourceId);
				connections.put("PASSWORD_ID",passwordId);
				connections.put("CONNECTION_NAME",connectionName);			
				connections.put("ACCOUNT_NAME",accountName);		
				connections.put("FAVOURITE_CLASS",favouriteClassName);
				connections.put("DOMAIN_NAME",dns);
				connections.put("CONNECTION_REQUEST_APPROVER_NAME",ownerName);
				connections.put("CONNECTION_REQUESTER_EMAILID",emailId);
				connections.put("IS_REASON_CHECKED", isReasonchecked);
				connections.put("RETRIEVAL_REASON", retrievalReason);
				connections.put("IS_HELPDESK_ENABLED",helpdeskRetrieve );
				connections.put("IS_HELPDESK_SUPPORTED",isHelpDeskSupported);
				connections.put("NORETIEVAL_HELPDESK_ENABLED", noRetrievalHelpDesk);
				idVsIndexModel.put(String.valueOf(accountId), String.valueOf(index++));
				setIconAndProtocol(protocol,connections);
			
				addAccessControlStateModel(accountRow, resourceRow, connectionDO, connections,userName);
				addRemoteAppModel(remoteAppDO,connections,accountId);
				connectionsArray.put(connections);
				connectionMap.put(accountId.toString(),connections);
			}
		}
		JSONObject favConnectionObject = new JSONObject();
		favConnectionObject.put("ALL_CONNECTIONS",connectionsArray);
		favConnectionObject.put("CONNECTION_MAP",connectionMap);
		favConnectionObject.put("ACCOUNTID_VS_INDEX_MODEL",idVsIndexModel);		
		return favourite.put("MODEL", favConnectionObject);
	}

	/**
	 * Adds the columns and left joins that the tile builders and addAccessControlStateModel read:
	 * the resource's access-control mapping and settings, and the request-release rows for the
	 * account's password. Left joins keep accounts that have no access control or no requests. The
	 * request-release join is on PASSWDID alone, so it brings every user's requests for that
	 * password, and readers filter by user. The query must be rooted at Ptrx_Account; no criteria
	 * are added.
	 */
	public static void addAccessControlSelectQuery(SelectQuery selectQuery)
	{
		selectQuery.addSelectColumn(new Column("Ptrx_AccessControl","ACCESSCONTROL_ID"));
		selectQuery.addSelectColumn(new Column("Ptrx_AccessControl","STATUS"));
		selectQuery.addSelectColumn(new Column("Ptrx_AccessControl", "HELPDESK_APPROVAL"));
		
		selectQuery.addSelectColumn(new Column("Ptrx_RequestRelease", "PASSWDID"));
		selectQuery.addSelectColumn(new Column("Ptrx_RequestRelease", "STATUS"));
		selectQuery.addSelectColumn(new Column("Ptrx_RequestRelease", "USER_ID"));
		
		selectQuery.addSelectColumn(new Column("Ptrx_ResourceAccessControl","ACCESSCONTROL_ID"));
		selectQuery.addSelectColumn(new Column("Ptrx_ResourceAccessControl", "RESOURCEID"));
		
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_ResourceAccessControl", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Ptrx_ResourceAccessControl", "Ptrx_AccessControl", new String[]{"ACCESSCONTROL_ID"},new String[]{"ACCESSCONTROL_ID"},Join.LEFT_JOIN));
		
		selectQuery.addJoin(new Join("Ptrx_Account", "Ptrx_RequestRelease", new String[]{"PASSWDID"},new String[]{"PASSWDID"},Join.LEFT_JOIN));
		
	}
	
	/**
	 * Selects every column of the mapping and application tables with an inner join on
	 * APPLICATION_ID and no criteria, so the query returns every mapping that has an application.
	 * The query passed in must be rooted at AMP_REMOTE_APPLICATIONS_MAPPING.
	 */
	public static void addRemoteAppSelectQuery(SelectQuery selectQuery)
	{
		selectQuery.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "*"));
		selectQuery.addSelectColumn(Column.getColumn("AMP_REMOTE_APPLICATIONS", "*"));
		
		selectQuery.addJoin(new Join("AMP_REMOTE_APPLICATIONS_MAPPING", "AMP_REMOTE_APPLICATIONS", new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));
	}
	
	/**
	 * The tile builders call this form for non-admin users.
	 */
	public static void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID)throws Exception
	{
		addConnectionTypeUserMapSelectQuery(selectQuery,userID,"Ptrx_Account","RESOURCEID");
	}	
	
	// Restricts the query to the connection types the user may use
	public static void addConnectionTypeUserMapSelectQuery(SelectQuery selectQuery, Long userID,String baseTablename,String columnName)throws Exception
	{		
		// The values returned with the false flag go directly into the IN list matched against
		// CONNECTION_TYPE_ID.
		Object[] connectionTypeId = AMPUtils.getUserBasedConnectionTypesNames(userID,false).toArray();
		Criteria criteria = new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), connectionTypeId, QueryConstants.IN);
		// The new condition is ANDed with any existing criteria rather than replacing it. A caller
		// that later calls setCriteria must fold getCriteria() back in, as the tile builders do.
		selectQuery.setCriteria(criteria.and(selectQuery.getCriteria()));
	}
	
	/**
	 * Derives the tile's access-control state for the logged-in user from rows already in
	 * accountDataObject plus AccessControlUtils lookups. Request-release STATUS is read as 1
	 * waiting for approval, 2 checked out and 3 password currently held. The result is in_use when
	 * another user holds the password and the user owns the resource or needs no request. For
	 * non-owners of enabled resources that require a request it is request, waiting, check-out or
	 * check-in. Otherwise PASSWORD_REQUEST_VALUE is -1 and is_access_control_enabled is false.
	 */
	public static void addAccessControlStateModel(Row accountRow,Row resourceRow, DataObject accountDataObject, JSONObject connectionObject,String userName) throws Exception
	{
		Long loginUserId = AuthUtil.getUserCredential().getUserId();		
		Long passwordId = (Long) accountRow.get("PASSWDID");
		Long resourceId = (Long) accountRow.get("RESOURCEID");			
		Row resourceAccessControlrow = accountDataObject.getRow("Ptrx_ResourceAccessControl", accountRow);
		Row accessControlrow =  resourceAccessControlrow == null ? null : accountDataObject.getRow("Ptrx_AccessControl", resourceAccessControlrow);
		
		Criteria ownerCriteria = new Criteria(Column.getColumn("Ptrx_Owner", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("Ptrx_Owner", "USERID"), loginUserId, QueryConstants.EQUAL));
		// Ownership is checked for the logged-in user by looking for a Ptrx_Owner row with this
		// resource among the rows the query loaded.
		boolean isOwner = (accountDataObject.getRow("Ptrx_Owner", ownerCriteria) != null);
		// Only the access-control STATUS counts; without a mapping row the resource is treated as
		// not controlled.
		Boolean isResAccessControlEnabled = accessControlrow != null ? ((boolean) accessControlrow.get("STATUS")) : false;		
		Long requestState = null;
		Boolean isAccountInUse=false;
		// The access-control id is looked up again through AccessControlUtils rather than taken
		// from the loaded row, and it decides whether this user must raise a request.
		Long accessControlId = AccessControlUtils.getResourceAccessControlId(resourceId);		
		Boolean isrequestRequired = AccessControlUtils.isRequestRequired(accessControlId, resourceId, loginUserId);
		if(isResAccessControlEnabled)
		{		
			// A STATUS 3 row for this password marks it as held. If the holder is the logged-in
			// user the state becomes 3; otherwise the account is flagged as in use.
			Criteria inUseCriteria = new Criteria(Column.getColumn("Ptrx_RequestRelease", "STATUS"), 3L, QueryConstants.EQUAL);
			inUseCriteria = inUseCriteria.and(new Criteria(Column.getColumn("Ptrx_RequestRelease", "PASSWDID"), passwordId, QueryConstants.EQUAL));			
			Row inUseRow = accountDataObject.getRow("Ptrx_RequestRelease", inUseCriteria);
			if(inUseRow != null)
			{
				if(loginUserId.equals(inUseRow.get("USER_ID"))){
					requestState = 3L;					
				}else{
				isAccountInUse = true;
				}
			}
			// Non-owners then take the status of their own request row, which replaces the 3 set
			// above when it exists. Owners keep only the result of the in-use check.
			if(!isOwner)
		    {	    	
		    	Criteria criteria = new Criteria(Column.getColumn("Ptrx_RequestRelease", "USER_ID"), loginUserId, QueryConstants.EQUAL);
		    	criteria = criteria.and(new Criteria(Column.getColumn("Ptrx_RequestRelease", "PASSWDID"), passwordId, QueryConstants.EQUAL));
		    	Row requestReleaseRow = accountDataObject.getRow("Ptrx_RequestRelease",criteria);
		    	if(requestReleaseRow!=null){
		    		requestState = (Long) requestReleaseRow.get("STATUS");
		    	}
		    }
			
		}
		
		JSONObject accessControlObject = new JSONObject();
		// Example: the owner of an enabled resource gets in_use while another user holds the
		// password. A non-owner who must request falls to the next branch even when the account is
		// in use, so that user's own request status decides the tile.
		if(isAccountInUse && (isOwner || !isrequestRequired)){
            connectionObject.put("CONNECTION_STATUS_STYLE", "status_in_use");
            connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_in_use"));
          accessControlObject.put("in_use", true);
		}
          else if(!isOwner && isResAccessControlEnabled && isrequestRequired)
        {
         // With no request row for this user, PASSWORD_REQUEST_VALUE is 0 and the tile shows the
         // request state.
         if((requestState == null) && isrequestRequired)
		  {
         	connectionObject.put("PASSWORD_REQUEST_VALUE",0);
          	connectionObject.put("CONNECTION_STATUS_STYLE", "status_request");
          	connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_request"));
          	accessControlObject.put("request", true);
		  }
		  else
		  {
			  connectionObject.put("PASSWORD_REQUEST_VALUE",requestState);
			  // requestState is non-null in this branch. Any value other than 1, 2 or 3 sets only
			  // PASSWORD_REQUEST_VALUE, with no status text and an empty access_control_state.
			  if(requestState.equals(1L))
			  {
				  connectionObject.put("CONNECTION_STATUS_STYLE", "status_waiting");
				  connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_waiting"));
				  accessControlObject.put("waiting_for_approval", true);
			  }
			  else if(requestState.equals(2L))
			  {
			     // Checked-out tiles also carry the checkout timeout of the resource's access
			     // control, put as a one-element array, and whether the password is currently in
			     // use.
			     connectionObject.put("CONNECTION_STATUS_STYLE", "status_check_out");
				 connectionObject.put("CONNECTION_STATUS", I18NUtil.getMsg("amp.connection.status_check_out"));
             	 accessControlObject.put("check_out", true);
				 boolean isPasswordInUse = AccessControlUtils.isPasswordInUse(passwordId);
				 int chkTimeout = AccessControlUtils.getCheckoutTimeout(accessControlId);
				 accessControlObject.put("CHK_TIMEOUT",new Object[]{chkTimeout});
				 accessControlObject.put("IS_PASSWORD_INUSE", isPasswordInUse);
			  }
				else if(requestState.equals(3L))
				{					
					// State 3 sets only the check_in flag; no status style or text is written
					// here.
					accessControlObject.put("check_in",true);
				}
			}
		}
		else
		{
			// Reached when neither branch above applies, for example for an owner or a user
			// needing no request while nobody else holds the password, or when access control is
			// off. The enabled flag is reset, so the tile reports access control off even if
			// STATUS was true.
			connectionObject.put("PASSWORD_REQUEST_VALUE",-1);
			isResAccessControlEnabled = false;
		}
			// Both keys are always written; access_control_state stays an empty object in the
			// fallback branch.
			connectionObject.put("access_control_state", accessControlObject);		
			connectionObject.put("is_access_control_enabled", isResAccessControlEnabled);
	}
	
	/**
	 * Adds is_remote_app_associated and REMOTE_APPS for accountId, reading applications from the
	 * prefetched remoteAppDO. Only users with the ManageRemoteApp feature role get the list. For
	 * others, and when no application is mapped, the flag is false and REMOTE_APPS is null, which
	 * org.json's put treats as removing the key, so the tile has no REMOTE_APPS entry.
	 */
	public static void addRemoteAppModel(DataObject remoteAppDO, JSONObject connectionObject,Long accountId) throws Exception
	{
		boolean isAppsAssociateToAcc = false;
		JSONArray remoteAppsForAcc = null;		
		Long userId = AuthUtil.getUserCredential().getUserId();
		
		if(PMPUserUtil.isUserWithFeatureRole(userId,Roles.FeatureRole.get("ManageRemoteApp").roleName))
		{		
			Criteria remoteAppAcCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			// Application rows are selected through their mapping rows with this ACCOUNT_ID, using
			// the same join the mapping query performed.
			Iterator<Row> remoteAppRowIterator = remoteAppDO.getRows("AMP_REMOTE_APPLICATIONS",remoteAppAcCriteria,new Join("AMP_REMOTE_APPLICATIONS", "AMP_REMOTE_APPLICATIONS_MAPPING", new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));			
			if(remoteAppRowIterator.hasNext())
			{
				isAppsAssociateToAcc = true;	
				remoteAppsForAcc = new JSONArray();
			// Each mapped application becomes {APP_NAME, REMOTE_NAME, PARAMETERS, app_id}.
			while(remoteAppRowIterator.hasNext()){
				JSONObject remoteApp = new JSONObject();
				Row remoteAppRow = remoteAppRowIterator.next();
				remoteApp.put("APP_NAME", remoteAppRow.get("APPLICATION_NAME"));
				remoteApp.put("REMOTE_NAME", remoteAppRow.get("REMOTE_NAME"));
				remoteApp.put("PARAMETERS", remoteAppRow.get("PARAMETERS"));
				remoteApp.put("app_id", remoteAppRow.get("APPLICATION_ID"));
				remoteAppsForAcc.put(remoteApp);
		 }
	   }
	}
		connectionObject.put("is_remote_app_associated", isAppsAssociateToAcc);
		connectionObject.put("REMOTE_APPS", remoteAppsForAcc);
	}
	
	/**
	 * Queries the mapping table directly, so any mapping row for accountId makes this true
	 * whatever the caller's role; containsTable is false when no row matched.
	 */
	public static boolean isRemoteAppAssociated(Long accountId) throws Exception
	{
		boolean isRemoteAppAssociate = false;
		DataObject remoteAppObject = PersistenceHandler.getObjects("AMP_REMOTE_APPLICATIONS_MAPPING", new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

		if (remoteAppObject != null && remoteAppObject.containsTable("AMP_REMOTE_APPLICATIONS_MAPPING"))
		{
			isRemoteAppAssociate = true;
		}
		return isRemoteAppAssociate;
	}
	
	/**
	 * Returns the REMOTE_NAME of the application, or null with a SEVERE log when no application
	 * row has that id.
	 */
	public static String getRemoteAppName(Long applicationId) throws Exception
	{
		DataObject remoteAppDO = PersistenceHandler.persistence.get("AMP_REMOTE_APPLICATIONS", new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS", "APPLICATION_ID"), applicationId, QueryConstants.EQUAL));
		
		if(remoteAppDO != null && remoteAppDO.containsTable("AMP_REMOTE_APPLICATIONS"))
		{
			return (String) remoteAppDO.getFirstValue("AMP_REMOTE_APPLICATIONS", "REMOTE_NAME");
		}
		logger.log(Level.SEVERE, "Invalid application Id");
		return null;
	}
	
	/**
	 * The filled variant is also hard-coded in getFavouriteConnections, so both must change
	 * together.
	 */
	public static String getFavouriteCssClassName(boolean isFavourite)
	{
		String favouriteClass;
		if(isFavourite){
			favouriteClass = "icon-icon-favorite filled";
		}else{
			favouriteClass = "icon-favorite";
		}
		return favouriteClass;
	}
	
	/**
	 * Returns 0 when the resource has no AMP_CONNECTION_DETAILS row; otherwise it returns the
	 * first row's CONNECTION_TYPE_ID.
	 */
	public static Long getConnectionTypeId(Long resourceId) throws Exception{
		Long connectionTypeId = 0L;
		DataObject connectionTypeDO = PersistenceHandler.getObjects("AMP_CONNECTION_DETAILS", new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
		if(!connectionTypeDO.isEmpty()){
			connectionTypeId = (Long) connectionTypeDO.getFirstValue("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID");
		}
		return connectionTypeId;
	}
	
	/**
	 * With isResource true, id is a resource id that is first mapped to its connection type;
	 * otherwise id is already a type id. Example: a resource without connection details resolves
	 * to type 0, which is then passed to the type-name lookup.
	 */
	public static String getProtocol(Long id, boolean isResource) throws Exception{
		if(isResource){
			return getProtocol(getConnectionTypeId(id));
		}else{
			return getProtocol(id);
		}
	}
	
	public static String getProtocol(Long connectionTypeId) throws Exception{
		return AMPUtils.getConnectionTypeName(connectionTypeId);
	}
	
	/**
	 * Protocols are matched case-sensitively against ssh, rdp, vnc and sql, and any other string
	 * adds no keys. For protocols other than vnc and sql, upload and download rights come from the
	 * UploadFileLinux and DownloadFileLinux feature roles of the logged-in user, and
	 * is_upload_download_allowed is their OR. Example: rdp with only the upload role gives true,
	 * true, false. vnc and sql tiles get is_upload_download_allowed false and no separate upload
	 * or download keys. A null protocol throws before the switch.
	 */
	public static void setIconAndProtocol(String protocol, JSONObject connection) throws Exception{
		if(protocol==null){
			throw new Exception("Protocol cannot be null");
		}
		Long userId = AuthUtil.getUserCredential().getUserId();
		boolean isMoreOptionAllowed = false;
		boolean isUploadAllowed = false, isDownloadAllowed = false;
		if(!("vnc".equals(protocol)) && !("sql".equals(protocol))){
			isUploadAllowed = PMPUserUtil.isUserWithFeatureRole(userId,Roles.FeatureRole.get("UploadFileLinux").roleName);
			isDownloadAllowed = PMPUserUtil.isUserWithFeatureRole(userId,Roles.FeatureRole.get("DownloadFileLinux").roleName);
			isMoreOptionAllowed = (isUploadAllowed || isDownloadAllowed);
		}
		switch(protocol){
		case "ssh":
			connection.put("ICON","ssh-icon.svg");
			connection.put("PROTOCOL","SSH");
			connection.put("is_upload_download_allowed", isMoreOptionAllowed);
			connection.put("is_upload_allowed", isUploadAllowed);
			connection.put("is_download_allowed", isDownloadAllowed);
			break;
		case "rdp":
			connection.put("ICON","rdp.svg");
			connection.put("PROTOCOL","RDP");
			connection.put("is_upload_download_allowed", isMoreOptionAllowed);
			connection.put("is_upload_allowed", isUploadAllowed);
			connection.put("is_download_allowed", isDownloadAllowed);
			break;
		case "vnc":
			connection.put("ICON","vnc.svg");
			connection.put("PROTOCOL","VNC");
			connection.put("is_upload_download_allowed", false);
			break;
		case "sql":
			connection.put("ICON","sqlserver.svg");
			connection.put("PROTOCOL","SQL");
			connection.put("is_upload_download_allowed", false);
			break;
		}
	}
	
	/**
	 * STATUS starts false and turns true only if setFavouritePassword returns normally; any
	 * exception is logged by its message and swallowed, so callers see only the flag.
	 */
	public static JSONObject addToFavourite(Long accountId,Long userId){
		JSONObject responseObject = new JSONObject();
		responseObject.put("STATUS",false);
		try{
			PasswordUtils.setFavouritePassword(accountId, userId);
			responseObject.put("STATUS",true);
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage());
		}
		return responseObject;
	}
	
	/**
	 * Same pattern as addToFavourite: STATUS stays false on any exception from
	 * removeFavouritePassword.
	 */
	public static JSONObject removeFromFavourite(Long accountId,Long userId){
		JSONObject responseObject = new JSONObject();
		responseObject.put("STATUS",false);
		try{
			PasswordUtils.removeFavouritePassword(accountId, userId);
			responseObject.put("STATUS",true);
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage());
		}
		return responseObject;
	}
	
	/**
	 * True when a Ptrx_FavouritePasswords row matches both accountId and userId; containsTable is
	 * false when nothing matched.
	 */
	public static boolean isFavourite(Long accountId,Long userId) throws Exception{
		boolean isFavourite= false;
		Criteria favCriteria = new Criteria(new Column("Ptrx_FavouritePasswords","ACCOUNTID"),accountId,QueryConstants.EQUAL);
		favCriteria=favCriteria.and(new Criteria(new Column("Ptrx_FavouritePasswords","USERID"),userId,QueryConstants.EQUAL));
		DataObject favouriteDO=PersistenceHandler.getObjects("Ptrx_FavouritePasswords", favCriteria);
		if(favouriteDO.containsTable("Ptrx_FavouritePasswords")){
			isFavourite = true;
		}
		return isFavourite;
	}
	
	/**
	 * Maps a session type and operation to an audit operation and reason, then writes one
	 * connection or resource audit entry for the logged-in user. For the JOIN, COLLABORATE and
	 * PLAYBACK types id is an audit id; for RDP, SSH, VNC and SQL it is an account id. Started and
	 * ended events replace the caller's reason with a localized message, while failures and
	 * terminations keep it. IS_SUCCESS is false, with no audit written, when no operation matched
	 * or no connection name was found; for example, SQL with SESSION_STARTED returns false.
	 */
	public static JSONObject addAudit(Long id,String operationType,String type,String ipAddress,String reason) throws Exception{
		JSONObject auditResponse = new JSONObject();
		String connectionName = null;
		// The account column of every entry written here is the localized not-applicable text.
		String accountName = I18NUtil.getMsg("java.AddAccountAction.NA");
		String userName = AuthUtil.getUserCredential().getLoginName();
		String operation = null;
		boolean isResourceAudit = false;
		// A null type throws from this switch, as does a null operationType once a type has
		// matched.
		switch(type){
			case "RDP_JOIN":
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				// SESSION_FAILED sets only the operation, so the caller's reason, or none, is
				// recorded.
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_JOINED;
						reason = I18NUtil.getMsg("amp.audit_reason.rdp_shadow_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_JOIN_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.rdp_shadow_ended");
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_JOIN_FAILED;
						break;
				}
				break;
			case "SSH_JOIN":
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_JOINED;
						reason = I18NUtil.getMsg("amp.audit_reason.ssh_shadow_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_JOIN_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.ssh_shadow_ended");
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_JOIN_FAILED;
						break;
				}
				break;
			case "VNC_JOIN":
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_JOINED;
						reason = I18NUtil.getMsg("amp.audit_reason.vnc_shadow_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_JOIN_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.vnc_shadow_ended");
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_JOIN_FAILED;
						break;
				}
				break;
			case "RDP_COLLABORATE":
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_COLLABORATED;
						reason = I18NUtil.getMsg("amp.audit_reason.rdp_collaborate_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_COLLABORATE_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.rdp_collaborate_ended");
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_COLLABORATE_FAILED;
						break;
				}
				break;
			case "SSH_COLLABORATE":
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_COLLABORATED;
						reason = I18NUtil.getMsg("amp.audit_reason.ssh_collaborate_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_COLLABORATE_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.ssh_collaborate_ended");
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_COLLABORATE_FAILED;
						break;
				}
				break;
			case "VNC_COLLABORATE":
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_COLLABORATED;
						reason = I18NUtil.getMsg("amp.audit_reason.vnc_collaborate_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_COLLABORATE_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.vnc_collaborate_ended");
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_COLLABORATE_FAILED;
						break;
				}
				break;
			case "RDP":
				// Plain session types take id as an account id and record the resource's name.
				connectionName = AMPUtils.getResourceNameFromAccountId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_STARTED;
						reason = I18NUtil.getMsg("amp.audit_reason.rdp_session_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.rdp_session_ended");
						break;
					case "SESSION_TERMINATED":
						// Terminations set only the operation and keep whatever reason the caller
						// passed.
						operation = AuditConstants.sessionTerminated;
						break;
					case "SESSION_TERMINATE_FAILED":
						operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_FAILED;
						break;
				}
				break;
			case "SSH":
				connectionName = AMPUtils.getResourceNameFromAccountId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_STARTED;
						reason = I18NUtil.getMsg("amp.audit_reason.ssh_session_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.ssh_session_ended");
						break;
					case "SESSION_TERMINATED":
						operation = AuditConstants.sessionTerminated;
						break;
					case "SESSION_TERMINATE_FAILED":
						operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_FAILED;
						break;
				}
				break;
			case "VNC":
				connectionName = AMPUtils.getResourceNameFromAccountId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AMPAuditConstants.SESSION_STARTED;
						reason = I18NUtil.getMsg("amp.audit_reason.vnc_session_created");
						break;
					case "SESSION_ENDED":
						operation = AMPAuditConstants.SESSION_ENDED;
						reason = I18NUtil.getMsg("amp.audit_reason.vnc_session_ended");
						break;
					case "SESSION_TERMINATED":
						operation = AuditConstants.sessionTerminated;
						break;
					case "SESSION_TERMINATE_FAILED":
						operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
						break;
					case "SESSION_FAILED":
						operation = AMPAuditConstants.SESSION_FAILED;
						break;
				}
				break;
			// SQL sessions audit only terminations and failed terminations; any other operation
			// leaves operation null.
			case "SQL":
				connectionName = AMPUtils.getResourceNameFromAccountId(id);
				switch(operationType){
					case "SESSION_TERMINATED":
						operation = AuditConstants.sessionTerminated;
						break;
					case "SESSION_TERMINATE_FAILED":
						operation = AMPAuditConstants.SESSION_TERMINATE_FAILED;
						break;
				}
				break;
			case "RDP_PLAYBACK":				
				// Playback entries go to the resource audit, and only SESSION_STARTED is recorded.
				isResourceAudit = true;
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){					
					case "SESSION_STARTED":
						operation = AuditConstants.sessionPlayback;
						break;
				}
				break;
			case "SSH_PLAYBACK":				
				isResourceAudit = true;
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AuditConstants.sessionPlayback;
						break;
				}
				break;
			case "VNC_PLAYBACK":
				isResourceAudit = true;
				connectionName = AMPUtils.getConnectionNameFromAuditId(id);
				switch(operationType){
					case "SESSION_STARTED":
						operation = AuditConstants.sessionPlayback;						
						break;
				}
				break;
		}
		if(operation != null && connectionName!=null){
			// A null reason selects the audit overloads that take no reason argument.
			if(null != reason){
				if(isResourceAudit){
					AMPAuditUtils.resourceAudit(connectionName, accountName, userName, ipAddress, operation,reason);
				}else{
					AMPAuditUtils.connectionAudit(connectionName, accountName, userName, ipAddress, operation,reason);
				}
			}else{
				if(isResourceAudit){
					AMPAuditUtils.resourceAudit(connectionName, accountName, userName, ipAddress, operation);
				}else{
					AMPAuditUtils.connectionAudit(connectionName, accountName, userName, ipAddress, operation);
				}
			}
			auditResponse.put("IS_SUCCESS",true);
		}else{
			auditResponse.put("IS_SUCCESS",false);
		}
		return auditResponse;
	}
	
	/**
	 * Reads ACCOUNT_ID from the request and returns true as soon as one check passes. In order:
	 * isAccessControlAllowed reports false for the resource's access-control id; the user is
	 * listed for the resource in Ptrx_AccessControlUsers; the user belongs to a group listed in
	 * Ptrx_AccessControlGroups; the user owns the resource; or the user's request-release row for
	 * the account has STATUS 3. Otherwise it returns false. A missing or non-numeric ACCOUNT_ID
	 * makes parseLong throw NumberFormatException before any check.
	 */
	public static boolean isConnectionAccessable(HttpServletRequest request) throws Exception{
		Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
		if(accountId!=null){
		Long resourceId = PMPNotificationUtils.getResourceId(accountId);
		Long userId = PersistenceHandler.getUserId(request);
		if(!AccessControlUtils.isAccessControlAllowed(AccessControlUtils.getResourceAccessControlId(resourceId))){
			return true;
		}
		Criteria userCriteria = new Criteria(new Column("Ptrx_AccessControlUsers","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		userCriteria=userCriteria.and(new Criteria(new Column("Ptrx_AccessControlUsers","USER_ID"),userId,QueryConstants.EQUAL));
		DataObject accessControlUserDO=PersistenceHandler.getObjects("Ptrx_AccessControlUsers", userCriteria);
		if(accessControlUserDO.containsTable("Ptrx_AccessControlUsers")){
			return true;
		}
		// The group check joins the resource's access-control groups to their members and looks
		// for the user among them.
		SelectQueryImpl groupQuery = new SelectQueryImpl(new Table("Ptrx_AccessControlGroups"));
		groupQuery.addSelectColumn(new Column("Ptrx_AccessControlGroups","RESOURCEID"));
	    groupQuery.addSelectColumn(new Column("Ptrx_AccessControlGroups","USERGROUPID"));
	    groupQuery.addSelectColumn(new Column("Ptrx_UserGroupMembers","USERID"));
	    groupQuery.addJoin(new Join("Ptrx_AccessControlGroups", "Ptrx_UserGroupMembers", new String[] { "USERGROUPID" }, new String[] { "USERGROUPID" }, Join.INNER_JOIN));
	    Criteria groupCriteria = new Criteria(new Column("Ptrx_AccessControlGroups","RESOURCEID"),resourceId,QueryConstants.EQUAL);
	    groupCriteria=groupCriteria.and(new Criteria(new Column("Ptrx_UserGroupMembers","USERID"),userId,QueryConstants.EQUAL));
	    groupQuery.setCriteria(groupCriteria);
	    DataObject groupMemberDO = PersistenceHandler.persistence.get(groupQuery);
	    if(groupMemberDO != null && groupMemberDO.containsTable("Ptrx_AccessControlGroups")){
	    	return true;
	    }
	    // Only the first owner row of the resource is compared with the user.
	    DataObject resourceOwnerDO = PersistenceHandler.persistence.get("Ptrx_Owner",new Criteria(new Column("Ptrx_Owner","RESOURCEID"),resourceId,QueryConstants.EQUAL));
		if(resourceOwnerDO!=null && resourceOwnerDO.containsTable("Ptrx_Owner")){
			Long ownerId = (Long)resourceOwnerDO.getFirstValue("Ptrx_Owner", "USERID");
			if(userId!=null && userId.equals(ownerId)){
				return true;
			}
		}
		SelectQuery select = new SelectQueryImpl(new Table("Ptrx_RequestRelease"));
		select.addSelectColumn(new Column("Ptrx_RequestRelease", "*"));
		select.addSelectColumn(new Column("Ptrx_Account", "*"));
		select.addJoin(new Join("Ptrx_RequestRelease", "Ptrx_Account", new String[] {"PASSWDID"}, new String[] { "PASSWDID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(new Column("Ptrx_Account","ACCOUNTID"),accountId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("Ptrx_RequestRelease","USER_ID"),userId,QueryConstants.EQUAL));
		select.setCriteria(criteria);
		DataObject accessControlDO= PersistenceHandler.persistence.get(select);
		if(accessControlDO!=null && accessControlDO
				.containsTable("Ptrx_RequestRelease")){
			// Only the first matching request row is inspected; STATUS 3 grants access, and any
			// other value falls through to false.
			Long status = (Long)accessControlDO.getFirstValue("Ptrx_RequestRelease", "STATUS");
			if(status.equals(3L)){
			 return true;
			}
		} }
		return false;
	}
	
	/**
	 * True only when the first request-release row of this user for the account has STATUS 2; no
	 * row, a null status or any other value gives false. A missing ACCOUNT_ID parameter makes
	 * parseLong throw.
	 */
	public static boolean isCheckoutAllowed (HttpServletRequest request) throws Exception{
		boolean isCheckoutAllowed = false;
		Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
		Long userId = PersistenceHandler.getUserId(request);
		if(accountId!=null && userId!=null){
			SelectQuery select = new SelectQueryImpl(new Table("Ptrx_RequestRelease"));
			select.addSelectColumn(new Column("Ptrx_RequestRelease", "*"));
			select.addSelectColumn(new Column("Ptrx_Account", "*"));
			select.addJoin(new Join("Ptrx_RequestRelease", "Ptrx_Account", new String[] { "PASSWDID" }, new String[] { "PASSWDID" }, Join.INNER_JOIN));
			Criteria accessControlCriteria = new Criteria(new Column("Ptrx_RequestRelease", "USER_ID"), userId,QueryConstants.EQUAL);
			accessControlCriteria = accessControlCriteria.and(new Criteria(new Column("Ptrx_Account", "ACCOUNTID"), accountId,QueryConstants.EQUAL));
			select.setCriteria(accessControlCriteria);
			DataObject accessControlDO= PersistenceHandler.persistence.get(select);
			if(accessControlDO!=null && accessControlDO.containsTable("Ptrx_RequestRelease")){
				Row row = accessControlDO.getFirstRow("Ptrx_RequestRelease");
				Long status = (Long)row.get("STATUS");
				if(status !=null){
					if(status.equals(2L)){
						isCheckoutAllowed = true;
					}
				}
			}
		}
		
		return isCheckoutAllowed;
		
	}
	
	/**
	 * Takes the current user's owned or shared accounts whose connection type id is 1 and splits
	 * them into those already mapped to appId (selectedConnections) and the rest
	 * (availableConnections). Each entry is {accId, resId, resName}, with the ids as strings. The
	 * two arrays are added only when the account query returned rows, while hasSelectedConnections
	 * and hasAvailableConnections are always present.
	 */
	public static JSONObject getConnectionsForApp(long appId) throws DataAccessException
	{
		JSONObject connectionDetails = new JSONObject();
		
		Long userId = AuthUtil.getUserCredential().getUserId();
		
		// Loads every mapping row for appId; the loop below uses it to tell selected accounts from
		// available ones.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_REMOTE_APPLICATIONS_MAPPING"));
		query.setCriteria(new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "APPLICATION_ID"), appId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn(null, "*"));
		
		DataObject mappingData = PersistenceHandler.persistence.get(query);
		
		query = new SelectQueryImpl(Table.getTable("Ptrx_Account"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("Ptrx_Account", "Ptrx_Resource", new String[]{ "RESOURCEID" }, new String[]{ "RESOURCEID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Ptrx_Resource", "AMP_CONNECTION_DETAILS", new String[]{ "RESOURCEID" }, new String[]{ "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Ptrx_Account", "Ptrx_Owner", new String[]{ "RESOURCEID" }, new String[]{ "RESOURCEID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("Ptrx_Account","Ptrx_ResourceUser",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		// Owner or shared-user filter as in fetchAccounts, ANDed with connection type id 1.
		Criteria cri = new Criteria(new Column("Ptrx_Owner","USERID"),userId,QueryConstants.EQUAL);
		cri = cri.or(new Criteria(new Column("Ptrx_ResourceUser","SHAREDUSERID"),userId,QueryConstants.EQUAL));
		query.setCriteria(cri.and(new Criteria(Column.getColumn("AMP_CONNECTION_DETAILS", "CONNECTION_TYPE_ID"), 1, QueryConstants.EQUAL)));
		
		DataObject accData = PersistenceHandler.persistence.get(query);
		
		JSONArray selectedConnections = new JSONArray();
		JSONArray availableConnections = new JSONArray();
		
		boolean hasSelectedConnections = false;
		boolean hasAvailableConnections = false;
		
		if(accData.containsTable("Ptrx_Account"))
		{
			Iterator<Row> itr = accData.getRows("Ptrx_Account");
			
			while(itr.hasNext())
			{
				Row row = itr.next();
				
				String accId = row.get("ACCOUNTID").toString();
				String resId = row.get("RESOURCEID").toString();
				// The resource name is looked up in the same DataObject by resource id.
				String resourceName = (String) accData.getValue("Ptrx_Resource", "RESOURCENAME", new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), resId, QueryConstants.EQUAL));
				
				JSONObject json = new JSONObject();
				
				json.put("accId", accId);
				json.put("resId", resId);
				json.put("resName", resourceName);
				
				Criteria appCriteria = new Criteria(Column.getColumn("AMP_REMOTE_APPLICATIONS_MAPPING", "ACCOUNT_ID"), accId, QueryConstants.EQUAL);
				// A mapping row for this account, among those already limited to appId, places the
				// account among the selected connections.
				Row appRow = mappingData.getRow("AMP_REMOTE_APPLICATIONS_MAPPING", appCriteria);
				
				if(appRow != null)
				{
					selectedConnections.put(json);
					
					if(!hasSelectedConnections)
					{
						hasSelectedConnections = true;
					}
				}
				else
				{
					availableConnections.put(json);
					
					if(!hasAvailableConnections)
					{
						hasAvailableConnections = true;
					}
				}
			}
			
			connectionDetails.put("selectedConnections", selectedConnections);
			connectionDetails.put("availableConnections", availableConnections);
		}
		
		connectionDetails.put("hasSelectedConnections", hasSelectedConnections);
		connectionDetails.put("hasAvailableConnections", hasAvailableConnections);
		
		return connectionDetails;
	}
	
	/**
	 * Returns the RESOURCEID of the Ptrx_UserAudit row with that AUDITID.
	 */
	public static Long getResourceIdFromAuditId(Long auditId) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("Ptrx_UserAudit", "AUDITID"), auditId, QueryConstants.EQUAL);
		DataObject auditDO = PersistenceHandler.persistence.get("Ptrx_UserAudit", criteria);
		return (Long)auditDO.getFirstValue("Ptrx_UserAudit", "RESOURCEID");
	}
	
	/**
	 * True only when the resource is associated with a landing server and the edition supports the
	 * LandingServer feature; the association is checked first.
	 */
	public static boolean isLandingServerConfigured(Long resourceId) throws Exception
	{
		return LandingServerUtils.isResourceAssociatedForLandingServer(resourceId) && Roles.FeatureRole.get("LandingServer").isEditionSupported();
	}
	
	/**
	 * Null criteria load every AMP_CONNECTION_TYPE_DETAILS row, and the DataObject is converted to
	 * JSON as is.
	 */
	public static JSONObject getAMPConnectionTypes() throws Exception
	{
		 DataObject connectionTypeIdNameDataObject = PersistenceHandler.getObjects("AMP_CONNECTION_TYPE_DETAILS", null);
		 
		 return Do2JsonConverter.getJsonObject(connectionTypeIdNameDataObject);
	}
	
	/**
	 * Wraps the user's connection type names, fetched with the true flag, under
	 * amp_connection_type_details.
	 */
	public static JSONObject getUserBasedAMPConnectionTypes(Long userId) throws Exception
	{
		JSONObject connectionTypeIdNameJSON = new JSONObject();

		connectionTypeIdNameJSON.put("amp_connection_type_details", AMPUtils.getUserBasedConnectionTypesNames(userId,true));
		return connectionTypeIdNameJSON;
	}
	
	/**
	 * Maps a request-release status to a tile state name: 1 gives waiting_for_approval, 2
	 * check_out and 3 check_in, while null or any other value gives request. Example: 4 returns
	 * request. These are the same status values addAccessControlStateModel reads.
	 */
	public static String getConnectionTileStatus(Long status)
	{
		String statusString;
		if(status == null)
		{
			return "request";
		}
		
		if(status.equals(1L))
		{
			statusString = "waiting_for_approval";
		}
		else if(status.equals(2L))
		{
			statusString = "check_out";
		}
		else if(status.equals(3L))
		{
			statusString = "check_in";
		}
		else
		{
			statusString = "request";
		}
		return statusString;
	}
	
	/**
	 * Adds three entries to the passed model and returns the same object. serverlink is a
	 * centrePopup call string that opens the gateway page, sslHelpLink is a fixed help popup call,
	 * and gatewayserver is the bare gateway address. The address is built from serverName,
	 * PersistenceHandler's sparkGatewayPort and the logged-in user's language code as the locale
	 * parameter.
	 */
	public static JSONObject getTroubleShootModel(JSONObject troubleShootModel,String serverName) throws Exception
	{
		Long userId = AuthUtil.getUserCredential().getUserId();
		troubleShootModel.put("serverlink","centrePopup('https://"+serverName+":"+PersistenceHandler.sparkGatewayPort+"/rdp.html?locale="+I18NUtil.getUserLanguageCode(userId)+"','new',1500,600,1,1);");
		troubleShootModel.put("sslHelpLink", "centrePopup('ACContextHelp.ma?TARGET=auto_logon_helper#alg','new',1500,600,1,1);");
		troubleShootModel.put("gatewayserver","https://"+serverName+":"+PersistenceHandler.sparkGatewayPort+"/rdp.html?locale="+I18NUtil.getUserLanguageCode(userId)+"");
		return troubleShootModel;
	}

	/**
	 * Adds each connection type name for userId as a key set to true on the passed object and
	 * returns that same object; repeated names collapse into one key.
	 */
	public static JSONObject getUserBasedAMPConnectionTypesInit(JSONObject connectionTypeIdNameJSON,Long userId) throws Exception
	{
		ArrayList<String> connectionNames = AMPUtils.getUserBasedConnectionTypesNames(userId,true);
		for (String name : connectionNames) 
		{
			connectionTypeIdNameJSON.put(name, true);
		}
		return connectionTypeIdNameJSON;
		
	}
}

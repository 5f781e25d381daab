package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote applications (AMP_REMOTE_APPLICATIONS and their account mapping) and the shared
 * remote-application lists. An account shared "for remote applications only" carries a list of
 * the applications the user may launch: the list is kept in AMP_SHARED_REMOTE_APP_LIST(_APPS),
 * and the share itself in AMP_REMOTE_APP_USER_SHARE (per user) or AMP_REMOTE_APP_USERGROUP_SHARE
 * (per user group), the tables getRemoteAppMappingTableDetails names.
 */
public class RemoteAppUtil {

	private static Logger logger = Logger.getLogger(RemoteAppUtil.class.getName());

	private static final String APPS = "AMP_REMOTE_APPLICATIONS";
	private static final String APPS_MAPPING = "AMP_REMOTE_APPLICATIONS_MAPPING";
	private static final String LIST = "AMP_SHARED_REMOTE_APP_LIST";
	private static final String LIST_APPS = "AMP_SHARED_REMOTE_APP_LIST_APPS";
	private static final String USER_SHARE = "AMP_REMOTE_APP_USER_SHARE";
	private static final String USERGROUP_SHARE = "AMP_REMOTE_APP_USERGROUP_SHARE";

	/**
	 * The access type of a share that gives remote applications only.
	 */
	private static final String REMOTE_APP_ACCESS = "REMOTE_APP";

	/**
	 * Stores the applications as a new shared list and returns its id.
	 */
	public static Long addSharedRemoteAppList(Long[] remoteAppIds) throws Exception {
		Row listRow = new Row(LIST);
		listRow.set("CREATED_TIME", System.currentTimeMillis());
		DataObject listDO = PersistenceHandler.getNewDO();
		listDO.addRow(listRow);
		listDO = PersistenceHandler.persistence.add(listDO);
		Long listId = CommandControlUtils.toLong(listDO.getFirstValue(LIST, "LIST_ID"));
		Set<Long> appIds = new LinkedHashSet<Long>();
		if (remoteAppIds != null) {
			for (Long appId : remoteAppIds) {
				if (appId != null) {
					appIds.add(appId);
				}
			}
		}
		if (!appIds.isEmpty()) {
			DataObject appsDO = PersistenceHandler.getNewDO();
			for (Long appId : appIds) {
				Row appRow = new Row(LIST_APPS);
				appRow.set("LIST_ID", listId);
				appRow.set("APPLICATION_ID", appId);
				appsDO.addRow(appRow);
			}
			PersistenceHandler.persistence.add(appsDO);
		}
		return listId;
	}

	public static boolean isRemoteAppListExist(Long sharedRemoteAppListId) {
		try {
			return sharedRemoteAppListId != null && PersistenceHandler.persistence.get(LIST,
					new Criteria(Column.getColumn(LIST, "LIST_ID"), sharedRemoteAppListId, QueryConstants.EQUAL)).containsTable(LIST);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Where a remote-app-only share of the given kind ("USER" or "USERGROUP") is kept: TABLE_NAME,
	 * ACCOUNT_COLUMN, ENTITY_COLUMN and LIST_COLUMN. Empty for any other kind.
	 */
	public static JSONObject getRemoteAppMappingTableDetails(String operationType) {
		JSONObject details = new JSONObject();
		String[] table = getShareTable(operationType);
		if (table != null) {
			details.put("TABLE_NAME", table[0]);
			details.put("ACCOUNT_COLUMN", "ACCOUNT_ID");
			details.put("ENTITY_COLUMN", table[1]);
			details.put("LIST_COLUMN", "LIST_ID");
		}
		return details;
	}

	/**
	 * The applications mapped to the resource's accounts, as ConnectionUtils shows them on a tile.
	 */
	public static JSONObject getRemoteAppModelForResource(Long resourceId) throws Exception {
		JSONObject model = new JSONObject();
		JSONArray apps = getAppsJSON(null, getAccountIds(resourceId));
		model.put("is_remote_app_associated", apps.length() > 0);
		model.put("REMOTE_APPS", apps);
		return model;
	}

	public static JSONObject getSharedRemoteApp(Long accountId, Long userId) throws Exception {
		return getSharedRemoteApp(accountId, userId, null);
	}

	/**
	 * IS_REMOTE_APP_ONLY is true when the user reaches the account only through a
	 * remote-app-only share (his own or one of his user groups'); REMOTE_APPS then lists the
	 * applications of the share. The owner, or a share of another access type, is never limited.
	 */
	public static JSONObject getSharedRemoteApp(Long accountId, Long userId, String accessType) throws Exception {
		List<Long> accountIds = new ArrayList<Long>();
		accountIds.add(accountId);
		return getSharedRemoteApp(accountIds, getResourceIdOfAccount(accountId), userId, accessType);
	}

	public static JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId) throws Exception {
		return getSharedRemoteAppForDomainAuthentication(resourceId, userId, null);
	}

	/**
	 * The same for a domain account used on resourceId: the shares of the resource's accounts
	 * decide.
	 */
	public static JSONObject getSharedRemoteAppForDomainAuthentication(Long resourceId, Long userId, String calculatedAccessType) throws Exception {
		return getSharedRemoteApp(getAccountIds(resourceId), resourceId, userId, calculatedAccessType);
	}

	public static void removeRemoteAppShareForUser(Long userId) {
		try {
			removeShares(USER_SHARE, new Criteria(Column.getColumn(USER_SHARE, "USER_ID"), userId, QueryConstants.EQUAL));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * A role that limits its users to chosen connection types does not allow remote applications
	 * by itself: there the user's own types decide (AMPUserUtil.isRemoteAppAllowed).
	 */
	public static boolean isRemoteAppAllowedForRole(Long roleId) {
		return !AMPUserUtil.isConnectionTypeRole(roleId);
	}

	/**
	 * Called when a role changes: the users holding remote-app-only shares whom their role no
	 * longer allows remote applications lose those shares.
	 */
	public static void removeRemoteAppShareForRoleUsers(Long roleId) {
		try {
			DataObject sharesDO = PersistenceHandler.persistence.get(getAllQuery(USER_SHARE));
			for (Long userId : CommandControlUtils.columnValues(sharesDO, USER_SHARE, "USER_ID")) {
				if (!AMPUserUtil.isRemoteAppAllowed(userId)) {
					removeRemoteAppShareForUser(userId);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public static boolean isRemoteAppFeatureUsed() throws Exception {
		return PersistenceHandler.getRowCount(APPS, "APPLICATION_ID") > 0 || PersistenceHandler.getRowCount(APPS_MAPPING, "APPLICATION_ID") > 0;
	}

	/**
	 * The given application ids that are mapped to an account of the resource.
	 */
	public static Set<String> getValidRemoteAppIds(String[] remoteAppIdsStringArray, Long resourceId) throws Exception {
		Set<String> validIds = new LinkedHashSet<String>();
		Set<Long> requested = CommandControlUtils.toLongSet(remoteAppIdsStringArray);
		List<Long> accountIds = getAccountIds(resourceId);
		if (requested.isEmpty() || accountIds.isEmpty()) {
			return validIds;
		}
		Criteria criteria = new Criteria(Column.getColumn(APPS_MAPPING, "APPLICATION_ID"), requested.toArray(new Long[0]), QueryConstants.IN)
				.and(new Criteria(Column.getColumn(APPS_MAPPING, "ACCOUNT_ID"), accountIds.toArray(new Long[0]), QueryConstants.IN));
		for (Long appId : CommandControlUtils.columnValues(PersistenceHandler.persistence.get(APPS_MAPPING, criteria), APPS_MAPPING, "APPLICATION_ID")) {
			validIds.add(appId.toString());
		}
		return validIds;
	}

	/**
	 * The applications of the remote-app-only shares of the accounts entityId with the users (or,
	 * with operationType "USERGROUP", the user groups) userEntityId.
	 */
	public static JSONObject getAssociatedRemoteApp(String[] entityId, String[] userEntityId, String operationType) throws Exception {
		JSONObject json = new JSONObject();
		String[] table = getShareTable(operationType);
		Set<Long> accountIds = CommandControlUtils.toLongSet(entityId);
		Set<Long> entityIds = CommandControlUtils.toLongSet(userEntityId);
		Set<Long> listIds = new LinkedHashSet<Long>();
		if (table != null && !accountIds.isEmpty() && !entityIds.isEmpty()) {
			Criteria criteria = new Criteria(Column.getColumn(table[0], "ACCOUNT_ID"), accountIds.toArray(new Long[0]), QueryConstants.IN)
					.and(new Criteria(Column.getColumn(table[0], table[1]), entityIds.toArray(new Long[0]), QueryConstants.IN));
			listIds.addAll(CommandControlUtils.columnValues(PersistenceHandler.persistence.get(table[0], criteria), table[0], "LIST_ID"));
		}
		JSONArray apps = listIds.isEmpty() ? new JSONArray() : getAppsJSON(new ArrayList<Long>(listIds), null);
		json.put("REMOTE_APPS", apps);
		json.put("IS_REMOTE_APP_ONLY", apps.length() > 0);
		json.put("IS_SUCCESS", table != null);
		return json;
	}

	private static JSONObject getSharedRemoteApp(List<Long> accountIds, Long resourceId, Long userId, String accessType) throws Exception {
		JSONObject json = new JSONObject();
		json.put("IS_REMOTE_APP_ONLY", false);
		if (accountIds.isEmpty() || userId == null || (accessType != null && !REMOTE_APP_ACCESS.equalsIgnoreCase(accessType))) {
			return json;
		}
		if (resourceId != null && PersistenceHandler.persistence.get("Ptrx_Owner",
				new Criteria(Column.getColumn("Ptrx_Owner", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("Ptrx_Owner", "USERID"), userId, QueryConstants.EQUAL))).containsTable("Ptrx_Owner")) {
			return json;
		}
		Long[] accounts = accountIds.toArray(new Long[0]);
		Set<Long> listIds = new LinkedHashSet<Long>();
		Criteria userCriteria = new Criteria(Column.getColumn(USER_SHARE, "ACCOUNT_ID"), accounts, QueryConstants.IN)
				.and(new Criteria(Column.getColumn(USER_SHARE, "USER_ID"), userId, QueryConstants.EQUAL));
		listIds.addAll(CommandControlUtils.columnValues(PersistenceHandler.persistence.get(USER_SHARE, userCriteria), USER_SHARE, "LIST_ID"));
		List<Long> userGroupIds = CommandControlUtils.columnValues(PersistenceHandler.persistence.get("Ptrx_UserGroupMembers",
				new Criteria(Column.getColumn("Ptrx_UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)), "Ptrx_UserGroupMembers", "USERGROUPID");
		if (!userGroupIds.isEmpty()) {
			Criteria groupCriteria = new Criteria(Column.getColumn(USERGROUP_SHARE, "ACCOUNT_ID"), accounts, QueryConstants.IN)
					.and(new Criteria(Column.getColumn(USERGROUP_SHARE, "USERGROUP_ID"), userGroupIds.toArray(new Long[0]), QueryConstants.IN));
			listIds.addAll(CommandControlUtils.columnValues(PersistenceHandler.persistence.get(USERGROUP_SHARE, groupCriteria), USERGROUP_SHARE, "LIST_ID"));
		}
		if (listIds.isEmpty()) {
			return json;
		}
		json.put("IS_REMOTE_APP_ONLY", true);
		json.put("SHARED_REMOTE_APP_LIST_IDS", new JSONArray(listIds));
		json.put("REMOTE_APPS", getAppsJSON(new ArrayList<Long>(listIds), null));
		return json;
	}

	/**
	 * The applications of the shared lists listIds, or else of the mapping to accountIds, in the
	 * form ConnectionUtils.addRemoteAppModel gives them.
	 */
	private static JSONArray getAppsJSON(List<Long> listIds, List<Long> accountIds) throws Exception {
		JSONArray apps = new JSONArray();
		String linkTable = listIds != null ? LIST_APPS : APPS_MAPPING;
		List<Long> ids = listIds != null ? listIds : accountIds;
		if (ids == null || ids.isEmpty()) {
			return apps;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(APPS));
		query.addSelectColumn(Column.getColumn(APPS, "*"));
		query.addSelectColumn(Column.getColumn(linkTable, "*"));
		query.addJoin(new Join(APPS, linkTable, new String[] { "APPLICATION_ID" }, new String[] { "APPLICATION_ID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(linkTable, listIds != null ? "LIST_ID" : "ACCOUNT_ID"), ids.toArray(new Long[0]), QueryConstants.IN));
		DataObject appsDO = PersistenceHandler.persistence.get(query);
		if (!appsDO.containsTable(APPS)) {
			return apps;
		}
		Iterator<Row> rows = appsDO.getRows(APPS);
		while (rows.hasNext()) {
			Row appRow = rows.next();
			JSONObject app = new JSONObject();
			app.put("APP_NAME", appRow.get("APPLICATION_NAME"));
			app.put("REMOTE_NAME", appRow.get("REMOTE_NAME"));
			app.put("PARAMETERS", appRow.get("PARAMETERS"));
			app.put("app_id", appRow.get("APPLICATION_ID"));
			apps.put(app);
		}
		return apps;
	}

	/**
	 * Deletes the shares the criteria selects, then the lists no share uses any more.
	 */
	private static void removeShares(String shareTable, Criteria criteria) throws Exception {
		List<Long> listIds = CommandControlUtils.columnValues(PersistenceHandler.persistence.get(shareTable, criteria), shareTable, "LIST_ID");
		if (listIds.isEmpty()) {
			return;
		}
		CommandControlUtils.deleteRows(shareTable, criteria);
		for (Long listId : listIds) {
			Criteria listCriteria = new Criteria(Column.getColumn(USER_SHARE, "LIST_ID"), listId, QueryConstants.EQUAL);
			Criteria groupListCriteria = new Criteria(Column.getColumn(USERGROUP_SHARE, "LIST_ID"), listId, QueryConstants.EQUAL);
			if (!PersistenceHandler.persistence.get(USER_SHARE, listCriteria).containsTable(USER_SHARE)
					&& !PersistenceHandler.persistence.get(USERGROUP_SHARE, groupListCriteria).containsTable(USERGROUP_SHARE)) {
				CommandControlUtils.deleteRows(LIST_APPS, new Criteria(Column.getColumn(LIST_APPS, "LIST_ID"), listId, QueryConstants.EQUAL));
				CommandControlUtils.deleteRows(LIST, new Criteria(Column.getColumn(LIST, "LIST_ID"), listId, QueryConstants.EQUAL));
			}
		}
	}

	private static SelectQuery getAllQuery(String table) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		return query;
	}

	private static List<Long> getAccountIds(Long resourceId) throws Exception {
		if (resourceId == null) {
			return new ArrayList<Long>();
		}
		return PersistenceHandler.getAccountId(resourceId.longValue());
	}

	private static Long getResourceIdOfAccount(Long accountId) throws Exception {
		if (accountId == null) {
			return null;
		}
		return ResourceUtils.getResourceIdFromAccountId(accountId);
	}

	/**
	 * {share table, entity column} for "USER" (also the default) or "USERGROUP"; null otherwise.
	 */
	private static String[] getShareTable(String operationType) {
		if (operationType == null || operationType.isEmpty() || "USER".equalsIgnoreCase(operationType)) {
			return new String[] { USER_SHARE, "USER_ID" };
		}
		if ("USERGROUP".equalsIgnoreCase(operationType) || "USER_GROUP".equalsIgnoreCase(operationType)) {
			return new String[] { USERGROUP_SHARE, "USERGROUP_ID" };
		}
		return null;
	}
}

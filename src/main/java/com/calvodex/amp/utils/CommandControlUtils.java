package com.calvodex.amp.utils;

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
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.toremote.gateway.client.SessionInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SSH command control: commands, command groups and their association with accounts, resources
 * and resource groups (connection groups). The groups that apply to a session are those of the
 * account; when the account has none, those of the resource; when the resource has none, those of
 * the resource groups holding the resource. A command is refused when an applying blocked-list
 * group holds it, or when allowed-list groups apply and none of them holds it.
 */
public class CommandControlUtils {

	private static Logger logger = Logger.getLogger(CommandControlUtils.class.getName());

	static final String COMMANDS_TABLE = "AMP_SSH_COMMANDS";
	static final String GROUPS_TABLE = "AMP_SSH_COMMAND_GROUPS";
	static final String GROUP_MEMBERS_TABLE = "AMP_SSH_COMMAND_GROUP_MEMBERS";
	static final String ACCOUNT_MAPPING_TABLE = "AMP_SSH_COMMAND_GROUP_ACCOUNTS";
	static final String RESOURCE_MAPPING_TABLE = "AMP_SSH_COMMAND_GROUP_RESOURCES";
	static final String RESOURCE_GROUP_MAPPING_TABLE = "AMP_SSH_COMMAND_GROUP_RESGROUPS";

	static final String LEVEL_ACCOUNT = "ACCOUNT";
	static final String LEVEL_RESOURCE = "RESOURCE";
	static final String LEVEL_RESOURCE_GROUP = "RESOURCE_GROUP";
	static final String LEVEL_NONE = "NONE";

	/**
	 * Audits ADD_COMMAND for the default commands (IS_DEFAULT) that were seeded with the tables.
	 * A null list audits every default command, otherwise only the ones named.
	 */
	public static void addAuditForDefaultCommands(List<String> commandNames) throws Exception {
		DataObject commandsDO = PersistenceHandler.persistence.get(COMMANDS_TABLE,
				new Criteria(Column.getColumn(COMMANDS_TABLE, "IS_DEFAULT"), true, QueryConstants.EQUAL));
		if (!commandsDO.containsTable(COMMANDS_TABLE)) {
			return;
		}
		Iterator<Row> rows = commandsDO.getRows(COMMANDS_TABLE);
		while (rows.hasNext()) {
			String commandName = (String) rows.next().get("COMMAND_NAME");
			if (commandNames == null || commandNames.contains(commandName)) {
				AMPAuditUtils.connectionAudit(commandName, "N/A", "System", "localhost", AMPAuditConstants.ADD_COMMAND);
			}
		}
	}

	public static boolean doesCommandsGroupExist() {
		try {
			return PersistenceHandler.getRowCount(GROUPS_TABLE, "GROUP_ID") > 0;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The command lists the SSH gateway receives at handshake: whether command control applies
	 * and the allowed and blocked commands of the applying groups.
	 */
	public static JSONObject getCommandsForHandshakeParam(Long accountId, Long resourceId, String userName) {
		JSONObject computed = getLevelComputedCommands(accountId, resourceId, userName);
		JSONObject handshake = new JSONObject();
		handshake.put("COMMAND_CONTROL_CONFIGURED", computed.getBoolean("COMMAND_CONTROL_CONFIGURED"));
		handshake.put("ALLOWED_COMMANDS", computed.getJSONArray("ALLOWED_COMMANDS"));
		handshake.put("BLOCKED_COMMANDS", computed.getJSONArray("BLOCKED_COMMANDS"));
		return handshake;
	}

	/**
	 * Resolves the applying groups (account over resource over resource group) and returns the
	 * level they come from, the groups, and the allowed and blocked commands they hold.
	 */
	public static JSONObject getLevelComputedCommands(Long accountId, Long resourceId, String userName) {
		JSONObject result = new JSONObject();
		JSONArray groups = new JSONArray();
		JSONArray allowed = new JSONArray();
		JSONArray blocked = new JSONArray();
		String level = LEVEL_NONE;
		try {
			Object[] levelAndGroups = getEffectiveGroupIds(accountId, resourceId);
			level = (String) levelAndGroups[0];
			List<Long> groupIds = (List<Long>) levelAndGroups[1];
			if (!groupIds.isEmpty()) {
				DataObject groupsDO = getGroupsWithCommands(groupIds);
				Iterator<Row> groupRows = groupsDO.getRows(GROUPS_TABLE);
				while (groupRows.hasNext()) {
					Row groupRow = groupRows.next();
					Long groupId = toLong(groupRow.get("GROUP_ID"));
					boolean isAllowList = isTrue(groupRow.get("IS_ALLOW_LIST"));
					JSONObject group = new JSONObject();
					group.put("GROUP_ID", groupId);
					group.put("GROUP_NAME", groupRow.get("GROUP_NAME"));
					group.put("IS_ALLOW_LIST", isAllowList);
					groups.put(group);
					for (String command : getCommandNames(groupsDO, groupId)) {
						(isAllowList ? allowed : blocked).put(command);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		result.put("LEVEL", level);
		result.put("COMMAND_CONTROL_CONFIGURED", groups.length() > 0);
		result.put("COMMAND_GROUPS", groups);
		result.put("ALLOWED_COMMANDS", allowed);
		result.put("BLOCKED_COMMANDS", blocked);
		return result;
	}

	/**
	 * True when any command group applies to the account (or, with accountId -1, to the resource).
	 */
	public static boolean isCommandControlConfigured(Long accountId, long resourceId, String userName) {
		try {
			List<Long> groupIds = (List<Long>) getEffectiveGroupIds(accountId, resourceId)[1];
			return !groupIds.isEmpty();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	public static ArrayList<String> getCommandGroupsForAccountAsStringArray(Long accountId) {
		return toStringList(getMappedGroupIds(ACCOUNT_MAPPING_TABLE, "ACCOUNT_ID", accountId));
	}

	public static ArrayList<String> getCommandGroupsForResourceAsStringArray(Long resourceId) {
		return toStringList(getMappedGroupIds(RESOURCE_MAPPING_TABLE, "RESOURCE_ID", resourceId));
	}

	/**
	 * Called while the host saves an account: the account's groups become the given ones. The
	 * old mapping rows go at once, the new ones are added to the host's DataObject.
	 */
	public static void updateCommandGroupIdsForAccountInDO(ArrayList<String> commandGroupIds, Row accountRow, DataObject dataObject) {
		updateGroupIdsInDO(ACCOUNT_MAPPING_TABLE, "ACCOUNT_ID", accountRow.get("ACCOUNTID"), commandGroupIds, dataObject);
	}

	public static void updateCommandGroupIdsForResourceInDO(ArrayList<String> commandGroupIds, Row resourceRow, DataObject dataObject) {
		updateGroupIdsInDO(RESOURCE_MAPPING_TABLE, "RESOURCE_ID", resourceRow.get("RESOURCEID"), commandGroupIds, dataObject);
	}

	/**
	 * Judges one line typed in a gateway SSH session against the groups applying to the
	 * session's account and resource, and audits it. Every command of a line joined with ;, &&,
	 * || or | must pass. Without applying groups every command is allowed.
	 */
	public static boolean isCommandAllowed(String command, SessionInformation sessionInformation) {
		boolean isAllowed = true;
		try {
			Long accountId = sessionInformation.getAccountId();
			Long resourceId = sessionInformation.getResourceId();
			JSONObject computed = getLevelComputedCommands(accountId, resourceId, sessionInformation.getUserName());
			if (!computed.getBoolean("COMMAND_CONTROL_CONFIGURED") || command == null || command.trim().isEmpty()) {
				return true;
			}
			JSONArray allowed = computed.getJSONArray("ALLOWED_COMMANDS");
			JSONArray blocked = computed.getJSONArray("BLOCKED_COMMANDS");
			for (String part : command.split("\\|\\||&&|;|\\|")) {
				String typed = normalize(part);
				if (typed.isEmpty()) {
					continue;
				}
				if (matchesAny(typed, blocked) || (allowed.length() > 0 && !matchesAny(typed, allowed))) {
					isAllowed = false;
					break;
				}
			}
			String resourceName = PersistenceHandler.getResourceName(resourceId);
			String accountName = (accountId == null || accountId < 0) ? "N/A" : PMPUtils.getAccountName(accountId);
			AMPAuditUtils.connectionAudit(resourceName, accountName, sessionInformation.getUserName(),
					sessionInformation.getClientAddress(), AMPAuditConstants.commandExecuted,
					isAllowed ? command : I18NUtil.getMsg("amp.command_control.command_blocked", new String[] { command }));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return isAllowed;
	}

	// ----- shared by the command-control web handlers (AMPServletRequestUtils) -----

	/**
	 * [level, List<Long> group ids] of the groups that apply: the account's, else the resource's,
	 * else those of the resource groups (connection groups) holding the account or resource.
	 */
	static Object[] getEffectiveGroupIds(Long accountId, Long resourceId) throws Exception {
		if (accountId != null && accountId >= 0) {
			List<Long> ids = getMappedGroupIds(ACCOUNT_MAPPING_TABLE, "ACCOUNT_ID", accountId);
			if (!ids.isEmpty()) {
				return new Object[] { LEVEL_ACCOUNT, ids };
			}
		}
		if (resourceId != null && resourceId >= 0) {
			List<Long> ids = getMappedGroupIds(RESOURCE_MAPPING_TABLE, "RESOURCE_ID", resourceId);
			if (!ids.isEmpty()) {
				return new Object[] { LEVEL_RESOURCE, ids };
			}
		}
		List<Long> resourceGroupIds = getResourceGroupIds(accountId, resourceId);
		if (!resourceGroupIds.isEmpty()) {
			DataObject mappingDO = PersistenceHandler.persistence.get(RESOURCE_GROUP_MAPPING_TABLE,
					new Criteria(Column.getColumn(RESOURCE_GROUP_MAPPING_TABLE, "RESOURCE_GROUP_ID"),
							resourceGroupIds.toArray(new Long[0]), QueryConstants.IN));
			List<Long> ids = columnValues(mappingDO, RESOURCE_GROUP_MAPPING_TABLE, "GROUP_ID");
			if (!ids.isEmpty()) {
				return new Object[] { LEVEL_RESOURCE_GROUP, ids };
			}
		}
		return new Object[] { LEVEL_NONE, new ArrayList<Long>() };
	}

	private static List<Long> getResourceGroupIds(Long accountId, Long resourceId) throws Exception {
		Criteria criteria = null;
		if (accountId != null && accountId >= 0) {
			criteria = new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		}
		if (resourceId != null && resourceId >= 0) {
			Criteria resourceCriteria = new Criteria(Column.getColumn("AMP_CONNECTION_GROUP_MEMBERS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			criteria = criteria == null ? resourceCriteria : criteria.or(resourceCriteria);
		}
		if (criteria == null) {
			return new ArrayList<Long>();
		}
		DataObject membersDO = PersistenceHandler.persistence.get("AMP_CONNECTION_GROUP_MEMBERS", criteria);
		return columnValues(membersDO, "AMP_CONNECTION_GROUP_MEMBERS", "GROUP_ID");
	}

	static List<Long> getMappedGroupIds(String mappingTable, String entityColumn, Object entityId) {
		try {
			if (entityId == null) {
				return new ArrayList<Long>();
			}
			DataObject mappingDO = PersistenceHandler.persistence.get(mappingTable,
					new Criteria(Column.getColumn(mappingTable, entityColumn), toLong(entityId), QueryConstants.EQUAL));
			return columnValues(mappingDO, mappingTable, "GROUP_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return new ArrayList<Long>();
	}

	private static void updateGroupIdsInDO(String mappingTable, String entityColumn, Object entityId,
			ArrayList<String> commandGroupIds, DataObject dataObject) {
		try {
			if (entityId == null) {
				logger.log(Level.SEVERE, "No id in the row, command groups not mapped");
				return;
			}
			Long id = toLong(entityId);
			deleteRows(mappingTable, new Criteria(Column.getColumn(mappingTable, entityColumn), id, QueryConstants.EQUAL));
			if (commandGroupIds == null) {
				return;
			}
			for (Long groupId : toLongSet(commandGroupIds.toArray(new String[0]))) {
				Row mappingRow = new Row(mappingTable);
				mappingRow.set(entityColumn, id);
				mappingRow.set("GROUP_ID", groupId);
				dataObject.addRow(mappingRow);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * The groups with their member rows and commands, sorted by group name.
	 */
	static DataObject getGroupsWithCommands(List<Long> groupIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(GROUPS_TABLE));
		query.addSelectColumn(Column.getColumn(GROUPS_TABLE, "*"));
		query.addSelectColumn(Column.getColumn(GROUP_MEMBERS_TABLE, "*"));
		query.addSelectColumn(Column.getColumn(COMMANDS_TABLE, "*"));
		query.addJoin(new Join(GROUPS_TABLE, GROUP_MEMBERS_TABLE, new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join(GROUP_MEMBERS_TABLE, COMMANDS_TABLE, new String[] { "COMMAND_ID" }, new String[] { "COMMAND_ID" }, Join.LEFT_JOIN));
		if (groupIds != null) {
			query.setCriteria(new Criteria(Column.getColumn(GROUPS_TABLE, "GROUP_ID"), groupIds.toArray(new Long[0]), QueryConstants.IN));
		}
		query.addSortColumn(new SortColumn(Column.getColumn(GROUPS_TABLE, "GROUP_NAME"), true));
		return PersistenceHandler.persistence.get(query);
	}

	/**
	 * The command names a group holds, from a DataObject built by getGroupsWithCommands.
	 */
	static List<String> getCommandNames(DataObject groupsDO, Long groupId) throws Exception {
		Map<Long, String> commands = getCommands(groupsDO, groupId);
		return new ArrayList<String>(commands.values());
	}

	static Map<Long, String> getCommands(DataObject groupsDO, Long groupId) throws Exception {
		Map<Long, String> commands = new LinkedHashMap<Long, String>();
		if (!groupsDO.containsTable(GROUP_MEMBERS_TABLE) || !groupsDO.containsTable(COMMANDS_TABLE)) {
			return commands;
		}
		Iterator<Row> members = groupsDO.getRows(GROUP_MEMBERS_TABLE,
				new Criteria(Column.getColumn(GROUP_MEMBERS_TABLE, "GROUP_ID"), groupId, QueryConstants.EQUAL));
		while (members.hasNext()) {
			Long commandId = toLong(members.next().get("COMMAND_ID"));
			Row commandRow = groupsDO.getRow(COMMANDS_TABLE,
					new Criteria(Column.getColumn(COMMANDS_TABLE, "COMMAND_ID"), commandId, QueryConstants.EQUAL));
			if (commandRow != null) {
				commands.put(commandId, (String) commandRow.get("COMMAND_NAME"));
			}
		}
		return commands;
	}

	static void deleteRows(String table, Criteria criteria) throws Exception {
		DeleteQuery deleteQuery = new DeleteQueryImpl(table);
		deleteQuery.setCriteria(criteria);
		PersistenceHandler.persistence.delete(deleteQuery);
	}

	static List<Long> columnValues(DataObject dataObject, String table, String column) throws Exception {
		Set<Long> values = new LinkedHashSet<Long>();
		if (dataObject != null && dataObject.containsTable(table)) {
			Iterator<Row> rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Object value = rows.next().get(column);
				if (value != null) {
					values.add(toLong(value));
				}
			}
		}
		return new ArrayList<Long>(values);
	}

	static Set<Long> toLongSet(String[] ids) {
		Set<Long> values = new LinkedHashSet<Long>();
		if (ids != null) {
			for (String id : ids) {
				if (id != null && !id.trim().isEmpty()) {
					values.add(Long.parseLong(id.trim()));
				}
			}
		}
		return values;
	}

	static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	static boolean isTrue(Object value) {
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * Collapses runs of white space, so "rm  -rf" and "rm -rf" are the same command.
	 */
	static String normalize(String command) {
		return command == null ? "" : command.trim().replaceAll("\\s+", " ");
	}

	/**
	 * A typed command matches a stored one when it is the same command or starts with it
	 * followed by arguments: "rm" matches "rm -rf /tmp" but not "rmdir".
	 */
	private static boolean matchesAny(String typed, JSONArray commands) {
		for (int i = 0; i < commands.length(); i++) {
			String stored = normalize(commands.getString(i));
			if (!stored.isEmpty() && (typed.equals(stored) || typed.startsWith(stored + " "))) {
				return true;
			}
		}
		return false;
	}

	private static ArrayList<String> toStringList(List<Long> ids) {
		ArrayList<String> values = new ArrayList<String>();
		for (Long id : ids) {
			values.add(id.toString());
		}
		return values;
	}
}

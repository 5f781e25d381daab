/*
 * Provides the database-backed helpers of the remote-connection module, each built on
 * PersistenceHandler queries over the tables named by the constants below. The connection-type
 * catalogue is read fresh by getConnectionTypes on each call, and name lookups, per-user type
 * grants and the page maps all resolve against it. Private connections, remote applications and
 * their account mappings, the last-used other account and the gateway settings each live in their
 * own table. Reads turn missing rows into empty results or null rather than errors. The audit
 * helpers write a credential-retrieval entry through AMPAuditUtils and return its AUDITID. The
 * class holds no mutable state beyond its logger, so its methods need no set order of calls.
 */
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
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.pimclient.PimClientGenerics;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers of the module: the connection-type catalogue and what each user may use, the
 * licence's connection limit, private connections, remote applications, audit ids, gateway
 * settings and the small page models.
 */
public class AMPUtils {

	/**
	 * Used by the methods that log a failure and return a fallback result instead of throwing,
	 * such as isConnectionGroupAccesible, isRemoteAppRefNameExists and isFileTransferAllowed.
	 */
	private static Logger logger = Logger.getLogger(AMPUtils.class.getName());

	/**
	 * Each table name serves both as the table to query and as the qualifier for its columns in
	 * Criteria and Row, so within this class the name is written only here.
	 */
	private static final String CONNECTION_TYPES = "AMP_CONNECTION_TYPE_DETAILS";
	private static final String USER_CONNECTION_TYPES = "AMP_USER_CONNECTION_TYPE";
	private static final String PRIVATE_CONNECTIONS = "AMP_PRIVATE_CONNECTION_MAPPING";
	private static final String REMOTE_APPS = "AMP_REMOTE_APPLICATIONS";
	private static final String REMOTE_APP_MAPPING = "AMP_REMOTE_APPLICATIONS_MAPPING";
	private static final String GATEWAY_SETTINGS = "AMP_GATEWAY_SETTINGS";

	/**
	 * The catalogue of connection types, id to lower-case name, in id order.
	 */
	private static Map<Long, String> getConnectionTypes() throws Exception {
		// TreeMap orders the entries by ascending id, so every caller that iterates the catalogue,
		// including the fragment search, visits types lowest id first.
		Map<Long, String> types = new TreeMap<Long, String>();
		// A null Criteria reads every row of the catalogue table.
		DataObject typesDO = PersistenceHandler.getObjects(CONNECTION_TYPES, (Criteria) null);
		// When no rows come back the table is absent, and the method returns an empty map rather
		// than null.
		if (typesDO != null && typesDO.containsTable(CONNECTION_TYPES)) {
			Iterator<Row> rows = typesDO.getRows(CONNECTION_TYPES);
			while (rows.hasNext()) {
				Row row = rows.next();
				types.put((Long) row.get("CONNECTION_TYPE_ID"), (String) row.get("CONNECTION_TYPE_NAME"));
			}
		}
		return types;
	}

	/**
	 * An exact name gives its id. A search fragment gives the first type whose name contains it,
	 * and text matching no type gives 0, which no type has, so the result is never null.
	 */
	public static Long getConnectionTypeId(String connectionType) throws Exception {
		// Null becomes the empty string, and the input is trimmed and lower-cased to compare
		// against the stored names, so " SSH " is searched as "ssh".
		String search = connectionType == null ? "" : connectionType.trim().toLowerCase();
		Map<Long, String> types = getConnectionTypes();
		// The exact pass runs over all types before any fragment test, so an exact name wins even
		// over a lower id whose name merely contains the search.
		for (Map.Entry<Long, String> type : types.entrySet()) {
			if (type.getValue().equals(search)) {
				return type.getKey();
			}
		}
		// The empty search skips the fragment pass, because every name contains the empty string
		// and would otherwise match the lowest id.
		if (!search.isEmpty()) {
			for (Map.Entry<Long, String> type : types.entrySet()) {
				// Example: if the catalogue holds rdp and no type is named exactly "dp", a search
				// for "dp" returns rdp's id, unless a lower id's name also contains "dp".
				if (type.getValue().contains(search)) {
					return type.getKey();
				}
			}
		}
		return 0L;
	}

	/**
	 * Null when the id is not in the catalogue.
	 */
	public static String getConnectionTypeName(Long connectionTypeId) throws Exception {
		// Null is answered without querying, since a Criteria on a null value is not built.
		if (connectionTypeId == null) {
			return null;
		}
		DataObject typeDO = PersistenceHandler.getObjects(CONNECTION_TYPES, new Criteria(Column.getColumn(CONNECTION_TYPES, "CONNECTION_TYPE_ID"), connectionTypeId, QueryConstants.EQUAL));
		// Only the first matching row's name is read.
		return typeDO != null && typeDO.containsTable(CONNECTION_TYPES) ? (String) typeDO.getFirstValue(CONNECTION_TYPES, "CONNECTION_TYPE_NAME") : null;
	}

	public static String getConnectionType(Long resourceId) throws Exception {
		// The protocol comes from ConnectionUtils for the given resource, not from the catalogue.
		return ConnectionUtils.getProtocol(resourceId, true);
	}

	public static LinkedHashMap<String, Integer> getConnectionTypeMap() throws Exception {
		// LinkedHashMap keeps the catalogue's ascending id order for the page.
		LinkedHashMap<String, Integer> typeMap = new LinkedHashMap<String, Integer>();
		for (Map.Entry<Long, String> type : getConnectionTypes().entrySet()) {
			// Ids are narrowed with intValue, so they come back unchanged only while they fit in
			// an int.
			typeMap.put(type.getValue(), type.getKey().intValue());
		}
		return typeMap;
	}

	public static ArrayList<String> getDefaultConnectionTypeNameList() throws Exception {
		// Names come out in ascending id order, the catalogue's TreeMap order.
		return new ArrayList<String>(getConnectionTypes().values());
	}

	/**
	 * The id stored for a new connection of this type, matched on the whole name in any case, or
	 * of the type a CSV import names (linux, windows, the database servers). Null when the
	 * catalogue has no such type.
	 */
	public static Long getConnectionSyncTypeId(String connectionType) throws Exception {
		// Reads the catalogue once for this lookup; the private overload takes a map so
		// toConnectionTypeIds can reuse one read for many values.
		return getConnectionSyncTypeId(getConnectionTypes(), connectionType);
	}

	private static Long getConnectionSyncTypeId(Map<Long, String> types, String connectionType) {
		// Null is answered before trim, which would throw on it.
		if (connectionType == null) {
			return null;
		}
		// The whole name is matched ignoring case, so "SSH" and "ssh" give the same id.
		for (Map.Entry<Long, String> type : types.entrySet()) {
			if (type.getValue().equalsIgnoreCase(connectionType.trim())) {
				return type.getKey();
			}
		}
		// Aliases are consulted only after no catalogue name matched. Example: "Linux" finds no
		// type named linux, so the call recurses with "ssh". The recursion ends after one step
		// because ssh, rdp and sql are not cases here, so a missing target falls to default and
		// gives null.
		switch (connectionType.trim().toLowerCase()) {
			case "linux":
				return getConnectionSyncTypeId(types, "ssh");
			case "windows":
				return getConnectionSyncTypeId(types, "rdp");
			case "mssqlserver":
			case "mysqlserver":
			case "sybasease":
			case "oracledbserver":
			case "postgresql":
				return getConnectionSyncTypeId(types, "sql");
			default:
				return null;
		}
	}

	/**
	 * Windows hosts are reached over rdp, Linux hosts over ssh and database servers over sql. Any
	 * other type has no connection, so null.
	 */
	public static Long getTypeIdFromSyncType(String syncType) throws Exception {
		if (syncType == null) {
			return null;
		}
		// The spellings here contain spaces, unlike the CSV aliases, so "MS SQL Server" trimmed
		// and lower-cased hits "ms sql server" while "mssqlserver" gives null.
		switch (syncType.trim().toLowerCase()) {
			case "windows":
			case "windowsdomain":
				// Goes through the public overload, so the catalogue is read again for each call.
				return getConnectionSyncTypeId("rdp");
			case "linux":
				return getConnectionSyncTypeId("ssh");
			case "ms sql server":
			case "mysql server":
			case "sybase ase":
			case "oracle db server":
			case "postgresql":
				return getConnectionSyncTypeId("sql");
			default:
				return null;
		}
	}

	/**
	 * A user with no stored types may use every type. isName gives the names, otherwise the ids
	 * as text.
	 */
	public static ArrayList<String> getUserBasedConnectionTypesNames(Long userId, boolean isName) throws Exception {
		// Null, not an empty set, marks a user with no stored rows; an empty set would allow
		// nothing, while null lets every type through below.
		Set<Long> allowed = null;
		DataObject userTypesDO = PersistenceHandler.getObjects(USER_CONNECTION_TYPES, new Criteria(Column.getColumn(USER_CONNECTION_TYPES, "USER_ID"), userId, QueryConstants.EQUAL));
		if (userTypesDO != null && userTypesDO.containsTable(USER_CONNECTION_TYPES)) {
			allowed = new HashSet<Long>();
			Iterator<Row> rows = userTypesDO.getRows(USER_CONNECTION_TYPES);
			while (rows.hasNext()) {
				allowed.add((Long) rows.next().get("CONNECTION_TYPE_ID"));
			}
		}
		ArrayList<String> result = new ArrayList<String>();
		for (Map.Entry<Long, String> type : getConnectionTypes().entrySet()) {
			// Example: catalogue {1 ssh, 2 rdp} and user rows {2} give ["rdp"], or ["2"] when
			// isName is false; with no rows both types come back.
			if (allowed == null || allowed.contains(type.getKey())) {
				result.add(isName ? type.getValue() : type.getKey().toString());
			}
		}
		return result;
	}

	/**
	 * Each value is a type name, or failing that a type id; values matching neither are left
	 * out.
	 */
	private static Set<Long> toConnectionTypeIds(String[] connectionTypes) throws Exception {
		// LinkedHashSet keeps first-seen order and drops repeats, so "ssh" given twice stores one
		// row.
		Set<Long> typeIds = new LinkedHashSet<Long>();
		// Null input gives an empty set, which setConnectionTypesForUser turns into clearing the
		// user's rows.
		if (connectionTypes == null) {
			return typeIds;
		}
		Map<Long, String> types = getConnectionTypes();
		for (String connectionType : connectionTypes) {
			Long typeId = getConnectionSyncTypeId(types, connectionType);
			// The numeric fallback runs only when no name or alias matched, and only for
			// digit-only text, so "rdp2" is never parsed; a digit string beyond long range makes
			// Long.valueOf throw NumberFormatException.
			if (typeId == null && connectionType != null && connectionType.trim().matches("\\d+")) {
				typeId = Long.valueOf(connectionType.trim());
			}
			// Ids not in the catalogue are dropped, so "99" is ignored when no type 99 exists.
			if (typeId != null && types.containsKey(typeId)) {
				typeIds.add(typeId);
			}
		}
		return typeIds;
	}

	/**
	 * Replaces the user's types with the given ones.
	 */
	private static void setConnectionTypesForUser(Long userId, Set<Long> typeIds) throws Exception {
		// Deleting first makes the stored result exactly the given set instead of a union with the
		// old rows.
		PersistenceHandler.delete(new Criteria(Column.getColumn(USER_CONNECTION_TYPES, "USER_ID"), userId, QueryConstants.EQUAL));
		// An empty set leaves the user with no rows, which getUserBasedConnectionTypesNames reads
		// as every type being allowed.
		if (typeIds.isEmpty()) {
			return;
		}
		DataObject userTypesDO = PersistenceHandler.getNewDO();
		for (Long typeId : typeIds) {
			Row row = new Row(USER_CONNECTION_TYPES);
			row.set("USER_ID", userId);
			row.set("CONNECTION_TYPE_ID", typeId);
			userTypesDO.addRow(row);
		}
		// All new rows are written in one update.
		PersistenceHandler.update(userTypesDO);
	}

	public static boolean addConnectionTypeForUser(String[] connectionTypes, long userId) throws Exception {
		// Always returns true; failures reach the caller only as exceptions.
		setConnectionTypesForUser(userId, toConnectionTypeIds(connectionTypes));
		return true;
	}

	/**
	 * Gives every user in USER_ID the types in CONNECTION_TYPE, one audit entry per user.
	 */
	public static JSONObject editConnectionTypeForUser(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		// The acting user's name and address go into each audit entry; they are read outside the
		// try, so failures here propagate instead of becoming a failure JSON.
		String userName = request.getUserPrincipal().getName();
		String userIPAddress = ClientUtil.getRemoteHost(request);
		Long[] userIds = PMPUtils.getValidLongArrayFromStringArray(AuthorizationUtil.getParameterValues(request, "USER_ID"));
		try {
			Set<Long> typeIds = toConnectionTypeIds(AuthorizationUtil.getParameterValues(request, "CONNECTION_TYPE"));
			List<String> typeNames = new ArrayList<String>();
			// Names are resolved once for all users, and each id already passed the catalogue
			// check, so each lookup finds a name.
			for (Long typeId : typeIds) {
				typeNames.add(getConnectionTypeName(typeId));
			}
			for (Long userId : userIds) {
				// Every listed user gets the same set, replacing whatever types they had.
				setConnectionTypesForUser(userId, typeIds);
				AMPAuditUtils.connectionAudit(PersistenceHandler.getUserName(userId), "N/A", userName, userIPAddress, AMPAuditConstants.CONNECTION_TYPE_ASSOCIATED, String.join(",", typeNames));
			}
			// An empty user list counts as failure even though nothing threw.
			json.put("IS_SUCCESS", userIds.length > 0);
			json.put("MESSAGE", userIds.length > 0 ? AMPAuditConstants.CONNECTION_TYPE_ASSOCIATED : I18NUtil.getMsg("amp.connection.connection_edit_failure"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			json.put("IS_SUCCESS", false);
			json.put("MESSAGE", I18NUtil.getMsg("amp.connection.connection_edit_failure"));
		}
		return json;
	}

	/**
	 * True while the connections stored are fewer than the licence allows. A licence naming no
	 * limit lets nothing through.
	 */
	public static boolean isVaildConnCount() throws Exception {
		// The limit is read from the properties AMPIntegUtil supplies; a missing file or key both
		// give null.
		Properties ampProperties = AMPIntegUtil.getWieldProperties();
		String allowed = ampProperties == null ? null : ampProperties.getProperty("NumberOfConnections");
		if (allowed == null) {
			return false;
		}
		// Example: with a limit of "10", 9 stored rows give true and 10 give false. A limit that
		// is not a number makes parseLong throw NumberFormatException to the caller.
		return PersistenceHandler.getRowCount("AMP_CONNECTION_DETAILS", "RESOURCE_ID") < Long.parseLong(allowed.trim());
	}

	public static Boolean isPrivateConnection(Long resourceId) throws Exception {
		// Any row for the resource makes it private, whichever user the row names.
		DataObject privateDO = PersistenceHandler.getObjects(PRIVATE_CONNECTIONS, new Criteria(Column.getColumn(PRIVATE_CONNECTIONS, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
		return privateDO != null && privateDO.containsTable(PRIVATE_CONNECTIONS);
	}

	/**
	 * A private connection is private for every user, its owner included; the callers settle
	 * ownership themselves.
	 */
	public static Boolean isPrivateConnectionForUser(Long resourceId, Long userId) throws Exception {
		return isPrivateConnection(resourceId);
	}

	/**
	 * Makes the connection private to the user.
	 */
	public static void updatePrivateConnectionDetails(Long resourceId, Long userId) throws Exception {
		// The same criteria serve for the existence check and for the update.
		Criteria resourceCriteria = new Criteria(Column.getColumn(PRIVATE_CONNECTIONS, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		DataObject privateDO = PersistenceHandler.getObjects(PRIVATE_CONNECTIONS, resourceCriteria);
		// An existing row gets its user replaced rather than a second row added, so this method
		// keeps at most one private row per resource.
		if (privateDO != null && privateDO.containsTable(PRIVATE_CONNECTIONS)) {
			UpdateQuery update = new UpdateQueryImpl(PRIVATE_CONNECTIONS);
			update.setUpdateColumn("USER_ID", userId);
			update.setCriteria(resourceCriteria);
			PersistenceHandler.persistence.update(update);
		} else {
			DataObject newDO = PersistenceHandler.getNewDO();
			Row row = new Row(PRIVATE_CONNECTIONS);
			row.set("RESOURCE_ID", resourceId);
			row.set("USER_ID", userId);
			newDO.addRow(row);
			PersistenceHandler.update(newDO);
		}
	}

	/**
	 * The connection is no longer private, whoever held it.
	 */
	public static void deletePrivateConnectionDetails(Long resourceId, Long userId) throws Exception {
		PersistenceHandler.delete(new Criteria(Column.getColumn(PRIVATE_CONNECTIONS, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
	}

	/**
	 * The private connections of the signed-in user.
	 */
	public static List<Long> getManageResourceIds() throws Exception {
		// The user is taken from the signed-in credential, not from a parameter.
		return getPrivateResourceIds(new Criteria(Column.getColumn(PRIVATE_CONNECTIONS, "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL));
	}

	private static List<Long> getPrivateResourceIds(Criteria criteria) throws Exception {
		List<Long> resourceIds = new ArrayList<Long>();
		// A null criteria reads every private row; deleteSharepermissions and
		// replicateOwnerPrivateConn use it that way.
		DataObject privateDO = PersistenceHandler.getObjects(PRIVATE_CONNECTIONS, criteria);
		if (privateDO != null && privateDO.containsTable(PRIVATE_CONNECTIONS)) {
			Iterator<Row> rows = privateDO.getRows(PRIVATE_CONNECTIONS);
			while (rows.hasNext()) {
				resourceIds.add((Long) rows.next().get("RESOURCE_ID"));
			}
		}
		return resourceIds;
	}

	/**
	 * True when the signed-in user owns the connection.
	 */
	public static Boolean isOwnedConnection(Long resourceId) throws Exception {
		Long ownerId = PMPUtils.getResourceOwnerId(resourceId);
		return ownerId != null && ownerId.equals(AuthUtil.getUserCredential().getUserId());
	}

	/**
	 * Private connections are shared with nobody, so their shares are removed.
	 */
	public static void deleteSharepermissions() throws Exception {
		List<Long> privateIds = getPrivateResourceIds(null);
		// The delete is skipped when nothing is private, so no IN criteria is built over an empty
		// array.
		if (!privateIds.isEmpty()) {
			DeleteQuery delete = new DeleteQueryImpl("Ptrx_ResourceUser");
			// Removes the Ptrx_ResourceUser rows of all private resources in one query.
			delete.setCriteria(new Criteria(Column.getColumn("Ptrx_ResourceUser", "RESOURCEID"), privateIds.toArray(new Long[0]), QueryConstants.IN));
			PersistenceHandler.persistence.delete(delete);
		}
	}

	/**
	 * Every connection not yet private becomes private to its owner.
	 */
	public static void replicateOwnerPrivateConn() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AMP_CONNECTION_DETAILS"));
		query.addSelectColumn(Column.getColumn("AMP_CONNECTION_DETAILS", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("Ptrx_Owner", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Ptrx_Owner", "USERID"));
		// The inner join returns only connections that have a Ptrx_Owner row, so a connection
		// without an owner is never made private here.
		query.addJoin(new Join("AMP_CONNECTION_DETAILS", "Ptrx_Owner", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		DataObject ownerDO = PersistenceHandler.persistence.get(query);
		if (ownerDO == null || !ownerDO.containsTable("Ptrx_Owner")) {
			return;
		}
		// Seeded with the ids that are already private, so their current owners are left as they
		// are.
		Set<Long> privateIds = new HashSet<Long>(getPrivateResourceIds(null));
		DataObject newDO = PersistenceHandler.getNewDO();
		Iterator<Row> rows = ownerDO.getRows("Ptrx_Owner");
		while (rows.hasNext()) {
			Row ownerRow = rows.next();
			Long resourceId = (Long) ownerRow.get("RESOURCEID");
			// Set.add returns false for a resource already private or already seen in this loop,
			// so each resource gets at most one new row.
			if (privateIds.add(resourceId)) {
				Row row = new Row(PRIVATE_CONNECTIONS);
				row.set("RESOURCE_ID", resourceId);
				row.set("USER_ID", ownerRow.get("USERID"));
				newDO.addRow(row);
			}
		}
		// Nothing is written when every owned connection was already private.
		if (!newDO.isEmpty()) {
			PersistenceHandler.update(newDO);
		}
	}

	/**
	 * Splits the groups into ACCESSIBLE and NOT_ACCESSIBLE for the user; a group whose check
	 * fails counts as not accessible.
	 */
	public static HashMap<String, Long[]> isConnectionGroupAccesible(Long loginId, Long[] groupIds) {
		List<Long> accessible = new ArrayList<Long>();
		List<Long> notAccessible = new ArrayList<Long>();
		// A null array gives both lists empty.
		if (groupIds != null) {
			for (Long groupId : groupIds) {
				try {
					if (ConnectionGroupUtils.isGroupAccessibleForUser(groupId, loginId)) {
						accessible.add(groupId);
					} else {
						notAccessible.add(groupId);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					notAccessible.add(groupId);
				}
			}
		}
		HashMap<String, Long[]> result = new HashMap<String, Long[]>();
		result.put("ACCESSIBLE", accessible.toArray(new Long[0]));
		result.put("NOT_ACCESSIBLE", notAccessible.toArray(new Long[0]));
		return result;
	}

	/**
	 * The reference name must be new; IS_SUCCESS and appId of the new row come back.
	 */
	public static JSONObject addRemoteApp(String refName, String appName, String params) throws Exception {
		JSONObject json = new JSONObject();
		// Invalid names or a reference name already in use fail before anything is written.
		if (!MSPUtil.isValid(refName) || !MSPUtil.isValid(appName) || isRemoteAppRefNameExists(refName)) {
			json.put("IS_SUCCESS", false);
			json.put("MESSAGE", I18N.getMsg("amp.remoteApp.added.fail"));
			return json;
		}
		DataObject appDO = PersistenceHandler.getNewDO();
		Row row = new Row(REMOTE_APPS);
		// refName is stored as APPLICATION_NAME and appName as REMOTE_NAME; getRemoteAppDetails
		// and getAllAppsForAssociate read them back under the same keys.
		row.set("APPLICATION_NAME", refName);
		row.set("REMOTE_NAME", appName);
		row.set("PARAMETERS", params);
		appDO.addRow(row);
		// The DataObject returned by the update carries the new row, from which APPLICATION_ID is
		// read for appId.
		appDO = PersistenceHandler.update(appDO);
		json.put("IS_SUCCESS", true);
		json.put("appId", appDO.getFirstValue(REMOTE_APPS, "APPLICATION_ID"));
		json.put("MESSAGE", I18N.getMsg("amp.remoteApp.added"));
		return json;
	}

	public static JSONObject updateRemoteApp(String refName, String appName, String params, Long appId) throws Exception {
		JSONObject json = new JSONObject();
		boolean isSuccess = false;
		if (MSPUtil.isValid(refName) && MSPUtil.isValid(appName)) {
			// Only another application with the same reference name blocks the update; its own id
			// is excluded, so saving with an unchanged name passes.
			Criteria otherNameCriteria = new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_NAME"), refName, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_ID"), appId, QueryConstants.NOT_EQUAL));
			DataObject sameNameDO = PersistenceHandler.getObjects(REMOTE_APPS, otherNameCriteria);
			if (sameNameDO == null || !sameNameDO.containsTable(REMOTE_APPS)) {
				UpdateQuery update = new UpdateQueryImpl(REMOTE_APPS);
				update.setUpdateColumn("APPLICATION_NAME", refName);
				update.setUpdateColumn("REMOTE_NAME", appName);
				update.setUpdateColumn("PARAMETERS", params);
				update.setCriteria(new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_ID"), appId, QueryConstants.EQUAL));
				// Success needs at least one updated row, so an appId with no row reports failure.
				isSuccess = PersistenceHandler.persistence.update(update) > 0;
			}
		}
		json.put("IS_SUCCESS", isSuccess);
		json.put("MESSAGE", I18N.getMsg(isSuccess ? "amp.remoteApp.updated" : "amp.remoteApp.updated.fail"));
		return json;
	}

	public static JSONObject removeRemoteApp(String[] appIds) throws Exception {
		JSONObject json = new JSONObject();
		Long[] ids = PMPUtils.getValidLongArrayFromStringArray(appIds);
		// With no ids left after conversion the delete is skipped and failure is reported.
		if (ids.length > 0) {
			DeleteQuery delete = new DeleteQueryImpl(REMOTE_APPS);
			delete.setCriteria(new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_ID"), ids, QueryConstants.IN));
			PersistenceHandler.persistence.delete(delete);
		}
		json.put("IS_SUCCESS", ids.length > 0);
		json.put("MESSAGE", I18N.getMsg(ids.length > 0 ? "amp.remoteApp.deleted" : "amp.remoteApp.deleted.fail"));
		return json;
	}

	public static boolean isRemoteAppRefNameExists(String refName) {
		try {
			DataObject appDO = PersistenceHandler.getObjects(REMOTE_APPS, new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_NAME"), refName, QueryConstants.EQUAL));
			return appDO != null && appDO.containsTable(REMOTE_APPS);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * refName, appName and params of the application; empty when there is no such application.
	 */
	public static Map<String, String> getRemoteAppDetails(Long appId) throws Exception {
		Map<String, String> details = new HashMap<String, String>();
		DataObject appDO = PersistenceHandler.getObjects(REMOTE_APPS, new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_ID"), appId, QueryConstants.EQUAL));
		if (appDO != null && appDO.containsTable(REMOTE_APPS)) {
			// Only the first matching row is read.
			Row row = appDO.getFirstRow(REMOTE_APPS);
			details.put("refName", (String) row.get("APPLICATION_NAME"));
			details.put("appName", (String) row.get("REMOTE_NAME"));
			details.put("params", (String) row.get("PARAMETERS"));
		}
		return details;
	}

	/**
	 * The reference names, in the order of the ids; unknown ids are left out.
	 */
	public static String[] getRemoteAppNames(String[] appIds) throws Exception {
		// All names are fetched in one query before the input is walked.
		Map<Long, String> names = getRemoteAppNameMap(PMPUtils.getValidLongArrayFromStringArray(appIds));
		List<String> result = new ArrayList<String>();
		// Walks the ids again in input order, so the output follows the request and a repeated id
		// repeats its name.
		for (Long appId : PMPUtils.getValidLongArrayFromStringArray(appIds)) {
			if (names.containsKey(appId)) {
				result.add(names.get(appId));
			}
		}
		return result.toArray(new String[0]);
	}

	private static Map<Long, String> getRemoteAppNameMap(Long[] appIds) throws DataAccessException {
		Map<Long, String> names = new LinkedHashMap<Long, String>();
		// A null array means every application; the criteria is left null for that case.
		Criteria criteria = appIds == null ? null : new Criteria(Column.getColumn(REMOTE_APPS, "APPLICATION_ID"), appIds, QueryConstants.IN);
		// An empty array returns before querying, since an IN criteria with no values would be
		// built otherwise.
		if (appIds != null && appIds.length == 0) {
			return names;
		}
		DataObject appDO = PersistenceHandler.getObjects(REMOTE_APPS, criteria);
		if (appDO != null && appDO.containsTable(REMOTE_APPS)) {
			Iterator<Row> rows = appDO.getRows(REMOTE_APPS);
			while (rows.hasNext()) {
				Row row = rows.next();
				names.put((Long) row.get("APPLICATION_ID"), (String) row.get("APPLICATION_NAME"));
			}
		}
		return names;
	}

	/**
	 * Reads mapping rows whose given column equals the value and collects the other id column; the
	 * LinkedHashSet drops repeats and keeps row order.
	 */
	private static Set<Long> getMappedIds(String column, Object value, String idColumn) throws DataAccessException {
		Set<Long> ids = new LinkedHashSet<Long>();
		DataObject mappingDO = PersistenceHandler.getObjects(REMOTE_APP_MAPPING, new Criteria(Column.getColumn(REMOTE_APP_MAPPING, column), value, QueryConstants.EQUAL));
		if (mappingDO != null && mappingDO.containsTable(REMOTE_APP_MAPPING)) {
			Iterator<Row> rows = mappingDO.getRows(REMOTE_APP_MAPPING);
			while (rows.hasNext()) {
				ids.add((Long) rows.next().get(idColumn));
			}
		}
		return ids;
	}

	/**
	 * Every application, split into those mapped to the account (selectedApps) and the rest
	 * (availableApps), with hasSelectedApps and hasAvailableApps.
	 */
	public static JSONObject getAllAppsForAssociate(Long accId) throws DataAccessException {
		JSONObject appDetails = new JSONObject();
		Set<Long> mapped = getMappedIds("ACCOUNT_ID", accId, "APPLICATION_ID");
		JSONArray selectedApps = new JSONArray();
		JSONArray availableApps = new JSONArray();
		DataObject appDO = PersistenceHandler.getObjects(REMOTE_APPS, (Criteria) null);
		if (appDO != null && appDO.containsTable(REMOTE_APPS)) {
			Iterator<Row> rows = appDO.getRows(REMOTE_APPS);
			while (rows.hasNext()) {
				Row row = rows.next();
				JSONObject app = new JSONObject();
				// appId is sent as text, while the mapped check below compares the Long.
				app.put("appId", row.get("APPLICATION_ID").toString());
				app.put("refName", row.get("APPLICATION_NAME"));
				app.put("appName", row.get("REMOTE_NAME"));
				// Each application lands in exactly one of the two lists.
				if (mapped.contains((Long) row.get("APPLICATION_ID"))) {
					selectedApps.put(app);
				} else {
					availableApps.put(app);
				}
			}
		}
		appDetails.put("selectedApps", selectedApps);
		appDetails.put("availableApps", availableApps);
		appDetails.put("hasSelectedApps", selectedApps.length() > 0);
		appDetails.put("hasAvailableApps", availableApps.length() > 0);
		return appDetails;
	}

	/**
	 * Only stages the row in the caller's DataObject; the caller writes it.
	 */
	private static void addMapping(DataObject mappingDO, Long appId, Long accountId) throws Exception {
		Row row = new Row(REMOTE_APP_MAPPING);
		row.set("APPLICATION_ID", appId);
		row.set("ACCOUNT_ID", accountId);
		mappingDO.addRow(row);
	}

	/**
	 * Deletes at once, unlike addMapping, so removals land before the staged additions are
	 * written.
	 */
	private static void removeMapping(Long appId, Long accountId) throws Exception {
		DeleteQuery delete = new DeleteQueryImpl(REMOTE_APP_MAPPING);
		delete.setCriteria(new Criteria(Column.getColumn(REMOTE_APP_MAPPING, "APPLICATION_ID"), appId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(REMOTE_APP_MAPPING, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)));
		PersistenceHandler.persistence.delete(delete);
	}

	/**
	 * Makes the selection the mapping. With appToConnections false the accounts get the
	 * applications: name and accName are the first account's resource and account, and
	 * associatedNames and disAssociateds list application names. With true the first application
	 * gets the accounts: the connections this user sees that are left out are dissociated, name is
	 * the application and the two lists map connection name to account name.
	 */
	public static JSONObject associateRemoteApp(String[] accIds, String[] appIds, boolean appToConnections) throws Exception {
		JSONObject json = new JSONObject();
		Long[] accountIds = PMPUtils.getValidLongArrayFromStringArray(accIds);
		Long[] applicationIds = PMPUtils.getValidLongArrayFromStringArray(appIds);
		DataObject mappingDO = PersistenceHandler.getNewDO();
		if (appToConnections) {
			if (applicationIds.length == 0) {
				json.put("IS_SUCCESS", false);
				return json;
			}
			// Only the first application id is used; any others are ignored.
			Long appId = applicationIds[0];
			Set<Long> selected = new LinkedHashSet<Long>(Arrays.asList(accountIds));
			Set<Long> mapped = new HashSet<Long>();
			// Current mappings come from ConnectionUtils.getConnectionsForApp's
			// selectedConnections, so only connections it returns can be dissociated, and other
			// mappings of the application stay.
			JSONArray visibleMapped = ConnectionUtils.getConnectionsForApp(appId).optJSONArray("selectedConnections");
			for (int i = 0; visibleMapped != null && i < visibleMapped.length(); i++) {
				mapped.add(Long.valueOf(visibleMapped.getJSONObject(i).getString("accId")));
			}
			JSONObject associated = new JSONObject();
			JSONObject disAssociated = new JSONObject();
			// Example: selected accounts {5, 7} and mapped {7, 9}: 5 is added, 7 is left alone and
			// 9 is removed.
			for (Long accountId : selected) {
				if (!mapped.contains(accountId)) {
					addMapping(mappingDO, appId, accountId);
					// Entries are keyed by connection name with the account name as value.
					associated.put(getResourceNameFromAccountId(accountId), PMPUtils.getAccountName(accountId));
				}
			}
			for (Long accountId : mapped) {
				if (!selected.contains(accountId)) {
					removeMapping(appId, accountId);
					disAssociated.put(getResourceNameFromAccountId(accountId), PMPUtils.getAccountName(accountId));
				}
			}
			// The staged additions are written once, after the removals have already run.
			if (!mappingDO.isEmpty()) {
				PersistenceHandler.update(mappingDO);
			}
			json.put("name", getRemoteAppNameMap(new Long[] { appId }).get(appId));
			json.put("associatedNames", associated);
			json.put("disAssociateds", disAssociated);
		} else {
			if (accountIds.length == 0) {
				json.put("IS_SUCCESS", false);
				return json;
			}
			// The same selection is applied to every given account.
			Set<Long> selected = new LinkedHashSet<Long>(Arrays.asList(applicationIds));
			// All application names are read once and used to skip selected ids that have no
			// application.
			Map<Long, String> appNames = getRemoteAppNameMap(null);
			JSONArray associated = new JSONArray();
			JSONArray disAssociated = new JSONArray();
			for (Long accountId : accountIds) {
				Set<Long> mapped = getMappedIds("ACCOUNT_ID", accountId, "APPLICATION_ID");
				for (Long appId : selected) {
					// Example: an account mapped to {1, 2} with selection {2, 3}: 3 is added, 2
					// kept and 1 removed; an id absent from appNames is never added.
					if (appNames.containsKey(appId) && !mapped.contains(appId)) {
						addMapping(mappingDO, appId, accountId);
						// Names are gathered across all accounts, so one application can appear
						// once per account it was added to.
						associated.put(appNames.get(appId));
					}
				}
				for (Long appId : mapped) {
					if (!selected.contains(appId)) {
						removeMapping(appId, accountId);
						disAssociated.put(appNames.get(appId));
					}
				}
			}
			if (!mappingDO.isEmpty()) {
				PersistenceHandler.update(mappingDO);
			}
			// The summary names describe only the first account, whichever others were changed.
			json.put("name", getResourceNameFromAccountId(accountIds[0]));
			json.put("accName", PMPUtils.getAccountName(accountIds[0]));
			json.put("associatedNames", associated);
			json.put("disAssociateds", disAssociated);
		}
		json.put("IS_SUCCESS", true);
		return json;
	}

	/**
	 * Maps the application to the first account of the resource.
	 */
	public static JSONObject associateRemoteApp(String resourceId, String appId) throws Exception {
		JSONObject json = new JSONObject();
		// A non-numeric resourceId makes parseLong throw to the caller.
		ArrayList accounts = PersistenceHandler.getAccountId(Long.parseLong(resourceId));
		if (accounts == null || accounts.isEmpty()) {
			json.put("IS_SUCCESS", false);
			return json;
		}
		// Only the resource's first account is mapped.
		Long accountId = (Long) accounts.get(0);
		Long applicationId = Long.valueOf(appId);
		// An existing mapping is not written again, and success is still reported.
		if (!getMappedIds("ACCOUNT_ID", accountId, "APPLICATION_ID").contains(applicationId)) {
			DataObject mappingDO = PersistenceHandler.getNewDO();
			addMapping(mappingDO, applicationId, accountId);
			PersistenceHandler.update(mappingDO);
		}
		json.put("IS_SUCCESS", true);
		return json;
	}

	public static Long getAuditId(String resourceName, String accountName, String protocol) throws Exception {
		return getAuditId(resourceName, accountName, protocol, false, null);
	}

	/**
	 * Audits the credential taken by the connection helper for the signed-in user and returns the
	 * audit id, which keys the session. A null reason gets the helper's retrieval text.
	 */
	public static Long getAuditId(String resourceName, String accountName, String protocol, boolean passwordEntered, String reason) throws Exception {
		if (reason == null) {
			// The default reason combines the protocol with the account@resource target.
			reason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PMPUtils.Retrieved_by_helperName__auto_0", new String[] { protocol, I18NUtil.getMsg("java.PMPUtils.Connect_to_the_machine") + accountName + '@' + resourceName });
		}
		String userName = AuthUtil.getUserCredential().getLoginName();
		// The address comes from the credential's host name, not from a request.
		String ipAddress = ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
		// resourceAudit returns the written audit DataObject, from which the private overload
		// reads the id.
		return getAuditId(AMPAuditUtils.resourceAudit(resourceName, accountName, userName, ipAddress, AuditConstants.passwordRetrieved, reason));
	}

	private static Long getAuditId(DataObject audit) throws Exception {
		String auditTableName = MSPUtil.getAuditTableName();
		// The audit table name is fetched from MSPUtil on each call; the result is null when the
		// DataObject has no audit row.
		return audit != null && audit.containsTable(auditTableName) ? (Long) audit.getFirstValue(auditTableName, "AUDITID") : null;
	}

	/**
	 * The same for an SFTP session on the request's RESOURCEID.
	 */
	public static Long getAuditIdSFTP(HttpServletRequest request, Long userId, String userName, String dnsName, String accName, boolean passwordEntered, boolean isPKIAuth) throws Exception {
		// RESOURCEID must be a number; a missing or non-numeric value throws to the caller.
		String resourceName = PersistenceHandler.getResourceName(Long.parseLong(request.getParameter("RESOURCEID")));
		String reason;
		// passwordEntered chooses a reason naming the DNS name; otherwise the helper text names
		// SFTP, account@resource and the DNS name.
		if (passwordEntered) {
			reason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PMPUtils.PasswordEntered_Reason", new String[] { dnsName });
		} else {
			reason = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.PMPUtils.Retrieved_by_helperName__auto_0", new String[] { "SFTP", I18NUtil.getMsg("java.PMPUtils.Connect_to_the_machine") + accName + '@' + resourceName + " (" + dnsName + ")" });
		}
		// Unlike the other overload, the address is taken from the request and the user name from
		// the caller.
		return getAuditId(AMPAuditUtils.resourceAudit(resourceName, accName, userName, ClientUtil.getRemoteHost(request), AuditConstants.passwordRetrieved, reason));
	}

	/**
	 * RESOURCENAME of the audit row, or null when there is none.
	 */
	public static String getConnectionNameFromAuditId(Long auditId) throws Exception {
		String auditTableName = MSPUtil.getAuditTableName();
		DataObject auditDO = PersistenceHandler.persistence.get(auditTableName, new Criteria(Column.getColumn(auditTableName, "AUDITID"), auditId, QueryConstants.EQUAL));
		return auditDO != null && auditDO.containsTable(auditTableName) ? (String) auditDO.getFirstValue(auditTableName, "RESOURCENAME") : null;
	}

	public static String getResourceNameFromAccountId(Long accountId) throws Exception {
		// Two lookups: the account gives its resource id, which gives the resource name.
		return PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(accountId));
	}

	public static Long getResourceId(Long accountId) throws Exception {
		return ResourceUtils.getResourceIdFromAccountId(accountId);
	}

	public static String getDomainName(Long resourceId) throws Exception {
		return PMPUtils.getDomainName(resourceId);
	}

	/**
	 * Remembers the other account the user last connected to the resource with.
	 */
	public static void updateUsedOtherAccountId(Long resourceId, Long otherAccountId, Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AMP_USED_OTHER_ACCOUNT", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AMP_USED_OTHER_ACCOUNT", "USER_ID"), userId, QueryConstants.EQUAL));
		// Delete then insert keeps one row per resource and user, holding the latest account.
		PersistenceHandler.delete(criteria);
		DataObject usedDO = PersistenceHandler.getNewDO();
		Row row = new Row("AMP_USED_OTHER_ACCOUNT");
		row.set("RESOURCE_ID", resourceId);
		row.set("USER_ID", userId);
		row.set("ACCOUNT_ID", otherAccountId);
		usedDO.addRow(row);
		PersistenceHandler.update(usedDO);
	}

	/**
	 * Stores the given gateway settings (port, recording, sslProtocols, recwarning, cipherSuites);
	 * keys not given keep their value.
	 */
	public static void updateGatewayAttr(Map<String, String> data) throws Exception {
		DataObject settingsDO = PersistenceHandler.getObjects(GATEWAY_SETTINGS, (Criteria) null);
		for (Map.Entry<String, String> setting : data.entrySet()) {
			// getRow with a Criteria matches rows in the already loaded DataObject by
			// SETTING_NAME, so no further query runs per key.
			Row row = settingsDO.getRow(GATEWAY_SETTINGS, new Criteria(Column.getColumn(GATEWAY_SETTINGS, "SETTING_NAME"), setting.getKey(), QueryConstants.EQUAL));
			if (row == null) {
				row = new Row(GATEWAY_SETTINGS);
				row.set("SETTING_NAME", setting.getKey());
				row.set("SETTING_VALUE", setting.getValue());
				settingsDO.addRow(row);
			} else {
				row.set("SETTING_VALUE", setting.getValue());
				settingsDO.updateRow(row);
			}
		}
		// All added and changed rows are written in one update.
		PersistenceHandler.update(settingsDO);
	}

	/**
	 * The stored gateway settings; the port is the gateway's own until one is stored.
	 */
	public static Properties getGateWaySettingsRestApi() throws Exception {
		Properties settings = new Properties();
		DataObject settingsDO = PersistenceHandler.getObjects(GATEWAY_SETTINGS, (Criteria) null);
		if (settingsDO != null && settingsDO.containsTable(GATEWAY_SETTINGS)) {
			Iterator<Row> rows = settingsDO.getRows(GATEWAY_SETTINGS);
			while (rows.hasNext()) {
				Row row = rows.next();
				// Properties, being a Hashtable, rejects null values, so rows without a value are
				// skipped and then count as absent.
				if (row.get("SETTING_VALUE") != null) {
					settings.setProperty((String) row.get("SETTING_NAME"), (String) row.get("SETTING_VALUE"));
				}
			}
		}
		// Example: with no port row, or one whose value is null, port becomes the text of
		// PersistenceHandler.sparkGatewayPort.
		if (settings.getProperty("port") == null) {
			settings.setProperty("port", String.valueOf(PersistenceHandler.sparkGatewayPort));
		}
		return settings;
	}

	public static JSONObject getGatewaySettings() throws Exception {
		JSONObject json = new JSONObject();
		Properties settings = getGateWaySettingsRestApi();
		// Every value is copied as text, including the port.
		for (String name : settings.stringPropertyNames()) {
			json.put(name, settings.getProperty(name));
		}
		return json;
	}

	/**
	 * The product settings this module acts on.
	 */
	public static JSONObject getGeneralSettingsJson(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		// Each flag comes from PMPUtils.isSettingEnabled; the welcome text is read separately as a
		// message.
		for (String setting : new String[] { "IS_GLOBAL_SHARE", "GLOBAL_SHARE_AMP", "RETRIEVALREASON", "HELPDESKCONF", "SHOW_WELCOME_MSG", "ENABLE_SSH_SPLIT", "RECORDRDPSESSION", "RECORDCLISESSION" }) {
			json.put(setting, PMPUtils.isSettingEnabled(setting));
		}
		json.put("SESSION_WELCOME_MSG", PMPUtils.getMessage("SESSION_WELCOME_MSG"));
		return json;
	}

	/**
	 * The signed-in user's language and personal options.
	 */
	public static JSONObject getUserPersonalSettingsData(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		// The user is resolved from the request; the name and options then follow from that id.
		Long userId = PersistenceHandler.getUserId(request);
		json.put("USER_ID", userId);
		json.put("USER_NAME", PersistenceHandler.getUserName(userId));
		json.put("LANGUAGE", I18NUtil.getUserLanguageCode(userId));
		json.put("IS_LANGUAGE_ALLOWED", I18NUtil.isLanguageAllowed);
		json.put("RETRIEVALREASON", PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON"));
		json.put("PERSONALTAB", PMPUtils.isUserOptionEnabled(userId, "PERSONALTAB"));
		return json;
	}

	/**
	 * Where the encryption key is kept, for the security warning page.
	 */
	public static JSONObject getJsonForManageKeys() throws Exception {
		JSONObject json = new JSONObject();
		json.put("CONF_KEY_PATH", ClientUtil.getConfKeyPath());
		json.put("IS_CUSTOM_ED_CLASS_IN_USE", PMPAPI.isCustomEDClassInUse());
		return json;
	}

	/**
	 * Add, edit and delete for connection groups, for users with the AddConnectionGroup role.
	 */
	public static JSONArray getConnectionGroupActionMenu(HttpServletRequest request) throws Exception {
		JSONArray menu = new JSONArray();
		// All three items share the AddConnectionGroup role name and differ only in their action.
		JSONObject[] items = new JSONObject[] {
				PimClientGenerics.createMenuItem("js.amp.connection_group.add", "AddConnectionGroup", "action", "addConnectionGroup"),
				PimClientGenerics.createMenuItem("js.amp.connection_group.edit", "AddConnectionGroup", "action", "editConnectionGroup"),
				PimClientGenerics.createMenuItem("js.amp.connection_group.delete", "AddConnectionGroup", "action", "deleteConnectionGroup") };
		for (JSONObject item : items) {
			// Items that come back with no keys are left out, so the menu can be empty.
			if (item.length() != 0) {
				menu.put(item);
			}
		}
		return menu;
	}

	public static List<Long> convertStringArrayToLongList(String[] values) {
		List<Long> longValues = new ArrayList<Long>();
		// Null gives an empty list. Each value is trimmed; a non-numeric one throws
		// NumberFormatException and a null element throws NullPointerException.
		if (values != null) {
			for (String value : values) {
				longValues.add(Long.parseLong(value.trim()));
			}
		}
		return longValues;
	}

	/**
	 * Files move only over ssh and rdp.
	 */
	public static boolean isFileTransferAllowed(Long resourceId) {
		try {
			String protocol = getConnectionType(resourceId);
			// Comparing from the literal means a null protocol gives false; lookup errors are
			// logged and also give false.
			return "ssh".equals(protocol) || "rdp".equals(protocol);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Advanced settings exist for rdp, vnc and ssh.
	 */
	public static boolean isAdvancedSettingAllowed(Long resourceId) {
		try {
			String protocol = getConnectionType(resourceId);
			return "rdp".equals(protocol) || "vnc".equals(protocol) || "ssh".equals(protocol);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The help-desk setting counts only where the edition offers help-desk integration.
	 */
	public static boolean isHelpDeskEnabled() throws Exception {
		// The setting is checked first, so the feature role is consulted only when the setting is
		// on.
		return PMPUtils.isSettingEnabled("HELPDESKCONF") && Roles.FeatureRole.get("HelpDeskIntegration").isEditionSupported();
	}

	/**
	 * Whether the signed-in user must give a help-desk ticket before connecting.
	 */
	public static JSONObject getHelpDeskStatus(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		boolean isEnabled = isHelpDeskEnabled();
		json.put("IS_HELP_DESK_ENABLED", isEnabled);
		// The short-circuit skips the per-user help-desk lookup when help desk is off.
		json.put("IS_HELP_DESK_REQUIRED", isEnabled && HelpDeskUtil.isHelpDeskRetrieve(PersistenceHandler.getUserId(request)));
		return json;
	}

	/**
	 * Checks the ticket with the help desk for the signed-in user: IS_SUCCESS, HD_ACCESS and the
	 * help desk's MESSAGE.
	 */
	public static JSONObject isValidHelpDeskId(String ticketId, Long passwordId, String reason) throws Exception {
		JSONObject json = new JSONObject();
		// The early return carries no MESSAGE key.
		if (!isHelpDeskEnabled() || !MSPUtil.isValid(ticketId)) {
			json.put("IS_SUCCESS", false);
			json.put("HD_ACCESS", false);
			return json;
		}
		// The ticket is trimmed and checked for the signed-in user in the RETRIEVAL context.
		HashMap result = HelpDeskUtil.checkViewHelpDesk(ticketId.trim(), passwordId, AuthUtil.getUserCredential().getUserId(), "RETRIEVAL");
		// Boolean.TRUE.equals turns a missing or non-Boolean value into false.
		json.put("IS_SUCCESS", Boolean.TRUE.equals(result.get("RESULT")));
		json.put("HD_ACCESS", Boolean.TRUE.equals(result.get("HDACCESS")));
		json.put("MESSAGE", result.get("AUDITREASON"));
		return json;
	}

	/**
	 * The accounts of the user's shared domain resources (keyed by resource name) that may log in
	 * to the resource, under DOMAIN_ACCOUNTS.
	 */
	public static JSONObject getDomainLoginDetails(Long resourceId, Long userId, String userName, Hashtable sharedDomainRes) throws Exception {
		JSONObject json = new JSONObject();
		JSONArray domainAccounts = new JSONArray();
		// A null table gives an empty DOMAIN_ACCOUNTS with success.
		if (sharedDomainRes != null) {
			for (Object domainResourceName : sharedDomainRes.keySet()) {
				// The domain resource is found by its name; an unknown name gives null and is
				// skipped.
				Long domainResourceId = PersistenceHandler.getResourceId(domainResourceName.toString(), null);
				ArrayList accountIds = domainResourceId == null ? null : PersistenceHandler.getAccountId(domainResourceId.longValue());
				for (int i = 0; accountIds != null && i < accountIds.size(); i++) {
					Long accountId = (Long) accountIds.get(i);
					// Each account is kept only if the access check allows it for this target
					// resource and user.
					if (AccessControlUtils.isDomainAccountAllowedForThisResource(resourceId, accountId, userId)) {
						JSONObject account = new JSONObject();
						account.put("ACCOUNT_ID", accountId);
						account.put("ACCOUNT_NAME", PMPUtils.getAccountName(accountId));
						account.put("RESOURCE_ID", domainResourceId);
						account.put("RESOURCE_NAME", domainResourceName.toString());
						account.put("DOMAIN_NAME", PMPUtils.getDomainName(domainResourceId));
						domainAccounts.put(account);
					}
				}
			}
		}
		json.put("DOMAIN_ACCOUNTS", domainAccounts);
		// IS_SUCCESS is always true once the method returns normally; failures propagate as
		// exceptions.
		json.put("IS_SUCCESS", true);
		return json;
	}
}

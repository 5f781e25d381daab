package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPIntegUtil;
import com.calvodex.amp.AMPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the host asks about users and the connection types they are given.
 */
public class AMPUserUtil {

	private static Logger logger = Logger.getLogger(AMPUserUtil.class.getName());

	/**
	 * The licence's user limit, or null when the licence names none.
	 */
	public static Long getAllowedConnectionUserCount() {
		try {
			Properties ampProperties = AMPIntegUtil.getWieldProperties();
			String allowed = ampProperties == null ? null : ampProperties.getProperty("NumberOfUsers");
			return allowed == null ? null : Long.valueOf(allowed.trim());
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Role id to whether the role carries connection-type categories. The host keeps no role with
	 * such categories, so the map is empty.
	 */
	public static HashMap<Long, Boolean> isConnectionTypeRoleMap() {
		return new HashMap<Long, Boolean>();
	}

	public static boolean isConnectionTypeRole(Long roleId) {
		return Boolean.TRUE.equals(isConnectionTypeRoleMap().get(roleId));
	}

	/**
	 * Remote applications run only over rdp, so the user must be allowed rdp.
	 */
	public static boolean isRemoteAppAllowed(Long userId) {
		try {
			return AMPUtils.getUserBasedConnectionTypesNames(userId, true).contains("rdp");
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The role categories that are connection types: the names of the catalogue.
	 */
	public static String[] getConnectionTypeRoleCategoryName() {
		try {
			return AMPUtils.getDefaultConnectionTypeNameList().toArray(new String[0]);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return new String[0];
		}
	}

	/**
	 * How many of the users have been given connection types of their own.
	 */
	public static Long getUsersInConnectionRole(Long[] userIds) throws Exception {
		if (userIds == null || userIds.length == 0) {
			return 0L;
		}
		DataObject userTypesDO = PersistenceHandler.getObjects("AMP_USER_CONNECTION_TYPE", new Criteria(Column.getColumn("AMP_USER_CONNECTION_TYPE", "USER_ID"), userIds, QueryConstants.IN));
		Set<Long> users = new HashSet<Long>();
		if (userTypesDO != null && userTypesDO.containsTable("AMP_USER_CONNECTION_TYPE")) {
			Iterator<Row> rows = userTypesDO.getRows("AMP_USER_CONNECTION_TYPE");
			while (rows.hasNext()) {
				users.add((Long) rows.next().get("USER_ID"));
			}
		}
		return (long) users.size();
	}
}

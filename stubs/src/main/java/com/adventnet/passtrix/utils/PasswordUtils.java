// Stands in for the host application's favourite and recent accounts of a user (favourites in Ptrx_FavouritePasswords).
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

public class PasswordUtils {

	private static Logger logger = Logger.getLogger(PasswordUtils.class.getName());

	private static Criteria favouriteCriteria(Long accountId, Long userId) {
		return new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Ptrx_FavouritePasswords", "USERID"), userId, QueryConstants.EQUAL));
	}

	public static void setFavouritePassword(Long accountId, Long userId) throws Exception {
		DataObject existing = PersistenceHandler.persistence.get("Ptrx_FavouritePasswords", favouriteCriteria(accountId, userId));
		if (existing.containsTable("Ptrx_FavouritePasswords")) {
			return;
		}
		DataObject dobj = PersistenceHandler.getNewDO();
		Row row = new Row("Ptrx_FavouritePasswords");
		row.set("ACCOUNTID", accountId);
		row.set("USERID", userId);
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
	}

	public static void removeFavouritePassword(Long accountId, Long userId) throws Exception {
		PersistenceHandler.persistence.delete(favouriteCriteria(accountId, userId));
	}

	/**
	 * Recent accounts are not listed by this host.
	 */
	public static void setRecentPassword(Long accountId, Long userId) {
		logger.fine("Account " + accountId + " used by user " + userId);
	}

	public static void removeRecentPassword(Long accountId, Long userId) {
	}
}

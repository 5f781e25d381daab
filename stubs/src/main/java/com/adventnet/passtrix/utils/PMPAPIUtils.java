// Stands in for the host application's REST API listing of a user's resources (owned or shared with the user).
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PMPAPIUtils {

	/**
	 * "totalRows" and, for each resource i of the page, eight entries: resName i, resId i, resDesc i,
	 * resType i, resUrl i, dnsName i, department i and location i. The page starts at startIndex and
	 * holds noOfRows resources (0: all of them).
	 */
	public static Map getSharedResourcesforApi(Long userId, String viewName, int startIndex, int noOfRows, Object sortColumn, Object sortOrder, Object searchValue, Criteria searchCriteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
		query.addSelectColumn(Column.getColumn("Ptrx_Resource", "*"));
		query.addJoin(new Join("Ptrx_Resource", "Ptrx_Owner", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("Ptrx_Resource", "Ptrx_ResourceUser", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("Ptrx_Owner", "USERID"), userId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("Ptrx_ResourceUser", "SHAREDUSERID"), userId, QueryConstants.EQUAL));
		if (searchCriteria != null) {
			criteria = criteria.and(searchCriteria);
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), true));
		DataObject dobj = PersistenceHandler.persistence.get(query);

		Map details = new HashMap();
		int total = 0;
		int index = 0;
		if (dobj.containsTable("Ptrx_Resource")) {
			Iterator<Row> rows = dobj.getRows("Ptrx_Resource");
			while (rows.hasNext()) {
				Row row = rows.next();
				if (total >= startIndex && (noOfRows == 0 || index < noOfRows)) {
					details.put("resName" + index, row.get("RESOURCENAME"));
					details.put("resId" + index, row.get("RESOURCEID"));
					details.put("resDesc" + index, row.get("DESCRIPTION"));
					details.put("resType" + index, row.get("RESOURCETYPE"));
					details.put("resUrl" + index, row.get("RESOURCEURL"));
					details.put("dnsName" + index, row.get("IPADDRESS"));
					details.put("department" + index, row.get("DEPARTMENT"));
					details.put("location" + index, row.get("LOCATION"));
					index++;
				}
				total++;
			}
		}
		details.put("totalRows", total);
		return details;
	}

	/**
	 * No user is a command-line (API only) user.
	 */
	public static boolean isCliUserExists(Long userId) {
		return false;
	}
}

// Stands in for the host application's PersistenceUtil (counting the rows of a query).
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class PersistenceUtil {

	/** The number of rows of the query's base table that match it. */
	public static Long getRowCount(SelectQuery query) throws DataAccessException {
		String tableName = query.getBaseTable().getTableName();
		if (query.getSelectColumns().isEmpty()) {
			query.addSelectColumn(Column.getColumn(tableName, "*"));
		}
		DataObject dataObject = PersistenceHandler.persistence.get(query);
		return dataObject.containsTable(tableName) ? (long) dataObject.size(tableName) : 0L;
	}
}

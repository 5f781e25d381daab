// Stands in for the host application's REST API search helper.
package com.adventnet.passtrix.mobileapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class PMPAPIPasswordUtil {

	/**
	 * A search on a column of the entity's table (RESOURCE is Ptrx_Resource): a URL column matches
	 * by domain, any other column by a case-insensitive "contains".
	 */
	public static Criteria getSearchCriteria(String viewName, String entity, String column, String value) {
		String table = "RESOURCE".equals(entity) ? "Ptrx_Resource" : "Ptrx_Account";
		if ("RESOURCEURL".equals(column)) {
			return new Criteria(Column.getColumn(table, column), value, QueryConstants.DOMAIN_MATCH);
		}
		return new Criteria(Column.getColumn(table, column), "*" + value + "*", QueryConstants.LIKE, false);
	}
}

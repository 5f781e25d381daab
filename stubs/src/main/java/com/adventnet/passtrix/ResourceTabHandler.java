// Stands in for the host application's ResourceTabHandler (criteria over lists of ids).
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.List;

public class ResourceTabHandler {

	/** The column is one of the ids (or, with isIn false, none of them). */
	public static Criteria getCompactCriteriaString(Column column, List<Long> ids, boolean isIn) {
		return new Criteria(column, ids.toArray(new Long[0]), isIn ? QueryConstants.IN : 9);
	}
}

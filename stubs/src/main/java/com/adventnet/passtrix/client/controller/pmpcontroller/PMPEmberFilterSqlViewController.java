// Stands in for the host application's filtered SQL view controller: the filled template with the search criteria ANDed to its WHERE clause.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.view.web.ViewContext;

public class PMPEmberFilterSqlViewController extends PMPEmberSqlViewController {

	/** The search condition of the view; the neutral criterion unless a subclass builds one. */
	public String getSearchCriteria(ViewContext viewCtx) {
		return "(1 = 1)";
	}

	/** The template ends in its WHERE clause; the search criteria are added to it. */
	@Override
	public String getSQLString(ViewContext viewCtx) throws Exception {
		String sql = super.getSQLString(viewCtx);
		String criteria = getSearchCriteria(viewCtx);
		if (criteria != null && criteria.trim().length() > 0) {
			sql = sql + "AND (" + criteria + ") ";
		}
		return sql;
	}
}

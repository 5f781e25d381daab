// Stands in for the host web client framework: the controller of a table view built from a SelectQuery.
package com.adventnet.client.components.table;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class CSRTableController extends DefaultViewController {

	/** The view's query: every column of the descriptor's "table". */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		String tableName = viewCtx.getModel().getViewConfiguration().getString("table");
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		return query;
	}

	/** What the host's view servlet runs for the view. */
	public SelectQuery getSelectQuery(ViewContext viewCtx) throws Exception {
		return fetchAndCacheSelectQuery(viewCtx);
	}
}

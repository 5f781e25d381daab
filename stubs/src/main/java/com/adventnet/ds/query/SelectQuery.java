// Stand-in for the host application's persistence layer: query API (a select query).
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	Table getBaseTable();

	List<Column> getSelectColumns();

	List<Join> getJoins();

	List<SortColumn> getSortColumns();

	Range getRange();
}

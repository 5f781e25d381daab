// Stand-in for the host application's persistence layer: query API (an update statement).
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	String getTableName();

	Map<String, Object> getUpdateColumns();

	List<Join> getJoins();
}

// Stand-in for the host application's persistence layer: query API (an update statement).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public String getTableName()
	{
		return tableName;
	}

	public Map<String, Object> getUpdateColumns()
	{
		return updateColumns;
	}

	public List<Join> getJoins()
	{
		return joins;
	}
}

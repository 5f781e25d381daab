// Stand-in for the host application's persistence layer: query API (a delete statement).
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery
{
	private final String tableName;
	private Criteria criteria;

	public DeleteQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public String getTableName()
	{
		return tableName;
	}
}

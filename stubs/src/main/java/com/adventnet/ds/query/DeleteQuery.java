// Stand-in for the host application's persistence layer: query API (a delete statement).
package com.adventnet.ds.query;

public interface DeleteQuery
{
	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();
}

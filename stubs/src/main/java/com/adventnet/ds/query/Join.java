// Stand-in for the host application's persistence layer: query API (a join between two tables).
package com.adventnet.ds.query;

public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String referencedTable;
	private String[] baseColumns;
	private String[] referencedColumns;
	private Criteria onCriteria;
	private Criteria extraCriteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, Criteria onCriteria, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.onCriteria = onCriteria;
		this.joinType = joinType;
	}

	/** An extra condition, added to the ON clause. */
	public void setCriteria(Criteria criteria)
	{
		this.extraCriteria = criteria;
	}

	public Criteria getCriteria()
	{
		return extraCriteria;
	}

	public Criteria getOnCriteria()
	{
		return onCriteria;
	}

	public String getBaseTableName()
	{
		return baseTable;
	}

	public String getReferencedTableName()
	{
		return referencedTable;
	}

	public String[] getBaseColumns()
	{
		return baseColumns;
	}

	public String[] getReferencedColumns()
	{
		return referencedColumns;
	}

	public int getJoinType()
	{
		return joinType;
	}
}

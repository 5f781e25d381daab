// Stand-in for the host application's persistence layer: query API (a column of a query).
package com.adventnet.ds.query;

public class Column
{
	private final String tableAlias;
	private final String columnName;
	private String columnAlias;
	private boolean distinct;

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		Column column = new Column(tableAlias, columnName);
		column.columnAlias = columnAlias;
		return column;
	}

	public Column distinct()
	{
		Column column = getColumn(tableAlias, columnName, columnAlias);
		column.distinct = true;
		return column;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public String toString()
	{
		return (tableAlias == null ? "" : tableAlias + ".") + columnName;
	}
}

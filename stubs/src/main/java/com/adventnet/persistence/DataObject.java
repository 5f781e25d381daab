// Stand-in for the host application's persistence layer: rows of several tables, read and changed in memory.
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

public interface DataObject
{
	boolean containsTable(String tableName);

	Row getRow(String tableName);

	Row getRow(String tableName, Criteria criteria);

	/** The row of tableName joined to relatedRow (by the query's joins, else by columns of the same name). */
	Row getRow(String tableName, Row relatedRow);

	Row getFirstRow(String tableName);

	Object getFirstValue(String tableName, String columnName);

	Object getValue(String tableName, String columnName, Criteria criteria);

	Iterator<Row> getRows(String tableName);

	Iterator<Row> getRows(String tableName, Criteria criteria);

	/** The rows of tableName that have a row joined by join for which criteria holds. */
	Iterator<Row> getRows(String tableName, Criteria criteria, Join join);

	DataObject getDataObject(String tableName, Criteria criteria);

	int size(String tableName);

	boolean isEmpty();

	List<String> getTableNames();

	void addRow(Row row);

	void updateRow(Row row);

	void sortRows(String tableName, SortColumn[] sortColumns);
}

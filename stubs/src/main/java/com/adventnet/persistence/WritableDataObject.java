// Stand-in for the host application's persistence layer: the DataObject that Persistence reads and writes.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

public class WritableDataObject implements DataObject
{
	static final int INSERT = 1;
	static final int UPDATE = 2;

	// upper-cased table name -> rows
	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	private final Map<String, String> tableNames = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	// pending writes, in the order they were made: {Integer operation, Row}
	private final List<Object[]> operations = new ArrayList<>();

	public WritableDataObject()
	{
	}

	public boolean containsTable(String tableName)
	{
		List<Row> rows = tables.get(key(tableName));
		return rows != null && !rows.isEmpty();
	}

	public Row getRow(String tableName)
	{
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		for(Row row : rows(tableName))
		{
			if(criteria == null || InMemoryCriteria.matches(criteria, context(row)))
			{
				return row;
			}
		}
		return null;
	}

	public Row getRow(String tableName, Row relatedRow)
	{
		if(relatedRow == null)
		{
			return null;
		}
		String relatedTable = relatedRow.getTableName();
		List<Row> candidates = rows(tableName);
		if(key(tableName).equals(key(relatedTable)))
		{
			for(Row row : candidates)
			{
				if(row == relatedRow)
				{
					return row;
				}
			}
			for(Row row : candidates)
			{
				if(sameValues(row, relatedRow, relatedRow.getColumns()))
				{
					return row;
				}
			}
			return null;
		}
		for(Join join : joins)
		{
			boolean forward = key(join.getBaseTableName()).equals(key(relatedTable)) && key(join.getReferencedTableName()).equals(key(tableName));
			boolean backward = key(join.getBaseTableName()).equals(key(tableName)) && key(join.getReferencedTableName()).equals(key(relatedTable));
			if(!forward && !backward)
			{
				continue;
			}
			for(Row row : candidates)
			{
				if(joined(join, forward ? relatedRow : row, forward ? row : relatedRow))
				{
					return row;
				}
			}
			return null;
		}
		List<String> common = new ArrayList<>();
		for(String column : relatedRow.getColumns())
		{
			if(relatedRow.get(column) != null && !candidates.isEmpty() && candidates.get(0).hasColumn(column))
			{
				common.add(column);
			}
		}
		if(common.isEmpty())
		{
			return null;
		}
		for(Row row : candidates)
		{
			if(sameValues(row, relatedRow, common))
			{
				return row;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object getFirstValue(String tableName, String columnName)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria)
	{
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public Iterator<Row> getRows(String tableName)
	{
		return new ArrayList<>(rows(tableName)).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		List<Row> result = new ArrayList<>();
		for(Row row : rows(tableName))
		{
			if(criteria == null || InMemoryCriteria.matches(criteria, context(row)))
			{
				result.add(row);
			}
		}
		return result.iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria, Join join)
	{
		boolean isBase = key(join.getBaseTableName()).equals(key(tableName));
		String otherTable = isBase ? join.getReferencedTableName() : join.getBaseTableName();
		List<Row> result = new ArrayList<>();
		for(Row row : rows(tableName))
		{
			for(Row other : rows(otherTable))
			{
				if(!joined(join, isBase ? row : other, isBase ? other : row))
				{
					continue;
				}
				Map<String, Row> context = context(row);
				context.put(key(otherTable), other);
				if(criteria == null || InMemoryCriteria.matches(criteria, context))
				{
					result.add(row);
					break;
				}
			}
		}
		return result.iterator();
	}

	public DataObject getDataObject(String tableName, Criteria criteria)
	{
		WritableDataObject subset = new WritableDataObject();
		subset.joins.addAll(joins);
		Iterator<Row> iterator = getRows(tableName, criteria);
		while(iterator.hasNext())
		{
			subset.putRow(iterator.next());
		}
		return subset;
	}

	public int size(String tableName)
	{
		return rows(tableName).size();
	}

	public boolean isEmpty()
	{
		for(List<Row> rows : tables.values())
		{
			if(!rows.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		for(Map.Entry<String, List<Row>> entry : tables.entrySet())
		{
			if(!entry.getValue().isEmpty())
			{
				names.add(tableNames.get(entry.getKey()));
			}
		}
		return names;
	}

	public void addRow(Row row)
	{
		putRow(row);
		operations.add(new Object[]{INSERT, row});
	}

	public void updateRow(Row row)
	{
		Row target = null;
		for(Row existing : rows(row.getTableName()))
		{
			if(existing == row)
			{
				target = existing;
				break;
			}
		}
		if(target == null)
		{
			for(Row existing : rows(row.getTableName()))
			{
				if(existing.isStored() && Persistence.samePrimaryKey(existing, row))
				{
					existing.copyValuesFrom(row);
					target = existing;
					break;
				}
			}
		}
		if(target == null)
		{
			putRow(row);
			target = row;
		}
		if(pendingInsert(target))
		{
			return;
		}
		for(Object[] operation : operations)
		{
			if(operation[1] == target && (Integer)operation[0] == UPDATE)
			{
				return;
			}
		}
		operations.add(new Object[]{UPDATE, target});
	}

	public void sortRows(String tableName, SortColumn[] sortColumns)
	{
		Comparator<Row> comparator = (a, b) -> 0;
		for(SortColumn sortColumn : sortColumns)
		{
			String column = sortColumn.getColumn().getColumnName();
			Comparator<Row> byColumn = (a, b) -> InMemoryCriteria.compareNullsFirst(a.get(column), b.get(column));
			comparator = comparator.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
		}
		Collections.sort(rows(tableName), comparator);
	}

	public String toString()
	{
		return tables.toString();
	}

	// ---- used by the persistence stand-in ----

	void putRow(Row row)
	{
		String key = key(row.getTableName());
		tableNames.putIfAbsent(key, row.getTableName());
		tables.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
	}

	void addJoins(List<Join> queryJoins)
	{
		joins.addAll(queryJoins);
	}

	List<Object[]> getOperations()
	{
		return operations;
	}

	private boolean pendingInsert(Row row)
	{
		for(Object[] operation : operations)
		{
			if(operation[1] == row && (Integer)operation[0] == INSERT)
			{
				return true;
			}
		}
		return false;
	}

	private List<Row> rows(String tableName)
	{
		List<Row> rows = tables.get(key(tableName));
		return rows == null ? new ArrayList<>() : rows;
	}

	private static Map<String, Row> context(Row row)
	{
		Map<String, Row> context = new LinkedHashMap<>();
		context.put(key(row.getTableName()), row);
		return context;
	}

	/** Whether baseRow and referencedRow meet the join's condition. */
	private static boolean joined(Join join, Row baseRow, Row referencedRow)
	{
		Map<String, Row> context = new LinkedHashMap<>();
		context.put(key(join.getBaseTableName()), baseRow);
		context.put(key(join.getReferencedTableName()), referencedRow);
		if(join.getBaseColumns() != null)
		{
			for(int i = 0; i < join.getBaseColumns().length; i++)
			{
				Object baseValue = baseRow.get(join.getBaseColumns()[i]);
				Object referencedValue = referencedRow.get(join.getReferencedColumns()[i]);
				if(baseValue == null || referencedValue == null || InMemoryCriteria.compareNullsFirst(baseValue, referencedValue) != 0)
				{
					return false;
				}
			}
		}
		else if(join.getOnCriteria() != null && !InMemoryCriteria.matches(join.getOnCriteria(), context))
		{
			return false;
		}
		return join.getCriteria() == null || InMemoryCriteria.matches(join.getCriteria(), context);
	}

	private static boolean sameValues(Row row, Row other, List<String> columns)
	{
		for(String column : columns)
		{
			if(InMemoryCriteria.compareNullsFirst(row.get(column), other.get(column)) != 0)
			{
				return false;
			}
		}
		return true;
	}

	static String key(String tableName)
	{
		return tableName == null ? null : tableName.toUpperCase(Locale.ROOT);
	}
}

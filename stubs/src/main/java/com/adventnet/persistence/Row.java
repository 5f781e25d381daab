// Stand-in for the host application's persistence layer: one row of one table.
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Column names are case-insensitive (kept upper-cased). A value is returned as it was set or read. */
public class Row
{
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Set<String> changedColumns = new LinkedHashSet<>();
	// the values as read from the database; null while the row is not stored
	private Map<String, Object> storedValues;

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(String columnName)
	{
		return values.get(key(columnName));
	}

	public void set(String columnName, Object value)
	{
		String key = key(columnName);
		values.put(key, value);
		changedColumns.add(key);
	}

	public Boolean getBoolean(String columnName)
	{
		Object value = get(columnName);
		if(value == null || value instanceof Boolean)
		{
			return (Boolean)value;
		}
		if(value instanceof Number)
		{
			return ((Number)value).intValue() != 0;
		}
		return Boolean.valueOf(value.toString());
	}

	public Integer getInt(String columnName)
	{
		Object value = get(columnName);
		if(value == null || value instanceof Integer)
		{
			return (Integer)value;
		}
		if(value instanceof Number)
		{
			return ((Number)value).intValue();
		}
		if(value instanceof Boolean)
		{
			return (Boolean)value ? 1 : 0;
		}
		return Integer.valueOf(value.toString().trim());
	}

	public Long getLong(String columnName)
	{
		Object value = get(columnName);
		if(value == null || value instanceof Long)
		{
			return (Long)value;
		}
		if(value instanceof Number)
		{
			return ((Number)value).longValue();
		}
		return Long.valueOf(value.toString().trim());
	}

	public String getString(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Timestamp getTimestamp(String columnName)
	{
		Object value = get(columnName);
		if(value == null || value instanceof Timestamp)
		{
			return (Timestamp)value;
		}
		if(value instanceof java.util.Date)
		{
			return new Timestamp(((java.util.Date)value).getTime());
		}
		if(value instanceof Number)
		{
			return new Timestamp(((Number)value).longValue());
		}
		return Timestamp.valueOf(value.toString());
	}

	/** The upper-cased names of the columns this row holds. */
	public List<String> getColumns()
	{
		return new ArrayList<>(values.keySet());
	}

	public boolean hasColumn(String columnName)
	{
		return values.containsKey(key(columnName));
	}

	public String toString()
	{
		return tableName + values;
	}

	// ---- used by the persistence stand-in ----

	List<String> getChangedColumns()
	{
		return new ArrayList<>(changedColumns);
	}

	Map<String, Object> getStoredValues()
	{
		return storedValues;
	}

	boolean isStored()
	{
		return storedValues != null;
	}

	/** Marks the current values as the stored ones. */
	void markStored()
	{
		storedValues = new LinkedHashMap<>(values);
		changedColumns.clear();
	}

	void putStoredValue(String columnName, Object value)
	{
		values.put(key(columnName), value);
	}

	void copyValuesFrom(Row other)
	{
		for(String column : other.getColumns())
		{
			set(column, other.get(column));
		}
	}

	static String key(String columnName)
	{
		return columnName.toUpperCase(Locale.ROOT);
	}
}

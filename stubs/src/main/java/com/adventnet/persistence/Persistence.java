// Stand-in for the host application's persistence layer: reads and writes through RelationalAPI.
package com.adventnet.persistence;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

public class Persistence
{
	private static final Logger LOGGER = Logger.getLogger(Persistence.class.getName());

	public Persistence()
	{
	}

	/** Runs the query; the rows come back split per table, once per primary key. */
	public DataObject get(SelectQuery query) throws DataAccessException
	{
		RelationalAPI api = RelationalAPI.getInstance();
		RelationalAPI.SelectStatement select = api.buildSelect(query);
		LOGGER.log(Level.FINEST, "get: {0} {1}", new Object[]{select.sql, select.parameters});
		WritableDataObject dataObject = new WritableDataObject();
		dataObject.addJoins(query.getJoins());
		// per table: its positions in the result
		Map<String, List<Integer>> positions = new LinkedHashMap<>();
		Map<String, String> names = new HashMap<>();
		for(int i = 0; i < select.columns.size(); i++)
		{
			String table = select.columns.get(i)[0];
			positions.computeIfAbsent(key(table), k -> new ArrayList<>()).add(i);
			names.putIfAbsent(key(table), table);
		}
		Map<String, Map<List<Object>, Row>> seen = new HashMap<>();
		try(Connection connection = api.getConnection(); PreparedStatement statement = connection.prepareStatement(select.sql))
		{
			api.setParameters(statement, select.parameters);
			try(ResultSet rs = statement.executeQuery())
			{
				while(rs.next())
				{
					for(Map.Entry<String, List<Integer>> entry : positions.entrySet())
					{
						String table = names.get(entry.getKey());
						Row row = new Row(table);
						boolean allNull = true;
						for(int position : entry.getValue())
						{
							Object value = readValue(rs, position + 1);
							allNull &= value == null;
							row.putStoredValue(select.columns.get(position)[1], value);
						}
						if(allNull)
						{
							continue;
						}
						List<Object> identity = new ArrayList<>();
						List<String> primaryKey = api.getPrimaryKeyColumns(table);
						boolean keyed = !primaryKey.isEmpty();
						for(String column : primaryKey)
						{
							keyed &= row.get(column) != null;
							identity.add(row.get(column));
						}
						if(!keyed)
						{
							identity.clear();
							for(String column : row.getColumns())
							{
								identity.add(row.get(column));
							}
						}
						Map<List<Object>, Row> tableRows = seen.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
						if(tableRows.containsKey(identity))
						{
							continue;
						}
						tableRows.put(identity, row);
						row.markStored();
						dataObject.putRow(row);
					}
				}
			}
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Query failed: " + select.sql + " : " + e.getMessage(), e);
		}
		return dataObject;
	}

	/** All columns of the table's rows for which criteria holds (every row when it is null). */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		RelationalAPI api = RelationalAPI.getInstance();
		String table = api.quote(query.getTableName());
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> parameters = new ArrayList<>();
		boolean first = true;
		for(Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet())
		{
			sql.append(first ? "" : ", ").append(api.quote(entry.getKey())).append(" = ?");
			parameters.add(entry.getValue());
			first = false;
		}
		if(!query.getJoins().isEmpty())
		{
			sql.append(" WHERE ").append(table).append("._ROWID_ IN (SELECT ").append(table).append("._ROWID_ FROM ").append(table);
			api.appendJoins(sql, parameters, query.getTableName(), query.getJoins());
			if(query.getCriteria() != null)
			{
				sql.append(" WHERE ");
				api.appendCriteria(sql, parameters, query.getCriteria());
			}
			sql.append(')');
		}
		else if(query.getCriteria() != null)
		{
			sql.append(" WHERE ");
			api.appendCriteria(sql, parameters, query.getCriteria());
		}
		return execute(sql.toString(), parameters);
	}

	/** Deletes the rows for which the query's criteria holds; every row when it has none. */
	public int delete(DeleteQuery query) throws DataAccessException
	{
		return delete(query.getTableName(), query.getCriteria());
	}

	/** Deletes the rows for which criteria holds, from the table of its (first) column. */
	public int delete(Criteria criteria) throws DataAccessException
	{
		Criteria leaf = criteria;
		while(leaf.isComposite())
		{
			leaf = leaf.getLeft();
		}
		return delete(leaf.getColumn().getTableAlias(), criteria);
	}

	private int delete(String tableName, Criteria criteria) throws DataAccessException
	{
		RelationalAPI api = RelationalAPI.getInstance();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(api.quote(tableName));
		List<Object> parameters = new ArrayList<>();
		if(criteria != null)
		{
			sql.append(" WHERE ");
			api.appendCriteria(sql, parameters, criteria);
		}
		return execute(sql.toString(), parameters);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return update(dataObject);
	}

	/**
	 * Writes the rows added, updated and deleted in the DataObject, in that order of calls, in one
	 * transaction. Generated keys and column defaults come back into the added rows.
	 */
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		WritableDataObject writable = (WritableDataObject)dataObject;
		RelationalAPI api = RelationalAPI.getInstance();
		try(Connection connection = api.getConnection())
		{
			connection.setAutoCommit(false);
			try
			{
				for(Object[] operation : writable.getOperations())
				{
					int type = (Integer)operation[0];
					Row row = (Row)operation[1];
					if(type == WritableDataObject.INSERT)
					{
						insert(connection, row);
					}
					else
					{
						updateRow(connection, row);
					}
				}
				connection.commit();
			}
			catch(SQLException | RuntimeException e)
			{
				connection.rollback();
				throw e;
			}
			finally
			{
				connection.setAutoCommit(true);
			}
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Update failed: " + e.getMessage(), e);
		}
		writable.getOperations().clear();
		return dataObject;
	}

	private void insert(Connection connection, Row row) throws SQLException
	{
		RelationalAPI api = RelationalAPI.getInstance();
		String table = row.getTableName();
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(api.quote(table));
		StringBuilder values = new StringBuilder();
		List<Object> parameters = new ArrayList<>();
		for(String column : row.getColumns())
		{
			if(row.get(column) == null)
			{
				continue;
			}
			sql.append(parameters.isEmpty() ? " (" : ", ").append(api.quote(column));
			values.append(parameters.isEmpty() ? "?" : ", ?");
			parameters.add(row.get(column));
		}
		if(parameters.isEmpty())
		{
			sql.append(" DEFAULT VALUES");
		}
		else
		{
			sql.append(") VALUES (").append(values).append(')');
		}
		List<String> identity = api.getIdentityColumns(table);
		LOGGER.log(Level.FINEST, "insert: {0} {1}", new Object[]{sql, parameters});
		try(PreparedStatement statement = identity.isEmpty() ? connection.prepareStatement(sql.toString()) : connection.prepareStatement(sql.toString(), identity.toArray(new String[0])))
		{
			api.setParameters(statement, parameters);
			statement.executeUpdate();
			if(!identity.isEmpty())
			{
				try(ResultSet keys = statement.getGeneratedKeys())
				{
					if(keys.next())
					{
						for(int i = 0; i < identity.size(); i++)
						{
							row.putStoredValue(identity.get(i), keys.getObject(i + 1));
						}
					}
				}
			}
		}
		// the columns the row did not give take the table's defaults
		List<String> primaryKey = api.getPrimaryKeyColumns(table);
		boolean keyed = !primaryKey.isEmpty();
		for(String column : primaryKey)
		{
			keyed &= row.get(column) != null;
		}
		if(keyed && row.getColumns().size() < api.getColumnNames(table).size())
		{
			List<Object> keyValues = new ArrayList<>();
			String where = keyCondition(primaryKey, row, keyValues, false);
			try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + api.quote(table) + " WHERE " + where))
			{
				api.setParameters(statement, keyValues);
				try(ResultSet rs = statement.executeQuery())
				{
					if(rs.next())
					{
						for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						{
							String column = rs.getMetaData().getColumnName(i);
							if(!row.hasColumn(column))
							{
								row.putStoredValue(column, readValue(rs, i));
							}
						}
					}
				}
			}
		}
		row.markStored();
	}

	private void updateRow(Connection connection, Row row) throws SQLException
	{
		RelationalAPI api = RelationalAPI.getInstance();
		List<String> changed = row.getChangedColumns();
		if(changed.isEmpty())
		{
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(api.quote(row.getTableName())).append(" SET ");
		List<Object> parameters = new ArrayList<>();
		for(int i = 0; i < changed.size(); i++)
		{
			sql.append(i > 0 ? ", " : "").append(api.quote(changed.get(i))).append(" = ?");
			parameters.add(row.get(changed.get(i)));
		}
		sql.append(" WHERE ").append(rowCondition(row, parameters));
		LOGGER.log(Level.FINEST, "update: {0} {1}", new Object[]{sql, parameters});
		executeOn(connection, sql.toString(), parameters);
		row.markStored();
	}

	/** The WHERE condition that finds the stored row: by primary key, else by all stored values. */
	private String rowCondition(Row row, List<Object> parameters) throws SQLException
	{
		List<String> primaryKey = RelationalAPI.getInstance().getPrimaryKeyColumns(row.getTableName());
		if(!primaryKey.isEmpty())
		{
			return keyCondition(primaryKey, row, parameters, true);
		}
		if(!row.isStored())
		{
			throw new SQLException("A row of " + row.getTableName() + ", which has no primary key, was not read from the database: " + row);
		}
		return keyCondition(new ArrayList<>(row.getStoredValues().keySet()), row, parameters, true);
	}

	private static String keyCondition(List<String> columns, Row row, List<Object> parameters, boolean storedValues)
	{
		RelationalAPI api = RelationalAPI.getInstance();
		StringBuilder where = new StringBuilder();
		for(String column : columns)
		{
			Object value = storedValues && row.isStored() ? row.getStoredValues().get(Row.key(column)) : row.get(column);
			where.append(where.length() > 0 ? " AND " : "").append(api.quote(column));
			if(value == null)
			{
				where.append(" IS NULL");
			}
			else
			{
				where.append(" = ?");
				parameters.add(value);
			}
		}
		return where.toString();
	}

	/** Whether the two rows are of one table and have the same primary key values. */
	static boolean samePrimaryKey(Row a, Row b)
	{
		if(!key(a.getTableName()).equals(key(b.getTableName())))
		{
			return false;
		}
		List<String> primaryKey = RelationalAPI.getInstance().getPrimaryKeyColumns(a.getTableName());
		if(primaryKey.isEmpty())
		{
			return false;
		}
		for(String column : primaryKey)
		{
			if(a.get(column) == null || InMemoryCriteria.compareNullsFirst(a.get(column), b.get(column)) != 0)
			{
				return false;
			}
		}
		return true;
	}

	private int execute(String sql, List<Object> parameters) throws DataAccessException
	{
		LOGGER.log(Level.FINEST, "execute: {0} {1}", new Object[]{sql, parameters});
		try(Connection connection = RelationalAPI.getInstance().getConnection())
		{
			return executeOn(connection, sql, parameters);
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Statement failed: " + sql + " : " + e.getMessage(), e);
		}
	}

	private static int executeOn(Connection connection, String sql, List<Object> parameters) throws SQLException
	{
		try(PreparedStatement statement = connection.prepareStatement(sql))
		{
			RelationalAPI.getInstance().setParameters(statement, parameters);
			return statement.executeUpdate();
		}
	}

	private static Object readValue(ResultSet rs, int index) throws SQLException
	{
		Object value = rs.getObject(index);
		if(value instanceof Clob)
		{
			Clob clob = (Clob)value;
			return clob.getSubString(1, (int)clob.length());
		}
		if(value instanceof Short || value instanceof Byte)
		{
			return ((Number)value).intValue();
		}
		return value;
	}

	private static String key(String tableName)
	{
		return tableName.toUpperCase(Locale.ROOT);
	}
}

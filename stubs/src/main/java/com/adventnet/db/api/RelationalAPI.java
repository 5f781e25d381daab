// Stand-in for the host application's persistence layer: the database (H2 in PostgreSQL mode, through JDBC)
// and the SQL that queries become.
package com.adventnet.db.api;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.jdbcx.JdbcConnectionPool;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

public class RelationalAPI
{
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private JdbcConnectionPool pool;
	// holds an in-memory database open while the program runs
	private Connection keepAlive;
	private boolean lowerCaseIdentifiers;
	private volatile boolean schemaCreated;
	private final Map<String, List<String>> columnCache = new ConcurrentHashMap<>();
	private final Map<String, List<String>> primaryKeyCache = new ConcurrentHashMap<>();
	private final Map<String, List<String>> identityCache = new ConcurrentHashMap<>();

	/** A select statement: its SQL, its parameters and, per selected column, {table, column}. */
	public static class SelectStatement
	{
		public final String sql;
		public final List<Object> parameters;
		public final List<String[]> columns;

		SelectStatement(String sql, List<Object> parameters, List<String[]> columns)
		{
			this.sql = sql;
			this.parameters = parameters;
			this.columns = columns;
		}
	}

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public synchronized void initialize(String jdbcUrl)
	{
		try
		{
			if(pool != null)
			{
				pool.dispose();
				keepAlive.close();
			}
			pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
			pool.setMaxConnections(50);
			keepAlive = pool.getConnection();
			lowerCaseIdentifiers = keepAlive.getMetaData().storesLowerCaseIdentifiers();
			schemaCreated = false;
			clearMetaData();
		}
		catch(SQLException e)
		{
			throw new IllegalStateException("Cannot open the database " + jdbcUrl + ": " + e.getMessage(), e);
		}
	}

	public Connection getConnection() throws SQLException
	{
		if(pool == null)
		{
			throw new SQLException("RelationalAPI is not initialized");
		}
		return pool.getConnection();
	}

	/** Runs the ';'-terminated statements of a class-path resource. */
	public void executeScript(String classpathResource) throws Exception
	{
		String script;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = loader == null ? null : loader.getResourceAsStream(classpathResource);
		if(in == null)
		{
			in = RelationalAPI.class.getClassLoader().getResourceAsStream(classpathResource);
		}
		if(in == null)
		{
			throw new java.io.FileNotFoundException("No resource " + classpathResource);
		}
		try(InputStream input = in)
		{
			script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
		try(Connection connection = getConnection(); Statement statement = connection.createStatement())
		{
			for(String sql : splitStatements(script))
			{
				LOGGER.log(Level.FINEST, "executeScript: {0}", sql);
				statement.execute(sql);
			}
		}
		finally
		{
			clearMetaData();
		}
		schemaCreated = true;
	}

	/** True once a script was run in this run, that is when the schema was created now. */
	public boolean isSchemaCreated()
	{
		return schemaCreated;
	}

	public boolean tableExists(String tableName)
	{
		return !getColumnNames(tableName).isEmpty();
	}

	/** The SQL of a select query, with '?' where its values go. */
	public String getSelectSQL(SelectQuery query)
	{
		return buildSelect(query).sql;
	}

	/** A statement for the select query with its values bound; the caller closes it. */
	public PreparedStatement prepareSelect(Connection connection, SelectQuery query) throws SQLException
	{
		SelectStatement select = buildSelect(query);
		PreparedStatement statement = connection.prepareStatement(select.sql);
		setParameters(statement, select.parameters);
		return statement;
	}

	/** Creates newTable with the columns, defaults, identity and primary key of templateTable. */
	public synchronized void createTableLike(String templateTable, String newTable) throws SQLException
	{
		if(tableExists(newTable))
		{
			return;
		}
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(quote(newTable)).append(" (");
		try(Connection connection = getConnection())
		{
			DatabaseMetaData meta = connection.getMetaData();
			boolean first = true;
			try(ResultSet rs = meta.getColumns(null, connection.getSchema(), identifier(templateTable), null))
			{
				while(rs.next())
				{
					if(!first)
					{
						ddl.append(", ");
					}
					first = false;
					String type = rs.getString("TYPE_NAME");
					int size = rs.getInt("COLUMN_SIZE");
					ddl.append(quote(rs.getString("COLUMN_NAME"))).append(' ').append(type);
					if((type.startsWith("CHARACTER") || type.contains("CHAR")) && size > 0 && size < 1000000)
					{
						ddl.append('(').append(size).append(')');
					}
					else if(type.equals("NUMERIC") || type.equals("DECIMAL"))
					{
						ddl.append('(').append(size).append(',').append(rs.getInt("DECIMAL_DIGITS")).append(')');
					}
					if("YES".equals(rs.getString("IS_AUTOINCREMENT")))
					{
						ddl.append(" GENERATED BY DEFAULT AS IDENTITY");
					}
					else if(rs.getString("COLUMN_DEF") != null)
					{
						ddl.append(" DEFAULT ").append(rs.getString("COLUMN_DEF"));
					}
					if("NO".equals(rs.getString("IS_NULLABLE")))
					{
						ddl.append(" NOT NULL");
					}
				}
			}
			if(first)
			{
				throw new SQLException("No table " + templateTable);
			}
			List<String> primaryKey = getPrimaryKeyColumns(templateTable);
			if(!primaryKey.isEmpty())
			{
				ddl.append(", PRIMARY KEY (");
				for(int i = 0; i < primaryKey.size(); i++)
				{
					ddl.append(i > 0 ? ", " : "").append(quote(primaryKey.get(i)));
				}
				ddl.append(')');
			}
			ddl.append(')');
			try(Statement statement = connection.createStatement())
			{
				statement.execute(ddl.toString());
			}
		}
		finally
		{
			clearMetaData();
		}
	}

	// ---- metadata ----

	/** The table's column names, upper-cased, in their order; empty when there is no such table. */
	public List<String> getColumnNames(String tableName)
	{
		return metaData(tableName, columnCache, 0);
	}

	public List<String> getPrimaryKeyColumns(String tableName)
	{
		return metaData(tableName, primaryKeyCache, 1);
	}

	public List<String> getIdentityColumns(String tableName)
	{
		return metaData(tableName, identityCache, 2);
	}

	private List<String> metaData(String tableName, Map<String, List<String>> cache, int kind)
	{
		String key = tableName.toUpperCase(Locale.ROOT);
		List<String> cached = cache.get(key);
		if(cached != null)
		{
			return cached;
		}
		List<String> names = new ArrayList<>();
		try(Connection connection = getConnection())
		{
			DatabaseMetaData meta = connection.getMetaData();
			if(kind == 1)
			{
				List<String[]> keyColumns = new ArrayList<>();
				try(ResultSet rs = meta.getPrimaryKeys(null, connection.getSchema(), identifier(tableName)))
				{
					while(rs.next())
					{
						keyColumns.add(new String[]{String.format("%05d", rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT)});
					}
				}
				keyColumns.sort((a, b) -> a[0].compareTo(b[0]));
				for(String[] keyColumn : keyColumns)
				{
					names.add(keyColumn[1]);
				}
			}
			else
			{
				try(ResultSet rs = meta.getColumns(null, connection.getSchema(), identifier(tableName), null))
				{
					while(rs.next())
					{
						if(kind == 0 || "YES".equals(rs.getString("IS_AUTOINCREMENT")))
						{
							names.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
						}
					}
				}
			}
		}
		catch(SQLException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the columns of " + tableName, e);
			return names;
		}
		if(kind != 0 || !names.isEmpty())
		{
			cache.put(key, names);
		}
		return names;
	}

	private void clearMetaData()
	{
		columnCache.clear();
		primaryKeyCache.clear();
		identityCache.clear();
	}

	// ---- SQL ----

	/** A name as the database stores it, unquoted. */
	private String identifier(String name)
	{
		return lowerCaseIdentifiers ? name.toLowerCase(Locale.ROOT) : name.toUpperCase(Locale.ROOT);
	}

	/** A table or column name, quoted the way the database stores unquoted names. */
	public String quote(String name)
	{
		return '"' + identifier(name).replace("\"", "\"\"") + '"';
	}

	private String columnSQL(Column column)
	{
		return column.getTableAlias() == null ? quote(column.getColumnName()) : quote(column.getTableAlias()) + "." + quote(column.getColumnName());
	}

	public SelectStatement buildSelect(SelectQuery query)
	{
		String baseTable = query.getBaseTable().getTableName();
		List<String> queryTables = new ArrayList<>();
		queryTables.add(baseTable);
		StringBuilder from = new StringBuilder(quote(baseTable));
		List<Object> joinParameters = new ArrayList<>();
		queryTables.addAll(appendJoins(from, joinParameters, baseTable, query.getJoins()));

		List<String[]> columns = new ArrayList<>();
		StringBuilder select = new StringBuilder("SELECT ");
		boolean distinct = false;
		List<Column> selectColumns = new ArrayList<>(query.getSelectColumns());
		if(selectColumns.isEmpty())
		{
			selectColumns.add(Column.getColumn(null, "*"));
		}
		StringBuilder list = new StringBuilder();
		for(Column column : selectColumns)
		{
			distinct |= column.isDistinct();
			if("*".equals(column.getColumnName()))
			{
				List<String> tables = column.getTableAlias() == null ? queryTables : List.of(column.getTableAlias());
				for(String table : tables)
				{
					for(String name : getColumnNames(table))
					{
						list.append(list.length() > 0 ? ", " : "").append(quote(table)).append('.').append(quote(name));
						columns.add(new String[]{table, name});
					}
				}
				continue;
			}
			list.append(list.length() > 0 ? ", " : "").append(columnSQL(column));
			if(column.getColumnAlias() != null)
			{
				list.append(" AS \"").append(column.getColumnAlias().replace("\"", "\"\"")).append('"');
			}
			columns.add(new String[]{column.getTableAlias() == null ? baseTable : column.getTableAlias(), column.getColumnName().toUpperCase(Locale.ROOT)});
		}
		select.append(distinct ? "DISTINCT " : "").append(list).append(" FROM ").append(from);
		List<Object> parameters = new ArrayList<>(joinParameters);
		if(query.getCriteria() != null)
		{
			select.append(" WHERE ");
			appendCriteria(select, parameters, query.getCriteria());
		}
		if(!query.getSortColumns().isEmpty())
		{
			select.append(" ORDER BY ");
			boolean first = true;
			for(SortColumn sortColumn : query.getSortColumns())
			{
				select.append(first ? "" : ", ").append(columnSQL(sortColumn.getColumn())).append(sortColumn.isAscending() ? " ASC" : " DESC");
				first = false;
			}
		}
		Range range = query.getRange();
		if(range != null)
		{
			select.append(" LIMIT ? OFFSET ?");
			parameters.add(range.getNumOfObjects());
			parameters.add(Math.max(range.getStartIndex() - 1, 0));
		}
		return new SelectStatement(select.toString(), parameters, columns);
	}

	/**
	 * Appends a JOIN clause per join to a FROM that starts with baseTable; each joins the side not yet
	 * in the FROM. Answers the joined tables in order.
	 */
	public List<String> appendJoins(StringBuilder sql, List<Object> parameters, String baseTable, List<Join> joins)
	{
		List<String> joinedTables = new ArrayList<>();
		Set<String> present = new LinkedHashSet<>();
		present.add(baseTable.toUpperCase(Locale.ROOT));
		for(Join join : joins)
		{
			String joined = join.getReferencedTableName();
			if(present.contains(joined.toUpperCase(Locale.ROOT)) && !present.contains(join.getBaseTableName().toUpperCase(Locale.ROOT)))
			{
				joined = join.getBaseTableName();
			}
			present.add(joined.toUpperCase(Locale.ROOT));
			joinedTables.add(joined);
			sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(quote(joined)).append(" ON ");
			appendJoinCondition(sql, parameters, join);
		}
		return joinedTables;
	}

	/** The ON condition of a join: its column pairs or its criteria, and its extra criteria. */
	public void appendJoinCondition(StringBuilder sql, List<Object> parameters, Join join)
	{
		boolean first = true;
		if(join.getBaseColumns() != null)
		{
			for(int i = 0; i < join.getBaseColumns().length; i++)
			{
				sql.append(first ? "" : " AND ").append(quote(join.getBaseTableName())).append('.').append(quote(join.getBaseColumns()[i]))
					.append(" = ").append(quote(join.getReferencedTableName())).append('.').append(quote(join.getReferencedColumns()[i]));
				first = false;
			}
		}
		for(Criteria criteria : new Criteria[]{join.getOnCriteria(), join.getCriteria()})
		{
			if(criteria != null)
			{
				sql.append(first ? "" : " AND ");
				appendCriteria(sql, parameters, criteria);
				first = false;
			}
		}
		if(first)
		{
			sql.append("1 = 1");
		}
	}

	public void appendCriteria(StringBuilder sql, List<Object> parameters, Criteria criteria)
	{
		if(criteria.isComposite())
		{
			sql.append('(');
			appendCriteria(sql, parameters, criteria.getLeft());
			sql.append(' ').append(criteria.getOperator()).append(' ');
			appendCriteria(sql, parameters, criteria.getRight());
			sql.append(')');
			return;
		}
		String column = columnSQL(criteria.getColumn());
		Object value = criteria.getValue();
		boolean ignoreCase = !criteria.isCaseSensitive();
		boolean multi = isMulti(value);
		int comparator = criteria.getComparator();
		if(multi && comparator == QueryConstants.EQUAL)
		{
			comparator = QueryConstants.IN;
		}
		else if(multi && comparator == QueryConstants.NOT_EQUAL)
		{
			comparator = QueryConstants.NOT_IN;
		}
		switch(comparator)
		{
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
				if(value == null)
				{
					sql.append('(').append(column).append(comparator == QueryConstants.EQUAL ? " IS NULL)" : " IS NOT NULL)");
					return;
				}
				String operator = comparator == QueryConstants.EQUAL ? " = " : " <> ";
				if(ignoreCase && !(value instanceof Column))
				{
					sql.append("(LOWER(CAST(").append(column).append(" AS VARCHAR))").append(operator).append("LOWER(?))");
					parameters.add(value.toString());
					return;
				}
				appendComparison(sql, parameters, column, operator, value);
				return;
			case QueryConstants.GREATER_EQUAL:
			case QueryConstants.GREATER_THAN:
			case QueryConstants.LESS_EQUAL:
			case QueryConstants.LESS_THAN:
				appendComparison(sql, parameters, column, comparator == QueryConstants.GREATER_EQUAL ? " >= " : comparator == QueryConstants.GREATER_THAN ? " > "
						: comparator == QueryConstants.LESS_EQUAL ? " <= " : " < ", value);
				return;
			case QueryConstants.LIKE:
				String pattern = escapeLike(String.valueOf(value)).replace('*', '%');
				if(ignoreCase)
				{
					sql.append("(LOWER(CAST(").append(column).append(" AS VARCHAR)) LIKE LOWER(?) ESCAPE '\\')");
				}
				else
				{
					sql.append("(CAST(").append(column).append(" AS VARCHAR) LIKE ? ESCAPE '\\')");
				}
				parameters.add(pattern);
				return;
			case QueryConstants.CONTAINS:
			case QueryConstants.DOMAIN_MATCH:
				sql.append("(LOWER(CAST(").append(column).append(" AS VARCHAR)) LIKE ? ESCAPE '\\')");
				parameters.add("%" + escapeLike(String.valueOf(value).toLowerCase(Locale.ROOT)) + "%");
				return;
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				List<Object> values = toList(value);
				if(values.isEmpty())
				{
					sql.append(comparator == QueryConstants.IN ? "(1 = 0)" : "(1 = 1)");
					return;
				}
				sql.append(ignoreCase ? "(LOWER(CAST(" + column + " AS VARCHAR))" : "(" + column).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
				for(int i = 0; i < values.size(); i++)
				{
					sql.append(i > 0 ? ", " : "").append(ignoreCase ? "LOWER(?)" : "?");
					parameters.add(ignoreCase ? String.valueOf(values.get(i)) : values.get(i));
				}
				sql.append("))");
				return;
			case QueryConstants.BETWEEN:
				List<Object> bounds = toList(value);
				sql.append('(').append(column).append(" BETWEEN ? AND ?)");
				parameters.add(bounds.get(0));
				parameters.add(bounds.get(1));
				return;
			default:
				throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator() + " in " + criteria);
		}
	}

	private void appendComparison(StringBuilder sql, List<Object> parameters, String column, String operator, Object value)
	{
		sql.append('(').append(column).append(operator);
		if(value instanceof Column)
		{
			sql.append(columnSQL((Column)value));
		}
		else
		{
			sql.append('?');
			parameters.add(value);
		}
		sql.append(')');
	}

	private static String escapeLike(String text)
	{
		return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/** True for a criteria value that holds several values: an array or a collection. */
	public static boolean isMulti(Object value)
	{
		return value instanceof Object[] || value instanceof java.util.Collection || (value != null && value.getClass().isArray());
	}

	/** The values of a criteria value: those of an array or a collection, else the value alone. */
	public static List<Object> toList(Object value)
	{
		List<Object> list = new ArrayList<>();
		if(value instanceof Object[])
		{
			list.addAll(java.util.Arrays.asList((Object[])value));
		}
		else if(value instanceof java.util.Collection)
		{
			list.addAll((java.util.Collection<?>)value);
		}
		else if(value != null && value.getClass().isArray())
		{
			for(int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
			{
				list.add(java.lang.reflect.Array.get(value, i));
			}
		}
		else
		{
			list.add(value);
		}
		return list;
	}

	public void setParameters(PreparedStatement statement, List<Object> parameters) throws SQLException
	{
		for(int i = 0; i < parameters.size(); i++)
		{
			Object value = parameters.get(i);
			if(value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date))
			{
				value = new java.sql.Timestamp(((java.util.Date)value).getTime());
			}
			else if(value instanceof Character)
			{
				value = value.toString();
			}
			statement.setObject(i + 1, value);
		}
	}

	/** Splits a script into statements at each ';' outside quotes, dropping "--" comments. */
	private static List<String> splitStatements(String script)
	{
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inSingle = false;
		boolean inDouble = false;
		for(int i = 0; i < script.length(); i++)
		{
			char c = script.charAt(i);
			if(!inSingle && !inDouble && c == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-')
			{
				while(i < script.length() && script.charAt(i) != '\n')
				{
					i++;
				}
				current.append('\n');
				continue;
			}
			if(c == '\'' && !inDouble)
			{
				inSingle = !inSingle;
			}
			else if(c == '"' && !inSingle)
			{
				inDouble = !inDouble;
			}
			if(c == ';' && !inSingle && !inDouble)
			{
				if(!current.toString().trim().isEmpty())
				{
					statements.add(current.toString().trim());
				}
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		if(!current.toString().trim().isEmpty())
		{
			statements.add(current.toString().trim());
		}
		return statements;
	}
}

// Stand-in for the host application's persistence layer: criteria evaluated on rows already read.
package com.adventnet.persistence;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

final class InMemoryCriteria
{
	private InMemoryCriteria()
	{
	}

	/** context: upper-cased table name -> the row of that table. */
	static boolean matches(Criteria criteria, Map<String, Row> context)
	{
		if(criteria.isComposite())
		{
			boolean left = matches(criteria.getLeft(), context);
			if("AND".equals(criteria.getOperator()))
			{
				return left && matches(criteria.getRight(), context);
			}
			return left || matches(criteria.getRight(), context);
		}
		Object actual = valueOf(criteria.getColumn(), context);
		Object expected = criteria.getValue();
		if(expected instanceof Column)
		{
			expected = valueOf((Column)expected, context);
		}
		boolean caseSensitive = criteria.isCaseSensitive();
		switch(criteria.getComparator())
		{
			case QueryConstants.EQUAL:
				if(expected == null)
				{
					return actual == null;
				}
				if(RelationalAPI.isMulti(expected))
				{
					return in(actual, expected, caseSensitive);
				}
				return actual != null && compare(actual, expected, caseSensitive) == 0;
			case QueryConstants.NOT_EQUAL:
				if(expected == null)
				{
					return actual != null;
				}
				if(RelationalAPI.isMulti(expected))
				{
					return actual != null && !in(actual, expected, caseSensitive);
				}
				return actual != null && compare(actual, expected, caseSensitive) != 0;
			case QueryConstants.LIKE:
				return actual != null && likePattern(expected.toString(), caseSensitive).matcher(actual.toString()).matches();
			case QueryConstants.GREATER_EQUAL:
				return actual != null && compare(actual, expected, caseSensitive) >= 0;
			case QueryConstants.GREATER_THAN:
				return actual != null && compare(actual, expected, caseSensitive) > 0;
			case QueryConstants.LESS_EQUAL:
				return actual != null && compare(actual, expected, caseSensitive) <= 0;
			case QueryConstants.LESS_THAN:
				return actual != null && compare(actual, expected, caseSensitive) < 0;
			case QueryConstants.IN:
				return actual != null && in(actual, expected, caseSensitive);
			case QueryConstants.NOT_IN:
				return actual != null && !in(actual, expected, caseSensitive);
			case QueryConstants.CONTAINS:
			case QueryConstants.DOMAIN_MATCH:
				return actual != null && expected != null && actual.toString().toLowerCase(Locale.ROOT).contains(expected.toString().toLowerCase(Locale.ROOT));
			case QueryConstants.BETWEEN:
				List<Object> bounds = RelationalAPI.toList(expected);
				return actual != null && compare(actual, bounds.get(0), caseSensitive) >= 0 && compare(actual, bounds.get(1), caseSensitive) <= 0;
			default:
				throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
		}
	}

	/** Null sorts before any value. */
	static int compareNullsFirst(Object a, Object b)
	{
		if(a == null || b == null)
		{
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return compare(a, b, true);
	}

	static Pattern likePattern(String pattern, boolean caseSensitive)
	{
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for(char c : pattern.toCharArray())
		{
			if(c == '*')
			{
				if(literal.length() > 0)
				{
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(".*");
			}
			else
			{
				literal.append(c);
			}
		}
		if(literal.length() > 0)
		{
			regex.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regex.toString(), (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) | Pattern.DOTALL);
	}

	private static Object valueOf(Column column, Map<String, Row> context)
	{
		Row row = column.getTableAlias() == null ? null : context.get(column.getTableAlias().toUpperCase(Locale.ROOT));
		if(row == null && context.size() == 1)
		{
			row = context.values().iterator().next();
		}
		return row == null ? null : row.get(column.getColumnName());
	}

	private static boolean in(Object actual, Object values, boolean caseSensitive)
	{
		for(Object value : RelationalAPI.toList(values))
		{
			if(value != null && compare(actual, value, caseSensitive) == 0)
			{
				return true;
			}
		}
		return false;
	}

	private static int compare(Object a, Object b, boolean caseSensitive)
	{
		BigDecimal numberA = number(a);
		BigDecimal numberB = number(b);
		if(numberA != null && numberB != null && (a instanceof Number || b instanceof Number))
		{
			return numberA.compareTo(numberB);
		}
		if(a instanceof java.util.Date && b instanceof java.util.Date)
		{
			return Long.compare(((java.util.Date)a).getTime(), ((java.util.Date)b).getTime());
		}
		if(a instanceof Boolean || b instanceof Boolean)
		{
			return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
		}
		if(a instanceof Comparable && a.getClass() == b.getClass() && caseSensitive)
		{
			@SuppressWarnings("unchecked")
			int result = ((Comparable<Object>)a).compareTo(b);
			return result;
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	private static BigDecimal number(Object value)
	{
		if(value instanceof Number)
		{
			return new BigDecimal(value.toString());
		}
		if(value instanceof String)
		{
			try
			{
				return new BigDecimal(((String)value).trim());
			}
			catch(NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}
}

// Stand-in for the host application's persistence layer: query API (a condition, or an AND/OR of two).
package com.adventnet.ds.query;

public class Criteria
{
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;

	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this(column, value, comparator);
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	/** True for an AND/OR of two criteria; then getLeft, getOperator and getRight apply. */
	public boolean isComposite()
	{
		return operator != null;
	}

	public Criteria getLeft()
	{
		return left;
	}

	public Criteria getRight()
	{
		return right;
	}

	public String getOperator()
	{
		return operator;
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public String toString()
	{
		if(isComposite())
		{
			return "(" + left + " " + operator + " " + right + ")";
		}
		Object shown = value instanceof Object[] ? java.util.Arrays.toString((Object[])value) : value;
		return "(" + column + " [" + comparator + "] " + shown + ")";
	}
}

// Stand-in for the host application's persistence layer: query API (a row range).
package com.adventnet.ds.query;

/** startIndex counts from 1 (0 is read as 1); numOfObjects is the most rows returned. */
public class Range
{
	private final int startIndex;
	private final int numOfObjects;

	public Range(int startIndex, int numOfObjects)
	{
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getNumOfObjects()
	{
		return numOfObjects;
	}
}

// Stand-in for the host application's persistence layer: the checked exception of data access.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

// Stand-in for the host application's persistence layer: table creation at run time.
package com.adventnet.persistence;

import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;

public class DataAccess
{
	/** Creates templateTable_suffix with the columns, identity and primary key of templateTable. */
	public static void createTableInstance(String templateTable, String suffix, Object unused) throws DataAccessException
	{
		try
		{
			RelationalAPI.getInstance().createTableLike(templateTable, templateTable + "_" + suffix);
		}
		catch(SQLException e)
		{
			throw new DataAccessException("Cannot create " + templateTable + "_" + suffix + ": " + e.getMessage(), e);
		}
	}
}

// Stand-in for the host application's persistence layer: start-up state of the database.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

public class PersistenceInitializer
{
	/** True when the schema was created in this run. */
	public static boolean isColdStart()
	{
		return RelationalAPI.getInstance().isSchemaCreated();
	}
}

// Stand-in for the host application's persistence layer: DataObject to JSON conversion.
package com.adventnet.persistence.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class Do2JsonConverter
{
	/** One key per table (its lower-cased name), holding an array of rows keyed by lower-cased column names. */
	public static JSONObject getJsonObject(DataObject dataObject)
	{
		JSONObject json = new JSONObject();
		if(dataObject == null)
		{
			return json;
		}
		for(String table : dataObject.getTableNames())
		{
			JSONArray rows = new JSONArray();
			Iterator<Row> iterator = dataObject.getRows(table);
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				JSONObject rowJson = new JSONObject();
				for(String column : row.getColumns())
				{
					Object value = row.get(column);
					rowJson.put(column.toLowerCase(), value == null ? JSONObject.NULL : value);
				}
				rows.put(rowJson);
			}
			json.put(table.toLowerCase(), rows);
		}
		return json;
	}
}

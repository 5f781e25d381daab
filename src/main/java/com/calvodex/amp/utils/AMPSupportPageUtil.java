/*
 * Builds a JSON map of product, environment and runtime details for a support page. Product fields
 * come from a query over the column configuration rows of the list named SystemInfoColList,
 * keeping only rows whose STATIC_TEXT is not empty. Each recognised column alias maps to one JSON
 * key. The method then adds host name, working directory, heap memory, a database description,
 * operating system, Java version, port and server start time. Any exception in this sequence is
 * logged, and the keys gathered so far are returned.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.InetAddress;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AMPSupportPageUtil
{
	/**
	 * Used only by the outer catch, to record failures at SEVERE level.
	 */
	private static Logger log = Logger.getLogger(AMPSupportPageUtil.class.getName());

	/**
	 * Returns a new JSONObject on every call and never null; after a failure it may hold only some
	 * of the keys.
	 */
	public static JSONObject getSupportPageInfo()
	{
		JSONObject supportPageInfo = new JSONObject();

		try{
			SelectQuery select = new SelectQueryImpl(Table.getTable("ACColumnConfigurationList"));
			select.addSelectColumn(Column.getColumn("ACColumnConfigurationList", "*"));
			select.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"));
			select.addSelectColumn(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
			select.addSelectColumn(Column.getColumn("ACColumnConfiguration", "STATIC_TEXT"));
			// The inner join links each list row's NAME_NO to the configuration rows whose
			// CONFIGNAME matches, so only configurations belonging to a list are read.
			select.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[]{"NAME_NO"}, new String[]{"CONFIGNAME"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), "SystemInfoColList", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ACColumnConfiguration", "STATIC_TEXT"), "", QueryConstants.NOT_EQUAL));
			select.setCriteria(criteria);
			DataObject supportDO = PersistenceHandler.persistence.get(select);

			if(supportDO!=null && supportDO.containsTable("ACColumnConfiguration")){
				Iterator<Row> it = supportDO.getRows("ACColumnConfiguration");

				while(it.hasNext()){
					Row row = it.next();
					String columnAlias = (String) row.get("COLUMNALIAS");

					// Aliases other than the four listed are ignored, and a later row with the
					// same alias overwrites the earlier value.
					switch (columnAlias) {
					case "ampbuildnumber":
						supportPageInfo.put("BUILD_NUMBER", row.get("STATIC_TEXT"));
						break;
					case "ampvendor":
						supportPageInfo.put("VENDOR", row.get("STATIC_TEXT"));
						break;
					case "ampproductversion":
						supportPageInfo.put("PRODUCT_VERSION", row.get("STATIC_TEXT"));
						break;
					case "ampproductname":
						supportPageInfo.put("PRODUCT_NAME", row.get("STATIC_TEXT"));
						break;
					default:
						break;
					}
				}
			}

			String hostName = null;

			// The host lookup has its own catch, so an unresolvable name yields a placeholder
			// instead of aborting the remaining fields.
			try
			{
				hostName = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				hostName = "[Unable to resolve]";
			}

			// Reports the parent of the canonical current directory, e.g. a process started in
			// /opt/app/bin gives /opt/app.
			File currentDir = new File(".");
			String path = currentDir.getCanonicalPath();
			File canonicalDir = new File(path);

			String directory = canonicalDir.getParent();
			// Integer division by 1048576 truncates to whole megabytes, e.g. 268,959,744 bytes
			// gives 256.
			long free = Runtime.getRuntime().freeMemory() / (1024 * 1024);
			long total = Runtime.getRuntime().totalMemory() / (1024 * 1024);
			Long used = total - free;
			String toolTip = "";
			String dataBaseString = "";
			if (PersistenceHandler.isMSSQL)
			{
				String database = ResourceUtils.getDBVersionString("mssql");
				String trimMsg = "";
				// Strings over 60 characters are cut to 60 plus "...", so a 75-character string
				// shows as 63 characters, while the tooltip keeps the full text.
				if (database.length() > 60)
				{
					trimMsg = database.substring(0, 60) + "...";
				}
				else
				{
					trimMsg = database;
				}
				toolTip = database;
				dataBaseString = trimMsg;
			}
			else if (PersistenceHandler.isPGSQL)
			{
				String database = ResourceUtils.getDBVersionString("pgsql");
				// Keeps only the text before the first comma, so "abc, def" becomes "abc...".
				String trimMsg = database.substring(0, database.indexOf(","))+"...";
				toolTip = database;
				dataBaseString = trimMsg;
			}
			else
			{
				String database = ResourceUtils.getDBVersionString("mysql");
				toolTip = "MySQL " + database;
				dataBaseString = "MySQL " + database;
			}

			supportPageInfo.put("DATABASE", dataBaseString);
			supportPageInfo.put("TOOL_TIP", toolTip);
			supportPageInfo.put("TOTAL_MEMORY", String.valueOf(Runtime.getRuntime().totalMemory() / (1024 * 1024)) + " MB");
			supportPageInfo.put("FREE_MEMORY", String.valueOf(Runtime.getRuntime().freeMemory() / (1024 * 1024)) + " MB");
			supportPageInfo.put("USED_MEMORY", used.toString() + " MB");
			supportPageInfo.put("OS_NAME", System.getProperty("os.name"));
			supportPageInfo.put("OS_VERSION", System.getProperty("os.version"));
			supportPageInfo.put("OS_ARCH", System.getProperty("os.arch"));
			// A single "s" prints seconds without padding, so 7 seconds shows as 7, not 07.
			supportPageInfo.put("SYSTEM_TIME", new SimpleDateFormat("MMM-dd-yyyy HH:mm:s").format(new Date(System.currentTimeMillis())));
			supportPageInfo.put("JAVA_VERSION", System.getProperty("java.version"));
			supportPageInfo.put("SERVER_PORT", ClientUtil.getServerPort());
			supportPageInfo.put("WORKING_DIR", directory);
			supportPageInfo.put("HOST_NAME", hostName);
			supportPageInfo.put("SERVER_START_TIME", System.getProperty("serverstarttime"));			
		}catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return supportPageInfo;
	}
}

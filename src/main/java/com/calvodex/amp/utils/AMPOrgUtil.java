package com.calvodex.amp.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PersistenceHandler;

/**
 * Fills the module's tables with their shipped data.
 */
public class AMPOrgUtil {

	/**
	 * Loads the module's seed data (the connection-type catalogue) when the catalogue is empty.
	 */
	public static void populateAMPTablesFromXML() throws Exception {
		if (PersistenceHandler.getRowCount("AMP_CONNECTION_TYPE_DETAILS", "CONNECTION_TYPE_ID") == 0) {
			RelationalAPI.getInstance().executeScript("amp-seed.sql");
		}
	}
}

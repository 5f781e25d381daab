// Stands in for the host application's resource discovery helper.
package com.adventnet.passtrix.discovery;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DiscoveryUtils {

	private static Logger logger = Logger.getLogger(DiscoveryUtils.class.getName());

	/**
	 * The stored discovery profile, or an empty object when there is none.
	 */
	public static JSONObject getDiscoveryProfile(Long profileId) throws Exception {
		JSONObject profile = new JSONObject();
		DataObject dobj = PersistenceHandler.getObjects("Ptrx_DiscoveryProfiles", "PROFILEID", profileId);
		if (dobj.containsTable("Ptrx_DiscoveryProfiles")) {
			Row row = dobj.getFirstRow("Ptrx_DiscoveryProfiles");
			profile.put("PROFILEID", row.get("PROFILEID"));
			profile.put("NAME", row.get("NAME"));
			profile.put("DESCRIPTION", row.get("DESCRIPTION"));
			profile.put("PROFILETYPE", row.get("PROFILETYPE"));
		}
		return profile;
	}

	public static String getDomainName(Long resourceId) {
		try {
			return PMPUtils.getDomainName(resourceId);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	public static boolean isDiscoveryInClientOrgAllowed() {
		return false;
	}
}

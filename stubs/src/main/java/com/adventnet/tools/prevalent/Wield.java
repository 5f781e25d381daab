// Stands in for the host's licence manager: the free, unregistered edition read from licence.properties.
package com.adventnet.tools.prevalent;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wield {

	private static Logger logger = Logger.getLogger(Wield.class.getName());

	private static final Wield INSTANCE = new Wield();

	private final Properties licence = new Properties();

	private Wield() {
		try (InputStream in = Wield.class.getResourceAsStream("/licence.properties")) {
			if (in != null) {
				licence.load(in);
			} else {
				logger.severe("licence.properties is missing");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the licence", e);
		}
	}

	public static Wield getInstance() {
		return INSTANCE;
	}

	/**
	 * "T" trial, "F" free, "R" registered.
	 */
	public String getUserType() {
		return licence.getProperty("UserType");
	}

	public long getEvaluationDays() {
		return Long.parseLong(licence.getProperty("EvaluationDays", "0"));
	}

	public String getEvaluationExpiryDate() {
		return licence.getProperty("EvaluationExpiryDate");
	}

	/**
	 * A copy of the module's entries, or null for a module the licence does not name.
	 */
	public Properties getModuleProperties(String module) {
		Properties props = new Properties();
		String prefix = module + ".";
		for (String name : licence.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				props.setProperty(name.substring(prefix.length()), licence.getProperty(name));
			}
		}
		return props.isEmpty() ? null : props;
	}
}

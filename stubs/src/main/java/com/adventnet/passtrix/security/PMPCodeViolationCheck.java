// Stands in for the host application's file-path check.
package com.adventnet.passtrix.security;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPCodeViolationCheck {

	private static Logger logger = Logger.getLogger(PMPCodeViolationCheck.class.getName());

	/**
	 * A path may be accessed only when it lies inside the base folder.
	 */
	public static boolean isFileAccessAllowed(String baseDir, String path, boolean isDirectory) {
		if (baseDir == null || path == null) {
			return false;
		}
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		}
	}
}

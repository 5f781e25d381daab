// Stands in for the host application's PMPConstants.
package com.adventnet.passtrix;

public class PMPConstants {

	/** Upper bound of the id range; a primary and a secondary server would split it in half. */
	public static Long PMP_MAX_VALUE = Long.MAX_VALUE;
}

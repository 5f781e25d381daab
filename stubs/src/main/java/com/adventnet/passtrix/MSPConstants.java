// Stands in for the host application's MSPConstants.
package com.adventnet.passtrix;

public class MSPConstants {

	public static String IE_ADDON_URL = "";
}

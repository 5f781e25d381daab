package com.calvodex.amp;

import java.util.regex.Pattern;

public class AMPConstants {

	/**
	 * PARENT_ID of a top-level connection group: the root.
	 */
	public static final Long DEFAULT_PARENT_ID = 0L;

	/**
	 * Characters a file name may not hold.
	 */
	public static final Pattern FILENAME_UNSUPPORTED_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
}

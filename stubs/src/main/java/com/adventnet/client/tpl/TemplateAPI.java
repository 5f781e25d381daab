// Stands in for the host web client framework: the template helpers.
package com.adventnet.client.tpl;

public class TemplateAPI {

	/** Makes a search text safe inside a single-quoted SQL literal. */
	public static String getEscapedSearchString(String search) {
		if (search == null) {
			return null;
		}
		return search.replace("'", "''");
	}
}

// Stands in for the host security framework's output encoder.
package com.adventnet.iam.xss;

import java.util.Locale;

public class IAMEncoder {

	public static String encodeHTMLAttribute(String value) {
		return encode(value, "&#%d;");
	}

	public static String encodeJavaScript(String value) {
		return encode(value, "\\u%04x");
	}

	/**
	 * Keeps letters, digits, space and . - _ , as they are; writes every other character in the
	 * escape format, given its code.
	 */
	private static String encode(String value, String escapeFormat) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '-' || c == '_' || c == ',') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.ROOT, escapeFormat, (int) c));
			}
		}
		return sb.toString();
	}
}

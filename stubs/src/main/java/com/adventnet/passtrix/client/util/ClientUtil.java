// Stands in for the host application's client helper: request address, server flags and text escaping.
package com.adventnet.passtrix.client.util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ClientUtil {

	public static boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

	public static boolean isDemo = false;

	public static boolean isSlaveServer = false;

	public static boolean isMSSQLSlave = false;

	public static String getRemoteHost(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	public static String getRemoteHost(String hostName) {
		return hostName;
	}

	public static boolean isSlave() {
		return false;
	}

	public static boolean isMSSQLSlave() {
		return false;
	}

	public static boolean isPGSQLSlave() {
		return false;
	}

	/**
	 * Escapes backslashes, for values placed in LIKE patterns; quotes are left to
	 * TemplateAPI.getEscapedSearchString.
	 */
	public static String escapeSpecialCharacters(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\");
	}

	/**
	 * Puts a backslash before every occurrence of the given characters.
	 */
	public static String escapeChars(String value, String chars) {
		if (value == null || chars == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (chars.indexOf(c) != -1) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String encodeToHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean validateInput(String regex, String value) {
		return value != null && value.matches(regex);
	}

	/**
	 * True when the text holds characters outside the allowed plain text (markup brackets).
	 */
	public static boolean isWhiteListed(String content) {
		return content != null && (content.indexOf('<') != -1 || content.indexOf('>') != -1);
	}

	/**
	 * True when the text holds script content.
	 */
	public static boolean isBlackListed(String content) {
		if (content == null) {
			return false;
		}
		String lower = content.toLowerCase();
		return lower.contains("<script") || lower.contains("javascript:");
	}

	public static String getServerName() {
		return "localhost";
	}

	public static Integer getServerPort() {
		return Integer.getInteger("amp.port", 8080);
	}

	public static JSONObject getUserPerf() {
		return new JSONObject();
	}

	/**
	 * The master key file, kept under the data folder.
	 */
	public static String getConfKeyPath() {
		return new File(System.getProperty("amp.data.dir", "data"), "amp_key.key").getAbsolutePath();
	}
}

// Stands in for the host application's session chat store (no chat history is kept).
package com.adventnet.passtrix.utils;

public class ChatUtils {

	public static boolean deleteChat(String auditId, boolean approve) {
		return false;
	}
}

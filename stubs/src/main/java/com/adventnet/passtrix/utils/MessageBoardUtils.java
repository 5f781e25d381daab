// Stands in for the host application's message board (no message is posted).
package com.adventnet.passtrix.utils;

import java.util.Properties;

public class MessageBoardUtils {

	public static Properties getMessageBoardDetails() {
		Properties props = new Properties();
		props.put("message", "");
		props.put("notifyAdmin", Boolean.FALSE);
		props.put("isAlert", Boolean.FALSE);
		props.put("days", Integer.valueOf(0));
		props.put("hours", Integer.valueOf(0));
		props.put("userName", "");
		props.put("timeStamp", "");
		return props;
	}
}

/*
 * Declares a helpdesk integration's operations: a check returning a JSONObject, request
 * properties, an error message, and a view check that also accepts a JSONObject.
 */
package com.calvodex.ts;

import java.util.Properties;

import org.json.simple.JSONObject;

public interface TicketingSystemInterface
{
	JSONObject helpdeskCheck(String hdType, String awConnectionId, String userName, String serverName, String authToken) throws Exception; // Helpdesk Related Method

	Properties getRequestProperties();

	String getErrorMsg();

	boolean checkViewHelpDeskRequest(String hdType, Properties request, Properties properties, JSONObject helpdeskCheck) throws Exception;

}

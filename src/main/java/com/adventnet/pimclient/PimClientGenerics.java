/*
 * Builds menu items as JSON objects and filters them by the logged-in user's roles. Every builder
 * ends in the six-argument createMenuItem, which checks the user, validates the strings and
 * returns an empty object when the user is not allowed. Drop-downs add a sub-list id only to
 * non-empty items.
 */
package com.adventnet.pimclient;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.calvodex.amp.AMPUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class PimClientGenerics
{
	public static final JSONObject createMenuItem(String label, String role, String actionType, String actionCall) throws Exception
	{
		return createMenuItem(label , role , actionType ,actionCall, null,1);
	}

	public static final JSONObject createMenuItem(String label, String role, String actionType, String actionCall, String actionParam) throws Exception
	{
		return createMenuItem(label , role , actionType, actionCall, actionParam, 1);
	}

	/**
	 * Type 2 marks a drop-down and lets actionType be invalid; an invalid label, role or
	 * actionCall throws whatever the role check said.
	 */
	public static final JSONObject createMenuItem(String label,String role,String actionType,String actionCall, String actionParam, int type) throws Exception
	{
		final JSONObject menuItem = new JSONObject();
		// The role is checked before validation, so a denied user still gets exceptions for bad
		// strings.
		Boolean isValid = isUserWithRole(role, actionParam);

		if(!isValidString(label)) {
			isValid = false;
			throw new Exception ("Error!! Failed to create menu item. Label is invalid / NULL");
		}
		if(!isValidString(role)) {
			isValid = false;
			throw new Exception ("Error!! Failed to create menu item. Role is invalid / NULL");
		}
		if(!isValidString(actionType) && type != 2) {
			isValid = false;
			throw new Exception ("Error!! Failed to create menu item. Action View name is invalid / NULL for " + label);
		}
		if(!isValidString(actionCall)){
			isValid = false;
			throw new Exception ("Error!! Failed to create menu item. Action View name is invalid / NULL for " + label);
		}

		// False here yields an empty JSONObject, which mapMenuItems skips.
		if(isValid){
			menuItem.put("label", label);
			menuItem.put("role", role);
			menuItem.put("actionType", actionType);
			menuItem.put("actionCall", actionCall);
			menuItem.put("actionParam", actionParam);
			menuItem.put("isDropDown", type == 2);
		}
		return menuItem;
	}
	
	/**
	 * To check where user has required role for menu display
	 * @param role {@link String} to check
	 * @return boolean
	 * @throws Exception 
	 */
	private static boolean isUserWithRole(String role, String actionParam) throws Exception
	{
		Long userId = null;
		// With no credential the user is treated as lacking every role.
		if(AuthUtil.getUserCredential() != null)
		{
			userId = AuthUtil.getUserCredential().getUserId();
			if(!AMPPMPIntegUtil.isUserWithFeatureRole(userId, role))
			{
				return false;
			}
			ArrayList<String> connectionTypes = AMPUtils.getUserBasedConnectionTypesNames(userId, true);
			ArrayList<String> allConnectionTypes = AMPUtils.getDefaultConnectionTypeNameList();
			// The connection-type check applies only when actionParam is a default connection type
			// name; a param outside that list, such as a view name, skips it.
			if(actionParam != null && allConnectionTypes.contains(actionParam))
			{
				if(!connectionTypes.contains(actionParam))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	public static JSONObject createDropDownMenuItem(String label,String role,String actionName,Long sublistID) throws Exception
	{
		JSONObject menuItem = createMenuItem(label,role, "action" ,actionName,null,2);

		// Empty means the role check failed; leaving it empty keeps it filtered out.
		if(menuItem.length() != 0){
			menuItem.put("sublist",sublistID);
		}
		return menuItem;
	}

	/**
	 * Returns false for an empty string or the literal text "null".
	 */
	public static Boolean isValidString(final String text) {
		if(!text.isEmpty() && !"null".equals(text)){
			return true;
		}
		return false;
	}
}

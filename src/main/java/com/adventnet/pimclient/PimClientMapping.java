package com.adventnet.pimclient;

import com.adventnet.i18n.I18N;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PimClientMapping {

	/**
	 * Menu bars are keyed by ID, one map per category. The two view maps point view names at those
	 * IDs.
	 */
	public static HashMap<Long,JSONArray> leftMenuBarMap = new HashMap<Long,JSONArray>();
	public static HashMap<Long,JSONArray> topMenuBarMap = new HashMap<Long,JSONArray>();
	public static HashMap<String,Long> viewnameLeftMenubarMap = new HashMap<String,Long>();
	public static HashMap<String,Long> viewnameTopMenubarMap = new HashMap<String,Long>();
	
	/**
	 * Changes each item in place. The label is replaced by its I18N text, and a drop-down's
	 * numeric sublist by the bar stored under that ID in the same category. An unmapped ID gives
	 * null; a category other than 1 or 2 gives an empty array.
	 */
	private static void replaceSublists(JSONArray menuBar, int menuBarType) throws Exception
	{
		for(int i = 0; i < menuBar.length(); i++)
		{
			JSONObject element = (JSONObject) menuBar.get(i);
			
			// Both casts rely on createMenuItem, which sets label and isDropDown on every
			// non-empty item.
			String elementLabel = (String) element.get("label");
			elementLabel = I18N.getMsg(elementLabel, new Object[0]);
			element.put("label", elementLabel);
			
			Boolean isDropDown = (Boolean) element.get("isDropDown");
			if (isDropDown) 
			{
				Long sublistID = (Long) element.get("sublist");
				JSONArray subMenuItemList = new JSONArray();
				switch (menuBarType) 
				{
				case 1:
					subMenuItemList = leftMenuBarMap.get(sublistID);
					break;
				case 2:
					subMenuItemList = topMenuBarMap.get(sublistID);
					break;

				default:
					break;
				}
				element.put("sublist", subMenuItemList);
			}
		}
	}



	/**
	 * This method maps menu items to its corresponding views / usecases
	 * @param id {@link Long} can be viewId for menu bar or menu item sublistId
	 * @param menuBarCategory {@link Integer} can be left menubar, top menubar category
	 * @param menuList {@link JSONObject} list of menu items
	 * @throws Exception
	 */
	public static void mapMenuItems(Long id, int menuBarCategory, JSONObject... menuList) throws Exception
	{
		// With no items nothing is stored, so any earlier bar under id is kept.
		if(menuList.length <= 0)
		{
			return;
		}
		
		final JSONArray menuBar = new JSONArray(menuList);
		JSONArray finalMenuBar = new JSONArray();
		
		for(int i = 0; i < menuBar.length(); i++)
		{
			Object entry = menuBar.get(i);
			// Null entries appear as "null" once wrapped in the array and are skipped.
			if("null".equals(entry.toString())) 
			{
				continue;
			}

			JSONObject element = (JSONObject) entry;
			
			// Empty objects are items the current user is not allowed to see.
			if(element.length() != 0)
			{
				finalMenuBar.put(element);
			}
		}

		// Any category other than 1 or 2 stores nothing below.
		replaceSublists(finalMenuBar, menuBarCategory);

		/*
		 * Mapping the menu bar using its allocated unique ID 
		 */
		switch (menuBarCategory) 
		{
			case 1:
				leftMenuBarMap.put(id, finalMenuBar);
				break;
	
			case 2:
				topMenuBarMap.put(id, finalMenuBar);
				break;

			default:
				break;
		}
	}

	/**
	 * Maps used cases with its respective menu-bars
	 * @param viewName {@link String} Usecase Name
	 * @param category {@link Integer} Menu Bar category
	 * @param menubarId {@link Long} MenuBar ID
	 */
	public static void mapViewsWithMenubars(String viewName, int category, Long menubarId)
	{
		// Blank names and categories other than 1 or 2 are ignored. A repeated name replaces its
		// earlier ID.
		if(viewName == null || viewName.trim().isEmpty())
		{
			return;	
		}
		
		switch (category) 
		{
			case 1:
				viewnameLeftMenubarMap.put(viewName, menubarId);
				break;
	
			case 2:
				viewnameTopMenubarMap.put(viewName, menubarId);
				break;
				
			default:
				break;
		}
	}

	/**
	 * This method returns whether a use case contains left navigator/menubar or not
	 * @param viewName {@link String} 
	 * @return {@link Boolean} 
	 * @throws Exception
	 */
	public static Boolean hasLeftNavig(String viewName) throws Exception
	{
		// True for any mapped view, even when no bar is stored under its ID.
		if(viewnameLeftMenubarMap.containsKey(viewName))
		{
			return true;
		}
		return false;
	}

	/**
	 * This method returns a use cases left navigator/menubar 
	 * @param viewName {@link String} 
	 * @return {@link JSONArray} List of JSONObjects
	 * @throws Exception
	 */
	public static JSONArray getLeftNavigator(String viewName) throws Exception
	{
		Long leftMenubarId = null;
		if(viewnameLeftMenubarMap.containsKey(viewName))
		{
			leftMenubarId = viewnameLeftMenubarMap.get(viewName);
		}
		else
		{
			return new JSONArray();
		}
		// An unmapped view gets an empty array, but a mapped view whose ID has no stored bar gets
		// null.
		return leftMenuBarMap.get(leftMenubarId);
	}

	/**
	 * This method returns whether a use case contains top navigator/menubar or not
	 * @param viewName {@link String} 
	 * @return {@link Boolean} 
	 * @throws Exception
	 */
	public static Boolean hasTopMenubar(String viewName) throws Exception
	{
		if(viewnameTopMenubarMap.containsKey(viewName))
		{
			return true;
		}
		return false;
	}

	/**
	 * This method returns a use cases top navigator/menubar 
	 * @param viewName {@link String} 
	 * @return {@link JSONArray} List of JSONObjects
	 * @throws Exception
	 */
	public static JSONArray getTopMenubar(String viewName) throws Exception
	{
		// Returns null when a mapped ID has no stored bar. An unmapped view gets an empty array.
		Long menubarId = viewnameTopMenubarMap.get(viewName);
		if(menubarId != null)
		{
			return topMenuBarMap.get(menubarId);
		}
		return new JSONArray();
	}
	
}

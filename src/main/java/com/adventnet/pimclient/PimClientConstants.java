/*
 * Builds the connection-management menus for the current user and registers them with
 * PimClientMapping. Bar ids come from a static counter, and initMenuItems creates each item
 * through PimClientGenerics. It then maps the sub-menus, then the bars that contain them, and
 * finally which view shows which bar. Items the user lacks a role for come back empty and are
 * dropped when mapped. A drop-down's sub-list is looked up when its parent bar is mapped, so
 * sub-menus must be registered first.
 */
package com.adventnet.pimclient;

import com.adventnet.passtrix.client.util.ClientUtil;

import org.json.JSONObject;

public class PimClientConstants
{
	/**
	 * Shared counter behind the bar ids below; static fields initialise in textual order, so each
	 * pre-increment hands out the next value.
	 */
	public static Long menuBarId = 1L;

	/**
	 * Left navigator bar id 1, taken before the counter moves.
	 */
	public static final Long MANAGECONNECTIONNAVIGATOR = menuBarId;
	/**
	 * Id 2: the sub-list that the discover drop-down points to.
	 */
	public static final Long DISCOVERCONNECTIONSSUBNAVIGATOR = ++menuBarId;

	/**
	 * Ids 3, 4 and 5: the connections view top bar and its two drop-down sub-lists.
	 */
	public static final Long CONNECTIONSVIEWTOPMENUBAR =  ++menuBarId;
	public static final Long ADDCONNECTIONSUBMENU = ++menuBarId;
	public static final Long MOREACTIONSUBMENU = ++menuBarId;


	/*
	 * Connection navigator menu
	 */
	public static JSONObject connectionNavigMenu;
	public static JSONObject connectionGroupsNavigMenu;
	public static JSONObject connectionSettingsNavigMenu;
	public static JSONObject discoverConnectionsNavigMenu;
	public static JSONObject windowsDiscovery;
	public static JSONObject linuxDiscovery;


	/*
	 * Connections view top menu bar
	 */
	public static JSONObject addConnection;
	public static JSONObject addSSHConnectionMenu;
	public static JSONObject addTelnetConnectionmenu;
	public static JSONObject addRDPConnection;
	public static JSONObject addVncConnection;
	public static JSONObject addSqlConnection;
	public static JSONObject addHttpsConnection;
	public static JSONObject importConnectionFromFile;

	public static JSONObject deleteConnection;
	public static JSONObject moreActions;

	public static JSONObject uploadSCPMenu;
	public static JSONObject downloadSCPMenu;
	public static JSONObject transferFilesMenu;

	public static JSONObject bulkAdvancedSettingsMenu;
	public static JSONObject bulkEditMenu;
	public static JSONObject bulkAccessControlMenu;

	public static final String MANAGECONNECTIONSVIEW = "ManageConnectionView";
	public static final String CONNECTIONSVIEW = "ConnectionsView";
	public static final String CONNECTIONGROUPVIEW = "ConnectionGroupView";
	public static final String DISCOVERCONNECTIONVIEW = "DiscoverConnectionView";
	public static final String WINDOWSDISCOVERY = "ImportFromAD";
	public static final String DISCOVERYHOMEVIEW = "DiscoveryHomeView";

	public static final String ADDCONNECTION = "addConnection";
	public static final String SSH = "ssh";
	public static final String TELNET = "telnet";
	public static final String VNC = "vnc";
	public static final String RDP = "rdp";
	public static final String SQL = "sql";
	public static final String HTTPS = "https";

	public static final String DELETE_CONNECTION = "deleteConnection";
	public static final String IMPORT_CONN_FROM_FILE = "importFromCSV"; 

	/**
	 * Must run while a user credential is present, since every item is filtered by that user's
	 * roles, so these fields then hold that user's menus. Items are built first, then the mapping
	 * calls read these fields.
	 */
	public static void initMenuItems() throws Exception
	{

		//=============================Manage Connection navigator===========================
		connectionNavigMenu 			= PimClientGenerics.createMenuItem("js.connections", "ManageConnection", "customContext", CONNECTIONSVIEW);
		connectionGroupsNavigMenu 		= PimClientGenerics.createMenuItem("js.connection_groups", "AddConnectionGroup", "customContext", CONNECTIONGROUPVIEW);
		connectionSettingsNavigMenu 	= PimClientGenerics.createMenuItem("js.connection_settings", "ConnectionSetting", "customContext", "test");


		//=============================Connection subnavigator===========================
		windowsDiscovery = PimClientGenerics.createMenuItem("js.common.windows","DiscoverConnection","action", "loadJSP", WINDOWSDISCOVERY);
		// Five-argument form: actionType is "action", actionCall names the handler, and the view
		// name goes in actionParam.
		linuxDiscovery = PimClientGenerics.createMenuItem("js.common.linux", "DiscoverConnection","action", "loadCustomLayout",DISCOVERYHOMEVIEW);

		//Top Navigation subnavigator list
		discoverConnectionsNavigMenu 	= PimClientGenerics.createDropDownMenuItem("js.resources.discover", "DiscoverConnection", "test", DISCOVERCONNECTIONSSUBNAVIGATOR);


		//=============================Connections View Top Menubar===========================
		addSSHConnectionMenu 			= PimClientGenerics.createMenuItem("amp.manage.Connection.AddSSHConnectionButton", "AddConnection", "action","addConnection", SSH);
		// Each add item passes its protocol as actionParam, so the item comes back empty, and is
		// later dropped, when the user may not use that connection type.
		addRDPConnection 				= PimClientGenerics.createMenuItem("amp.manage.Connection.AddRDPConnectionButton", "AddConnection", "action","addConnection", RDP);
		addVncConnection 				= PimClientGenerics.createMenuItem("amp.manage.Connection.AddVNCConnectionButton", "AddConnection", "action","addConnection", VNC);
		addSqlConnection 				= PimClientGenerics.createMenuItem("amp.manage.Connection.AddSQLConnectionButton", "AddConnection", "action","addConnection", SQL);
		addHttpsConnection 				= PimClientGenerics.createMenuItem("amp.manage.Connection.AddHTTPSConnectionButton", "AddConnection", "action","addConnection", HTTPS);


		// Drop-down whose sub-list id 4 is swapped for the mapped add items when the top bar is
		// mapped.
		addConnection 					= PimClientGenerics.createDropDownMenuItem("amp.manage.Connections.AddConnectionButton", "AddConnection", "test", ADDCONNECTIONSUBMENU);
		deleteConnection 				= PimClientGenerics.createMenuItem("amp.manage.Connections.DeleteConnectionButton", "DeleteConnection", "action", "deleteConnection");
		importConnectionFromFile 		= PimClientGenerics.createMenuItem("pmp.mid.Import_from_CSV", "ImportConnection", "action", IMPORT_CONN_FROM_FILE);

		//=================SCP=========================================================

		uploadSCPMenu 					= PimClientGenerics.createMenuItem("amp.scp.upload_files", "UploadFileLinux","action","scpConnection", "upload");
		downloadSCPMenu 				= PimClientGenerics.createMenuItem("amp.scp.download_files", "DownloadFileLinux", "action","scpConnection", "download");
		transferFilesMenu 				= PimClientGenerics.createMenuItem("amp.scp.transfer_files", "TransferFileLinux", "action","scpConnection", "transfer");

		//======================More Actions=======================================
		bulkAdvancedSettingsMenu    	= PimClientGenerics.createMenuItem("amp.scp.configure_advanced_settings", "ConnectionSetting", "action", "bulkadvancedSettings");
		bulkAccessControlMenu 			= PimClientGenerics.createMenuItem("jsp.resources.ResourceView.Configure_Access_Control", "AccessControl_Bulk", "action", "bulkAccessControl");
		bulkEditMenu 					= PimClientGenerics.createMenuItem("Edit", "EditConnection", "action","bulkEditConnection");

		// Points at sub-list 5, which mapTopMenuBar fills before the top bar that holds this
		// drop-down.
		moreActions 					= PimClientGenerics.createDropDownMenuItem("jsp.ResourceView.More_Actions", "ManageConnection", "test", MOREACTIONSUBMENU);


		//Mapping Calls
		mapLeftMenuBar();
		mapTopMenuBar();

		//Map views with menubars
		mapViewsAndMenuBars();
	}

/*==============================================================================================================================
											Mapping calls
  =============================================================================================================================*/

	private static void mapLeftMenuBar() throws Exception
	{
		// Category 1 stores into the left bar map; on Windows both discovery entries go under
		// sub-list 2, elsewhere only the Linux one.
		if(ClientUtil.isWindows)
		{
			PimClientMapping.mapMenuItems(DISCOVERCONNECTIONSSUBNAVIGATOR,1,windowsDiscovery,linuxDiscovery);
		}
		else
		{
			PimClientMapping.mapMenuItems(DISCOVERCONNECTIONSSUBNAVIGATOR,1,linuxDiscovery);
		}
		
		// Mapped after sub-list 2 so the discover drop-down finds its entries; reversing these
		// calls would leave that lookup empty.
		PimClientMapping.mapMenuItems(MANAGECONNECTIONNAVIGATOR,1,connectionNavigMenu, connectionGroupsNavigMenu,discoverConnectionsNavigMenu);
	}

	private static void mapTopMenuBar() throws Exception
	{
		// Category 2 targets the top bar map; sub-lists 4 and 5 are stored here before bar 3,
		// which embeds them.
		PimClientMapping.mapMenuItems(ADDCONNECTIONSUBMENU,2,addRDPConnection,addSSHConnectionMenu, addVncConnection, addSqlConnection, addHttpsConnection);
		PimClientMapping.mapMenuItems(MOREACTIONSUBMENU,2,bulkAdvancedSettingsMenu,bulkEditMenu, bulkAccessControlMenu,deleteConnection);
		PimClientMapping.mapMenuItems(CONNECTIONSVIEWTOPMENUBAR,2,addConnection,importConnectionFromFile,moreActions);
	}

	/**
	 * This method will map the viewnames with their appropriate menubars
	 * @throws Exception
	 */
	public static void mapViewsAndMenuBars () throws Exception
	{
		// Views are keyed by name: ManageConnectionView gets left bar 1 and ConnectionsView gets
		// top bar 3, and ViewModel reads the top-bar entry by view name.
		PimClientMapping.mapViewsWithMenubars(MANAGECONNECTIONSVIEW, 1, MANAGECONNECTIONNAVIGATOR);
		PimClientMapping.mapViewsWithMenubars(CONNECTIONSVIEW, 2, CONNECTIONSVIEWTOPMENUBAR);
	}
	
	/**
	 * Adds a left bar for ConnectionsView holding only the group tree item, separate from the bars
	 * initMenuItems builds.
	 */
	public static void initializeConnectionView() throws Exception
	{
		JSONObject treeView = PimClientGenerics.createMenuItem("js.connection_group.group_tree", "AddConnectionGroup", "customContext", "parentChildTree");
		// Id 5 here keys the left bar map, which is apart from the top bar map where
		// MOREACTIONSUBMENU also uses 5, so neither replaces the other.
		PimClientMapping.mapMenuItems(5L, 1, treeView);
		
		// Category 1 gives ConnectionsView a left bar next to its top bar 3 from
		// mapViewsAndMenuBars.
		PimClientMapping.mapViewsWithMenubars(CONNECTIONSVIEW, 1, 5L);
	}
}

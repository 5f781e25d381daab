package com.adventnet.pimclient;

import com.adventnet.passtrix.client.util.ClientUtil;

import org.json.JSONObject;

public class PimClientConstants {

	/**
	 * Counter for the menubar ids below. Each constant takes the next value in declaration order:
	 * 1, 2, 3, 4, 5 for MANAGECONNECTIONNAVIGATOR through MOREACTIONSUBMENU, so reordering the
	 * declarations changes the ids.
	 */
	public static Long menuBarId = new Long(1L);

	// MENUBAR IDS FOR FIRST PARENT NAVIGATOR
	public static final Long MANAGECONNECTIONNAVIGATOR = menuBarId;
	/**
	 * The chained assignment adds 1 to the counter and stores the result in both the counter and
	 * the constant. Adding to a Long makes a new object, so earlier constants keep their values.
	 */
	public static final Long DISCOVERCONNECTIONSSUBNAVIGATOR = menuBarId = menuBarId + 1;

	// MENUBAR IDS FOR SECOND PARENT TOP MENUBAR
	public static final Long CONNECTIONSVIEWTOPMENUBAR = menuBarId = menuBarId + 1;

	// MENUBAR IDS FOR SUBMENUBARS
	public static final Long ADDCONNECTIONSUBMENU = menuBarId = menuBarId + 1;
	public static final Long MOREACTIONSUBMENU = menuBarId = menuBarId + 1;
	// CONNECTION NAVIGATORS
	public static JSONObject connectionNavigMenu;
	public static JSONObject connectionGroupsNavigMenu;
	public static JSONObject connectionSettingsNavigMenu;
	public static JSONObject discoverConnectionsNavigMenu;

	// DISCOVER CONNECTION SUBMENUS
	public static JSONObject windowsDiscovery;
	public static JSONObject linuxDiscovery;

	// CONNECTIONLISTVIEW TOP MENUBAR
	public static JSONObject addConnection;
	public static JSONObject addSSHConnectionMenu;
	public static JSONObject addTelnetConnectionmenu;
	public static JSONObject addRDPConnection;
	public static JSONObject addVncConnection;
	public static JSONObject addSqlConnection;
	public static JSONObject importConnectionFromFile;
	public static JSONObject deleteConnection;
	public static JSONObject moreActions;

	// SCP ACTIONS
	public static JSONObject uploadSCPMenu;
	public static JSONObject downloadSCPMenu;
	public static JSONObject transferFilesMenu;
	public static JSONObject bulkAdvancedSettingsMenu;

	// VIEW LIST
	public static final String MANAGECONNECTIONSVIEW = "ManageConnectionView";
	public static final String CONNECTIONSVIEW = "ConnectionsView";
	public static final String CONNECTIONGROUPVIEW = "ConnectionGroupView";
	public static final String DISCOVERCONNECTIONVIEW = "DiscoverConnectionView";
	public static final String WINDOWSDISCOVERY = "ImportFromAD";

	public static final String DISCOVERYHOMEVIEW = "DiscoveryHomeView";

	// URL PARAMS - ACTIVATE CONDITIONS
	public static final String ADDCONNECTION = "addConnection";
	public static final String SSH = "ssh";
	public static final String TELNET = "telnet";
	public static final String VNC = "vnc";
	public static final String RDP = "rdp";
	public static final String SQL = "sql";
	public static final String DELETE_CONNECTION = "deleteConnection";
	public static final String IMPORT_CONN_FROM_FILE = "importFromCSV";

	/**
	 * Builds every menu item before the three mapping calls at the end, because those calls read
	 * these static fields and would get null if they ran earlier.
	 */
	public static void initMenuItems() throws Exception {

		connectionNavigMenu = PimClientGenerics.createMenuItem("js.connections", "ManageConnection", "customContext", CONNECTIONSVIEW);
		connectionGroupsNavigMenu = PimClientGenerics.createMenuItem("js.connection_groups", "AddConnectionGroup", "customContext", CONNECTIONGROUPVIEW);
		connectionSettingsNavigMenu = PimClientGenerics.createMenuItem("js.connection_settings", "ConnectionSetting", "customContext",
				"test");

		// The Windows and Linux items share the DiscoverConnection key but use different actions
		// and targets.
		windowsDiscovery = PimClientGenerics.createMenuItem("js.common.windows", "DiscoverConnection", "action", "loadJSP", "ImportFromAD");

		linuxDiscovery = PimClientGenerics.createMenuItem("js.common.linux", "DiscoverConnection", "action", "loadCustomLayout",
				"DiscoveryHomeView");

		// DISCOVER CONNECTIONS SUBMENU
		discoverConnectionsNavigMenu = PimClientGenerics.createDropDownMenuItem("js.resources.discover", "DiscoverConnection",
				 "test", DISCOVERCONNECTIONSSUBNAVIGATOR);		

		addSSHConnectionMenu = PimClientGenerics.createMenuItem("amp.manage.Connection.AddSSHConnectionButton", "AddConnection", "action",
				"addConnection", "ssh");
	

		addRDPConnection = PimClientGenerics.createMenuItem("amp.manage.Connection.AddRDPConnectionButton", "AddConnection", "action",
				"addConnection", "rdp");

		addVncConnection = PimClientGenerics.createMenuItem("amp.manage.Connection.AddVNCConnectionButton", "AddConnection", "action",
				"addConnection", "vnc");
		addSqlConnection = PimClientGenerics.createMenuItem("amp.manage.Connection.AddSQLConnectionButton", "AddConnection", "action",
				"addConnection", "sql");
		// This dropdown is linked by ADDCONNECTIONSUBMENU to the four add items that mapTopMenuBar
		// maps under that id.
		addConnection = PimClientGenerics.createDropDownMenuItem("amp.manage.Connections.AddConnectionButton",
				"AddConnection", "test", ADDCONNECTIONSUBMENU);
		deleteConnection = PimClientGenerics.createMenuItem("amp.manage.Connections.DeleteConnectionButton",
				"DeleteConnection", "action", DELETE_CONNECTION);

		importConnectionFromFile = PimClientGenerics.createMenuItem("pmp.mid.Import_from_CSV", "ImportConnection",
				"action", IMPORT_CONN_FROM_FILE);

		uploadSCPMenu = PimClientGenerics.createMenuItem("amp.scp.upload_files", "UploadFileLinux", "action",
				"scpConnection", "upload");
		downloadSCPMenu = PimClientGenerics.createMenuItem("amp.scp.download_files", "DownloadFileLinux", "action",
				"scpConnection", "download");
		transferFilesMenu = PimClientGenerics.createMenuItem("amp.scp.transfer_files", "TransferFileLinux", "action",
				"scpConnection", "transfer");
		
		bulkAdvancedSettingsMenu = PimClientGenerics.createMenuItem("amp.scp.configure_advanced_settings","ConnectionSetting","action","bulkadvancedSettings");
		

		// This dropdown is linked by MOREACTIONSUBMENU to the items mapped under that id.
		moreActions = PimClientGenerics.createDropDownMenuItem("jsp.ResourceView.More_Actions", "ManageConnection", "test",
				MOREACTIONSUBMENU);

		mapLeftMenuBar();
		mapTopMenuBar();
		mapViewsAndMenuBars();
	}

	// MAP THE MENU BARS FOR THE PARENT NAVIGATOR
	private static void mapLeftMenuBar() throws Exception {
		// The Windows discovery entry is offered only when ClientUtil.isWindows is set; otherwise
		// only Linux discovery is listed.
		if (ClientUtil.isWindows){
			PimClientMapping.mapMenuItems(DISCOVERCONNECTIONSSUBNAVIGATOR, 1, windowsDiscovery, linuxDiscovery);
		}
		else{
			PimClientMapping.mapMenuItems(DISCOVERCONNECTIONSSUBNAVIGATOR, 1, linuxDiscovery);
		
		}
		PimClientMapping.mapMenuItems(MANAGECONNECTIONNAVIGATOR, 1, connectionNavigMenu, connectionGroupsNavigMenu,
				discoverConnectionsNavigMenu);
	}

	// MAP THE MENU BARS FOR THE TOP MENU BAR
	private static void mapTopMenuBar() throws Exception {
		// Level 2 is used for top menubar ids, and level 1 for the navigator ids in
		// mapLeftMenuBar.
		PimClientMapping.mapMenuItems(ADDCONNECTIONSUBMENU, 2, addRDPConnection, addSSHConnectionMenu,addVncConnection,addSqlConnection);
		PimClientMapping.mapMenuItems(MOREACTIONSUBMENU, 2, bulkAdvancedSettingsMenu ,deleteConnection);
		PimClientMapping.mapMenuItems(CONNECTIONSVIEWTOPMENUBAR, 2, addConnection, importConnectionFromFile, moreActions);
	}

	// MAP THE VIEWS WITH MENU BARS
	public static void mapViewsAndMenuBars() throws Exception {
		PimClientMapping.mapViewsWithMenubars(MANAGECONNECTIONSVIEW, 1, MANAGECONNECTIONNAVIGATOR);
		PimClientMapping.mapViewsWithMenubars(CONNECTIONSVIEW, 2, CONNECTIONSVIEWTOPMENUBAR);

	}

	/**
	 * This is not called from initMenuItems. It maps the group tree item under the literal id 5
	 * and attaches it to CONNECTIONSVIEW at level 1.
	 */
	public static void initializeConnectionView() throws Exception {
		JSONObject treeView = new JSONObject();
		treeView = PimClientGenerics.createMenuItem("js.connection_group.group_tree", "AddConnectionGroup", "customContext", "parentChildTree");
		PimClientMapping.mapMenuItems(5L, 1, treeView);
		PimClientMapping.mapViewsWithMenubars(CONNECTIONSVIEW, 1, 5L);

	}

}

package com.adventnet.pimclient;

import com.adventnet.passtrix.client.util.ClientUtil;

import org.json.JSONObject;

public class PimClientConstants {
	
		
		/**
		 * Counter for the menubar ids below. Each constant takes the next value, so after class
		 * initialisation it holds 5, the last id handed out.
		 */
		public static Long menuBarId = new Long(1);
		
		//---Menubar Ids------------------//
		/*
		 1				Manage Connection Navigator
		 2				Discover Connections Subnavigator
		 3				Connections View Top Menubar
		 4				Add Connection Submenu
		 5				More Actions Submenu
		 */
		
		public static final Long MANAGECONNECTIONNAVIGATOR = menuBarId;
		/**
		 * The assignment writes the incremented value back into menuBarId before the constant
		 * stores it. The ids therefore run 1, 2, 3, 4, 5 in textual order, and moving or inserting
		 * a line renumbers every constant after it.
		 */
		public static final Long DISCOVERCONNECTIONSSUBNAVIGATOR = menuBarId = ( menuBarId + 1); 
		public static final Long CONNECTIONSVIEWTOPMENUBAR = menuBarId = (menuBarId + 1);
		public static final Long ADDCONNECTIONSUBMENU = menuBarId = (menuBarId+1); 
		public static final Long MOREACTIONSUBMENU = menuBarId = (menuBarId+1);
		
		//---JSON MenuItems---------------//
		public static JSONObject connectionNavigMenu,connectionGroupsNavigMenu,connectionSettingsNavigMenu,
		 discoverConnectionsNavigMenu,windowsDiscovery,linuxDiscovery, addConnection,
		 addSSHConnectionMenu,addTelnetConnectionmenu,addRDPConnection,addVncConnection,addSqlConnection,
		 importConnectionFromFile, deleteConnection, moreActions,uploadSCPMenu,downloadSCPMenu,
		 transferFilesMenu,bulkAdvancedSettingsMenu,bulkEditMenu;
		
		//-----------------------------//
		
		public static final String MANAGECONNECTIONSVIEW = "ManageConnectionView";
		public static final String CONNECTIONSVIEW = "ConnectionsView";
		public static final String CONNECTIONGROUPVIEW = "ConnectionGroupView";
		public static final String DISCOVERCONNECTIONVIEW = "DiscoverConnectionView";
		public static final String WINDOWSDISCOVERY = "ImportFromAD";
		public static final String DISCOVERYHOMEVIEW = "DiscoveryHomeView";
		/**
		 * These strings repeat literals passed in initMenuItems, such as "ConnectionsView",
		 * "addConnection" and "ssh". Change both places together.
		 */
		public static final String ADDCONNECTION= "addConnection";
		public static final String SSH= "ssh";
		public static final String TELNET= "telnet";
		public static final String VNC= "vnc";
		public static final String RDP= "rdp";
		public static final String SQL= "sql";

		public static final String DELETE_CONNECTION = "deleteConnection";
		public static final String IMPORT_CONN_FROM_FILE = "importFromCSV";
		/**
		 * Every item must be created before the map calls run, because the mapping methods read
		 * these static fields. Calling them earlier would pass nulls.
		 */
		public static void initMenuItems() throws Exception
		{
			connectionNavigMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("js.connections", "ManageConnection", "customContext", "ConnectionsView");
			connectionGroupsNavigMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("js.connection_groups", "AddConnectionGroup", "customContext", "ConnectionGroupView");
			connectionSettingsNavigMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("js.connection_settings", "ConnectionSetting", "customContext", "test");
			
			windowsDiscovery = com.adventnet.pimclient.PimClientGenerics.createMenuItem("js.common.windows", "DiscoverConnection", "action", "loadJSP", "ImportFromAD");
			linuxDiscovery =  com.adventnet.pimclient.PimClientGenerics.createMenuItem("js.common.linux", "DiscoverConnection", "action", "loadCustomLayout", "DiscoveryHomeView");
			// A dropdown item carries a submenu id instead of a target. Its children are attached
			// to that id in mapLeftMenuBar or mapTopMenuBar.
			discoverConnectionsNavigMenu = com.adventnet.pimclient.PimClientGenerics.createDropDownMenuItem("js.resources.discover", "DiscoverConnection", "test",  DISCOVERCONNECTIONSSUBNAVIGATOR);
			
			
			addSSHConnectionMenu=  com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.manage.Connection.AddSSHConnectionButton", "AddConnection", "action", "addConnection", "ssh");
			addRDPConnection=  com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.manage.Connection.AddRDPConnectionButton", "AddConnection", "action", "addConnection", "rdp");
			addVncConnection=  com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.manage.Connection.AddVNCConnectionButton", "AddConnection", "action", "addConnection", "vnc");
			addSqlConnection=  com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.manage.Connection.AddSQLConnectionButton", "AddConnection", "action", "addConnection", "sql");
			addConnection = com.adventnet.pimclient.PimClientGenerics.createDropDownMenuItem("amp.manage.Connections.AddConnectionButton", "AddConnection", "test", ADDCONNECTIONSUBMENU);
			deleteConnection = com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.manage.Connections.DeleteConnectionButton", "DeleteConnection", "action", "deleteConnection");
			importConnectionFromFile = com.adventnet.pimclient.PimClientGenerics.createMenuItem("pmp.mid.Import_from_CSV", "ImportConnection", "action", "importFromCSV");
			
			uploadSCPMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.scp.upload_files", "UploadFileLinux", "action", "scpConnection", "upload");
			downloadSCPMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.scp.download_files", "DownloadFileLinux", "action", "scpConnection", "download");
			transferFilesMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.scp.transfer_files", "TransferFileLinux", "action", "scpConnection", "transfer");
			bulkAdvancedSettingsMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("amp.scp.configure_advanced_settings", "ConnectionSetting", "action", "bulkadvancedSettings");
			bulkEditMenu = com.adventnet.pimclient.PimClientGenerics.createMenuItem("Edit", "EditConnection", "action", "bulkEditConnection");
			moreActions = com.adventnet.pimclient.PimClientGenerics.createDropDownMenuItem("jsp.ResourceView.More_Actions", "ManageConnection", "test", MOREACTIONSUBMENU);
			mapLeftMenuBar();
			mapTopMenuBar();
			mapViewsAndMenuBars();
		}
		
		private static void mapLeftMenuBar () throws Exception
		{
			
			// On Windows both discovery entries are listed, Windows first. Elsewhere only the
			// Linux entry is mapped.
			if(ClientUtil.isWindows)
			PimClientMapping.mapMenuItems(DISCOVERCONNECTIONSSUBNAVIGATOR,1,windowsDiscovery,linuxDiscovery);
			else 
				PimClientMapping.mapMenuItems(DISCOVERCONNECTIONSSUBNAVIGATOR,1,linuxDiscovery);
			PimClientMapping.mapMenuItems(MANAGECONNECTIONNAVIGATOR,1,connectionNavigMenu,connectionGroupsNavigMenu,discoverConnectionsNavigMenu);
			

		}
		
		private static void mapTopMenuBar() throws Exception
		{
			

			
			// The two submenus are filled under the same ids that the addConnection and
			// moreActions dropdowns were built with.
			PimClientMapping.mapMenuItems(ADDCONNECTIONSUBMENU,2,addRDPConnection,addSSHConnectionMenu,addVncConnection,addSqlConnection);
			PimClientMapping.mapMenuItems(MOREACTIONSUBMENU,2,bulkAdvancedSettingsMenu,bulkEditMenu,deleteConnection);

			
			PimClientMapping.mapMenuItems(CONNECTIONSVIEWTOPMENUBAR,2,addConnection,importConnectionFromFile,moreActions);
	
		}
		
		public static void mapViewsAndMenuBars() throws Exception
		{
			PimClientMapping.mapViewsWithMenubars(MANAGECONNECTIONSVIEW, 1, MANAGECONNECTIONNAVIGATOR);
			PimClientMapping.mapViewsWithMenubars(CONNECTIONSVIEW, 2, CONNECTIONSVIEWTOPMENUBAR);
		}
		  /**
		   * This is not called from initMenuItems. It attaches a second bar to CONNECTIONSVIEW
		   * with the number 1, next to the top menubar mapped with 2.
		   */
		  public static void initializeConnectionView() throws Exception{
			  JSONObject treeView = new JSONObject();
			  // 5 is also the value MOREACTIONSUBMENU receives from the counter above.
			  Long CONNECTIONGROUPSLEFTBAR = 5l;
			  treeView = com.adventnet.pimclient.PimClientGenerics.createMenuItem("js.connection_group.group_tree", "AddConnectionGroup", "customContext", "parentChildTree");
			  PimClientMapping.mapMenuItems(CONNECTIONGROUPSLEFTBAR, 1, treeView);
			  PimClientMapping.mapViewsWithMenubars(CONNECTIONSVIEW, 1, CONNECTIONGROUPSLEFTBAR);
		  }
		
		
}

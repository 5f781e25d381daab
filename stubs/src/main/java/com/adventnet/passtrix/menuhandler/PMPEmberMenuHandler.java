// Stands in for the host application's row-menu handler of its table views.
package com.adventnet.passtrix.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import org.json.JSONObject;

public class PMPEmberMenuHandler {

	/** Called once per view before its rows' menus are built. */
	public void initMenuHandler(ViewContext viewContext) {
	}

	/** 1 shows the menu item for the current row, 0 hides it. */
	public int handleMenuItem(String menuItemName, ViewContext viewContext, TransformerContext context) {
		return 1;
	}

	/** The options of a shown menu item; the handler fills them in place. */
	public JSONObject getExtraOptions(String menuItemName, ViewContext viewContext, TransformerContext context) throws Exception {
		return new JSONObject();
	}

	/** Attributes of the whole row menu; null when there are none. */
	public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext context) throws Exception {
		return null;
	}
}

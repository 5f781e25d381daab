/*
 * Adjusts menu items of several table views on top of PMPEmberMenuHandler. handleMenuItem lets the
 * superclass decide first and only refines a result of 1, using the row's MEMBERSHIP_STATUS or the
 * host platform. getExtraOptions starts from the superclass's option object and, keyed on the
 * view's unique id and the menu item name, adds icon classes, tooltips, localized labels, or a
 * dialog configuration and URL for group association. Any view and item pair not listed comes back
 * as the superclass built it.
 */
package com.calvodex.amp.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.ConnectionGroupUtils;

import org.json.JSONObject;

public class AMPMenuHandler extends PMPEmberMenuHandler {
    public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext tc) throws Exception {
        return null;
    }

    public void initMenuHandler(ViewContext viewContext) {

    }

    @Override
    public int handleMenuItem(String menuItemName, ViewContext vc, TransformerContext tc) {
        // Any value other than 1 from the superclass is returned unchanged, so the checks below
        // can only turn a 1 into 0, never the reverse.
        int superMethodValue = super.handleMenuItem(menuItemName, vc, tc);
        if (superMethodValue != 1) {
            return superMethodValue;
        }
        int result = 1;
        // Associate and Dissociate test the same row property in opposite ways, so when the
        // superclass gave 1 for both, exactly one keeps 1: a row with MEMBERSHIP_STATUS 2 gets 0
        // for Associate and 1 for Dissociate, and a row with no status gets the opposite.
        if ("AssociateMenuItem".equals(menuItemName)) {
            Long status = (Long) tc.getAssociatedPropertyValue("MEMBERSHIP_STATUS");
            if (status != null) {
                result = 0;
            }
        } else if ("DissociateMenuItem".equals(menuItemName)) {
            Long status = (Long) tc.getAssociatedPropertyValue("MEMBERSHIP_STATUS");
            if (status == null) {
                result = 0;
            }
        } else if ("DiscoverRemoteAppMenuItemId".equals(menuItemName)) {
            // Remote app discovery drops to 0 whenever ClientUtil.isWindows is false.
            if(!ClientUtil.isWindows){
                result = 0;
            }
        }
        return result;

    }

    @Override
    public JSONObject getExtraOptions(String menuItemName, ViewContext vc, TransformerContext context) throws Exception {
        // Every branch adds keys to this same superclass-built object, so superclass keys survive
        // unless overwritten here.
        JSONObject menuDetails = super.getExtraOptions(menuItemName, vc, context);
        String viewName = vc.getUniqueId();
        if ("ConnectionGroupView".equals(viewName)) {
            switch (menuItemName) {
                case "GroupAssociationMenuItem": {
                    final String cssClass;
                    final String src;
                    final String url;
                    final String dialogConfig;
                    src = "/themes/passtrix/images/actions.png";
                    // The row's group id feeds both the localized dialog title, through the group
                    // name, and the dialog URL's query string.
                    Long groupId = (Long) context.getAssociatedPropertyValue("GROUP_ID");
                    cssClass = "icon-asso-res iconlf mar15imp";
                    String groupName = ConnectionGroupUtils.getConnectionGroupName(groupId);
                    // Only the title is HTML-attribute encoded before being spliced into this
                    // hand-built JSON text; the other fields are fixed, including width 1110 and
                    // #AMP_HOME as the element the dialog is appended to.
                    dialogConfig = "{\"title\" : \"" + IAMEncoder.encodeHTMLAttribute(I18NUtil.getMsg("amp.connection_group.associate_connection_to_group", new String[]{groupName})) + "\", \"layoutName\" : \"components/connection-group-association\", \"modal\" : \"true\", \"width\" : 1110 , \"appendTo\":\"#AMP_HOME\"}";
                    menuDetails.put("cssClass", cssClass);
                    // For group id 7 this gives
                    // GroupAssociationTableView.ec?CONNECTION_GROUP_ID=7.
                    url = "GroupAssociationTableView.ec" + "?" + "CONNECTION_GROUP_ID" + "=" + groupId;
                    menuDetails.put("url", url);
                    menuDetails.put("action", "invokeMenuAction");
                    menuDetails.put("src", src);
                    menuDetails.put("dialogConfig", dialogConfig);
                    break;
                }
                case "GroupActionMenuItem": {
                    String cssClass = "icon-resource-action iconlf mar35imp";
                    menuDetails.put("cssClass", cssClass);
                    menuDetails.put("action","menuAction");
                    break;
                }
            }
        } else if ("GroupAssociationTableView".equals(viewName)) {
            switch (menuItemName) {
                case "AssociateMenuItem": {
                    // Grant and revoke styling and localized labels only; which row shows which
                    // item is decided in handleMenuItem.
                    menuDetails.put("cssClass", "hand grant");
                    menuDetails.put("displayString", I18NUtil.getMsg("amp.connection_group.add_to_group"));
                    break;
                }
                case "DissociateMenuItem": {
                    menuDetails.put("cssClass", "hand revoke");
                    menuDetails.put("displayString", I18NUtil.getMsg("amp.connection_group.remove_from_group"));
                    break;
                }
            }
        } else if ("remoteAppTableView".equals(viewName)) {
            final String title;
            switch (menuItemName) {
                // Each remote app action sets an icon, enables the action trigger and installs
                // inline Tip and UnTip handlers showing the localized title; title is final, so
                // each case assigns it exactly once.
                case "EditRemoteAppMenuItem": {
                    menuDetails.put("menuIcon", "hand icon-edit iconlf normal");
                    title = I18N.getMsg("java.GeneralTransformer.Edit_RemoteApp");
                    menuDetails.put("actionTriggerEnabled", true);
                    menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
                    menuDetails.put("onMouseOutMethod", "UnTip(this);");
                    break;
                }
                case "DeleteRemoteAppMenuItem": {
                    menuDetails.put("menuIcon", "hand icon-delete iconlf normal");
                    title = I18N.getMsg("jsp.admin.remoteApp.delete");
                    menuDetails.put("actionTriggerEnabled", true);
                    menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
                    menuDetails.put("onMouseOutMethod", "UnTip(this);");
                    break;
                }
                case "AssociateConnectionsMenuItem": {
                    menuDetails.put("menuIcon", "icon-configuration iconlf normal hand");
                    title = I18N.getMsg("java.GeneralTransformer.configre_connection_app");
                    menuDetails.put("actionTriggerEnabled", true);
                    menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
                    menuDetails.put("onMouseOutMethod", "UnTip(this);");
                }
            }
        }
        return menuDetails;
    }


}

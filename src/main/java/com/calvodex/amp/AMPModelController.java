/*
 * Builds the JSON models that front-end templates render for connection, connection-group,
 * remote-app, dashboard, settings, support and admin views. getModelAsJSON picks one branch by the
 * view name in the ViewContext's model, starting from an object holding the CSRF cookie value
 * under pmpcp and the view name, then adds a template name and data fetched from helper utilities.
 * getContextModel does the same for table contexts, keyed by the contextView request parameter,
 * using the private view-template builders. The Ampadmin branch calls getAdminMain, which collects
 * four section wrappers whose menu items appear only for feature roles the request's user holds.
 * No fields are written; every call builds fresh objects.
 */
package com.calvodex.amp;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.security.PMPSecurityUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.UserUtils;
import com.adventnet.persistence.Row;
import com.adventnet.pimclient.CustomView;
import com.adventnet.pimclient.PimClientConstants;
import com.adventnet.pimclient.PimClientMapping;
import com.calvodex.amp.utils.AMPSupportPageUtil;

import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.adventnet.passtrix.role.Roles.FeatureRole;

public class AMPModelController extends DefaultViewController {

    /**
     * Records from this logger appear under PMPSecurityUtil's logger name and follow the level
     * configuration set for that name, not one for this class.
     */
    private static Logger log = Logger.getLogger(PMPSecurityUtil.class.getName());

    /**
     * Delegates to DefaultViewController unchanged; all view-specific data is assembled by
     * getModelAsJSON instead.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception{
        super.updateViewModel(viewCtx);
    }
    /**
     * Returns the model for one view, chosen by exact, case-sensitive match on the view name. A
     * view name that matches no branch falls through the whole chain and returns only pmpcp and
     * viewName, with no templateName or layoutName key.
     */
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception{
        // Runs on every call, before any branch, so it is never skipped whichever view is
        // requested.
        PimClientConstants.initMenuItems();//init menu items constants
        HttpServletRequest request = viewContext.getRequest();
        // The user id is read once up front; only the ConfigureGroupAdvSettings and
        // AMPDashboardView branches use it.
        Long userId =PersistenceHandler.getUserId(request);
        String viewName = viewContext.getModel().getViewName();

        //RightPane template model
        JSONObject formDetails = new JSONObject();

        //CSRF cookie
        String pmpcp = SecurityUtil.getCSRFCookie(request);
        // Kept under pmpcp in every branch except AMPDashboardView, which replaces this object and
        // hands pmpcp to CustomView's constructor instead.
        formDetails.put("pmpcp", pmpcp);

        formDetails.put("viewName", viewName);
        // The management page uses the generic template with a left navigation whose default
        // context view is ConnectionsView; createDefaultView adds that navigation only if
        // PimClientMapping reports one for this view name.
        if("ManageConnectionView".equals(viewName)){
            String defContextView = "ConnectionsView";
            formDetails.put("viewTemplate", createDefaultView(viewName, defContextView));
            formDetails.put("templateName", "amp-generic");
        }
        else if ("AddConnectionGroupView".equals(viewName)) {
            // The default and other group titles and the empty-name message are translated here on
            // the server and sent as text, unlike the DISPLAY_TEXT keys in the ConnectionsView
            // branch.
            formDetails.put("DEFAULT_GROUP_TITLE", I18NUtil.getMsg("java.amp.connection_group.default_group_title"));
            formDetails.put("OTHER_GROUP_TITLE", I18NUtil.getMsg("java.amp.connection_group.other_group_title"));
            formDetails.put("EMPTY_GROUP_NAME_MESSAGE", I18NUtil.getMsg("amp.connetion_group.name_cannot_be_empty"));

            //Fetch connectionGroups to display in dropdown
            JSONArray parentArray = ConnectionGroupUtils.getConnectionGroups();
            // PARENT_LIST is added only when at least one group exists, so with no groups the
            // template finds the key missing rather than an empty array.
            if(parentArray.length()>0){
                formDetails.put("PARENT_LIST",parentArray);
            }
            formDetails.put("templateName", "components/add-connection-group");
        }else if ("DeleteConnectionGroupView".equals(viewName)) {
            // GROUP_ID may be sent several times; every value is resolved into an id and name pair
            // for the delete confirmation.
            String[] groupIds = AuthorizationUtil.getParameterValues(request, "GROUP_ID");
            JSONArray groupIdNamePair = ConnectionGroupUtils.getGroupIdNamePair(groupIds);
            formDetails.put("ID_NAME_PAIR_OBJECT",groupIdNamePair);
            formDetails.put("templateName", "components/delete-connection-group");
        }else if ("EditConnectionGroup".equals(viewName)) {
            // Long.parseLong throws NumberFormatException when GROUP_ID is absent or not a number,
            // for example "12a", so the request fails before any lookup runs.
            Long groupId = Long.parseLong(request.getParameter("GROUP_ID"));
            Row connectionGroupDetails = ConnectionGroupUtils.getConnectionGroupDetails(groupId);

            // When no row exists for the id, nothing beyond pmpcp and viewName is added, not even
            // templateName.
            if(connectionGroupDetails!=null) {
               String groupName = (String) connectionGroupDetails.get("GROUP_NAME");
               String groupDescription = (String) connectionGroupDetails.get("GROUP_DESCRIPTION");
                formDetails.put("GROUP_NAME",groupName);
                formDetails.put("GROUP_DESCRIPTION",groupDescription);
                formDetails.put("GROUP_ID", groupId);
                formDetails.put("EMPTY_GROUP_NAME_MESSAGE", I18NUtil.getMsg("amp.connetion_group.name_cannot_be_empty"));
                formDetails.put("templateName", "components/edit-connection-group");
            }
        }else if ("ConfigureGroupAdvSettings".equals(viewName)) {
            // Same parsing rule as the edit branch: a missing or non-numeric GROUP_ID throws
            // before the group is read.
            Long groupId = Long.parseLong(request.getParameter("GROUP_ID"));
            Row connectionGroupDetails = ConnectionGroupUtils.getConnectionGroupDetails(groupId);
            // Applicable connections are fetched before the row check, so this lookup runs even
            // for a group that does not exist; getJSONArray throws JSONException if the result has
            // no CONNECTIONS array.
            JSONObject connections = ConnectionGroupUtils.getApplicableConnectionsForGroup(groupId, userId);
            JSONArray allConnections = connections.getJSONArray("CONNECTIONS");
            if(connectionGroupDetails!=null) {
                String groupName = (String) connectionGroupDetails.get("GROUP_NAME");
                String groupDescription = (String) connectionGroupDetails.get("GROUP_DESCRIPTION");
                formDetails.put("GROUP_NAME",groupName);
                formDetails.put("GROUP_DESCRIPTION",groupDescription);
                formDetails.put("GROUP_ID", groupId);
                formDetails.put("EMPTY_GROUP_NAME_MESSAGE", I18NUtil.getMsg("amp.connetion_group.name_cannot_be_empty"));
                // The whole CONNECTIONS array goes in as resIds, and isBulk is set to the boolean
                // true for the shared bulk-configure template.
                formDetails.put("resIds",allConnections);
                formDetails.put("isBulk",true);
                formDetails.put("templateName", "bulk-configure");
            }
        }else if("ConnectionsView".equals(viewName)){
            // ConnectionsView builds its left navigation inline instead of through
            // createDefaultView, because the menu entries depend on which feature roles the user
            // holds.
            PimClientConstants.initializeConnectionView();
            JSONObject viewTemplate = new JSONObject();
            JSONObject leftNavigModel = new JSONObject();
            JSONObject contextModel = new JSONObject();
            JSONArray leftMenuList = new JSONArray();

            // The ManageConnection role adds two entries, all and favourite connections. Each
            // entry carries an ID, an ACTIONS name and an i18n key as DISPLAY_TEXT, so translation
            // is left to the template.
            if(request.isUserInRole(FeatureRole.get("ManageConnection").roleName)) {
                JSONObject leftMenu = new JSONObject();
                leftMenu.put("ID","allConnections");
                leftMenu.put("ACTIONS","showAllConnections");
                leftMenu.put("DISPLAY_TEXT","js.amp.connection_group.all_connection");
                leftMenuList.put(leftMenu);


                leftMenu = new JSONObject();
                leftMenu.put("ID","favouriteConnections");
                leftMenu.put("ACTIONS","showFavouriteConnections");
                leftMenu.put("DISPLAY_TEXT","js.amp.connection_group.favourite_connection");
                leftMenuList.put(leftMenu);
            }
            // Entries are appended in a fixed order: connections, sessions, file transfer. A user
            // holding only RemoteSessionRecording gets a list with just the allSessions entry.
            if(request.isUserInRole(FeatureRole.get("RemoteSessionRecording").roleName)) {
                JSONObject leftMenu = new JSONObject();
                leftMenu.put("ID","allSessions");
                leftMenu.put("ACTIONS","showAllSessions");
                leftMenu.put("DISPLAY_TEXT","js.amp.connection.sessions");
                leftMenuList.put(leftMenu);
            }

            // File transfer is gated by its own role, independent of the two checks above.
            if(request.isUserInRole(FeatureRole.get("RemoteSession_FileTransfer").roleName)) {
                JSONObject leftMenu = new JSONObject();
                leftMenu.put("ID","transferFiles");
                leftMenu.put("ACTIONS","showTransferFiles");
                leftMenu.put("DISPLAY_TEXT","js.amp.scp.transfer_files");
                leftMenuList.put(leftMenu);
            }

            if(request.isUserInRole(FeatureRole.get("AddConnectionGroup").roleName)) {
                // The flag is set only when the role is held; without it the key is absent rather
                // than false.
                leftNavigModel.put("IS_CONNECTION_GROUP_ROLE",true);
            }
                // These lines run whatever roles are held, so a user with none of them still gets
                // a left navigation, tree view enabled, with an empty leftMenu array.
                leftNavigModel.put("leftMenu",leftMenuList);
                leftNavigModel.put("isLeftNavigNeeded",true);
                leftNavigModel.put("isTreeView",true);
                leftNavigModel.put("leftNavigType","default");
                // Unlike createDefaultView, the default context is parentChildTree and
                // isLeftNavigNeeded and isTreeView are forced to true instead of asking
                // PimClientMapping.
                leftNavigModel.put("defContextView","parentChildTree");
                leftNavigModel.put("leftNavigBar",PimClientMapping.getLeftNavigator(viewName));
                viewTemplate.put("leftNavigModel",leftNavigModel);
                // contextModel is placed here as an empty object.
                viewTemplate.put("contextModel",contextModel);

                formDetails.put("viewTemplate",viewTemplate);

                // The navigation model sits under viewTemplate.leftNavigModel, alongside the empty
                // contextModel, for the amp-connections component.
                formDetails.put("templateName", "components/amp-connections");

        }
        else if("GatewaySettingView".equals(viewName)){
            formDetails.put("templateName", "components/show-gateway-settings");
            // Gateway settings are read at request time through AMPUtils and embedded whole under
            // gatewaySettingsData.
            formDetails.put("gatewaySettingsData", AMPUtils.getGatewaySettings());
        }
        else if("remoteAppView".equals(viewName)){
            // The remote-app list reuses the admin table template, naming the table view it should
            // show.
            formDetails.put("templateName", "components/show-table-from-admin");
            formDetails.put("tableViewName","remoteAppTableView");
        }
        else if("addRemoteAppView".equals(viewName)){
            // Adding a remote app needs only the template; the edit branch below fills the same
            // template with existing values.
            formDetails.put("templateName", "components/add-remote-app");
        }
        else if("EditRemoteApp".equals(viewName)){
            // Without APPLICATION_ID the branch adds nothing, leaving no templateName; a
            // non-numeric value makes Long.parseLong throw.
            String appIdStr = request.getParameter("APPLICATION_ID");
            if (appIdStr != null) {
                // Editing reuses the add template. isEdit is the string "true", not a boolean, and
                // appId is the raw parameter string rather than the parsed number.
                formDetails.put("templateName", "components/add-remote-app");
               Map<String, String> data = AMPUtils.getRemoteAppDetails(Long.parseLong(appIdStr));
               formDetails.put("refName",data.get("refName"));
               formDetails.put("appName",data.get("appName"));
               // The params entry of the details map is exposed to the template under the key
               // parameters.
               formDetails.put("parameters",data.get("params"));
               formDetails.put("isEdit","true");
               formDetails.put("appId",appIdStr);
            }

        }
        else if("ShowDeletRemoteAppDialouge".equals(viewName)){
            // Every APPLICATION_ID value is taken, so several apps can be listed in one delete
            // dialog.
            String appIdStrArr[]  = AuthorizationUtil.getParameterValues(request, "APPLICATION_ID");
            formDetails.put("message", I18NUtil.getMsg("amp.remoteApp.delete.following"));
            // The names array is filled by AMPUtils from the same id array and placed under names
            // for the generic delete-items template.
            String names[] = AMPUtils.getRemoteAppNames(appIdStrArr);
            formDetails.put("names", names);
            formDetails.put("templateName", "components/show-delete-items");
            formDetails.put("actionName", "deleteRemoteApp");
            // The same id array is put under both actionParams and appIds; deleteRemoteApp is the
            // action name passed to the template.
            formDetails.put("actionParams", appIdStrArr);
            formDetails.put("appIds", appIdStrArr);
        }
        else if("Ampadmin".equals(viewName)){
            // The admin page sets layoutName rather than templateName; adminMenu holds the four
            // section wrappers from getAdminMain.
            formDetails.put("layoutName", "components/amp-admin");
            formDetails.put("adminMenu",getAdminMain(request));
        }
        else if("AMPDashboardView".equals(viewName)){
            String customTemplateName = "amp-dashboard-loader";
            // This branch throws away the object built so far and returns CustomView's template
            // model, so pmpcp and viewName reach the result only through CustomView, which
            // receives both along with the dashboard data for this user.
            CustomView dashboardView = new CustomView(viewName, pmpcp,customTemplateName,new AMPDashboard().getAMPDashboard(userId));
            formDetails = dashboardView.getTemplateModel();
        }else if ("AssociateConnections".equals(viewName)) {
            String appIdStr = request.getParameter("APPLICATION_ID");
            // As with EditRemoteApp, a missing APPLICATION_ID adds nothing and a non-numeric one
            // throws NumberFormatException.
            if(appIdStr != null){
              formDetails.put("connectionsDetails",ConnectionUtils.getConnectionsForApp(Long.parseLong(appIdStr)));
              formDetails.put("appId",appIdStr);
              formDetails.put("templateName", "components/associate-connections");
            }
          }
        else if("GeneralSettings".equals(viewName)){
			formDetails.put("templateName", "components/general-settings");
			// General settings data is built from the request by AMPUtils and placed under data.
			formDetails.put("data",AMPUtils.getGeneralSettingsJson(request));
        }       
        else if("SupportPage".equals(viewName)){
            // Support information is fetched on each call and placed under SUPPORT_INFO for the
            // support-page template.
            JSONObject supportInfo = AMPSupportPageUtil.getSupportPageInfo();
            formDetails.put("templateName", "support-page");
            formDetails.put("SUPPORT_INFO",supportInfo);
        }
        else if("AMPUserPersonalSettings".equals(viewName)){
            // The personal settings page and the language-change confirmation below put the same
            // data under data and differ only in template.
            formDetails.put("data",AMPUtils.getUserPersonalSettingsData(request));
            formDetails.put("templateName","personalize");
        }
        else if("ConformLanguageChange".equals(viewName)){
            formDetails.put("data",AMPUtils.getUserPersonalSettingsData(request));
            formDetails.put("templateName","Confirm-Change-Language");
        }
          else if("EditUserConnType".equals(viewName)) {
            // The full array of USER_ID request values is stored, so every submitted id reaches
            // the template.
            formDetails.put("USER_ID", AuthorizationUtil.getParameterValues(request, "USER_ID"));
            formDetails.put("templateName", "edit-user-connection-type-template");
          }
        else if("discoverRemoteAppView".equals(viewName)) {
            formDetails.put("templateName", "components/discover-remote-app");
            // The discovery page starts in its initial state: domain details for the connection
            // picker, an empty remote-app list and selected id, not fetched, not loading, and
            // blank.
            formDetails.put("connectionNames",ManageConnections.getWindowsDomainDetails());
            formDetails.put("remoteAppList","");
            formDetails.put("isFetched",false);
            formDetails.put("isLoading",false);
            formDetails.put("isBlank",true);
            formDetails.put("selectedRid","");
        }
        // Every branch adds keys to the same object, except the dashboard branch, which replaced
        // it.
        return formDetails;
    }

    //For fetching table data
    public static JSONObject getContextModel(HttpServletRequest request) throws Exception
    {
        // Starts empty, so a missing or unknown contextView returns {}. The three checks below are
        // separate ifs, but a single name can match at most one of them.
        JSONObject contextModel = new JSONObject();
        String viewName = request.getParameter("contextView");
        SecurityUtil.getCSRFCookie(request);
        if("ConnectionsView".equals(viewName))
        {
           Long userId = PersistenceHandler.getUserId(request);
           // The user id is spliced into a query string; for user 42 it reads
           // USERID=42&VIEW_NAME=PasswordTab&GROUP_TYPE=All%20My%20Password, with %20 as the
           // URL-encoded space.
           String tableParams = "USERID="+userId+"&VIEW_NAME=PasswordTab&GROUP_TYPE=All%20My%20Password";
           // The connections context shows the GroupPasswordsAMP table; the top menu is looked up
           // for the ConnectionsView name, not the table name.
           contextModel = createCustomView("GroupPasswordsAMP", tableParams,true,viewName);

        }
        if("ConnectionGroupView".equals(viewName))
        {
            // tableParams is null here, and org.json's put with a null value removes the key, so
            // the view template carries no tableParams entry at all.
            contextModel = createTableView("ConnectionGroupView", null);

        }
        if("DiscoveryHomeView".equals(viewName)){
            // The discovery view is wrapped under viewTemplate here, while the two helpers above
            // return objects that already contain viewTemplate, so all three results share that
            // outer shape.
            contextModel.put("viewTemplate",createCustomView(viewName));
        }


        return contextModel;
    }
    //To create Custom Table View
    private static JSONObject createCustomView(String tableViewName,String tableParams,Boolean topMenuNeeded,String viewName) throws Exception {
        // Builds a non-default table view wrapped as {viewTemplate: {...}}. The topMenuNeeded
        // argument is not read; the top menu depends only on PimClientMapping's answer for
        // viewName.
        JSONObject formDetails = new JSONObject();
        JSONObject viewTemplate = new JSONObject();
        JSONObject topMenuModel = new JSONObject();
        // The menu bar lookup is keyed on the outer view name, while the table itself is named by
        // tableViewName.
        Boolean hasTopMenu = PimClientMapping.hasTopMenubar(viewName);

        viewTemplate.put("isDefTableView",false);
        viewTemplate.put("hasTopMenubar",hasTopMenu);

        if(hasTopMenu){
            topMenuModel.put("topMenuType","default");
            topMenuModel.put("topMenuBar",PimClientMapping.getTopMenubar(viewName));
        }
        // menuBarModel is always put, holding an empty object when there is no top menu bar, so
        // the key is present in both cases.
        viewTemplate.put("menuBarModel",topMenuModel);// add menu bar model
        viewTemplate.put("hasTableView", true);
        viewTemplate.put("tableViewName",tableViewName);
        viewTemplate.put("tableParams",tableParams);
        formDetails.put("viewTemplate", viewTemplate);
        return formDetails;
    }

    //To create Default Table View
    private static JSONObject createTableView(String tableViewName, String tableParams) throws Exception {
        // Default table views get isDefTableView true and no menu bar model, wrapped as
        // {viewTemplate: {...}} like createCustomView's result.
        JSONObject formDetails = new JSONObject();
        JSONObject viewTemplate = new JSONObject();
        viewTemplate.put("isDefTableView",true);
        viewTemplate.put("tableViewName",tableViewName);
        viewTemplate.put("tableParams",tableParams);
        formDetails.put("viewTemplate", viewTemplate);

        return formDetails;
    }

    //To create Default Generic View
    private JSONObject createDefaultView(String viewName, String defContextView) throws Exception{
        // Unlike the static builders, this returns the view template itself, not wrapped; the
        // ManageConnectionView branch places it under viewTemplate.
        JSONObject viewTemplate = new JSONObject();
        JSONObject leftNavigModel = new JSONObject();
        Boolean hasLeftNavig = PimClientMapping.hasLeftNavig(viewName);
        // isLeftNavigNeeded stores the mapping's answer; type, default context view and navigation
        // bar are added only when it is true, so a view without navigation gets just that false
        // flag.
        leftNavigModel.put("isLeftNavigNeeded",hasLeftNavig);

        if(hasLeftNavig){
            leftNavigModel.put("leftNavigType","default");
            leftNavigModel.put("defContextView",defContextView);
            leftNavigModel.put("leftNavigBar",PimClientMapping.getLeftNavigator(viewName));
        }
        viewTemplate.put("leftNavigModel",leftNavigModel);

        return  viewTemplate;
    }

    //  For Discovery Page custom view
    private static JSONObject createCustomView(String viewName) {
        // Builds the discovery context, returned bare; getContextModel wraps it under
        // viewTemplate.
        JSONObject viewParams = new JSONObject();
        JSONObject discoveryViewParams = new JSONObject();
        // The profile type is passed as a ready-made query fragment string, not as a separate key
        // and value.
        discoveryViewParams.put("discoveryProfileType","profileType=4");
        // The slave flag is read from ClientUtil's static field at the moment the view is built.
        discoveryViewParams.put("isSlaveServer",ClientUtil.isSlaveServer);
        // Marks a custom, non-table context so the template takes the discovery path instead of a
        // table view.
        viewParams.put("isCustomContextView",true);
        viewParams.put("viewName",viewName);
        viewParams.put("isDiscoveryView", true);
        viewParams.put("isDiscoveryTableView", false);
        viewParams.put("discoveryParams",discoveryViewParams);


        return viewParams;
    }

    /**
     * Sections are appended in a fixed order: authentication, session settings, configuration,
     * then server settings. All four are always present; a section whose items are all filtered
     * out still appears with isEmpty set.
     */
    private  static JSONArray  getAdminMain(HttpServletRequest request) throws Exception{
        final JSONArray adminPageSections = new JSONArray();
        adminPageSections.put(adminAuthenticationMenu(request));
        adminPageSections.put(adminSessionSetting(request));
        adminPageSections.put(adminConfiguration(request));
        adminPageSections.put(adminServerSetting(request));
        return adminPageSections;
    }

    /**
     * Collects authentication items in the order AD, Azure AD, LDAP, SAML, RADIUS, smart card,
     * two-factor, each only when the user holds its role.
     */
    private static JSONObject adminAuthenticationMenu(HttpServletRequest request) throws Exception{
         final JSONArray adminPageItems = new JSONArray();
         JSONObject adminMenuJson=new JSONObject();
         JSONObject adminMenuJsonWrapper=new JSONObject();
        // The section title is translated on the server; item labels below are translated the same
        // way.
        adminMenuJsonWrapper.put("containerTitle",I18N.getMsg("java.adminTab.Authentication"));
        //AD authentication settings
        if (request.isUserInRole(FeatureRole.get("ActiveDirectory").roleName)){
            // Each item shares one shape: translated search terms, a hover tip built as a
            // JavaScript call with the translated name inside single quotes, menu name and icon
            // path, then either a target or the slave flag.
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.ActiveDirectoryKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("java.PciReportUtil.Active_Directory")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("java.PciReportUtil.Active_Directory"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/active-dir.svg");
            // On a slave server the item keeps its label but gets slave true and no href or
            // action.
            if (!ClientUtil.isSlave()) {
                // A non-slave server that is neither Windows nor demo gets a 500-wide error dialog
                // instead of the AD server list; Windows or demo servers link to the list. So AD
                // has three outcomes, where other items have two.
                if (!ClientUtil.isWindows && !ClientUtil.isDemo) {
                    adminMenuJson.put("emberAction",true);
                    adminMenuJson.put("methodName","showAdminDialogamp");
                    adminMenuJson.put("url","/LinuxADError.ec?isFromViewSch=false");
                    adminMenuJson.put("width","500");
                    adminMenuJson.put("title",I18N.getMsg("jsp.admin.admin.titleAD_not_supported_in_Linux"));
                }else{
                    adminMenuJson.put("href","#/amp/Ampadmin/ADServerList");

                }

            }else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);

        }
        //AZURE AD
        if(request.isUserInRole(FeatureRole.get("AzureAD").roleName)){
            // A fresh object per item keeps items from sharing one JSONObject in the array; the AD
            // item above used the one made at declaration, which is safe only because it comes
            // first.
            adminMenuJson= new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.AzureKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("java.PciReportUtil.Azure_AD")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("java.PciReportUtil.Azure_AD"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/azure-ad.svg");
            if (!ClientUtil.isSlave()) {
                // Non-slave servers get a client-side route under the Ampadmin admin path.
                adminMenuJson.put("href","#/amp/Ampadmin/AzureAD");
            }
            else{
                adminMenuJson.put("slave",true);
            }

            adminPageItems.put(adminMenuJson);
        }
        //ldap
        if(request.isUserInRole(FeatureRole.get("LDAPServer").roleName)){
            adminMenuJson=new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.LDAPKeyTermss"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("java.PciReportUtil.LDAP")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("java.PciReportUtil.LDAP"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/ldap.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/LDAPServerList");
            }
            else{
                adminMenuJson.put("slave",true);

            }
            adminPageItems.put(adminMenuJson);
        }

        //SAML SSO
        if (!MSPUtil.isMSPEnabled || MSPUtil.isMSPOrgInThread()) {
            // SAML is offered when MSP mode is off, or when an MSP org is in the current thread,
            // and even then only with the SAMLSingleSignOn role.
            if (request.isUserInRole(FeatureRole.get("SAMLSingleSignOn").roleName)) {
                adminMenuJson = new JSONObject();
                adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.SAMLSSOKeyTerms"));
                adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("java.PciReportUtil.SAML_SSO")+"',this)");
                adminMenuJson.put("onmouseout","UnTip(this)");
                adminMenuJson.put("menuName",I18N.getMsg("java.PciReportUtil.SAML_SSO"));
                adminMenuJson.put("imagesrc","ampclient/styles/icons/saml.svg");
                if (!ClientUtil.isSlave()) {
                    adminMenuJson.put("href","#/amp/Ampadmin/SsoConfig");
                }
                else{
                    adminMenuJson.put("slave",true);
                }

                adminPageItems.put(adminMenuJson);
            }
        }
        //add RADIUS Settings Menu Item
        if (request.isUserInRole(FeatureRole.get("RadiusServer").roleName)) { 
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.RadiusKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("java.PciReportUtil.Radius")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("java.PciReportUtil.Radius"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/radius-auth.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/RadiusSettingsView");
            }
            else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
         //Smart Card Settings
        if (request.isUserInRole(FeatureRole.get("SmartCard").roleName)) {
            // The smart-card item takes its hover tip and label from pmp.vct keys rather than the
            // java.PciReportUtil keys the other items use.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.smartCardKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("pmp.vct.Smart_Card_Authentication")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("pmp.vct.Smart_Card_Authentication"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/certificates.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/SmartCardAuth");
            }
            else{
                adminMenuJson.put("slave",true);

            }
            adminPageItems.put(adminMenuJson);
        }
         //TwoFactor AUthentication
         if (request.isUserInRole(FeatureRole.get("TwoFactor").roleName)) {
            // Two-factor is the last authentication item, so it appears at the end of the section
            // whenever its role is held.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.TwoFactorKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("java.PciReportUtil.Twofactor_Authentication")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("java.PciReportUtil.Twofactor_Authentication"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/2fa.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/TwoFactorConfig");
            }
            else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
        // A section with no permitted items carries isEmpty true and no menuItemsarray key; with
        // items it has menuItemsarray and no isEmpty key.
        if(adminPageItems.length()>0){
            adminMenuJsonWrapper.put("menuItemsarray",adminPageItems);
        }
        else{
            adminMenuJsonWrapper.put("isEmpty",true);
        }
        return adminMenuJsonWrapper;
    }

    /**
     * Collects session-related items: recording, landing servers, event logging, help desk,
     * gateway, remote apps and access requests, each behind its own role.
     */
    private static JSONObject adminSessionSetting(HttpServletRequest request) throws Exception {

        final JSONArray adminPageItems = new JSONArray();
        JSONObject adminMenuJson=new JSONObject();
        JSONObject adminMenuJsonWrapper=new JSONObject();
        adminMenuJsonWrapper.put("containerTitle",I18N.getMsg(".index.Session.Settings"));
        //Session Recording Settings Menu Item
        if (request.isUserInRole(FeatureRole.get("RemoteSessionRecording_Configure_Global").roleName)) {
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.sessionRecKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.Session_Recording")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Session_Recording"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/session-recordings.svg");
            // Dialog items set emberAction with methodName showAdminDialogamp, a server url, a
            // width string and a translated title, instead of an href.
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("emberAction",true);
                adminMenuJson.put("methodName","showAdminDialogamp");
                adminMenuJson.put("url","/ConfigureSessionRecording_Global.ec?isFromJsp=true&isGlobal=true");
                adminMenuJson.put("width","800");
                adminMenuJson.put("title",I18N.getMsg("jsp.admin.admin.Session_Recording"));
            }
            else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }

        //add Landing severs Menu Item
        if (request.isUserInRole(FeatureRole.get("LandingServer").roleName)) {
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.LandingServerKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.Landing_servers_for_SSH__Telnet")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Landing_servers_for_SSH__Telnet"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/ls-rdp-ssh.svg");
            // Landing servers use a plain route on non-slave servers, the same as most link items.
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/LandingServer");
            }else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }


        //event Logging
        if (request.isUserInRole(FeatureRole.get("EventLogging").roleName)) {
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.syslogKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.PasswordNotify.SNMP_Trap_Syslog_Settings")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.PasswordNotify.SNMP_Trap_Syslog_Settings"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/syslog-settings.svg");
            if (!ClientUtil.isSlave()) {
                // jsAction items carry a ready-made javascript: onclick string, here opening the
                // event logging page in a 960-wide dialog with the translated title in its title=
                // argument.
                adminMenuJson.put("jsAction",true);
                adminMenuJson.put("onclick","javascript:centreDialog('/EventLoggingConfig.ec','title="+I18N.getMsg("jsp.PasswordNotify.SNMP_Trap_Syslog_Settings")+"','960')");
            }
            else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
         //HelpDesk Integration
         if (request.isUserInRole(FeatureRole.get("HelpDeskIntegration").roleName)) {
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.ticketSysKeyTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.HelpDesk_Integrate")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.HelpDesk_Integrate"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/ticketing-system-integ.svg");
            // Help desk integration opens a client-side route rather than a dialog.
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/HelpDeskIntegrate");
            }
            else{
                adminMenuJson.put("slave",true);
            }

            adminPageItems.put(adminMenuJson);
        }
         //Gateway Setttings
         if (request.isUserInRole(FeatureRole.get("PMPSettings").roleName)) {
            // The PMPSettings role gating gateway settings also gates Log Level and General
            // Settings in adminServerSetting and the unmapped email item in adminConfiguration.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.GateWayTerms"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.Gateway_Settings")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Gateway_Settings"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/gateway-settings.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("emberAction",true);
                adminMenuJson.put("methodName","showAdminDialogamp");
                adminMenuJson.put("url","/GatewaySettingView.ec");
                adminMenuJson.put("width","600");
                adminMenuJson.put("title",I18N.getMsg("jsp.admin.admin.Gateway_Settings"));
            }
            else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
        if ( request.isUserInRole(FeatureRole.get("ManageRemoteApp").roleName)) {
          adminMenuJson = new JSONObject();
          adminMenuJson.put("data-search", I18N.getMsg("java.adminTab.RemoteAppTerms"));
          adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.remoteApp")+"',this)");
          adminMenuJson.put("onmouseout","UnTip(this)");
          adminMenuJson.put("menuName", I18N.getMsg("jsp.admin.admin.remoteApp"));
          adminMenuJson.put("imagesrc", "ampclient/styles/icons/remote-app.svg");
          if (!ClientUtil.isSlave()) {
            // The nonJSP route suffix also appears on the general, security and breach settings
            // routes.
            adminMenuJson.put("href","#/amp/Ampadmin/remoteAppView/nonJSP");
          }
          else{
            adminMenuJson.put("slave",true);
          }
            adminPageItems.put(adminMenuJson);
        }
         if (request.isUserInRole(FeatureRole.get("AccessControl_Authorize").roleName)) {
            // Access request release is the last session item and needs the
            // AccessControl_Authorize role.
            adminMenuJson = new JSONObject();
          adminMenuJson.put("data-search", I18N.getMsg("java.adminTab.AccessRequestsKeyTerms"));
          adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.amp.admin.Connection_BRAccess_Requests")+"',this)");
          adminMenuJson.put("onmouseout","UnTip(this)");
          adminMenuJson.put("menuName", I18N.getMsg("jsp.amp.admin.Connection_BRAccess_Requests"));
          adminMenuJson.put("imagesrc", "ampclient/styles/icons/pwd-access-request.svg");
          if (!ClientUtil.isSlave()) {
            adminMenuJson.put("href","#/amp/Ampadmin/RequestRelease");
          }
          else{
            adminMenuJson.put("slave",true);
          }
            adminPageItems.put(adminMenuJson);
        }

        // Same empty-section rule as the authentication section.
        if(adminPageItems.length()>0){
            adminMenuJsonWrapper.put("menuItemsarray",adminPageItems);
        }
        else{
            adminMenuJsonWrapper.put("isEmpty",true);
        }
        return adminMenuJsonWrapper;
    }

    /**
     * Collects server items: SSL, log level, mail, proxy, general settings and change login
     * password.
     */
    private static JSONObject adminServerSetting(HttpServletRequest request) throws Exception {

        final JSONArray adminPageItems = new JSONArray();
        JSONObject adminMenuJson=new JSONObject();
        JSONObject adminMenuJsonWrapper=new JSONObject();
        // The user id is needed only for the imported-user check on the change password item.
        Long userId = PersistenceHandler.getUserId(request);
        adminMenuJsonWrapper.put("containerTitle",I18N.getMsg(".index.Server.Settings"));
        //ssl settings
        if (request.isUserInRole(FeatureRole.get("ConfigureSSLSetting").roleName)) {
            // SSL configuration opens a 600-wide dialog on non-slave servers.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.serverSettings"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.amp.admin.Server_Settings")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.amp.admin.Server_Settings"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/pmp-server.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("emberAction",true);
                adminMenuJson.put("methodName","showAdminDialogamp");
                adminMenuJson.put("url","/ConfigureSSL.ec");
                adminMenuJson.put("width","600");
                adminMenuJson.put("title",I18N.getMsg("jsp.amp.admin.Server_Settings"));
            }else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
         
         // Log Level opens through centreMiniDialog with width 500, where mail settings below use
         // centreDialog with width 750.
         if(request.isUserInRole(FeatureRole.get("PMPSettings").roleName)){
                adminMenuJson=new JSONObject();
                adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.logLevelKeyTerms"));
                adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.Log_Level")+"',this)");
                adminMenuJson.put("onmouseout","UnTip(this)");
                adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Log_Level"));
                adminMenuJson.put("imagesrc","ampclient/styles/icons/log-settings.svg");
                if (!ClientUtil.isSlave()) {
                   adminMenuJson.put("jsAction",true);
                   adminMenuJson.put("onclick","javascript:centreMiniDialog('/LogLevel.ec','title="+I18N.getMsg("jsp.admin.admin.Log_Level")+"','500')");
                }
                else{
                    adminMenuJson.put("slave",true);
                } 
                adminPageItems.put(adminMenuJson);
         }
         if(request.isUserInRole(FeatureRole.get("Mail_Server_Settings").roleName)){
                   // Mail server settings follow the jsAction pattern, with the translated title
                   // embedded in the onclick string.
                   adminMenuJson= new JSONObject();
                   adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.mailServerKeyTerms"));
                   adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.Mail_ServerBR_Setting")+"',this)");
                   adminMenuJson.put("onmouseout","UnTip(this)");
                   adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Mail_ServerBR_Setting"));
                   adminMenuJson.put("imagesrc","ampclient/styles/icons/mail-server.svg");
                   if (!ClientUtil.isSlave()) {
                     adminMenuJson.put("jsAction",true);
                     adminMenuJson.put("onclick","javascript:centreDialog('/MailSettings.ec','title="+I18N.getMsg("jsp.admin.admin.Mail_ServerBR_Setting")+"','750')");
                   }
                   else{
                     adminMenuJson.put("slave",true);
                   } 
                   adminPageItems.put(adminMenuJson);
          }
          // Proxy settings appear only with the ProxySetting role and when an MSP org is in the
          // current thread; both conditions must hold.
          if (request.isUserInRole(FeatureRole.get("ProxySetting").roleName) && MSPUtil.isMSPOrgInThread()) {		
                    adminMenuJson = new JSONObject();
                    adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.proxyServerKeyTerms"));
                   adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("sp.admin.admin.Proxy_ServerBR_Setting")+"',this)");
                    adminMenuJson.put("onmouseout","UnTip(this)");
                    adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Proxy_ServerBR_Setting"));
                    adminMenuJson.put("imagesrc","ampclient/styles/icons/proxy-server.svg");
                    if (!ClientUtil.isSlave()) {
                        adminMenuJson.put("emberAction",true);
                        adminMenuJson.put("methodName","showAdminDialogamp");
                        adminMenuJson.put("url","/ProxySettingsView.ec");
                        adminMenuJson.put("width","600");
                        adminMenuJson.put("title",I18N.getMsg("jsp.admin.admin.Proxy_Server_Setting"));
                    }else{
                        adminMenuJson.put("slave",true);
                    }
                    adminPageItems.put(adminMenuJson);
            }

          // A second PMPSettings check, separate from the Log Level one, adds General Settings as
          // a route.
          if(request.isUserInRole(FeatureRole.get("PMPSettings").roleName)){
                   adminMenuJson= new JSONObject();
                   adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.generalSettingsKeyTerms"));
                   adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.General_Settings")+"',this)");
                   adminMenuJson.put("onmouseout","UnTip(this)");
                   adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.General_Settings"));
                   adminMenuJson.put("imagesrc","ampclient/styles/icons/general-settings.svg");
                   if (!ClientUtil.isSlave()) {
                     adminMenuJson.put("href","#/amp/Ampadmin/GeneralSettings/nonJSP");
                   }
                    else{
                        adminMenuJson.put("slave",true);
                    }

                    adminPageItems.put(adminMenuJson);
           }  
            // The change password item has no role check; it is hidden only for an MSP admin
            // acting on another org or for an imported user, and otherwise every admin-page user
            // gets it.
            if (!MSPUtil.isMSPAdminOnOtherOrg() && !UserUtils.isImportedUser(userId)) {
                    adminMenuJson = new JSONObject();
                    adminMenuJson.put("data-search", I18N.getMsg("java.adminTab_searchTerm_privacy_settings"));
                   adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.Privacy_Setting")+"',this)");
                    adminMenuJson.put("onmouseout","UnTip(this)");
                    adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.ChangeLoginPassword.Change_Login_Password"));
                    adminMenuJson.put("imagesrc","ampclient/styles/icons/change-login-pwd.svg");
                    if (!ClientUtil.isSlave()) {
                        adminMenuJson.put("emberAction",true);
                        adminMenuJson.put("methodName","showAdminDialogamp");
                        adminMenuJson.put("url","/ChangeLoginPassword.ec?isViewFromAdminTab=true");
                        adminMenuJson.put("width","750");
                        adminMenuJson.put("title",I18N.getMsg("jsp.admin.ChangeLoginPassword.Change_Login_Password"));
                    }
                    else{
                        adminMenuJson.put("slave",true);
                    }
                    adminPageItems.put(adminMenuJson);
        }
          

      
        // Same empty-section rule as the other sections.
        if(adminPageItems.length()>0){
            adminMenuJsonWrapper.put("menuItemsarray",adminPageItems);
        }
        else{
            adminMenuJsonWrapper.put("isEmpty",true);
        }
        return adminMenuJsonWrapper;
    }

    /**
     * Collects configuration items: roles, database backup, security, encryption key, unmapped
     * email and breach settings.
     */
    private static  JSONObject  adminConfiguration(HttpServletRequest request) throws Exception{
        final JSONArray adminPageItems = new JSONArray();
        JSONObject adminMenuJson=new JSONObject();
        JSONObject adminMenuJsonWrapper=new JSONObject();
        PersistenceHandler.getUserId(request);
        // Section title key; the item order below fixes the display order within this section.
        adminMenuJsonWrapper.put("containerTitle",I18N.getMsg("java.adminTab.Configuration"));
        //role management
        if (request.isUserInRole(FeatureRole.get("RoleCustomization").roleName)) {
            // Role customization uses the same translated text for search terms, hover tip and
            // label.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("jsp.role.role_customization"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.role.role_customization")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.role.role_customization"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/roles.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/RoleCustomization");
            }
            else{
                adminMenuJson.put("slave",true);
            }

            adminPageItems.put(adminMenuJson);
        }
        // Database backup requires both the DBBackUp role and an MSP org in the current thread,
        // and opens a 750-wide dialog.
        if (request.isUserInRole(FeatureRole.get("DBBackUp").roleName) && MSPUtil.isMSPOrgInThread()) {
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.DBBackUpKeyTerms"));
           adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.DatabasebrBackup")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.DatabasebrBackup"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/db-backup.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("emberAction",true);
                adminMenuJson.put("methodName","showAdminDialogamp");
                adminMenuJson.put("url","/DBBackUpView.ec?isFromViewSch=false");
                adminMenuJson.put("width","750");
                adminMenuJson.put("title",I18N.getMsg("jsp.admin.admin.DatabasebrBackup"));
            }else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
         //security
        if (request.isUserInRole(FeatureRole.get("SecuritySettings").roleName)) {
            // Security settings need only their role, with no MSP condition, unlike backup and
            // encryption key.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("jsp.adminTab_searchTerm_security_settingss"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.Security_Setting")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.Security_Setting"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/ip-restriction.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/SecuritySettings/nonJSP");
            }
            else{
                adminMenuJson.put("slave",true);
            }

            adminPageItems.put(adminMenuJson);
        }
         //encryption key
         if (request.isUserInRole(FeatureRole.get("License").roleName) && MSPUtil.isMSPOrgInThread()) {
            // The encryption key item is gated by the License role together with an MSP org in the
            // current thread.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.adminTab.encryptionKey"));
           adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.admin.Manage_brEncryption_Key")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.admin.Manage_brEncryption_Key"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/encryption-key.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("href","#/amp/Ampadmin/ChangeKey");
            }else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
            
        }

         //unmapped email
        if (MSPUtil.isMSPOrgInThread() && request.isUserInRole(FeatureRole.get("PMPSettings").roleName)) {
            // The MSP check comes first here, so the role lookup is skipped when no MSP org is in
            // the thread.
            adminMenuJson = new JSONObject();
            adminMenuJson.put("data-search",I18N.getMsg("java.user.unmapped_email_data_search"));
            adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.user.unmapped_email")+"',this)");
            adminMenuJson.put("onmouseout","UnTip(this)");
            adminMenuJson.put("menuName",I18N.getMsg("jsp.user.unmapped_email"));
            adminMenuJson.put("imagesrc","ampclient/styles/icons/notification-email.svg");
            if (!ClientUtil.isSlave()) {
                adminMenuJson.put("emberAction",true);
                adminMenuJson.put("methodName","showAdminDialogamp");
                adminMenuJson.put("url","/UnmappedEmail.ec");
                adminMenuJson.put("width","800");
                adminMenuJson.put("title",I18N.getMsg("jsp.user.unmapped_email"));
            }
            else{
                adminMenuJson.put("slave",true);
            }
            adminPageItems.put(adminMenuJson);
        }
        //Breach settings
        if (MSPUtil.isMSPOrgInThread()) {
            // Breach settings need an MSP org in the thread plus both SecuritySettings and
            // API_REST_API roles; either role alone is not enough.
            if (request.isUserInRole(FeatureRole.get("SecuritySettings").roleName) && request.isUserInRole(FeatureRole.get("API_REST_API").roleName)) {
                adminMenuJson = new JSONObject();
                adminMenuJson.put("data-search",I18N.getMsg("jsp.adminTab_searchTerm_breach_settings"));
                adminMenuJson.put("onmouseover","showAdminPageTip('"+I18N.getMsg("jsp.admin.Breach_Settings")+"',this)");
                adminMenuJson.put("onmouseout","UnTip(this)");
                adminMenuJson.put("menuName",I18N.getMsg("jsp.admin.Breach_Settings"));
                adminMenuJson.put("imagesrc","ampclient/styles/icons/emergency-measure.svg");
                if (!ClientUtil.isSlave()) {
                    adminMenuJson.put("href","#/amp/Ampadmin/BreachSettings/nonJSP");
                }
                else{
                    adminMenuJson.put("slave",true);
                }

                adminPageItems.put(adminMenuJson);
            }
        }
        // Same empty-section rule as the other sections.
        if(adminPageItems.length()>0){
            adminMenuJsonWrapper.put("menuItemsarray",adminPageItems);
        }
        else{
            adminMenuJsonWrapper.put("isEmpty",true);
        }
        return adminMenuJsonWrapper;
    }


}

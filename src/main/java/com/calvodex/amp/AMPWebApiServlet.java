/*
 * Serves the web client's JSON API for connections, connection groups, sessions, commands, remote
 * apps and SFTP transfers. doGet and doPost each get an action name from
 * AMPRequestUtils.grepResource, using the request and the URI's path segments, and run one branch
 * of a string switch. Most branches hand the request, or a few parsed parameters, to a helper and
 * keep the returned JSONObject in json, which is written as the body after the switch. A few GET
 * branches write a JSONArray themselves and return early, and DownloadFiles streams a file or zip
 * instead of JSON. Any exception that escapes a branch is logged, and the final write is skipped.
 */
package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.action.HandshakeManager;
import com.adventnet.passtrix.client.controller.ConnectionTabController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.passtrix.virtualterminal.UploadSCP;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.sftp.SFTPDBUtils;
import com.calvodex.amp.sftp.SFTPUtils;
import com.calvodex.amp.utils.AMPDiscovery;
import com.calvodex.amp.utils.AMPServletRequestUtils;
import com.calvodex.amp.utils.BulkEditConnection;
import com.calvodex.amp.utils.RemoteAppUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields; everything a request needs lives in local variables of doGet and
 * doPost, and only the logger is shared.
 */
public class AMPWebApiServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger(AMPWebApiServlet.class.getName());

    /**
     * Handles GET actions. The headers and the JSON content type are set before dispatch, and the
     * DownloadFiles branch later replaces the content type for its binary body. The branch chosen
     * depends on grepResource, while requestType only decides whether the writer is opened up
     * front.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = null;
        try {
            String requestURI = request.getRequestURI();
            // String.split keeps a leading empty segment, so a URI of /a/b/c gives ["", "a", "b",
            // "c"]; grepResource receives these segments along with the request.
            String[] endPointPath = requestURI.split("/");
            String reqType = request.getParameter("requestType");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setCharacterEncoding("UTF-8");
	        response.setContentType("application/json");
            // The writer is not opened up front when requestType is DownloadFiles, because that
            // request may later need getOutputStream, and a servlet response cannot use both
            // getWriter and getOutputStream.
            if(!"DownloadFiles".equals(reqType)){
                out = response.getWriter();
            }
            // Default result. Branches that only add keys, such as GET_AMP_JS_VALUES or
            // GET_DEFAULT_TAB_NAME, fill this empty object, while delegating branches replace it.
            JSONObject json = new JSONObject();
            switch (AMPRequestUtils.grepResource(request,endPointPath)) {
                case "getlogindata":
                    json = AMPIndex.getLoginData(request);
                    break;

                case "getcontextmodel":
                    json = AMPModelController.getContextModel(request);
                    break;

                case "getConnectionGroupAction":
                    JSONArray connectionGroupActionMenu = AMPUtils.getConnectionGroupActionMenu(request);
                    // The body is a JSON array rather than an object, so it is written here;
                    // return skips the final json write, and the finally block still closes out.
                    response.getWriter().write(connectionGroupActionMenu.toString());
                    // Response already written
                    return;

                case "validateConnectionGroupName":
                    // Boolean.valueOf turns a missing IS_EDIT into false, in which case GROUP_ID
                    // is never read and groupId stays null for a new group name.
                    final boolean isEdit = Boolean.valueOf(request.getParameter("IS_EDIT") );
                    final String groupName = request.getParameter("GROUP_NAME");
                    // When editing, a missing or non-numeric GROUP_ID makes Long.valueOf throw
                    // NumberFormatException; the outer catch logs it and no body is written.
                    final Long groupId = isEdit ? Long.valueOf(request.getParameter("GROUP_ID")) : null;

                    json = ManageConnections.isGroupNameValid(isEdit,groupName,groupId);

                    break;

                case "getGroupTreeModel":
                    // The group tree comes back as a flat JSONArray and is written directly,
                    // bypassing the final json write.
                    JSONArray groupTreeModel = ConnectionGroupUtils.getLinearGroupTreeModel();
                    response.getWriter().write(groupTreeModel.toString());
                    // Response already written
                    return;
                case "GET_CONNECTIONS":
                    json = ConnectionUtils.fetchAccounts();
                    break;
                case "GET_CONNECTION_FOR_ACCOUNT":
                    // ACCOUNT_ID must be numeric; Long.parseLong throws otherwise, which ends the
                    // request through the outer catch.
                    final Long accountId = Long.parseLong( request.getParameter("ACCOUNT_ID") );
                    json = ConnectionUtils.getConnectionTileModelForAccount(accountId);
                    break;
                case "getAccessControldetails":
                    json = AMPAccessControl.getAccessControldetails(request);
                    break;

                case "getConnectionsForGroup":
                    JSONObject connectionTileView = new JSONObject();

                    // Boolean.valueOf reads a missing IS_ALL_CONNECTION as false, so GROUP_ID is
                    // required unless the flag is exactly true in any letter case.
                    final boolean isAllConnections = Boolean.valueOf(request.getParameter("IS_ALL_CONNECTION"));
                    JSONObject connectionObject;
                    if(!isAllConnections) {
                        final Long groupIdVal = Long.parseLong(request.getParameter("GROUP_ID"));
                        // Group id 0 is handled the same as the all-connections flag: both return
                        // every account from fetchAccounts, and any other id narrows the result to
                        // that group's connections.
                        if(groupIdVal != null && groupIdVal.equals(0L)) {
                            connectionObject = ConnectionUtils.fetchAccounts();
                        } else {
                            connectionObject = ConnectionGroupUtils.getConnectionsForGroup(groupIdVal);
                        }
                    } else {
                        connectionObject = ConnectionUtils.fetchAccounts();
                    }

                    // The model is wrapped under the MODEL key, so the client reads the connection
                    // data one level down.
                    connectionTileView.put("MODEL",connectionObject);

                    json = connectionTileView;

                    break;

                case "moveConnectionGroup":
                    final Long groupIdToMove = Long.parseLong(request.getParameter("GROUP_ID"));
                    final Long currentParentId = Long.parseLong(request.getParameter("CURRENT_PARENT_ID"));
                    final Long previousParentId  = Long.parseLong(request.getParameter("OLD_PARENT_ID"));
                    // moveGroup receives the old parent before the new parent, which is the
                    // reverse of the order in which the parameters are read above.
                    json = ConnectionGroupUtils.moveGroup(groupIdToMove,previousParentId,currentParentId);

                    break;

                case "getBreadCrumbs":
                    final Long connectionGroupId = Long.parseLong(request.getParameter("GROUP_ID"));
                    JSONArray path = new JSONArray();
                    // Group id 0 yields an empty array []; a path is looked up only for other
                    // group ids.
                    if(!connectionGroupId.equals(0L)) {
                        path = ConnectionGroupUtils.getPath(connectionGroupId);

                    }

                    // The path is a JSON array written directly, and the return that follows skips
                    // the final json write.
                    response.getWriter().write(path.toString());
                return;
                // Builds the page bootstrap values in the default json object: the generated I18N
                // script, the CSS path, the context path, license and edition flags, and the build
                // number.
                case "GET_AMP_JS_VALUES":{
                    String I18NString = I18N.generateI18NScript();
                    String contextValue = request.getContextPath();
                    // The default is built by string concatenation, so a missing THEME_DIR
                    // attribute becomes the four-letter text null; the check below therefore tests
                    // for that text as well as a real null.
                    String cssPath = PasstrixliteUtil.getSystemProperty("css.path", "" + (String) request.getAttribute("THEME_DIR"));

                    // When no CSS path is known, an absolute path under the server's
                    // webapps/PassTrix/themes/passtrix/V<build number> is used for this response,
                    // and a relative /themes/passtrix/V<build number> form is stored as the JVM
                    // system property css.path.
                    if (cssPath == null || "null".equals(cssPath)) {
                        String homeDir = PasstrixliteUtil
                                .getSystemProperty("server.dir");
                        // server.dir is preferred, and server.home is used only when server.dir is
                        // null.
                        homeDir = homeDir == null ? PasstrixliteUtil.getSystemProperty("server.home") : homeDir;
                        cssPath = homeDir + File.separator + "webapps" + File.separator
                                + "PassTrix" + File.separator + "themes" + File.separator + "passtrix" + File.separator
                                + "V" + StandAloneUtils.AMP_BUILD_NO;
                        // Backslashes become forward slashes so that a Windows path reads like a
                        // URL path, for example C:\srv\webapps becomes C:/srv/webapps.
                        cssPath = cssPath.replace("\\", "/");
                        System.setProperty("css.path",
                                (File.separator + "themes" + File.separator + "passtrix" + File.separator
                                        + "V" + StandAloneUtils.AMP_BUILD_NO).replace("\\", "/"));
                    }

                    Wield wield = Wield.getInstance();
                    String type = wield.getUserType();
                    boolean isEvalutionEdition = false;
                    // A Wield user type of "T" sets IS_EVALUATION_EDITION to true and adds
                    // EVALUATION_DAYS; for any other type the days key is left out and the flag is
                    // false.
                    if ("T".equals(type)) {
                        isEvalutionEdition = true;
                        long days = wield.getEvaluationDays();
                        json.put("EVALUATION_DAYS", days);
                    }

                    // Reports whether the container places the caller in the Administrator role;
                    // the boolean is boxed before it is stored.
                    Boolean isAdmin = request.isUserInRole("Administrator") ;
                    json.put("IS_ADMIN", isAdmin);
                    json.put("PRODUCT_CATEGORY", PMPLicenseUtil.getProductCategory());
                    json.put("IS_EVALUATION_EDITION", isEvalutionEdition);
                    json.put("CSS_PATH", cssPath);
                    json.put("I18NJSON", I18NString);
                    // Of the values in this response, only the context path is HTML-encoded before
                    // it is stored.
                    json.put("CONTEXT_VALUE", PasstrixliteUtil.encodeHTML(contextValue));
                    json.put("BUILD_NUMBER", PersistenceHandler.getProductBuildNumber());
                    // True when either SSL or SSH is licensed under FeatureEditionMapper.
                    json.put("IS_SSL_OR_SSH_LICENSED",FeatureEditionMapper.isSSLLicensed() || FeatureEditionMapper.isSSHLicensed());
                    break;
                }
                case "GET_INDEX_MODEL":
                    json = AMPIndex.getAmpIndex(request);
                    break;

                case "GET_PREFIX_HTML_MODEL":
                    json = PrefixHTMLCode.getPrefixHTMLModel(request);
                    break;

                case "GET_INITIAL_MODEL":
                    // Puts the two models served separately by GET_INDEX_MODEL and
                    // GET_PREFIX_HTML_MODEL into one response, under AMP_INDEX and
                    // PREFIX_HTML_CODE.
                    json.put("AMP_INDEX",AMPIndex.getAmpIndex(request));
                    json.put("PREFIX_HTML_CODE",PrefixHTMLCode.getPrefixHTMLModel(request));
                    break;

                case "GET_RDP_MODEL":
                    json = RAIL.getRAILModel(request);
                    break;
                case "GET_SSH_MODEL":
                    json = SSH.getSSHModel(request);
                    break;
                case "GET_VNC_MODEL":
                    json = VNC.getVNCModel(request);
                    break;
                case "GET_SQL_MODEL":
                    json = SQL.getSQLModel(request);
                    break;
                case "GET_JOIN_OR_COLLABORATE_MODEL":
                    json = ShadowConnection.getJoinOrCollaborateModel(request);
                    break;
                case "GET_DEFAULT_TAB_NAME":
                    json.put("DEFAULT_TAB_NAME",I18NUtil.getMsg("defaultTab.connections"));
                    break;

                case "GET_FAVOURITE_CONNECTIONS":
                    // Favourites are looked up for the logged-in user resolved from the request,
                    // not for a client-supplied id.
                    Long userId = PersistenceHandler.getUserId(request);
                    json = ConnectionUtils.getFavouriteConnections(userId);
                    break;

                case "ConnectionViewAction":
                    // The resource action menu is serialized and written directly; the return that
                    // follows skips the final json write.
                    response.getWriter().write(AMPIntegUtil.getResourceActionsMenuJson(request).toString());
                    // Response already written
                    return;

                case "getPasswordFieldValue":
                    json.put("passwordValue", AMPPMPIntegUtil.getPasswordFieldValue(request));
                break;
                case "GET_SESSION":
                    // AUDIT_ID is optional and becomes null when absent. SESSION_TYPE and
                    // CONNECTION_TYPE must be integers, or Integer.parseInt throws and the outer
                    // catch ends the request without a body.
                    String auditIdString = request.getParameter("AUDIT_ID");
                    Long auditId = auditIdString != null ? Long.valueOf(auditIdString) : null;
                    int  sessionType = Integer.parseInt(request.getParameter("SESSION_TYPE"));
                    int connectionType = Integer.parseInt(request.getParameter("CONNECTION_TYPE"));
                    String searchOption = request.getParameter("SEARCH_OPTION");
                    String searchText = request.getParameter("SEARCH_TEXT");

                    json = SessionUtil.getAllSessions(auditId,sessionType,connectionType,searchOption,searchText);
                    break;

                case "REFRESH_SESSION":
                    // Locals declared in the GET_SESSION case share the switch block's scope, so
                    // this case assigns them without declaring them again; here the optional id
                    // comes from MAX_AUDIT_ID instead of AUDIT_ID.
                    auditIdString = request.getParameter("MAX_AUDIT_ID");
                     auditId = auditIdString != null ? Long.valueOf(auditIdString) : null;
                     sessionType = Integer.parseInt(request.getParameter("SESSION_TYPE"));
                     connectionType = Integer.parseInt(request.getParameter("CONNECTION_TYPE"));
                     searchOption = request.getParameter("SEARCH_OPTION");
                     searchText = request.getParameter("SEARCH_TEXT");

                    json = SessionUtil.refreshSessionModel(auditId,sessionType,connectionType,searchOption,searchText);
                    break;

                // Copies one or more files from an SFTP session into the server's temporary
                // directory, then sends either the single file or a zip of all of them as an
                // attachment. The order is fixed: map client keys, check session access and the
                // size limit, download each file, then stream the result and notify.
                case "DownloadFiles":
                    String[] fileNames = AuthorizationUtil.getParameterValues(request, "DownloadFileName");
                    String[] downloadItems = AuthorizationUtil.getParameterValues(request, "DOWNLOAD_ITEM");
                    String[] clientTransferKeys = AuthorizationUtil.getParameterValues(request, "CLIENT_TRANSFER_KEY");
                    String fallbackClientTransferKey = request.getParameter("CLIENT_TRANSFER_KEY");
                    // Maps each file name to a queue of client transfer keys, so that repeated
                    // names each take their own key in order during the download loop.
                    Map<String, List<String>> fileToClientTransferKeys = new HashMap<>();
                    if (downloadItems != null) {
                        // Each DOWNLOAD_ITEM is a JSON object with fileName and clientTransferKey.
                        // Null or empty items are skipped, and items that fail to parse are
                        // dropped by the catch below.
                        for (String downloadItem : downloadItems) {
                            if (downloadItem == null || "".equals(downloadItem)) {
                                continue;
                            }
                            try {
                                JSONObject itemJson = new JSONObject(downloadItem);
                                String currentFileName = itemJson.optString("fileName", null);
                                String currentClientTransferKey = itemJson.optString("clientTransferKey", null);
                                if (currentFileName != null && !"".equals(currentFileName)) {
                                    List<String> keysForFile = fileToClientTransferKeys.get(currentFileName);
                                    if (keysForFile == null) {
                                        keysForFile = new ArrayList<String>();
                                        fileToClientTransferKeys.put(currentFileName, keysForFile);
                                    }
                                    // A missing clientTransferKey is queued as null; the download
                                    // loop treats null as no key and moves on to the positional
                                    // and fallback keys for that file.
                                    keysForFile.add(currentClientTransferKey);
                                }
                            } catch (Exception ignored) {
                                // Fallback path only.
                            }
                        }
                    }
                    // Positional keys are appended after any item keys for the same name, and
                    // pairing stops at the shorter array. Example: names [a, b, a] with keys [k1,
                    // k2, k3] and no items give a→[k1, k3] and b→[k2].
                    if (fileNames != null && clientTransferKeys != null) {
                        for (int i = 0; i < fileNames.length && i < clientTransferKeys.length; i++) {
                            String currentFileName = fileNames[i];
                            if (currentFileName == null) {
                                continue;
                            }
                            List<String> keysForFile = fileToClientTransferKeys.get(currentFileName);
                            if (keysForFile == null) {
                                keysForFile = new ArrayList<String>();
                                fileToClientTransferKeys.put(currentFileName, keysForFile);
                            }
                            keysForFile.add(clientTransferKeys[i]);
                        }
                    }
                    // sshObj identifies the SFTP session. Its text is parsed later for a resource
                    // id before _PMP_ and an audit id after _AID_.
                    String key = request.getParameter("sshObj");
                    String dir = request.getParameter("defaultDir");
                    // Temporary directory under server.dir. Downloaded files and the zip are
                    // placed here before streaming, and are deleted afterwards.
                    String filePath = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator
                            + "file_copy_temp_dir";
                    String ipAddress = ClientUtil.getRemoteHost(request);
                    // The user name comes from PasstrixliteUtil.getLoginName rather than from the
                    // request, while the user id is resolved from the request.
                    String userName = PasstrixliteUtil.getLoginName();
                    userId = PersistenceHandler.getUserId(request);

                    // Session access is checked before anything touches the session. On denial the
                    // writer is opened here, because out is still null for this request, so that
                    // the error JSON is written after the switch.
                    if (!UploadSCP.isSFTPSessionAccessible(key, userId, userName, ipAddress)) {

                        out = response.getWriter();
                        logger.log(Level.SEVERE, "Users don't have permission to access this SFTP session");
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_download"));
                        break;

                    }
                    // DownloadFileName must be present, since Arrays.asList needs the array. The
                    // limit is checked against the session and directory before any file is
                    // copied, and a refusal is audited as a failed SFTP download.
                    if (!UploadSCP.isFileWithinLimit(Arrays.asList(fileNames), key, dir)) {

                        // Opens the writer, which is still null on this path, so that the limit
                        // message reaches the client through the final write.
                        out = response.getWriter();
                        logger.log(Level.SEVERE, "File Transfer Limit Exceeded");
                        String reason = I18NUtil.getMsg("java.sftp_error_message.transfer_limit_exceeded");
                        json.put("MESSAGE", reason);

                        AMPIntegUtil.addSFTPStatusAudit(key, AuditConstants.downloadSFTPFailed, I18NUtil.getMsg("java.audit.sftp.download_fail1.reason", new String[] { dir, "SFTP" }), userName, ipAddress);
                        break;
                    }

                   
                    JSONObject resultJson = null;
                    int successCount = 0;
                    // Example key 42_PMP_x_AID_7: _AID_ starts at index 8, and adding its five
                    // characters gives index 13, so auditId is 7. The text before _PMP_ gives
                    // resourceId 42. If either marker is absent, indexOf returns -1 and parsing
                    // throws.
                    auditId = Long.parseLong(key.substring(key.indexOf("_AID_") + 5));
                    
                    Long resourceId = Long.parseLong(key.substring(0, key.indexOf("_PMP_")));
                    
                    final String resourceName = PersistenceHandler.getResourceName(resourceId);
                    
                    // The DNS name of the resource is passed to each downloadFilesRemotely call as
                    // the host name.
                    String hostName = ResourceUtils.getDNSName(resourceId);
                    List<JSONObject> successfulTransferNotifications = new ArrayList<JSONObject>();
                    // Registers the number of files with UploadSCP for this session before the
                    // first download starts.
                    UploadSCP.markTransferInitiated(key, fileNames.length);
                  

                    // An index loop is used so that a file the helper reports as not to be
                    // delivered can be blanked in place in fileNames.
                    for (int i = 0; i < fileNames.length; i++) {
                   
                        String name = fileNames[i];
                        // Client transfer key: per-file item first, then by position, then the single fallback value
                        String clientTransferKey = null;
                        // remove(0) consumes the key, so a second file with the same name takes
                        // the next queued key instead of reusing the first.
                        List<String> keysForFile = fileToClientTransferKeys.get(name);
                        if (keysForFile != null && !keysForFile.isEmpty()) {
                            clientTransferKey = keysForFile.remove(0);
                        }
                        // An empty or null key falls through to the key at the same position, and
                        // then to the first CLIENT_TRANSFER_KEY value that getParameter returns.
                        if ((clientTransferKey == null || "".equals(clientTransferKey))
                                && clientTransferKeys != null
                                && i < clientTransferKeys.length) {
                            clientTransferKey = clientTransferKeys[i];
                        }
                        if ((clientTransferKey == null || "".equals(clientTransferKey))
                                && fallbackClientTransferKey != null) {
                            clientTransferKey = fallbackClientTransferKey;
                        }
                        resultJson = AMPIntegUtil.downloadFilesRemotely(name, dir, key, ipAddress, userName, dir, resourceName, null, null, false, userId, clientTransferKey,hostName,null);
                        
                        // DOWNLOAD_FILE counts as true when absent. When it is false, the name is
                        // blanked to "" in fileNames, which is the array later passed to
                        // writeFilesToZip, and any temporary copy with that name is deleted.
                        if (!resultJson.optBoolean("DOWNLOAD_FILE", true)) {

                            fileNames[i] = "";
                            File tempFile = new File(filePath + File.separator + name);
                            // A file is deleted only when
                            // PMPCodeViolationCheck.isFileAccessAllowed accepts its path as inside
                            // filePath. A delete that fails is scheduled again through
                            // deleteOnExit, which removes the file when the JVM exits.
                            if (tempFile.exists() && PMPCodeViolationCheck.isFileAccessAllowed(filePath,
                                    filePath + File.separator + name, false)) {
                                logger.finest("Deleting temporary file: " + tempFile.getAbsolutePath());
                                boolean status = tempFile.delete();
                                if (!status) {
                                    logger.finest("Failed to delete temporary file: " + tempFile.getAbsolutePath());
                                    tempFile.deleteOnExit();
                                }
                            }
                        } 

                        // getBoolean throws when IS_SUCCESS is absent, so every helper result must
                        // carry it. Only successful files produce a notification record, with
                        // JSONObject.NULL put in when no client key was resolved.
                        if (resultJson.getBoolean("IS_SUCCESS")) {
                            successCount++;
                            JSONObject transferNotification = new JSONObject();
                            transferNotification.put("TRANSFER_ID", resultJson.getLong("TRANSFER_ID"));
                            transferNotification.put("TRANSFER_STARTED_TIME", resultJson.getLong("TRANSFER_STARTED_TIME"));
                            transferNotification.put("CLIENT_TRANSFER_KEY", clientTransferKey == null ? JSONObject.NULL : clientTransferKey);
                            transferNotification.put("TRANSFER_END_TIME", resultJson.getLong("TRANSFER_END_TIME"));
                            successfulTransferNotifications.add(transferNotification);
                        } 
                      

                    }
                    // When no file was copied, the failure JSON is sent instead of a file; the
                    // writer is opened here because out is still null on this path.
                    if (successCount == 0) {
                        out = response.getWriter();
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.audit.reason.sftp_download_failed_reason"));
                        break;
                    }

                    // Partial success still reports IS_SUCCESS true. For example, if 3 of 3
                    // requested files are attempted and 2 are copied, the partial-failure message
                    // is added.
                    if (successCount < fileNames.length) {
                        json.put("IS_SUCCESS", true);
                        json.put("MESSAGE", I18NUtil.getMsg("java.audit.reason.sftp_download_partially_failed_reason"));
                    } else {
                        json.put("IS_SUCCESS", true);
                    }
                    // One file is sent under its own name. With several files they are zipped
                    // under the last segment of dir: /home/u/logs gives logs.zip, or
                    // logs_folder_files.zip when a file named logs already sits in the temporary
                    // directory.
                    String fileName = fileNames[0];
                    ServletOutputStream outStream = null;
                    try {
                        if (fileNames.length > 1) {
                            fileName = dir.substring(dir.lastIndexOf("/") + 1);
                            // Removes every character matched by
                            // AMPConstants.FILENAME_UNSUPPORTED_CHARS before the name is used for
                            // the zip and in the Content-Disposition header.
                            fileName = AMPConstants.FILENAME_UNSUPPORTED_CHARS.matcher(fileName).replaceAll("");
                            if (new File(filePath, fileName).exists()) {
                                fileName = fileName + "_folder_files";
                            }
                            fileName = fileName + ".zip";
                            AMPIntegUtil.writeFilesToZip(filePath, fileNames, fileName, key, dir, userName, ipAddress);
                        }
                       
                        File fileData = null;
                        // The final file is opened only when the path check accepts it. Otherwise
                        // the failure is audited with the directory and temporary path, and
                        // nothing is streamed.
                        if (PMPCodeViolationCheck.isFileAccessAllowed(filePath, filePath + File.separator + fileName, false)) {
                            fileData = new File(filePath, fileName);
                            // The binary stream is requested only while the writer has not been
                            // opened, because a response cannot switch from getWriter to
                            // getOutputStream.
                            if (out == null) {
                                outStream = response.getOutputStream();
                            }

                            // The octet-stream type and the attachment disposition make the
                            // browser save the body as fileName, and X-Download-Options noopen
                            // asks it not to open the file directly.
                            response.setContentType("application/octet-stream");
                            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                            response.setHeader("X-Download-Options", "noopen");
                            AMPIntegUtil.writeFileinOutPutStream(outStream, fileData);
                            outStream.flush();
                            // Completion notifications are sent only after the stream is flushed,
                            // one per successful transfer, with status 1 and the
                            // download-completed message.
                            notifySFTPTransferStatusBatch(userId, auditId, key, successfulTransferNotifications, 1, I18NUtil.getMsg("java.sftp.transferState.download_completed"));
                        
                            // The streamed file or zip is removed from the temporary directory
                            // once it has been sent.
                            fileData.delete();
                           
                        } else {
                            AMPIntegUtil.addSFTPStatusAudit(key, AuditConstants.downloadSFTPFailed, I18NUtil.getMsg("java.audit.sftp.download_fail3.reason", new String[] { dir, "SFTP", filePath }), userName, ipAddress);
                            
                        }

                        
                    } catch (Exception exe) {
                        // A failure while zipping or streaming is audited with the chosen file
                        // name and directory, and is also logged; the client receives no JSON for
                        // it.
                        AMPIntegUtil.addSFTPStatusAudit(key, AuditConstants.downloadSFTPFailed, I18NUtil.getMsg("java.audit.reason.sftp_download_fail.generic_msg", new String[] { fileName, dir, "SFTP" }), userName, ipAddress);
                        logger.log(Level.SEVERE, exe.getMessage(), exe);
                    } finally {
                        // Closes the stream on every path once it has been obtained, including
                        // after an exception.
                        if (outStream != null) {
                            outStream.close();
                        }
                    }
                
                break;
                case "GET_PLAY_BACK_MODEL":
                    json = RecordedPlayBack.getPlayBackModel(request);
                    break;
                case "PAUSE_CONNECTION":
                    // Pause and resume return the empty default object {}, whatever the handshake
                    // call does.
                    String sessionId = request.getParameter("AUDIT_SES_ID");
                    HandshakeManager.pauseSession(sessionId);
                    break;
                case "RESUME_CONNECTION":
                    sessionId = request.getParameter("AUDIT_SES_ID");
                    HandshakeManager.resumeSession(sessionId);
                    break;
                case "addRemoteApp":
                    // Remote app and trail requests pass the whole request to
                    // AMPServletRequestHandler, which reads its own parameters.
                    json = AMPServletRequestHandler.addRemoteApp(request);
                    break;
                case "isremoteAppRefNameExists":
                    json = AMPServletRequestHandler.isRemoteAppRefNameExists(request);
                    break;
                case "getRemoteAppsForAssociate":
                    json = AMPServletRequestHandler.getRemoteAppsForAssociate(request);
                    break;
                case "GET_NOTIFICATION_MODEL":
                    // The notification model is built for the logged-in user resolved from the
                    // request.
                    Long loginUserId = PersistenceHandler.getUserId(request);
                    json = NotificationListener.getNotificationModel(loginUserId);
                    break;
                case "getJSONForSecurityWarning":
                json = AMPServletRequestHandler.getJsonForSecurityWarning(request);
                break;
                case "INITIAL_CONN_AUDIT_FEED":
                    userId = PersistenceHandler.getUserId(request);
                    json = AMPDashboard.loadInitialConnAuditFeeds(userId);
                break;
                case "getDiscoveryProfiles":
                    // DISCOVERY_TYPE must be an integer, or parseInt throws and the outer catch
                    // ends the request without a body.
                    int discoveryId = Integer.parseInt(request.getParameter("DISCOVERY_TYPE"));
                    json = AMPDiscovery.getProfileList(discoveryId);
                    break;
                case "getNewDiscoveryProfiles":
                    discoveryId = Integer.parseInt(request.getParameter("DISCOVERY_TYPE"));
                    // Adds a new profile of the given discovery type, owned by the logged-in user.
                    json = AMPDiscovery.addNewProfile(discoveryId,PersistenceHandler.getUserId(request));
                    break;
                case "getAMPConnectionTypes":
                    json = ConnectionUtils.getAMPConnectionTypes();
                    break;
                case "getUserBasedAMPConnectionTypes":
					json = ConnectionUtils.getUserBasedAMPConnectionTypes(Long.parseLong(request.getParameter("USERID")));
                       break;
                case "GET_IS_HELP_DESK_ENABLED":
                    json.put("IS_HELP_DESK_ENABLED",AMPUtils.isHelpDeskEnabled());
                    break;
                case "GET_HELP_DESK_STATUS":
                    json = AMPUtils.getHelpDeskStatus(request);
                    break;
                case "IS_RETRIEVAL_REASON_ENABLED":
                    // Retrieval reason is reported as enabled only when the global RETRIEVALREASON
                    // setting is on and the user's own option is also on; the user option is not
                    // read when the setting is off.
                    long userID = PersistenceHandler.getUserId(request);
                    boolean isReasonEnabled = PMPUtils.isSettingEnabled("RETRIEVALREASON");
                    if(isReasonEnabled){
                        isReasonEnabled = PMPUtils.isUserOptionEnabled(userID,"RETRIEVALREASON");
                    }
                    json.put("IS_RETRIEVAL_REASON_ENABLED",isReasonEnabled);
                    break;
                case "getTrailUrls":
                    json = AMPServletRequestHandler.getTrailUrls(request);
                    break;
                case "GET_ASSOCIATED_REMOTE_APPS":
                // ENTITY_ID and USER_ENTITY_ID are read as multi-valued parameters through
                // AuthorizationUtil and passed on as arrays.
                String[]  entityId = AuthorizationUtil.getParameterValues(request,"ENTITY_ID");
                String[] userEntityId = AuthorizationUtil.getParameterValues(request,"USER_ENTITY_ID");
                String operationType = request.getParameter("OPERATION_TYPE");
                json = RemoteAppUtil.getAssociatedRemoteApp(entityId,userEntityId,operationType);
                break;
                case "validateCommandName":
                // Command and command-group GET actions pass the whole request to
                // AMPServletRequestUtils, which reads and validates its own parameters.
                json = AMPServletRequestUtils.isCommandNameValid(request);
                break;
                case "validateCommandNameForEdit":
                json = AMPServletRequestUtils.isCommandNameValidForEdit(request);
                break;
                case "getCommandDetails":
                json = AMPServletRequestUtils.getCommandDetails(request);
                break;
                case "getCommandDetailsForCardView":
                json = AMPServletRequestUtils.getCommandDetailsForCardView(request);
                break;
                case "getCommandGroupDetailsForCardView":
                json = AMPServletRequestUtils.getCommandGroupDetailsForCardView(request);
                break;
                case "getCommandDetailsForDelete":
                json = AMPServletRequestUtils.getCommandDetailsForDelete(request);
                break;
                case "getAllCommands":
                json = AMPServletRequestUtils.getAllCommands(request);
                break;
                case "validateCommandGroupName":
                json = AMPServletRequestUtils.isCommandsGroupNameValid(request);
                break;
                case "validateCommandGroupNameForEdit":
                json = AMPServletRequestUtils.isCommandsGroupNameValidForEdit(request);
                break;
                case "getAllCommandsForGroup":
                json = AMPServletRequestUtils.getAllCommandsForGroup(request);
                break;
                case "getCommandsGroupDetails":
                json = AMPServletRequestUtils.getCommandsGroupDetails(request);
                break;
                case "getAccountCommandGroups":
                json = AMPServletRequestUtils.getCommandGroupsForAccount(request);
                break;
                case "getResourceCommandGroups":
                json = AMPServletRequestUtils.getCommandGroupsForResource(request);
                break;
                case "getResGroupCommandGroups":
                json = AMPServletRequestUtils.getCommandGroupsForResourceGroup(request);
                break;
                case "getAllCommandsGroup":
                json = AMPServletRequestUtils.getAllCommandsGroup(request);
                break;
                case "getCommandsForCommandGroup":
                json = AMPServletRequestUtils.getCommandsForCommandGroup(request);
                break;
                case "getDomainAccounts":
                // Reuses userId, userName and resourceId from earlier cases in the switch's shared
                // scope. The parameter here is resourceID in lower camel case, and the shared
                // WindowsDomain resource names for the user are passed along.
                userId = PersistenceHandler.getUserId(request);
                userName = PasstrixliteUtil.getUserName(request);
                resourceId = Long.parseLong(request.getParameter("resourceID"));
                Hashtable sharedResourceNames = PMPNotificationUtils.getSharedResourceName(userId, "WindowsDomain", request);
                json = AMPUtils.getDomainLoginDetails(resourceId, userId, userName, sharedResourceNames);
                break;
                case "verifyHelpDeskTicket":
                    String ticketId = request.getParameter("ticketID");
                    // The help desk ticket is checked against the password id of the given
                    // account, not the account id itself.
                    Long accId = Long.parseLong(request.getParameter("accountID"));
                    String reason = request.getParameter("reason");
                    json = AMPUtils.isValidHelpDeskId(ticketId,PersistenceHandler.getPasswordId(accId),reason);
                    break;
                case "getSFTPTransfersDetails":
                        // Reads paging and search inputs for the user's SFTP transfer list, then
                        // fetches one page through getSFTPTransfersForUser, which also applies the
                        // keyword filter.
                        userId = PersistenceHandler.getUserId(request);
                        int pageSize = SFTPDBUtils.DEFAULT_SFTP_PAGE_SIZE;
                        String keyword = request.getParameter("keyword");
                        // A blank or all-space keyword becomes null, so the page is returned
                        // unfiltered.
                        if (keyword != null) {
                            keyword = keyword.trim();
                            if (keyword.isEmpty()) {
                                keyword = null;
                            }
                        }

                        // Pagination params
                        // null/empty → default (50)
                        String pageSizeParam = request.getParameter("pageSize");
                        // Example: " -5 " trims and parses to -5 and falls back to the default; a
                        // value above MAXIMUM_SFTP_PAGE_SIZE is lowered to that maximum; a missing
                        // parameter leaves the default untouched.
                        if (pageSizeParam != null && !pageSizeParam.trim().isEmpty()) {
                            try {
                                pageSize = Integer.parseInt(pageSizeParam.trim());
                            } catch (NumberFormatException e) {
                                // Invalid pageSize (non-numeric like "ABC") - log and apply default
                                logger.log(Level.INFO, "Invalid pageSize received, applying default", e);
                                pageSize = SFTPDBUtils.DEFAULT_SFTP_PAGE_SIZE;
                            }
                            if (pageSize <= 0) {
                                pageSize = SFTPDBUtils.DEFAULT_SFTP_PAGE_SIZE;  // Zero or negative → use default
                            }
                            if (pageSize > SFTPDBUtils.MAXIMUM_SFTP_PAGE_SIZE) {
                                pageSize = SFTPDBUtils.MAXIMUM_SFTP_PAGE_SIZE;  // Upper cap
                            }
                        }

                        Long cursorId = null;
                        Long cursorTime = null;
                        String cursorIdParam = request.getParameter("cursorId");
                        String cursorTimeParam = request.getParameter("cursorTime");
                        // Cursor values are parsed without trimming and without a catch, so a
                        // non-numeric cursor, or one padded with spaces, throws and the request
                        // ends without a body, unlike pageSize, which falls back to the default.
                        if (cursorIdParam != null && !cursorIdParam.trim().isEmpty()) {
                            cursorId = Long.parseLong(cursorIdParam);
                        }
                        if (cursorTimeParam != null && !cursorTimeParam.trim().isEmpty()) {
                            cursorTime = Long.parseLong(cursorTimeParam);
                        }

                        json = getSFTPTransfersForUser(userId, pageSize, cursorId, cursorTime, keyword);
                        break;
                default:
                    // Any action name with no branch gets only this message, written with the
                    // default json object.
                    json.put("message", "Invalid/Bad Request");
            }

            // Skipped when out is null, which happens only when requestType is DownloadFiles and
            // no failure path in the branch opened the writer.
            if(null != out) {
                response.getWriter().write(json.toString());
            }
        } catch (Exception e) {
            // Exceptions from any branch end here after being logged; the json write above is not
            // reached.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        finally{
            try {
               // Closing the writer ends the response; a failure to close is only logged at INFO.
               if(out != null) {
                   out.close();
               }
            }
            catch(Exception e) {
               logger.log(Level.INFO, "Error Occured!", e);
            }
        }
    }

    /**
     * Sends one status update per successful transfer through UploadSCP.sendTransferStatusToUser,
     * passing the caller's status and message and the record's transfer id and times; the other
     * arguments are fixed as written. A null or empty list sends nothing, null records are
     * skipped, and an empty client key is sent as null.
     */
    private void notifySFTPTransferStatusBatch(Long userId, Long auditId, String sshObjKey, List<JSONObject> transferNotifications, int status, String statusMessage) {

        if (transferNotifications == null || transferNotifications.isEmpty()) {
            return;
        }
        for (JSONObject transferNotification : transferNotifications) {
            if (transferNotification == null) {
                continue;
            }
            String clientTransferKey = transferNotification.optString("CLIENT_TRANSFER_KEY", null);
            if ("".equals(clientTransferKey)) {
                clientTransferKey = null;
            }
            // getLong throws when a record lacks TRANSFER_ID or either time, which ends the loop
            // for the remaining records; the records built in doGet always carry all three.
            UploadSCP.sendTransferStatusToUser(userId, auditId, transferNotification.getLong("TRANSFER_ID"), sshObjKey, 100, "", 1, status, null, clientTransferKey, null, null, null, null, null, transferNotification.getLong("TRANSFER_STARTED_TIME"), transferNotification.getLong("TRANSFER_END_TIME"), statusMessage);

        }
    }
        /**
         * Fetches the page from SFTPUtils with the same paging and keyword inputs, then runs the
         * keyword filter on the response it returns.
         */
        private JSONObject getSFTPTransfersForUser(Long userId, Integer pageSize, Long cursorId,
                Long cursorTime, String keyword) {
            JSONObject response = SFTPUtils.getSFTPTransferDetailsForUser(
                    userId, pageSize, cursorId, cursorTime, keyword);
            return filterSFTPTransfersByKeyword(response, keyword);
        }

        /**
         * Filters SFTP transfers by keyword when a search term is provided.
         *
         * @param response The SFTP transfers response
         * @param keyword Optional search term to filter by
         * @return Filtered response if keyword provided, otherwise original response
         */
        private JSONObject filterSFTPTransfersByKeyword(JSONObject response, String keyword) {
            if (keyword == null || keyword.isEmpty()) {
                return response;
            }

            JSONArray transfers = response.optJSONArray("sftp_transfers");
            JSONArray filteredTransfers = new JSONArray();
            // The match is a case-insensitive substring test on FILE_NAME using English
            // lowercasing: keyword LOG matches app.log and Logs.zip. Entries without FILE_NAME
            // compare as "" and are dropped, and entries that are not objects are skipped.
            String keywordLowerCase = keyword.toLowerCase(Locale.ENGLISH);

            // When the response has no sftp_transfers array, an empty array is still put back
            // under that key.
            if (transfers != null) {
                for (int index = 0; index < transfers.length(); index++) {
                    JSONObject transfer = transfers.optJSONObject(index);
                    if (transfer == null) {
                        continue;
                    }
                    String fileName = transfer.optString("FILE_NAME", "");
                    if (fileName.toLowerCase(Locale.ENGLISH).contains(keywordLowerCase)) {
                        filteredTransfers.put(transfer);
                    }
                }
            }

            // The filtered array replaces the original in the same response object, which is
            // changed in place and returned.
            response.put("sftp_transfers", filteredTransfers);

            return response;
        }

    /**
     * Handles POST actions. Unlike doGet, the writer is always opened first and json is always
     * written after the switch, including the empty {} for an unmatched action, since this switch
     * has no default branch.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        PrintWriter out = null;
        try {
        	 String requestURI = request.getRequestURI();
             String[] endPointPath = requestURI.split("/");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            // Opened before dispatch because every POST branch answers with JSON through this
            // writer.
            out = response.getWriter();
            JSONObject json = new JSONObject();
            switch (AMPRequestUtils.grepResource(request,endPointPath)) {
                case "addconnection":
                    json = AMPRequestUtils.addConnectionHandler(request,endPointPath);
                    break;

                case "addConnectionGroup":
                    json = ManageConnections.addConnectionGroup(request);
                    break;

                case "editConnectionGroup":
                    json = ManageConnections.EditConnectionGroup(request);
                    break;

                case "deleteAndMoveConnectionGroup":
                    json = ManageConnections.deleteConnectionGroup(request);
                    break;

                case "deleteConnectionGroup":
                    String[] groupIdString = AuthorizationUtil.getParameterValues(request, "GROUP_ID");
                    // GROUP_ID may repeat; all values are converted to a list of Longs and deleted
                    // together.
                    final List<Long> groupIds = AMPUtils.convertStringArrayToLongList(groupIdString);

                    json = ConnectionGroupUtils.deleteConnectionGroup(groupIds);

                    break;

                case "GET_CONNECTIONS_FOR_TRANSFER":
                    // RAM-only editions take eligible connections from ManageConnections; other
                    // editions use the resource list for the Transfer Files view. Both results get
                    // file_transfer_limit in MB added.
                    json = FeatureEditionMapper.isRAMOnly() ? ManageConnections.getConnectionsEligibleForTransfer() :
                    ConnectionTabController.getResourceListForViewName(request, "Transfer Files");
                    json.put("file_transfer_limit", UploadSCP.getSFTPFileSizeLimitInMB());
                    break;

                case "getallApplicableConnections":
                    json = ManageConnections.getallApplicableConnections(request);
                    break;
                case "getBulkAccessControlDetails":
                    json = AMPAccessControl.getBulkAccessControlDetails(request);
                    break;
                case "enableAccessControl":
                    json = AMPAccessControl.enableAccessControl(request);
                    break;
                case "bulkEditConnection":
                    json = BulkEditConnection.editConnection(request);
                    break;

                case "AssociateConnectionToGroup":
                    Long connectionGroupId = Long.parseLong(request.getParameter("CONNECTION_GROUP_ID"));
                    Long resourceId = Long.parseLong(request.getParameter("RESOURCE_ID"));
                    Long accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
                    // The association is recorded against the logged-in user resolved from the
                    // request.
                    Long userId = PersistenceHandler.getUserId(request);

                    json = ManageConnections.associateConnectionToGroup(connectionGroupId,resourceId,accountId,userId);

                    break;

                case "DissociateConnectionFromGroup":
                    // Reuses connectionGroupId and resourceId from the previous case in the
                    // switch's shared scope; no account or user is needed to dissociate.
                    connectionGroupId = Long.parseLong(request.getParameter("CONNECTION_GROUP_ID"));
                    resourceId = Long.parseLong(request.getParameter("RESOURCE_ID"));

                    json = ManageConnections.dissociateConnectionFromGroup(connectionGroupId,resourceId);

                    break;

                case "BULK_ASSOCIATE_CONNECTION":
                    connectionGroupId = Long.parseLong(request.getParameter("CONNECTION_GROUP_ID"));
                    // CONNECTION_ID may repeat, and its values are passed on as strings for bulk
                    // association.
                    String[] connectionAccountIds = AuthorizationUtil.getParameterValues(request, "CONNECTION_ID");
                    userId = PersistenceHandler.getUserId(request);

                    json = ConnectionGroupUtils.bulkAssociateConnections(connectionGroupId,connectionAccountIds,userId);

                    break;

                case "BULK_DISSOCIATE_CONNECTION":
                    connectionGroupId = Long.parseLong(request.getParameter("CONNECTION_GROUP_ID"));
                     connectionAccountIds = AuthorizationUtil.getParameterValues(request, "CONNECTION_ID");

                    json = ConnectionGroupUtils.bulkDissociateConnections(connectionGroupId,connectionAccountIds);

                    break;

               
                case "uploadLocalFile":
                    // When the upload result reports IS_CANCELLED, the temporary file named in
                    // TEMP_FILE is deleted, with deleteOnExit used when the delete fails;
                    // isCloseDialog false is added on every path.
                    json = AMPIntegUtil.uploadLocalFiles(request);
                    if (json.optBoolean("IS_CANCELLED", false)) {
                    File tempFile = new File(json.optString("TEMP_FILE", ""));
                    if (tempFile.exists()) {
                        logger.finest("Deleting temporary file: " + tempFile.getAbsolutePath());
                        boolean status = tempFile.delete();
                        if (!status) {
                            logger.finest("Failed to delete temporary file: " + tempFile.getAbsolutePath());
                            tempFile.deleteOnExit();
                        }
                    }
                    }
                    json.put("isCloseDialog", false);
                    break;

                case "connectRemoteDirectory":
                    json = AMPIntegUtil.getRemoteDirectory(request);
                    // Delete permission is the container role mapped to the Sftp_Delete feature
                    // role, and it is sent along with the directory listing.
                    json.put("isDeleteAllowed", request.isUserInRole(Roles.FeatureRole.get("Sftp_Delete").roleName));
                    break;

                case "goInsideFolder":
                    final String dirName = request.getParameter("dirName");
                    String key = request.getParameter("sshObj");
                    // Boolean.parseBoolean reads a missing isBack as false. colType and sortOrder
                    // must be integers or the request ends in the outer catch.
                    final Boolean isBack = Boolean.parseBoolean(request.getParameter("isBack"));
                    final int colType = Integer.parseInt(request.getParameter("colType"));
                    final int sortOrder = Integer.parseInt(request.getParameter("sortOrder"));
                    userId = PersistenceHandler.getUserId(request);
                    String userName = PasstrixliteUtil.getUserName(request);
                    String ipAddress = ClientUtil.getRemoteHost(request);

                    json = AMPIntegUtil.operateFolder(key, userId, userName, ipAddress, colType, sortOrder, isBack, dirName);
                    json.put("isDeleteAllowed", request.isUserInRole(Roles.FeatureRole.get("Sftp_Delete").roleName));

                    break;
                case "PASSWORD_RESET_AJAX_RESPONSE":
                    // Four sub-types are answered by PasswordRetriveAjaxResponse.getResponse.
                    // RetrivePersonalPassword, PasswordRetrived, RemoveFavPasswords and any
                    // unknown type leave json as {}. A missing type makes the string switch throw
                    // NullPointerException, which the outer catch logs.
                    String type = request.getParameter("type");

                    switch(type){
                        case "RetrivePersonalPassword":{
                            break;
                        }
                        case "getIfPasswordChangeCompulsory":{
                            json = PasswordRetriveAjaxResponse.getResponse(type,request);
                            break;
                        }
                        case "getIfAuthKeyLogin":{
                            json = PasswordRetriveAjaxResponse.getResponse(type,request);
                            break;
                        }
                        case "getIfKeyPathChangeCompulsory":{
                            json = PasswordRetriveAjaxResponse.getResponse(type,request);
                            break;
                        }
                        case "verifyGAuth":{
                            json = PasswordRetriveAjaxResponse.getResponse(type,request);
                            break;
                        }
                        case "PasswordRetrived":{
                            break;
                        }
                        case "RemoveFavPasswords":{
                            break;
                        }
                    }
                    break;
                case "ADD_FAVOURITE":
                    accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
                    userId = PersistenceHandler.getUserId(request);

                    json = ConnectionUtils.addToFavourite(accountId,userId);

                    break;
                case "REMOVE_FAVOURITE":
                    accountId = Long.parseLong(request.getParameter("ACCOUNT_ID"));
                    userId = PersistenceHandler.getUserId(request);

                    json = ConnectionUtils.removeFromFavourite(accountId,userId);

                    break;
                case "ADD_CONNECTION_AUDIT":
                    // ID must be numeric. The operation type, TYPE, the client host and the reason
                    // are recorded in the connection audit as given.
                    final Long id = Long.parseLong(request.getParameter("ID"));
                    final String operationType = request.getParameter("OPERATION_TYPE");
                    type = request.getParameter("TYPE");
                    ipAddress = ClientUtil.getRemoteHost(request);
                    final String reason = request.getParameter("REASON");

                    json = ConnectionUtils.addAudit(id,operationType,type,ipAddress,reason);

                break;

                case "TERMINATE_CONNECTION":

                    // The session is terminated by its audit id, and the client host is passed
                    // along with it.
                    Long auditId = Long.parseLong(request.getParameter("AUDIT_ID"));
                    ipAddress = ClientUtil.getRemoteHost(request);

                    json = TerminateConnection.terminate(auditId,ipAddress);

                    break;
                case "SEND_CONNECTION_REQUEST":
                    json = AMPIntegUtil.sendConnectionRequest(request);
                    break;
                case "CHECKOUT_CONNECTION":
                    json = AMPIntegUtil.checkoutConnection(request);
                    break;
                case "CHECKIN_CONNECTION":
                    json = AMPIntegUtil.checkinConnection(request);
                    break;
                case "DELETE_CONNECTIONS":
                    json = AMPIntegUtil.deleteConnections(request);
                    break;
                case "updateGatewaySettings":
                    json = AMPServletRequestHandler.updateGatewaySettings(request);
                    break;
                case "addRemoteApp":
                    json = AMPServletRequestHandler.addRemoteApp(request);
                    break;
                case "deleteRemoteApp":
                    json = AMPServletRequestHandler.removeRemoteApp(request);
                    break;
                case "getConnectionDetails":
                    json = AMPIntegUtil.getConnectionDetails(request);
                    break;
                case "updateAdvConnectionSettings":
                    json = AMPServletRequestHandler.setConnectionAdvSettingsJSON(request);
                    break;
                case "associateRemoteApp":
                    json = AMPServletRequestHandler.associateRemoteApp(request);
                    break;
                case "getAdvConnectionSettings":
                    json = AMPServletRequestHandler.getAdvConnectionSettings(request);
                    break;
                case "associateConnectionsToApp":
                    json = AMPServletRequestHandler.associateConnectionsToApp(request);
                    break;
                case "csv_conn_import":
                    json = CustomImportConnections.importConnectionsCSV(request);
                    break;
                case "csv_conn_map":
                    // csv_conn_map calls the same importer as csv_conn_import with the same
                    // request.
                    json = CustomImportConnections.importConnectionsCSV(request);
                    break;
                case "EditUserConnectionType":
                    json = AMPUtils.editConnectionTypeForUser(request);
                    break;
                case "fetchRemoteAppList":
                    // Lists the remote apps published on a resource by calling
                    // AmpCppConnect.listRemoteApp with its DNS name, a DOMAIN\account login and
                    // the account's stored password. Each entry's REMOTE_APP_NAME, PARAMETERS and
                    // ALIAS_NAME are reshaped into appName, parameter and aliasName. Errors are
                    // caught here, so the client always receives IS_SUCCESS and, on failure, a
                    // message.
                    try
                    {
                        final Long resourceIdForSRP = Long.parseLong(request.getParameter("RESOURCEID"));
                        final Long accountIdForRemoteApp = Long.parseLong(request.getParameter("ACCOUNTID"));
                        final String dnsName = PersistenceHandler.getDNSName(resourceIdForSRP);
                        final String domainName = PMPUtils.getDomainName(resourceIdForSRP);
                        final String accountName = PMPUtils.getAccountName(accountIdForRemoteApp);
                        // Example: domain CORP and account svc give the login CORP\svc.
                        final String loginName= domainName+"\\"+accountName;
                        final Long passwordId =PersistenceHandler.getPasswordId(accountIdForRemoteApp);
                        final String password= PersistenceHandler.getPassword(passwordId);
                        String result=AmpCppConnect.listRemoteApp(dnsName,loginName,password);
                        // Backslashes are doubled before parsing so that they survive as literal
                        // characters: text holding C:\Apps becomes C:\\Apps, which JSONArray
                        // parses back to C:\Apps.
                        result= result.replace("\\","\\\\");
                        // The text [] means the resource returned no apps, and is reported with
                        // the noremoteapp message.
                        if(result!=null&&!result.equals("[]"))
                        {
                            ArrayList<JSONObject> nameArray = new ArrayList<JSONObject>();
                            JSONArray resultJson = new JSONArray(result);
                            for (int i = 0; i < resultJson.length(); i++) {
                                JSONObject jobj = (JSONObject) resultJson.get(i);
                                String appName = jobj.getString("REMOTE_APP_NAME");
                                String params = jobj.getString("PARAMETERS");
                                String alias = jobj.getString("ALIAS_NAME");
                                JSONObject nameParam = new JSONObject();
                                nameParam.put("appName", appName);
                                nameParam.put("parameter",params);
                                nameParam.put("aliasName",alias);
                                nameArray.add(nameParam);
                            }
                            // The collected objects are put into json as an array under
                            // remoteAppList.
                            JSONObject[] nameParamPair = nameArray.toArray(new JSONObject[0]);
                            json.put("remoteAppList", nameParamPair);
                            json.put("IS_SUCCESS", true);
                        }
                        else if(null==result){
                            json.put("IS_SUCCESS", false);
                            json.put("MESSAGE", I18NUtil.getMsg("amp.remoteApp.unabletoconnect"));
                        }
                        else{
                            json.put("IS_SUCCESS", false);
                            json.put("MESSAGE", I18NUtil.getMsg("amp.remoteApp.noremoteapp"));
                        }
                    }
                    catch(Exception e){
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("amp.remoteApp.unabletoconnect"));
                        logger.log(Level.SEVERE,"Error Occured",e);
                    }
                    break;

                // Adds each selected app under the name <domain>_<alias> (domain CORP and alias
                // calc give CORP_calc), audits the add, associates the app with the resource and
                // audits that too. Apps that fail to add are collected in notAdded, each followed
                // by a space.
                case "addDiscoveredRemoteAppList":
                    try
                    {
                        final Long resourceIdForSRP = Long.parseLong(request.getParameter("RESOURCEID"));
                        JSONArray resultJson = new JSONArray(request.getParameter("REMOTEAPPLIST"));
                        String notAdded="";
                        for (int i = 0; i < resultJson.length(); i++) {
                            JSONObject jobj = (JSONObject) resultJson.get(i);
                            String appName = jobj.getString("appname");
                            String parameter = jobj.getString("parameter");
                            String aliasName = jobj.getString("aliasname");
                            final String domainName = PMPUtils.getDomainName(resourceIdForSRP);
                            JSONObject dbjson = AMPUtils.addRemoteApp(domainName+"_"+aliasName,appName,parameter);
                            if(!dbjson.getBoolean("IS_SUCCESS")){
                                notAdded+=appName+" ";
                            }
                            else{
                                AMPAuditUtils.connectionAudit(appName, "N/A", PasstrixliteUtil.getUserName(request),
                                        ClientUtil.getRemoteHost(request), AMPAuditConstants.REMOTEAPP_ADD, I18N.getMsg("amp.remoteApp.added.discovery", new Object[0]));

                                String appId= dbjson.get("appId").toString();

                                // Only the first account id returned for the resource is used, and
                                // only to name the account in the association audit.
                                ArrayList accounts = PersistenceHandler.getAccountId(resourceIdForSRP.longValue());
                                final Long accId = (Long) accounts.get(0);

                                AMPUtils.associateRemoteApp(resourceIdForSRP.toString(),appId);

                                // For Audit
                                final String resName = PersistenceHandler.getResourceName(resourceIdForSRP);
                                final String accName= PMPUtils.getAccountName(accId);
                                final String auditRemoteAppName2= domainName+"_"+aliasName;
                                AMPAuditUtils.connectionAudit(resName, accName, PasstrixliteUtil.getUserName(request),
                                        ClientUtil.getRemoteHost(request), AMPAuditConstants.REMOTEAPP_ASSOCIATE, I18N.getMsg("java.remote_app.associate.to", new Object[] { resName, auditRemoteAppName2 }));
                            }
                        }
                        // An empty selection asks the user to pick an app. Otherwise success
                        // requires every app to be added, and any failure lists the failed names,
                        // HTML-encoded, in both notAdded and MESSAGE.
                        if(resultJson.length()==0){
                            json.put("IS_SUCCESS", false);
                            json.put("MESSAGE",I18NUtil.getMsg("amp.remoteApp.pleaseselectapp"));
                        }
                        else if(notAdded.equals("")){
                            json.put("IS_SUCCESS", true);
                            json.put("MESSAGE",I18NUtil.getMsg("amp.remoteApp.addedsuccessfully"));
                        }
                        else{
                            json.put("notAdded",PasstrixliteUtil.encodeHTML(notAdded));
                            json.put("IS_SUCCESS", false);
                            json.put("MESSAGE",I18NUtil.getMsg("amp.remoteApp.appsnotadded")+PasstrixliteUtil.encodeHTML(notAdded));
                        }
                    }
                    catch(Exception e){
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("amp.remoteApp.appsnotaddedduetoexception"));
                        logger.log(Level.SEVERE,"Error Occured",e);
                    }
                    break;

                case "DELETE_RECORDED_SESSION":
                    // AUDITID, ISCHAT and ISAPPROVE are passed on as raw strings, together with
                    // the user id, user name and client host that
                    // SessionUtil.deleteRecordedSession receives.
                    final JSONObject params = new JSONObject();
                    params.put("AUDIT_ID", request.getParameter("AUDITID"));
                    params.put("IS_CHAT",request.getParameter("ISCHAT"));
                    params.put("IS_APPROVE",request.getParameter("ISAPPROVE"));
                    params.put("USER_ID",PersistenceHandler.getUserId(request));
                    params.put("USER_NAME",PasstrixliteUtil.getUserName(request));
                    params.put("IPADDRESS",ClientUtil.getRemoteHost(request));

                    json = SessionUtil.deleteRecordedSession(params);
                    break;

                
                    
               // Copies files between two SFTP sessions through the server: each file is
               // downloaded from one session into the temporary directory, forwarded to the other
               // session by transfersFiles, and then the temporary copy is deleted. isSrcToDesc
               // true moves files from sshObj/defaultDir to sshObjDESC/defaultDirDESC; false moves
               // them the other way.
               case "transferFiles":
                    String[] fileNames = AuthorizationUtil.getParameterValues(request, "transferFileName");

                    String[] transferItems = AuthorizationUtil.getParameterValues(request, "TRANSFER_ITEM");
                    String[] clientTransferKeys = AuthorizationUtil.getParameterValues(request, "CLIENT_TRANSFER_KEY");
                    String fallbackClientTransferKey = request.getParameter("CLIENT_TRANSFER_KEY");
                    // Maps each file name to a queue of client keys, built from TRANSFER_ITEM
                    // objects first and then from the positional CLIENT_TRANSFER_KEY values, in
                    // the same way as the DownloadFiles branch.
                    Map<String, List<String>> fileToClientTransferKeys = new HashMap<>();

                    if (transferItems != null) {
                        for (String transferItem : transferItems) {
                            if (transferItem == null || "".equals(transferItem)) {
                                continue;
                            }
                            try {
                                JSONObject itemJson = new JSONObject(transferItem);
                                String currentFileName = itemJson.optString("fileName", null);
                                String currentClientTransferKey = itemJson.optString("clientTransferKey", null);
                                if (currentFileName != null && !"".equals(currentFileName)) {
                                List<String> keysForFile = fileToClientTransferKeys.get(currentFileName);
                                if (keysForFile == null) {
                                    keysForFile = new ArrayList<String>();
                                    fileToClientTransferKeys.put(currentFileName, keysForFile);
                                }
                                keysForFile.add(currentClientTransferKey);
                                }
                            } catch (Exception ignored) {

                                // Fallback path only.
                            }
                        }
                    }
                    if (fileNames != null && clientTransferKeys != null) {
                        for (int i = 0; i < fileNames.length && i < clientTransferKeys.length; i++) {
                            String currentFileName = fileNames[i];
                            if (currentFileName == null) {
                                continue;
                            }

                            List<String> keysForFile = fileToClientTransferKeys.get(currentFileName);
                            if (keysForFile == null) {
                                keysForFile = new ArrayList<String>();
                                fileToClientTransferKeys.put(currentFileName, keysForFile);
                            }
                            keysForFile.add(clientTransferKeys[i]);
                        }
                    }
                    key = request.getParameter("sshObj");
                    final String dir = request.getParameter("defaultDir");
                    final String keyDesc = request.getParameter("sshObjDESC");
                    final String dirDESC = request.getParameter("defaultDirDESC");

                    ipAddress = ClientUtil.getRemoteHost(request);
                    userName = PasstrixliteUtil.getLoginName();
                    userId = PersistenceHandler.getUserId(request);
                    final Boolean isSrcToDesc = Boolean.parseBoolean(request.getParameter("isSrcToDesc"));
                    String bulk_fail_reason = "";

                    // Both session keys must contain _PMP_, with the resource id in front of it;
                    // otherwise substring or parseLong throws and the request ends in the outer
                    // catch.
                    final Long resId = Long.parseLong(key.substring(0, key.indexOf("_PMP_")));
                    final String resourceName = PersistenceHandler.getResourceName(resId);
                    final Long rIdDesc = Long.parseLong(keyDesc.substring(0, keyDesc.indexOf("_PMP_")));
                    final String resourceNameDesc = PersistenceHandler.getResourceName(rIdDesc);

                    // Both sessions must be accessible to the user; denial on either side ends the
                    // branch with the unauthorised message before any file is touched.
                    if (!UploadSCP.isSFTPSessionAccessible(key, userId, userName, ipAddress)) {

                        logger.log(Level.SEVERE, "Users don't have permission to access this SFTP session");
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_transfer"));
                        break;

                    }
                    if (!UploadSCP.isSFTPSessionAccessible(keyDesc, userId, userName, ipAddress)) {
                        logger.log(Level.SEVERE, "Users don't have permission to access this SFTP session");
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_transfer"));
                        break;
                    }
                    // The size limit is checked on the side that is read from: sshObj with
                    // defaultDir when isSrcToDesc is true, and sshObjDESC with defaultDirDESC
                    // otherwise.
                    boolean isFileWithinLimit = (isSrcToDesc) ? UploadSCP.isFileWithinLimit(Arrays.asList(fileNames), key, dir) : UploadSCP.isFileWithinLimit(Arrays.asList(fileNames), keyDesc, dirDESC);
                    if (!isFileWithinLimit) {
                        if (isSrcToDesc) {
                            // The failure reason names the source directory and resource first, so
                            // their order in the argument list is swapped with the direction.
                            bulk_fail_reason = I18NUtil.getMsg("java.audit.sftp.transfer.fail1.reason", new String[] { dir, resourceName, dirDESC, resourceNameDesc, "SFTP" });
                        } else {
                            bulk_fail_reason = I18NUtil.getMsg("java.audit.sftp.transfer.fail1.reason", new String[] { dirDESC, resourceNameDesc, dir, resourceName, "SFTP" });
                        }

                        logger.log(Level.SEVERE, "File Transfer Limit Exceeded");
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.sftp_error_message.transfer_limit_exceeded"));
                        AMPIntegUtil.addSFTPStatusAudit(key, AuditConstants.transferSFTPFailed, bulk_fail_reason, userName, ipAddress);
                        break;
                    }
                    int successCount = 0;
                    String filePath = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator
                            + "file_copy_temp_dir";
                    // srcHostName is always the host that is read from and destHostName the host
                    // that is written to, whichever session key each belongs to.
                    final String srcHostName = (isSrcToDesc) ? PersistenceHandler.getDNSName(resId) : PersistenceHandler.getDNSName(rIdDesc);
                    final String destHostName = (isSrcToDesc) ? PersistenceHandler.getDNSName(rIdDesc) : PersistenceHandler.getDNSName(resId);
                    String lastResolvedClientTransferKey = fallbackClientTransferKey;
                    JSONObject resultJson = null;
                    // Registers the file count on the sshObj session before the loop, whichever
                    // direction is chosen.
                    UploadSCP.markTransferInitiated(key, fileNames.length);

                    for (String name : fileNames) {
                        // Client transfer key: per-file item first, then by position, then the single fallback value
                        String clientTransferKey = null;
                        List<String> keysForFile = fileToClientTransferKeys.get(name);
                        if (keysForFile != null && !keysForFile.isEmpty()) {
                            clientTransferKey = keysForFile.remove(0);
                        }
                        // The position is found with indexOf, which returns the first occurrence,
                        // so a repeated name whose queued keys are used up takes the positional
                        // key of its first position.
                        if ((clientTransferKey == null || "".equals(clientTransferKey))
                                && clientTransferKeys != null
                                && Arrays.asList(fileNames).indexOf(name) >= 0
                                && Arrays.asList(fileNames).indexOf(name) < clientTransferKeys.length) {
                            clientTransferKey = clientTransferKeys[Arrays.asList(fileNames).indexOf(name)];
                        }
                        if ((clientTransferKey == null || "".equals(clientTransferKey))
                                && fallbackClientTransferKey != null) {
                            clientTransferKey = fallbackClientTransferKey;
                        }
                        if (isSrcToDesc) {

                            resultJson = AMPIntegUtil.downloadFilesRemotely(name, dir, key, ipAddress, userName, dir, resourceName, dirDESC, resourceNameDesc, true, userId, clientTransferKey, srcHostName, destHostName);
                            if (resultJson.getBoolean("IS_SUCCESS")) {
                                // Forwarding runs only when the download succeeded, and it reuses
                                // the download's TRANSFER_ID so both steps refer to the same
                                // transfer.
                                json = AMPIntegUtil.transfersFiles(name, keyDesc, key, ipAddress, userName, dir, resourceName, dirDESC, resourceNameDesc, srcHostName, destHostName, clientTransferKey, userId, resultJson.getLong("TRANSFER_ID"));
                                if (json.has("IS_SUCCESS") && json.getBoolean("IS_SUCCESS")) {
                                    lastResolvedClientTransferKey = clientTransferKey;
                                }
                            } 
                            
                        } else {
                            
                            resultJson = AMPIntegUtil.downloadFilesRemotely(name, dirDESC, keyDesc, ipAddress, userName, dirDESC, resourceNameDesc, dir, resourceName, true, userId, clientTransferKey, destHostName, srcHostName);
                            if (resultJson.getBoolean("IS_SUCCESS")) {
                                json = AMPIntegUtil.transfersFiles(name, key, keyDesc, ipAddress, userName, dirDESC, resourceNameDesc, dir, resourceName, destHostName, srcHostName, clientTransferKey, userId, resultJson.getLong("TRANSFER_ID"));
                                if (json.has("IS_SUCCESS") && json.getBoolean("IS_SUCCESS")) {
                                    lastResolvedClientTransferKey = clientTransferKey;
                                }
                            } 
                            
                        }
                      
                       
                        // A file counts only when both the download and the forward step report
                        // IS_SUCCESS. When every file succeeds, json still holds the last forward
                        // result, and that is what the client receives.
                        if (resultJson.getBoolean("IS_SUCCESS") && json != null && json.has("IS_SUCCESS") && json.getBoolean("IS_SUCCESS")) {
                            successCount++;
                        }
                        // The temporary copy is removed after each file, whether or not it was
                        // forwarded, provided the path check accepts it.
                        if (PMPCodeViolationCheck.isFileAccessAllowed(filePath, filePath + File.separator + name, false)) {
                            File fileData = new File(filePath + File.separator + name);
                            fileData.delete();
                        }
                    }

                    // When no file succeeded, the last per-file result is replaced by a fresh
                    // failure object.
                    if (successCount == 0) {
                        out = response.getWriter();
                        json = new JSONObject();
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.audit.reason.sftp_transfer_failed_reason"));
                        
                        break;
                    }

                    // Partial transfer is reported as IS_SUCCESS false, unlike DownloadFiles,
                    // where partial success is reported as true.
                    if (successCount < fileNames.length) {
                        out = response.getWriter();
                        json = new JSONObject();
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", I18NUtil.getMsg("java.audit.reason.sftp_transfer_partially_failed_reason"));
                        
                    }
                    break;

                case "addSshCommand":
                    // SSH command and command-group POST actions pass the whole request to
                    // AMPServletRequestUtils, which reads its own parameters.
                    json = AMPServletRequestUtils.addSSHCommand(request);
                break;

                case "editSshCommand":
                    json = AMPServletRequestUtils.editSSHCommand(request);
                break;

                case "deleteCommand":
                    json = AMPServletRequestUtils.deleteCommand(request);
                break;

                case "addCommandGroup":
                    json = AMPServletRequestUtils.addCommandGroup(request);
                break;

                case "editCommandGroup":
                    json = AMPServletRequestUtils.editCommandGroup(request);
                break;

                case "bulkDeleteCommands":
                    json = AMPServletRequestUtils.bulkDeleteCommands(request);
                break;

                case "deleteCommandsGroup":
                    json = AMPServletRequestUtils.deleteCommandsGroup(request);
                break;

                case "bulkDeleteCommandsGroup":
                    json = AMPServletRequestUtils.bulkDeleteCommandsGroup(request);
                break;

                case "ImportCommandsCSV":
                   json = AMPServletRequestUtils.importCommandsFromCSV(request);
                break;

                case "associateCommandGroupToAccount":
                    json = AMPServletRequestUtils.associateCommandGroupToAccount(request);
                break;

                case "associateCommandGroupToResource":
                    json = AMPServletRequestUtils.associateCommandGroupToResource(request);
                break;

                case "associateCommandGroupToResourceGroup":
                    json = AMPServletRequestUtils.associateCommandGroupToResourceGroup(request);
                break;

                case "clearAssociatedCommandGroupsForAccount":
                    json = AMPServletRequestUtils.clearAssociatedCommandsGroupForAccount(request);
                break;

                case "clearAssociatedCommandGroupsForResource":
                    json = AMPServletRequestUtils.clearAssociatedCommandsGroupForResource(request);
                break;
                
                case "clearAssociatedCommandGroupsForResourceGroup":
                    json = AMPServletRequestUtils.clearAssociatedCommandsGroupForResourceGroup(request);
                break;
                
                case "bulkConfigureCommandsGroup":
                    json = AMPServletRequestUtils.bulkConfigureCommandsGroup(request);
                break;
                
                case "clearAssociatedCommandsGroup":
                    json = AMPServletRequestUtils.bulkClearCommandGroupConfiguration(request);
                break;

                
                case "disconnectScpObj":
                    final String[] session_keys = AuthorizationUtil.getParameterValues(request, "sshObj");
                    userId = PersistenceHandler.getUserId(request);
                    userName = PasstrixliteUtil.getUserName(request);
                    ipAddress = ClientUtil.getRemoteHost(request);
                    // Each session key is checked on its own. Inaccessible keys are logged and
                    // skipped while the rest are disconnected, and the response is {}.
                    for (int index = 0; index < session_keys.length; index++) {
                        if (!UploadSCP.isSFTPSessionAccessible(session_keys[index], userId, userName, ipAddress)) {
                            logger.log(Level.SEVERE, "Users don't have permission to access this SFTP session");
                            continue;
                        }
                        UploadSCP.disconnectSFTP(session_keys[index]);

                    }
                    break;
                case "deleteSFTPFiles":
                    json = AMPIntegUtil.deleteSFTPFiles(request);
                    break;
                case "closeSFTPTransfer":
                    try {
                        final String isCloseAll = request.getParameter("closeAll");
                        // Only the exact text true closes every transfer of the logged-in user.
                        // The break inside the try leaves the switch directly; otherwise a single
                        // transferId is closed.
                        if ("true".equals(isCloseAll)) {
                            json = SFTPUtils.closeSFTPTransfer(true, PersistenceHandler.getUserId(request));
                            break;
                        }
                        final Long transferId = Long.parseLong(request.getParameter("transferId"));
                        json = SFTPUtils.closeSFTPTransfer(transferId);
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE, exception.getMessage(), exception);
                        // This branch and cancelSFTPTransfer report failures under the lower-case
                        // keys isSuccess and message, not IS_SUCCESS and MESSAGE.
                        json.put("isSuccess", false);
                        json.put("message", "Error closing transfer");
                    }
                    break;
                case "cancelSFTPTransfer":
                    try {
                        final Long transferId = Long.parseLong(request.getParameter("transferId"));
                        auditId = Long.parseLong(request.getParameter("auditId"));
                        final String sshObjKey = request.getParameter("sshObjKey");
                        userId = PersistenceHandler.getUserId(request);
                        userName = PasstrixliteUtil.getUserName(request);
                        ipAddress = ClientUtil.getRemoteHost(request);
                        // A transfer is cancelled only when the user can access the session named
                        // by sshObjKey; the transfer id and audit id are passed to SFTPUtils as
                        // given.
                        final boolean isSFTPSessionAccessible = UploadSCP.isSFTPSessionAccessible(
                                sshObjKey, userId, userName, ipAddress);
                        if (isSFTPSessionAccessible) {
                            json = SFTPUtils.cancelSFTPTransfer(transferId, auditId);
                        } else {
                            logger.severe("User doesn't have permission to access SFTP session for cancelling transfer");
                            json.put("isSuccess", false);
                            json.put("message", I18NUtil.getMsg("java.sftp_error_message.unauthorised_access_to_sftp_session_transfer"));
                        }
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE, exception.getMessage(), exception);
                        json.put("isSuccess", false);
                        json.put("message", "Error cancelling transfer");
                    }
                    break;
                case "decrementUISession":
                    try {
                        final String sshObjKey = request.getParameter("sshObj");
                        // The result of UploadSCP.decrementUISession becomes the response; an
                        // exception is reported as IS_SUCCESS false.
                        json = UploadSCP.decrementUISession(sshObjKey);
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE, exception.getMessage(), exception);
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", "Error decrementing UI session");
                    }
                    break;
                case "reserveUISession":
                    try {
                        final String sshObjKey = request.getParameter("sshObj");
                        // Uses the one-argument markTransferInitiated and reports success whenever
                        // the call does not throw.
                        UploadSCP.markTransferInitiated(sshObjKey);
                        json.put("IS_SUCCESS", true);
                        json.put("MESSAGE", "UI session reserved successfully");
                    } catch (Exception exception) {
                        logger.log(Level.SEVERE, exception.getMessage(), exception);
                        json.put("IS_SUCCESS", false);
                        json.put("MESSAGE", "Error reserving UI session");
                    }
                    break;
                 
            }
            // Written for every POST that reaches this point, including unmatched action names,
            // which receive {}.
            response.getWriter().write(json.toString());

        } catch (Exception e) {
            // An exception from any branch is logged here, and the write above is skipped, so the
            // client gets no JSON body.
            logger.log(Level.SEVERE,"Error Occured",e);
        }
        finally{
            try {
               if(out != null) {
                   out.close();
               }
            }
             catch(Exception e) {
               logger.log(Level.SEVERE,"Error Occured",e);
            }
        }
    }

}

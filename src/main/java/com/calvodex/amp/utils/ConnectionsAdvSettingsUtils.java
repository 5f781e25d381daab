package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.ConnectionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Reads and writes the per-protocol advanced connection settings. Each protocol has its own table,
 * and rows are looked up by RESOURCE_ID; only the first matching row is ever read or changed.
 */
public class ConnectionsAdvSettingsUtils {

    private static Logger logger = Logger.getLogger(ConnectionsAdvSettingsUtils.class.getName());

    /**
     * Returns the Connection Advanced settings of the resource.
     * The type of the connection advanced settings is decided by the connection type of the resource
     *
     * @param resourceId
     * @return
     * @throws Exception
     */
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId) throws Exception{
        // The protocol comes from the resource itself, so the settings table that is read always
        // matches the resource's stored connection type.
        return getConnectionAdvSettingsJSON(resourceId, ConnectionUtils.getProtocol(resourceId, true));
    }

    /**
     * Returns the Connection Advanced settings of the resource.
     * Caller must say the type of the connection
     *
     * @param resourceId
     * @param connectionType
     * @return
     * @throws Exception
     */
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionType) throws Exception {
        // The match is case-sensitive, so "RDP" falls to default and returns null. A null
        // connectionType throws NullPointerException from the String switch.
        switch (connectionType) {
            case "rdp":
                return getRDPConnectionAdvSettingsJSON(resourceId);

            case "vnc":
                return getVNCConnectionAdvSettingsJSON(resourceId);

            case "ssh":
                return getSSHConnectionAdvSettingsJSON(resourceId);

            //Other connection types have no advanced settings, so returning null
            default:
                return null;
        }
    }

    // The settings are kept once per resource, so the user and the account select nothing more.
    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId, String connectionType, Long loggedInUserId) throws Exception {
        return getConnectionAdvSettingsJSON(resourceId, connectionType);
    }

    public static JSONObject getConnectionAdvSettingsJSON(Long resourceId, Long accountId, String connectionType) throws Exception {
        return getConnectionAdvSettingsJSON(resourceId, connectionType);
    }

    /**
     * All Connection Advanced Settings are passed through this method.
     *
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject setConnectionAdvSettingsJSON(HttpServletRequest request) throws Exception {
        JSONObject advSettings = new JSONObject();
        // Long.parseLong throws NumberFormatException if RESOURCEID is missing or not numeric.
        // That exception reaches the caller; it is not reported as IS_SUCCESS false.
        boolean isSuccess = setConnectionAdvSettings(Long.parseLong(request.getParameter("RESOURCEID")), request);
        // False means the protocol has no advanced settings, required ids were null, or the
        // database write failed.
        advSettings.put("IS_SUCCESS", isSuccess);
        return advSettings;
    }


    /**
     * Adds Advanced Connection Settings to the DB.
     * If it is already existing, the settings will be updated.
     *
     * So if any DO allows for Update / Addition of Connection Advanced Settings,
     * This method should be called. So that code of other DOs do not have to worry
     * if it is addition or modification.
     *
     *
     * @param resourceId
     * @param request
     */
    public static boolean setConnectionAdvSettings(Long resourceId, HttpServletRequest request) throws Exception {
        // The account id is taken as the first element returned for the resource and is cast to
        // Long.
        return setConnectionAdvSettings(resourceId, (Long) PersistenceHandler.getAccountId(resourceId).get(0),
                                ConnectionUtils.getProtocol(resourceId, true), request);
    }


    /**
     * @see {@link this#setConnectionAdvSettings(Long, HttpServletRequest)}
     *
     * @param resourceId
     * @param request
     */
    public static boolean setConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) throws Exception{

        return setConnectionAdvSettings(resourceId, accountId,
                ConnectionUtils.getProtocol(resourceId, true), request);
    }


    /**
     * @see {@link this#setConnectionAdvSettings(Long, HttpServletRequest)}
     *
     * @param resourceId
     * @param accountId
     * @param connectionType
     * @param request
     */
    public static boolean setConnectionAdvSettings(Long resourceId, Long accountId, String connectionType, HttpServletRequest request) {

        // Protocols other than rdp, vnc and ssh return false and never touch the database. A null
        // connectionType throws NullPointerException.
        switch (connectionType) {
            case("rdp") :
                return updateRDPConnectionAdvSettings(resourceId, accountId, request);

            case("vnc") :
                return updateVNCConnectionAdvSettings(resourceId, accountId, request);

            case("ssh") :
                return updateSSHConnectionAdvSettings(resourceId, accountId, request);
        }

        return false;
    }



    /*************************************** Get Advanced Connection Settings based on Type ***************************/

    /**
     * Returns the RDP Connection Advanced Settings as JSON Object
     * If no row is present, it will return empty JSON Object
     *
     *
     *
     * @param resourceId
     * @return
     * @throws Exception
     */
    private static JSONObject getRDPConnectionAdvSettingsJSON(Long resourceId) throws Exception {
        // Returns an empty object when no row exists, never null. The key names here differ from
        // both the column names and the request parameter names used on update.
        JSONObject advSettings = new JSONObject();

        DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_RDP_SETTINGS",
                new Criteria(new Column("AMP_CONNECTION_RDP_SETTINGS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

        if(resultDO.containsTable("AMP_CONNECTION_RDP_SETTINGS")) {
            Row rdpRow = resultDO.getFirstRow("AMP_CONNECTION_RDP_SETTINGS");

            // A flag key is added only when the stored value is exactly "on". Any other value,
            // null included, leaves the key out, so consumers must treat a missing key as off.
            if("on".equals((String)rdpRow.get("Background"))) {
                advSettings.put("background", "on");
            }
            if("on".equals((String)rdpRow.get("MapDisk"))) {
                advSettings.put("mapDisk", "on");
            }
            if("on".equals((String)rdpRow.get("MapClipboard"))) {
                advSettings.put("mapClipboard", "on");
            }
            if("on".equals((String)rdpRow.get("Console"))) {
                advSettings.put("useConsole", "on");
            }

            String keyboardLayout = (String)rdpRow.get("KeyboardLayout");
            // org.json drops the key when put is given a null value, so null columns produce no
            // key rather than a JSON null.
            advSettings.put("keyboard", keyboardLayout);

            advSettings.put("server_bpp", (String)rdpRow.get("ServerBPP"));
            advSettings.put("playSound", (String)rdpRow.get("PlaySound"));
            advSettings.put("soundPref", (String)rdpRow.get("SoundPref"));

            // The printer name and text-printer flag are reported only while printer mapping is
            // on.
            if("on".equals((String)rdpRow.get("MapPrinter"))) {
                advSettings.put("mapPrinter", "on");
                String printerName = (String)rdpRow.get("PrinterName");

                // An empty printer name is left out. A null name is also left out, because put
                // with null adds nothing.
                if(!"".equals(printerName)) {
                    advSettings.put("printer", printerName);
                }

                if("on".equals((String)rdpRow.get("TextPrinter"))){
                    advSettings.put("textPrinter", "on");
                }
            }

            if("on".equals((String)rdpRow.get("SmoothFont"))) {
                advSettings.put("smoothfont", "on");
            }
            if("on".equals((String)rdpRow.get("DesktopComposition"))) {
                advSettings.put("composition", "on");
            }
            if("on".equals((String)rdpRow.get("WindowContentsOnDrag"))) {
                advSettings.put("contents", "on");
            }
            if("on".equals((String)rdpRow.get("Animation"))) {
                advSettings.put("animation", "on");
            }
            if("on".equals((String)rdpRow.get("VisualStyles"))) {
                advSettings.put("styles", "on");
            }
            if("on".equals((String)rdpRow.get("PersistentBitmapCaching"))) {
                advSettings.put("bitmap", "on");
            }
            if("on".equals((String)rdpRow.get("DisableRemoteCursor"))) {
                advSettings.put("nocursor", "on");
            }
            // Updates always write "off" here, so this reads "on" only if the row was set some
            // other way.
            advSettings.put("islocal", (String)rdpRow.get("IsLocal"));
        }

        return advSettings;
    }


    /**
     * Returns the VNC Connection Advanced Settings as JSON Object
     * If no row is present, it will return empty JSON Object
     *
     * @param resourceId
     * @return
     * @throws Exception
     */
    private static JSONObject getVNCConnectionAdvSettingsJSON(Long resourceId) throws Exception{
        // Values are copied as stored. The VNC flags hold "true"/"false" strings, not the "on"
        // used by RDP.
        JSONObject advSettings = new JSONObject();

        DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_VNC_SETTINGS",
                new Criteria(new Column("AMP_CONNECTION_VNC_SETTINGS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

        if(resultDO.containsTable("AMP_CONNECTION_VNC_SETTINGS")) {
            Row vncRow = resultDO.getFirstRow("AMP_CONNECTION_VNC_SETTINGS");

            advSettings.put("encoding",(String)vncRow.get("Encoding"));
            advSettings.put("quality",(String)vncRow.get("Quality"));
            advSettings.put("compression",(String)vncRow.get("Compression"));

            // This key keeps the capitalised column name, unlike the other keys.
            advSettings.put("UseCopyRect",(String)vncRow.get("UseCopyRect"));
            advSettings.put("mapClipboard",(String)vncRow.get("MapClipboard"));
            advSettings.put("share",(String)vncRow.get("Share"));

            advSettings.put("color",(String)vncRow.get("Color"));
            advSettings.put("trackCursorLocally",(String)vncRow.get("TrackCursorLocally"));
            advSettings.put("ignoreCursor",(String)vncRow.get("IgnoreCursor"));
        }

        return advSettings;
    }



    /**
     * Returns the SSH Connection Advanced Settings as JSON Object
     * If no row is present, it will return empty JSON Object
     *
     * @param resourceId
     * @return
     * @throws Exception
     */
    private static JSONObject getSSHConnectionAdvSettingsJSON(Long resourceId) throws Exception {
        // Only the terminal type is stored for SSH.
        JSONObject advSettings = new JSONObject();

        DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_SSH_SETTINGS",
                new Criteria(new Column("AMP_CONNECTION_SSH_SETTINGS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

        if(resultDO.containsTable("AMP_CONNECTION_SSH_SETTINGS")) {
            Row sshRow = resultDO.getFirstRow("AMP_CONNECTION_SSH_SETTINGS");

            advSettings.put("terminalType",(String)sshRow.get("TerminalType"));
        }

        return advSettings;
    }


    /**************************** Private Utility **************************/


    /**
     * Add or update the RDP Connection Advanced
     *
     * @param resourceId
     * @param request
     * @return
     */
    private static boolean updateRDPConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) {

        // Never throws: any persistence error is logged and returned as false.
        try {

            DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_RDP_SETTINGS",
                    new Criteria(new Column("AMP_CONNECTION_RDP_SETTINGS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

            //Update the row if a row if present and request is not null
            if(request != null && resultDO.containsTable("AMP_CONNECTION_RDP_SETTINGS")) {
                // Request values are stored raw. A parameter that was not submitted returns null,
                // so that column becomes null and later reads as off.
                Row rdpDetails = resultDO.getFirstRow("AMP_CONNECTION_RDP_SETTINGS");
                rdpDetails.set("Background", request.getParameter("background"));
                rdpDetails.set("MapDisk", request.getParameter("mapdisk"));
                rdpDetails.set("MapClipboard", request.getParameter("mapclipboard"));
                rdpDetails.set("Console", request.getParameter("console"));

                rdpDetails.set("KeyboardLayout", request.getParameter("keyboard"));
                rdpDetails.set("ServerBPP", request.getParameter("serverbpp"));
                rdpDetails.set("PlaySound", request.getParameter("playsound"));
                rdpDetails.set("SoundPref", request.getParameter("soundpref"));

                rdpDetails.set("MapPrinter", request.getParameter("mapprinter"));
                rdpDetails.set("PrinterName", request.getParameter("printername"));
                rdpDetails.set("TextPrinter", request.getParameter("textprinter"));

                rdpDetails.set("SmoothFont", request.getParameter("smoothfont"));
                rdpDetails.set("DesktopComposition", request.getParameter("desktopcomposition"));
                rdpDetails.set("WindowContentsOnDrag", request.getParameter("windowcontentsondrag"));
                rdpDetails.set("Animation", request.getParameter("animation"));
                rdpDetails.set("VisualStyles", request.getParameter("visualstyles"));
                rdpDetails.set("PersistentBitmapCaching", request.getParameter("persistentbitmapcaching"));
                rdpDetails.set("DisableRemoteCursor", request.getParameter("disableremotecursor"));
                // Reset to "off" on every update, whatever the request holds.
                rdpDetails.set("IsLocal", "off");

                resultDO.updateRow(rdpDetails);
                PersistenceHandler.update(resultDO);
                return true;
            }
            //Add new row if no row is present and if resourceId and accountId is not null
            else if (resourceId != null && accountId != null) {
                DataObject defaultSettingsDO = PersistenceHandler.getNewDO();
                Row rdpDetails = new Row("AMP_CONNECTION_RDP_SETTINGS");

                rdpDetails.set("RESOURCE_ID", resourceId);
                rdpDetails.set("ACCOUNT_ID", accountId);

                // Defaults use "on" for enabled and "" for disabled, matching the read side, which
                // accepts only "on".
                rdpDetails.set("Background", "on");
                rdpDetails.set("MapDisk", "on");
                rdpDetails.set("MapClipboard", "on");
                rdpDetails.set("Console", "");

                rdpDetails.set("KeyboardLayout", "1033"); //1033 - English - US Layout
                rdpDetails.set("ServerBPP", "16");

                rdpDetails.set("PlaySound", "0");
                rdpDetails.set("SoundPref", "0");

                rdpDetails.set("MapPrinter", "on");
                rdpDetails.set("PrinterName", "");
                rdpDetails.set("TextPrinter", ""); //false

                rdpDetails.set("SmoothFont", "");
                rdpDetails.set("DesktopComposition", "");
                rdpDetails.set("WindowContentsOnDrag", "");
                rdpDetails.set("Animation", "");
                rdpDetails.set("VisualStyles", "");
                rdpDetails.set("PersistentBitmapCaching", "");
                rdpDetails.set("DisableRemoteCursor", "");
                rdpDetails.set("IsLocal", "off");

                defaultSettingsDO.addRow(rdpDetails);
                PersistenceHandler.update(defaultSettingsDO);
                return true;
            } else {
                // The placeholders receive "is null" booleans, not the values; {0}=true means the
                // request was null.
                logger.log(Level.WARNING, "HttpServletRequest or resourceId or accountId is null." +
                        " Values \"Request : {0}\", \"Resource Id : {1}\", \"Account Id : {2}\"",
                        new Boolean[]{request == null, resourceId == null, accountId == null});

                return false;
            }
        } catch (Exception e) {
            // The second call carries the stack trace.
            logger.log(Level.SEVERE, "Exception in adding / updating RDP settings");
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return false;
    }






    /**
     * Add or update the VNC Connection Advanced Settings.
     *
     * @param resourceId
     * @param request
     * @return
     */
    private static boolean updateVNCConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) {

        try {

            DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_VNC_SETTINGS",
                    new Criteria(new Column("AMP_CONNECTION_VNC_SETTINGS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));


            //Update the row if a row if present and request is not null
            if(request != null && resultDO.containsTable("AMP_CONNECTION_VNC_SETTINGS")) {
                // Unlike RDP, checkbox parameters are converted to "true"/"false" before storing.
                // Other fields are stored raw, so a missing one becomes null.
                Row vncDetails = resultDO.getFirstRow("AMP_CONNECTION_VNC_SETTINGS");

                vncDetails.set("Encoding", request.getParameter("encoding"));
                vncDetails.set("Quality", request.getParameter("quality"));
                vncDetails.set("Compression", request.getParameter("compression"));

                // The parameter name here is capitalised, unlike the other VNC parameters.
                vncDetails.set("UseCopyRect", convertCheckboxValue("UseCopyRect", request));
                vncDetails.set("MapClipboard", convertCheckboxValue("mapClipboard", request));
                vncDetails.set("Share", convertCheckboxValue("share", request));

                vncDetails.set("Color", request.getParameter("color"));
                vncDetails.set("TrackCursorLocally", convertCheckboxValue("trackCursorLocally", request));
                vncDetails.set("IgnoreCursor", convertCheckboxValue("ignoreCursor", request));

                resultDO.updateRow(vncDetails);
                PersistenceHandler.update(resultDO);

                return true;

            } else if (resourceId != null && accountId != null) {
                //Add new row if no row is present and if resourceId and accountId is not null
                DataObject defaultSettingsDO = PersistenceHandler.getNewDO();
                Row vncDetails = new Row("AMP_CONNECTION_VNC_SETTINGS");

                vncDetails.set("RESOURCE_ID", resourceId);
                vncDetails.set("ACCOUNT_ID", accountId);

                // First-save defaults. They ignore any request, just as the RDP insert branch
                // does.
                vncDetails.set("Encoding", "ZRLE");
                vncDetails.set("Quality", "5");
                vncDetails.set("Compression", "6");

                vncDetails.set("UseCopyRect", "true");
                vncDetails.set("MapClipboard", "true");
                vncDetails.set("Share", "true");

                vncDetails.set("Color", "16");
                vncDetails.set("TrackCursorLocally", "true");
                vncDetails.set("IgnoreCursor", "true");

                defaultSettingsDO.addRow(vncDetails);
                PersistenceHandler.update(defaultSettingsDO);
                return true;
            } else {
                logger.log(Level.WARNING, "HttpServletRequest or resourceId or accountId is null." +
                        " Values \"Request : {0}\", \"Resource Id : {1}\", \"Account Id : {2}\"",
                        new Boolean[]{request == null, resourceId == null, accountId == null});

                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding / updating VNC settings", e);
        }

        return false;
    }



    /**
     * Add or update SSH Connection Advanced Settings.
     *
     * @param resourceId
     * @param request
     * @return
     */
    private static boolean updateSSHConnectionAdvSettings(Long resourceId, Long accountId, HttpServletRequest request) {

        try {
            // Used whenever the request is null or lacks terminalType. Because it feeds both
            // branches, an update without the parameter resets an existing row to "xterm".
            String terminalType = "xterm";

            if (request != null && request.getParameter("terminalType") != null) {
                terminalType = request.getParameter("terminalType");
            }

            DataObject resultDO = PersistenceHandler.getObjects("AMP_CONNECTION_SSH_SETTINGS",
                    new Criteria(new Column("AMP_CONNECTION_SSH_SETTINGS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));


            //Update the row if a row if present and request is not null
            if(request != null && resultDO.containsTable("AMP_CONNECTION_SSH_SETTINGS")) {
                Row sshDetails = resultDO.getFirstRow("AMP_CONNECTION_SSH_SETTINGS");
                sshDetails.set("TerminalType", terminalType);

                resultDO.updateRow(sshDetails);
                PersistenceHandler.update(resultDO);
                return true;

            } else if (resourceId != null && accountId != null) {
                //Add new row if no row is present and if resourceId and accountId is not null

                DataObject defaultSettingsDO = PersistenceHandler.getNewDO();
                Row sshDetails = new Row("AMP_CONNECTION_SSH_SETTINGS");

                sshDetails.set("RESOURCE_ID", resourceId);
                sshDetails.set("ACCOUNT_ID", accountId);

                // Unlike RDP and VNC, a first save stores the requested terminal type rather than
                // a fixed default.
                sshDetails.set("TerminalType", terminalType);

                defaultSettingsDO.addRow(sshDetails);
                PersistenceHandler.update(defaultSettingsDO);
                return true;
            } else {
                logger.log(Level.WARNING, "HttpServletRequest or resourceId or accountId is null." +
                                " Values \"Request : {0}\", \"Resource Id : {1}\", \"Account Id : {2}\"",
                        new Boolean[]{request == null, resourceId == null, accountId == null});

                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding / updating SSH settings", e);
        }

        return false;
    }


    /**
     * Returns "true" or "false" based on the request parameter value.
     * Used for adapting the values to DB
     *
     * @param parameterName
     * @param request
     * @return
     */
    private static String convertCheckboxValue(String parameterName, HttpServletRequest request) {

        // Only the exact value "on" maps to "true"; a missing parameter or any other value maps to
        // "false". The request must be non-null, and every caller reaches this only inside its
        // request-not-null branch.
        if(request.getParameter(parameterName) != null && "on".equals(request.getParameter(parameterName))){
            return "true";
        } else {
            return "false";
        }
    }
}

/*
 * Pushes JSON notifications over two named websocket channels through PushNotifier, and empties
 * the WebSocketManager table. Every notify method builds a fresh PushNotifier for the call, aimed
 * at user ids, at roles or at the whole endpoint. The ConnectionSocket methods write a
 * NOTIFICATION_TYPE (6, 7 or 9) into the caller's JSON object before sending it, so that object is
 * changed in place.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;
import com.zoho.client.websocket.PushNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AMPNotificationUtils
{
    private static Logger log = Logger.getLogger(AMPNotificationUtils.class.getName());

    public static void notifyUser(List<Long> userIds, JSONObject notificationObject) throws Exception
    {
        // Targets users only: the role list is passed empty.
        PushNotifier pushNotifier = new PushNotifier("NotificationChannel", userIds, new ArrayList(),true);
        pushNotifier.notifyUser(notificationObject);
    }

    public static void notifyRole(List<String> roleList, JSONObject notificationObject) throws Exception
    {
        // Targets roles only: the user list is passed empty.
        PushNotifier pushNotifier = new PushNotifier("NotificationChannel", new ArrayList(), roleList ,true);
        pushNotifier.notifyRole(notificationObject);
    }

    public static void notifyEndpoint(JSONObject notificationObject) throws Exception
    {
        PushNotifier pushNotifier = new PushNotifier("NotificationChannel", true);
        pushNotifier.notifyEndpoint(notificationObject);
    }

    /**
     * A DeleteQuery without criteria removes every row. Any failure is logged at SEVERE and
     * swallowed, so callers continue.
     */
    public static void truncateWebSocketManager()
    {
        try
        {
            log.info("Going to truncate WebSocketManager table");
            DeleteQuery delete = new DeleteQueryImpl("WebSocketManager");
            PersistenceHandler.persistence.delete(delete);
            log.info("Truncated WebSocketManager table");
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE,e.getMessage(),e);
        }
    }

    public static void requestForCurrentModel(JSONObject webSocketModel) throws Exception
    {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",true);
        // Type 9 is also used by requestForCurrentModelExcludeUser and
        // updateConnectionStatusForUser.
        webSocketModel.put("NOTIFICATION_TYPE", 9);
        pushNotifier.notifyEndpoint(webSocketModel);
    }
    
    public static void requestForCurrentModelExcludeUser(List<Long> userIds, JSONObject webSocketModel) throws Exception
    {
        // The recipients are the users active on ConnectionSocket minus the given ids, so the
        // argument acts as an exclusion list.
        List<Long> activeUserIds = WebSocketUtils.getActiveUseridsExcludeIds(userIds, "ConnectionSocket");
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",activeUserIds, new ArrayList(),true);
        webSocketModel.put("NOTIFICATION_TYPE", 9);
        pushNotifier.notifyUser(webSocketModel);
    }

    public static void updateConnectionStatus(JSONObject passwordRequestModel) throws Exception
    {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",true);
        // Type 6 is shared with updateConnectionStatusExcludeUser.
        passwordRequestModel.put("NOTIFICATION_TYPE", 6);
        pushNotifier.notifyEndpoint(passwordRequestModel);
    }
    
    public static void updateConnectionStatusForUser(List<Long> userIds, JSONObject connectionModel) throws Exception
    {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",userIds, new ArrayList(),true);
        connectionModel.put("NOTIFICATION_TYPE", 9);
        pushNotifier.notifyUser(connectionModel);
    }
    
    /**
     * 
     * @param excludeUserAccountId - list of userAccountId to exclude
     */
    public static void updateConnectionStatusExcludeUser(List<Long> excludeUserAccountId, JSONObject connectionModel) throws Exception
    {   
        // Only active users outside the excluded ids receive the update.
        List<Long> activeUserIds = WebSocketUtils.getActiveUseridsExcludeIds(excludeUserAccountId, "ConnectionSocket");
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",activeUserIds, new ArrayList(),true);
        connectionModel.put("NOTIFICATION_TYPE", 6);
        pushNotifier.notifyUser(connectionModel);
    }
    
    public static void updateConnectionModel(JSONObject connectionModel) throws Exception
    {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",true);
        // Type 7 is used only here.
        connectionModel.put("NOTIFICATION_TYPE", 7);
        pushNotifier.notifyEndpoint(connectionModel);
    }
}
